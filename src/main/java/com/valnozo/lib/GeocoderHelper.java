/*
 * Holds a Geocoder built for the default locale, an empty per-instance list of strings, a flag
 * that starts at false, and a static list shared by all instances.
 */
package com.valnozo.lib;

import android.content.Context;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class GeocoderHelper {
	private static ArrayList<String> sharedCache = new ArrayList<String>();
	AtomicBoolean syncMonitor;
	Context context;
	
	ArrayList<String> cache;
	
	private Geocoder geocoder;

	public GeocoderHelper(Context ctx) {
		syncMonitor = new AtomicBoolean(false);
		cache = new ArrayList<String>();
		context = ctx;
		geocoder = new Geocoder(context, Locale.getDefault());
	}
}
