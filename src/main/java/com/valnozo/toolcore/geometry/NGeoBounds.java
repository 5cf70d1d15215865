/*
 * Axis-aligned latitude/longitude rectangle in degrees, built from corners, E6 integers or a
 * centre and radius, then queried for size, centre and containment. Containment runs the GeoUtils
 * ray-casting test on a cached four-corner polygon. Most constructors sort their inputs so top is
 * at least bottom and left at most right; the NGeoPoint constructor takes corners as given.
 */
package com.valnozo.toolcore.geometry;

import android.location.Location;

import com.valnozo.toolcore.location.NGeoPoint;
import com.valnozo.toolcore.utils.ConstGeo;

/**
 * NGeoBounds.java
 * <p/>
 * Bounds class for geo points within rectangular bound
 */
public class NGeoBounds {
    /**
     * Built lazily by getPolygon and reused, which holds because every edge it derives from is
     * final.
     */
    private NGeoPoint[] mPolygon = null;

    public final NGeoPoint topLeft;

    public final NGeoPoint bottomRight;

    public final double top;

    public final double bottom;

    public final double left;

    public final double right;

    /**
     * Corners may come in any order; max and min pick the edges, while topLeft and bottomRight
     * keep copies of the points as passed.
     */
    public NGeoBounds(Location topLeft, Location bottomRight) {
        this.topLeft = new NGeoPoint(topLeft);
        this.bottomRight = new NGeoPoint(bottomRight);
        this.top = Math.max(topLeft.getLatitude(), bottomRight.getLatitude());
        this.left = Math.min(topLeft.getLongitude(), bottomRight.getLongitude());
        this.right = Math.max(topLeft.getLongitude(), bottomRight.getLongitude());
        this.bottom = Math.min(topLeft.getLatitude(), bottomRight.getLatitude());
    }

    /**
     * Takes edges straight from the points, so the north-west corner must come first or top and
     * bottom end up swapped.
     */
    public NGeoBounds(NGeoPoint topLeft, NGeoPoint bottomRight) {
        this.topLeft = new NGeoPoint(topLeft);
        this.bottomRight = new NGeoPoint(bottomRight);
        this.top = topLeft.getLatitude();
        this.left = topLeft.getLongitude();
        this.right = bottomRight.getLongitude();
        this.bottom = bottomRight.getLatitude();
    }

    /**
     * Scales E6 integers to degrees, so 55750000 becomes 55.75, then sorts the edges.
     */
    public NGeoBounds(long topE6, long leftE6, long bottomE6, long rightE6) {
        double t = topE6 * 0.000001;
        double b = bottomE6 * 0.000001;
        double r = rightE6 * 0.000001;
        double l = leftE6 * 0.000001;

        this.top = Math.max(t, b);
        this.left = Math.min(r, l);
        this.right = Math.max(l, r);
        this.bottom = Math.min(b, t);

        this.topLeft = new NGeoPoint(top, left);
        this.bottomRight = new NGeoPoint(bottom, right);
    }

    /**
     * Any two opposite corners work: (10, 20, 5, 30) and (5, 30, 10, 20) both give top 10, bottom
     * 5, left 20, right 30.
     */
    public NGeoBounds(double lat, double lon, double bottom, double right) {
        this.top = Math.max(lat, bottom);
        this.left = Math.min(right, lon);
        this.right = Math.max(lon, right);
        this.bottom = Math.min(bottom, lat);

        this.topLeft = new NGeoPoint(top, left);
        this.bottomRight = new NGeoPoint(this.bottom, this.right);
    }

    public NGeoBounds(Location centre, float radius) {
        this(centre.getLatitude(), centre.getLongitude(), radius);
    }

