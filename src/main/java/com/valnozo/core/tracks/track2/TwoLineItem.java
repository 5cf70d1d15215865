/*
 * Mutable title and subtitle pair, shown by TwoLineArrayAdapter as two text lines.
 */
package com.valnozo.core.tracks.track2;

public class TwoLineItem {
    public String title;
    public String subtitle;

    public TwoLineItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
