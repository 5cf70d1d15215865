/*
 * Feeds simulated fixes into the GPS test provider of the LocationManager. The constructor
 * registers and enables the test provider. start creates a Handler on the calling thread and a
 * background loop that, each second while running is set, fetches a position as XML over HTTP and
 * posts positionUpdater to that handler. positionUpdater scatters the fetched coordinates by a
 * random distance, converted to degrees with latScale and lonScale, and sets the result as the
 * provider's location. setMode turns sampling on or off and picks the tighter fixed-mode spread,
 * and stop removes the provider and ends the loop.
 */
package com.valnozo.core.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GpsEmulator {
    private LocationManager locationManager;
    private static String logTag = "GPSEmulator";
    private double latitude = .0;
    private double longitude = .0;
    private double altitude = .0;
    private double speed = .0;
    private double bearing = .0;
    
    private double latScale = .0;
    private double lonScale = .0;
    
    /**
     * Start far outside any valid coordinate, so the first fetched position always differs by more
     * than one degree and updateScales computes the scales.
     */
    private double lastLatitude = 1000.0;
    private double lastLongitude = 1000.0;
    
    private Handler handler; 
    /**
     * Written by setMode and stop on the caller's thread and read by the loop thread, hence
     * volatile.
     */
    private volatile boolean   running = false;
    private volatile boolean stopped = false;
    private boolean fixedMode = false;
    
    /**
     * Reads the document element named pos and its lat, lon, alt, speed and bear attributes;
     * commas become dots, so "47,5" parses as 47.5. An attribute that is missing keeps its
     * previous value. Any failure is printed and returns false, and runLoop does not check the
     * result.
     */
    private boolean fetchPosition() {
        try {
            URL url = new URL("http://192.168.1.66:8000/request");
            URLConnection connection = url.openConnection();
                 
            DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            // Entity expansion and DOCTYPE declarations are turned off; a parser that lacks the
            // feature throws, and the catch lets parsing go on without it.
            dbf.setExpandEntityReferences(false);
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // parser does not support this feature
            }
            org.w3c.dom.Document xmlDoc = null;

            DocumentBuilder db = dbf.newDocumentBuilder();
            xmlDoc = db.parse(connection.getInputStream());

            NodeList nodes = xmlDoc.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeName().equalsIgnoreCase("pos")) {
                    NamedNodeMap attrs = node.getAttributes();
                    
                    Node lat = attrs.getNamedItem("lat");
                    if(lat != null)
                        latitude = Double.parseDouble(lat.getNodeValue().replaceAll(",", "."));

                    Node lon = attrs.getNamedItem("lon");
                    if(lon != null)
                        longitude = Double.parseDouble(lon.getNodeValue().replaceAll(",", "."));

                    Node alt = attrs.getNamedItem("alt");
                    if(alt != null)
                        altitude = Double.parseDouble(alt.getNodeValue().replaceAll(",", "."));

                    Node sp = attrs.getNamedItem("speed");
                    if(sp != null)
                        speed = Double.parseDouble(sp.getNodeValue().replaceAll(",", "."));

                    Node bear = attrs.getNamedItem("bear");
                    if(bear != null)
                        bearing = Double.parseDouble(bear.getNodeValue().replaceAll(",", "."));
                    break;
                }
            }

            // Recomputes the degree scales only when the position has moved by more than one
            // degree.
            updateScales();
        } 
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Registers a GPS test provider that needs no network, satellite or cell and has no monetary
     * cost, supports altitude, speed and bearing, and has power 0 and accuracy 5. It then enables
     * the provider and sets its status to out of service. addTestProvider throws SecurityException
     * unless the app may supply mock locations.
     */
    public GpsEmulator(Context context) {
        locationManager = (LocationManager) 
                context.getSystemService(Context.LOCATION_SERVICE);

        int power =  0;
       locationManager.addTestProvider(LocationManager.GPS_PROVIDER,
               false, false, false, false, 
               true, true, true, power,
               5);
       locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
       locationManager.setTestProviderStatus(LocationManager.GPS_PROVIDER,
               LocationProvider.OUT_OF_SERVICE, null, System.currentTimeMillis());
    }

    
    
    /**
     * Runs on the handler's thread. The spread rad lies between radius and secondSide near their
     * midpoint: in normal mode (100, 300) with offs 0.2 it is 200 plus or minus 20. The offset
     * length is radius plus up to rad, split into a random north leg and the matching east leg,
     * and each leg is scaled to degrees and added or subtracted at random.
     */
    private Runnable positionUpdater = new Runnable() {
        public void run() {
            Location mockLocation = new Location(LocationManager.GPS_PROVIDER);
            
            double radius;
            double secondSide;
            double alter = .0;
            double accuracy = 3.5;
            double speed = .0;
            
            if (fixedMode) {
                radius = 0.01;
                secondSide = 0.05;
                alter = altitude;
                speed = GpsEmulator.this.speed;
            } else {
                radius = 100;
                secondSide = 300;
            }
            // --------------------------------
            double offs = Math.random() * Math.random() * 0.5;
            double rad = (radius + secondSide)/2;
            if (Math.random() > 0.5) {
                rad += (secondSide - radius) * offs / 2;
            } else {
                rad -= (secondSide - radius) * offs / 2;
            }
            accuracy = rad;
            double length = radius + Math.random() * accuracy;
            double coSide = length * Math.random();
            // The two legs form a right triangle with hypotenuse length: length 150 and coSide 90
            // give alSide 120.
            double alSide = Math.sqrt(length*length-coSide*coSide);
            
            
            double dLat = coSide * GpsEmulator.this.latScale;
            double dLon = alSide * GpsEmulator.this.lonScale;
            double lat = Math.random() > 0.5 ? latitude + dLat : latitude - dLat;
            double lon = Math.random() < 0.5 ? longitude + dLon : longitude - dLon;
            // --------------------------------
            mockLocation.setLatitude(lat);
            mockLocation.setLongitude(lon);
            mockLocation.setAccuracy((float) accuracy);
            mockLocation.setSpeed((float)speed);
            mockLocation.setBearing((float)bearing);
            
            // Replaces the accuracy set above, so every published fix reports 4.
            mockLocation.setAccuracy(4);
            // Altitude is set only in fixed mode with a positive fetched altitude; in every other
            // case alter stays 0.
            if (alter > 0) {
                // offs plus or minus 1, times 1.5, puts dOfs in [1.5, 2.25) or [-1.5, -0.75), so
                // dAlt lies between -1.5 and 2.25 before the random sign below.
                double dOfs = Math.random() > .5 ? offs + 1.0 : offs - 1.0;
                dOfs *= 1.5;
                double dAlt = Math.random() * dOfs;

                if (Math.random() > .5) {
                    alter += dAlt;
                } else {
                    alter -= dAlt;
                }
                mockLocation.setAltitude(alter);
            }
            
            long timeMs = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(timeMs);
            int hour   = cal.get(Calendar.HOUR_OF_DAY);
            int day    = cal.get(Calendar.DATE);
            
            mockLocation.setTime(timeMs);

            // A runnable queued before stop may still run, so publishing is skipped once stopped
            // is set.
            if (!stopped) {
                Log.d(logTag, "generated speed: " + mockLocation.getSpeed());
                
                try {
                    // makeComplete is not public Location API, so it is called by reflection; any
                    // failure is printed and the location is still published.
                    Method method = Location.class.getMethod("makeComplete");
                    if(method != null)
                      method.invoke(mockLocation);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

                locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, mockLocation);
            }
        }
    };
    
    /**
     * Finds degrees per metre by measuring a 0.1-degree step in each direction: if 0.1 degree of
     * latitude spans about 11100 m, latScale is about 0.000009. A longitude step shrinks toward
     * the poles, so lonScale grows there.
     */
    private void updateScales() {
        if (Math.abs(latitude - lastLatitude) > 1.0 ||
            Math.abs(longitude - lastLongitude) > 1.0 ) {
            
            this.lastLatitude = latitude;
            this.lastLongitude = longitude;
            
            Location tmp = new Location("test");
            tmp.setLatitude(latitude);
            tmp.setLongitude(longitude);
            
            Location tmp2 = new Location("test");
            tmp2.setLatitude(latitude + 0.1);
            tmp2.setLongitude(longitude);
            latScale = 0.1 / tmp.distanceTo(tmp2);
            
            tmp2.setLatitude(latitude);
            tmp2.setLongitude(longitude + 0.1);
            lonScale = 0.1 / tmp.distanceTo(tmp2);
        }

    }
    
    /**
     * Polls once per second until stopped is set, and any exception during sleep, such as an
     * interrupt, also ends the loop. On exit it drops the updates still queued on the handler.
     */
    private void runLoop() {
        while (!stopped) {
            if (running) {
                fetchPosition();
                handler.post(positionUpdater);
            }
            try{
                Thread.sleep(1000);
            } catch(Exception e){
                break;
            }
        }
        handler.removeCallbacksAndMessages(null);
        Log.d(logTag, "threadFunc stoped");
    }
    
    public void setMode(boolean work, boolean fixed) {
        running = work;
        fixedMode = fixed;
    }

    /**
     * Must be called on a thread with a Looper, since the Handler binds to it and positionUpdater
     * runs there. The listener argument is not used, and nothing is fetched until setMode sets
     * running.
     */
    public void start(LocationListener locationListener) {
        // handler are used to process tasks
        handler = new Handler();
        // poll positions on a separate thread
        new Thread() {
            public void run() {
              runLoop();
          }
        }.start(); 
        
        System.out.println("start() of GPS emulator is finishing");
    }
    
    /**
     * Removes the test provider and sets stopped, which ends runLoop within one sleep and stops
     * positionUpdater from publishing.
     */
    public void stop() {
        
        locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        stopped = true;
        running = false;
        Log.d(logTag, "stop");
    }
    
}
