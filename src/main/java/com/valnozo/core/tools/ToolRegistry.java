/*
 * Turns location fixes into trip statistics and shows them on two swipeable pages of trip meters
 * and a clock widget. LocationPair events from the default EventBus go through onLocationUpdate.
 * It marks each fix as moving or stopped against movingSpeedThreshold, sums distance and
 * time-weighted speed averages, and adds distance and maximum speed to every unfinished TripStatus
 * in statusList. onTick counts one second per call; it adds that second to the trips, rolls today
 * into yesterday when the calendar day changes, and resets week, month and year trips at their
 * boundaries. Trips are written to and read from the profile's SharedPreferences through saveTrips
 * and enableTracking, and statusList, viewLock, addressLock and saveLock guard the state shared by
 * fix handling, ticks and geocoder callbacks.
 */
package com.valnozo.core.tools;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valnozo.core.BaseCoreActivity;
import com.valnozo.core.R;
import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.location.LocationPlaceholder;
import com.valnozo.core.location.TripStatusHolder;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.TripActionListener;
import com.valnozo.core.tracks.TripDialogs;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.core.views.ClockWidget;
import com.valnozo.core.views.DualTimerView;
import com.valnozo.core.views.TripStatusView;
import com.valnozo.lib.AddressLookupTask;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.GeocoderHelper;
import com.valnozo.lib.LookupRequest;
import com.valnozo.lib.SensorTool;
import com.valnozo.lib.ToolScroller;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.Utils;
import com.valnozo.toolcore.location.GpsLocation;

