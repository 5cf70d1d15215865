/*
 * Pairs an integer signal code with a time value; SIGNAL_SCREENSHOT, 0, is the one code defined
 * here.
 */
package com.valnozo.toolcore.events;

/**
 * Event class with signal codes
 */

public class SignalEvent {
    public final int event;
    public final long time;
    public static final int SIGNAL_SCREENSHOT = 0;

    public SignalEvent(int event, long time) {
        this.event = event;
        this.time = time;
    }
}
