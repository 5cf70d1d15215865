/*
 * Tests whether a geographic point lies inside a polygon given as an array of corner points, using
 * microdegree coordinates: first a quick rejection against the polygon's min/max ranges, then an
 * even-odd ray crossing count.
 */
package app.location.geo;

import com.valnozo.toolcore.location.GeoPointE6;

public class GeoPolygon {
	
	/**
	 * Returns true, if point is contained in polygon.
	 * @param pt test geo coords
	 */
	static public boolean containsPoint(final GeoPointE6 pt, final GeoPointE6[] polygon) {
		// Check bounds first
		double minE6Lon = polygon[0].longitudeE6;
		double maxE6Lon = polygon[0].longitudeE6;
		double minE6Lat = polygon[0].latitudeE6;
		double maxE6Lat = polygon[0].latitudeE6;
	
		// Index 0 already seeded the ranges, so the loop starts at 1; an empty array throws on
		// that seeding.
		for (int i = 1; i < polygon.length; i++) {
			minE6Lon = Math.min(polygon[i].longitudeE6, minE6Lon);
			maxE6Lon = Math.max(polygon[i].longitudeE6, maxE6Lon);
			minE6Lat = Math.min(polygon[i].latitudeE6, minE6Lat);
			maxE6Lat = Math.max(polygon[i].latitudeE6, maxE6Lat);
		}

		if (pt.longitudeE6 < minE6Lon || pt.longitudeE6 > maxE6Lon || pt.latitudeE6 < minE6Lat || pt.latitudeE6 > maxE6Lat) {
			return false;
		}
		
		// Raycast point in polygon method
		int j = polygon.length - 1;
		boolean inPoly = false;
		for (int i = 0; i < polygon.length; i++) {
			// Only an edge whose two ends sit on opposite sides of the point's latitude can cross
			// the ray, so its end latitudes differ and the division below is never by zero.
			if ((polygon[i].latitudeE6 >  pt.latitudeE6) != (polygon[j].latitudeE6 > pt.latitudeE6)) {
				if (pt.longitudeE6 < (polygon[j].longitudeE6 - polygon[i].longitudeE6) * (pt.latitudeE6  - polygon[i].latitudeE6) 
									/ (polygon[j].latitudeE6 - polygon[i].latitudeE6) + polygon[i].longitudeE6) {
					inPoly = !inPoly;
				}
			}
			j = i;
		}

	    return inPoly;
	}
}
