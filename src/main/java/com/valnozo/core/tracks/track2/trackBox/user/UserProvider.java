package com.valnozo.core.tracks.track2.trackBox.user;

/**
 * The TrackBox cloud user of this device. Nothing in the app signs in, so the state holds no
 * credentials until one does; logout drops whatever state there is.
 */
public class UserProvider {
    private static final UserProvider instance = new UserProvider();
    private UserState state = new UserState();

    public static UserProvider getInstance() {
        return instance;
    }

    public synchronized void logout() {
        state = new UserState();
    }
}
