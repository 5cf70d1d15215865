package com.valnozo.lib;

import android.content.Context;

/**
 * Base of the dashboard's tools: each tool turns location, sensor or system data into the state
 * of its view. The host calls {@link #init} once the tool is built and {@link #reload} whenever
 * the preferences change; the service's periodic task updates only enabled tools.
 */
public abstract class SensorTool {
	public boolean enabled = true;
	public boolean needsSensors = true;
	public boolean usesLocation = false;
	public boolean providesView = false;
	public boolean initialized = false;

	public SensorTool(Context context) {
	}

	public void init() {
		initialized = true;
		reload();
	}

	/** Reads the tool's preferences again and passes them on to its view. */
	public void reload() {
	}
}
