/*
 * Contract for an embeddable map implementation. It has lifecycle calls the hosting screen
 * forwards, plus operations to draw tracks, POIs and elevation or speed markers, and to highlight
 * or clear a POI. It can also switch map type, report zoom and visible bounds, project coordinates
 * to screen points, and expose its MapCamera. Events flow back through the listener given to
 * setEventListener.
 */
package com.valnozo.core.map;

import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import app.location.geo.BoundingBox;
import com.valnozo.lib.track.Track;
import com.valnozo.toolcore.poi.IPoi;

import java.util.List;

public interface MapHost {

	void onCreate(Bundle savedInstanceState);

	void onPause();

	void onResume();

	void onDestroy();

	void onLowMemory();

	void onSaveInstanceState(Bundle outState);
	
	View getView();
	
	int addTrack(Track track);
	
	void showPois(List<IPoi> pois);
	
	void moveToLocation(Location location, boolean showLocation);
	
	void highlightPoi(IPoi poi);

	void setMapType(int type);

	void setEventListener(MapEventListener listener);

	float getZoom();

	MapCamera getCamera();

	BoundingBox getVisibleBounds();

	void showElevationMarker(Location loc, String title, String snippet);

	void showSpeedMarker(Location loc, String title, String snippet);

	void clearPoiHighlight(IPoi poi);

	Point toScreenPoint(double latitude, double longitude);
}
