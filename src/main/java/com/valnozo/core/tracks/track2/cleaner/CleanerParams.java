package com.valnozo.core.tracks.track2.cleaner;

/**
 * Field names become the JSON keys that TrackCleanerLauncher writes with Gson, so renaming a field
 * changes that payload.
 */
public class CleanerParams {
    // delete files older than 'age'
    public int age;
    // delete files shorter than 'duration'
    public long duration;
    // delete files shorter than 'distance'
    public double distance;
    /**
     * Copied from PREF_TRACKS_CLEAN_KEEP_NAME.
     */
    public boolean keepName;
    // age of deleting marked trash in trash folder
    public int trashAge;

    public CleanerParams(int age, long duration, double distance, boolean keepName, int trashAge) {
        this.age = age;
        this.duration = duration;
        this.distance = distance;
        this.keepName = keepName;
        this.trashAge = trashAge;
    }
}
