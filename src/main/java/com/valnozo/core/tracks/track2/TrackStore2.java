/*
 * Declares track storage operations: moving to the cloud, updating, deleting, ranged listing,
 * counting, metadata lookup, and loading or updating a body. Several of them accept an optional
 * ICallback. As shown, every method returns a fixed value (false, 0, null, or nothing for void),
 * and none keeps state or invokes the callback.
 */
package com.valnozo.core.tracks.track2;

import androidx.annotation.Nullable;

import com.valnozo.lib.track.Track;

public class TrackStore2 {
    public void moveToCloud(Track track, @Nullable ICallback callback) {
    }

    public boolean updateTrack(Track2 track, @Nullable ICallback callback) {
        return false;
    }

    public boolean deleteTrack(String s) {
        return false;
    }

    public void getTracksRange(int rangeBegin, int rangeEnd, String ASC, String colName, @Nullable ICallback callback) {

    }

    public int getTracksNum() {
        return 0;
    }

    /**
     * get metadata for track
     */
    public Track2 getTrackMetadata(String trackName) {
        return null;
    }

    public long getLocalTracksSize() {
       return 0;
    }

    public boolean getTrackBody(Track2 track, @Nullable ICallback callback) {
        return false;
    }

    public boolean updateTrackBody(Track2 track, @Nullable ICallback callback) {

        return false;
    }

    public interface ICallback {
        void onTrack(Track2 track);
        void onError(String error);
        void onComplete();

    }
}
