/*
 * Exposes an osmdroid MapView through the INMapView interface; many interface methods have empty
 * bodies or return null, and the working ones forward to MapView. getNController wraps the view's
 * controller together with this view, which lets that wrapper defer a span-based zoom.
 * OsmMapControllerImpl.zoomToSpan2 calls delayedZoom while the projection's bounding box is still
 * empty, and the next onLayout applies the stored spans through osmdroid's zoomToSpan and then
 * clears them. addTrack places each track on the overlay list as a TrackOverlay.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.valnozo.lib.track.Track;
import com.valnozo.toolcore.geometry.NGeoBounds;
import com.valnozo.toolcore.poi.IPoi;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

public class OsmMapViewImpl extends MapView implements INMapView {

	/**
	 * Holds the overlay from the latest addTrack; earlier overlays stay in getOverlays(), because
	 * addTrack never removes them.
	 */
	TrackOverlay mTrackOverlay = null;
	Context mContext;

	//latSpanE6 and lonSpanE6 that need to be set but require MapView to be drawn
	private int mLatSpanE6 = -1;
	/**
	 * A value of -1 in either field means no zoom is pending. zoomToSpan2 defers only positive
	 * spans, so a real request never equals the marker.
	 */
	private int mLonSpanE6 = -1;

	public OsmMapViewImpl(Context context, AttributeSet attrs) {
		// Constructor used for layout inflation: it uses fixed 256-pixel tiles and passes null for
		// the tile provider and the tile-request handler.
		super(context, 256, new DefaultResourceProxyImpl(context), null, null, attrs);
		mContext = context;
	}

	public OsmMapViewImpl(Context context, int tileSizePixels) {
		super(context, tileSizePixels, new DefaultResourceProxyImpl(context));
		mContext = context;
	}

	public OsmMapViewImpl(Context context, int tileSizePixels,
			ResourceProxy resourceProxy) {
		super(context, tileSizePixels, resourceProxy, null);
		mContext = context;
	}

	public OsmMapViewImpl(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase aTileProvider) {
		super(context, tileSizePixels, resourceProxy, aTileProvider, null);
		mContext = context;
	}

	public OsmMapViewImpl(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase aTileProvider,
			Handler tileRequestCompleteHandler) {
		super(context, tileSizePixels, resourceProxy, aTileProvider,
				tileRequestCompleteHandler, null);
		mContext = context;
	}

	@Override
	public void addPoi(int markerType, List<IPoi> poiList) {

	}

	@Override
	public void clearPoi(int markerType) {
	}

	/**
	 * @see com.valnozo.core.map.INMapView#getNController()
	 */
	public INMapController getNController() {
		// A new wrapper is built on each call and holds only final references, so a pending zoom
		// lives in this view and not in any wrapper.
		return new OsmMapControllerImpl(getController(), this);
	}

	/**
	 * @see com.valnozo.core.map.INMapView#getViewBounds()
	 */
	public NGeoBounds getViewBounds() {
		return null;
	}

	/**
	 * @see com.valnozo.core.map.INMapView#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {

	}

	public void showElevationInfo(Location pt, String name, String snippet) {

	}

	public void showSpeedInfo(Location pt, String name, String snippet) {

	}

	public void showLocationAndDirection(Location loc, boolean focused) {

	}

	/**
	 * @see com.valnozo.core.map.INMapView#removeTrack()
	 */
	public void removeTrack() {

	}

	public void setPoi(int markerType, List<IPoi> poiList, int color) {

	}

	/**
	 * @see com.valnozo.core.map.INMapView#setTrafficEnabled(boolean)
	 */
	public void setTrafficEnabled(boolean trafficEnabled) {
	}

	public void onPause() {

	}

	public void onResume() {

	}

	public void onLowMemory() {

	}

	public void onDestroy() {

	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void setMapEventsListener(IMapEvents mapEvents) {
	}

	public void removeMapEventsListener() {
	}

	public void setMapType(int mapType) {
	}

	public Point getScreenCoord(double lat, double lon) {
		return null;
	}

	public void showLineToPoi(IPoi poi) {
	}

	public void hideLineToPoi(IPoi poi) {
	}

	public float getMaximalZoom() {
		// MapView's integer zoom levels are widened to float to match the interface.
		return super.getMaxZoomLevel();
	}

	public float getCurrentZoom() {
		return super.getZoomLevel();
	}

	public int addTrack(Track track) {
		mTrackOverlay = new TrackOverlay(mContext, track);
		getOverlays().add(mTrackOverlay);
		// The result is 0 for every track.
		return 0;
	}

	public View getView() {
		return this;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// This runs after super.onLayout, so the projection already reflects the new size when the
		// stored spans are applied.
		if (mLatSpanE6 != -1 && mLonSpanE6 != -1) {
			final int latSpanE6 = mLatSpanE6;
			final int lonSpanE6 = mLonSpanE6;
			// The fields are cleared before zoomToSpan, so a layout started during the zoom sees
			// no pending request and the spans are applied only once.
			mLatSpanE6 = -1;
			mLonSpanE6 = -1;
			getController().zoomToSpan(latSpanE6, lonSpanE6);
		}
	}

	/**
	 * Each call overwrites both spans, so only the last call before the next layout takes effect.
	 */
	public void delayedZoom(int latSpanE6, int lonSpanE6){
		mLatSpanE6 = latSpanE6;
		mLonSpanE6 = lonSpanE6;
	}

}
