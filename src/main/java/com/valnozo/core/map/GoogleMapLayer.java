/*
 * Shows a track, POI markers, the current location and speed and elevation readouts on a Google
 * Maps view, and reports camera moves, map taps and POI taps to a MapEventListener. The
 * constructor reads colors from the profile preferences, pre-renders the marker bitmaps and asks
 * for the map asynchronously. Until onMapReady supplies the GoogleMap, a track, POIs and a POI
 * highlight are stored and replayed from there. Live markers are kept in fields and reused: show*
 * and moveToLocation move existing markers rather than adding new ones. onPause removes every
 * marker and clears the map, so the marker fields start from null again afterwards.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackParams;
import com.valnozo.toolcore.config.ColorScheme;
import com.valnozo.toolcore.config.ThemeConfig;
import com.valnozo.toolcore.location.GeoPointE6;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.utils.FontAwesome;
import com.valnozo.toolcore.utils.FormatUtils;
import com.valnozo.toolcore.utils.MapIcons;
import app.location.geo.BoundingBox;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the host interface and the map's own callbacks; this instance is both the async ready
 * callback and the camera, click and marker listener.
 */
public class GoogleMapLayer implements 
									   MapHost,
									   OnCameraChangeListener, 
									   OnMapClickListener,
									   OnMarkerClickListener,
									   OnMapReadyCallback  {

	private final Context context;
	private MapView mapView = null;
	/**
	 * Guards onMapReady so the three map listeners are registered only once, even if the ready
	 * callback runs again.
	 */
	private boolean listenersAttached = false;

	/**
	 * Speed and elevation each use a pair of markers at the same point: a plain arrow and a twin
	 * that also carries the snippet. The show*Window methods keep only one of each pair visible.
	 */
	private Marker speedMarker = null;
	private Marker speedInfoMarker = null;
	private Marker elevationMarker = null;
	private Marker elevationInfoMarker = null;
	private Marker startMarker = null;
	private Marker finishMarker = null;
	private Marker locationMarker = null;

	// Bitmaps for POI and location markers
	final private Bitmap parkingBitmap;
	/**
	 * Rendered once in the constructor with the colors read from preferences, so later color
	 * changes need a new instance.
	 */
	final private Bitmap carParkingBitmap;
	final private Bitmap arrowBitmap;
	final private Bitmap poiBitmap;
	
	// size of markers in pixels
	private int markerSize = 66;
	/**
	 * Static, so the colors one instance reads in its constructor stay in place for later
	 * instances; when preferences are null these keep whatever was set last.
	 */
	private static int speedMarkColor = Color.WHITE; 
	private static int elevationMarkColor = Color.GREEN; 
	private static int trackColor = Color.RED;
	private static int locationMarkColor = Color.CYAN;
	private static int poiParkingColor = Color.BLUE;
	
	// base UI color
	private static int baseUiColor = Color.RED; 

	/**
	 * Receives the variants derived from the base UI color in the constructor.
	 */
	private ColorScheme config = new ColorScheme();

	private GoogleMap googleMap = null;
	/**
	 * Created lazily by getCamera; drawTrack uses it directly, so getCamera must have run before a
	 * track is drawn.
	 */
	private MapCamera camera = null;

	
	/**
	 * Kept even while the map is not ready so onMapReady can draw it later.
	 */
	private Track track = null;
	
	// Start and End properties of the current track
	String startDate = "";
	/**
	 * Formatted by updateTrackMarkers from the first and last track points and used as the flag
	 * markers' titles and snippets.
	 */
	String startTime = "";
	String endDate = "";
	String endTime = "";

	// list of displayed pois
	private HashMap<Long, Marker> markersById = new HashMap<Long, Marker>();
	/**
	 * Both maps are keyed by the POI hash. markersById prevents duplicate markers, and poisById
	 * maps a tapped marker back to its POI in onMarkerClick.
	 */
	private HashMap<Long, IPoi> poisById = new HashMap<Long, IPoi>();

	// Event listener
	private MapEventListener listener = null;

	// points of the line from the selected poi to the current location
	private ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();
	
	// POIs pending to be shown but map is no ready yet
	List<IPoi> pendingPois = new ArrayList<IPoi>();
	
	/**
	 * The highlight circle and line are created once and then hidden or moved. Only the line is
	 * rebuilt on each highlight.
	 */
	private Circle poiCircle = null;
	private Polyline poiLine = null;
	/**
	 * A highlight request waiting for the map or the location marker; moveToLocation and
	 * onMapReady replay it.
	 */
	private IPoi pendingPoi = null;
	
	public GoogleMapLayer(Context ctx) {
		
		context = ctx;
		// Initializes the Maps API before any descriptor or map object is built in this
		// constructor.
		MapsInitializer.initialize(context);

		// Overrides the default size of 66 with the theme unit, so this must run before the
		// bitmaps below are created.
		markerSize = ThemeConfig.getInstance(context).sizeUnit;
		
		mapView = new MapView(context, 
								new GoogleMapOptions()
										.zoomControlsEnabled(false)
										.compassEnabled(false)
								);
		if (mapView != null)
			mapView.getMapAsync(this);
		
        // get preferences
        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(context);
        
        // Colors must be read before the bitmaps are rendered, because the bitmaps bake the colors
        // in. The location color falls back to the base UI color rather than to a fixed constant.
        if (preferences != null) {
        	trackColor = preferences.getInt("PREF_MAP_TRACK_COLOR", Color.RED);
        	speedMarkColor = preferences.getInt("PREF_MAP_SPEED_MARK_COLOR", Color.WHITE);
        	elevationMarkColor = preferences.getInt("PREF_MAP_ELEVATION_MARK_COLOR", Color.GREEN);
			int bcolor = preferences.getInt("PREF_BASE_UI_COLOR", ColorDefaults.BASE_UI_COLOR);
			locationMarkColor = preferences.getInt("PREF_MAP_LOCATION_MARK_COLOR", bcolor);
			poiParkingColor = preferences.getInt("PREF_MAP_POI_PARKING_COLOR", ColorDefaults.POI_PARKING_COLOR);
			
			// Compute variants for the primary color
			config.computeVariants(bcolor);
			baseUiColor = bcolor;
        }
        
        // Each POI bitmap layers a type glyph over a shared fill glyph from the map icon font. All
        // three use the parking color.
        parkingBitmap = createLabelBitmap(poiParkingColor, 
        		context.getResources().getString(ResourceIds.map_parking), 
        		context.getResources().getString(ResourceIds.map_poi_fill), 
        		MapIcons.getTypeface(context));
        
        carParkingBitmap = createLabelBitmap(poiParkingColor, 
        		context.getResources().getString(ResourceIds.map_car_parking), 
        		context.getResources().getString(ResourceIds.map_poi_fill), 
        		MapIcons.getTypeface(context));

        poiBitmap = createLabelBitmap(poiParkingColor, 
        		context.getResources().getString(ResourceIds.map_poi),
        		context.getResources().getString(ResourceIds.map_poi_fill),
        		MapIcons.getTypeface(context));

        // Created here but not used by any marker in this class; the speed and elevation arrows
        // are rendered again from their own colors.
        arrowBitmap = createArrowBitmap(locationMarkColor, context.getResources().getString(ResourceIds.fa_arrow_up));
	}

	
	/**
	 * Registers every POI in poisById, including ones already shown, so the latest object wins.
	 * Only POIs whose hash has no marker get a new marker, which starts transparent and is
	 * animated in.
	 */
	private void addPoiMarkers(List<IPoi> pois, GoogleMap gmap) {
		ArrayList<Marker> oldMarkers = new ArrayList<Marker>();
		ArrayList<Marker> newMarkers = new ArrayList<Marker>();
		
		for (final IPoi poi : pois) {
			poisById.put(poi.getHash(), poi);
			if (!markersById.containsKey(poi.getHash())) {
				// createPoiOptions sets alpha 0, so the marker stays invisible until
				// animateMarkers fades it in.
				Marker marker = gmap.addMarker(createPoiOptions(poi));
				newMarkers.add(marker);
				markersById.put(poi.getHash(), marker);
			}
		}
		
		if (oldMarkers.size() != 0 || newMarkers.size() != 0)
		    animateMarkers(oldMarkers, newMarkers);
	}
	
	/**
	 * Runs about a one-second drop-in and fade on the UI thread by reposting itself every 16 ms.
	 * Old markers fade out and are removed at the end; new markers fade in while sliding down.
	 * Example: at 500 ms, AccelerateInterpolator with its default factor gives t = 0.5² = 0.25, so
	 * v = 0.75, the anchor's y is 2.5 and new markers have alpha 0.25.
	 */
	private void animateMarkers(final ArrayList<Marker> oldMarkers, final ArrayList<Marker> newMarkers) {
		// A Handler built this way posts to the calling thread's looper, so this must be called
		// from a thread that has one, such as the UI thread.
		final Handler handler = new Handler();
	    final long startTime = SystemClock.uptimeMillis();
	    final Interpolator interpolator = new  AccelerateInterpolator();

	    final Runnable runnable = new Runnable() {
	        @Override
	        public void run() {
	            long elapsed = SystemClock.uptimeMillis() - startTime;
	            float t = interpolator.getInterpolation((float)elapsed / 1000);
	            
	            // remaining part of the animation, from 1 down to 0;
	            // new markers drop from 2 heights above their point into place
	            float v = Math.max(1 - t, 0);
	            
	            // animate old makers
	            if (oldMarkers != null)
	            for (Marker m : oldMarkers)
	            	m.setAlpha(v);
	            
	            // animate new makers
	            if (newMarkers != null)
	            for (Marker m : newMarkers) {
	            	// An anchor y of 3 at v = 1 puts the point two icon heights below the image; y
	            	// = 1 at v = 0 puts the bottom edge on the point.
	            	m.setAnchor(0.5f, 2f * v + 1f);
	            	m.setAlpha(1f - v);
	            }
	            
	            // The animation stops once v reaches 0.01 or less, roughly when elapsed time gets
	            // to the full second, rather than waiting for exactly zero.
	            if (v > 0.01) {
	            	// Post again 16ms later.
		            handler.postDelayed(this, 16);
	            } else {
	            	// animation is finished,
	            	// adjust visual parameters and delete old markers
	            	if (newMarkers != null)
	                for (Marker m : newMarkers) {
	                	// Snaps the final values so rounding in the last frame doesn't leave a
	                	// marker slightly raised or translucent.
	                	m.setAnchor(0.5f, 1f);
	                	m.setAlpha(1f);
	                }
	                
	                if (oldMarkers != null)
	                for (Marker m : oldMarkers) {
	                	m.remove();
	                }

	                handler.removeCallbacks(this);
	            }
	        }
	    };

	    // Send runnable to Handler
		handler.post(runnable);
	}
	
	/**
	 * Removes each tracked marker and overlay and nulls its field, so the next show or highlight
	 * call creates it again instead of updating a removed object.
	 */
	private void clearMarkers() {
		// Dropping these entries lets the next showPois call add markers again for the same
		// hashes.
		markersById.clear();
		
		removeMarker(speedMarker);
		speedMarker = null;

		removeMarker(speedInfoMarker);
		speedInfoMarker = null;

		removeMarker(elevationMarker);
		elevationMarker = null;
		
		removeMarker(elevationInfoMarker);
		elevationInfoMarker = null;

		removeMarker(startMarker);
		startMarker = null;
		
		removeMarker(finishMarker);
		finishMarker = null;
		
		removeMarker(locationMarker);
		locationMarker = null;
		
		if (poiLine != null) {
			poiLine.remove();
			poiLine = null;
		}
		if (poiCircle != null) {
			poiCircle.remove();
			poiCircle = null;
		}
		
		// clear everything
		if (mapView != null && googleMap != null)
			googleMap.clear();
	}
	
	/**
	 * Chooses the bitmap by POI type, falling back to the generic POI bitmap. The anchor at bottom
	 * center matches the resting state of animateMarkers.
	 */
	private MarkerOptions createPoiOptions(IPoi poi) {
		
		Bitmap bitmap = poiBitmap;
        
        switch (poi.getType()) {
        case IPoi.POI_PARKING:
        	bitmap = parkingBitmap;
        	break;
        case IPoi.POI_CAR_PARKING:
        	bitmap = carParkingBitmap;
        	break;
        default:
        	break;
		}
        
		return new MarkerOptions()
		.position(new LatLng(poi.getLatitude(), poi.getLongitude()))
		.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
		.flat(false)
		.rotation(0)
		.alpha(0.0f)
		.infoWindowAnchor(0.5f, 0.5f)
		.anchor(0.5f, 1f);
	}

	
	/**
	 * Draws a flag in two passes: a colored glyph with a drop shadow, then a black outline glyph
	 * over it with the shadow turned off. true gives the green start flag; false gives the white
	 * base with a checkered overlay for the finish.
	 */
	private Bitmap createFlagBitmap(boolean green) {
		Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		int sz = markerSize;
		
		Bitmap bmp = Bitmap.createBitmap(sz, sz, conf); // this creates a MUTABLE bitmap

		Canvas canvas = new Canvas(bmp);

		// The text size comes to sz − 4; with sz = 66 that is 62 px, drawn nearly to the edges of
		// the square.
		int fsz = (int) (sz - 9.0f);
		
		// paint defines the text color, stroke width and size
		Paint baloonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		baloonPaint.setShadowLayer(3, 3, 3, Color.argb(128, 0, 0, 0));
		
		if (green)
			baloonPaint.setColor(Color.GREEN);
		else
			baloonPaint.setColor(Color.WHITE);
		
		baloonPaint.setStyle(Style.FILL);
		baloonPaint.setTypeface(FontAwesome.getTypeface(context));
		baloonPaint.setTextAlign(Align.CENTER);
		baloonPaint.setTextSize(5 + fsz);

		String marker = context.getResources().getString(ResourceIds.fa_flag);
		
		// Centers the glyph horizontally; the baseline sits a third of the text size below the
		// center to roughly center the glyph vertically.
		canvas.drawText(marker, sz / 2, sz / 2 + 0.33f * baloonPaint.getTextSize(), baloonPaint);
		
		if (green)
			marker = context.getResources().getString(ResourceIds.fa_flag_o);
		else
			marker = context.getResources().getString(ResourceIds.fa_flag_checkered);
		
		baloonPaint.setColor(Color.BLACK);
		// A zero radius turns the shadow off, so the overlay glyph stays crisp on top of the base
		// glyph.
		baloonPaint.setShadowLayer(0, 0, 0, Color.argb(128, 0, 0, 0));
		
		canvas.drawText(marker, sz / 2, sz / 2 + 0.33f * baloonPaint.getTextSize(), baloonPaint);

		return bmp;
	}
	
	private Bitmap createArrowBitmap(int color, String glyph) {
		return createLabelBitmap(color, glyph, null, FontAwesome.getTypeface(context));
	}

	/**
	 * Renders a glyph, rotated by angle degrees around the bitmap center, into a square with room
	 * for padding and a shadow. Example: unitSize 48 gives sz = 67, fsz = 58 and a text size of
	 * 0.9 × 63 = 56.7.
	 */
	private Bitmap createRotatedIconBitmap(int color, String glyph, int unitSize, float angle) {
		int padding = 10;
		int shadow = 3;
		int extraPadding = 6;
		
		// define size of the resulting bitmap
		int sz = unitSize + padding + shadow + extraPadding;

		Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmp);

		int fsz = (int) (sz - 9.0f);

		// paint defines the text color, stroke width and size
		Paint baloonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		baloonPaint.setShadowLayer(3, -3, 3, Color.argb(128, 0, 0, 0));

		baloonPaint.setColor(color);
		baloonPaint.setStyle(Style.FILL);
		baloonPaint.setTypeface(FontAwesome.getTypeface(context));
		baloonPaint.setTextAlign(Align.CENTER);
		baloonPaint.setTextSize(0.9f * (5 + fsz));

		// Angles of 0.01 degrees or less skip the matrix altogether; the save and restore around
		// the draw are paired by the same test.
		if (angle > 0.01) {
			Matrix mat = new Matrix();
			mat.setRotate(angle, sz / 2, sz / 2);
			canvas.save();
			canvas.setMatrix(mat);
		}
		
		canvas.drawText(glyph, sz / 2, sz / 2 + 0.33f * baloonPaint.getTextSize(), baloonPaint);
		
	    if (angle > 0.01) {
	    	canvas.restore();
	    }
		
		return bmp;
	}
	
	

	/**
	 * Draws an optional white glyph as a backdrop, then the colored foreground glyph over it, both
	 * centered in a markerSize square. Example: size 66 gives fsz = 54 and a text size of 48.6,
	 * with the baseline 24.3 px below the center.
	 */
	private Bitmap createLabelBitmap(int color, String foreGlyph, String outGlyph, Typeface typeFont) {
		Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		int sz = markerSize;

		Bitmap bmp = Bitmap.createBitmap(sz, sz, conf); // this creates a MUTABLE bitmap

		Canvas canvas = new Canvas(bmp);

		int fsz = (int) (sz - 12.0f);

		// paint defines the text color, stroke width and size
		Paint baloonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		baloonPaint.setShadowLayer(3, 0, 3, Color.argb(64, 0, 0, 0));

		baloonPaint.setStyle(Style.FILL);
		baloonPaint.setTypeface(typeFont);
		baloonPaint.setTextAlign(Align.CENTER);
		baloonPaint.setTextSize(0.9f * fsz);

		if (outGlyph != null) {
			// draw "out" glyph
			baloonPaint.setColor(Color.WHITE);
			canvas.drawText(outGlyph, sz / 2, sz / 2 + 0.5f * baloonPaint.getTextSize(), baloonPaint);
		}

		// draw "before" glyph
		baloonPaint.setColor(color);
		canvas.drawText(foreGlyph, sz / 2, sz / 2 + 0.5f * baloonPaint.getTextSize(), baloonPaint);
		
		return bmp;
	}

	
	/**
	 * Needs a non-empty track, because it reads its first and last points; callers check the size
	 * first. It creates the start and finish flag markers once and afterwards only moves them and
	 * updates their texts.
	 */
	private void updateTrackMarkers(Track track, GoogleMap gmap) {
		// add two markers: first and last points of the track
		Location start = track.get(0);
		Location finish = track.get(track.size() - 1);

		// Uses the default locale formats for the marker titles (date) and snippets (time).
		DateFormat dateFormat = DateFormat.getDateInstance();
		DateFormat timeFormat = DateFormat.getTimeInstance();

		// switch color for flags
		Bitmap bm = createFlagBitmap(true);

		startDate = dateFormat.format(new Date(start.getTime()));
		startTime = timeFormat.format(new Date(start.getTime()));

		endDate = dateFormat.format(new Date(finish.getTime()));
		endTime = timeFormat.format(new Date(finish.getTime()));

		if (startMarker == null) {
			// An anchor of (0.1, 0.9) places the flag's lower left, where the pole stands, on the
			// track point.
			startMarker = gmap.addMarker(new MarkerOptions()
					.position(new LatLng(start.getLatitude(), start.getLongitude()))
					.icon(BitmapDescriptorFactory.fromBitmap(bm))
					.title(startDate)
					.snippet(startTime)
					.infoWindowAnchor(0.5f, 0.0f)
					.anchor(0.1f, 0.9f));			
		}
		else {
			startMarker.setPosition(new LatLng(start.getLatitude(), start.getLongitude()));
			startMarker.setTitle(startDate);
			startMarker.setSnippet(startTime);
		}
		
		bm = createFlagBitmap(false);
		
		if (finishMarker == null) {
			finishMarker = gmap.addMarker(new MarkerOptions()
				.position(new LatLng(finish.getLatitude(), finish.getLongitude()))
				.icon(BitmapDescriptorFactory.fromBitmap(bm))
				.title(endDate)
				.snippet(endTime)
				.infoWindowAnchor(0.5f, 0.0f)
				.anchor(0.1f, 0.9f));			
		}
		else {
			finishMarker.setPosition(new LatLng(finish.getLatitude(), finish.getLongitude()));
			finishMarker.setTitle(endDate);
			finishMarker.setSnippet(endTime);
		}
	}
	
	/**
	 * Maps the host's type codes 0–4 to none, normal, satellite, terrain and hybrid; any other
	 * value gives normal. The call is ignored before the map is ready and is not saved for later.
	 */
	@Override
	public void setMapType(int type) {
        
        if (googleMap != null) {
        	switch (type) {
        	case 1:
        		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        		break;
        	case 2:
        		googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        		break;
        	case 3:
        		googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        		break;
        	case 4:
        		googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        		break;
        	case 0:
        		googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        		break;
        	default:
        		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        		break;
        	}
        }
	}


	private void removeMarker(Marker marker) {
		if (marker != null)
			marker.remove();
	}
	
	
	/**
	 * Adds the track as a 10 px polyline, places the start and finish flags, then fits the camera
	 * to the track's stored lat/lon extremes. Needs googleMap and camera to be set.
	 */
	private void drawTrack(Track track) {
		
		PolylineOptions options = new PolylineOptions();
		
		int n = track.size();
		
		Location p = null;
		for (int i = 0; i < n; ++i) {
			p = track.get(i);
			// Points are added only up to the first null, so the line ends there even when later
			// points exist.
			if (p == null)
				break;
			options.add(new LatLng(p.getLatitude(), p.getLongitude()));
		}
		
		options.color(trackColor);
	    options.width(10);
	    options.geodesic(false);

		googleMap.addPolyline(options);
	
		updateTrackMarkers(track, googleMap);

		TrackParams params = track.getStat();
		
		// The top-left corner takes the largest latitude and smallest longitude; the bottom-right
		// corner takes the opposite pair.
		GeoPointE6 topLeft = new GeoPointE6(params.getMaxLatitudeE6(), params.getMinLongitudeE6());
		GeoPointE6 bottomRight = new GeoPointE6(params.getMinLatitudeE6(), params.getMaxLongitudeE6());

		// fit camera to the track bounds
		camera.fitBounds(topLeft, bottomRight, false);
	}
	
	/**
	 * A non-empty message shows the twin marker with its info window and hides the plain arrow; an
	 * empty one does the reverse. So exactly one of the existing pair is visible.
	 */
	private void showElevationWindow(String message) {
		if (FormatUtils.isNotEmpty(message)) {
			if (elevationInfoMarker != null) {
				elevationInfoMarker.setVisible(true);
				elevationInfoMarker.showInfoWindow();
			}
			if (elevationMarker != null) {
				elevationMarker.hideInfoWindow();
				elevationMarker.setVisible(false);
			}
		}
		else {
			if (elevationMarker != null) {
				elevationMarker.setVisible(true);
				elevationMarker.showInfoWindow();
			}
			if (elevationInfoMarker != null) {
				elevationInfoMarker.hideInfoWindow();
				elevationInfoMarker.setVisible(false);
			}
		}
	}

	/**
	 * Same switch as showElevationWindow, applied to the speed marker pair.
	 */
	private void showSpeedWindow(String message) {
		if (FormatUtils.isNotEmpty(message)) {
			if (speedInfoMarker != null) {
				speedInfoMarker.setVisible(true);
				speedInfoMarker.showInfoWindow();
			}
			if (speedMarker != null) {
				speedMarker.hideInfoWindow();
				speedMarker.setVisible(false);
			}
		}
		else {
			if (speedMarker != null) {
				speedMarker.setVisible(true);
				speedMarker.showInfoWindow();
			}
			if (speedInfoMarker != null) {
				speedInfoMarker.hideInfoWindow();
				speedInfoMarker.setVisible(false);
			}
		}
	}


	@Override
	public MapCamera getCamera() {
		// Built on the MapView, not the GoogleMap, so it can exist before the map is ready.
		if (camera == null) {
			camera = new GoogleMapCamera(mapView, context);
		}
		return camera;
	}


	@Override
	public int addTrack(Track track) {
		
		// Stored before the readiness check so onMapReady can draw it once the map arrives.
		this.track = track;

		// Returns 1 when drawn now, and 0 when the map isn't ready or the track is empty.
		if (googleMap != null && track.size() > 0) {
			drawTrack(track);
			return 1;
		}
		return 0;
	}


	@Override
	public void setEventListener(MapEventListener listener) {
		this.listener = listener;
	}


	/**
	 * With a ready map the POIs go straight to addPoiMarkers; otherwise they are queued in
	 * pendingPois for onMapReady. Nothing happens when there is no MapView.
	 */
	@Override
	public void showPois(List<IPoi> pois) {

		if (mapView != null) {
			if (googleMap != null) {
				LatLngBounds googleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
				if (pois != null) {
					BoundingBox box = new BoundingBox(googleBounds.northeast.latitude, 
							googleBounds.northeast.longitude, 
							googleBounds.southwest.latitude, 
							googleBounds.southwest.longitude);
					box.scale(1.2f);
			
					// Add new markers
					addPoiMarkers(pois, googleMap);
				}
				
			} else {
				pendingPois.addAll(pois);
			}
		}
	}


	/**
	 * The argument is ignored. The circle and line are only hidden, so highlightPoi can reuse the
	 * circle and moveToLocation stops updating the hidden line.
	 */
	@Override
	public void clearPoiHighlight(IPoi poi) {
		if (poiCircle != null)
			poiCircle.setVisible(false);
		if (poiLine != null)
			poiLine.setVisible(false);
	}


	@Override
	public BoundingBox getVisibleBounds() {
		if (googleMap != null) {
			LatLngBounds googleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
			// BoundingBox takes north, east, south, west in that order, as used in each place this
			// class builds one. Returns null until the map is ready.
			return new BoundingBox(googleBounds.northeast.latitude, 
											googleBounds.northeast.longitude, 
											googleBounds.southwest.latitude, 
											googleBounds.southwest.longitude);
		}
		return null;
	}


	/**
	 * Creates the location marker on the first call after the map is ready, then only moves it and
	 * sets its rotation. It also keeps any visible highlight line running from the circle to the
	 * new position.
	 */
	@Override
	public void moveToLocation(Location location, boolean showLocation) {
		// Update location marker
		LatLng lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		
		if (locationMarker == null) {
			if (googleMap != null) {
				// The glyph is drawn pre-rotated by 315 degrees. The marker is flat, so its own
				// rotation is the location bearing measured against the map.
				Bitmap locationBitmap = createRotatedIconBitmap(locationMarkColor, 
						context.getResources().getString(ResourceIds.fa_location_arrow), 
						ThemeConfig.getInstance(context).sizeUnit, 
						315);
				MarkerOptions mOptions = new MarkerOptions()
						.position(lastLatLng)
				        .icon(BitmapDescriptorFactory.fromBitmap(locationBitmap))
				        .flat(true)
				        .rotation(location.getBearing())
				        .infoWindowAnchor(0.5f, 0.5f)
				        .anchor(0.5f, 0.5f);
						
				if (mOptions != null)
					locationMarker = googleMap.addMarker(mOptions);
				
				// A deferred highlight can run only now, because highlightPoi needs the location
				// marker as the line's second end.
				if (pendingPoi != null) {
					highlightPoi(pendingPoi);
				}
			}
		} else {
			locationMarker.setPosition(lastLatLng);
			locationMarker.setRotation(location.getBearing());
		}

		if (locationMarker != null) {
			locationMarker.setVisible(showLocation);
		}
		
		// Rebuilds the line from the reused trackPoints list: the circle center first, then the
		// new position.
		if (poiLine != null && poiLine.isVisible()) {
			trackPoints.clear();
			trackPoints.add(poiCircle.getCenter());
			trackPoints.add(lastLatLng);
			poiLine.setPoints(trackPoints);
		}

	}


	/*
	 * Marks the poi with a circle and draws a line from it to the
	 * current location marker; deferred until the map and the
	 * location marker exist
	 */
	@Override
	public void highlightPoi(IPoi poi) {
		// Deferred until both exist; a newer request replaces an older pending one.
		if (googleMap == null || locationMarker == null) {
			pendingPoi = poi;
			return;
		}

		if (poiCircle == null) {
			CircleOptions options = new CircleOptions();
			options.center(new LatLng(poi.getLatitude(), poi.getLongitude()));
			options.fillColor(baseUiColor );
			// CircleOptions radius is in meters, so the ring covers a fixed 20 m on the ground
			// whatever the zoom.
			options.radius(20);
			options.strokeColor(Color.RED);
			options.strokeWidth(7);
			poiCircle = googleMap.addCircle(options);
		} else {
			poiCircle.setCenter(new LatLng(poi.getLatitude(), poi.getLongitude()));
			poiCircle.setVisible(true);
		}
		
		// The line is replaced rather than moved, so a second highlight never leaves an old line
		// behind.
		if (poiLine != null) {
			poiLine.remove();
		}
		
		PolylineOptions options = new PolylineOptions();
		options.add(new LatLng(poi.getLatitude(), poi.getLongitude()));
		options.add(locationMarker.getPosition());
		options.color(baseUiColor);
	    options.width(7);
	    options.geodesic(false);

		poiLine = googleMap.addPolyline(options);

		// Cleared only after success, so a deferred request runs once.
		pendingPoi = null;
	}


	@Override
	public View getView() {
		return mapView;
	}


	@Override
	public float getZoom() {
    	// Returns 0 before the map is ready.
    	return googleMap != null ? googleMap.getCameraPosition().zoom : 0;
	}


	@Override
	public Point toScreenPoint(double latitude, double longitude) {
		if (googleMap != null) {
			// Returns null until the map is ready.
			return googleMap.getProjection().toScreenLocation(new LatLng(latitude,  longitude));
		}
		return null;
	}

