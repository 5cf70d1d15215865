package app.location.geo;

import android.location.Location;

import com.valnozo.toolcore.location.GeoPointE6;
import com.valnozo.toolcore.utils.AngleBounds;

/**
 * Latitude/longitude box in degrees. The corner-pair constructors sort bounds so north >= south
 * and east >= west; the GeoPointE6 and radius constructors keep bounds as given or computed.
 */
public class BoundingBox {

	/**
	 * Top left corner of bounding box: maximum latitude and minimum longitude
	 */
	public final GeoPointE6 northWest;
	/**
	 * Bottom right corner of bounding box: minimum latitude and maximum longitude
	 */
	public final GeoPointE6 southEast;

	/**
	 *  north latitude bound
	 */
	public final double north;

	/**
	 *  west longitude bound
	 */
	public final double west;

	/**
	 *  east longitude bound
	 */
	public final double east;

	/**
	 *  south latitude bound
	 */
	public final double south;


	/**
	 * @param northWest	top left corner
	 * @param southEast	bottom right corner
	 */
	public BoundingBox(GeoPointE6 northWest, GeoPointE6 southEast) {
		// Bounds are read from the arguments without sorting, so a swapped pair gives south above
		// north.
		this.northWest = new GeoPointE6(northWest);
		this.southEast = new GeoPointE6(southEast);
		this.north = northWest.getLatitude();
		this.west = northWest.getLongitude();
		this.east = southEast.getLongitude();
		this.south = southEast.getLatitude();
	}

	/**
	 * Returns a box with the same center and both half-sizes multiplied by factor.
	 */
	public BoundingBox scale(float factor) {
		// Center is taken from south and west, which assumes north >= south and east >= west.
		// Example: south 10, north 20, factor 2 gives center 15, dLat 10, so the new box spans 5
		// to 25.
		double height = Math.abs(north - south);
		double width = Math.abs(west - east);
		double halfHeight = height / 2.;
		double centerLat = south + halfHeight;
		double halfWidth = width / 2.;
		double centerLon = west + halfWidth;
		double dLat = halfHeight * factor;
		double dLon = halfWidth * factor;
		return new BoundingBox(centerLat + dLat, centerLon + dLon, centerLat - dLat, centerLon - dLon);
	}

	public Location getCenter() {
		Location loc = new Location("");
		loc.setLatitude(south + getHeight()/2.);
		loc.setLongitude(west + getWidth()/2.);
		return loc;
	}

	/**
	 * Return a list of 4 GeoPoints representing all corners of the bounding box.
	 * @return array of 4 corner geopoints (latitudes of all points are equal and the same for longitudes)
	 */
	public GeoPointE6[] getCorners() {
		// Built once and cached; the same array is returned each time. Its order NW, NE, SE, SW
		// follows the rectangle's outline, as the ray cast needs.
		if (corners == null) {
			corners = new GeoPointE6[4];

			corners[0] = new GeoPointE6(north, west);
			corners[1] = new GeoPointE6(north, east);
			corners[2] = new GeoPointE6(south, east);
			corners[3] = new GeoPointE6(south, west);
		}
		return corners;
	}

	// cached array of corner geopoints
	private GeoPointE6[] corners = null;

	/**
	 * Box height in degrees
	 */
	public double getHeight() {
		return Math.abs(north-south);
	}

	public boolean containsCoords(double lati, double longi) {
		return GeoPolygon.containsPoint(new GeoPointE6(lati, longi), getCorners());
	}
	
	public boolean containsLocation(Location loc) {
		return GeoPolygon.containsPoint(new GeoPointE6(loc), getCorners());
	}

	/**
	 * @return estimate of bounding circle radius in meters
	 */
	public double getRadius() {
		// Width is shrunk by the cosine of the center latitude so both spans compare as ground
		// distance; the larger span is the diameter.
		double height = Math.abs(north - south);
		double width = Math.abs(east - west);
		//note: done with cosine of latitude
		double latCenter = south + (north - south) / 2.;

		// Example: 1° high and 2° wide at latitude 60° gives max(1, 2 × 0.5) = 1°, so the radius
		// is about 55660 m.
		double degDiameter = Math.max(height, width * Math.cos(Math.toRadians(latCenter)));

		// meters per degree
		return degDiameter * 111321.0 / 2.;
	}

