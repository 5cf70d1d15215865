/*
 * Fetches weather for the last known GPS location once every 1800 calls to tick, using a new
 * WeatherFetcher each time with itself as the callback. The location comes from setLocation or,
 * while registered on the default EventBus, from the end fix of each LocationPair event. The
 * constructor registers location and internet permissions with the application under the name
 * Weather.
 */
package com.valnozo.core.tools;

import android.Manifest;
import android.content.Context;

import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.units.UnitHolder;
import com.valnozo.core.weather.WeatherFetcher;
import com.valnozo.lib.SensorTool;
import com.valnozo.toolcore.location.GpsLocation;

import app.location.model.LocationPair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WeatherUpdater extends SensorTool implements WeatherFetcher.WeatherCallback {

	private static final String[] GPS_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET};
	private static final String[] GPS_PERMISSIONS_BACKUP = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET};

	/**
	 * Null until a location arrives; tick passes it to the fetcher as it stands.
	 */
	private GpsLocation location = null;
	/**
	 * Counts ticks since the last fetch; the first fetch happens on the 1800th tick, not at start.
	 */
	private int updateCounter = 0;
	

	public WeatherUpdater(Context ctx) {
		super(ctx);
		requestPermissions(ctx);
	}

	private void requestPermissions(Context context) {
		SpeedometerApplication application = (SpeedometerApplication) context.getApplicationContext();
		application.mComponents.add("Weather", 0, true, GPS_PERMISSIONS, GPS_PERMISSIONS_BACKUP);
	}
	
	
	@Override
	public void onWeatherUpdated(UnitHolder item, String prefKey) 
	{
		if(item != null)
		{
			item.getConverter();
		}
	}

	
	public void tick() 
	{
		updateCounter++;
		
		if(updateCounter >= 1800)
		{
			//Time 4 new weather info update
			updateCounter = 0;
			WeatherFetcher fetcher = new WeatherFetcher();
			fetcher.fetchWeather(location, this);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationPair location){
        setLocation(location.end);
    }
	public void setLocation(GpsLocation location){
		this.location = location;
	}
	
	public void onResume() {

	}

	public void onPause() {

	}

    /**
     * true unregisters from EventBus and stops location events; false registers for them.
     */
    public void setListening(boolean enabled)
    {
        if(enabled){
            EventBus.getDefault().unregister(this);
        } else {
            EventBus.getDefault().register(this);
        }
    }
}
