package com.valnozo.core.tracks.track2.trackBox;

// DTO for the error message from TrackBox service
public class ServiceError {
    /**
     * Gson fills these from the service's JSON message, so the names must match its keys.
     */
    public String code;
    public String msg;

    public ServiceError( String code, String msg ) {
        this.code = code;
        this.msg = msg;
    }
}
