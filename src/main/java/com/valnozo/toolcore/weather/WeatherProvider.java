/*
 * Singleton that fetches the current weather for a location over HTTP from OpenWeatherMap, parses
 * the JSON into a one-element list of LocationTrack, and keeps each result in a static cache.
 * getForecast answers from the cache when a track within 5000 has a sample from the last hour;
 * otherwise it starts a background AsyncTask. An AtomicBoolean lets only one task run at a time,
 * and onPostExecute clears it. Location changes arrive through EventBus, and a move of at least
 * 10000 starts a download whose result goes to the WeatherUpdater. Each download attempt also
 * drops cached samples older than an hour.
 */
package com.valnozo.toolcore.weather;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import app.location.model.LocationPair;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.location.LocationTrack;
import com.valnozo.toolcore.utils.FormatUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for downloading and caching weather forecast data.
 * 
 */
public class WeatherProvider {
	private static final String LOG_TAG = "WeatherProvider";
	private static volatile WeatherProvider instance;
	/**
	 * True while a download task is in flight; downloadForecast sets it, and it is cleared in
	 * onPostExecute or when starting the task fails.
	 */
	private final static AtomicBoolean downloading = new AtomicBoolean(false);
	/**
	 * Shared by the background task and by callers on other threads, so every access locks on the
	 * list itself.
	 */
	private final static ArrayList<LocationTrack> cachedForecasts = new ArrayList<LocationTrack>();
	private final static String key = "YOUR_OPENWEATHERMAP_APP_ID";
	private final WeatherUpdater updater;
	private static Context context;
	/**
	 * Last position that triggered a download; updateLocation compares each new fix against it.
	 */
	private static Location lastLocation = null;
	private static String language = "en";

	/**
	 * Interface that clients should implement to receive weather updates
	 * 
	 */
	public static interface WeatherListener {
		void onWeatherLoaded(List<LocationTrack> list);
		void onProgress(int progress);
	}

	private static class DownloadRequest {
		public final String url;
		public final WeatherListener listener;

		public DownloadRequest(String url, WeatherListener listener) {
			this.url = url;
			this.listener = listener;
		}
	}

	/**
	 * Downloads and parses off the main thread, publishing progress 0 before the request and 1
	 * after parsing; the result reaches the listener on the main thread.
	 */
	private static class DownloadWeatherTask extends AsyncTask<DownloadRequest, Integer, List<LocationTrack>> {
		private WeatherListener listener = null;

