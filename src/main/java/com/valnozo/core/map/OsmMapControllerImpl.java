/*
 * Adapts an osmdroid IMapController to the INMapController interface by converting INGeoPoint
 * microdegree coordinates and Android Location degrees into osmdroid GeoPoints before delegating.
 * Most calls pass straight through to the wrapped controller. scaleToRect centers on the midpoint
 * of two points and then picks a zoom level through zoomToSpan2, which compares the wanted span
 * with the span the projection currently shows. When the view has no laid-out span yet, the
 * request goes to the OsmMapViewImpl through delayedZoom, so the view applies it on its next
 * layout.
 */
package com.valnozo.core.map;

import android.location.Location;

import com.valnozo.toolcore.location.INGeoPoint;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class OsmMapControllerImpl implements INMapController {

    private final IMapController mController;
    /**
     * The view is used only to read its projection and to defer a zoom; every map change goes
     * through mController.
     */
    private final OsmMapViewImpl mMapView;

    public OsmMapControllerImpl(IMapController cntrl, OsmMapViewImpl map) {
        super();
        mController = cntrl;
        mMapView = map;

    }

    public void scaleToRect(INGeoPoint pt1, INGeoPoint pt2, boolean animate) {
        GeoPoint ptCenter = GeoPoint.fromCenterBetween(new GeoPoint(
                pt1.getLatitudeE6(), pt1.getLongitudeE6()), new GeoPoint(pt2
                .getLatitudeE6(), pt2.getLongitudeE6()));

        mController.setCenter(ptCenter);
        // Spans are absolute differences in microdegrees, so the order of pt1 and pt2 does not
        // matter; a zero span on either axis makes zoomToSpan2 leave the zoom unchanged.
        long latSpanE6 = Math.abs(pt1.getLatitudeE6() - pt2.getLatitudeE6());
        long lonSpanE6 = Math.abs(pt1.getLongitudeE6() - pt2.getLongitudeE6());
        zoomToSpan2(latSpanE6, lonSpanE6);
    }
    
    public void zoomToSpan2(long latSpanE6, long lonSpanE6) {
        if (latSpanE6 > 0 && lonSpanE6 > 0) {

            BoundingBoxE6 bb = mMapView.getProjection().getBoundingBox();

            int curZoomLevel = mMapView.getProjection().getZoomLevel();

            int curLatSpan = bb.getLatitudeSpanE6();
            int curLonSpan = bb.getLongitudeSpanE6();
            if (curLatSpan == 0 || curLonSpan == 0) {
                // view not laid out yet; remember the span for later
                mMapView.delayedZoom((int)latSpanE6, (int)lonSpanE6);
                return;
            }
            float diffNeededLat = (float)latSpanE6 / curLatSpan;
            float diffNeededLon = (float)lonSpanE6 / curLonSpan;
            // Taking the larger ratio makes the axis that needs the most room decide the zoom, so
            // both spans fit.
            float diffNeeded = Math.max(diffNeededLat, diffNeededLon);

            // Each zoom level halves the visible span. Example: a wanted span three times the
            // current one gives getNextSquareNumberAbove(3) = 2, so the zoom drops two levels and
            // the view shows four times its span. A ratio between 0.5 and 1 already fits, so the
            // zoom stays as it is.
            if (diffNeeded > 1) {
                mController.setZoom(curZoomLevel - getNextSquareNumberAbove(diffNeeded));
            } else if (diffNeeded < 0.5) {
                // Example: diffNeeded 0.2 gives 1/0.2 = 5 and getNextSquareNumberAbove(5) = 3, so
                // the zoom rises by 2. The view then shows a quarter of its span, which still
                // holds the wanted 0.2; the minus one keeps the target from being cropped.
                mController.setZoom(curZoomLevel + getNextSquareNumberAbove(1 / diffNeeded) - 1);
            }
        }
    }
    
    // number of doublings needed for a power of two to exceed the factor
    private static int getNextSquareNumberAbove(float factor) {
        // Returns the smallest n for which 2^n is greater than factor. For factor 3 the loop sees
        // cur 1, 2 and 4 and returns 2; any factor below 1 skips the loop and returns 0.
        int i = 1;
        int out = 0;
        int cur = 1;
        while (!(cur > factor)) {
            out = i;
            cur = cur * 2;
            i++;
        }

        return out;
    }

    public void animateTo(INGeoPoint geoPoint) {
        mController.animateTo(new GeoPoint(geoPoint.getLatitudeE6(), geoPoint
                .getLongitudeE6()));
    }

    public void animateTo(Location loc) {
        mController.animateTo(new GeoPoint(loc.getLatitude(), loc
                .getLongitude()));
    }

    /**
     * tilt and zoomFactor are ignored; only the position is animated.
     */
    public void movementTo(Location loc, float tilt, float zoomFactor) {
        //OSMDroid animation
        mController.animateTo(new GeoPoint(loc.getLatitude(), loc
                .getLongitude()));
    }

    public void movementTo(Location loc, float tilt) {
    }

    public void movementToZoom(Location loc, float tilt, float zoom) {
    }

    public void scrollBy(int x, int y) {
        mController.scrollBy(x, y);
    }

    public void setCenter(INGeoPoint point) {
        mController.setCenter(new GeoPoint(point.getLatitudeE6(), point
                .getLongitudeE6()));

    }

    public void setCenter(Location point) {
        mController.setCenter(new GeoPoint(point.getLatitude(), point
                .getLongitude()));

    }

    public int setZoom(int zoomLevel) {
        return mController.setZoom(zoomLevel);
    }

    public void stopAnimation(boolean jumpToFinish) {
        mController.stopAnimation(jumpToFinish);
    }

    public void stopPanning() {
        mController.stopPanning();

    }

    public boolean zoomIn() {
        return mController.zoomIn();
    }

    public boolean zoomOut() {
        return mController.zoomOut();
    }
}
