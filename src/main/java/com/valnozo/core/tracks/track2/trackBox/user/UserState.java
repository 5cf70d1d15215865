/*
 * Mutable holder pairing a user's token with a track box record; both fields start null.
 */
package com.valnozo.core.tracks.track2.trackBox.user;

import com.valnozo.core.tracks.track2.trackBox.TrackBoxRecord;

public class UserState {
    public UserToken credentials = null;
    public TrackBoxRecord box = null;

    public UserState() {}
}
