/*
 * Keeps registered weather views supplied with the weather for the device's last known location.
 * An updater runs every 10 minutes, and once an hour has passed since its last query it queries
 * WeatherProvider when a network and a location are available. It also arms a watcher that retries
 * every 15 seconds while online or every 45 seconds while offline. Results arrive in
 * onWeatherUpdated, which stops the watcher, picks the report closest in time to now and pushes it
 * to each view. lastWeather lets views added later get the last report at once.
 */
package com.valnozo.toolcore.weather;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import androidx.core.app.ActivityCompat;
import android.text.format.DateUtils;

import com.valnozo.toolcore.location.GeoLocation;
import com.valnozo.toolcore.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class WeatherMonitor implements WeatherProvider.IWeatherListener {
	private static String TAG = "WeatherMonitor";
	
    /**
     * The watcher's retry delay is the short one while a network is connected and the long one
     * while it isn't.
     */
    private static final long WATCHER_DELAY_SHORT = 15 * DateUtils.SECOND_IN_MILLIS;
    private static final long WATCHER_DELAY_LONG = 45 * DateUtils.SECOND_IN_MILLIS;
    /**
     * The updater wakes every check period but only acts once the full update period has passed
     * since its last query.
     */
    private static final long UPDATE_CHECK_PERIOD = 10 * DateUtils.MINUTE_IN_MILLIS;
    private static final long UPDATE_PERIOD = 60 * DateUtils.MINUTE_IN_MILLIS;
    private final Context mContext;
	private final ArrayList<IWeatherView> mView = new ArrayList<IWeatherView>();
	/**
	 * Last report sent to the views, replayed to views added later.
	 */
	private IWeather lastWeather = null;
    /**
     * No-arg Handlers post to the Looper of the thread that builds this monitor, so it must be
     * created on a thread with a Looper.
     */
    private final Handler hUpdater = new Handler();
    private final Handler hWatcher = new Handler();
    private final WeatherWatcher watcher = new WeatherWatcher(this);
    private final WeatherUpdater updater = new WeatherUpdater(this);
    
	public WeatherMonitor(Context c) {
		mContext = c;
	}
	
    private void releaseWatcher() {
        // Uses the same lock the watcher holds while running, so once this returns the watcher
        // cannot repost itself.
        synchronized(hWatcher) {
        	watcher.watch = false;
        	hWatcher.removeCallbacks(watcher);
        }
    }

    private void updateViews(IWeather weather) {
    	lastWeather = weather;
    	ArrayList<IWeatherView> listCopy;
    	synchronized(mView) {
    		// Views are notified from a copy made under the lock, so a view may add or remove
    		// views during setWeather without disturbing the loop.
    		listCopy = new ArrayList<IWeatherView>(mView);
    	}
    	if (listCopy != null && listCopy.size() > 0) {
        	for (IWeatherView view: listCopy) 
        		view.setWeather(weather);
    	}
    }
    
	public void addView(IWeatherView view) {
		if (view != null) { 
			synchronized(mView) {
				mView.add(view);
			}
			// A new view gets the latest report immediately instead of waiting for the next
			// update.
			if (lastWeather != null)
				view.setWeather(lastWeather);
		}
	}

	public void onWeatherProgress(int percent) {
	}

	/**
	 * Only the first location is used; a null or empty list, a null first entry or no weather
	 * returns early and leaves the watcher retrying.
	 */
	public void onWeatherUpdated(List<GeoLocation> locations) {
		if (locations == null || locations.size() <= 0)
			return;
		GeoLocation firstLoc = locations.get(0);
		if (firstLoc == null)
			return;
		List<IWeather> weatherList = firstLoc.getWeather();
		if (weatherList == null || weatherList.size() == 0)
			return;
		// Any non-empty weather list stops the retry loop, even if no entry is selected below.
		releaseWatcher();

    	if (weatherList.size() == 1) {
    		updateViews(weatherList.get(0));
    	}
    	else {
    		long now = System.currentTimeMillis();
    		// Starting bound of 1000 hours, so reports further than that from now are never
    		// selected. Example: at 12:00, reports at 11:00 and 14:00 differ by 1 and 2 hours, so
    		// 11:00 wins; on equal differences the earlier entry in the list stays.
    		long minDiff = DateUtils.HOUR_IN_MILLIS * 1000L; 
    		IWeather selected = null;
    		for (IWeather weather : weatherList) {
    			long diff = Math.abs(now - weather.getTime()); 
    			if (diff < minDiff) {
    				minDiff = diff;
    				selected = weather;
    			}
    		}
    		if (selected != null) {
        		updateViews(selected);
    		}
    	}
	}

	public void removeView(IWeatherView view) {
		synchronized(mView) {
			mView.remove(view);
		}
	}

	public void startUpdating() {
        // Clears the stop flag and removes any pending run first, so repeated calls keep a single
        // updater chain; the first run is posted with no delay.
        updater.stop = false;
        hUpdater.removeCallbacks(updater);
        hUpdater.postDelayed(updater, 0);
	}

	/**
	 * The cleared flags also stop any run still posted from rescheduling itself.
	 */
	public void stopUpdating() {
		watcher.watch = false;
		updater.stop = true;
		hWatcher.removeCallbacks(watcher);
		hUpdater.removeCallbacks(updater);
	}
	
    private class WeatherUpdater implements Runnable {
    	boolean stop = false;
    	private final WeatherMonitor wListener;
    	/**
    	 * Starts at 0 so the first run is due; it is set only when a query is sent, so a run
    	 * without network or location tries again at the next check.
    	 */
    	private long lastUpdate = 0;
    	
        public WeatherUpdater(WeatherMonitor listener) {
        	wListener = listener;
        }
        
		public void run() {
			// Returning without a repost ends the updater chain.
			if (stop) {
		        hUpdater.removeCallbacks(this);
				return;
			}
			long currTime = System.currentTimeMillis();
			if (currTime - lastUpdate > UPDATE_PERIOD) {
				LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null) {
					Location location = null;
					try {
						// Without either location permission the location stays null, so no query
						// is sent, although the watcher is still armed below.
						if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
								&& ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							// no location permission: leave location unknown
						} else {
							location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location == null) {
								location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							}
						}
					} catch (SecurityException e) {
					}
					long delay = WATCHER_DELAY_SHORT;
					boolean query = false;
					// A query needs both a network and a location; without a network the watcher
					// waits the longer delay.
					if (NetworkUtils.isNetworkConnected(mContext)) {
						query = (location != null);
					}
					else {
						delay = WATCHER_DELAY_LONG;
					}
					// The watcher is armed before the query, so it keeps retrying until a usable
					// result reaches onWeatherUpdated.
					synchronized(hWatcher) {
						watcher.watch = true;
		                hWatcher.removeCallbacks(watcher);
		        		hWatcher.postDelayed(watcher, delay);
					}
					if (query) {
						WeatherProvider.getInstance(mContext.getApplicationContext()).findCurrentWeather(location, wListener);
						lastUpdate = currTime;
					}
				}
			}
	        // The repost happens whether or not this run did any work.
	        hUpdater.postDelayed(this, UPDATE_CHECK_PERIOD);
		}
        
    }
	
    private class WeatherWatcher implements Runnable {
    	boolean watch = false;
    	private final WeatherMonitor wListener;
    	
        WeatherWatcher(WeatherMonitor listener) {
        	wListener = listener;
        }
        
        @Override
        public void run() {
            // Runs under the hWatcher lock, so releaseWatcher cannot interleave with these checks
            // and the repost.
            synchronized(hWatcher) {
                if (watch) {
                	try {
	                    LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	                    // If the location service is missing or a SecurityException is thrown, the
	                    // watcher does not repost itself and stays idle until the updater arms it
	                    // again.
	                    if (locationManager != null) {
	                        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	                        if (location == null) {
	                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                        }
	        				if (NetworkUtils.isNetworkConnected(mContext)) {
	        					if (location != null)
	        						WeatherProvider.getInstance(mContext.getApplicationContext()).findCurrentWeather(location, wListener);
	        					// Reposts only while watch is still set; a null location skips the
	        					// query but keeps the retries going.
	        					if (watch)
	        		                hWatcher.postDelayed(watcher, WATCHER_DELAY_SHORT);
	        				}
	        				else {
	        					if (watch)
	        		                hWatcher.postDelayed(watcher, WATCHER_DELAY_LONG);
	        				}
	                    }
                	} catch (SecurityException se) {
                	}
                }
                else {
                    hWatcher.removeCallbacks(watcher);
                }
            }
        }
    }    
}
