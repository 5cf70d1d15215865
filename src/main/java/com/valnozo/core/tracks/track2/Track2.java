/*
 * An empty class that TrackStore2 and its callback use as the track type.
 */
package com.valnozo.core.tracks.track2;

public class Track2 {
}
