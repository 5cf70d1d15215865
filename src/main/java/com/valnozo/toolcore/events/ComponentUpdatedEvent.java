package com.valnozo.toolcore.events;

/**
 *  Fires after a component is updated
 */

public class ComponentUpdatedEvent {
	public final String name; // External component name
	public final boolean isInstalled; // Is external component installed
	public final int category; // Component category

	/**
	 * Fields are final and hold the constructor arguments unchanged, so receivers see fixed
	 * values.
	 */
	public ComponentUpdatedEvent(String component, boolean installed, int cat) {
		name = component;
		isInstalled = installed;
		category = cat;
	}

}
