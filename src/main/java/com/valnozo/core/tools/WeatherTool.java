/*
 * Weather tool that fetches current conditions for the latest known location on a fixed interval
 * and keeps the result. Construction registers it as a component, with its permissions, in the
 * application. While unpaused it subscribes to location events, which update mLocation. Each
 * oneSecUpdate counts one tick, and every REO_INTERVAL ticks it sends a ServerConnector request
 * with this tool as the listener; the callback stores the current condition. It creates no view
 * itself and only adopts an attached MultitoolView.
 */
package com.valnozo.core.tools;

import android.Manifest;
import android.content.Context;
import android.view.View;

import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.network.ServerConnector;
import com.valnozo.core.views.MultitoolView;
import com.valnozo.core.weather.Weather;
import com.valnozo.core.weather.WeatherSet;
import com.valnozo.lib.UlysseTool;
import com.valnozo.toolcore.events.LocationChangedEvent;
import com.valnozo.toolcore.location.GpsLocation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * WeatherTool periodically requests the current weather for the last known
 * location.
 */
public class WeatherTool extends UlysseTool implements ServerConnector.OnWeatherReceiveListener {
	/**
	 * Counted in oneSecUpdate calls, so 1800 calls at one per second give 30 minutes.
	 */
	public static final int REO_INTERVAL = 1800; // seconds : 30 min
	
	private static final String[] permissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.INTERNET
	};
	private static final String[] descriptions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.INTERNET
	};

	private static final String COMPONENT_NAME = "Weather";
	private static final int COMPONENT_CATEGORY = 0;
	
	private GpsLocation mLocation = null;
	private Weather mWeather = null;

    MultitoolView mView = null;

    private int timer = 0;
    private boolean nightMode = false;

	public WeatherTool(Context context) {
		super(context);
		setComponentInfo(context);
	}

	private void setComponentInfo(Context context) {
		// The application object must be a SpeedometerApplication, or this cast throws
		// ClassCastException.
		SpeedometerApplication app = (SpeedometerApplication) context.getApplicationContext();
		app.mComponents.add(COMPONENT_NAME, COMPONENT_CATEGORY, true, permissions, descriptions);
	}

	@Override
	public void attachView(View view) {
        // Any other view type is ignored and leaves mView unchanged.
        if(view instanceof MultitoolView) {
        	mView = (MultitoolView)view;
        }
	}

	@Override
	public View createView(Context context, int x, int y, int w, int h) {
		return null;
	}

	@Override
	public void destroyView() {}

	@Override
	public void detachView() {
		mView = null;
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public boolean hasView() {
		return mView != null;
	}

	@Override
	public void onBeginProfileChange() {
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LocationChangedEvent event) {
		setLocation(event.current);
	}

	@Override
	public void onProfileChanged() {
	}
	
	@Override
	public void onWeatherReceived(WeatherSet weatherSet, String message) {
		// A null set keeps the condition received before.
		if (weatherSet != null) {
			mWeather = weatherSet.getWeatherCurrentCondition();
		}
	}

	@Override
	public void oneSecUpdate() {
		timer++;
		// The first request goes out only after a full interval: ticks 1 to 1799 return here, and
		// at 1800 the counter resets to 0 and the request is sent.
		if (timer < REO_INTERVAL) return;
		
		timer = 0;
		
        ServerConnector connector = new ServerConnector();
        if( connector != null ) {
        	connector.getGoogleWeather(mLocation, this);
    	}
	}

	@Override
	public void setCarMode(boolean carMode) {
	}

	@Override
	public void setDeviceOrientation(int orientation) {
	}

	public void setLocation(GpsLocation loc) {
		mLocation = loc;
	}
	
	/* (non-Javadoc)
	 * @see com.valnozo.lib.UlysseTool#setNightMode(boolean)
	 */
	@Override
	public void setNightMode(boolean night) {
		nightMode = night;
		if (mView != null){
			mView.setNightMode(nightMode);
		}
	}

	@Override
	public void setPause(boolean pause) {
		// Pausing stops location events, so mLocation keeps its last value until the tool is
		// resumed.
		if (pause) {
			EventBus.getDefault().unregister(this);
		} else {
			EventBus.getDefault().register(this);
		}

	}

}