    /**
     * Bounds around a centre point.
     *
     * @param clat   centre latitude in degrees
     * @param clon   centre longitude in degrees
     * @param radius radius in metres
     */
    public NGeoBounds(double clat, double clon, float radius) {
        // degrees to radians, float precision factor
        final double clat_r = clat * 0.01745329238474369;
        final double clon_r = clon * 0.01745329238474369;

        // angular radius on the earth's equatorial radius in metres
        final double latr = ((double) radius) / ConstGeo.WGS84_EQUATORIAL_RADIUS;

        // Latitude bounds are the centre plus or minus the angular radius, all in radians.
        double minLat = clat_r - latr;
        double maxLat = clat_r + latr;
        double lonr;
        double minLon;
        double maxLon;

        // When the circle reaches a latitude limit, latitude is clamped and longitude covers the
        // full range, since meridians converge there.
        if (minLat <= ConstGeo.MIN_LAT || maxLat >= ConstGeo.MAX_LAT) {
            minLat = Math.max(minLat, ConstGeo.MIN_LAT);
            maxLat = Math.min(maxLat, ConstGeo.MAX_LAT);
            minLon = ConstGeo.MIN_LON;
            maxLon = ConstGeo.MAX_LON;
        } else {
            // Longitude half-width grows with latitude: at 60 degrees cos is 0.5, giving asin(2
            // sin latr), about twice latr for small radii.
            lonr = Math.asin(Math.sin(latr) / Math.cos(clat_r));

            minLon = clon_r - lonr;
            // Crossing the antimeridian wraps by 2 pi, so left can then exceed right.
            if (minLon < ConstGeo.MIN_LON) {
                minLon = minLon + 2.0 * Math.PI;
            }

            maxLon = clon_r + lonr;
            if (maxLon > ConstGeo.MAX_LON) {
                maxLon = maxLon - 2.0 * Math.PI;
            }

        }

        // radians to degrees, float precision factor
        this.top = maxLat * 57.295780181884766;
        this.left = minLon * 57.295780181884766;
        this.right = maxLon * 57.295780181884766;
        this.bottom = minLat * 57.295780181884766;

        this.topLeft = new NGeoPoint(top, left);
        this.bottomRight = new NGeoPoint(bottom, right);
    }

    /**
     * Scales the box about its centre: coef 2 turns a 1 by 1 box into 2 by 2. The corners passed
     * are unordered, and the double constructor sorts them.
     */
    public NGeoBounds extend(float coef) {
        double dy = Math.abs(top - bottom);
        double dx = Math.abs(left - right);

        double lat = bottom + dy/2.0;
        double lon = left + dx/2.0;

        dy *= coef / 2.0;
        dx *= coef / 2.0;

        return new NGeoBounds(lat + dy, lon + dx, lat - dy, lon - dx);
    }

    public double east() {
        return right;
    }

    public Location getCenterLocation() {
        Location l = new Location("");
        l.setLatitude(bottom + height()/2.0);
        l.setLongitude(left + width()/2.0);
        return l;
    }

    /**
     * Corners run top-left, top-right, bottom-right, bottom-left; every call returns the same
     * array, so changing its points changes later containment checks.
     */
    public NGeoPoint[] getPolygon() {
        if (mPolygon == null) {
            mPolygon = new NGeoPoint[4];
            mPolygon[0] = new NGeoPoint(top, left);
            mPolygon[1] = new NGeoPoint(top, right);
            mPolygon[2] = new NGeoPoint(bottom, right);
            mPolygon[3] = new NGeoPoint(bottom, left);
        }
        return mPolygon;
    }

    public double height() {
        return Math.abs(top - bottom);
    }

    public boolean inBounds(double lat, double lon) {
        return GeoUtils.isInside(new NGeoPoint(lat, lon), getPolygon());
    }

    public boolean inBounds(Location p) {
        return GeoUtils.isInside(new NGeoPoint(p), getPolygon());
    }

    /**
     * Tests all four corners of other; the result is true only if every corner lies inside this
     * box.
     */
    public boolean inBounds(NGeoBounds other) {
        NGeoPoint[] poly = other.getPolygon();
        NGeoPoint[] myPoly = getPolygon();
        boolean allInside = true;
        for (NGeoPoint point : poly) {
            allInside &= GeoUtils.isInside(point, myPoly);
        }
        return allInside;
    }

    public double north() {
        return top;
    }

    /**
     * Takes the larger of height and width, with width scaled by the cosine of the mid latitude,
     * converts degrees with ONE_GRAD_DISTANCE_EQUATOR and halves it: 0.02 degrees square at 60
     * degrees gives max(0.02, 0.01).
     */
    public double radius() {
        return Math.max(Math.abs(top - bottom), Math.abs(right - left) * Math.cos(Math.toRadians(bottom + (top - bottom) / 2.0))) * ConstGeo.ONE_GRAD_DISTANCE_EQUATOR / 2.0;
    }

    public double south() {
        return bottom;
    }

    @Override
    public String toString() {
        // Prints longitude before latitude for each corner: west, north, then east, south.
        return String.format("(%f, %f - %f, %f)", left, top, right, bottom);
    }

    public double west() {
        return left;
    }

    public double width() {
        return Math.abs(right - left);
    }

}
