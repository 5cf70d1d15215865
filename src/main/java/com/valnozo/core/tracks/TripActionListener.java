/*
 * Receives the trip menu's choices; TripDialogs calls one method per tapped item.
 */
package com.valnozo.core.tracks;

public interface TripActionListener {

    public void onReset();

    public void onRename();

    public void onSetDistance();

    public void onSave();

    public void onSend();

    public void onDelete();
}
