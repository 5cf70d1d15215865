/*
 * Shows a stored track on a map, together with a speed chart, an optional elevation chart, a panel
 * of track statistics, zoom and fit buttons, and a playback control driven by a background
 * service. onCreate reads the unit and display preferences and assembles every view into the
 * MapLayout container by slot index. onResume binds the service, loads the track and fits the map
 * to it, and may show the trial dialog. Map moves, chart selections and player callbacks all lead
 * into drawTrackSegments, updateLocation and seekToLocation, which share the track, trackIndex and
 * lastLocation fields. The playing and seeking flags hold playback state and are re-read from the
 * service when it connects.
 */
package com.valnozo.core.map;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valnozo.core.DrawableIds;
import com.valnozo.core.LayoutIds;
import com.valnozo.core.MenuResourceIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.tools.DistanceUnits;
import com.valnozo.core.tracks.TrackPlayer;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.core.widget.ExpiryTracker;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackParams;
import com.valnozo.lib.track.TrackPoint;
import com.valnozo.toolcore.location.GeoPoint;
import com.valnozo.toolcore.location.GeoPointE6;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.utils.FormatUtils;
import app.location.geo.BoundingBox;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class MapFragment extends Fragment
								implements View.OnClickListener, MapEventListener, TrackPlayer.PlayerListener, PlayerControl.PlayerListener,
											MapControlButton.ButtonListener, DataChart.ChartListener, ElevationChart.ChartListener {
    /**
     * Null when MapViewFactory.create returns null; the lifecycle forwards and the marker methods
     * check for that before using it.
     */
    private MapHost mapView = null;
    private MapCamera map_controller = null;
    
    /**
     * Root view returned by onCreateView. Slots are filled as 0 map, 1 speed chart, 2 stats panel,
     * 3 elevation chart and 4 to 6 control buttons; onButtonPressed compares against the same
     * numbers 4, 5 and 6.
     */
    private MapLayout container = null;
    private DataChart speedChart = null;
    private ElevationChart elevationChart = null;
    private PlayerControl playerControl = null;
    private TextLabelView helpOverlay = null;
    private InflatingFrameLayout paramsPanel = null;
    
    private Button purchaseButton = null;
    
    private boolean showMaxSpeed = true;
    private boolean showElevation = false;
    private boolean showSatView = false;
    
    /**
     * True in the process named UtilityHelpers.appPackage, otherwise only while trial days remain.
     * When false, showSpeed prints "---" instead of a speed and showAltitude drops the time line.
     */
    private boolean proMode = true;
    
    
    /**
     * Defaults to false and is changed only by the track_player menu item; onCreate passes it to
     * setPlayerControl.
     */
    private boolean showTrackPlayer;
    
    
    // controls for showing trial state
    private int trialDaysLeft = 0;
    /**
     * Created only when the process is not the appPackage one, and read only on that same branch
     * in onResume and in the trial dialog.
     */
    private ExpiryTracker trialManager = null;
    
    private TimedToast dataToast = null;
    
    /**
     * Loaded by showTrack from TrackStore; it stays null until a valid index has been shown.
     */
    Track track = null;
    /**
     * -1 means no track chosen yet. It is saved and restored through the instance state under the
     * key "track".
     */
    int trackIndex = -1;
    
    /**
     * Allocated once and overwritten in place by updateLocation, so readers always share the same
     * object.
     */
    final private Location lastLocation = new Location("gps");
    
    
    private boolean animated = false;

    /**
     * Cancelled in onPause and whenever a chart point is selected.
     */
    private Cancelable pendingTask = null;
    
    private static abstract class Cancelable {
		public  abstract void cancel();
    }
    
    /**
     * Posts a long toast with the text after the given delay. cancelShow drops it if it has not
     * fired yet, and scheduleShow removes any earlier post, so at most one is pending.
     */
    private class TimedToast {
    	
    	/**
    	 * The no-argument Handler binds to the Looper of the constructing thread, which here is
    	 * the one running onResume.
    	 */
    	private Handler handler = new Handler();
    	private final String text;
    	
    	private Runnable showTask = new Runnable() {
    		@Override
    		public void run() {
    			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    		}
    	};
    	
    	public TimedToast(String text, long millis) {
    		this.text = text;
    		scheduleShow(millis);
    	}
    	
    	private void scheduleShow(long millis) {
    		// Removing first means a second scheduleShow restarts the delay instead of queuing a
    		// second toast.
    		handler.removeCallbacks(showTask);
    		handler.postDelayed(showTask, millis);
    	}
    	
    	public void cancelShow() {
    		handler.removeCallbacks(showTask);
    	}
    }
    
    
    /**
     * Set when the binding connects and cleared on disconnect or unbind; the player callbacks test
     * it before sending commands.
     */
    protected UlysseSpeedoService service = null;
    protected final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className,
                final IBinder binder) {
            service = ((UlysseSpeedoService.LocalBinder) binder).getService();
            
            // Re-reads the play state so the control matches a track that kept playing while this
            // fragment was away.
            syncPlayback();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            service = null;
        }
    };

    /**
     * Result of bindService; unbindSpeedoService does nothing unless it is true.
     */
    protected boolean bound = false;

    private boolean playing = false;
    private boolean seeking = false;
    
    /**
     * Returns until the service is connected. If the service reports playback, startTrackPlayer
     * re-registers this fragment as the listener for the current trackIndex before the play button
     * is updated.
     */
    private void syncPlayback() {
    	if (service == null)
    		return;
    	
    	playing = service.isTrackPlaying();
    	if (playing) {
    		service.startTrackPlayer(trackIndex, this);
    	}
    	playerControl.setPlay(playing);
    }
    
    /**
     * Only the first value sticks; a restored or previously chosen index is kept.
     */
    public void setTrackIndexIfUnset(int index) {
    	if (trackIndex == -1) 
    		trackIndex = index;
    }
    
    protected void bindSpeedoService() {
		// Flag 0 omits BIND_AUTO_CREATE, so the connection only arrives if the service is already
		// running.
		bound = getActivity().bindService(new Intent(getActivity(), UlysseSpeedoService.class), serviceConnection, 0);
    }

    protected void unbindSpeedoService() {
        if (bound) {
        	// Any exception from unbindService is logged, and bound is still cleared afterwards,
        	// so a repeated call does nothing.
        	try {
        		if (service != null) {
        			service = null;
        			getActivity().unbindService(serviceConnection);
        		}
    			getActivity().unbindService(serviceConnection);
    			service = null;        		
        	}
        	catch (Exception e) {
        		Log.e("MapFragment", e.getMessage());
        	}
            bound = false;
        }
    }

    /**
     * Finds the index of the first track point whose timestamp equals the given location's. With
     * times 100, 200, 300 and a location at 200, selected is 1; with no match it ends equal to the
     * track size.
     */
    private void seekToLocation(Location location) {
    	long location_time = location.getTime();
    	
    	int selected = 0;
    	for (Location l : track) {
    		if (l.getTime() == location_time) {
    			break;
    		}
    		selected++;
    	}
    	if (service != null) {
    		service.seekTrackPlayer(7, selected);
    	}
    }
    
    /**
     * Source 0 draws the speed marker and source 1 the elevation marker; any other source only
     * records the location.
     */
    private void updateLocation(int source, Location location) {

    	lastLocation.set(location);
    	
    	if (source == 0)
    		showSpeed(location);
    	else if (source == 1) 
    		showAltitude(location);
    	
    }

    /**
     * Passed to inflateAndBind in onCreate; updateStatLabels skips every entry whose view is still
     * null.
     */
    ArrayList<InflatingFrameLayout.ChildView> paramViews = new ArrayList<>();

    private InflatingFrameLayout.ChildView dateParam = new InflatingFrameLayout.ChildView(ViewIds.trackDate);
    private InflatingFrameLayout.ChildView distParam = new InflatingFrameLayout.ChildView(ViewIds.trackDist);
    private InflatingFrameLayout.ChildView distUnitParam = new InflatingFrameLayout.ChildView(ViewIds.distUnit);
    private InflatingFrameLayout.ChildView timeParam = new InflatingFrameLayout.ChildView(ViewIds.trackTime);
    private InflatingFrameLayout.ChildView timeSecParam = new InflatingFrameLayout.ChildView(ViewIds.timeSec);
    private InflatingFrameLayout.ChildView timeFromParam = new InflatingFrameLayout.ChildView(ViewIds.timeFrom);
    private InflatingFrameLayout.ChildView timeToParam = new InflatingFrameLayout.ChildView(ViewIds.timeTo);

    /**
     * The unit fields below are defaults that onCreate overwrites whenever the preferences object
     * is available.
     */
    private boolean clock24h = false;
    private int speedUnits = 1;
    private String speedUnitLabel = "mil";
    private float speedFactor = 1.0f;
    private int elevationUnits = 1;
    private String elevationUnitLabel = "ft";
    private float elevationFactor = 1.0f;

    // Splits the track into runs of consecutive points inside the visible area
    private void drawTrackSegments(BoundingBox visible) {
    	if (track == null)
    		return;
    	
    	// Visibility flags per point decide where one run ends and the next begins.
    	boolean pointVisible = false;
    	boolean prevPointVisible = false;
    	ArrayList<Location> visible_segment = null;
    	ArrayList<ArrayList<Location>> visible_segments = new ArrayList<ArrayList<Location>>();
    	
    	// Example: visibility pattern in, in, out, in, in gives two segments, [p0, p1] and [p3,
    	// p4]. The first is closed by the out point and the second by the check after the loop.
    	for (Location tp : track) {
    		pointVisible = visible.containsLocation(tp);
    		if (pointVisible) {
    			if (visible_segment == null)
    				visible_segment = new ArrayList<Location>();
    			visible_segment.add(tp);
    		}
    		else {
    			if (prevPointVisible) {
    				visible_segments.add(visible_segment);
    				visible_segment = null;
    			}
    		}
    		prevPointVisible = pointVisible;
    	}
    	// Adds a run that reaches the last point and so was never closed inside the loop.
    	if (visible_segment != null)
    			visible_segments.add(visible_segment);

    	// When no point is visible the charts keep their previous segments; only the container is
    	// redrawn.
    	if (visible_segments.size() > 0) {
    		speedChart.setSpeedSegments(visible_segments);
    		elevationChart.setDataSegments(visible_segments);
    	}
    	
    	container.invalidate();
    }
    
    
    /**
     * The map view receives the same bundle separately in onCreate.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {  // Restore value of members from saved state
        	trackIndex = savedInstanceState.getInt("track", -1);
        	animated = savedInstanceState.getBoolean("animated");
        }
    }

    /**
     * Builds the track's box from its statistics, with the top-left corner at maximum latitude and
     * minimum longitude and the bottom-right at minimum latitude and maximum longitude, then fits
     * the camera to it.
     */
    private void updateTrackBounds() {
    	if (track != null && map_controller != null) {
    		TrackParams stat = track.getStat();
    		GeoPointE6 topLeft = new GeoPointE6(stat.getMaxLatitudeE6(), stat.getMinLongitudeE6());
			GeoPointE6 bottomRight = new GeoPointE6(stat.getMinLatitudeE6(), stat.getMaxLongitudeE6());
			map_controller.fitBounds(topLeft, bottomRight, false);
    	}
    }

    /**
     * Adds the track to the map on every call, including each onResume. The charts are first
     * filled using a box spanning the track's own extent rather than the current map view.
     */
    private void showTrack(int index) {
    	Log.d("MapFragment", "showTrack: " + index);
    	
    	trackIndex = index;
    	track = TrackStore.getTrack(index);
    	if (track != null) {
    		mapView.addTrack(track);
    		updateTrackBounds();
    		TrackParams stat = track.getStat();
    		GeoPointE6 topLeft = new GeoPointE6(stat.getMaxLatitudeE6(), stat.getMinLongitudeE6());
    		GeoPointE6 bottomRight = new GeoPointE6(stat.getMinLatitudeE6(), stat.getMaxLongitudeE6());
    		BoundingBox visible = new BoundingBox(topLeft, bottomRight);
    		drawTrackSegments(visible);
    		updateStatLabels();
    	}
    }
    
    /**
     * Expects track to be non-null; its only caller invokes it after that check. Each label is
     * filled only if its view was bound.
     */
    private void updateStatLabels() {
    	if (dateParam.view != null) {
    		TextView tv = (TextView) dateParam.view;
    		Calendar utcCal = UtilityHelpers.getUtcCalendar(track.getStat().getStartTime());
    		// The date comes from a UTC calendar. %tA adds the full weekday name, for example "Mar
    		// 3, 2014, Monday" in an English locale.
    		String dateStr = DateFormat.getMediumDateFormat(getActivity()).format(utcCal.getTime()) 
    				+ ", " + String.format("%tA", utcCal);
    		tv.setText(dateStr);
    	}
    	if (distParam.view != null) {
    		TextView tv = (TextView) distParam.view;
    		tv.setText(DistanceUnits.getInstance(null).format(track.getStat().getDistance(), 2));
    	}
    	if (distUnitParam.view != null) {
    		TextView tv = (TextView) distUnitParam.view;
    		tv.setText(DistanceUnits.getInstance(null).getUnitLabel());
    	}
    	if (timeParam.view != null) {
    		TextView tv = (TextView) timeParam.view;
    		tv.setText(FormatUtils.formatHoursMinutes(track.getStat().getDuration()));
    	}
    	if (timeSecParam.view != null) {
    		TextView tv = (TextView) timeSecParam.view;
    		tv.setText(FormatUtils.formatSeconds(track.getStat().getDuration()));
    	}
       	if (timeFromParam.view != null) {
    		TextView tv = (TextView) timeFromParam.view;
    		tv.setText(FormatUtils.formatClock(track.getStat().getStartTime(), clock24h));
    	}
       	if (timeToParam.view != null) {
    		TextView tv = (TextView) timeToParam.view;
    		tv.setText(FormatUtils.formatClock(track.getStat().getEndTime(), clock24h));
    	}
    }

    /**
     * Refreshes trialDaysLeft from trialManager, so the text reflects the day count at the moment
     * the dialog opens.
     */
    private void showTrialDialog() {

    	StringBuilder messageText = new StringBuilder();
    	Resources resources = getResources();
    	messageText.append(resources.getString(ResourceIds.map_trial_msg_speed));
    	messageText.append('\n');
    	messageText.append('\n');
    	
    	trialDaysLeft = trialManager.getRemainingDays();
    	// A positive count fills the trial_days_left format with the number; zero or less switches
    	// to the expired text.
    	if (trialDaysLeft > 0) {
    		messageText.append(String.format(resources.getString(ResourceIds.trial_days_left), trialDaysLeft));
    	}
    	else {
    		messageText.append(resources.getString(ResourceIds.trial_days_expired_speed_on_map));
    	}

        // OK only closes the dialog. The other button opens a store page with NO_HISTORY, so
        // returning from it does not land back on the store activity.
        new AlertDialog.Builder(getActivity())
            .setIcon(DrawableIds.icon)
            .setTitle(ResourceIds.pro_only_title)
            .setMessage(messageText.toString())
            .setPositiveButton(ResourceIds.info_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	dialog.dismiss();
                }
            })
            .setNegativeButton(ResourceIds.dlg_no_slots_load_pro, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent marketIntent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valnozo.speedometerpro"));
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    getActivity().startActivity(marketIntent);
                }
            })
            .create().show();
    }
    
    /**
     * Shown from the purchase button, and from the elevation menu item outside the appPackage
     * process.
     */
    private void showProDialog() {
        new AlertDialog.Builder(getActivity())
            .setIcon(DrawableIds.icon)
            .setTitle(ResourceIds.pro_only_title)
            .setMessage(ResourceIds.pro_only_message)
            .setPositiveButton(ResourceIds.dlg_no_slots_no_pro, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	dialog.dismiss();
                }
            })
            .setNegativeButton(ResourceIds.dlg_no_slots_load_pro, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent marketIntent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valnozo.speedometerpro"));
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    getActivity().startActivity(marketIntent);
                }
            })
            .create().show();
    }
    
    /**
     * commit writes synchronously on the calling thread; a null preferences object or editor
     * leaves the value unsaved.
     */
    private void savePreference(String preferenceName, boolean value) {
        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(getActivity().getApplicationContext());
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putBoolean(preferenceName, value);
        		editor.commit();
        	}
        }
    }

    
    // Play handling
	@Override
	public void onPlay() {
		// The first press marks playing, registers this fragment through startTrackPlayer with
		// trackIndex and sends command 1. While already playing, command 1 is resent only once a
		// rewind or fast-forward has set seeking.
		if (service == null)
			return;
		
		if (playing) {
			if (seeking)
    			service.seekTrackPlayer(1, 0);
		}
		else {
			playing = true;
			service.startTrackPlayer(trackIndex, this);
    		service.seekTrackPlayer(1, 0);
		}
	}
	
    // Rewind handling
	@Override
	public void onRewind() {
		if (service == null)
			return;
		
		// Setting seeking lets a later onPlay during playback send the play command again.
		seeking = true;
    	service.seekTrackPlayer(4, 0);
	}
	
    // Fast-forward handling
	@Override
	public void onFastForward() {
		if (service == null)
			return;
		
		seeking = true;
    	service.seekTrackPlayer(5, 0);
	}

    
	@Override
	public void onPlayerStop() {
		// Clears the flag first, then unregisters this fragment and sends the service's stop
		// command.
		playing = false;
		service.removePlayerListener(this);
		service.seekTrackPlayer(6, 0);
	}

    // Player's widget handlers

	@Override
	public void onPlayerSeek(int offset) {
	}


	@Override
	public void onPlayerReset() {
	}
	
	
	// Map event handlers
	@Override
	public void onMapPositionChanged(BoundingBox visible, float zoom) {
		// Any map movement cancels a no-network toast that has not appeared yet.
		if (dataToast != null)
			dataToast.cancelShow();

		// Recomputes the chart segments so the charts show only the part of the track inside the
		// new map area.
		drawTrackSegments(visible);
	}


	@Override
	public void onMapClick(GeoPoint point, float radius) {
	}

	@Override
	public void onStartReached() {
		// Stops playback, unregisters, moves the speed chart and the marker to the first point and
		// tells the service to seek there. It relies on the track holding at least one point.
		playing = false;
		if (service != null) {
			service.seekTrackPlayer(2, 0);
			service.removePlayerListener(this);
			service.seekTrackPlayer(6, 0);
		}
		playerControl.setPlay(playing);
		
		TrackPoint trackPoint = track.get(0);
		speedChart.setSelection(trackPoint);
		updateLocation(0, trackPoint);
		seekToLocation(trackPoint);
	}

	@Override
	public void onEndReached() {
		// Mirrors onStartReached, but uses the last point at index size minus 1.
		playing = false;
		if (service != null) {
			service.seekTrackPlayer(3, 0);
			service.removePlayerListener(this);
			service.seekTrackPlayer(6, 0);
		}
		playerControl.setPlay(playing);

		TrackPoint trackPoint = track.get(track.size()-1);
		speedChart.setSelection(trackPoint);
		updateLocation(0, trackPoint);
		seekToLocation(trackPoint);
	}
	
	/**
	 * Each button reports presses through onButtonPressed, and the slot index given here is where
	 * the container places it.
	 */
	private void addControlButton(Context context, int index, int icon) {
		MapControlButton ctrlBtn = new MapControlButton(context);
		ctrlBtn.setIcon(icon);
		ctrlBtn.addListener(this);
		ctrlBtn.setActivated(true);
		container.addSlot(ctrlBtn, index);		
	}

	@Override
	public void onClick(View v) {
		// The help overlay hides itself when tapped; the menu's help item shows it again.
		if (v == purchaseButton) {
			showProDialog();
		}
		else if (v == helpOverlay) {
			helpOverlay.setVisibility(View.INVISIBLE);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	FragmentActivity activity = getActivity();
    	// Inside the appPackage process every feature is enabled; any other process gets a 15-day
    	// trial stored under the given preference key.
    	if (UtilityHelpers.isProcessNamed(activity, UtilityHelpers.appPackage)) {
    		proMode = true;
    	}
    	else {
    		trialManager = new ExpiryTracker(activity, 15, "PREF_SETTING_T_01");
    		trialDaysLeft = trialManager.getRemainingDays();
    		proMode = trialDaysLeft > 0;
    	}
    	
        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(getActivity().getApplicationContext());
        if (preferences != null) {
        	showMaxSpeed = preferences.getBoolean("PREF_SHOW_MAX_SPEED_ON_MAP", false);
        	showElevation = preferences.getBoolean("PREF_SHOW_ELEVATION_CHART", false);
        	showSatView = preferences.getBoolean("PREF_SHOW_SATVIEW_4_TRACKS", false);
        	clock24h = preferences.getBoolean("PREF_24_CLOCK", false);

        	// The unit preference is stored as a string; a value that is not a number makes
        	// parseInt throw.
        	speedUnits = Integer.parseInt(preferences.getString("PREF_SPEED_UNITS", "1"));
        	Resources res = getResources();
        	switch (speedUnits) {
        	case 1:
        		speedUnitLabel = " " + res.getString(ResourceIds.speed_units_ml);
        		String distMeasure = " " + res.getString(ResourceIds.dist_units_miles_f);
        		// Location speeds are in metres per second, so these factors give mph (2.236936),
        		// knots (1.943844) and km/h (3.6). For example, 10 m/s shows as 22 in mph.
        		speedFactor = 2.236936f;
        		break;
        	case 2:
        		speedUnitLabel = " " + res.getString(ResourceIds.speed_units_knots);
        		distMeasure = " " + res.getString(ResourceIds.dist_units_naval);
        		speedFactor = 1.943844f;
        		break;
        	default:
        		speedUnitLabel = " " + res.getString(ResourceIds.speed_units_km);
        		distMeasure = " " + res.getString(ResourceIds.dist_units_km);
        		speedFactor = 3.6f;
        		break;
        	}

        	elevationUnits = Integer.parseInt(preferences.getString("PREF_ELEVATION_UNITS", "1"));
        	// Value 1 selects feet, since altitude in metres times 3.281 gives feet; any other
        	// value keeps metres.
        	if (elevationUnits == 1) {
        		elevationUnitLabel = " " + getResources().getString(ResourceIds.elevation_units_feet);
        		elevationFactor = 3.281f;
        	}
        	else {
        		elevationUnitLabel = " " + getResources().getString(ResourceIds.elevation_units_meters);
        		elevationFactor = 1.0f; 
        	}
        }
        
        
        container = new MapLayout(activity);
        // A null map view leaves slot 0 empty and map_controller null.
        mapView = MapViewFactory.create(activity, 0);
        if (mapView != null) {
        	map_controller = mapView.getCamera();
        	mapView.onCreate(savedInstanceState);
        	mapView.setEventListener(this);
        	View v = mapView.getView();
            container.addSlot(v, 0);
        }
        
        paramsPanel = new InflatingFrameLayout(activity);
        container.addSlot(paramsPanel, 2);
        
        paramViews.add(dateParam);
        paramViews.add(distParam);
        paramViews.add(distUnitParam);
        paramViews.add(timeParam);
        paramViews.add(timeSecParam);
        paramViews.add(timeFromParam);
        paramViews.add(timeToParam);
        // Inflates the stats layout into the panel and binds the views listed above;
        // updateStatLabels fills them once a track is shown.
        paramsPanel.inflateAndBind(LayoutIds.track_param, paramViews);

        // Create controls
        speedChart = new DataChart(activity, 0);
        // Without pro mode the speed chart is reset and a purchase button is added; chart
        // callbacks later hide or show it.
        if (! proMode) {
        	speedChart.resetView();
        	purchaseButton = new Button(activity);
        	purchaseButton.setText(ResourceIds.click_to_google_play);
        	purchaseButton.setBackgroundResource(DrawableIds.round_button);
        	purchaseButton.setOnClickListener(this);
        	container.setHelpButton(purchaseButton);
        }

        speedChart.setChartListener(this);
        container.addSlot(speedChart, 1);
        
        
        elevationChart = new ElevationChart(activity, 1);
        elevationChart.setChartListener(this);
        container.addSlot(elevationChart, 3);
        // Hidden first, then shown or hidden again below according to the showElevation
        // preference.
        elevationChart.setVisibility(View.GONE);
        
        // create map control buttons
        addControlButton(activity, 4, ResourceIds.fa_search_plus);
        addControlButton(activity, 5, ResourceIds.fa_search_minus);
        addControlButton(activity, 6, ResourceIds.fa_arrows_alt);
        
        playerControl = new PlayerControl(activity);
        if (playerControl != null) {
        	playerControl.setPlayerListener(this);
        	container.setPlayerControl(playerControl, showTrackPlayer);
        }
        
        speedChart.setMaxSpeedVisible(showMaxSpeed);
        
        if (showElevation)
        	elevationChart.setVisibility(View.VISIBLE);
        else
        	elevationChart.setVisibility(View.GONE);
        
        
        // add transparent help overlay
        helpOverlay = new TextLabelView(activity);
        if (helpOverlay != null) {
        	helpOverlay.setOnClickListener(this);
        	container.setHelpOverlay(helpOverlay);
        }
        
        // The base onCreate runs only after the whole view tree is built.
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// The view tree already exists from onCreate, so this only restores saved fields, enables
    	// the menu and returns the field. The inflater's container parameter shadows that field,
    	// hence this.container.
    	restoreState(savedInstanceState);
    	setHasOptionsMenu(true);

		return this.container;
    }
   

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	
		inflater.inflate(MenuResourceIds.map_menu, menu);
		
		// The elevation item gets a check mark only in the appPackage process; elsewhere selecting
		// it opens the pro dialog.
		if (UtilityHelpers.isProcessNamed(getActivity(), UtilityHelpers.appPackage)) {
			menu.getItem(0).setCheckable(true);
			menu.getItem(0).setChecked(showElevation);
		}
		
		menu.getItem(1).setCheckable(true);
		menu.getItem(1).setChecked(showSatView);
		
		// The track player entry is removed from the inflated menu every time it is created.
		menu.removeItem(ViewIds.track_player);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	final int itemId = item.getItemId();
    	
    	// isChecked still holds the state before the tap, so each branch stores its inverse,
    	// updates the view, then saves it.
    	if (itemId == ViewIds.elevation) {
    		if (UtilityHelpers.isProcessNamed(getActivity(), UtilityHelpers.appPackage)) {
	    		if (item.isChecked()) {
	    			showElevation = false;
	    		}
	    		else {
	    			showElevation = true;
	    		}
	    		// redraw elevationChart
	    		if (showElevation)
	    			elevationChart.setVisibility(View.VISIBLE);
	    		else
	    			elevationChart.setVisibility(View.GONE);
	    		item.setChecked(showElevation);
	    		savePreference("PREF_SHOW_ELEVATION_CHART", showElevation);
    		}
    		else {
    			showProDialog();
    		}
    		return true;
    	}
    	else if (itemId == ViewIds.track_player) {
    		if (item.isChecked()) {
	    		showTrackPlayer = false;
	    	}
	    	else {
	    		showTrackPlayer = true;
	    	}
			// redraw playerControl
	    	if (showTrackPlayer)
				playerControl.setVisibility(View.VISIBLE);
	    	else
	    		playerControl.setVisibility(View.GONE);
	    	
	    	item.setChecked(showTrackPlayer);
    		savePreference("PREF_SHOW_TRACK_PLAYER", showTrackPlayer);
    		return true;
    	}
    	else if (itemId == ViewIds.help) {
    		if (helpOverlay != null) {
    			helpOverlay.setVisibility(View.VISIBLE);
    		}
    		return true;
    	}
    	else if (itemId == ViewIds.sat_view) {
    		// isChecked holds the state before the toggle. Checked switches to map type 1 and
    		// unchecked to type 2; onMapReady re-applies type 2 while showSatView is set.
    		if (item.isChecked()) {
    			mapView.setMapType(1);
	    		showSatView = false;
	    	}
	    	else {
	    		mapView.setMapType(2);
	    		showSatView = true;
	    	}
	    	item.setChecked(showSatView);
    		savePreference("PREF_SHOW_SATVIEW_4_TRACKS", showSatView);
    		return true;
    	} else {
    		return super.onOptionsItemSelected(item);
    	}
    }
    
    @Override
    public void onLowMemory() {
    	if (mapView != null)
    		mapView.onLowMemory();
    	super.onLowMemory();
    }

    /**
     * The map pauses first, then any pending task is cancelled and the service is unbound before
     * the base class runs.
     */
    @Override
    public void onPause() {
    	if (mapView != null)
    		mapView.onPause();
    	
    	if (pendingTask != null) {
    		pendingTask.cancel();
    	}
    	unbindSpeedoService();
    	container.pauseAd();
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	if (mapView != null)
    		mapView.onDestroy();
    	
    	container.resumeAd();
    	super.onDestroy();
    }
    
    @Override
    public void onResume() {
    	// Binding comes first so that syncPlayback can run once the service connects.
    	bindSpeedoService();

    	if (mapView != null)
    		mapView.onResume();

        if (trackIndex != -1) {
        	showTrack(trackIndex);
        }

        if (speedChart != null) {
        	speedChart.refresh();
        }
        container.destroyAd();
        
        // adjust trial message, so it can be shown just once per day
        if (! UtilityHelpers.isProcessNamed(getActivity(), UtilityHelpers.appPackage)) {
	        // A missing key yields 20. The dialog appears when the stored count differs from
	        // today's remaining days; for example, stored 15 and remaining 14 stores 14 and shows
	        // it once, and later resumes with 14 remaining skip it.
	        int trialDlgShownCnt = 0;
	        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(getActivity().getApplicationContext());
	        if (preferences != null) {
	        	trialDlgShownCnt = preferences.getInt("PREF_MAP_TRIAL_DLG_DAY", 20);
	        }
	        int remainingDays = trialManager.getRemainingDays();
	        if (trialDlgShownCnt != remainingDays) {
	        	if (preferences != null) {
	        		SharedPreferences.Editor editor = preferences.edit();
		        	if (editor != null) {
	        			editor.putInt("PREF_MAP_TRIAL_DLG_DAY", remainingDays);
		        		editor.commit();
		        	}
	        	}
				showTrialDialog();
	        }
        }

        // Without a network the toast appears after 5 seconds unless the map moves first.
        if( ! UtilityHelpers.isNetworkAvailable(getActivity().getApplicationContext())) {
        	dataToast = new TimedToast(getResources().getString(ResourceIds.map_data_connection), 5000L);
        }
		super.onResume();
    }
	
	
	@Override
	public void onButtonPressed(int index) {
		// 4 zooms in, 5 zooms out and 6 fits the map to the whole track.
		if (index == 4) {
    		map_controller.zoomIn();
		} else if (index == 5) {
			map_controller.zoomOut();
		} else if (index == 6) {
			updateTrackBounds();
		}
	}


	@Override
	public void onButtonReleased(int index) {
		
	}


	@Override
	public void onMapReady() {
		// Once the map is ready the camera is fitted to the track and satellite type 2 is applied
		// again if it was chosen.
		updateTrackBounds();
		if(showSatView) {
			mapView.setMapType(2);
		}
	}


	@Override
	public void onTrackPointSelected(int src, Location trackPoint) {
		// A chart point selection moves the map marker, hides the purchase button and seeks the
		// player to that point.
		if (pendingTask != null) {
			pendingTask.cancel();
		}
		
		updateLocation(src, trackPoint);
		if (purchaseButton != null) {
			purchaseButton.setVisibility(View.INVISIBLE);
		}
		seekToLocation(trackPoint);
	}


	@Override
	public void onLocationSelected(Location trackPoint) {
		// A location picked on the map moves the speed chart selection and the speed marker
		// without seeking the player.
		speedChart.setSelection(trackPoint);
		updateLocation(0, trackPoint);
	}

	@Override
	public void onPoiSelected(IPoi poi) {
	}


	@Override
	public void showPurchaseButton(int forceToProPeriod) {
		if (purchaseButton != null) {
			purchaseButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only trackIndex and animated go into the bundle; the map view adds its own state
		// afterwards.
		savedInstanceState.putInt("track", trackIndex);
		savedInstanceState.putBoolean("animated", animated);
		
		if (mapView != null)
			mapView.onSaveInstanceState(savedInstanceState);
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	private void showAltitude(Location location) {
		if (mapView == null)
			return;
		
		// Altitude is in metres and is scaled to the chosen unit, so 100 m with feet selected
		// becomes 328 plus the feet label.
		String headTop = Long.toString(Math.round(location.getAltitude() * elevationFactor)) + elevationUnitLabel;
		String headBottom = proMode ? FormatUtils.formatTimeHms(location.getTime(), clock24h) : null;
		mapView.showElevationMarker(location, headTop, headBottom);
	}
	
	private void showSpeed(Location location) {
		if (mapView == null)
			return;
		
		// Outside pro mode the speed text is "---", but the time line underneath is still shown.
		String headTop = proMode ? Long.toString(Math.round(location.getSpeed() * speedFactor)) + speedUnitLabel : "---";
		String headBottom = FormatUtils.formatTimeHms(location.getTime(), clock24h);
		mapView.showSpeedMarker(location, headTop, headBottom);
	}
}
