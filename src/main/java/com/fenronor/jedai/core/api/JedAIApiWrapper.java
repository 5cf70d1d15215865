/*
 * Turns the SDK on and off and answers queries for callers. start enables the global setting and
 * calls init, which goes ahead only when a stored preference flag is true. init then installs the
 * crash handler, registers location history, wires the scheduler and report manager, loads POIs,
 * and starts visit detection, the watchdog and the timer; stop undoes these steps. mIsInitialized
 * guards both, so repeated calls add nothing. pulseFromWatchdog checks the same preference before
 * refreshing analytics credentials and pulsing the timer, and the query methods read straight from
 * visit history, the POI manager and their databases.
 */
package com.fenronor.jedai.core.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.fenronor.jedai.common.DevTools;
import com.fenronor.jedai.common.EventConfig;
import com.fenronor.jedai.common.JedAIEventListener;
import com.fenronor.jedai.common.poi.Poi;
import com.fenronor.jedai.core.internal.AnalyticsStorage;
import com.fenronor.jedai.core.internal.Logger;
import com.fenronor.jedai.core.internal.GlobalSettings;
import com.fenronor.jedai.core.internal.VisitHistory;
import com.fenronor.jedai.core.internal.VisitManager;
import com.fenronor.jedai.core.internal.LocationHistory;
import com.fenronor.jedai.core.internal.PoiManager;
import com.fenronor.jedai.core.internal.EventManager;
import com.fenronor.jedai.core.internal.Scheduler;
import com.fenronor.jedai.core.internal.ReportInventory;
import com.fenronor.jedai.core.internal.WatchdogManager;
import com.fenronor.jedai.core.internal.JedAITimer;
import com.fenronor.jedai.core.internal.DeviceProperties;
import com.fenronor.jedai.core.internal.CrashHandler;
import com.fenronor.jedai.core.internal.LogManager;
import com.fenronor.jedai.core.internal.SystemTime;
import com.fenronor.jedai.core.internal.ReportManager;
import com.fenronor.jedai.core.internal.StringCipher;
import com.fenronor.jedai.core.poi.PoiModel;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

@ApiScope
public class JedAIApiWrapper implements JedAIApiInternal {

    private static long stringKey = -2517840883285184272L;

    private static final Logger sLogger;

    private final Scheduler mScheduler;
    private final JedAIJobFactory mJobsFactory;
    private final ReportManager mReportManager;
    private final ReportInventory mReportInventory;
    private final DeviceProperties mDeviceProperties;
    private final PoiManager mPoiManager;
    private final VisitManager mVisitManager;
    private final VisitHistory mVisitHistory;
    private final DevTools mDevTools;
    private final SystemTime mSystemTime;
    private final LocationHistory mLocationHistory;
    private final JedAITimer mJedAITimer;
    private final WatchdogManager mWatchdogManager;
    private final GlobalSettings mGlobalSettings;
    private final AnalyticsStorage mAnalyticsStorage;
    private final CrashHandler mCrashHandler;
    private final EventManager mEventManager;

    /**
     * Set only at the end of a completed init and cleared by stop. It lets init return early when
     * already running, and lets stop skip teardown when init never finished, for example because
     * the preference flag was false.
     */
    private boolean mIsInitialized = false;

    /**
     * Only stores the collaborators; nothing is registered or started until init runs.
     */
    @Inject
    public JedAIApiWrapper(
            Context context,
            JedAITimer jedAITimer,
            WatchdogManager watchdogManager,
            GlobalSettings globalSettings,
            Scheduler scheduler,
            JedAIJobFactory jobsFactory,
            ReportManager reportManager,
            JedAIScheduledReportsInventory reportInventory,
            DeviceProperties deviceProperties,
            AnalyticsStorage analyticsStorage,
            CrashHandler crashHandler,
            PoiManager poiManager,
            VisitManager visitManager,
            VisitHistory visitHistory,
            EventManager eventManager,
            SystemTime systemTime,
            DevTools devTools,
            LocationHistory locationHistory
    ) {
        mScheduler = scheduler;
        mJobsFactory = jobsFactory;
        mReportManager = reportManager;
        mReportInventory = reportInventory;
        mDeviceProperties = deviceProperties;
        mPoiManager = poiManager;
        mVisitManager = visitManager;
        mVisitHistory = visitHistory;
        mDevTools = devTools;
        mSystemTime = systemTime;
        mLocationHistory = locationHistory;
        decodeString("").intern();
        Object[] objArray = new Object[1];
        objArray[0] = mDeviceProperties.getDeviceInfo();
        mJedAITimer = jedAITimer;
        mWatchdogManager = watchdogManager;
        mGlobalSettings = globalSettings;
        mAnalyticsStorage = analyticsStorage;
        mCrashHandler = crashHandler;
        mEventManager = eventManager;
    }

    @Override
    public void start() {
        decodeString("").intern();
        // Enabling comes before init, so the setting is on even when init returns early because it
        // was already initialized or the preference flag is false.
        mGlobalSettings.setEnabled(true);
        init();
    }

