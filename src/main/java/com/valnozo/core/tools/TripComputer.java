/*
 * Keeps a set of trip meters as TripStatus records (current trip, today, yesterday, week, month
 * and total, plus three custom meters when isAdd holds) and shows them in two horizontal
 * ToolScroller panels. Location fixes arrive as LocationChangedEvent and go to setSpeed, which
 * decides whether the vehicle is moving and stamps begin and end points through
 * updateStatusMovement. setSpeed then adds the displacement to each unfinished status and updates
 * three running speed averages before the averages and the current status are posted back on the
 * EventBus. oneSecUpdate advances the time counters, moves today into yesterday when the date
 * changes, and clears week, month and year meters when their period ends. setPause saves the
 * statuses to the profile preferences and reloads them, and it registers and unregisters the bus
 * subscription. statusArray is the shared list that every update loop walks under its own monitor,
 * and viewAccess guards most view-field updates.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.UlysseMainActivity;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.location.ResetSplitAverageEvent;
import com.valnozo.core.location.TripStatusEvent;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.TrackDialogManager;
import com.valnozo.core.tracks.TrackDialogReceiver;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.core.views.DateClockView;
import com.valnozo.core.views.DateView;
import com.valnozo.core.views.TimeView;
import com.valnozo.core.views.TripStatView;
import com.valnozo.lib.AddressDetector;
import com.valnozo.lib.AddressLookupTask;
import com.valnozo.lib.LookupRequest;
import com.valnozo.lib.ToolScroller;
import com.valnozo.lib.UlysseTool;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;
import com.valnozo.toolcore.events.AverageSpeedEvent;
import com.valnozo.toolcore.events.LocationChangedEvent;
import com.valnozo.toolcore.location.GpsLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as a pluggable tool. UlysseToolView actions report which meter was long-pressed,
 * ToolScroller callbacks persist the page that is showing, and the TrackDialogReceiver role lets a
 * TrackDialogManager call back after save and set dialogs.
 */
