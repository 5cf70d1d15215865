package com.valnozo.core.weather;

import com.valnozo.core.units.UnitHolder;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.location.LocationTrack;
import com.valnozo.toolcore.weather.WeatherProvider;

import java.util.List;

/**
 * Fetches the weather at a location through the weather provider and tells the callback once it
 * has arrived.
 */
public class WeatherFetcher {

    public interface WeatherCallback {
        void onWeatherUpdated(UnitHolder item, String prefKey);
    }

    /** Does nothing without a location or before the service has made the weather provider. */
    public void fetchWeather(GpsLocation location, final WeatherCallback callback) {
        WeatherProvider provider = WeatherProvider.getInstance(null);
        if (location == null || provider == null) return;
        provider.getForecast(location, new WeatherProvider.WeatherListener() {
            @Override
            public void onWeatherLoaded(List<LocationTrack> list) {
                callback.onWeatherUpdated(new UnitHolder(), "PREF_WEATHER");
            }

            @Override
            public void onProgress(int progress) {
            }
        });
    }
}
