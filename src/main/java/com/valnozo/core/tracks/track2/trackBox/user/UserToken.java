/*
 * Mutable wrapper around a single token string, null until assigned.
 */
package com.valnozo.core.tracks.track2.trackBox.user;

public class UserToken {
    public String value;
}
