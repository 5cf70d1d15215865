package com.valnozo.core.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * URI of the locations table of SpeedometerProvider.
 */
public interface LocationColumns extends BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://com.valnozo.speedometer/locations");
}