public class TripComputer extends UlysseTool implements UlysseToolView.OnActionListener,
        ToolScroller.OnToolChangeListener, TrackDialogReceiver
{
    private static String TAG = TripComputer.class.getSimpleName();

    /**
     * Written as the first int of the parcel built by getAveragCalcParameters, so a reader can
     * check the layout of the fields that follow it.
     */
    public static final int CALC_PARAM_VERSION = 1; // version of calculation parameters

    /**
     * Registered with the application's component list in setComponentInfo, together with the
     * location permissions below.
     */
    private static final String COMPONENT_NAME = "Trip Computer";
    private static final int COMPONENT_CATEGORY = 0;

    /**
     * A fix counts as moving only when its speed is strictly above this value. The field is
     * static, so it is shared by every instance, and onUpdatePreferences sets it to 0.28 when
     * PREF_SLOW_SPEED is on and to 1.4 otherwise.
     */
    public static float mMoveDetectionSpeed = 1.4f;

    /**
     * Preference key prefixes. saveAsPref and restoreFromPref use them as they are, saveMeterData
     * adds "_body", and resetMeters walks them in a named preferences file.
     */
    public static final String keyNow = "current";
    public static final String keyToday = "today";
    public static final String keyYesterday = "yesterday";
    public static final String keyWeek = "week";
    public static final String keyMonth = "month";
    public static final String keyYear = "year";
    public static final String keyRefuel = "refuel";
    public static final String keyTotal = "total";
    public static final String keyService = "service";
    public static final String keyCustom1 = "cust1";
    public static final String keyCustom2 = "cust2";
    public static final String keyCustom3 = "cust3";

    /**
     * Defaults only. initStrings overwrites these static labels from the resources of the instance
     * most recently constructed.
     */
    static String strNow = "trip";
    static String strToday = "today";
    static String strYesterday = "yesterday";
    static String strWeek = "week";
    static String strLastWeek = "last week";
    static String strMonth = "month";
    static String strLastMonth = "last month";
    static String strYear = "year";
    static String strLastYear = "last year";
    static String strRefuel = "refuel";
    static String strTotal = "total";
    static String strCustom1 = "cust. 1";
    static String strCustom2 = "cust. 2";
    static String strCustom3 = "cust. 3";

    /**
     * Meter identifiers passed to TripStatView.setStatus and mapped back to a status by
     * getTripStatus. currTripStatNum holds one of them after a long click.
     */
    public static final int VIEW_CURRENT = 0;
    public static final int VIEW_TODAY = 1;
    public static final int VIEW_YESTODAY = 2;
    public static final int VIEW_WEEK = 3;
    public static final int VIEW_MONTH = 4;
    public static final int VIEW_TOTAL = 5;
    public static final int VIEW_USER1 = 6;
    public static final int VIEW_USER2 = 7;
    public static final int VIEW_USER3 = 8;


    /**
     * Static, so it is shared by every instance. onUpdatePreferences reads it from the global
     * PREF_RECORD_TRACK setting and recordTrack overwrites it; while it is true, each moving fix
     * goes to TrackStore.
     */
    private static boolean isRecordTrack = false;

    private static AddressLookupTask cacheKeeper = new AddressLookupTask();

    Context mContext = null;

    /**
     * lastOdometer, currTripStopTime and todayTripTime. currTripStopTime grows by the fix-time gap
     * whenever setSpeed treats a fix as standing still.
     */
    double lastOdometer = 0;                // Value of odometer
    long currTripStopTime = 0;			    // trip stop time in msec
    long todayTripTime = 0;				    // dayly active time of vehicle

    /**
     * Trip distance used by calcSpeedAverage. setSpeed adds every counted displacement in metres,
     * and once the averages branch it is rescaled to the total average times elapsed seconds.
     */
    float currDistance = 0;     		// trip distance since restart or application run
    float todayDistance = 0;			// dayly activity distance of vehicle
    float yestodayDistance = 0;
    float refuelDistance = 0;			// refuel distance

    /**
     * Reference fix for the next displacement. After the first fix it is replaced on every later
     * fix, whether or not that fix's distance was counted.
     */
    Location lastLocation = null;       // last used location for distance counting
    Location lastMovingLocation = null; // last moving location

    float absDistance = 0;				// odometer displacement

    /**
     * When false, setPause neither saves nor reloads any status, so the meters live only in
     * memory.
     */
    private boolean persistant = true;

    // Resource strings from resources
    String strSaveReset = "Save";
    String strTouchUser = "LongPress for Menu";
    /**
     * Format string for the reset toast; %1$s receives the status name in onReset.
     */
    String strResetToast = "Trip Meter \"%1$s\" was reset";

    /**
     * Set from Utils.isPro. It decides whether the three custom statuses and views exist, whether
     * address lookups run, and which save in saveData passes true.
     */
    private boolean isAdd = false;

    // Trip meter panels
    TripStatView	mCurrTripView = null;

    /**
     * Created only when isAdd holds; otherwise these stay null and every null-checked loop over
     * views skips them.
     */
    TripStatView	mUserView1 = null;
    TripStatView	mUserView2 = null;
    TripStatView	mUserView3 = null;

    /**
     * Top panel holding the current-trip view and the custom views. Its visible page is stored
     * under PREF_CURR_TRIP_METER_1.
     */
    ToolScroller	mScrollView1 = null;

    /**
     * Lock for view-field changes and invalidations in attachTripView, onUpdatePreferences,
     * onProfileChanged, oneSecUpdate and setSpeed.
     */
    private Object viewAccess = new Object();

    TimeView		mTimeView = null;
    DateClockView	mClockView = null;
    DateView		mDateView = null;

    /**
     * Lower panel holding the today, yesterday, week, month and total views. Its visible page is
     * stored under PREF_CURR_TRIP_METER_2.
     */
    ToolScroller	mScrollView2 = null;

    TripStatView	mTodayView = null;
    TripStatView	mYesterdayView = null;
    TripStatView	mWeekView = null;
    TripStatView	mMonthView = null;
    TripStatView	mTotalView = null;

    AddressDetector add = null;

    /**
     * Time-weighted mean of speed over fixes counted as movement, built by calcMovingSpeedAverage
     * and zeroed when setPause resumes.
     */
    public	float averageTripSpeed = 0;
    /**
     * Distance over elapsed time since the trip began once the averages have branched, capped by
     * averageTripSpeed; before branching it simply equals averageTripSpeed.
     */
    public	float averageTripTotalSpeed = 0;
    /**
     * Like averageTripSpeed but fed by calcSplitSpeedAverage, which includes stationary fixes, and
     * it can be restarted by resetSplitAverage.
     */
    public	float averageSplitSpeed = 0;
    public	float averageDaySpeed = 0;

    private float cumulativeDistance = 0.0f;
    /**
     * Split accumulator: the time of the last sample, the seconds summed, and the speed times
     * seconds area. The average is the area divided by the seconds; for example 10 for 2 s then 20
     * for 3 s gives (20 + 60) / 5 = 16.
     */
    private long lastSplitMovingTime = 0L;
    private float totalSplitMovingTime = 0.0f;
    private double totalSplitDeltaSpeed = 0.0;
    /**
     * Trip accumulator that works like the split one. setSpeed moves lastMovingTime to the current
     * time on stationary fixes, so standing still adds no seconds to the trip average.
     */
    private long lastMovingTime = 0;
    private float totalMovingTime = 0.0f;
    private double totalDeltaSpeed = 0.0;
    /**
     * oneSecUpdate recomputes the total average only when more than 1000 ms have passed since this
     * time.
     */
    private long lastSpeedAverageTime = 0;

    public boolean useAlternaiveAverageCalculation = false;
    /**
     * Set in setSpeed on the first fix at or below the move threshold after a trip has begun. No
     * method in this class sets it back to false.
     */
    boolean averageBranched = false;  // flag means that average speed calculation permanently vary from distance/time calculation

    /**
     * Pending end-address lookup, guarded by accessEndAD. It is cleared when a result arrives,
     * when the task is cancelled, and by stopEndAddressUpdate.
     */
    private AddressLookupTask endAD = null;

    private Object accessEndAD = new Object();

    /**
     * Set by updateEndAddress when the location it gets is missing or has provider "none", so no
     * lookup could be started.
     */
    private boolean waitEndLocation = false;

    /**
     * Last end address, or the error text, from the lookup. The callback copies both into every
     * status.
     */
    private String endAddress = null;
    private String endAddressError = null;

    private static final int END_ADDRESS		= 1;

    /**
     * Request id handed to LookupRequest for end-address lookups.
     */
    private static final int MSG_END_ADDERSS	= 200;

    /**
     * Result callback for end-address lookups. Only a callback with state 2 is handled; any other
     * state leaves all fields unchanged.
     */
    AddressLookupTask.LookupListener onEndAddressListener = new AddressLookupTask.LookupListener()
    {
        @Override
        public void onAddressResult(AddressLookupTask sender, int id, int state, int type, List<Address> addList, String msg) {
            if (state == 2) {
                // The first Address of a non-empty list is formatted by TripStatus.makeAddress and
                // clears any earlier error.
                if (addList != null && addList.size() > 0) {
                    Address addr = addList.get(0);
                    endAddress = TripStatus.makeAddress(addr);
                    endAddressError = null;
                    synchronized (accessEndAD) {
                        endAD = null;
                    }
                } else {
                    endAddressError = msg;
                    endAddress = null;
                    // An empty or null list turns the message into the error, wrapped by
                    // Utils.convert2Multiline at a width of 20. Both branches drop endAD so the
                    // next updateEndAddress starts a new task.
                    if (msg != null) {
                        endAddressError = Utils.convert2Multiline(msg, 20);
                    }
                    synchronized (accessEndAD) {
                        endAD = null;
                    }
                }
                // Runs under the statusArray lock, so the copy cannot interleave with setSpeed or
                // oneSecUpdate walking the same list.
                synchronized (statusArray) {
                    for (TripStatus status : statusArray) {
                        status.setEndAddress(endAddress);
                        status.endAddressError = endAddressError;
                    }
                }
            }
        }

    };

    /**
     * Last location passed to updateEndAddress.
     */
    Location endLocation = null;

    /**
     * Posted once per instance, on the first moving fix seen while track recording is on; the
     * field carries no data.
     */
    public static class CheckRecordingEvent {
        public int dummy = 0;
    }

    /**
     * True from a pause until the following resume. While it is set, oneSecUpdate only redraws the
     * clock, so no counter ticks while data is being saved or reloaded.
     */
    private boolean freeze = false;

    /**
     * Zero-length array used only as the monitor for saveMeterData.
     */
    private int[] saveAccess = new int[0];
    /**
     * Scratch copies filled by saveMeterData, so the CSV text is built from snapshots and not from
     * the live statuses.
     */
    TripStatus curr = new TripStatus("");
    TripStatus day = new TripStatus("");
    TripStatus yes = new TripStatus("");
    TripStatus week = new TripStatus("");
    TripStatus mon = new TripStatus("");
    TripStatus tot = new TripStatus("");
    TripStatus u1 = new TripStatus("");
    TripStatus u2 = new TripStatus("");
    TripStatus u3 = new TripStatus("");

    /**
     * Every status built by initStatuses, in creation order: current, today, yesterday, week,
     * month, total, then the custom meters. The update loops and the address callback lock on this
     * list before walking it.
     */
    private ArrayList<TripStatus> statusArray = new ArrayList<TripStatus>();

    TripStatus currentStatus = null;
    TripStatus dayStatus = null;
    TripStatus yesterdayStatus = null;
    TripStatus weekStatus = null;
    TripStatus monthStatus = null;
    TripStatus totalStatus = null;
    /**
     * These remain null when isAdd is false.
     */
    TripStatus userStatus1 = null;
    TripStatus userStatus2 = null;
    TripStatus userStatus3 = null;

    boolean use24 = true;

    boolean useSlowSpeed = false;

    /**
     * When false, setSpeed does not raise maxima, and onUpdatePreferences zeroes every stored
     * maximum at the moment the setting is switched off.
     */
    boolean saveMaxSpeed = true;

    /**
     * A Calendar day constant read from PREF_WEEKBEGIN, where the default "2" equals
     * Calendar.MONDAY. When it is MONDAY the calendars keep the first day of week from their
     * locale.
     */
    int	mFirstWeekday = 0;


    /**
     * Set by refresh(). The next oneSecUpdate of any unfrozen instance clears it and calls
     * setPause(false) to reload statuses from preferences.
     */
    private static boolean mRefreshStatuses = false;

    /**
     * The VIEW_ value of the last long-pressed meter. The initial -1 maps to no status in
     * getTripStatus.
     */
    private int currTripStatNum = -1;

    /**
     * Created on first use by onSet or onSaveReset, with mAppContext as its host.
     */
    private TrackDialogManager dialogManager = null;

    /**
     * Must be set through setApplicationContext before onOpen, onSet, onReset or onSaveReset run,
     * since they use it directly.
     */
    private UlysseMainActivity mAppContext = null;

    /**
     * Passed with descriptions to the component registration in setComponentInfo; both arrays hold
     * the same two strings.
     */
    private static final String [] permissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION" };

    private static final String [] descriptions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION" };

    CharSequence textDialogTitle = null;

    private boolean nightMode = false;

    /**
     * Same as the two-argument form with persistence enabled.
     */
    public TripComputer(Context context) {
        super(context);
        init(context, true);
    }

    /**
     * persistant false keeps setPause from touching preferences.
     */
    public TripComputer(Context context, boolean persistant) {
        super(context);
        init(context, persistant);
    }

    /**
     * The order matters: isAdd and the resource labels must be known before initStatuses, because
     * the first decides whether custom statuses exist and the second names every status.
     */
    private void init(Context context, boolean persistant) {
        mContext = context;

        setComponentInfo(mContext);

        add = new AddressDetector(context);

        // Capability flags inherited from UlysseTool; usesOneSecUpdate asks the host to call
        // oneSecUpdate every second.
        usesLocation = true;
        usesHeading = true;
        usesDeviceOrientation = true;
        usesOneSecUpdate = true;
        hasCarMode = true;

        this.persistant = persistant;

        Resources res = mContext.getResources();

        isAdd = Utils.isPro(mContext, Utils.speedoProPattern);

        initStrings(res);

        initStatuses();
    }

    /**
     * Replaces the static default labels, so the labels follow the current resources' language.
     */
    private void initStrings(Resources res) {
        strNow = res.getString(R.string.now);
        strToday = res.getString(R.string.today);
        strYesterday = res.getString(R.string.yesterday);
        strWeek = res.getString(R.string.week);
        strLastWeek = res.getString(R.string.last_week);
        strMonth = res.getString(R.string.month);
        strLastMonth = res.getString(R.string.last_month);
        strYear = res.getString(R.string.year);
        strLastYear = res.getString(R.string.last_year);

        strRefuel = res.getString(R.string.refuel);

        strCustom1 = res.getString(R.string.trip_custom_1);
        strCustom2 = res.getString(R.string.trip_custom_2);
        strCustom3 = res.getString(R.string.trip_custom_3);

        strSaveReset = res.getString(R.string.dialog_save_title);
        strTouchUser = res.getString(R.string.trip_toast_hint);
        strResetToast = res.getString(R.string.trip_meter_reset_toast);
        strTotal = res.getString(R.string.trip_total);
    }

    /**
     * Builds the statuses in the order statusArray keeps them. Reset types decide which period
     * clears each one: manual, daily, weekly, monthly or none.
     */
    private void initStatuses() {

        // current status
        currentStatus = new TripStatus(strNow);
        if (currentStatus != null) {
            currentStatus.setReset(TripStatus.RESET_MANUALY);
            currentStatus.setKey(keyNow);
            statusArray.add(currentStatus);
        }

        // day status
        dayStatus = new TripStatus(strToday);
        if (dayStatus != null) {
            dayStatus.setReset(TripStatus.RESET_DAYLY);
            dayStatus.setKey(keyToday);
            statusArray.add(dayStatus);
        }

        // yesterday status
        yesterdayStatus = new TripStatus(strYesterday);
        if (yesterdayStatus != null) {
            yesterdayStatus.setReset(TripStatus.RESET_NONE);
            // Finishing yesterday makes the update loops in setSpeed, oneSecUpdate and
            // updateStatusMovement skip it. It changes only when oneSecUpdate copies today into it
            // at a day change.
            yesterdayStatus.finish();
            yesterdayStatus.setKey(keyYesterday);
            statusArray.add(yesterdayStatus);
        }

        // week status
        weekStatus = new TripStatus(strWeek);
        if (weekStatus != null) {
            weekStatus.setReset(TripStatus.RESET_WEEKLY);
            weekStatus.setKey(keyWeek);
            statusArray.add(weekStatus);
        }

        // month status
        monthStatus = createStatus(strMonth, TripStatus.RESET_MONTHLY, keyMonth);

        // total status
        totalStatus = createStatus(strTotal, TripStatus.RESET_NONE, keyTotal);

        // Custom statuses exist only with isAdd; otherwise their fields stay null.
        if (isAdd) {
            // user 1 status
            userStatus1 = createStatus(strCustom1, TripStatus.RESET_MANUALY, keyCustom1);
            // user 2 status
            userStatus2 = createStatus(strCustom2, TripStatus.RESET_MANUALY, keyCustom2);
            // user 3 status
            userStatus3 = createStatus(strCustom3, TripStatus.RESET_MANUALY, keyCustom3);
        }
        // Clears the week and month statuses whose end time lies outside the current week or
        // month.
        checkStatusesForReset();
    }

    /**
     * Creates a status with the given label, reset type and preference key, and appends it to
     * statusArray so the update loops include it.
     */
    private TripStatus createStatus(String title, int resetType, String key) {
        TripStatus status = new TripStatus(title);
        if (status != null) {
            status.setReset(resetType);
            status.setKey(key);
            statusArray.add(status);
        }
        return status;
    }

    /**
     * Only the week and month statuses are cleared here. The sweep that clears every weekly,
     * monthly and yearly status runs in oneSecUpdate when the date changes.
     */
    private void checkStatusesForReset() {
        long now = System.currentTimeMillis();

        boolean notWeek = !isThisWeek(weekStatus.getEndTime());
        boolean notMonth = !isThisMonth(monthStatus.getEndTime());
        boolean notYear = !isThisYear(now);

        if (notWeek) weekStatus.resetData();
        if (notMonth) monthStatus.resetData();
    }

    /**
     * True when the time falls on the same year and day-of-year as now, in the default time zone.
     */
    private boolean isToday(long time) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(time);

        return	cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Same test on calendars supplied by the caller, so oneSecUpdate can reuse one pair for the
     * day, week, month and year checks.
     */
    private boolean isTodayEx(Calendar cal1, Calendar cal2) {
        return	cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }


    /**
     * Weeks match only within the same calendar year. For example, Dec 31 and Jan 1 give false
     * even when both fall in one week.
     */
    private boolean isThisWeek(long time) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(time);

        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            if (mFirstWeekday != Calendar.MONDAY) {
                cal1.setFirstDayOfWeek(mFirstWeekday);
                cal2.setFirstDayOfWeek(mFirstWeekday);
            }
            return	cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
        } else {
            return false;
        }
    }

    /**
     * Same as isThisWeek but on the caller's calendars. It changes their first day of week when
     * the setting is not MONDAY.
     */
    private boolean isThisWeekEx(Calendar cal1, Calendar cal2) {
        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            if (mFirstWeekday != Calendar.MONDAY) {
                cal1.setFirstDayOfWeek(mFirstWeekday);
                cal2.setFirstDayOfWeek(mFirstWeekday);
            }
            return	cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
        } else {
            return false;
        }
    }

    /**
     * True when year and month both match now.
     */
    private boolean isThisMonth(long time) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(time);

        return	cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    private boolean isThisMonthEx(Calendar cal1, Calendar cal2) {
        return	cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    /**
     * True when the time lies in the current calendar year.
     */
    private boolean isThisYear(long time) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(time);

        return	cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    private boolean isThisYearEx(Calendar cal1, Calendar cal2) {
        return	cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    /**
     * Static reset that works on the named preferences file with MODE_PRIVATE, not on the profile
     * preferences. One scratch status is reused for every key, and full adds the three custom
     * keys.
     */
    public static void resetMeters(String prefName, Context context, boolean full) {
        TripStatus tmpStatus = new TripStatus("trip");
        if (tmpStatus != null) {
            SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            if (prefs != null) {
                staticResetStatus(tmpStatus, prefs, keyNow);
                staticResetStatus(tmpStatus, prefs, keyToday);
                staticResetStatus(tmpStatus, prefs, keyYesterday);
                staticResetStatus(tmpStatus, prefs, keyWeek);
                staticResetStatus(tmpStatus, prefs, keyMonth);
                staticResetStatus(tmpStatus, prefs, keyTotal);
                if (full) {
                    staticResetStatus(tmpStatus, prefs, keyCustom1);
                    staticResetStatus(tmpStatus, prefs, keyCustom2);
                    staticResetStatus(tmpStatus, prefs, keyCustom3);
                }
            }
        }
    }

    /**
     * Loads the stored record, clears it, and writes it back under the same key. Loading first
     * means whatever resetData leaves untouched comes from that key's record and not from the
     * previous key.
     */
    protected static void staticResetStatus(TripStatus tmpStatus, SharedPreferences prefs, String key) {
        tmpStatus.restoreFromPref(prefs, key);
        tmpStatus.resetData();
        tmpStatus.saveAsPref(prefs, key, true);
    }

    // UlysseTool methods

    @Override
    public View createView(Context context, int pos_x, int pos_y, int width, int height) {

        // Builds the top panel: a one-step horizontal scroller with the current-trip view (id 100)
        // and, with isAdd, the custom views (ids 101 to 103). It returns null only if the scroller
        // is null.
        mScrollView1 = new ToolScroller(context);
        if (mScrollView1 != null) {
            mScrollView1.oneStep = true;;
            mScrollView1.setOrientation(0);
            mScrollView1.useChildCaching = false;

            addTopTripMeters(context, mScrollView1, 100);

            // Positions are counted after every view is added. With isAdd the four views get 0 to
            // 3 of 4; without it the single view gets 0 of 1.
            int childCount = mScrollView1.getChildCount();
            int pos = 0;
            if (mCurrTripView != null) {
                mCurrTripView.setNavigationPos(childCount, pos);
                pos++;
            }
            if (mUserView1 != null) {
                mUserView1.setNavigationPos(childCount, pos);
                pos++;
            }
            if (mUserView2 != null) {
                mUserView2.setNavigationPos(childCount, pos);
                pos++;
            }
            if (mUserView3 != null) {
                mUserView3.setNavigationPos(childCount, pos);
            }

            // get last saved tool
            SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
            if (prefs != null) {
                // With no stored page, the scroller opens on the first page (0).
                int toolID = prefs.getInt("PREF_CURR_TRIP_METER_1", 0);
                mScrollView1.setCurrentTool(toolID);
            }

            return mScrollView1;
        } else {
            return null;
        }
    }

    /**
     * addCurrTripView returns the next free id, so the custom views continue the numbering right
     * after the current-trip view.
     */
    private void addTopTripMeters(Context context, ToolScroller scroller, int viewId) {
        addUserTripViews(context, scroller, addCurrTripView(context, scroller, viewId));
    }

    /**
     * Gives the current-trip view long-press action 1, while every other meter uses 2, and marks
     * it as recordable. It returns viewId + 1.
     */
    private int addCurrTripView(Context context, ToolScroller scroller, int viewId) {
        mCurrTripView = new TripStatView(context);
        if (mCurrTripView != null) {
            mCurrTripView.setId(viewId);
            mCurrTripView.setStatus(currentStatus, VIEW_CURRENT);
            scroller.addView(mCurrTripView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mCurrTripView.setLongPressAction(1);
            mCurrTripView.setTouchString(strTouchUser);
            mCurrTripView.setRecordable(true);
            viewId++;
        }
        return viewId;
    }

    /**
     * Custom views are recordable and renameable. Nothing is added unless isAdd holds.
     */
    private void addUserTripViews(Context context, ToolScroller scroller, int viewId) {
        if (isAdd) {
            mUserView1 = new TripStatView(context);
            if (mUserView1 != null) {
                mUserView1.setId(viewId);
                mUserView1.setStatus(userStatus1, VIEW_USER1);
                scroller.addView(mUserView1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mUserView1.setLongPressAction(2);
                mUserView1.setTouchString(strTouchUser);
                mUserView1.setRecordable(true);
                mUserView1.setRenameFlag(true);
                viewId++;
            }

            mUserView2 = new TripStatView(context);
            if (mUserView2 != null) {
                mUserView2.setId(viewId);
                mUserView2.setStatus(userStatus2, VIEW_USER2);
                scroller.addView(mUserView2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mUserView2.setLongPressAction(2);
                mUserView2.setTouchString(strTouchUser);
                mUserView2.setRecordable(true);
                mUserView2.setRenameFlag(true);
                viewId++;
            }

            mUserView3 = new TripStatView(context);
            if (mUserView3 != null) {
                mUserView3.setId(viewId);
                mUserView3.setStatus(userStatus3, VIEW_USER3);
                scroller.addView(mUserView3, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mUserView3.setLongPressAction(2);
                mUserView3.setTouchString(strTouchUser);
                mUserView3.setRecordable(true);
                mUserView3.setRenameFlag(true);
            }
        }
    }

    /**
     * Builds the lower panel with today, yesterday, week, month and total views under ids 200 to
     * 204, each told its position among five. It restores the page stored under
     * PREF_CURR_TRIP_METER_2.
     */
    public View createMultiView(Context context, int pos_x, int pos_y, int width, int height)
    {
        mScrollView2 = new ToolScroller(context);
        if (mScrollView2 != null) {
            mScrollView2.oneStep = true;;
            mScrollView2.setOrientation(0);
            mScrollView2.useChildCaching = false;
            int	   viewId = 200;       // first view id

            mTodayView = new TripStatView(context);
            if (mTodayView != null) {
                mTodayView.setId(viewId);
                viewId++;
                mTodayView.setStatus(dayStatus, VIEW_TODAY);
                mScrollView2.addView(mTodayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mTodayView.setLongPressAction(2);
            }

            mYesterdayView = new TripStatView(context);
            if (mYesterdayView != null) {
                mYesterdayView.setId(viewId);
                viewId++;
                mYesterdayView.setStatus(yesterdayStatus, VIEW_YESTODAY);
                mScrollView2.addView(mYesterdayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mYesterdayView.setLongPressAction(2);
            }

            mWeekView = new TripStatView(context);
            if (mWeekView != null) {
                mWeekView.setId(viewId);
                viewId++;
                mWeekView.setStatus(weekStatus, VIEW_WEEK);
                mScrollView2.addView(mWeekView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mWeekView.setLongPressAction(2);
            }

            mMonthView = new TripStatView(context);
            if (mMonthView != null) {
                mMonthView.setId(viewId);
                viewId++;
                mMonthView.setStatus(monthStatus, VIEW_MONTH);
                mScrollView2.addView(mMonthView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mMonthView.setLongPressAction(2);
            }

            mTotalView = new TripStatView(context);
            if (mTotalView != null) {
                mTotalView.setId(viewId);
                viewId++;
                mTotalView.setStatus(totalStatus, VIEW_TOTAL);
                mScrollView2.addView(mTotalView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mTotalView.setLongPressAction(2);
            }

            int childCount = mScrollView2.getChildCount();
            int pos = 0;
            if (mTodayView != null) {
                mTodayView.setNavigationPos(childCount, pos);
                pos++;
            }
            if (mYesterdayView != null) {
                mYesterdayView.setNavigationPos(childCount, pos);
                pos++;
            }
            if (mWeekView != null) {
                mWeekView.setNavigationPos(childCount, pos);
                pos++;
            }
            if (mMonthView != null) {
                mMonthView.setNavigationPos(childCount, pos);
                pos++;
            }
            if (mTotalView != null) {
                mTotalView.setNavigationPos(childCount, pos);
            }

            // get last saved tool
            SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
            if (prefs != null) {
                int toolID = prefs.getInt("PREF_CURR_TRIP_METER_2", 0);
                mScrollView2.setCurrentTool(toolID);
            }

            return mScrollView2;
        } else {
            return null;
        }

    }

    /**
     * Applies the current 24-hour setting before the clock reads its own preferences.
     */
    public View createClockView(Context context, int pos_x, int pos_y,
                                int width, int height) {
        mClockView = new DateClockView(context);
        if (mClockView != null) {
            mClockView.init( pos_x,  pos_y,  width,  height);
            mClockView.use24Format( use24 );
            mClockView.onUpdatePreferences();
            return mClockView;
        }
        return null;
    }

    /**
     * Creates the date view at the requested bounds.
     */
    public View createDateView(Context context, int pos_x, int pos_y, int width, int height) {

        mDateView = new DateView(context);
        if (mDateView != null) {
            mDateView.init(pos_x, pos_y, width, height);
            return mDateView;
        } else
            return null;

    }

    /**
     * Delegates to destroyView, which does nothing.
     */
    @Override
    public void detachView() {
        destroyView();
    }

    @Override
    public void destroyView() {

    }

    @Override
    public boolean onAction(UlysseToolView view, int action_type, int x, int y, int kind) {
        // A meter's long click carries its VIEW_ value first; it selects the meter that the trip
        // menu's save-and-reset, reset and set act on.
        if (action_type == UlysseToolView.STD_ACTION_LONG_CLICK)
            currTripStatNum = x;
        return false;
    }

    /**
     * attach view for rendering finally
     */
    @Override
    public void attachView(View view) {
        // Replaces the top scroller and subscribes to its page changes. createView does not set a
        // listener, so without this call the visible page is not saved.
        mScrollView1 = (ToolScroller) view;
        if (mScrollView1 != null) {
            mScrollView1.setOnToolChangeListener(this);
        }
    }

    public ToolScroller getScrollView1() {
        return mScrollView1;
    }

    public ToolScroller getScrollView2() {
        return mScrollView2;
    }

    /**
     * Pausing unsubscribes from the bus, sets freeze and saves all statuses. Resuming subscribes
     * only if not already registered, zeroes the trip averages and reloads every status except
     * current. It then re-applies names, keys, reset types and yesterday's finished state, and
     * clears stale week and month meters. Holding this instance's monitor keeps setSpeed, which is
     * synchronized on the same object, from running during the save or the reload.
     */
    @Override
    public void setPause(boolean pause) {
        if (pause) {
            EventBus.getDefault().unregister(this);
        } else if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        synchronized (this) {
            if (persistant) {
                SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
                if (prefs != null) {
                    if (pause) {
                        freeze = true;
                        saveData(prefs);
                    } else {
                        averageTripTotalSpeed = 0;
                        averageTripSpeed = 0;

                        dayStatus.restoreFromPref(prefs, keyToday);
                        dayStatus.setReset(TripStatus.RESET_DAYLY);
                        dayStatus.setName(strToday);
                        dayStatus.setKey(keyToday);

                        yesterdayStatus.restoreFromPref(prefs, keyYesterday);
                        yesterdayStatus.setReset(TripStatus.RESET_NONE);
                        yesterdayStatus.setName(strYesterday);
                        yesterdayStatus.setKey(keyYesterday);
                        // Finished again after the reload so yesterday stays out of the update
                        // loops.
                        yesterdayStatus.finish();

                        weekStatus.restoreFromPref(prefs, keyWeek);
                        weekStatus.setName(strWeek);
                        weekStatus.setKey(keyWeek);
                        monthStatus.restoreFromPref(prefs, keyMonth);
                        monthStatus.setName(strMonth);
                        monthStatus.setKey(keyMonth);
                        totalStatus.restoreFromPref(prefs, keyTotal);
                        totalStatus.setName(strTotal);
                        totalStatus.setKey(keyTotal);

                        if (isAdd) {
                            userStatus1.restoreFromPref(prefs, keyCustom1);
                            userStatus2.restoreFromPref(prefs, keyCustom2);
                            userStatus3.restoreFromPref(prefs, keyCustom3);
                            userStatus1.setReset(TripStatus.RESET_MANUALY);
                            userStatus2.setReset(TripStatus.RESET_MANUALY);
                            userStatus3.setReset(TripStatus.RESET_MANUALY);
                            userStatus1.setKey(keyCustom1);
                            userStatus2.setKey(keyCustom2);
                            userStatus3.setKey(keyCustom3);
                        }
                        // Week and month meters saved in an earlier week or month start from zero
                        // after the reload.
                        checkStatusesForReset();
                        freeze = false;
                    }
                }
            }
        }
    }

    /**
     * Restores the visible page of both scrollers, so both must already exist.
     */
    public void restoreActiveTools() {
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
        if (prefs != null) {
            int tool = prefs.getInt("PREF_CURR_TRIP_METER_1", 0);
            mScrollView1.setCurrentTool(tool);
            tool = prefs.getInt("PREF_CURR_TRIP_METER_2", 0);
            mScrollView2.setCurrentTool(tool);
        }
    }

    /**
     * Reloads the current trip, which setPause leaves untouched, and re-applies its name and
     * manual reset.
     */
    public void restoreCurrentStatus() {
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
        if (prefs != null) {
            currentStatus.restoreFromPref(prefs, keyNow);
            currentStatus.setName(strNow);
            currentStatus.setReset(TripStatus.RESET_MANUALY);
        }
    }

    public TripStatus getCurrentStatus() {
        return currentStatus;
    }

    public TripStatus getDayStatus() {
        return dayStatus;
    }

    public View getTripView() {
        return mCurrTripView;
    }

    public TripStatView getUserView1() {
        return mUserView1;
    }

    public TripStatView getUserView2() {
        return mUserView2;
    }

    public TripStatView getUserView3() {
        return mUserView3;
    }

    /**
     * Swaps the current-trip view under viewAccess and binds it to currentStatus.
     */
    public void attachTripView(View view) {
        synchronized (viewAccess) {
            mCurrTripView = (TripStatView) view;
            if (mCurrTripView != null) {
                mCurrTripView.setStatus(currentStatus, VIEW_CURRENT);
            }
        }
    }

    public TripStatView getTodayView() {
        return mTodayView;
    }

    public TripStatView getYesterdayView() {
        return mYesterdayView;
    }

    public TripStatView getWeekView() {
        return mWeekView;
    }

    public TripStatView getMonthView() {
        return mMonthView;
    }

    /**
     * Writes into the caller's parcel; a null parcel is ignored.
     */
    public void getYesterdayStatus(Parcel dest) {
        if (dest != null)
            yesterdayStatus.writeToParcel(dest, 0);
    }

    public void getWeekStatus(Parcel dest) {
        if (dest != null)
            weekStatus.writeToParcel(dest, 0);
    }

    public void getCurrentStatus(Parcel dest) {
        if (dest != null)
            currentStatus.writeToParcel(dest, 0);
    }

    public void getDayStatus(Parcel dest) {
        if (dest != null)
            dayStatus.writeToParcel(dest, 0);
    }

    /**
     * Returns a new parcel from Parcel.obtain that the caller owns and should recycle. The month
     * and total getters work alike.
     */
    public Parcel getMonthStatus() {
        Parcel dest = Parcel.obtain();
        if (dest != null)
            monthStatus.writeToParcel(dest, 0);
        return dest;
    }

    public Parcel getTotalStatus() {
        Parcel dest = Parcel.obtain();
        if (dest != null)
            totalStatus.writeToParcel(dest, 0);
        return dest;
    }


    /**
     * Replaces the status with a new object read from the parcel's current position and relabels
     * it. Views bound earlier keep their old object until they are attached again.
     */
    public void setYesterdayStatus(Parcel dest) {
        yesterdayStatus = TripStatus.CREATOR.createFromParcel(dest);
        yesterdayStatus.setName(strYesterday);
    }

    public void setWeekStatus(Parcel dest) {
        weekStatus = TripStatus.CREATOR.createFromParcel(dest);
        weekStatus.setName(strWeek);
    }

    public void setMonthStatus(Parcel dest) {
        monthStatus = TripStatus.CREATOR.createFromParcel(dest);
        monthStatus.setName(strMonth);
    }

    public void setTotalStatus(Parcel dest) {
        totalStatus = TripStatus.CREATOR.createFromParcel(dest);
        totalStatus.setName(strTotal);
    }

    /**
     * Also resets the reset type to manual, as restoreCurrentStatus does.
     */
    public void setCurrentStatus(Parcel dest) {
        currentStatus = TripStatus.CREATOR.createFromParcel(dest);
        currentStatus.setName(strNow);
        currentStatus.setReset(TripStatus.RESET_MANUALY);
    }

    public void setDayStatus(Parcel dest) {
        dayStatus = TripStatus.CREATOR.createFromParcel(dest);
        dayStatus.setName(strToday);
    }

    /**
     * Layout: version int, lastMovingTime long, totalMovingTime float, totalDeltaSpeed double,
     * averageTripSpeed float. A reader must read in this order. The split accumulators are not
     * included.
     */
    public Parcel getAveragCalcParameters() {
        Parcel dest = Parcel.obtain();
        dest.writeInt(CALC_PARAM_VERSION);
        dest.writeLong(lastMovingTime);
        dest.writeFloat(totalMovingTime);
        dest.writeDouble(totalDeltaSpeed);
        dest.writeFloat(averageTripSpeed);
        return dest;
    }

    public TripStatView getTotalView() {
        return mTotalView;
    }

    /**
     * The view must be a TripStatView; it is bound to the status with its VIEW_ value.
     */
    public void attachYesterdayView(View view) {
        mYesterdayView = (TripStatView) view;
        if (mYesterdayView != null) {
            mYesterdayView.setStatus(yesterdayStatus, VIEW_YESTODAY);
        }
    }

    public void attachWeekView(View view) {
        mWeekView = (TripStatView) view;
        if (mWeekView != null) {
            mWeekView.setStatus(weekStatus, VIEW_WEEK);
        }
    }

    public void attachMonthView(View view) {
        mMonthView = (TripStatView) view;
        if (mMonthView != null) {
            mMonthView.setStatus(monthStatus, VIEW_MONTH);
        }
    }

    public void attachClockView(View view) {
        mClockView = (DateClockView) view;
    }

    public DateClockView getClockView() {
        return mClockView;
    }

    public void attachTodayView(View view) {
        mTodayView = (TripStatView) view;
        if (mTodayView != null) {
            mTodayView.setStatus(dayStatus, VIEW_TODAY);
        }
    }

    public void attachTotalView(View view) {
        mTotalView = (TripStatView) view;
        if (mTotalView != null) {
            mTotalView.setStatus(totalStatus, VIEW_TOTAL);
        }
    }

    /**
     * Ignored without isAdd, since the custom statuses do not exist then.
     */
    public void attachUserView1(View view) {
        if (isAdd) {
            mUserView1 = (TripStatView) view;
            if (mUserView1 != null) {
                mUserView1.setStatus(userStatus1, VIEW_USER1);
            }
        }
    }

    public void attachUserView2(View view) {
        if (isAdd) {
            mUserView2 = (TripStatView) view;
            if (mUserView2 != null) {
                mUserView2.setStatus(userStatus2, VIEW_USER2);
            }
        }
    }

    public void attachUserView3(View view) {
        if (isAdd) {
            mUserView3 = (TripStatView) view;
            if (mUserView3 != null) {
                mUserView3.setStatus(userStatus3, VIEW_USER3);
            }
        }
    }


    @Override
    public boolean hasView() {
        return mCurrTripView != null;
    }

    /**
     * Like attachView, but for either panel. Both call onToolChange with this instance so the page
     * choice is saved.
     */
    public void attachScrollView1(View view) {
        mScrollView1 = (ToolScroller) view;
        if (mScrollView1 != null) {
            mScrollView1.setOnToolChangeListener(this);
        }
    }

    public void attachScrollView2(View view) {
        mScrollView2 = (ToolScroller) view;
        if (mScrollView2 != null) {
            mScrollView2.setOnToolChangeListener(this);
        }
    }

    @Override
    public View getView() {
        return mCurrTripView;
    }

    /**
     * Runs on the main thread and restarts the split average.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ResetSplitAverageEvent event) {
        resetSplitAverage();
    }

    /**
     * Runs on the main thread. The averages and the current status are posted only after setSpeed
     * has applied this fix, so subscribers see values that include it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationChangedEvent event) {
        setSpeed(event.current.getSpeed(), event.current);
        EventBus.getDefault().post(new AverageSpeedEvent(averageTripSpeed, averageTripTotalSpeed, averageSplitSpeed));
        EventBus.getDefault().post(new TripStatusEvent(currentStatus));
    }

    @Override
    public void onCommand(int commandID) {
        Log.d(TAG, "onCommand: " + commandID);
    }

    @Override
    public void onOpen() {
        Log.d(TAG, "onOpen");
        mAppContext.startTripMeterActivity();
    }

    @Override
    public void onShare() {
        Log.d(TAG, "onShare");

    }

    @Override
    public void onSend() {
        Log.d(TAG, "onSend");

    }

    /**
     * Opens the set-distance dialog for the last long-pressed meter. Before any long click the
     * status passed is null.
     */
    @Override
    public void onSet() {
        Log.d(TAG, "onSet");
        if (dialogManager == null)
            dialogManager = new TrackDialogManager(mAppContext, this);

        if (dialogManager != null) {
            TripStatus status = getTripStatus(currTripStatNum);
            dialogManager.setTripDistance(status, mContext);
        }
    }

    @Override
    public void onRename() {
    }

    /**
     * Clears the last long-pressed meter. The toast shows only when a status was found and it has
     * a name; for example, a name "today" fills %1$s in strResetToast.
     */
    @Override
    public void onReset() {
        Log.d(TAG, "onReset");
        boolean showToast = false;
        String resetName = null;
        TripStatus status = getTripStatus(currTripStatNum);
        if (status != null) {
            status.resetData();
            showToast = true;
            resetName = status.getName();
        }
        if (showToast && resetName != null) {
            String message = String.format(strResetToast, resetName);
            Toast.makeText(mAppContext, message, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Needs an earlier long click: getName is called on the looked-up status without a null check.
     * The dialog title is strSaveReset, a space, then the meter name.
     */
    @Override
    public void onSaveReset() {

        Log.d(TAG, "onSaveReset");

        if (dialogManager == null)
            dialogManager = new TrackDialogManager(mAppContext, this);

        if (dialogManager != null) {
            TripStatus status = getTripStatus(currTripStatNum);
            String message = strSaveReset + " " + status.getName();
            dialogManager.saveTrip(status, message, mAppContext);
        }

    }

    @Override
    public void onSaveCommand(String name) {

    }


    /**
     * Maps a VIEW_ value to its status; for example 5 gives totalStatus. Custom values give null
     * without isAdd, and any unknown value gives null.
     */
    public TripStatus getTripStatus(int pos) {
        TripStatus status = null;
        switch (pos) {
            case VIEW_CURRENT:
                status = currentStatus;
                break;
            case VIEW_TODAY:
                status = dayStatus;
                break;
            case VIEW_YESTODAY:
                status = yesterdayStatus;
                break;
            case VIEW_WEEK:
                status = weekStatus;
                break;
            case VIEW_MONTH:
                status = monthStatus;
                break;
            case VIEW_TOTAL:
                status = totalStatus;
                break;
            case VIEW_USER1:
                status = userStatus1;
                break;
            case VIEW_USER2:
                status = userStatus2;
                break;
            case VIEW_USER3:
                status = userStatus3;
                break;
            default:
                break;
        }
        return status;
    }

    /**
     * Stores the new page under the key of the scroller that changed, using commit so the write
     * happens before returning. A scroller that is neither panel is ignored.
     */
    @Override
    public void onToolChange(ToolScroller scroller, int newTool) {
        if (scroller != null) {
            if (scroller == mScrollView1) {
                SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("PREF_CURR_TRIP_METER_1", newTool);
                    editor.commit();
                }
            }
        }
        if (scroller == mScrollView2) {
            SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("PREF_CURR_TRIP_METER_2", newTool);
                editor.commit();
            }
        }
    }

    @Override
    public void onToolLeave(ToolScroller scroller, int newTool) {

    }

    /**
     * Reloads settings, then pushes them to every existing view under viewAccess.
     */
    @Override
    public void onUpdatePreferences() {
        super.onUpdatePreferences();

        // Captured before reading so a change of the max-speed setting can be detected below.
        boolean oldSetting = saveMaxSpeed;
        boolean newSetting = oldSetting;

        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
        if (prefs != null) {
            use24 = prefs.getBoolean("PREF_24_CLOCK", false);

            newSetting = prefs.getBoolean("PREF_SAVE_MAX_SPEED", true);

            useSlowSpeed = prefs.getBoolean("PREF_SLOW_SPEED", false);
            if(useSlowSpeed) {
                mMoveDetectionSpeed = 0.28f;
            }
            else {
                mMoveDetectionSpeed = 1.4f;
            }

            // PREF_WEEKBEGIN is stored as text; a non-numeric value makes parseInt throw
            // NumberFormatException.
            mFirstWeekday = Integer.parseInt(prefs.getString("PREF_WEEKBEGIN", "2"));
        }

        // Read global settings
        SharedPreferences globalPrefs = ProfileManager.getGlobalSharedPreferences(mContext);
        if (globalPrefs != null) {
            isRecordTrack = globalPrefs.getBoolean("PREF_RECORD_TRACK", false);
        }


        // Only switching from on to off clears maxima. Switching on keeps the stored zeros until
        // later moving fixes raise them.
        if (oldSetting != newSetting) {
            if (oldSetting != newSetting) {
                // clear saved maximums when saving was switched off
                if (!newSetting) {
                    if (currentStatus != null) currentStatus.setMaxSpeed(0);
                    if (dayStatus != null) dayStatus.setMaxSpeed(0);
                    if (yesterdayStatus != null) yesterdayStatus.setMaxSpeed(0);
                    if (weekStatus != null) weekStatus.setMaxSpeed(0);
                    if (monthStatus != null) monthStatus.setMaxSpeed(0);
                    if (totalStatus != null) totalStatus.setMaxSpeed(0);
                    if (userStatus1 != null) userStatus1.setMaxSpeed(0);
                    if (userStatus2 != null) userStatus2.setMaxSpeed(0);
                    if (userStatus3 != null) userStatus3.setMaxSpeed(0);
                }
            }

        }
        saveMaxSpeed = newSetting;

        // Only the current-trip view receives the recording state.
        synchronized (viewAccess) {
            if (mCurrTripView != null) {
                mCurrTripView.updatePreferences();
                mCurrTripView.setRecording(isRecordTrack);
            }

            if (mTodayView != null)
                mTodayView.updatePreferences();

            if (mYesterdayView != null)
                mYesterdayView.updatePreferences();

            if (mWeekView != null)
                mWeekView.updatePreferences();

            if (mMonthView != null)
                mMonthView.updatePreferences();

            if (mTotalView != null)
                mTotalView.updatePreferences();

            if (mUserView1 != null)
                mUserView1.updatePreferences();

            if (mUserView2 != null)
                mUserView2.updatePreferences();

            if (mUserView3 != null)
                mUserView3.updatePreferences();

            if (mClockView != null) {
                mClockView.use24Format(use24);
                mClockView.onUpdatePreferences();
            }
        }
    }

    /**
     * The pause saves into whichever profile preferences are current at this call;
     * onProfileChanged then reloads from the current ones.
     */
    @Override
    public void onBeginProfileChange() {
        setPause(true);
    }

    /**
     * Reloads the other meters for the profile, then clears the current trip instead of restoring
     * it.
     */
    @Override
    public void onProfileChanged() {
        setPause(false);
        currentStatus.resetData();
        synchronized (viewAccess) {
            if (mScrollView1 != null)
                mScrollView1.invalidate();
            if (mScrollView2 != null)
                mScrollView2.invalidate();
        }
    }

    /**
     * Per-second tick. The clock redraws even while frozen; everything else waits for freeze to
     * clear. The tick handles a pending refresh, refreshes the total average, rolls the date, and
     * adds time to each started status.
     */
    @Override
    public void oneSecUpdate() {
        long now = System.currentTimeMillis();

        if (mClockView != null)
            mClockView.invalidate();

        if (freeze) return;

        if (mRefreshStatuses) {
            mRefreshStatuses = false;
            setPause(false);
        }

        // Refreshes the total average at most once a second, and only after some distance has been
        // counted on a started trip.
        if (currDistance > 0 && now - lastSpeedAverageTime > 1000) {
            if (tripBegins && tripBeginTime > 0)
                calcSpeedAverage(now);
        }

        // check for new day
        long beginTime = dayStatus.getBeginTime();

        // cal1 holds now and cal2 holds today's begin time. The first day of week is set before
        // the time so later week numbers use it.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        if (mFirstWeekday != Calendar.MONDAY) {
            cal1.setFirstDayOfWeek(mFirstWeekday);
            cal2.setFirstDayOfWeek(mFirstWeekday);
        }
        cal2.setTimeInMillis(beginTime);

        boolean needRedraw = false;

        synchronized (statusArray) {
            // A begin time of -1 means today's meter has not started, so the date is treated as
            // unchanged.
            if (beginTime == -1 || isTodayEx(cal1, cal2)) {
                // same day
            } else {
                // today from yesterday
                yesterdayStatus.resetData();
                // Yesterday becomes a finished copy of today, and today starts empty.
                yesterdayStatus.set(dayStatus);
                yesterdayStatus.setName(strYesterday);
                yesterdayStatus.finish();

                dayStatus.resetData();

                // Period checks compare today's old begin with now. For example, a day meter begun
                // on March 31 and ticked on April 1 clears every unfinished monthly status.
                boolean notWeek = !isThisWeekEx(cal1, cal2);
                boolean notMonth = !isThisMonthEx(cal1, cal2);
                boolean notYear = !isThisYearEx(cal1, cal2);

                // Finished statuses such as yesterday are skipped. Today has the daily reset type,
                // which none of these branches match.
                for (TripStatus status : statusArray) {
                    if (!status.isFinished()) {
                        if (status.getReset() == TripStatus.RESET_WEEKLY && notWeek) {
                            status.resetData();
                        } else if (status.getReset() == TripStatus.RESET_MONTHLY && notMonth) {
                            status.resetData();
                        } else if (status.getReset() == TripStatus.RESET_YEARLY && notYear) {
                            status.resetData();
                        }
                    }
                }
                needRedraw = true;
            }

            // Each unfinished, started status gains 1000 ms of total time per tick, whatever the
            // real interval. Moving adds moving time, moves the end time to now and clears idle
            // time; standing still adds idle time.
            if (tripBegins) {
                for (TripStatus status : statusArray) {
                    if (!status.isFinished() && status.getBeginTime() != -1) {
                        long total = status.getTotalTime();
                        status.setTotalTime(total + 1000);

                        if (moving) {
                            status.setMovingTime(status.getMovingTime() + 1000);
                            status.setEndTime(now);
                            status.setLastIdleTime(0);
                        } else {
                            status.setLastIdleTime(status.getLastIdleTime() + 1000);
                        }

                        if (status.isTrackable()) {
                            // average speed is capped by the maximum speed
                            double avg = status.getTotalDistance() / (total/1000);
                            double max = status.getMaxSpeed();
                            if (avg > max)
                                status.setAverageSpeed(max);
                            else
                                status.setAverageSpeed(avg);
                        }
                    }
                }
                needRedraw = true;
            }
        }

        // The time view redraws on every tick, and the panels only when a day change or trip tick
        // changed data.
        synchronized (viewAccess) {
            if (mTimeView != null)
                mTimeView.invalidate();
            if (mScrollView1 != null && needRedraw)
                mScrollView1.invalidate();
            if (mScrollView2 != null && needRedraw)
                mScrollView2.invalidate();
        }
    }

    static public boolean isTrackRecorded() {
        return isRecordTrack;
    }

    static public void recordTrack(boolean record) {
        isRecordTrack = record;
    }

    /**
     * Any instance picks this up on its next unfrozen tick.
     */
    static public void refresh() {
        mRefreshStatuses = true;
    }

    /**
     * Assumes the application context is a SpeedometerApplication; the cast throws otherwise.
     */
    private void setComponentInfo(Context context) {
        ((SpeedometerApplication)context.getApplicationContext()).mComponents.add(
                COMPONENT_NAME,
                COMPONENT_CATEGORY,
                true,
                permissions,
                descriptions);
    }

    public void setApplicationContext(UlysseMainActivity context) {
        mAppContext = context;
    }

    @Override
    public void setDeviceOrientation(int orientation) {
    }

    @Override
    public void setCarMode(boolean isCarMode) {

    }

    @Override
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    /**
     * Fix remembered at the start of movement. A later start replaces it only when it lies more
     * than 20 m away.
     */
    private GpsLocation lastEndLocation = null;


    /**
     * Does nothing without a network connection. A task that exists but is not in progress is
     * cancelled and replaced; a running one is kept, so only one lookup is pending. A missing
     * location or one with provider "none" only sets waitEndLocation.
     */
    private synchronized void updateEndAddress(Context context, Location location) {

        if (!Utils.isNetworkConnected(context))
            return;

        endLocation = location;
        synchronized (accessEndAD) {

            if (endAD != null) {
                if (endAD.getState() != AddressLookupTask.STATE_IN_PROGRESS) {
                    endAD.cancel(true);
                    endAD = null;
                }
            }
            if (endAD == null) {
                endAD = new AddressLookupTask();
                endAD.context = context;
                if (endLocation != null  && !endLocation.getProvider().equals("none") ) {
                    try {
                        endAD.execute(new LookupRequest(endLocation, MSG_END_ADDERSS , onEndAddressListener));
                    } catch (IllegalStateException e) {
                        // An IllegalStateException from execute is only logged; the task stays in
                        // endAD.
                        Log.d(TAG, "Try to execute existing task endAD");
                    }
                } else {
                    waitEndLocation = true;
                }
            }
        }
    }

    /**
     * As a side effect, cancels and drops a task that is no longer in progress.
     */
    private boolean isEndAddresUpdating() {
        synchronized (accessEndAD) {
            if (endAD != null) {
                if (endAD.getState() == AddressLookupTask.STATE_IN_PROGRESS) {
                    return true;
                }
                endAD.cancel(true);
                endAD = null;
            }
            return false;
        }
    }

    /**
     * Called from setSpeed under the statusArray lock. A status is touched at trip begin or when
     * its previous fix was not moving. For example, with moving, stopped, stopped: the first stop
     * is skipped because the flag was still set, and the second records the end location and time.
     */
    private void updateStatusMovement(boolean moving, boolean begin, GpsLocation location) {

        float dist = 0;
        if (lastEndLocation != null) {
            // Distance from the previous movement-start fix, used for the 20 m rule below.
            dist = location.distanceMetersTo(lastEndLocation);
        }

        if (begin) {
            if (lastEndLocation == null || dist > 20) {
                lastEndLocation = location;
            }
        }

        for (TripStatus status : statusArray) {
            if (!status.isFinished()) {
                if (begin || !status.getMovingFlag()) {
                    String address = null;
                    if (isAdd) {
                        if (moving)
                            address = status.getBeginAddress();
                        else
                            address = status.getEndAddress();
                    }

                    if (moving) {
                        Location beginLoc = status.getBeginLocation();
                        // A begin location is set only when none exists or its provider is "none",
                        // so the first start point is kept.
                        if (beginLoc == null || beginLoc.getProvider().equals("none")) {
                            status.setBeginLocation(location.toLocation());
                            if (isAdd) status.updateBeginAddress(mContext);
                        }

                        if (status.getBeginTime() == -1)
                            status.setBeginTime(location.getTime());

                        if (isAdd) {
                            if (!status.isBeginAddresUpdating()) {
                                if (address == null || (address != null && address.length() == 0)) {
                                    status.updateBeginAddress(mContext);
                                }
                            }
                        }
                        // Clears the end address, since the trip is moving again.
                        status.setEndAddress(null);

                    } else {

                        status.setEndLocation(location.toLocation());
                        status.setEndTime(location.getTime());
                    }
                }
                status.setMovingFlag(moving);
            }
        }
    }

    public float currSpeed = 0;
    /**
     * Set by the first fix above the threshold. setSpeed clears it whenever the current status has
     * no begin time, for example after a reset.
     */
    private boolean tripBegins = false;
    private boolean moving = false;

    /**
     * Wall-clock time when the trip began, the base for the elapsed time in the total average.
     */
    private long tripBeginTime = 0;

    private long oldCurrTime = -1;

    private long trackId = 0;
    /**
     * Makes CheckRecordingEvent post only once per instance.
     */
    private boolean recordChecked = false;

    /**
     * Synchronized on this instance, like setPause. It classifies the fix as moving or not,
     * updates begin and end data, counts the displacement, and feeds the averages. It then adds
     * distance and maxima to each unfinished status, updates the views' moving state, and hands
     * the fix to TrackStore while recording.
     */
    public synchronized void setSpeed(float speed, GpsLocation location) {
        long now = System.currentTimeMillis();
        long measureTime = location.getTime();

        // The first fix seeds both average timestamps with its own time.
        if (lastMovingTime == 0) {
            lastMovingTime = measureTime;
            lastSplitMovingTime = measureTime;
        }

        // After the current meter is reset, the next fix above the threshold counts as a new trip
        // begin.
        if (currentStatus.getBeginTime() == -1) tripBegins = false;

        synchronized (statusArray) {
            currSpeed = speed;
            boolean begin = false;
            if (currSpeed > mMoveDetectionSpeed) {
                if (!tripBegins) {
                    tripBeginTime = now;
                    begin = true;
                }
                tripBegins = true;
                moving = true;
            } else {
                // The change from moving to stopped starts an end-address lookup, only with isAdd.
                if (moving && isAdd) {
                    updateEndAddress(mContext, location);
                }
                moving = false;
                // On the first stop after a trip begins, currDistance becomes
                // averageTripTotalSpeed times elapsed seconds. For example, 10 over 120 s gives
                // 1200.
                if (tripBegins && averageBranched == false) { // make diverge average between distance/time and speed average
                    averageBranched = true;
                    float averSpeed = averageTripTotalSpeed;
                    float averTime = (System.currentTimeMillis() - tripBeginTime) / 1000.0f;
                    currDistance = averSpeed * averTime;
                }
            }

            updateStatusMovement(moving, begin, location);
        }

        // check total movement
        float distance = 0;

        // The first fix only becomes the reference, so it adds no distance.
        if (lastLocation == null) {
            lastLocation = location;
            lastMovingLocation = location;
        } else {
            distance = location.distanceMetersTo(lastLocation);
            // Less than 5 m while slower than a fixed 1.4 counts as standing: the fix-time gap
            // goes to stop time and no distance is added. lastMovingTime moves to now so the pause
            // adds no weight to the trip average.
            if (distance < 5.0f && currSpeed < 1.4f) {
                currTripStopTime += (measureTime - lastLocation.getTime());
                lastLocation = location;
                calcSplitSpeedAverage(currSpeed, measureTime);
                lastMovingTime = now;
            } else {
                // Distance here is counted even when the fix is not moving, for example 6 m at
                // 0.5. Per-status distance is added further down only for moving fixes.
                currDistance += distance;
                todayDistance += distance;

                // save new last location
                lastLocation = location;

                lastMovingLocation = location;
                // Before a trip begins, displacement adds distance but no average is updated.
                if (tripBegins) {
                    calcMovingSpeedAverage(currSpeed, now);
                    calcSplitSpeedAverage(currSpeed, now);
                    if (moving) {
                        calcSpeedAverage(now);
                    }
                }

            }
        }

        // Each unfinished status gains the distance and the end location. Trackable ones also
        // raise their maximum speed, with its time and fix, when saving is enabled, and store the
        // last speed.
        if (moving) {
            synchronized (this.statusArray) {
                for (TripStatus status : statusArray) {
                    if (!status.isFinished()) {
                        status.setTotalDistance(status.getTotalDistance() + distance);
                        status.setEndLocation(lastLocation);
                        if (status.isTrackable()) {
                            double sp = speed;
                            if (saveMaxSpeed && status.getMaxSpeed() < sp) {
                                status.setMaxSpeed(sp);
                                status.setMaxTime(now);
                                status.setMaxLocation(location);
                            }
                            status.setLastSpeed(sp);
                        }
                    }
                }
            }
        }

        synchronized (viewAccess) {
            if (mCurrTripView != null)
                mCurrTripView.setMoving(moving);

            if (mTodayView != null)
                mTodayView.setMoving(moving);

            if (mWeekView != null)
                mWeekView.setMoving(moving);

            if (mMonthView != null)
                mMonthView.setMoving(moving);

            if (mTotalView != null)
                mTotalView.setMoving(moving);

            if (mUserView1 != null) {
                mUserView1.setMoving(moving);
            }
            if (mUserView2 != null) {
                mUserView2.setMoving(moving);
            }
            if (mUserView3 != null) {
                mUserView3.setMoving(moving);
            }
        }

        // Track points are stored only while moving and recording. The recording check event is
        // posted once.
        if (moving && isRecordTrack) {
            if (!recordChecked) {
                EventBus.getDefault().post(new CheckRecordingEvent());
                recordChecked = true;
            }
            TrackStore.addNewLocation(mContext, location, distance);
        }
    }

    /**
     * Restarts the split as one second at the current speed. For example, at 8, a following 1 s
     * sample at 12 gives (8 + 12) / 2 = 10.
     */
    public void resetSplitAverage() {
        lastSplitMovingTime = System.currentTimeMillis();
        totalSplitMovingTime = 1;
        totalSplitDeltaSpeed = currSpeed;
        averageSplitSpeed = currSpeed;
    }

    /**
     * Before branching, total equals the trip average. After branching it is currDistance over
     * elapsed seconds, and when that exceeds the trip average both are brought down. For example,
     * 1500 over 100 s gives 15; with a trip average of 12, currDistance becomes 1200 and total
     * becomes 12.
     */
    private void calcSpeedAverage(long now) {
        if (averageBranched) {
            float averTime = (now - tripBeginTime) / 1000.0f;

            averageTripTotalSpeed = currDistance / averTime;
            if (averageTripSpeed < averageTripTotalSpeed) {
                currDistance = averTime * averageTripSpeed;
                averageTripTotalSpeed = averageTripSpeed;
            }
        } else {
            averageTripTotalSpeed = averageTripSpeed;
        }
        lastSpeedAverageTime = now;
    }

    /**
     * Adds speed times elapsed seconds since the previous sample to the area. For example, area
     * 100 over 10 s plus 20 for 2 s gives 140 / 12 ≈ 11.7. With no time accumulated, the float
     * division gives NaN.
     */
    private void calcMovingSpeedAverage(float speed, long now) {
        float delta = (now - lastMovingTime) / 1000.0f; // seconds
        totalDeltaSpeed += (delta * speed); // delta hit area
        totalMovingTime += delta;
        averageTripSpeed =  (float) (totalDeltaSpeed / totalMovingTime);
        lastMovingTime = now;
    }

    /**
     * Same scheme as the trip average, but it runs on its own timestamps and totals.
     */
    private void calcSplitSpeedAverage(float speed, long now) {
        float delta = (now - lastSplitMovingTime) / 1000.0f; // seconds
        totalSplitDeltaSpeed += (delta * speed); // delta hit area
        totalSplitMovingTime += delta;
        averageSplitSpeed =  (float) (totalSplitDeltaSpeed / totalSplitMovingTime);
        lastSplitMovingTime = now;
    }

    /**
     * Cancels and drops any pending end-address lookup.
     */
    public void stopEndAddressUpdate() {
        synchronized (accessEndAD) {
            if (endAD != null) {
                endAD.cancel(true);
                endAD = null;
            }
        }

    }

    public void setOdometer(double odometer) {
    }


    /**
     * The third argument to saveAsPref is true only for the last record written in each branch:
     * custom 3 with isAdd, total otherwise.
     */
    private void saveData(SharedPreferences prefs)
    {
        currentStatus.saveAsPref(prefs, keyNow, false);
        dayStatus.saveAsPref(prefs, keyToday, false);
        yesterdayStatus.saveAsPref(prefs, keyYesterday, false);
        weekStatus.saveAsPref(prefs, keyWeek, false);
        monthStatus.saveAsPref(prefs, keyMonth, false);

        if (isAdd) {
            totalStatus.saveAsPref(prefs, keyTotal, false);

            userStatus1.saveAsPref(prefs, keyCustom1, false);
            userStatus2.saveAsPref(prefs, keyCustom2, false);

            userStatus3.saveAsPref(prefs, keyCustom3, true);
        } else {
            totalStatus.saveAsPref(prefs, keyTotal, true);
        }
    }

    /**
     * Save here all data which shoud be saved while application running
     */
    public void saveMeterData( )  {

        // Copies every status into the scratch records under saveAccess, writes each as CSV under
        // its key plus "_body", and commits. The shared builder is cleared after each record so
        // the records don't run together. An OutOfMemoryError is swallowed and other exceptions
        // are logged, leaving the save unfinished.
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                try {
                    StringBuilder str = new StringBuilder();

                    // Holding saveAccess keeps two concurrent saves from overwriting the scratch
                    // copies while they are being written.
                    synchronized (saveAccess) {

                        curr.set(this.currentStatus);

                        day.set(this.dayStatus);
                        yes.set(this.yesterdayStatus);
                        week.set(this.weekStatus);
                        mon.set(this.monthStatus);
                        tot.set(this.totalStatus);
                        if (isAdd) {
                            u1.set(this.userStatus1);
                            u2.set(this.userStatus2);
                            u3.set(this.userStatus3);
                        }

                        editor.putString(keyNow + "_body", curr.getAsCSV(str));
                        str.setLength(0);

                        editor.putString(keyToday + "_body", day.getAsCSV(str));
                        str.setLength(0);

                        editor.putString(keyYesterday + "_body", yes.getAsCSV(str));
                        str.setLength(0);

                        editor.putString(keyWeek + "_body", week.getAsCSV(str));
                        str.setLength(0);

                        editor.putString(keyMonth + "_body", mon.getAsCSV(str));
                        str.setLength(0);

                        editor.putString(keyTotal + "_body", tot.getAsCSV(str));
                        str.setLength(0);

                        if (isAdd) {
                            editor.putString(keyCustom1 + "_body", u1.getAsCSV(str));
                            str.setLength(0);

                            editor.putString(keyCustom2 + "_body", u2.getAsCSV(str));
                            str.setLength(0);

                            editor.putString(keyCustom3 + "_body", u3.getAsCSV(str));
                            str.setLength(0);
                        }
                        editor.commit();
                    }
                } catch (OutOfMemoryError e) {}
                catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }
}
