/*
 * Groups the parsed weather: one current condition plus an ordered list of forecast entries.
 */
package com.valnozo.core.weather;

import java.util.ArrayList;

public class WeatherSet {
    private ArrayList<Weather> mForecastConditions = new ArrayList<Weather>(4);
    private Weather mCurrentCondition = null;
    public WeatherSet() {
    }

    public void setWeatherCurrentCondition(Weather curr_condition){
        mCurrentCondition = curr_condition;
    }
    
    /**
     * Returns the live list rather than a copy, which is how the handler appends forecasts.
     */
    public ArrayList<Weather> getWeatherForecastConditions() {
        return mForecastConditions;
    }
    
    public Weather getWeatherCurrentCondition() {
        return mCurrentCondition;
    }
    
    /**
     * The most recently added forecast; on an empty list get(-1) throws IndexOutOfBoundsException,
     * so at least one entry is required.
     */
    public Weather getLastWeatherForecastCondition() {
        int size = mForecastConditions.size();
        
        return mForecastConditions.get(size - 1);
    }
}
