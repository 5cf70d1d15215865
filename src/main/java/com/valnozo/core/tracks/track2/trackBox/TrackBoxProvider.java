/*
 * Lazily creates one shared provider that holds a list of track box records and passes logout on
 * to the user provider. getInstance2 uses double-checked locking on the class object together with
 * a volatile instance field. The private constructor throws if an instance already exists, so a
 * second construction fails.
 */
package com.valnozo.core.tracks.track2.trackBox;

import android.util.Log;

import com.valnozo.core.tracks.track2.trackBox.user.UserProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackBoxProvider {
    // =========================================================================

    // singleton instance
    private static volatile TrackBoxProvider instance = null;
    // =========================================================================

    private TrackBoxProvider() {
        boxesList = new ArrayList<>();


        if(instance != null) {
            // Protect from the reflection api
            throw new RuntimeException(
                    "Use getInstance() method to get the " +
                            "single instance of this class.");
        }
    }

    /**
     * Returns the single provider instance, creating it on first use.
     */
    public static TrackBoxProvider getInstance2() {
        // The unlocked check skips synchronization on every call after the first; the second check
        // inside the lock stops two threads that both saw null from each creating an instance.
        if(instance == null) {
            synchronized (TrackBoxProvider.class) {
                if(instance == null) {
                    instance = new TrackBoxProvider();
                }
            }
        }

        return instance;
    }

    // user part
    // ======================================================================================
    private final static String TAG = "TrackBoxProvider";
    private static AtomicBoolean loginStarted = new AtomicBoolean(false);
    private static AtomicBoolean userTagsStarted = new AtomicBoolean(false);


    protected List<TrackBoxRecord> boxesList = null;

    public void logout() {
        Log.d(TAG, "logout");
        // Logout itself is handled by the user provider's own singleton; this method only logs the
        // call.
        UserProvider.getInstance().logout();
    }
}
