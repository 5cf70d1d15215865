package com.valnozo.core.widget;

/**
 * Sizes shared by the list row widgets; the track rows set the button size when they lay out.
 */
public class WidgetMetrics {
	public static int buttonSize = 0;
}
