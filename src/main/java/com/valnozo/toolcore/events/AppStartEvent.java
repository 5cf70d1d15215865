package com.valnozo.toolcore.events;

/**
 * Fires each time application starts
 */

public class AppStartEvent {
	/**
	 * Final, so the name passed at start cannot change after posting.
	 */
	public final String app;

	public AppStartEvent(String appName) {
		app = appName;
	}
}