//////////////////////////////////////////////////////////////////////////////////////////
// Event handlers of the MapView
//////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCameraChange(CameraPosition position) {
    	// Sends the visible region and zoom to the listener after each camera change, once the map
    	// and listener are set.
    	if (listener != null && mapView != null && googleMap != null) {
    		LatLngBounds googleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
			BoundingBox box = new BoundingBox(googleBounds.northeast.latitude, 
				googleBounds.northeast.longitude, 
				googleBounds.southwest.latitude, 
				googleBounds.southwest.longitude);
			listener.onMapPositionChanged(box, googleMap.getCameraPosition().zoom);
    	}
	}


	/**
	 * MapView needs its host's lifecycle events forwarded; this and the matching methods below
	 * pass them on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (mapView != null)
			mapView.onCreate(savedInstanceState);
	}


	@Override
	public void onDestroy() {
		if (mapView != null)
			mapView.onDestroy();
		
		// Dropping the listener stops later map callbacks from reaching it.
		listener = null;
	}


	@Override
	public void onLowMemory() {
		if (mapView != null)
			mapView.onLowMemory();
	}


	/**
	 * Passes the tapped point together with a search radius in meters: the ground distance covered
	 * by one theme size unit of screen pixels to the right of the tap. That way the radius shrinks
	 * as the user zooms in.
	 */
	@Override
	public void onMapClick(LatLng latlng) {
		if (listener != null && mapView != null && googleMap != null) {
			GeoPointE6 center = new GeoPointE6(latlng.latitude, latlng.longitude);
			
			// compute radius - 1 unit
			Projection googleProjection = googleMap.getProjection();
	        Point centerPoint = googleProjection.toScreenLocation(latlng);
	        centerPoint.x += ThemeConfig.getInstance(context).sizeUnit;
	        LatLng tempGeoPoint = googleProjection.fromScreenLocation(centerPoint);
	        float radius = GpsLocation.distanceMeters(latlng.latitude, latlng.longitude, tempGeoPoint.latitude, tempGeoPoint.longitude);

			listener.onMapClick(center, radius);
		}
	}


	/**
	 * Finds the POI by comparing the tapped marker's position with each POI marker's position and
	 * reports the first match. Returning true consumes the event, so the map neither centers on
	 * the marker nor opens its info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (listener != null) {
			LatLng pos = marker.getPosition();
			for(Map.Entry<Long, Marker> entry : markersById.entrySet()) {
				if (pos.equals(entry.getValue().getPosition())) {
					IPoi poi = poisById.get(entry.getKey());
					listener.onPoiSelected(poi);
					break;
				}
			}
		}
		
		return true;
	}


	@Override
	public void onPause() {
		// Markers are cleared before the view pauses; after this the marker fields are null, so
		// the next update calls rebuild them.
		clearMarkers();
		
		if (mapView != null)
			mapView.onPause();
	}


	@Override
	public void onResume() {
		if (mapView != null)
			mapView.onResume();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mapView != null)
			mapView.onSaveInstanceState(outState);
	}
	

	/**
	 * The first call after the map is ready creates the arrow marker and its snippet-carrying twin
	 * from one bitmap. Later calls move and retitle both, then showElevationWindow picks which one
	 * is visible. Nothing is created while the map isn't ready.
	 */
	@Override
	public void showElevationMarker(Location location, String title, String snippet) {
		// Update marker at the given location
		LatLng lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		
		if (elevationMarker == null) {
			if (googleMap != null) {
				Bitmap locationBitmap = createArrowBitmap(elevationMarkColor, context.getResources().getString(ResourceIds.fa_arrow_up));
				MarkerOptions mOptions = new MarkerOptions().position(lastLatLng)
				        .icon(BitmapDescriptorFactory.fromBitmap(locationBitmap))
				        .title(title)
				        .flat(true)
				        .rotation(location.getBearing())
				        .infoWindowAnchor(0.5f, 0.5f)
				        .anchor(0.5f, 0.5f);
						
				if (mOptions != null)
					elevationMarker = googleMap.addMarker(mOptions);

				mOptions = new MarkerOptions().position(lastLatLng)
				        .icon(BitmapDescriptorFactory.fromBitmap(locationBitmap))
				        .title(title)
				        .flat(true)
				        .rotation(location.getBearing())
				        .snippet(snippet)
				        .infoWindowAnchor(0.5f, 0.5f)
				        .anchor(0.5f, 0.5f);
				
				if (mOptions != null)
					elevationInfoMarker = googleMap.addMarker(mOptions);	
				
				showElevationWindow(snippet);	// display info window  or arrow marker - depending on message valuable
			}
		} else {
			// The twin was created together with elevationMarker, so it exists whenever
			// elevationMarker does.
			elevationMarker.setPosition(lastLatLng);
			elevationMarker.setTitle(title);
			elevationMarker.setRotation(location.getBearing());
			
			elevationInfoMarker.setPosition(lastLatLng);
			elevationInfoMarker.setTitle(title);
			elevationInfoMarker.setSnippet(snippet);
			elevationInfoMarker.setRotation(location.getBearing());
			
			showElevationWindow(snippet);
		}
	}
	

	/**
	 * Same as showElevationMarker, using the speed marker pair and the speed color.
	 */
	@Override
	public void showSpeedMarker(Location location, String title, String snippet) {
		// Update marker at the given location
		LatLng lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		
		if (speedMarker == null) {
			if (googleMap != null) {
				Bitmap locationBitmap = createArrowBitmap(speedMarkColor, context.getResources().getString(ResourceIds.fa_arrow_up));
				MarkerOptions mOptions = new MarkerOptions().position(lastLatLng)
				        .icon(BitmapDescriptorFactory.fromBitmap(locationBitmap))
				        .title(title)
				        .flat(true)
				        .rotation(location.getBearing())
				        .infoWindowAnchor(0.5f, 0.5f)
				        .anchor(0.5f, 0.5f);
						
				if (mOptions != null)
					speedMarker = googleMap.addMarker(mOptions);

				mOptions = new MarkerOptions().position(lastLatLng)
				        .icon(BitmapDescriptorFactory.fromBitmap(locationBitmap))
				        .title(title)
				        .flat(true)
				        .rotation(location.getBearing())
				        .snippet(snippet)
				        .infoWindowAnchor(0.5f, 0.5f)
				        .anchor(0.5f, 0.5f);
				
				if (mOptions != null)
					speedInfoMarker = googleMap.addMarker(mOptions);	
				
				// display info window  or arrow marker - depending on message valuable
				showSpeedWindow(snippet);
			}
		} else {
			// speedInfoMarker was created in the same step as speedMarker, so both exist here.
			speedMarker.setPosition(lastLatLng);
			speedMarker.setTitle(title);
			speedMarker.setRotation(location.getBearing());
			
			speedInfoMarker.setPosition(lastLatLng);
			speedInfoMarker.setTitle(title);
			speedInfoMarker.setSnippet(snippet);
			speedInfoMarker.setRotation(location.getBearing());
			
			// display info window  or arrow marker - depending on message valuable
			showSpeedWindow(snippet);
		}
	}


	@Override
	public void onMapReady(GoogleMap gmap) {
		// Replays everything deferred while the map was missing: listeners, the stored track,
		// listener notification, queued POIs and then the pending highlight.
		googleMap = gmap;
		
		if (googleMap != null) {
			// attach listeners
			if (!listenersAttached) {
				googleMap.setOnCameraChangeListener(this);
				googleMap.setOnMapClickListener(this);
				googleMap.setOnMarkerClickListener(this);
				listenersAttached = true;
			}
			
			// add track, if any
			if (track != null && track.size() > 0) {
				drawTrack(track);
			}
			
			// update selection
			if (listener != null) {
				listener.onMapReady();
			}
			
			// add pending POIs
			if (pendingPois.size() != 0) {
				showPois(pendingPois);
				pendingPois.clear();
			}
			
			// This still defers again if the location marker hasn't been created yet;
			// moveToLocation replays it later.
			if (pendingPoi != null) {
				highlightPoi(pendingPoi);
			}
		}
	}
}
