package com.valnozo.core.tracks.track2.trackBox;

import com.google.gson.Gson;

/**
 * TrackBoxConfig is a simple DTO to get profile-based configuration out of application for synchronization purposes.
 * It can be converted to/from json string to store it in the user profile storage.
 */
public class TrackBoxConfig {
    // device identifier
    public String deviceId;
    // email that TrackBox uses as login to the service
    public String email;
    // password that TrackBox uses as password to the service
    public String password;

    public TrackBoxConfig() {

    }

    /**
     * Serializes deviceId, email and password into the string that setParameters and the JSON
     * login accept.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