	/**
	 * Box width in degrees
	 */
	public double getWidth() {
		return Math.abs(east - west);
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// Prints west, north, then east, south: longitude before latitude for each corner.
		return String.format("(%f, %f - %f, %f)", west, north, east, south);
	}

	/**
	 * @param e1lat, e1lon	corner 1
	 * @param e2lat, e2lon	corner 2
	 */
	public BoundingBox(double e1lat, double e1lon, double e2lat, double e2lon) {
		// Corners may come in any order; min/max sorting makes north >= south and east >= west.
		this.north = Math.max(e1lat, e2lat);
		this.west = Math.min(e2lon, e1lon);
		this.east = Math.max(e1lon, e2lon);
		this.south = Math.min(e2lat, e1lat);
		this.northWest = new GeoPointE6(north, west);
		this.southEast = new GeoPointE6(south, east);
	}

	/**
	 * @param e1latE6, e1lonE6	corner 1
	 * @param e2latE6, e2lonE6	corner 2
	 */
	public BoundingBox(long e1latE6, long e1lonE6, long e2latE6, long e2lonE6) {
		// E6 values are millionths of a degree: 45500000 becomes 45.5.
		final double e1lon = e1lonE6 * 1e-6;
		final double e1lat = e1latE6 * 1e-6;
		final double e2lon = e2lonE6 * 1e-6;
		final double e2lat = e2latE6 * 1e-6;
		
		this.north = Math.max(e1lat, e2lat);
		this.west = Math.min(e2lon, e1lon);
		this.east = Math.max(e1lon, e2lon);
		this.south = Math.min(e2lat, e1lat);
		this.northWest = new GeoPointE6(north, west);
		this.southEast = new GeoPointE6(south, east);
	}

	/**
	 * Creates a rectangular box around a center point, containing the radius.
	 *
	 * @param center center coords
	 * @param radius in meters
	 */
	public BoundingBox(final Location center, float radius) {
		this(center.getLatitude(), center.getLongitude(), radius);
	}
	/**
	 * Creates a rectangular box around a center point, containing the radius.
	 *
	 * @param centerLatitude	in degrees
	 * @param centerLongitude	in degrees
	 * @param radius			in meters
	 */
	public BoundingBox(final double centerLatitude, final double centerLongitude, float radius) {
		// degrees to radians
		double lat = centerLatitude * 0.01745329238474369;
		double lon = centerLongitude * 0.01745329238474369;

		// earth radius in meters
		double dRad = radius / 6.378137E06;
		// dRad is the radius as an angle at the center: 1000 m gives about 1.568e-4 rad, added to
		// and subtracted from the center latitude.
		double maxLat = lat + dRad;
		double minLat = lat - dRad;
		double maxLon, minLon;

		// A longitude half-width is computed only when the circle stays clear of both poles;
		// otherwise the box spans every longitude.
		if ((minLat > AngleBounds.minLatitudeRad) && (maxLat < AngleBounds.maxLatitudeRad)) {
			// The longitude half-width grows as 1/cos(lat); at 60° latitude it is about twice
			// dRad.
			double dLon = Math.asin(Math.sin(dRad) / Math.cos(lat));
			minLon = lon - dLon;

			// Wrapped by a full turn, so west can end up greater than east when the box crosses
			// the antimeridian; these bounds are not re-sorted.
			if (minLon < AngleBounds.minLongitudeRad)
				minLon += 6.283185307179586;

			maxLon = lon + dLon;

			if (maxLon > AngleBounds.maxLongitudeRad)
				maxLon -= 6.283185307179586;

		} else {
			// Near a pole the latitude range is clamped to the valid range and the box covers all
			// longitudes.
			minLat = Math.max(minLat, AngleBounds.minLatitudeRad);
			maxLat = Math.min(maxLat, AngleBounds.maxLatitudeRad);

			minLon = AngleBounds.minLongitudeRad;
			maxLon = AngleBounds.maxLongitudeRad;
		}

		// radians to degrees
		this.north = maxLat * 57.295780181884766;
		this.west = minLon * 57.295780181884766;

		this.east = maxLon * 57.295780181884766;
		this.south = minLat * 57.295780181884766;

		this.northWest = new GeoPointE6(north, west);
		this.southEast = new GeoPointE6(south, east);
	}
}