    @Override
    public void stop() {
        // With no completed init there is nothing to tear down, but the setting is still switched
        // off.
        if (!mIsInitialized) {
            mGlobalSettings.setEnabled(false);
            return;
        }

        decodeString("").intern();
        mGlobalSettings.setEnabled(false);
        // Cleared before teardown so that a later init runs the full setup again.
        mIsInitialized = false;
        mWatchdogManager.stop();
        mJedAITimer.stop();
        // Detaching the job factory and report inventory undoes the wiring done in init; the next
        // init sets them again.
        mScheduler.setJobFactory(null);
        mReportManager.setInventory(null);
        mReportManager.setKey(decodeString("").intern());
        mPoiManager.clear();
        // The detector is stopped before its listener is removed, the reverse of init, which adds
        // the listener and then starts.
        mVisitManager.detector.stop();
        mVisitManager.detector.removeListener(mVisitManager);
        // Puts back the handler that CrashHandler kept in originalHandler, undoing the replacement
        // made in init.
        Thread.setDefaultUncaughtExceptionHandler(mCrashHandler.originalHandler);
        mLocationHistory.locationSource.unregister(mLocationHistory);
    }

    @Override
    public void registerEvents(JedAIEventListener listener, EventConfig config) {
        // Following the Map contract, registering a listener that is already present replaces its
        // config rather than adding a second entry.
        mEventManager.dispatcher.listeners.put(listener, config);
    }

    @Override
    public void unregisterEvents(JedAIEventListener listener) {
        mEventManager.dispatcher.listeners.remove(listener);
    }

    @Override
    public DevTools getDevTools() {
        return mDevTools;
    }

    @Override
    public List<Pair<Integer, Poi>> getTopPoi(int resolution, Date from) {
        List<Pair<Integer, Poi>> result = new LinkedList<>();
        // Each (PoiModel, count) pair from visit history becomes (count, Poi) in the order
        // getTopVisits returns. from is passed as epoch milliseconds and resolution is passed
        // through unchanged.
        for (Pair<PoiModel, Integer> p : mVisitHistory.getTopVisits(resolution, from.getTime())) {
            result.add(new Pair<Integer, Poi>(p.second, p.first.toPoi()));
        }
        return result;
    }

    @Override
    public List<Pair<Integer, Poi>> getTopPoi() {
        // 90 days back
        return getTopPoi(100, new Date(mSystemTime.currentTime() - 7776000000L));
    }

    @Override
    public void init() {
        if (mIsInitialized) {
            return;
        }

        decodeString("").intern();
        // Setup continues only when the boolean preference under the GlobalSettings key is true. A
        // missing value counts as false, so mIsInitialized stays false and a later init can try
        // again.
        if (!mGlobalSettings.preferences.getBoolean(GlobalSettings.decodeString('\0', "", "", "", 0).intern(), false)) {
            decodeString("").intern();
            return;
        }

        // Installed first among the setup steps; stop restores the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(mCrashHandler.handler);

        mLocationHistory.locationSource.register(mLocationHistory);

        mScheduler.setJobFactory(mJobsFactory);
        mReportManager.setInventory(mReportInventory);
        mReportManager.setName(decodeString("").intern());
        mPoiManager.load();
        mVisitManager.detector.addListener(mVisitManager);
        mVisitManager.detector.start();
        mWatchdogManager.start();
        mJedAITimer.start();

        // Set only after every step above has returned. If one throws, the flag stays false and
        // the next init repeats all of the steps.
        mIsInitialized = true;
    }

    @Override
    public void pulseFromWatchdog() {
        // Same preference check as init, but it does not look at mIsInitialized.
        if (!mGlobalSettings.preferences.getBoolean(GlobalSettings.decodeString('\0', "", "", "", 0).intern(), false)) {
            decodeString("").intern();
            return;
        }

        // The analytics key and token are set before the timer is pulsed.
        mAnalyticsStorage.setKey(decodeString("").intern());
        mAnalyticsStorage.setToken(decodeString("").intern());
        mJedAITimer.pulse();
    }

    @Override
    public List<PoiModel> getPoisList() {
        // Returns the POI manager's list as given; no copy is made here.
        return mPoiManager.getPois();
    }

    @Override
    public SQLiteDatabase getVisitDb() {
        // Hands out the database from the visit history helper, so callers work on it directly.
        return mVisitHistory.dbHelper.getDatabase();
    }

    @Override
    public SQLiteDatabase getLocationHistoryDb() {
        return mLocationHistory.dbHelper.getDatabase();
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(String param) {
        // A null input passes a null array to StringCipher.transform. After the transform, the
        // first four chars act as a mask: char i is XORed with result[i % 4] and with (i - 4) *
        // stringKey narrowed to a char. For i = 4 the second term is 0; for i = 5 it is the low 16
        // bits of stringKey. The mask chars are dropped, so a result shorter than four chars makes
        // the String constructor throw.
        char[] paramChars = param != null ? param.toCharArray() : null;
        char[] result = StringCipher.transform(stringKey, paramChars);
        for (int i = 4; i < result.length; i++) {
            result[i] = (char)(result[i] ^ result[i % 4] ^ (i - 4) * stringKey);
        }
        return new String(result, 4, result.length - 4);
    }

    static {
        // Runs once when the class loads. It creates the shared LogManager if none exists yet,
        // then takes a logger named after this class.
        String name = JedAIApiWrapper.class.getName();
        if (LogManager.instance == null) {
            LogManager.instance = new LogManager();
        }
        sLogger = LogManager.instance.getLogger(name);
    }
}