		/**
		 * Given a string representation of a URL, sets up a connection and returns
		 * the response body, or null unless the server answered 200.
		 */
		private static String downloadUrl(String myurl) throws IOException {
			URL url = new URL(myurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// The read timeout is 1.5 s and the connect timeout 3 s; a timeout throws IOException,
			// which doInBackground turns into a null result.
			conn.setReadTimeout(1500);
			conn.setConnectTimeout(3000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			InputStream stream = null;
			try {
				// Starts the query
				conn.connect();
				// For error statuses getInputStream throws IOException, so the 200 check below
				// filters only the other non-error codes.
				stream = conn.getInputStream();
				String result = FormatUtils.readStream(stream, "UTF-8");
				if (conn.getResponseCode() == 200)
					return result;
				return null;
			} finally {
				if (stream != null)
					stream.close();
				conn.disconnect();
			}
		}

		/**
		 * Parses the server's JSON answer into a list holding one location track.
		 * 
		 * @param jObjectStr
		 * @throws IOException
		 */
		public static List<LocationTrack> jsonParse(String jObjectStr) throws IOException {
			JSONObject jObject;
			// Returns null when the text is not JSON, lacks "coord" or lacks the "weather" array;
			// other missing fields fall back to the helpers' -1000 or null.
			try {
				jObject = new JSONObject(jObjectStr);
			} catch (JSONException e) {
				return null;
			}
			Location location = new Location("");

			// coordinates
			JSONObject coord = getObject("coord", jObject);
			if (coord == null)
				return null;

			float lat = getFloat("lat", coord);
			float lng = getFloat("lon", coord);
			location.setLatitude(lat);
			location.setLongitude(lng);

			// Sys
			JSONObject sys = getObject("sys", jObject);
			String country = getString("country", sys);
			long sunrise = getLong("sunrise", sys);
			long sunset = getLong("sunset", sys);

			// General
			String name_sity = getString("name", jObject);
			long time = getLong("dt", jObject);
			time *= 1000; // use milliseconds

			// create location track
			LocationTrack track = new LocationTrack(location, name_sity, country);

			// Weather
			int id = 800;
			JSONArray jArray;
			try {
				jArray = jObject.getJSONArray("weather");
			} catch (JSONException e) {
				return null;
			}

			// id keeps its last value, so if the array is empty or its first entry is not an
			// object, the single fallback condition gets 800.
			ArrayList<WeatherCondition> conditions = new ArrayList<WeatherCondition>();
			for (int i = 0; i < jArray.length(); ++i) {
				JSONObject oneObject;
				try {
					oneObject = jArray.getJSONObject(i);
				} catch (JSONException e) {
					break;
				}
				id = getInt("id", oneObject);
				String description = getString("description", oneObject);
				WeatherCondition condition = new WeatherCondition(id, description);
				conditions.add(condition);
			}
			if (conditions.size() == 0) {
				conditions.add(new WeatherCondition(id, ""));
			}

			// Temperature & Humidity
			JSONObject main = getObject("main", jObject);
			int humidity = getInt("humidity", main);
			int pressure = getInt("pressure", main);
			// Converts the server's kelvin to Celsius, so 293.15 becomes 20.0; a missing value
			// gives -1000 - 273.15 = -1273.15, which still formats as "--".
			float max_temperature = getFloat("temp_max", main) - 273.15f;
			float min_temperature = getFloat("temp_min", main) - 273.15f;
			float temperature = getFloat("temp", main) - 273.15f;

			// Wind
			JSONObject wind = getObject("wind", jObject);
			float wind_speed = getFloat("speed", wind);
			int deg_wind = getInt("deg", wind);

			// Clouds
			JSONObject clouds = getObject("clouds", jObject);
			int cloudiness = getInt("all", clouds);

			// Precipitation and the four unit-cost arguments are passed as -1000.
			CurrentWeather curWeather = new CurrentWeather(time, temperature, min_temperature, max_temperature,
					wind_speed, deg_wind, -1000, conditions, humidity, pressure, -1000, -1000, -1000, -1000);
			track.addSample(curWeather);
			List<LocationTrack> list = new ArrayList<>();
			list.add(track);
			return list;
		}

		private List<LocationTrack> loadJsonFromNetwork(String urlString) throws IOException {
			String str = downloadUrl(urlString);
			List<LocationTrack> result;
			if (str != null)
				result = jsonParse(str);
			else
				result = null;
			// Results are stored on the background thread before onPostExecute runs, so the cache
			// is filled even when no listener is set.
			storeResults(result);
			
			publishProgress(1);
			return result;
		}

		private void storeResults(List<LocationTrack> tracks) {
			if (tracks == null)
				return;
			// Each incoming track replaces the first cached track within 1000 of it, and the new
			// track goes to the end of the list; with no near match it is simply appended.
			synchronized (cachedForecasts) {
				int pos = 0;
				for (LocationTrack locSample : tracks) {

					boolean nearfound = false;
					pos = 0;
					for (LocationTrack cachedSample : cachedForecasts) {
						if (locSample.isWithinRadiusOf(cachedSample, 1000.0f)) {
							nearfound = true;
							break;
						}
						++pos;
					}

					if (nearfound == true) {
						// The track is removed by index after the loop, so the list is not changed
						// while it is being iterated.
						cachedForecasts.remove(pos);
					}
					cachedForecasts.add(locSample);
				}
			}
		}

		@Override
		protected List<LocationTrack> doInBackground(DownloadRequest... args) {
			// Only the first request is used; its listener is kept for onProgressUpdate and
			// onPostExecute.
			listener = args[0].listener;
			try {
				publishProgress(0);
				return loadJsonFromNetwork(args[0].url);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<LocationTrack> result) {
			// The flag is cleared before the listener runs, so onWeatherLoaded can start a new
			// download; result is null when the download or parse failed.
			downloading.set(false);
			if (listener != null) {
				listener.onWeatherLoaded(result);
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(listener != null)
				listener.onProgress(values[0]);
		}

		/**
		 * These lookup helpers swallow JSONException: objects and strings become null and numbers
		 * become -1000, the sentinel that CurrentWeather prints as "--".
		 */
		private static JSONObject getObject(String tagName, JSONObject jObj) {
			JSONObject subObj = null;
			try {
				subObj = jObj.getJSONObject(tagName);
			} catch (JSONException e) {
			}
			return subObj;
		}

		private static float getFloat(String tagName, JSONObject jObj) {
			float result = -1000;
			try {
				result = (float) jObj.getDouble(tagName);
			} catch (JSONException e) {
			}
			return result;
		}

		private static int getInt(String tagName, JSONObject jObj) {
			int result = -1000;
			try {
				result = jObj.getInt(tagName);
			} catch (JSONException e) {
			}
			return result;
		}

		private static long getLong(String tagName, JSONObject jObj) {
			long result = -1000;
			try {
				result = jObj.getLong(tagName);
			} catch (JSONException e) {
			}
			return result;
		}

		private static String getString(String tagName, JSONObject jObj) {
			String result = null;
			try {
				result = jObj.getString(tagName);
			} catch (JSONException e) {
			}
			return result;
		}
	}

	private void expireOldForecasts() {
		long now = System.currentTimeMillis();
		synchronized (cachedForecasts) {
			for (LocationTrack track : cachedForecasts) {
				// 3600000 ms is one hour.
				track.removeOlderThan(now - 3600000L);
			}
		}
	}

	/**
	 * Starts the updater and registers for EventBus location events; the context goes into a
	 * static field that getInstance compares against.
	 */
	private WeatherProvider(Context c) {
		context = c;
		language = Locale.getDefault().getLanguage();
		updater = new WeatherUpdater(c);
		updater.start();
		EventBus.getDefault().register(this);
	}

	private void downloadForecast(Location location, WeatherListener listener) {
		// getAndSet claims the flag atomically; when a download is already running the request is
		// dropped and this listener is never called.
		if (!downloading.getAndSet(true)) {
			try {
				String url = buildUrl(location);
				new DownloadWeatherTask().execute(new DownloadRequest(url, listener));
			} catch (OutOfMemoryError oome) {
				String s = oome.getMessage();
				
				if (s != null)
					Log.e(LOG_TAG, s);
				// The task never started, so onPostExecute will not clear the flag, and it is
				// cleared here instead.
				downloading.set(false);
			} catch (IllegalStateException ise) {
				
				String s = ise.getMessage();
				if (s != null)
					Log.e(LOG_TAG, s);
				downloading.set(false);
			} catch (IOException ioe) {
				String s = ioe.getMessage();
				if (s != null)
					Log.e(LOG_TAG, s);
				downloading.set(false);
			}
		}
		// Expiry runs on every call, whether or not a download started.
		expireOldForecasts();
	}

	public static WeatherProvider getInstance(Context context) {
		// Double-checked locking: the volatile field is read once outside the lock and again
		// inside it before an instance is created.
		WeatherProvider provider = instance;
		if (provider == null) {
			synchronized (WeatherProvider.class) {
				provider = instance;
				if (provider == null) {
					instance = provider = new WeatherProvider(context);
				} else {
					// on context change recreate the provider
					if (WeatherProvider.context != context) {
						instance = null;
						instance = provider = new WeatherProvider(context);
					}
				}
			}
		}
		return provider;
	}

	private static String buildUrl(Location location) throws IllegalStateException, IOException {
		// Locale.US keeps a dot as the decimal separator. %f prints six decimals, so 48.1 becomes
		// 48.100000. The system property weather.server names another server to ask.
		return String.format(Locale.US,
				"%s/data/2.5/weather?&lat=%f&lon=%f&lang=%s&APPID=%s",
				System.getProperty("weather.server", "http://api.openweathermap.org"),
				location.getLatitude(), location.getLongitude(), language, key);
	}

	public static void refresh() {
		// Until getInstance has run, refresh, addReceiver and removeReceiver do nothing.
		if (instance != null)
			instance.updater.refresh();
	}

	public static void updateLocation(Location location) {
		// The first fix is only copied and starts no download; later fixes start one only after a
		// move of at least 10000 from the stored fix, which is then updated.
		if (lastLocation == null)
			lastLocation = new Location(location);
		else {
			double dist = GpsLocation.distanceBetween(location, lastLocation);
			if (dist >= 10000.0) {
				lastLocation.set(location);
				if (instance != null)
					instance.downloadForecast(location, instance.updater);
			}
		}
	}

	public static void addReceiver(WeatherReceiver receiver) {
		if (instance != null)
			instance.updater.addReceiver(receiver);
	}

	public static void removeReceiver(WeatherReceiver receiver) {
		if (instance != null)
			instance.updater.removeReceiver(receiver);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LocationPair pair) {
		// Runs on the main thread, so any download it starts executes its AsyncTask from that
		// thread.
		updateLocation(pair.end);
	}

	public void getForecast(Location location, WeatherListener listener) {
		if (location == null || listener == null)
			return;

		ArrayList<LocationTrack> result = null;
		
		synchronized (cachedForecasts) {
			// A track qualifies when it lies within 5000 of the location and has a sample in the
			// window from one hour ago to now.
			if (cachedForecasts.size() != 0) {
				long now = System.currentTimeMillis();

				for (LocationTrack tr : cachedForecasts) {
					if (tr.isWithinRadius(location, 5000.0f)) {
						if (tr.findInRange(now, now - 1000 * 3600) != null) {
							if (result == null) {
								result = new ArrayList<LocationTrack>();
							}
							result.add(tr);
						}
					}
				}
			}
		}
		
		if (result != null) {
			// A cache hit calls the listener at once on the caller's thread; a miss calls it later
			// on the main thread, or never if a download is already running.
			listener.onWeatherLoaded(result);
			return;
		}
		downloadForecast(location, listener);
	}
}