import app.location.model.LocationPair;
import app.location.model.Vector3;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ToolRegistry extends SensorTool implements ControlView.ActionListener, ToolScroller.OnToolChangeListener, TripActionListener {

	/**
	 * Tag for every Log call in this class.
	 */
	private static String logTag = "TripComputer";

	/**
	 * Assigned in init and used for preferences, permission registration and address lookups.
	 */
	Context context = null;

	// current values

	Location lastLocation;

	// last known point
	Location lastPoint = null;

	/**
	 * Copied from init's eventMode; the constructor passes true. When false, enableTracking
	 * neither writes nor reloads any trip.
	 */
	private boolean persistState = true;

	static {
		// one lookup task is created when the class is loaded
		new AddressLookupTask();
	}

	/**
	 * Passed with altPermissions to the application's component registry under the name "Trip
	 * Computer".
	 */
	private static final String[] requestedPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };
	private static final String[] altPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Requires that the context's application object is a SpeedometerApplication; any other
	 * application class makes the cast throw ClassCastException.
	 */
	private void requestLocationPermissions(Context context) {

		// ask for location permission
		SpeedometerApplication app = (SpeedometerApplication) context.getApplicationContext();
		app.mComponents.add("Trip Computer", 0, true, requestedPermissions, altPermissions);

	}

	/**
	 * Posted on the default EventBus on the first moving fix that arrives while trackRecording is
	 * on; trackStarted limits this to once per instance.
	 */
	public static class TrackStartedEvent {
	}

	/**
	 * Static, so one value is shared by every instance; setTrackRecording and reload
	 * (PREF_RECORD_TRACK) both overwrite it.
	 */
	private static boolean trackRecording = false;
	/**
	 * Static and public, so the last reload on any instance sets the moving test for all of them.
	 */
	public static float movingSpeedThreshold = 1.4f;
	/**
	 * Set by requestReset from any caller and consumed by the next onTick, which clears it and
	 * calls enableTracking(false) to reload the stored trips.
	 */
	private static boolean resetRequested = false;

	// UI labels - can be changed by localized strings
	static String tripLabel = "trip";
	/**
	 * These static defaults are replaced by loadLabels before createTripStatuses copies them into
	 * trip names.
	 */
	static String todayLabel = "today";
	static String yesterdayLabel = "yesterday";
	static String weekLabel = "week";
	static String monthLabel = "month";
	static String totalLabel = "total";
	static String custom1Label = "cust. 1";
	static String custom2Label = "cust. 2";
	static String custom3Label = "cust. 3";

	/**
	 * Put in front of the trip name to form the save dialog title in onRename.
	 */
	String saveTitle = "Save";
	String touchHint = "LongPress for Menu";
	/**
	 * Formatted with the trip name as its only argument for the toast in onSave.
	 */
	String resetToastFormat = "Trip Meter \"%1$s\" was reset";

	// CUSTOM
	private boolean customTripsEnabled = false;

	// Trip views of the first menu
	TripStatusView mainTripView = null;
	/**
	 * The three custom views are created only when customTripsEnabled; otherwise they stay null
	 * and each null check skips them.
	 */
	TripStatusView custom1View = null;
	TripStatusView custom2View = null;
	TripStatusView custom3View = null;
	/**
	 * Horizontal pager holding the main and custom trip views; its selected page is stored as
	 * PREF_CURR_TRIP_METER_1.
	 */
	ToolScroller menuView1 = null;

	/**
	 * Guards the view fields that fix handling, ticks, reload and onStop touch.
	 */
	private Object viewLock = new Object();

	// Time view
	DualTimerView infoView = null;
	/**
	 * Invalidated on every onTick, even while restoring.
	 */
	ClockWidget speedView = null;

	// Second menu view
	ToolScroller menuView2 = null;

	/**
	 * Pages of menuView2, bound to trip indices 1 to 5 of getTripByIndex.
	 */
	TripStatusView todayView = null;
	TripStatusView yesterdayView = null;

	TripStatusView weekView = null;
	TripStatusView monthView = null;
	TripStatusView totalView = null;

	/**
	 * Time-weighted mean of speed while moving, kept as maxSum over maxWeight; posted with
	 * maxSpeed and averageMovingSpeed in a Vector3 after every LocationPair.
	 */
	public float averageSpeed = 0;
	public float maxSpeed = 0;
	public float averageMovingSpeed = 0;
	/**
	 * End time of the last averageMovingSpeed sample.
	 */
	private long lastAvgTime = 0;

	/**
	 * Running weight (seconds) and weighted sum behind averageMovingSpeed; resetAverages restarts
	 * them with a weight of 1.
	 */
	private float avgWeight = 0;
	private double avgSum = 0;

	/**
	 * End time of the last averageSpeed sample; set from the first fix's timestamp while it is
	 * still 0.
	 */
	private long lastMaxTime = 0;
	private float maxWeight = 0;
	private double maxSum = 0;
	/**
	 * Time of the last updateMaxSpeed call; onTick recomputes only when more than 1000 ms have
	 * passed since then.
	 */
	private long lastMaxStamp = 0;

	/**
	 * Set on the first stop after moving; once true, updateMaxSpeed derives maxSpeed from distance
	 * over the seconds since movingStartTime instead of copying averageSpeed.
	 */
	boolean wasStopped = false;

	// ------- reverse geocoding --------
	private AddressLookupTask addressTask = null;
	/**
	 * Guards addressTask between startAddressLookup, cancelAddressLookup and the lookup callback.
	 */
	private Object addressLock = new Object();
	/**
	 * Last formatted geocoder result, written to every trip as its end address by the callback.
	 */
	private String address = null;
	private String addressError = null;

	/**
	 * Location handed to the current reverse-geocoding request.
	 */
	Location fixLocation = null;

	/**
	 * Speed of the latest fix, also used as the seed value in resetAverages.
	 */
	public float currentSpeed = 0.0f;
	/**
	 * Adds the fix-time gap between fixes less than 5 m apart with a speed under 1.4.
	 */
	long movingTime = 0;
	/**
	 * Holds metres added fix by fix, but is overwritten with speed times seconds when a stop is
	 * first seen and when updateMaxSpeed caps the speed.
	 */
	float distance = 0;
	/**
	 * Plain sum of the distance between fixes, never rescaled.
	 */
	float rawDistance = 0;

	/**
	 * True once any fix exceeded the threshold; stays true across stops and is cleared only when
	 * currentTrip has no begin time.
	 */
	private boolean moving = false;

	/**
	 * Moving state of the latest fix alone.
	 */
	private boolean movingNow = false;
	private long movingStartTime = 0;

	/**
	 * Keeps TrackStartedEvent to a single post.
	 */
	private boolean trackStarted = false;

	/**
	 * Fix where moving last began; replaced only when a new start is more than 20 m away.
	 */
	private GpsLocation lastFix = null;

	/**
	 * True between enableTracking(true) and enableTracking(false); while set, onTick only redraws
	 * the clock.
	 */
	private boolean restoring = false;
	/**
	 * Zero-length array used only as the monitor for saveTrips.
	 */
	private int[] saveLock = new int[0];

	/**
	 * Snapshot objects that saveTrips copies the live trips into, so the text is built from the
	 * copies rather than from trips still being updated.
	 */
	TripStatus currentSerializer = new TripStatus("");
	TripStatus todaySerializer = new TripStatus("");
	TripStatus yesterdaySerializer = new TripStatus("");
	TripStatus weekSerializer = new TripStatus("");
	TripStatus monthSerializer = new TripStatus("");
	TripStatus totalSerializer = new TripStatus("");

	TripStatus custom1Serializer = new TripStatus("");
	TripStatus custom2Serializer = new TripStatus("");
	TripStatus custom3Serializer = new TripStatus("");

	/**
	 * Every TripStatus built by createTripStatuses, in creation order; also the monitor for trip
	 * updates from fixes, ticks and the geocoder callback.
	 */
	private ArrayList<TripStatus> statusList = new ArrayList<TripStatus>();

	TripStatus currentTrip = null;
	/**
	 * Indices 0 to 5 of getTripByIndex run current, today, yesterday, week, month, total.
	 */
	TripStatus todayTrip = null;
	TripStatus yesterdayTrip = null;
	TripStatus weekTrip = null;
	TripStatus monthTrip = null;
	TripStatus totalTrip = null;

	// CUSTOM
	TripStatus custom1Trip = null;
	/**
	 * Custom trips stay null unless customTripsEnabled was true when the trips were created.
	 */
	TripStatus custom2Trip = null;
	TripStatus custom3Trip = null;

	/**
	 * Overwritten by reload from PREF_24_CLOCK, whose default is false.
	 */
	boolean use24Clock = true;
	boolean slowSpeedEnabled = false;
	/**
	 * When false, trips' max speed is not raised on fixes, and reload zeroes every trip's max
	 * speed on the switch to false.
	 */
	boolean saveMaxSpeed = true;
	/**
	 * Calendar day-of-week constant read from PREF_WEEKBEGIN by reload; any value other than
	 * MONDAY is set as first day of week on the calendars compared in onTick and the week checks.
	 */
	int weekStartDay = 0;

	/**
	 * -1 selects no trip in getTripByIndex, so onRename and onSave then show no dialog and reset
	 * nothing.
	 */
	private int selectedTripIndex = -1;

	/**
	 * Created on first use by onRename or onReset and kept afterwards.
	 */
	private TripDialogs tripSaveDialog = null;

	/**
	 * Must be set before onRename, onSave, onReset or onSend, which use it for dialogs, toasts and
	 * refreshControls.
	 */
	private BaseCoreActivity hostActivity = null;

	public void setHostActivity(BaseCoreActivity a) {
		hostActivity = a;
	}

	/**
	 * Builds the six fixed trips and, when enabled, three custom ones, each with a reset option
	 * and preference key, appended to statusList in that order. In onTick statusStarted trips
	 * reset weekly, statusFinished monthly and statusStopped yearly, while today and yesterday are
	 * rolled separately. Names come from the labels at this moment, so loadLabels must run first.
	 */
	private void createTripStatuses() {
		currentTrip = new TripStatus(tripLabel);
		if (currentTrip != null) {
			currentTrip.setReset(TripStatus.statusIdle);
			currentTrip.setKey("current");
			statusList.add(currentTrip);
		}

		todayTrip = new TripStatus(todayLabel);
		if (todayTrip != null) {
			todayTrip.setReset(TripStatus.statusPaused);
			todayTrip.setKey("today");
			statusList.add(todayTrip);
		}

		yesterdayTrip = new TripStatus(yesterdayLabel);
		if (yesterdayTrip != null) {
			yesterdayTrip.setReset(TripStatus.defaultReset);
			// Finished trips are skipped by fix and tick updates, so yesterday changes only
			// through the copy made at the day rollover.
			yesterdayTrip.finish();
			yesterdayTrip.setKey("yesterday");
			statusList.add(yesterdayTrip);
		}

		weekTrip = new TripStatus(weekLabel);
		if (weekTrip != null) {
			weekTrip.setReset(TripStatus.statusStarted);
			weekTrip.setKey("week");
			statusList.add(weekTrip);
		}

		// createTripStatus performs the same name, reset, key and list steps as the blocks above.
		monthTrip = createTripStatus(monthLabel, TripStatus.statusFinished, "month");

		totalTrip = createTripStatus(totalLabel, TripStatus.defaultReset, "total");

		// CUSTOM
		if (customTripsEnabled) {
			custom1Trip = createTripStatus(custom1Label, TripStatus.statusIdle, "cust1");
			custom2Trip = createTripStatus(custom2Label, TripStatus.statusIdle, "cust2");
			custom3Trip = createTripStatus(custom3Label, TripStatus.statusIdle, "cust3");
		}

		// Clears week and month when their end times lie outside the current week or month.
		resetPeriodTrips();
	}

	/**
	 * Appends the new trip to statusList, so its position there follows the call order.
	 */
	private TripStatus createTripStatus(String name, int option, String key) {
		TripStatus trip = new TripStatus(name);
		trip.setReset(option);
		trip.setKey(key);
		statusList.add(trip);
		return trip;
	}

	/**
	 * Replaces the static labels with localized strings; since they are static, every instance
	 * sees the new values.
	 */
	private void loadLabels(Resources res) {

		tripLabel = res.getString(R.string.now);
		todayLabel = res.getString(R.string.today);
		yesterdayLabel = res.getString(R.string.yesterday);
		weekLabel = res.getString(R.string.week);
		res.getString(R.string.last_week);
		monthLabel = res.getString(R.string.month);
		res.getString(R.string.last_month);
		res.getString(R.string.year);
		res.getString(R.string.last_year);
		res.getString(R.string.refuel);

		custom1Label = res.getString(R.string.trip_custom_1);
		custom2Label = res.getString(R.string.trip_custom_2);
		custom3Label = res.getString(R.string.trip_custom_3);
		saveTitle = res.getString(R.string.dialog_save_title);
		touchHint = res.getString(R.string.trip_toast_hint);
		resetToastFormat = res.getString(R.string.trip_meter_reset_toast);

		totalLabel = res.getString(R.string.trip_total);
	}

	/**
	 * The order matters: customTripsEnabled must be known and labels loaded before
	 * createTripStatuses decides which trips exist and names them.
	 */
	private void init(Context c, boolean eventMode) {
		context = c;

		requestLocationPermissions(context);
		// reverse geocoder
		new GeocoderHelper(context);
		initialized = true;
		persistState = eventMode;
		Resources res = this.context.getResources();

		// CUSTOM
		customTripsEnabled = UtilityHelpers.isProcessNamed(context, UtilityHelpers.appPackage);

		// Must come before createTripStatuses, which copies the labels into trip names.
		loadLabels(res);

		createTripStatuses();
	}

	/**
	 * Passes true as eventMode, so this instance persists its trips.
	 */
	public ToolRegistry(Context context) {
		super(context);
		init(context, true);
	}

	/**
	 * Gives the views consecutive ids from baseId: 100 for the main view and 101 to 103 for the
	 * custom ones.
	 */
	private void addMainAndCustomViews(Context context, ToolScroller container, int baseId) {
		int viewId = baseId;
		viewId = addMainTripView(context, container, viewId);
		addCustomTripViews(context, container, viewId);
	}

	/**
	 * Returns the next free id so the custom views continue the sequence; index 0 passed to
	 * setTripStatus matches getTripByIndex.
	 */
	private int addMainTripView(Context context, ToolScroller container, int viewId) {
		mainTripView = new TripStatusView(context);
		if (mainTripView != null) {
			mainTripView.setId(viewId++);
			mainTripView.setTripStatus(currentTrip, 0);
			container.addView(mainTripView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mainTripView.setLongPressAction(1);
			mainTripView.setTouchString(touchHint);
			mainTripView.setRecordable(true);
		}
		return viewId;
	}

	/**
	 * Custom views take trip indices 6, 7 and 8, matching getTripByIndex.
	 */
	private void addCustomTripViews(Context context, ToolScroller container, int viewId) {
		// CUSTOM
		if (customTripsEnabled) {

			custom1View = new TripStatusView(context);
			if (custom1View != null) {
				custom1View.setId(viewId++);
				custom1View.setTripStatus(custom1Trip, 6);
				container.addView(custom1View, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				custom1View.setLongPressAction(2);
				custom1View.setTouchString(touchHint);
				custom1View.setRecordable(true);
				custom1View.setRenameFlag(true);
			}
			custom2View = new TripStatusView(context);
			if (custom2View != null) {
				custom2View.setId(viewId++);
				custom2View.setTripStatus(custom2Trip, 7);
				container.addView(custom2View, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				custom2View.setLongPressAction(2);
				custom2View.setTouchString(touchHint);
				custom2View.setRecordable(true);
				custom2View.setRenameFlag(true);
			}
			custom3View = new TripStatusView(context);
			if (custom3View != null) {
				custom3View.setId(viewId++);
				custom3View.setTripStatus(custom3Trip, 8);
				container.addView(custom3View, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				custom3View.setLongPressAction(2);
				custom3View.setTouchString(touchHint);
				custom3View.setRecordable(true);
				custom3View.setRenameFlag(true);
			}
		}
	}

	/**
	 * Affects every instance, and the next reload replaces it with PREF_RECORD_TRACK.
	 */
	public static void setTrackRecording(boolean recording) {
		trackRecording = recording;
	}

	/**
	 * Static so it can be called without an instance; the work happens on the next onTick.
	 */
	public static void requestReset() {
		resetRequested = true;
	}

	/**
	 * The argument must be a ToolScroller or the cast throws; registering this as listener makes
	 * page changes persist through onToolChange.
	 */
	public void setMenuView1(View menuView1) {
		this.menuView1 = (ToolScroller) menuView1;
		if (this.menuView1 != null) {
			this.menuView1.setOnToolChangeListener(this);
		}
	}

	public void setMenuView2(View menuView2) {
		this.menuView2 = (ToolScroller) menuView2;
		if (this.menuView2 != null) {
			this.menuView2.setOnToolChangeListener(this);
		}
	}

	/**
	 * Loads only the current trip from key "current", then sets the localized name and idle reset
	 * option on it.
	 */
	public void restoreCurrentTrip() {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			currentTrip.loadFromPreferences(prefs, "current");
			currentTrip.setName(tripLabel);
			currentTrip.setReset(TripStatus.statusIdle);
		}
	}

	/**
	 * Called from enableTracking(true); custom keys are written only when custom trips exist,
	 * because their fields are null otherwise.
	 */
	private void loadTripStatuses(SharedPreferences prefs) {

		// This writes every trip to the preferences under its key and commits each.
		currentTrip.saveToPreferences(prefs, "current", true);
		todayTrip.saveToPreferences(prefs, "today", true);

		yesterdayTrip.saveToPreferences(prefs, "yesterday", true);
		weekTrip.saveToPreferences(prefs, "week", true);
		monthTrip.saveToPreferences(prefs, "month", true);
		totalTrip.saveToPreferences(prefs, "total", true);

		// CUSTOM
		if (customTripsEnabled) {
			custom1Trip.saveToPreferences(prefs, "cust1", true);
			custom2Trip.saveToPreferences(prefs, "cust2", true);
			custom3Trip.saveToPreferences(prefs, "cust3", true);
		}
	}

	/**
	 * Binds the view to todayTrip with index 1; the cast throws if the view is not a
	 * TripStatusView.
	 */
	public void setTodayView(View todayView) {
		this.todayView = (TripStatusView) todayView;
		if (this.todayView != null) {
			this.todayView.setTripStatus(todayTrip, 1);
		}
	}

	public void setYesterdayView(View yesterdayView) {
		this.yesterdayView = (TripStatusView) yesterdayView;
		if (this.yesterdayView != null) {
			this.yesterdayView.setTripStatus(yesterdayTrip, 2);
		}
	}

	public void setWeekView(View weekView) {
		this.weekView = (TripStatusView) weekView;
		if (this.weekView != null) {
			this.weekView.setTripStatus(weekTrip, 3);
		}
	}

	public void setMonthView(View monthView) {
		this.monthView = (TripStatusView) monthView;
		if (this.monthView != null) {
			this.monthView.setTripStatus(monthTrip, 4);
		}
	}

	public void setTotalView(View totalView) {
		this.totalView = (TripStatusView) totalView;
		if (this.totalView != null) {
			this.totalView.setTripStatus(totalTrip, 5);
		}
	}

	/**
	 * Only stores the view; unlike createSpeedView it applies no size or clock settings.
	 */
	public void setSpeedView(View speedView) {
		this.speedView = (ClockWidget) speedView;
	}

	/**
	 * Copies each live trip into its serializer and writes its text under key plus "_body",
	 * committing once, all under saveLock so two calls cannot share the serializers at once. The
	 * buffer is emptied after each put so the next trip starts from an empty builder. On any
	 * thrown error before commit nothing is committed; OutOfMemoryError is dropped silently and
	 * other exceptions are logged.
	 */
	public void saveTrips() {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				try {
					StringBuilder buf = new StringBuilder();
					synchronized (saveLock) {
						currentSerializer.copyFrom(currentTrip);
						todaySerializer.copyFrom(todayTrip);
						yesterdaySerializer.copyFrom(yesterdayTrip);
						weekSerializer.copyFrom(weekTrip);
						monthSerializer.copyFrom(monthTrip);
						totalSerializer.copyFrom(totalTrip);

						// CUSTOM
						if (customTripsEnabled) {
							custom1Serializer.copyFrom(custom1Trip);
							custom2Serializer.copyFrom(custom2Trip);
							custom3Serializer.copyFrom(custom3Trip);
						}

						editor.putString("current_body", currentSerializer.serializeTo(buf));
						buf.setLength(0);
						editor.putString("today_body", todaySerializer.serializeTo(buf));
						buf.setLength(0);
						editor.putString("yesterday_body", yesterdaySerializer.serializeTo(buf));
						buf.setLength(0);
						editor.putString("week_body", weekSerializer.serializeTo(buf));
						buf.setLength(0);
						editor.putString("month_body", monthSerializer.serializeTo(buf));
						buf.setLength(0);
						editor.putString("total_body", totalSerializer.serializeTo(buf));
						buf.setLength(0);

						// CUSTOM
						if (customTripsEnabled) {
							editor.putString("cust1_body", custom1Serializer.serializeTo(buf));
							buf.setLength(0);
							editor.putString("cust2_body", custom2Serializer.serializeTo(buf));
							buf.setLength(0);
							editor.putString("cust3_body", custom3Serializer.serializeTo(buf));
							buf.setLength(0);
						}
						editor.commit();
					}
				} catch (OutOfMemoryError ome) {
				} catch (Exception e) {
					Log.e(logTag, e.toString());
				}
			}
		}
	}

	/**
	 * Unlike the other setters this one swaps the view under viewLock, the lock fix handling uses
	 * when it updates the view.
	 */
	public void setMainTripView(View tv) {
		synchronized (viewLock) {
			mainTripView = (TripStatusView) tv;
			if (mainTripView != null) {
				mainTripView.setTripStatus(currentTrip, 0);
			}
		}
	}

	/**
	 * Ignored when custom trips are disabled, so the field stays null.
	 */
	public void setCustom1View(View cv) {
		// CUSTOM
		if (customTripsEnabled) {
			custom1View = (TripStatusView) cv;
			if (custom1View != null) {
				custom1View.setTripStatus(custom1Trip, 6);
			}
		}
	}

	public void setCustom2View(View cv) {
		// CUSTOM
		if (customTripsEnabled) {
			custom2View = (TripStatusView) cv;
			if (custom2View != null) {
				custom2View.setTripStatus(custom2Trip, 7);
			}
		}
	}

	public void setCustom3View(View cv) {
		// CUSTOM
		if (customTripsEnabled) {
			custom3View = (TripStatusView) cv;
			if (custom3View != null) {
				custom3View.setTripStatus(custom3Trip, 8);
			}
		}
	}

	/**
	 * With true, it unregisters from the EventBus, sets restoring so onTick pauses, and writes
	 * every trip to preferences. With false, it registers for LocationPair and LocationPlaceholder
	 * events, zeroes maxSpeed and averageSpeed, reloads every trip except current, reapplies
	 * names, keys and reset options, runs the period resets and clears restoring. onStart passes
	 * true; onStop and a requested reset pass false.
	 */
	public void enableTracking(boolean on) {
		if (on) {
			EventBus.getDefault().unregister(this);
		} else if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// Same monitor as onLocationUpdate, so loading or saving cannot interleave with a fix
		// being processed.
		synchronized (this) {

			if (persistState) {
				SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);

				if (prefs != null) {

					if (on) {
						restoring = true;
						loadTripStatuses(prefs);
					} else {
						maxSpeed = 0;
						averageSpeed = 0;

						// Name, key and reset option are set after loading so the values here hold
						// for each trip.
						todayTrip.loadFromPreferences(prefs, "today");
						todayTrip.setReset(TripStatus.statusPaused);
						todayTrip.setName(todayLabel);
						todayTrip.setKey("today");

						yesterdayTrip.loadFromPreferences(prefs, "yesterday");
						yesterdayTrip.setReset(TripStatus.defaultReset);
						yesterdayTrip.setName(yesterdayLabel);
						yesterdayTrip.setKey("yesterday");
						// Marked finished after loading so yesterday stays out of fix and tick
						// updates.
						yesterdayTrip.finish();

						weekTrip.loadFromPreferences(prefs, "week");
						weekTrip.setName(weekLabel);
						weekTrip.setKey("week");

						monthTrip.loadFromPreferences(prefs, "month");
						monthTrip.setName(monthLabel);
						monthTrip.setKey("month");

						totalTrip.loadFromPreferences(prefs, "total");
						totalTrip.setName(totalLabel);
						totalTrip.setKey("total");

						// CUSTOM
						if (customTripsEnabled) {
							custom1Trip.loadFromPreferences(prefs, "cust1");
							custom2Trip.loadFromPreferences(prefs, "cust2");
							custom3Trip.loadFromPreferences(prefs, "cust3");
							custom1Trip.setReset(TripStatus.statusIdle);
							custom2Trip.setReset(TripStatus.statusIdle);
							custom3Trip.setReset(TripStatus.statusIdle);
							custom1Trip.setKey("cust1");
							custom2Trip.setKey("cust2");
							custom3Trip.setKey("cust3");
						}
						// Clears week and month when their stored end times fall in an earlier
						// week or month.
						resetPeriodTrips();

						restoring = false;
					}
				}
			}
		}
	}

	/**
	 * Handles one fix in order: moving test and start or end data in updateTripStatuses, distance
	 * and averages from the gap to lastPoint, distance and max speed into each unfinished trip,
	 * moving state into the views, then track recording. Example: speed 1.0 is stopped with the
	 * 1.4 threshold but moving with 0.28.
	 */
	public synchronized void onLocationUpdate(float speed, GpsLocation location) {

		// Wall-clock time drives averages and max speed, while fixTime, the fix's own timestamp,
		// seeds the first sample and measures stationary gaps.
		long time = System.currentTimeMillis();

		long fixTime = location.getTime();
		// 0 only before the first fix, so the first averaging interval starts at that fix's time.
		if (lastMaxTime == 0) {
			lastMaxTime = fixTime;
			lastAvgTime = fixTime;
		}

		// A current trip without a begin time clears moving, so the next fix above the threshold
		// counts as a new start.
		if (currentTrip.getBeginTime() == -1) {
			moving = false;
		}

		boolean starting = false;
		synchronized (statusList) {
			currentSpeed = speed;
			// The threshold is 1.4 by default, or 0.28 when PREF_SLOW_SPEED is on (see reload).
			if (speed > movingSpeedThreshold) {
				if (!moving) {
					starting = true;
					movingStartTime = time;
				}

				moving = true;
				movingNow = true;

			} else {
				// if we have just stopped then request the address
				if (movingNow && customTripsEnabled) {
					// Runs only on the fix where movingNow drops from true to false, and only with
					// custom trips enabled.
					startAddressLookup(context, location);
				}
				movingNow = false;

				// memorize the distance when stopped
				if (moving && !wasStopped) {
					wasStopped = true;
					// Example: maxSpeed 10 and 30 s since movingStartTime give distance 300.
					distance = maxSpeed * (float) ((System.currentTimeMillis() - movingStartTime) / 1000.0f);
				}
			}

			// updateTripStatuses runs while statusList is locked, and so does the per-trip loop
			// below.
			updateTripStatuses(movingNow, starting, location);
		}

		float deltaLong = 0;
		// The first fix only sets the baseline; deltaLong stays 0 so no distance is added.
		if (lastPoint == null) {
			lastPoint = location;
			lastLocation = location;
		} else {
			deltaLong = location.distanceMetersTo(lastPoint);

			// Example: a fix 3 m away at speed 1.0 takes the stationary branch and lastLocation
			// stays put; 6 m away it adds 6 to both distances.
			boolean pauseTime = deltaLong < 5;
			// This test uses the fixed 1.4, not movingSpeedThreshold, so the slow-speed setting
			// does not change it.
			if (pauseTime && currentSpeed < 1.4f) {
				movingTime += fixTime - lastPoint.getTime();
				lastPoint = location;
				updateAverageMovingSpeed(currentSpeed, fixTime);
				// Moving the baseline to now keeps the paused seconds out of the next averageSpeed
				// interval.
				lastMaxTime = time;
			} else {
				distance += deltaLong;
				rawDistance += deltaLong;

				lastPoint = location;
				lastLocation = location;

				// Averages start only once a moving fix has been seen; max speed updates need the
				// current fix to be moving too.
				if (moving) {
					updateAverageSpeed(currentSpeed, time);
					updateAverageMovingSpeed(currentSpeed, time);
					if (movingNow) {
						updateMaxSpeed(time);
					}
				}
			}
		}

		// Trips get this fix's deltaLong, which can be under 5 m when the stationary branch ran
		// with movingNow still true.
		if (movingNow) {
			synchronized (statusList) {
				for (TripStatus trip : statusList) {
					if (trip.isFinished()) {
						continue;
					}

					trip.setTotalDistance(trip.getTotalDistance() + deltaLong);
					trip.setEndLocation(lastPoint);

					if (trip.isTrackable()) {
						trip.setLastSpeed(speed);
						// update speed
						if (saveMaxSpeed && trip.getMaxSpeed() < speed) {
							// Max speed only rises, and the time and location of that maximum are
							// stored with it.
							trip.setMaxSpeed(speed);
							trip.setMaxTime(time);
							trip.setCurrentLocation(location);
						}
					}
				}
			}
		}

		synchronized (viewLock) {
			if (mainTripView != null) {
				mainTripView.setMoving(movingNow);
			}
			if (todayView != null) {
				todayView.setMoving(movingNow);
			}
			if (weekView != null) {
				weekView.setMoving(movingNow);
			}
			if (monthView != null) {
				monthView.setMoving(movingNow);
			}
			if (totalView != null) {
				totalView.setMoving(movingNow);
			}

			// CUSTOM
			if (custom1View != null) {
				custom1View.setMoving(movingNow);
			}
			if (custom2View != null) {
				custom2View.setMoving(movingNow);
			}
			if (custom3View != null) {
				custom3View.setMoving(movingNow);
			}
		}

		// Track points are stored only while moving and recording; each carries the metres since
		// the previous fix.
		if (movingNow && trackRecording) {
			if (!trackStarted) {
				EventBus.getDefault().post(new TrackStartedEvent());
				trackStarted = true;
			}
			TrackStore.recordLocation(context, location, deltaLong);
		}
	}

	/**
	 * The moving parameter is movingNow from the caller. A trip marked pending by an earlier
	 * moving fix is skipped on each non-starting fix, with pending set to the new state. So during
	 * a drive only the starting fix writes start data, and end location and time are written from
	 * the second stopped fix onward.
	 */
	private void updateTripStatuses(boolean moving, boolean starting, GpsLocation location) {
		float distance = 0.0f;
		if (lastFix != null) {
			distance = location.distanceMetersTo(lastFix);
		}
		// when starting, take the fix if none is known or it is far from the last one
		if (starting && (lastFix == null || distance > 20)) {
			// Example: a restart 15 m from lastFix keeps the old fix; at 25 m it is replaced.
			lastFix = location;
		}

		for (TripStatus trip : statusList) {
			// handle finished trips
			if (trip.isFinished()) {
				continue;
			}

			if (!starting && trip.isPending()) {
				trip.setPending(moving);
				continue;
			}

			String address = null;

			// CUSTOM
			if (customTripsEnabled) {
				if (moving) {
					// moving beginning
					address = trip.getStartAddress();
				} else {
					// moving end
					address = trip.getEndAddress();
				}
			}

			if (moving) {
				Location startLocation = trip.getStartLocation();
				// A start location whose provider is "none" counts as no start location.
				if (startLocation == null || startLocation.getProvider().equals("none")) {
					// start new series
					trip.setStartLocation(location.toLocation());
					if (customTripsEnabled) {
						trip.lookupStartAddress(context);
					}
				}

				// -1 marks a trip whose timer has not begun.
				if (trip.getBeginTime() == -1) {
					// update start time if value is not set yet
					trip.setBeginTime(location.getTime());
				}

				// CUSTOM
				if (customTripsEnabled) {
					// if null start address and resolver not started yet
					// then start it
					if (!trip.isStartLookupRunning() && (address == null || address != null && address.length() == 0)) {
						trip.lookupStartAddress(context);
					}
				}

				address = null;
				// Clears the end address while moving so the next stop receives a fresh one from
				// the geocoder callback.
				trip.setEndAddress(address);
			} else {
				// moving ended - so update end point
				trip.setEndLocation(location.toLocation());
				trip.setEndTime(location.getTime());
			}
			trip.setPending(moving);
		}
	}

	/**
	 * Does nothing without a network. At most one task is kept in addressTask: one in progress is
	 * left alone and no new request starts, while any other state is cancelled and replaced. Locks
	 * are taken this first, then addressLock; the callback takes only addressLock.
	 */
	private void startAddressLookup(Context context, Location location) {

		synchronized (this) {
			// no reverse geocoding if we are not in a network environment
			if (!UtilityHelpers.isNetworkAvailable(context)) {
				return;
			}

			fixLocation = location;

			synchronized (addressLock) {

				if (addressTask != null) {
					if (addressTask.getState() != AddressLookupTask.STATE_IN_PROGRESS) {
						addressTask.cancel(true);
						addressTask = null;
					}
				}

				if (addressTask == null) {
					addressTask = new AddressLookupTask();
					addressTask.context = context;
					// now start reverse-geocoding
					if (fixLocation != null && !fixLocation.getProvider().equals("none")) {
						try {
							// An IllegalStateException from execute is logged and dropped, leaving
							// addressTask set.
							addressTask.execute(new LookupRequest(fixLocation, 200, addressCallback));
						} catch (IllegalStateException e) {
							Log.d(logTag, "Try to execute existing task endAD");
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on the main thread and only while registered, that is after enableTracking(false); it
	 * uses the end location of the pair and its speed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LocationPair pair) {
		onLocationUpdate(pair.end.getSpeed(), pair.end);
		EventBus.getDefault().post(new Vector3(averageSpeed, maxSpeed, averageMovingSpeed));
		EventBus.getDefault().post(new TripStatusHolder(currentTrip));
	}

	/**
	 * Adds speed times the seconds since lastMaxTime to a weighted mean. Example: 4 s at 5 gives
	 * sum 20 over weight 4; another 2 s at 10 adds 20 and 2, so averageSpeed is 40/6, about 6.67.
	 */
	private void updateAverageSpeed(float currentSpeed, long time) {

		float deltaTime = (time - lastMaxTime) / 1000.0f;

		maxSum += currentSpeed * deltaTime;
		maxWeight += deltaTime;

		averageSpeed = (float) ((maxSum) / (maxWeight));
		lastMaxTime = time;
	}

	/**
	 * After the first stop, maxSpeed is distance over seconds since movingStartTime, capped at
	 * averageSpeed with distance scaled to match. Example: distance 300 over 20 s gives 15; with
	 * averageSpeed 12 it becomes 12 and distance 240. Before any stop maxSpeed copies
	 * averageSpeed.
	 */
	private void updateMaxSpeed(long time) {
		if (wasStopped) {
			maxSpeed = distance / (float) ((time - movingStartTime) / 1000.0f);
			if (averageSpeed < maxSpeed) {
				distance = averageSpeed * (float) ((time - movingStartTime) / 1000.0f);
				maxSpeed = averageSpeed;
			}

		} else {
			maxSpeed = averageSpeed;
		}
		lastMaxStamp = time;
	}

	/**
	 * Compares the stored end times of the week and month trips with the current week and month.
	 */
	private void resetPeriodTrips() {
		long curTime = System.currentTimeMillis();
		boolean sameWeek = isSameWeek(weekTrip.getEndTime());
		boolean sameMonth = isSameMonth(monthTrip.getEndTime());
		isSameYear(curTime);

		if (!sameWeek) {
			weekTrip.reset();
		}
		if (!sameMonth) {
			monthTrip.reset();
		}
	}

	/**
	 * Same weighting as updateAverageSpeed but with its own accumulators and lastAvgTime; it also
	 * runs on stationary fixes.
	 */
	private void updateAverageMovingSpeed(float currentSpeed, long time) {

		float deltaTime = (time - lastAvgTime) / 1000.0f;

		avgSum += currentSpeed * deltaTime;
		avgWeight += deltaTime;

		averageMovingSpeed = (float) ((avgSum) / (avgWeight));
		lastAvgTime = time;
	}

	/**
	 * Restarts the moving average with the current speed at weight 1. Example: speed 8, then 2 s
	 * at 4, gives (8 + 8) / 3, about 5.33. A LocationPlaceholder event triggers it.
	 */
	public void resetAverages() {
		lastAvgTime = System.currentTimeMillis();
		avgSum = currentSpeed;
		avgWeight = 1;
		averageMovingSpeed = currentSpeed;

	}

	public void cancelAddressLookup() {
		synchronized (addressLock) {
			if (addressTask != null) {
				addressTask.cancel(true);
				addressTask = null;
			}
		}
	}

	/**
	 * Ignores states other than finished or failed. On success it formats the first address;
	 * otherwise the error message is wrapped with UtilityHelpers.wrapText at 20. Either way
	 * addressTask is cleared so the next stop can start a new lookup.
	 */
	AddressLookupTask.LookupListener addressCallback = new AddressLookupTask.LookupListener() {

		@Override
		public void onAddressResult(AddressLookupTask task, int kind, int state, int err_code, List<Address> addresses, String error_message) {

			if (state != AddressLookupTask.STATE_FINISHED && state != AddressLookupTask.STATE_FAILED) {
				return;
			}

			if (addresses != null && addresses.size() > 0) {
				Address a = addresses.get(0);
				address = TripStatus.formatAddress(a);
				addressError = null;
				synchronized (addressLock) {
					addressTask = null;
				}
			} else {
				addressError = error_message;
				address = null;
				if (error_message != null) {
					addressError = UtilityHelpers.wrapText(error_message, 20);
				}
				synchronized (addressLock) {
					addressTask = null;
				}
			}

			// Writes the address and error into every trip, finished ones included.
			synchronized (statusList) {
				for (TripStatus trip : statusList) {
					trip.setEndAddress(address);
					trip.endAddressError = addressError;
				}
			}
		}

	};

	// ================= CONTROL VIEWS AND MENUS ==================

	public void restoreMenuPrefs() {
		// Both menu views must already exist, or setCurrentTool is called on null.
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			int t1 = prefs.getInt("PREF_CURR_TRIP_METER_1", 0);
			menuView1.setCurrentTool(t1);
			int t2 = prefs.getInt("PREF_CURR_TRIP_METER_2", 0);
			menuView2.setCurrentTool(t2);
		}
	}

	@Override
	public void onToolChange(ToolScroller toolview, int toolIndex) {
		if (toolview != null && toolview == menuView1) {
			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("PREF_CURR_TRIP_METER_1", toolIndex);
				editor.commit();
			}
		}

		if (toolview == menuView2) {
			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("PREF_CURR_TRIP_METER_2", toolIndex);
				editor.commit();
			}
		}
	}

	@Override
	public void onToolLeave(ToolScroller toolview, int toolIndex) {
	}

	/**
	 * Builds the first pager with the main view and any custom views, gives each its page position
	 * among the children, then restores the stored page. Preferences come from this.context, not
	 * the context argument.
	 */
	public View createMenuView1(Context context, int width, int height, int smallWidth, int smallHeight) {
		menuView1 = new ToolScroller(context);
		if (menuView1 != null) {
			menuView1.setOrientation(LinearLayout.HORIZONTAL);
			addMainAndCustomViews(context, menuView1, 100);
			int toolsCount = menuView1.getChildCount();
			int index = 0;

			if (mainTripView != null) {
				mainTripView.setPageInfo(toolsCount, index++);
			}
			if (custom1View != null) {
				custom1View.setPageInfo(toolsCount, index++);
			}
			if (custom2View != null) {
				custom2View.setPageInfo(toolsCount, index++);
			}
			if (custom3View != null) {
				custom3View.setPageInfo(toolsCount, index++);
			}
			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this.context);
			if (prefs != null) {
				int selectedTool = prefs.getInt("PREF_CURR_TRIP_METER_1", 0);
				menuView1.setCurrentTool(selectedTool);
			}
			return menuView1;
		} else {
			return null;
		}
	}

	/**
	 * Builds the second pager with today, yesterday, week, month and total at ids 200 to 204 and
	 * page positions 0 to 4, then restores PREF_CURR_TRIP_METER_2.
	 */
	public View createMenuView2(Context context, int width, int height, int smallWidth, int smallHeight) {
		menuView2 = new ToolScroller(context);
		if (menuView2 != null) {
			menuView2.setOrientation(LinearLayout.HORIZONTAL);

			int mid = 200;
			todayView = new TripStatusView(context);
			if (todayView != null) {
				todayView.setId(mid++);
				todayView.setTripStatus(todayTrip, 1);
				menuView2.addView(todayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				todayView.setLongPressAction(2);
			}
			yesterdayView = new TripStatusView(context);
			if (yesterdayView != null) {
				yesterdayView.setId(mid++);
				yesterdayView.setTripStatus(yesterdayTrip, 2);
				menuView2.addView(yesterdayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				yesterdayView.setLongPressAction(2);
			}
			weekView = new TripStatusView(context);
			if (weekView != null) {
				weekView.setId(mid++);
				weekView.setTripStatus(weekTrip, 3);
				menuView2.addView(weekView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				weekView.setLongPressAction(2);
			}

			monthView = new TripStatusView(context);
			if (monthView != null) {
				monthView.setId(mid++);
				monthView.setTripStatus(monthTrip, 4);
				menuView2.addView(monthView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				monthView.setLongPressAction(2);
			}

			totalView = new TripStatusView(context);
			if (totalView != null) {
				totalView.setId(mid++);
				totalView.setTripStatus(totalTrip, 5);
				menuView2.addView(totalView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				totalView.setLongPressAction(2);
			}
			int toolsCount = menuView2.getChildCount();
			int index = 0;

			if (todayView != null) {
				todayView.setPageInfo(toolsCount, index++);
			}
			if (yesterdayView != null) {
				yesterdayView.setPageInfo(toolsCount, index++);
			}
			if (weekView != null) {
				weekView.setPageInfo(toolsCount, index++);
			}
			if (monthView != null) {
				monthView.setPageInfo(toolsCount, index++);
			}
			if (totalView != null) {
				totalView.setPageInfo(toolsCount, index++);
			}

			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this.context);
			if (prefs != null) {
				int selectedTool = prefs.getInt("PREF_CURR_TRIP_METER_2", 0);
				menuView2.setCurrentTool(selectedTool);
			}

			return menuView2;
		} else {
			return null;
		}
	}

	/**
	 * Applies the sizes and the clock mode known at this moment; reload reapplies the mode later.
	 */
	public View createSpeedView(Context context, int width, int height, int smallWidth, int smallHeight) {
		speedView = new ClockWidget(context);
		if (speedView != null) {
			speedView.initSize(width, height, smallWidth, smallHeight);
			speedView.set24HourMode(use24Clock);
			speedView.loadPreferences();
		}
		return speedView;
	}

	public void pauseDisplay() {
	}

	public ClockWidget getSpeedView() {
		return speedView;
	}

	public TripStatus getCurrentTrip() {
		return currentTrip;
	}

	/**
	 * Uses the same indices as the setTripStatus calls; 6 to 8 return null when custom trips are
	 * disabled, and anything outside 0 to 8 returns null.
	 */
	public TripStatus getTripByIndex(int i) {
		switch (i) {
			case 0:
				return currentTrip;
			case 1:
				return todayTrip;
			case 2:
				return yesterdayTrip;
			case 3:
				return weekTrip;
			case 4:
				return monthTrip;
			case 5:
				return totalTrip;
			case 6:
				return custom1Trip;
			case 7:
				return custom2Trip;
			case 8:
				return custom3Trip;
		}
		return null;
	}

	public TripStatus getTodayTrip() {
		return todayTrip;
	}

	public TripStatusView getMonthView() {
		return monthView;
	}

	public View getMainTripView() {
		return mainTripView;
	}

	public TripStatusView getCustom1View() {
		return custom1View;
	}

	public TripStatusView getCustom2View() {
		return custom2View;
	}

	public TripStatusView getCustom3View() {
		return custom3View;
	}

	public ToolScroller getMenuView1() {
		return menuView1;
	}

	public ToolScroller getMenuView2() {
		return menuView2;
	}

	public TripStatusView getTodayView() {
		return todayView;
	}

	public TripStatusView getTotalView() {
		return totalView;
	}

	public TripStatusView getWeekView() {
		return weekView;
	}

	public TripStatusView getYesterdayView() {
		return yesterdayView;
	}

	/**
	 * Rereads clock mode, max-speed saving, slow-speed threshold, week start and track recording,
	 * zeroes every trip's max speed when saving was switched off, and has each view reload its own
	 * preferences under viewLock.
	 */
	@Override
	public void reload() {
		super.reload();
		boolean oldSaveMaxSpeed = saveMaxSpeed;
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);

		if (prefs != null) {
			use24Clock = prefs.getBoolean("PREF_24_CLOCK", false);
			saveMaxSpeed = prefs.getBoolean("PREF_SAVE_MAX_SPEED", true);
			slowSpeedEnabled = prefs.getBoolean("PREF_SLOW_SPEED", false);
			if (slowSpeedEnabled) {
				movingSpeedThreshold = 0.28f;
			} else {
				movingSpeedThreshold = 1.4f;
			}
			// The week start is stored as text; parseInt throws NumberFormatException on a value
			// that is not a number.
			weekStartDay = Integer.parseInt(prefs.getString("PREF_WEEKBEGIN", "" + Calendar.MONDAY));
		}

		SharedPreferences prefs1 = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs1 != null) {
			trackRecording = prefs1.getBoolean("PREF_RECORD_TRACK", false);
		}

		// clear current max speeds if this option has been turned off
		if (oldSaveMaxSpeed != saveMaxSpeed) {
			if (!saveMaxSpeed) {

				if (currentTrip != null) {
					currentTrip.setMaxSpeed(0);
				}
				if (todayTrip != null) {
					todayTrip.setMaxSpeed(0);
				}

				if (yesterdayTrip != null) {
					yesterdayTrip.setMaxSpeed(0);
				}

				if (weekTrip != null) {
					weekTrip.setMaxSpeed(0);
				}

				if (monthTrip != null) {
					monthTrip.setMaxSpeed(0);
				}

				if (totalTrip != null) {
					totalTrip.setMaxSpeed(0);
				}
				// CUSTOM
				if (custom1Trip != null) {
					custom1Trip.setMaxSpeed(0);
				}
				if (custom2Trip != null) {
					custom2Trip.setMaxSpeed(0);
				}
				if (custom3Trip != null) {
					custom3Trip.setMaxSpeed(0);
				}

			}
		}

		synchronized (viewLock) {
			if (mainTripView != null) {
				mainTripView.loadPreferences();
				mainTripView.setRecording(trackRecording);
			}
			if (todayView != null) {
				todayView.loadPreferences();
			}
			if (yesterdayView != null) {
				yesterdayView.loadPreferences();
			}
			if (weekView != null) {
				weekView.loadPreferences();
			}
			if (monthView != null) {
				monthView.loadPreferences();
			}
			if (totalView != null) {
				totalView.loadPreferences();
			}
			// CUSTOM
			if (custom1View != null) {
				custom1View.loadPreferences();
			}
			if (custom2View != null) {
				custom2View.loadPreferences();
			}
			if (custom3View != null) {
				custom3View.loadPreferences();
			}
			if (speedView != null) {
				speedView.set24HourMode(use24Clock);
				speedView.loadPreferences();
			}
		}

	}

	public boolean hasMainTripView() {
		return mainTripView != null;
	}

	@Override
	public boolean onAction(ControlView v, int viewId, int evtX, int evtY, int functionId) {
		return false;
	}

	/**
	 * Pauses fix handling and writes the trips out.
	 */
	public void onStart() {
		enableTracking(true);
	}

	/**
	 * Reloads trips and resumes events, then clears the current trip and redraws both pagers.
	 */
	public void onStop() {
		enableTracking(false);
		currentTrip.reset();
		synchronized (viewLock) {
			if (menuView1 != null) {
				menuView1.invalidate();
			}

			if (menuView2 != null) {
				menuView2.invalidate();
			}
		}
	}

	public void onDisplayPause() {
		pauseDisplay();
	}

	@Override
	public void onDelete() {
	}

	/**
	 * Opens the save dialog for the selected trip, titled with saveTitle and the trip name.
	 */
	@Override
	public void onRename() {
		Log.d(logTag, "onSaveReset");
		if (tripSaveDialog == null) {
			tripSaveDialog = new TripDialogs(this.hostActivity, this);
		}
		if (tripSaveDialog != null) {
			TripStatus trip = getTripByIndex(selectedTripIndex);
			if (trip != null) {
				tripSaveDialog.showSaveDialog(trip, saveTitle + " " + trip.getName(), this.hostActivity);
			}
		}
	}

	/**
	 * Resets the selected trip and shows a toast. Example: trip "today" with the default format
	 * shows Trip Meter "today" was reset.
	 */
	@Override
	public void onSave() {
		Log.d(logTag, "onReset");
		TripStatus trip = getTripByIndex(selectedTripIndex);
		boolean reseted = false;
		String name = null;
		if (trip != null) {
			trip.reset();
			name = trip.getName();
			reseted = true;
		}
		if (reseted && name != null) {
			String tm = String.format(resetToastFormat, name);
			Toast.makeText(this.hostActivity, tm, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Passes whatever getTripByIndex returns, null included, to the set dialog.
	 */
	@Override
	public void onReset() {
		Log.d(logTag, "onSet");
		if (tripSaveDialog == null) {
			tripSaveDialog = new TripDialogs(this.hostActivity, this);
		}
		if (tripSaveDialog != null) {
			TripStatus trip = getTripByIndex(selectedTripIndex);
			tripSaveDialog.showSetDialog(trip, context);
		}
	}

	@Override
	public void onSend() {
		Log.d(logTag, "onOpen");
		this.hostActivity.refreshControls();
	}

	@Override
	public void onSetDistance() {
		Log.d(logTag, "onSend");
	}

	/**
	 * Each call counts as one elapsed second for the trips. After redrawing the clock it consumes
	 * a reset request, refreshes max speed, rolls the day and period trips, adds time to running
	 * trips and redraws the pagers when something changed.
	 */
	public void onTick() {
		long time = System.currentTimeMillis();

		View v = speedView;
		if (v != null) {
			v.invalidate();
		}

		// While trips are being written, only the clock is redrawn.
		if (restoring) {
			return;
		}

		if (resetRequested) {
			resetRequested = false;
			enableTracking(false);
		}

		// Max speed is recomputed at most once per second, only while moving with some distance.
		if (distance > 0 && time - lastMaxStamp > 1000 && moving) {
			if (movingStartTime > 0) {
				updateMaxSpeed(time);
			}
		}

		boolean isYesterday = false;

		long today = todayTrip.getBeginTime();
		Calendar calNow = Calendar.getInstance();
		Calendar calToday = Calendar.getInstance();
		if (weekStartDay != Calendar.MONDAY) {
			calNow.setFirstDayOfWeek(weekStartDay);
			calToday.setFirstDayOfWeek(weekStartDay);
		}

		calToday.setTimeInMillis(today);

		synchronized (statusList) {
			// Example: today began at 23:50 and a tick arrives at 00:05 the next day, so the day
			// differs and today is copied into yesterday and cleared.
			if (today != -1 && !isSameDay(calNow, calToday)) {
				isYesterday = true;
				yesterdayTrip.reset();
				yesterdayTrip.copyFrom(todayTrip);
				// Name and finished state are set after the copy so they hold whatever copyFrom
				// brought over.
				yesterdayTrip.setName(yesterdayLabel);
				yesterdayTrip.finish();
				todayTrip.reset();

				// check for other trips to reset

				boolean weekReset = !isSameWeekCalendars(calNow, calToday);
				boolean monthReset = !isSameMonthCalendars(calNow, calToday);
				boolean yearReset = !isSameYearCalendars(calNow, calToday);

				for (TripStatus trip : statusList) {
					// skip finished trips
					if (trip.isFinished()) {
						continue;
					}
					if (trip.getReset() == TripStatus.statusStarted && weekReset) {
						trip.reset();
					} else if (trip.getReset() == TripStatus.statusFinished && monthReset) {
						trip.reset();
					} else if (trip.getReset() == TripStatus.statusStopped && yearReset) {
						trip.reset();
					}
				}
			}

			// Time is added only once moving has been seen and only to trips whose timer has
			// begun.
			if (moving) {
				for (TripStatus trip : statusList) {
					// skip finished trips and trips with non-started timer
					if (trip.isFinished() || trip.getBeginTime() == -1) {
						continue;
					}

					long passedMillis = trip.getTotalTime();
					trip.setTotalTime(passedMillis + 1000);
					if (movingNow) {
						trip.setMovingTime(trip.getMovingTime() + 1000);
						trip.setEndTime(time);
						// Address time restarts while moving and grows by a second per tick while
						// stopped.
						trip.setAddressTime(0);
					} else {
						trip.setAddressTime(trip.getAddressTime() + 1000);
					}

					if (trip.isTrackable()) {

						// passedMillis / 1000 is whole seconds before this tick. Example: 2500 m
						// after 250 000 ms gives 10, then capped at the trip's max speed.
						double avgSpeed = trip.getTotalDistance() / (passedMillis / 1000);
						double maxSpeed = trip.getMaxSpeed();
						if (avgSpeed > maxSpeed) {
							avgSpeed = maxSpeed;
						}

						trip.setAverageSpeed(avgSpeed);
					}
				}
				// Set on every moving tick so both pagers redraw each second while moving.
				isYesterday = true;
			}
		}

		synchronized (viewLock) {
			if (infoView != null) {
				infoView.invalidate();
			}

			if (menuView1 != null && isYesterday) {
				menuView1.invalidate();
			}
			if (menuView2 != null && isYesterday) {
				menuView2.invalidate();
			}
		}
	}

	/**
	 * Checks to see if the two calendars represent dates in the same week. Warning: this is not the same as two dates exactly 7*24 hours apart!
	 *
	 * @param cal1
	 *            first calendar
	 * @param cal2
	 *            second calendar
	 */
	private boolean isSameWeekCalendars(Calendar cal1, Calendar cal2) {
		// The first days of both weeks are compared, so two days in one calendar week across New
		// Year count as the same week. The first day of week is set on the passed calendars
		// themselves.
		if (weekStartDay != Calendar.MONDAY) {
			cal1.setFirstDayOfWeek(weekStartDay);
			cal2.setFirstDayOfWeek(weekStartDay);
		}
		return Utils.weekBegin(cal1) == Utils.weekBegin(cal2);
	}

	/**
	 * Checks to see if the two calendars represent dates in the same year.
	 *
	 * @param cal1
	 *            first calendar
	 * @param cal2
	 *            second calendar
	 */
	private boolean isSameYearCalendars(Calendar cal1, Calendar cal2) {
		if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks to see if the two dates are in the same month
	 *
	 * @param cal1
	 *            first date
	 * @param cal2
	 *            second date
	 * @return true if they are in same month
	 */
	private boolean isSameMonthCalendars(Calendar cal1, Calendar cal2) {
		if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks to see if the date in milliseconds is in the same current week
	 *
	 * @param date
	 *            date in milliseconds
	 * @return true if dates are in same week
	 */
	private boolean isSameWeek(long date) {
		// cal1 holds the current time, so the check is against the present week.
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(date);
		// The same rule applies here, measured against the current time.
		return isSameWeekCalendars(cal1, cal2);
	}

	/**
	 * Checks to see if the date in milliseconds is in the same current month
	 *
	 * @param date
	 *            date in milliseconds
	 * @return true if dates are in same month
	 */
	private boolean isSameMonth(long date) {
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(date);
		if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks to see if the date in milliseconds is in the same current year
	 *
	 * @param date
	 *            date in milliseconds
	 * @return true if dates are in same year
	 */
	private boolean isSameYear(long date) {
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(date);
		if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks to see if the two dates are in the same day.
	 *
	 * @param cal1
	 *            first date
	 * @param cal2
	 *            second date
	 * @return true if they are in same day
	 */
	private boolean isSameDay(Calendar cal1, Calendar cal2) {
		// Checking the year as well keeps equal day numbers of different years apart, such as 1
		// January of two years.
		if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs on the main thread; restarts only the moving average.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LocationPlaceholder lp) {
		resetAverages();
	}

}
