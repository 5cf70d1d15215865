/*
 * Represents one track box, created from a public URI, an admin URI and an icon URI.
 */
package com.valnozo.core.tracks.track2.trackBox;

public class TrackBoxRecord {

    public TrackBoxRecord(String publicUri, String adminUri, String iconUri) {

    }
}
