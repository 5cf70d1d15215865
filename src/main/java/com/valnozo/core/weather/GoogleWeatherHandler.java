/*
 * Turns an XML weather feed into a WeatherSet through SAX callbacks. A current_conditions block
 * becomes the current Weather, and each forecast_conditions block is appended to the forecast list
 * in document order. Values come from the data attribute of child elements rather than from
 * element text. The scalar fields hold the block being read: they are reset when a block opens and
 * copied into a new Weather when it closes. Temperatures are stored in Celsius.
 */
package com.valnozo.core.weather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleWeatherHandler extends DefaultHandler {

    /**
     * Values of the conditions block currently being read; resetData clears them when such a block
     * opens.
     */
    private int condition;
    private String dayOfWeek;
    private String sCondition;
    private int temp;
    private float wind;
    private float humidity;
    private float pressure;
    private float devPoint;
    private int tempLow;
    private int tempHigh;
    private int windDir;
    private long time;
    
    private WeatherSet myWeatherSet = null;
    /**
     * Set when the matching block opens and cleared when it closes.
     */
    private boolean in_forecast_information = false;
    private boolean in_current_conditions = false;
    private boolean in_forecast_conditions = false;
    
    /**
     * Only ever set to true, so once an SI unit system has been seen it stays for the rest of this
     * handler's life. Only low and high read it.
     */
    private boolean usingSITemperature = false;

    
    /**
     * This is null until a document has been started, and each parse replaces it with a new set of
     * the current and forecast conditions it reads.
     */
    public WeatherSet getWeatherSet() {
        return myWeatherSet;
    }
    
    private int parseConditions(String cond){
        return 0;
    }
    private void parseWind(String wnd){
        
    }
    private void parseHumidity(String hum){
        
    }
    
    /**
     * Uses the NO_DATA sentinel for every measurement and 0 for time; sCondition is not cleared,
     * so a block without a condition element keeps the previous block's text.
     */
    private void resetData(){
        temp = Weather.NO_DATA;
        tempLow = Weather.NO_DATA;
        tempHigh = Weather.NO_DATA;
        wind = Weather.NO_DATA;
        windDir = Weather.NO_DATA;
        condition = Weather.NO_DATA;
        humidity = Weather.NO_DATA;
        pressure = Weather.NO_DATA;
        devPoint = Weather.NO_DATA;
        time = 0;
    }
    
    /** The entry of the conditions block that just ended, from the values read in it. */
    private Weather buildWeather() {
        // A new Weather per block, so entries never share an object; any value the block did not
        // supply stays NO_DATA.
        Weather weather = new Weather(Weather.SOURCE_GOOGLE, time, temp, tempLow, tempHigh,
                pressure, humidity, wind, windDir, condition, devPoint);
        weather.conditionText = sCondition;
        return weather;
    }
    
    @Override
    public void startDocument() throws SAXException {
        // Initialize the data structure to hold the weather information.
        myWeatherSet = new WeatherSet();
    }
    
    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
    }
    
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
    throws SAXException {
        // Matches on localName, which SAX leaves empty unless the parser is namespace aware.
        if (localName.equals("forecast_information")) {
            in_forecast_information = false;
        }
        else if (localName.equals("current_conditions")) {
            in_current_conditions = false;
            // A later current_conditions block replaces an earlier one.
            myWeatherSet.setWeatherCurrentCondition(buildWeather());
        }
        else if (localName.equals("forecast_conditions")) {
            in_forecast_conditions = false;
            myWeatherSet.getWeatherForecastConditions().add(buildWeather());
        }
    }
    
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        if (localName.equals("forecast_information")) {
            in_forecast_information = true;
        }
        else if (localName.equals("current_conditions")) {
            in_current_conditions = true;
            resetData();
        }
        else if (localName.equals("forecast_conditions")) {
            in_forecast_conditions = true;
            resetData();
        }
        else{
            // getValue returns null when the data attribute is absent. parseInt then throws on
            // null or non-numeric text, as does equals on a missing unit_system value.
            String value = atts.getValue("data");
            if(localName.equals("city") || localName.equals("postal_code") || 
                    localName.equals("latitude_e6") || localName.equals("longitude_e6")){
                // ignored
            }
            else if(localName.equals("forecast_date")){
                // ignored
                
            }else if(localName.equals("current_date_time"))
            {
                // ignored
                
            }else if(localName.equals("unit_system")){
                if(value.equals("SI"))
                    usingSITemperature = true;
            }
            else if(localName.equals("day_of_week") || localName.equals("icon") ){
                // ignored
            }else if(localName.equals("condition")){
                condition = parseConditions(value);
                sCondition = value;
            }else if(localName.equals("temp_f")){
                // Example: temp_f 50 gives (5/9) * 18 = 10. When both temp_f and temp_c appear,
                // the one read later wins.
                temp = Weather.fahrenheitToCelsius(Integer.parseInt(value));
            }else if(localName.equals("temp_c")){
                temp = Integer.parseInt(value);
            }else if(localName.equals("humidity")){
                parseHumidity(value);
            }else if(localName.equals("wind_condition")){
                parseWind(value);
            }else if(localName.equals("low")){
                // Treated as Fahrenheit unless unit_system SI came earlier in the document; 41
                // becomes (5/9) * 9 = 5.
                int t = Integer.parseInt(value);
                if(!usingSITemperature)
                t = Weather.fahrenheitToCelsius(t);
                tempLow = t;
            }else if(localName.equals("high")){
                int t = Integer.parseInt(value);
                if(!usingSITemperature)
                t = Weather.fahrenheitToCelsius(t);
                tempHigh = t;
            }

        }
    }
    

    /**
     * Element text is ignored because every value is read from attributes.
     */
    @Override
    public void characters(char ch[], int start, int length) {
    }
}
