package com.valnozo.toolcore.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.valnozo.toolcore.location.LocationTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the newest weather reading to the registered receivers. Once started it asks the provider
 * for the weather at the last known position every 10 minutes when the last reading is an hour
 * old, and every 15 s until a first reading has come.
 */
class WeatherUpdater implements WeatherProvider.WeatherListener {
	private static final long CHECK_PERIOD = 10 * 60 * 1000L;
	private static final long RETRY_PERIOD = 15 * 1000L;
	private static final long UPDATE_PERIOD = 60 * 60 * 1000L;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<WeatherReceiver> receivers = new ArrayList<WeatherReceiver>();
	private WeatherReading lastReading = null;
	private long lastUpdate = 0;

	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			if (System.currentTimeMillis() - lastUpdate > UPDATE_PERIOD) {
				Location location = lastKnownLocation();
				if (location != null)
					WeatherProvider.getInstance(context).getForecast(location, WeatherUpdater.this);
			}
			handler.postDelayed(this, lastReading == null ? RETRY_PERIOD : CHECK_PERIOD);
		}
	};

	WeatherUpdater(Context context) {
		this.context = context;
	}

	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}

	void start() {
		handler.post(check);
	}

	/** Asks for new weather now, whatever the age of the last reading. */
	void refresh() {
		lastUpdate = 0;
		handler.removeCallbacks(check);
		handler.post(check);
	}

	/** A receiver added after a reading has come gets it at once. */
	void addReceiver(WeatherReceiver receiver) {
		if (!receivers.contains(receiver))
			receivers.add(receiver);
		if (lastReading != null)
			receiver.setWeather(lastReading);
	}

	void removeReceiver(WeatherReceiver receiver) {
		receivers.remove(receiver);
	}

	@Override
	public void onWeatherLoaded(List<LocationTrack> list) {
		if (list == null || list.isEmpty())
			return;
		WeatherReading newest = null;
		for (WeatherReading reading : list.get(0).getSamples()) {
			if (newest == null || reading.getTimestamp() > newest.getTimestamp())
				newest = reading;
		}
		if (newest == null)
			return;
		lastReading = newest;
		lastUpdate = System.currentTimeMillis();
		for (WeatherReceiver receiver : new ArrayList<WeatherReceiver>(receivers))
			receiver.setWeather(newest);
	}

	@Override
	public void onProgress(int progress) {
	}
}
