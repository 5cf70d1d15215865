/*
 * A fixed position, taken from a Location, with a list of timestamped weather readings attached.
 * The list is locked on itself while readings are added, pruned or searched. Radius checks compare
 * the haversine distance from this point against a limit.
 */
package com.valnozo.toolcore.location;

import android.location.Location;

import com.valnozo.toolcore.weather.WeatherReading;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationTrack extends GeoPointE6 {

  /**
   * Used as the lock for all changes and searches of the readings.
   */
  private final ArrayList<WeatherReading> samples = new ArrayList<>();

  public LocationTrack(Location location, String name, String code) {
    super(location);
  }

  public void addSample(WeatherReading p) {
    synchronized (samples) {
      samples.add(p);
    }
  }

  /**
   * Keeps readings whose timestamp is at or after barrier, so one equal to barrier stays. The kept
   * ones are copied out and then written back in their original order.
   */
  public void removeOlderThan(long barrier) {
    synchronized (samples) {
      ArrayList<WeatherReading> resultList = new ArrayList<>();
      for (WeatherReading p : samples) {
        if (p.getTimestamp() >= barrier) {
          if (resultList == null) resultList = new ArrayList<>();
          if (resultList != null) resultList.add(p);
        }
      }
      if (resultList != null) {
        samples.clear();
        samples.addAll(resultList);
      }
    }
  }

  /**
   * Returns the live internal list, so a caller iterating it should hold the lock on it as the
   * other methods do.
   */
  public List<WeatherReading> getSamples() {
    return samples;
  }

  /**
   * Returns the first reading in insertion order whose timestamp lies in the range, both ends
   * inclusive, or null if none does.
   */
  public WeatherReading findInRange(long pFrom, long pTo) {
    if (samples.size() == 0) return null;

    // The bounds may come in either order. Example: 200 and 100 give the range 100..200.
    long notEarlierThan = Math.min(pFrom, pTo);
    long notLaterThan = Math.max(pFrom, pTo);

    synchronized (samples) {
      Iterator<WeatherReading> iterator = samples.iterator();
      while (iterator.hasNext()) {
        WeatherReading p = iterator.next();
        long thisTime = p.getTimestamp();
        if (thisTime >= notEarlierThan) {
          if (thisTime <= notLaterThan) return p;
        }
      }
    }

    return null;
  }

  /**
   * True when the distance is at most radius, so a point exactly on the edge counts as inside.
   */
  public boolean isWithinRadius(Location pLocation, float radius) {
    return GpsLocation.distanceMeters(
            getLatitude(),
            getLongitude(),
            pLocation.getLatitude(),
            pLocation.getLongitude())
            <= radius;
  }

  public boolean isWithinRadiusOf(LocationTrack pTrack, float radius) {
    return GpsLocation.distanceMeters(
            getLatitude(),
            getLongitude(),
            pTrack.getLatitude(),
            pTrack.getLongitude())
            <= radius;
  }
}
