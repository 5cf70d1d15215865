/*
 * Holds a list of pending objects, a running flag and a Handler, with a delay in milliseconds set
 * at construction.
 */
package com.valnozo.core.widget;

import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimedQueue {
	private static long delayMillis = 100;
	private AtomicBoolean running = new AtomicBoolean(false);
	
	protected ArrayList<Object> pending = new ArrayList<Object>();
	private Handler handler = new Handler();
	
	public TimedQueue(long delayMillis) {
		// delayMillis is static, so each constructor call resets the delay for every TimedQueue;
		// e.g. new TimedQueue(250) followed by new TimedQueue(50) leaves both at 50.
		TimedQueue.delayMillis = delayMillis;
	}

}
