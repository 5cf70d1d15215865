/*
 * Runs the speedometer's long-lived foreground service. It starts a location provider and a set of
 * tools, refreshes them from a main-thread loop every 200 ms, and shows speed, distance and
 * duration in a status bar notification. Location and sensor data arrive through EventBus
 * subscriptions and GPS callbacks; they are kept as the last location, passed to the check-in
 * recorder and turned into a scaled speed for the notification icon. Bound clients get the
 * instance through LocalBinder and drive the tools, overlays and track player through its public
 * methods. Start intents and broadcast receivers carry exit, power-off and overlay-toggle
 * commands, and the exit paths lead to shutdown, which saves state, tears down once and ends the
 * process.
 */
package com.valnozo.core.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.valnozo.core.AppHelper;
import com.valnozo.core.DrawableIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.StyleIds;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.content.UlysseId;
import com.valnozo.core.location.LocationProvider23;
import com.valnozo.core.location.LocationProvider30;
import com.valnozo.core.location.LocationProviderBase;
import com.valnozo.core.overlay.OverlayAppsList;
import com.valnozo.core.overlay.OverlayAppsRequest;
import com.valnozo.core.overlay.OverlayManager;
import com.valnozo.core.preferences.AppStateId;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tools.AddressFinder;
import com.valnozo.core.tools.BatteryMonitor;
import com.valnozo.core.tools.CompassTool;
import com.valnozo.core.tools.GPSTool;
import com.valnozo.core.tools.MoveTimeTracker;
import com.valnozo.core.tools.RacingTool;
import com.valnozo.core.tools.SpeedLimitAlarm;
import com.valnozo.core.tools.ToolRegistry;
import com.valnozo.core.tools.WeatherUpdater;
import com.valnozo.core.tracks.TrackPlayer;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.core.tracks.track2.cleaner.TrackCleanerLauncher;
import com.valnozo.core.tracks.track2.trackBox.TrackBoxProvider;
import com.valnozo.core.weather.CheckinUploader;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.config.AppConfig;
import com.valnozo.toolcore.config.ThemeConfig;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.utils.AppUtils;
import com.valnozo.toolcore.weather.WeatherProvider;

import app.location.model.ChannelKey;
import app.location.model.Flag;
import app.location.model.LocationPair;
import common.app.api.external.ExternalListener;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This is an application service that runs in background and provides access for UI thread to calculated parameters.
 */
public class UlysseSpeedoService extends Service implements TrackPlayer.Listener, GPSTool.StateListener {

	private static String logTag = "UlysseSpeedoService";

	public final static int sdkVersion = 
		(android.os.Build.VERSION.SDK_INT > 15) ? Integer.parseInt(Build.VERSION.SDK) : Integer.parseInt(Build.VERSION.SDK);

	/**
	 * Counts bound clients across binds and unbinds. It is static and only changed while holding
	 * bindLock, so onUnbind sees zero only after the last client has left.
	 */
	private static long bindCount = 0;
	private static Object bindLock = new Object();
	/**
	 * Static guard so the teardown block in shutdown runs once per service start; only onCreate
	 * sets it back to false.
	 */
	private static boolean shutdownDone = false;

	private int colorGreen = Color.rgb(0, 220, 0);
	private int colorRed = Color.rgb(255, 50, 0);

	/**
	 * Partial wake lock taken in onCreate and released in shutdown.
	 */
	private PowerManager.WakeLock wakeLock;
	private NotificationManager notificationManager = null;
	/**
	 * Built in setMainActivity. From API 21 on, updateNotificationIcon posts only through this
	 * object, so the speed icon isn't updated while it is null.
	 */
	private SpeedometerNotification statusNotifier = null;  // extra status bar icon

	/**
	 * Created on the thread that creates the service and used for the periodic refresh loop.
	 */
	private Handler mainHandler = new Handler();
	PendingIntent activityIntent = null;
	

	/**
	 * The tools are created in onCreate and driven from refreshData, loadPreferences, pauseAll,
	 * resumeAll and shutdown. They are public so bound clients can read them directly.
	 */
	public RacingTool speedTool = null;
	public ToolRegistry tripTracker = null;
	public GPSTool gpsTool = null;
	public SpeedLimitAlarm speedLimitAlarm = null;
	public MoveTimeTracker motionTool = null;
	public AddressFinder addressFinder = null;
	public CompassTool compassTool = null;
	public BatteryMonitor batteryMonitor = null;
	public WeatherUpdater weatherUpdater = null;
	
	/**
	 * Registered in onCreate and unregistered in shutdown; its light changes come back here as
	 * LightStateEvent.
	 */
	private LightSensorMonitor lightSensor;
	// broadcast receiver to handle all kinds of situations (Exit, power off ...)
    private OverlayToggleReceiver overlayReceiver = new OverlayToggleReceiver();

    /**
     * Created near the end of onCreate. It receives every location from the LocationPair event,
     * and from onLocationChanged when logLocations is on. It sends a check-out in shutdown while
     * recorderEnabled is set.
     */
    private CheckinUploader trackRecorder = null;
    private boolean recorderEnabled = true;
    
    /**
     * Optional listener set by setExternalListener. It gets raw locations and the current
     * preferences, and is stopped in shutdown.
     */
    private ExternalListener extListener = null;
	
	// stop the application when power disconnected in the background
	protected boolean stopOnPowerOff = false;
	/**
	 * Both flags are read from preferences in loadPreferences and again on each POWER_OFF intent.
	 */
	protected boolean stopOnPowerOffTimeout = false;
    /**
     * Receives the app's own power-disconnected action, which powerDisconnectReceiver relays from
     * the system broadcast. It turns that action into a POWER_OFF start intent for
     * handleStartIntent, and does nothing once ThemeConfig.debug is set.
     */
    protected class PowerOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ThemeConfig.debug) {
				Intent exitIntent = new Intent(context, UlysseSpeedoService.class);
				exitIntent.putExtra("com.valnozo.speedo.POWER_OFF", true);
				UlysseSpeedoService.this.startService(exitIntent);
			}
		}
    }
    protected PowerOffReceiver powerOffReceiver = new PowerOffReceiver();
	

	// exit the service when the application is no longer in the foreground
	protected class AppStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fires on the speedometer exit broadcast. The service shuts down unless the
			// foreground package name contains the speedometer package.
			String curPackage = AppUtils.getForegroundPackage(context);
			if (!curPackage.contains("com.valnozo.speedometer")) {
				shutdown();
			}
		}
	}
	protected AppStateReceiver appExitReceiver = new AppStateReceiver();


	/**
	 * Handles the control action. Extra 2 comes from the exit button built in buildNotification
	 * and exits the app. Extra 3 toggles overlays through a start intent, and other values are
	 * ignored.
	 */
	protected class ControlReceiver extends BroadcastReceiver {
		
		protected Intent createToggleIntent(Context context) {
			Intent toggleIntent = new Intent(context, UlysseSpeedoService.class);
			toggleIntent.putExtra("com.valnozo.speedo.TOGGLE_OVERLAYS", true);
			return toggleIntent;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.valnozo.speedometer.action.ACTION_CONTROL")) {
				int cmd = intent.getIntExtra("extra", 0);
				switch (cmd) {
				case 2:
					exitApp();
					break;
				case 3:
					// toggle overlay mode
					if (!ThemeConfig.debug)
						startService(createToggleIntent(context));
					break;
				}
			}
		}
	}

	protected ControlReceiver toggleReceiver = new ControlReceiver();

	/**
	 * Listens for the overlay-switch action sent by the notification's second button. It routes
	 * the toggle through onStartCommand and handleStartIntent instead of calling toggleOverlays
	 * itself.
	 */
	private class OverlayToggleReceiver extends BroadcastReceiver {

		protected Intent createToggleIntent(Context context) {
			Intent toggleIntent = new Intent(context, UlysseSpeedoService.class);
			toggleIntent.putExtra("com.valnozo.speedo.TOGGLE_OVERLAYS", true);
			return toggleIntent;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ThemeConfig.debug) {
				UlysseSpeedoService.this.startService(createToggleIntent(context));
			}
		}
	}

	
	/**
	 * Chosen by API level in onCreate. refreshData, loadPreferences and the start and stop helpers
	 * all use it without a null check, so it must exist before they run.
	 */
	private LocationProviderBase locationProvider = null;

	/**
	 * Returned from onBind so clients in the same process get this instance and call its public
	 * methods.
	 */
	public class LocalBinder extends Binder {
		public UlysseSpeedoService getService() {
			return UlysseSpeedoService.this;
		}
	}
	
	private final Handler timerHandler = new Handler();
	
	private final TimerTask mRestartTimerTask = new TimerTask() {
		public void run() {
			timerHandler.post(new Runnable() {
                  @Override
                  public void run() {
                	  stopLocation();
                	  startLocation();
                  }
              });
		}
	};

	private final Timer periodicTimer = new Timer();

	/**
	 * Timer.cancel drops pending tasks and ends the timer thread, and purge clears the queue. A
	 * cancelled Timer can't take new tasks, so this belongs only in shutdown.
	 */
	private void stopPeriodicTimer() {		
		periodicTimer.cancel();
		periodicTimer.purge();	
	}

    /**
     * Copy of STOP_FROM_UI read in onCreate. True means the previous run went through
     * saveStopFromUi, so the saved current trip is not restored.
     */
    public boolean stopFromUi = true;

	
	Handler delayHandler = new Handler();
	/**
	 * Runs ten seconds after a POWER_OFF intent when the timeout option is on. Registering a null
	 * receiver returns the sticky battery intent. EXTRA_PLUGGED is 0 on battery and defaults to -1
	 * here when missing, so both count as unplugged and exit the app. A charger plugged back in
	 * within the wait keeps the app running.
	 */
	private Runnable unpluggedStopTask = new Runnable() {
		@Override
		public void run() {
			// simple detection of power connection status
			Intent batteryStatus = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));   
			int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);                                                 
			if (plugged <= 0) {
				exitApp();
			}
		}
	};
	
	/**
	 * Net balance of INAPP_EVENT extras: 1 raises it and 0 lowers it. Overlays count as visible
	 * only while it is above zero.
	 */
	private int inAppEventCount = 0; // normal if 0 or less
	
	Handler exitHandler = new Handler();
	private Runnable exitTask = new Runnable() {
		@Override
		public void run() {
			exitHandler.removeCallbacks(exitTask);
			Intent exitIntent = new Intent(getApplicationContext(), mainActivityClass);
			exitIntent.putExtra("com.valnozo.speedo.POWER_OFF", true);
			handleStartIntent(exitIntent);
		}
	};
	
	private int tickCounter = 0;
	
	/**
	 * Keeps at most one trip-saving thread running. refreshData sets it, and the saving thread
	 * clears it once saveTrips returns.
	 */
	private AtomicBoolean cleanupRunning = new AtomicBoolean(false);
	
	/*
	 * Called once a second by the periodic task: updates the tools and overlays,
	 * and saves the trips every 60 ticks.
	 */
	protected void refreshData() {
			
		// Each tool ticks only while enabled, so a tool switched off in preferences costs nothing
		// here.
		if (speedTool.enabled)
			speedTool.tick();

		if (gpsTool.enabled)
			gpsTool.updateState();
		
		if (tripTracker.enabled)
			tripTracker.onTick();

		if (weatherUpdater.enabled)
			weatherUpdater.tick();
		
		// The alarm view gets trip, GPS and bearing data only once it reports ready. The data is
		// read from the other tools right after they ticked above.
		if (speedLimitAlarm.enabled && speedLimitAlarm.isViewReady()) {
			speedLimitAlarm.setCurrentTrip(tripTracker.getCurrentTrip());
			speedLimitAlarm.setTodayTrip(tripTracker.getTodayTrip());
			speedLimitAlarm.setGpsStatus(gpsTool.getGpsStatus());
			speedLimitAlarm.setBearing(compassTool.getBearing());
			speedLimitAlarm.refreshView();
		}
		
		// Movement counts only with a nonzero current speed or a recent or usable GPS signal.
		// Without one of these, the provider's moving flag is ignored and motion is reported as
		// stopped.
		motionTool.setMoving(locationProvider.currSpeed != 0 || gpsTool.signalRecent || gpsTool.usable ? locationProvider.moving
				: false);
		if (motionTool.enabled) 
			motionTool.invalidateView();
		
		if (addressFinder.enabled)
			addressFinder.onReset();
		
		if (compassTool.enabled)
			compassTool.tick();

		// closeOverlay in shutdown sets the manager to null, so this check keeps a late tick from
		// touching it.
		if (overlayManager != null) {
			overlayManager.updateTripDisplay();
			overlayManager.onVisibilityChanged(AppHelper.hasActiveTracks(getApplication()));
		}

		// The pre-increment and the strict comparison make the save run on the 61st call. The
		// counter goes 1 to 61, resets to 0, and the cycle starts again.
		if (++tickCounter > 60) {
			tickCounter = 0;
			// compareAndSet skips this round while the previous save is still running. Saving runs
			// on its own thread so the main-thread loop doesn't wait for disk work.
			if (cleanupRunning.compareAndSet(false, true))
				try {
					new Thread() {
						@Override
						public void run() {
							UlysseSpeedoService.this.tripTracker.saveTrips();
							cleanupRunning.set(false);
						}
					}.start();
				} catch (OutOfMemoryError e) {
					// ignore
				}
		}
	}
	
	/**
	 * Main-thread loop posted every updateIntervalMs. refreshData runs at most once per wall-clock
	 * second, although the loop runs about five times a second. Overlays refresh once the time
	 * passes refreshDeadline, which is then set two intervals ahead. An update at t=0 sets the
	 * deadline to 400; the runs near 200 and 400 don't pass it and the next one does, so overlays
	 * update about every third run. Reposting stops once ThemeConfig.debug is set.
	 */
	private Runnable periodicTask = new Runnable() {
		@Override
		public void run() {
			long currTime = System.currentTimeMillis();
			long currSecond = currTime / 1000;
			if (currSecond > lastSecond) {
				lastSecond = currSecond;
				refreshData();
			}
 			if (currTime > refreshDeadline) {
 				refreshDeadline = currTime + updateIntervalMs * 2;
				overlayManager.updateOverlays(!speedLimitAlarm.inputTimeout);
 			}
			if (!ThemeConfig.debug) {
				mainHandler.postDelayed(this, updateIntervalMs);
			}
		}
	};
	
	/**
	 * Loaded from PREF_MAIN_ACTIVITY in onCreate or set by setMainActivity. While it is null,
	 * buildNotification returns null and exitApp skips launching the activity.
	 */
	private Class<?> mainActivityClass = null;
	
	/*
	 * return true if track player is running
	 */
	public boolean isTrackPlaying() {
		return trackPlayer != null ? trackPlayer.isPlaying() : false;
	}

	/**
	 * The window type depends on API level: TYPE_SYSTEM_ALERT below 26 and
	 * TYPE_APPLICATION_OVERLAY from 26, where apps can no longer use the older alert types. The
	 * window takes neither focus nor touches, so input goes to the app underneath.
	 */
	private WindowManager.LayoutParams sysAlertParams = new WindowManager.LayoutParams
		   (WindowManager.LayoutParams.WRAP_CONTENT
		   ,WindowManager.LayoutParams.WRAP_CONTENT
		   ,Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
		   ,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		       | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
		   ,PixelFormat.TRANSLUCENT);

	/**
	 * Milliseconds between loop runs; refreshDeadline moves ahead by twice this value.
	 */
	private int updateIntervalMs = 200;
	private long lastSecond = 0;
	private long refreshDeadline = 0;
	
	/**
	 * getAndSet lets only the first caller of shutdown through. Nothing in this class clears the
	 * flag, so an instance shuts down at most once.
	 */
	private AtomicBoolean stopping = new AtomicBoolean(false);

	/*
	 * Shutdown the service
	 */
	private void shutdown() {
		synchronized (this) {
			if (stopping.getAndSet(true))
				return;
			
			TrackBoxProvider.getInstance2().logout();
			
			// STOP_FROM_UI and the last location are written before anything is stopped, so the
			// next onCreate skips restoring the trip.
			saveStopFromUi();

			stopPeriodicTimer();
			stopLocation();

			if (trackPlayer != null)
				trackPlayer.stop();
			
			tripTracker.cancelAddressLookup();

			
			// The static shutdownDone keeps this teardown from running twice; only onCreate clears
			// it.
			if (!shutdownDone) {
				if (trackRecorder != null && recorderEnabled)
					trackRecorder.sendCheckout();
				
				TrackStore.setStoreEnabled(false);
				TrackStore.resetRecording();
				
				overlaySpeedShown = false;
				closeOverlay();

				// Removing the loop callback stops refreshes before the tools the loop uses are
				// switched off below.
				mainHandler.removeCallbacks(periodicTask);

				// unregister event listener for data updates
				gpsTool.removeListener(this);
				gpsTool.removeListener(speedLimitAlarm);
				gpsTool.removeListener(compassTool);

				// Leaves foreground state with the same START_ID that showNotification used, then
				// clears the remaining notifications.
				ApiFeatures.getInstance().getAdapter().stopForegroundCompat(this, this.notificationManager, START_ID);
				notificationManager.cancelAll();
				speedLimitAlarm.stopPlayback();
				
				// prepare data collection, background and services for the future startup
				speedTool.setSuspended(true);
				weatherUpdater.setListening(true);
				gpsTool.setPaused(true);

				tripTracker.enableTracking(true);
				speedLimitAlarm.setListening(true);
				motionTool.setScreenOn(true);
				compassTool.setListening(true);
				batteryMonitor.setMonitoring(true);
				addressFinder.setTracking(true);

				ApiFeatures.getInstance().getAdapter().notifyBackupDataChanged(this);
				
				lightSensor.unregister();

				// unregisterReceiver throws IllegalArgumentException for a receiver that isn't
				// registered; the message is logged.
				try {
					unregisterReceiver(overlayReceiver);
					unregisterReceiver(powerOffReceiver);
					unregisterReceiver(powerDisconnectReceiver);
					unregisterReceiver(appExitReceiver);
					unregisterReceiver(toggleReceiver);
				} catch (IllegalArgumentException e) {
					Log.e(logTag, e.getMessage());
				}

				shutdownDone = true;
				
				releaseWakeLock();
				
				WeatherProvider.refresh();
				
				// Pairs with the register call in onCreate, so no further events reach this
				// instance.
				EventBus.getDefault().unregister(this);

				if (extListener != null) {
					extListener.stop();
				}

			}
			// Stop the entire Application
			stopSelf();
			// System.exit(0) ends every component of the process, not just this service.
			System.exit(0);
		}
	}

	/**
	 * From API 33 the receiver is registered as not exported, so only broadcasts from this app
	 * reach it. Older versions have no such flag and use the plain call.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Destroys the overlay manager and clears the field, which is what the null checks elsewhere
	 * test.
	 */
	private void closeOverlay() {
		if (overlayManager != null) {
			overlayManager.destroy();
			overlayManager = null;
		}
	}

	/**
	 * Returns false when preferences are missing or reading throws, so a failure leads to the trip
	 * being restored.
	 */
	private boolean readStopFromUi() {
		boolean stop = false;

		try {
			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this);
			if (prefs != null)
				stop = prefs.getBoolean("STOP_FROM_UI", false);
		}
		catch (Exception e) {
			// ignore
		}
		return stop;
	}

	/**
	 * Converts a speed in m/s to whole display units: multiply by speedFactor, round half up with
	 * floor(x + 0.5), then drop the sign. In km/h, 10 m/s gives floor(36.5) = 36, and -1.2 m/s
	 * gives floor(-3.82) = -4, shown as 4.
	 */
	private int scaleSpeed(float currentSpeed) {
		return  (int)Math.abs(Math.floor(currentSpeed * speedFactor + 0.5));
	}
	
	/**
	 * Returns true only when the intent made the app exit. Toggles, in-app events, delayed
	 * power-off checks and unrecognised intents return false, and onStartCommand then uses the
	 * default handling. POWER_OFF is tested first, so an intent carrying it never reaches the
	 * APP_EXIT, toggle or in-app branches.
	 */
	private boolean handleStartIntent(Intent intent) {
		if (intent == null) {
			return false;
		}
		
		boolean exitOnPowerOff = intent.getBooleanExtra("com.valnozo.speedo.POWER_OFF", false);
		if (exitOnPowerOff) {
			// The power-off options are read fresh from the current profile, so a change made
			// since the last loadPreferences already counts.
			SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(this);
			if (settings != null) {
				stopOnPowerOffTimeout = settings.getBoolean("PREF_STOP_POWER_OFF_TIMEOUT", false);
				stopOnPowerOff = settings.getBoolean("PREF_STOP_POWER_OFF", false);
			}
			if (stopOnPowerOff) {
				if (stopOnPowerOffTimeout) {
					Log.d(logTag, "exit on power off timeout");
					// Removing before posting restarts the ten-second wait on each new disconnect
					// instead of queuing several checks.
					delayHandler.removeCallbacks(unpluggedStopTask);
					delayHandler.postDelayed(unpluggedStopTask, 10000);
					return false;
				}
				exitApp();
				return true;
			}
		} else {
			boolean exit = intent.getBooleanExtra("com.valnozo.speedo.APP_EXIT", false);
			if (exit) {
				exitApp();
				return true;
			}
			boolean toggleOvr = intent.getBooleanExtra("com.valnozo.speedo.TOGGLE_OVERLAYS", false);
			if (toggleOvr) {
				toggleOverlays();
				return false;
			}
			// process inAppEvent; 2 means no event
			int isInApp = intent.getIntExtra("com.valnozo.speedo.INAPP_EVENT", 2);
			// Values 1, 1, 0 leave the count at 1 and overlays visible. Any value below 2 other
			// than 0 counts as a raise, and 2 is the default meaning no event.
			if (isInApp < 2) {
				inAppEventCount += (isInApp == 0) ? -1 : 1;
				if (overlayManager != null) {
					overlayManager.onVisibilityChanged(inAppEventCount > 0);
				}
			}
		}

		return false;
	}
	
	/**
	 * Does nothing once ThemeConfig.debug marks the app as finished.
	 */
	private void startLocation() {
		if (!ThemeConfig.debug) {
			locationProvider.start();
		}
	}
	
	

	/**
	 * The field is cleared only after a release, so the next acquireWakeLock creates a new lock.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	private void clearStopFromUi() {		
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("STOP_FROM_UI", false);
			ed.commit();
		}
	}

	/**
	 * commit writes synchronously, which matters because shutdown ends the process right after.
	 * LAST_KNOWN_LOCATION stores the location kept up to date by the LocationPair event.
	 */
	private void saveStopFromUi() {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("STOP_FROM_UI", true);
			ed.putString("LAST_KNOWN_LOCATION", lastLocation.toJson2());
			ed.commit();
		}

	}

	public void stopLocation() {
		locationProvider.finish();
	}
	
	private TrackPlayer trackPlayer = null;
	
	/**
	 * Takes the shared TrackPlayer instance and registers this service as its listener. Called
	 * from onCreate; before that, the player methods below do nothing.
	 */
	private void startTrackPlayer() {
		trackPlayer = TrackPlayer.getInstance(getApplicationContext());
		trackPlayer.setListener(this);
	}
	
	/**
	 * start foreground, regardless of API level
	 * @param notification
	 */
	private void showNotification(Notification notification) {
		// Uses START_ID, so the later notify calls in updateNotificationIcon replace this same
		// notification.
		ApiFeatures.getInstance().getAdapter().startForegroundCompat(this, this.notificationManager, START_ID, notification);
	}
	
	/**
	 * lock to prevent device sleeping
	 */
	private void acquireWakeLock() {
		// A partial wake lock keeps the CPU running with the screen off. An existing lock is
		// reused and acquired only if not held, so repeated calls don't stack. Failures are
		// logged, and the service keeps running without the lock.
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm == null) {
				Log.e(logTag, "Power manager not found");
				return;
			}
			if (wakeLock == null) {
				wakeLock = pm
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
				if (wakeLock == null) {
					Log.e(logTag, "Could not create new wake lock");
					return;
				}
			}
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
				if (!wakeLock.isHeld()) {
					Log.e(logTag, "Failed to acquire wake lock");
				}
			}
		} catch (RuntimeException e) {
			Log.e(logTag, "RuntimeException on acquireWakeLock: " + e.getMessage(), e);
		}
	}
	

	
	private void onHandlerMessage() {
	}

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			onHandlerMessage();
		}
	};
	

	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel() {
		                
		// The user-visible name of the channel.
		CharSequence name = "Speedometer";
		// The user-visible description of the channel.
		String description = "Speedometer notifications";
		// IMPORTANCE_LOW shows the notification without sound. Creating a channel whose id already
		// exists with the same values has no effect, so this may run on every build.
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL, name, importance);
		// Configure the notification channel.
		mChannel.setDescription(description);
		mChannel.setLightColor(Color.BLUE);
		notificationManager.createNotificationChannel(mChannel);
		
	}
	
	/**
	 * set notification channel for Android Oreo and later
	 * @param builder
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void setChannelId(NotificationCompat.Builder builder) {
		builder.setChannelId(NOTIFICATION_CHANNEL);
	}
	
	/**
	 * Runs on its own thread to keep storage access off the main thread. mkdirs returns false when
	 * the directory already exists, and only then are its files deleted. A null listing makes the
	 * loop throw, and the catch absorbs it.
	 */
	private void cleanTempDirectory() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean externalStorageAvailable = false;
				boolean externalStorageWriteable = false;
				String state = Environment.getExternalStorageState();

				if (Environment.MEDIA_MOUNTED.equals(state)) {
				    // We can read and write the media
				    externalStorageAvailable = externalStorageWriteable = true;
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				    // We can only read the media
				    externalStorageAvailable = true;
				    externalStorageWriteable = false;
				} else {
				    // Something else is wrong. It may be one of many other states, but all we need
				    //  to know is we can neither read nor write
				    externalStorageAvailable = externalStorageWriteable = false;
				}
				if (externalStorageWriteable && externalStorageAvailable) {
					File extMemDir = Environment.getExternalStorageDirectory();
					File tempDir = new File(extMemDir.getAbsolutePath()+"/valnozo/meters/tmp/");
					if (!tempDir.mkdirs()) {
						try {
							for (File file: tempDir.listFiles())
								file.delete();
						} catch (Exception e) {
							//ignore
						}
					}
				}
			}
		}).start();
	}
	
	
	/**
	 * Notification id shared by the foreground start, every notify call and stopForegroundCompat
	 * in shutdown.
	 */
	private final static int START_ID = 1;
    
    
    private static final String NOTIFICATION_CHANNEL = "USpeedo_02";
	
	Intent controlIntent = null;
	PendingIntent controlPendingIntent = null;
	
	Intent overlaySwitchIntent = null;
	PendingIntent overlaySwitchPendingIntent = null;

	/**
	 * Returns null until the main activity class is known. The pending intents are created once
	 * and cached in fields. The exit button sends control extra 2 for ControlReceiver, and the
	 * overlay button sends the action OverlayToggleReceiver listens for.
	 */
	public Notification buildNotification(int iconResId) {
		if (mainActivityClass == null) {
			return null;
		}
		
		if (controlIntent == null) {
			controlIntent = new Intent("com.valnozo.speedometer.action.ACTION_CONTROL");
			controlIntent.putExtra("extra", 2);
		}
		if (controlPendingIntent == null) {
			controlPendingIntent = PendingIntent.getBroadcast(this, 0, controlIntent, PendingIntent.FLAG_IMMUTABLE);
		}

		if (overlaySwitchIntent == null) {
			overlaySwitchIntent = new Intent("com.valnozo.speedometer.action.OVERLAY_SWITCH");
		}
		if (overlaySwitchPendingIntent == null) {
			overlaySwitchPendingIntent = PendingIntent.getBroadcast(this, 0, overlaySwitchIntent, PendingIntent.FLAG_IMMUTABLE);
		}

		if (activityIntent == null && mainActivityClass != null) {
			activityIntent = PendingIntent.getActivity(this, 0, new Intent(this, mainActivityClass), PendingIntent.FLAG_IMMUTABLE);
		}
		
		
		Resources res = getResources();
		Bitmap largeIcon = BitmapFactory.decodeResource(res, DrawableIds.icon);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		builder.setSmallIcon(iconResId);
		builder.setAutoCancel(true);
		builder.setContentTitle(getString(ResourceIds.app_name));
		builder.setContentText(getString(ResourceIds.service_active));
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setWhen(0);
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(ResourceIds.menu_exit), controlPendingIntent);
		builder.addAction(DrawableIds.ic_featured_video_black_24dp, getString(ResourceIds.pref_cat_screen_overlay), overlaySwitchPendingIntent);

		if (largeIcon != null)
            builder.setLargeIcon(largeIcon);
        // set notification channel for API 26+
		if (Build.VERSION.SDK_INT > 25) {
			createNotificationChannel();
			setChannelId(builder);
		}
		if (activityIntent != null)
			builder.setContentIntent(activityIntent);

		// The expanded view is added only while a trip exists. Speed and distance use the same
		// unit factors and labels as the rest of the service.
		TripStatus trip = tripTracker.getCurrentTrip();
		if (trip != null) {
			NotificationCompat.InboxStyle bigStyle = new NotificationCompat.InboxStyle();
	        bigStyle.addLine(String.format("Last speed: %.1f %s", tripTracker.currentSpeed * speedFactor, speedUnitLabel));
	        bigStyle.addLine(String.format("Distance: %.1f %s", trip.getTotalDistance() * distanceFactor, distUnitLabel));
			// A total time of 3 725 000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 seconds,
			// shown as Duration: 1:02:05.
			long  allSecs = trip.getTotalTime() / 1000;
			long  secs = allSecs % 60;
			long  mins = (allSecs / 60) % 60;
			long  hours = allSecs / 3600;
			bigStyle.addLine(String.format("Duration: %d:%02d:%02d", hours, mins, secs));

            builder.setStyle(bigStyle);
		}
		
		return builder.build();
	}
	
	
	private OverlayManager overlayManager = null;

	private int iconStyle = 0;
	private boolean overlaySpeedShown = false;
	/**
	 * Picks an icon for the ten-unit speed band and a level for the position inside it, then posts
	 * the notification under START_ID.
	 */
	private void updateNotificationIcon(int speed) {
		int iconId = DrawableIds.status_icon;
		int iconLevel = 0;

		if (!showStatusSpeed) {
			iconId = colorStatusBar ? DrawableIds.status_icon : DrawableIds.status_icon_white;
		}
		else {
			// Either state flag replaces the speed icon with the no-speed variant. onStateChanged
			// clears both flags when tracking is disabled.
			if (stateFlagA || stateFlagB) {
				iconId = colorStatusBar ? DrawableIds.sp_none : DrawableIds.spw_none;
				
			} else {
				// sp indexes the 14 bands from 0 to 130 and is clamped to the last one. A speed of
				// 57 gives band 5 (the 50 icon); 145 gives 14, clamped to 13.
				int sp = speed/10;
				if (sp < 0) {
					sp = -sp;
				}
				if (useSpeedLimits && iconStyle == 1) {
					if (sp >= speedIconsGreen.length)
						sp = speedIconsGreen.length - 1;
					iconId = speedIconsGreen[sp];
				} else if (useSpeedLimits && iconStyle == 2) {
					if (sp >= speedIconsRed.length)
						sp = speedIconsRed.length - 1;
					iconId = speedIconsRed[sp];
				} else {
					if (colorStatusBar) {
						if (sp >= speedIcons.length)
							sp = speedIcons.length - 1;
						iconId = speedIcons[sp];
					} else {
						if (sp >= speedIconsWhite.length)
							sp = speedIconsWhite.length - 1;
						iconId = speedIconsWhite[sp];
					}
				}

				// Below 130 the level is the last digit, so 57 gives 7. From 130 up, every speed
				// shares the last icon and the level is the excess over 130, so 145 gives 15.
				if (speed < 130) {
					iconLevel = speed % 10;
				}
				else {
					iconLevel = speed - 130;
				}
			}
		}

		// Before API 21 a full notification is built and its icon fields are overwritten. From 21
		// the notification comes from statusNotifier, and nothing is posted while that is null.
		if (android.os.Build.VERSION.SDK_INT < 21) {

			Notification notification = buildNotification(colorStatusBar ? DrawableIds.status_icon : DrawableIds.status_icon_white);
			if (notification != null) {
				notification.icon = iconId;
				notification.iconLevel = iconLevel;
				try {
					notificationManager.notify(START_ID, notification);
				} catch (RuntimeException e) {
					Log.e(logTag, e.getMessage());
				}
			}
		} else {
			if (statusNotifier != null) {
				
				TripStatus trip = tripTracker.getCurrentTrip();
				float scale_speed = 0;
				float scale_distance = 0;
				long time = 0;
				if (trip != null) {
					scale_speed = (float) (tripTracker.currentSpeed * speedFactor);
	    			scale_distance = (float) (trip.getTotalDistance() * distanceFactor);
	    			time = trip.getTotalTime() / 1000;  // get only seconds
				}

				try {
					notificationManager.notify(START_ID, statusNotifier
							.buildStatusNotification(iconId, iconLevel, scale_speed, scale_distance, time, speedUnitLabel, distUnitLabel));
				} catch (RuntimeException e) {
					Log.e(logTag, e.getMessage());
				}
			}
		}
	}

	/**
	 * Thread launched to do status bar icon update.
	 */
	private AtomicBoolean notifyBusy = new AtomicBoolean(false);
	
	/**
	 * Builds and posts the notification on a new thread, so the main thread, where location events
	 * are handled, doesn't wait. A failure to start the thread is logged when it carries a
	 * message.
	 */
	public void updateSpeed(final int speed) {
		if (notifyBusy.getAndSet(true))
			return;
		try {
			new Thread() {
				@Override
				public void run() {
					updateNotificationIcon(speed);
				}
			}.start();
		}
		catch (RuntimeException e) {
			String msg = e.getMessage();
			if (msg != null)
				Log.e(logTag, e.getMessage());
		}
		catch (OutOfMemoryError e) {
			String msg = e.getMessage();
			if (msg != null)
				Log.e(logTag, e.getMessage());
		}
		finally {
			notifyBusy.set(false);
		}
	}
	
	/**
	 * TrackPlayer.Listener callbacks the service doesn't act on; onTrackCommand returns false for
	 * every command.
	 */
	public void onPlayerReset() {}
	
	public void onListenerAttached(TrackPlayer.Listener listener) {}

	public boolean onTrackCommand(int index, TrackPlayer.Listener listener) {
		return false;
	}


    /**
     * The defaults give km/h and km until loadPreferences runs. speedFactor turns m/s into the
     * display speed, and distanceFactor turns meters into the display distance.
     */
    private int speedUnitsIndex = 0;
    private double speedFactor = 3.6;
    private double distanceFactor = 0.001;
    private boolean colorStatusBar = sdkVersion <= 9;
    private boolean showStatusSpeed = false;
    private boolean backgroundAlarm = true;
    private boolean allowLimitsSound = true;
    private boolean useSpeedLimits = true;
    private boolean altimeterBase = true;
    private String speedUnitLabel = "km/h";
    private String distUnitLabel = "km";
    private boolean slowSpeedMode = false;

    /**
     * Set only in onStateChanged; either one being true makes the status icon show no speed.
     */
    private boolean stateFlagA = false;
    private boolean stateFlagB = false;
    
	/**
	 * Reads the current profile and pushes settings into the location provider, overlay manager
	 * and external listener, then reloads every tool. Called from onCreate after the tools and
	 * provider exist, and again from resumeAll and on light changes.
	 */
	public void loadPreferences() {
		SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(this);
		if (settings != null) {

			Resources res = getResources();
			// speed units
			speedUnitsIndex = Integer.parseInt(settings.getString("PREF_SPEED_UNITS", "1"));
			switch (speedUnitsIndex) {
			case 1:
				speedFactor = 2.236936;
				speedUnitLabel = res.getString(ResourceIds.speed_units_ml);
				break;

			case 2:
				speedFactor = 1.943844;
				speedUnitLabel = res.getString(ResourceIds.speed_units_knots);
				break;

			default:
				speedFactor = 3.6;
				speedUnitLabel = res.getString(ResourceIds.speed_units_km);
				break;
			}
			// distance units
			int distUnitsIndex = Integer.parseInt(settings.getString("PREF_DISTANCE_UNITS", "1"));
			switch (distUnitsIndex) {
			case 1:
				distanceFactor = 0.000621;
				distUnitLabel = res.getString(ResourceIds.dist_units_miles_f);
				break;

			case 3:
				distanceFactor = 0.00054;
				distUnitLabel = res.getString(ResourceIds.dist_units_naval);
				break;
				
			default:
				distanceFactor = 0.001;
				distUnitLabel = res.getString(ResourceIds.dist_units_km);
				break;
			}
			
			// altimeter base msl/wgs84
			int baseIndex = Integer.parseInt(settings.getString("PREF_ALTIMETER_BASE", "1"));
			if (baseIndex == 1)
				altimeterBase = true;
			else
				altimeterBase = false;
			
			stopOnPowerOff = settings.getBoolean("PREF_STOP_POWER_OFF", false);
			stopOnPowerOffTimeout = settings.getBoolean("PREF_STOP_POWER_OFF_TIMEOUT", false);

			// notification settings
			colorStatusBar = settings.getBoolean("PREF_STATBAR_COLOR",  sdkVersion < 9);
			showStatusSpeed = settings.getBoolean("PREF_SHOW_STATUS_SPEED", true);
			backgroundAlarm = settings.getBoolean("PREF_BACKGROUND_ALRAM", true);
			allowLimitsSound = settings.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			useSpeedLimits = settings.getBoolean("PREF_USE_SPEED_LIMITS", true);
			settings.getInt("PREF_BASE_UI_COLOR", ColorDefaults.baseUiColor);
			settings.getBoolean("PREF_FORCED_CARMODE", false);

			// get overlay flag and notify overlay manager
			overlaySpeedShown = settings.getBoolean("PREF_SHOW_SPEED_OVERLAY", false);
			if (overlayManager != null) {
				overlayManager.loadPreferences();
			}

			// set slow speed mode
			slowSpeedMode = settings.getBoolean("PREF_SLOW_SPEED", false);
			locationProvider.slowSpeed(slowSpeedMode, 2.78f);
			locationProvider.useMsl(altimeterBase);
			// the max speed shot: on in the settings and switched on at the speedometer
			locationProvider.makeScreenshot = settings.getBoolean("PREF_MAXSPEED_SHOT_ENABLED", false) && settings.getBoolean("PREF_MAXSPEED_SHOT", false);
			
			if (extListener != null) 
				extListener.applyPreferences(settings);
		}
		// These reloads run even when no preferences were found.
		speedTool.reload();
		gpsTool.reload();
		tripTracker.reload();
		speedLimitAlarm.init();
		motionTool.init();
		addressFinder.init();
		compassTool.reload();
		batteryMonitor.reload();
		weatherUpdater.init();
        ApiFeatures.getInstance().getAdapter().notifyBackupDataChanged(this);
	}
	
	/**
	 * Sends each tool its stop or pause call, then reloads all preferences; pauseAll sends the
	 * matching start calls.
	 */
	public void resumeAll() {
		speedTool.onStop();
		gpsTool.onPause();
		tripTracker.onStop();
		speedLimitAlarm.onDeactivate();
		motionTool.onPause();
		addressFinder.onHide();
		compassTool.onStop();
		batteryMonitor.onHide();
		weatherUpdater.onPause();
		
		loadPreferences();
	}
	
	public void pauseAll() {
		speedTool.onStart();
		gpsTool.onStart();
		tripTracker.onStart();
		speedLimitAlarm.onActivate();
		motionTool.onResume();
		addressFinder.onShow();
		compassTool.onStart();
		batteryMonitor.onShow();
		weatherUpdater.onResume();
	}

	/**
	 * Stops and restarts the provider. In onCreate, gpsTool doesn't exist yet when this runs,
	 * which the null check allows.
	 */
	public void restartLocation() {
		if (!ThemeConfig.debug) {
			stopLocation();
			startLocation();
			if (gpsTool != null)
				gpsTool.resume();
		}
	}

	
	
	/*
	 * Generate overlay menu for application with packageName. Used in remote control.
	 */
	public void startOverlayFor(String packageName) {
		overlayManager.startOverlayFor(packageName);
	}
	
	/*
	 * set main activity class for enabled UI state service
	 */
	public void setMainActivity(Class<?> activityClass, Context ctx) {
		// Acts only until both the class and the notifier are set; later calls change nothing.
		// Needs overlayManager, which exists once onCreate has run.
		if (mainActivityClass == null || statusNotifier == null) {
			mainActivityClass = activityClass;
			if (mainActivityClass != null) {
				statusNotifier = new SpeedometerNotification(this, colorStatusBar ? DrawableIds.status_icon : DrawableIds.status_icon_white, mainActivityClass);
				
				PendingIntent aIntent = PendingIntent.getActivity(this, 0, new Intent(this, mainActivityClass), PendingIntent.FLAG_IMMUTABLE);
				overlayManager.setActionIntent(aIntent);
				
				Notification notification = buildNotification(colorStatusBar ? DrawableIds.status_icon : DrawableIds.status_icon_white);
				if (notification != null) {
					showNotification(notification);
				}
			}
		}
	}

	private UlysseId tripSnapshot = null;
	

	public void setTripSnapshot(UlysseId snapshot) {
		// Keeps only the first snapshot, stored as a new UlysseId built from its fields; later
		// calls are ignored. Synchronized on the service, like shutdown.
		synchronized (this) {
			if (tripSnapshot == null) {
				tripSnapshot = new UlysseId(snapshot.signature, snapshot.version, snapshot.uuid, snapshot.time, snapshot.deviceId);
			}
		}
	}
	/*
	 * Sets external listener for data
	 */
	public void setExternalListener(ExternalListener listener) {
		this.extListener = listener;
	}
	
	public void resetOverlay() {
		// Limit sounds follow the user setting again, the overlay is hidden and the current app is
		// cleared.
		speedLimitAlarm.soundEnabled = allowLimitsSound;
		if (overlayManager != null) {
			overlayManager.setOverlayEnabled(false);
			//app usage status
			overlayManager.setCurrentApp("");
		}
	}
	
	public void restoreOverlay() {
		// When background alarms are off, the limit sound is muted and any running alarm stopped.
		// The overlay is then shown only if PREF_SHOW_SPEED_OVERLAY was on.
		if (!backgroundAlarm) {
			speedLimitAlarm.soundEnabled = false;
			speedLimitAlarm.stopAlarm();
		}
		if (overlayManager != null) {
			overlayManager.setOverlayEnabled(overlaySpeedShown);
			// the overlay follows the top app only where the foreground package can be read
			EventBus.getDefault().post(new Flag(AppUtils.getForegroundPackage(this).length() > 0));
		}
	}
	
	/**
	 * Marks the service for exit and shuts it down right away
	 * when no client is bound.
	 */
	public void finishIfUnbound() {
		stopLocation();
		// pendingExit lets onUnbind finish the exit when the last client leaves. With no client
		// bound, the service shuts down right away.
		pendingExit = true;
		
		if (bindCount == 0 ) {
			saveStopFromUi();
			restoreOverlay();
			shutdown(); //call stopSelf() inside for now
		}
	}
	
	boolean pendingExit = false;

	/**
	 * A client is back, so an exit that waited for the last unbind no longer stands.
	 */
	public void resetState() {
		pendingExit = false;
	}
	
	public void toggleOverlays() {
		// Reached from handleStartIntent when a start intent carries TOGGLE_OVERLAYS.
		overlayManager.toggleOverlay();
	}

	public void seekTrackPlayer(int command, int value) {
		if (trackPlayer != null) {
			trackPlayer.control(command, value);
		}
	}

	/*
	 * plays the stored track with that index, shown by the listener
	 */
	public void startTrackPlayer(int trackIndex, TrackPlayer.PlayerListener listener) {
		// Does nothing if the player wasn't created in onCreate.
		if (trackPlayer != null) {
			trackPlayer.start(TrackStore.getTrack(trackIndex), listener);
		}
	}

	public void removePlayerListener(TrackPlayer.PlayerListener listener) {
		if (trackPlayer != null) {
			trackPlayer.removePlayerListener(listener);
		}
	}

	public void refreshOverlay() {
		overlayManager.refreshAppList();
	}
	
	/**
	 * NEW_TASK is needed to start an activity from a service context. CLEAR_TOP brings an existing
	 * instance of the main activity to the top with the exit extra.
	 */
	protected Intent createExitIntent(Context context) {
		Intent exitIntent = new Intent(context, mainActivityClass);
		exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		exitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		exitIntent.putExtra("com.valnozo.speedometer.ACTION_EXIT", true);
		return exitIntent;
	}
	
	/**
	 * Sets ThemeConfig.debug first. This class uses it as a finished mark: onCreate,
	 * onStartCommand, the loop, the receivers and the location event check it and stop acting.
	 * Without a main activity class, only shutdown runs.
	 */
	private void exitApp() {
		if (mainActivityClass != null) {
			Intent mainIntent = createExitIntent(getApplicationContext());
			try {
				ThemeConfig.debug = true;
				shutdown();
				startActivity(mainIntent);
			} catch (Exception e) {
				Log.e(logTag, e.getMessage());
			}
		} else {
			shutdown();
		}
	}
	
	/*
	 * keep active location changes until service lives
	 */
	private final GpsLocation lastLocation = new GpsLocation("gps");
	
	/*
	 * record the new location and update the status bar speed
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LocationPair event) {
		// Once the app is marked finished, any further location event shuts the service down.
		if (!ThemeConfig.debug) {
			lastLocation.copyFrom(event.end);
			trackRecorder.updateLocation(lastLocation);
			
			updateSpeed(scaleSpeed(event.end.getSpeed()));
		} else {
			shutdown();
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ChannelKey event) {
		// Passes the event key to the overlay manager as its current app.
		overlayManager.setCurrentApp(event.key);
	}

	/*
	 * update overlays list by AppsList from remote control 
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(OverlayAppsRequest message) {
		OverlayAppsList apps = message.apps;
		// A null list leaves the items as they are. replaceAll with a key also opens the overlay
		// for that key.
		if (apps != null)
			overlayManager.updateAppItems(apps);
		
		if (message.replaceAll && message.key != null)
			overlayManager.startOverlayFor(message.key);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LightSensorMonitor.LightStateEvent event) {
		Log.d(logTag, "*** LightStateEvent - lightOn: " + event.lightOn);
		// Switches day or night mode app-wide, and saves it as PREF_NIGHT_MODE when auto night is
		// on, which is the default. It then reloads preferences so the tools pick up the change.
		if (event.lightOn) {
			AppConfig.getInstance(this).setNightMode();
		} else {
			AppConfig.getInstance(this).setDayMode();
		}
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this);
		if (prefs != null && prefs.getBoolean("PREF_AUTO_NIGHT", true)) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("PREF_NIGHT_MODE", event.lightOn);
			ed.commit();
		}
		loadPreferences();
	}
	
	/**
	 * Store the state flags and refresh the status bar speed
	 */
	@Override
	public void onStateChanged(boolean flagA, boolean flagB,
			int gpsSatellites, int satellitesInUse) {
		// With tracking disabled both flags are cleared, so the icon shows the speed instead of
		// the no-speed variant.
		if (trackingDisabled) {
			flagA = flagB = false;
		}
		
		stateFlagA = flagA;
		stateFlagB = flagB;
		
		int currentSpeed = scaleSpeed(locationProvider.currSpeed);
		updateSpeed(currentSpeed);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Wraps the platform location once and hands the same object to the recorder and the
		// provider. The provider also gets the raw speed in m/s.
		GpsLocation gpsLocation = new GpsLocation(location);
		if (logLocations) {
			trackRecorder.updateLocation(gpsLocation);
		}
		if (locationProvider != null) {
			locationProvider.processNewLocation(gpsLocation, location.getSpeed());
		}
		if (extListener != null) {
			extListener.onLocation(location);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind raises the count under bindLock and restores limit sounds to the user
		// setting.
		synchronized (bindLock) {
			++ bindCount;
		}
		if (speedLimitAlarm != null) {
			speedLimitAlarm.soundEnabled = allowLimitsSound;
		}
		return binder;
	}
	
	@Override
	public void onRebind(Intent intent) {
		synchronized (bindLock) {
			++ bindCount;
		}
		if (speedLimitAlarm != null) {
			speedLimitAlarm.soundEnabled = allowLimitsSound;
		}
		super.onRebind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// When the last client leaves, limit sounds are silenced unless background alarms are on.
		// An exit requested by finishIfUnbound is then completed.
		long bCount = -1;
		synchronized (bindLock) {
			bCount = -- bindCount;
		}
		if (bCount == 0) {
			if (!backgroundAlarm) {
				speedLimitAlarm.soundEnabled = false;
				speedLimitAlarm.stopAlarm();
			}
			if (pendingExit) {
				saveStopFromUi();

				stopLocation();
				shutdown();
			}
		}
		
		return super.onUnbind(intent);
	}
	
	private final IBinder binder = new LocalBinder();


	/**
	 * Starts location updates when track playback starts; like startLocation, this does nothing
	 * once the app is finished.
	 */
	@Override
	public void onTrackStart() {
		startLocation();
	}
	
	
	/**
	 * Listens for the system power-disconnected broadcast and relays it as the app's own action,
	 * which PowerOffReceiver handles.
	 */
	private BroadcastReceiver powerDisconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent setIntent = new Intent();
			setIntent
			.setAction("com.valnozo.action.ACTION_POWER_DISCONNECTED");
			sendBroadcast(setIntent);
		}
	};
	
	private AtomicBoolean trackStarted = new AtomicBoolean(false);
	/**
	 * trackingDisabled clears the state flags in onStateChanged; logLocations sends raw locations
	 * to the recorder in onLocationChanged.
	 */
	private boolean trackingDisabled = false;
	private boolean logLocations = false;

	
	// set of levels
	private int[] speedIconsWhite = new int[] {DrawableIds.speed_list_white_0, DrawableIds.speed_list_white_10, DrawableIds.speed_list_white_20,
			DrawableIds.speed_list_white_30, DrawableIds.speed_list_white_40, DrawableIds.speed_list_white_50, DrawableIds.speed_list_white_60,
			DrawableIds.speed_list_white_70, DrawableIds.speed_list_white_80, DrawableIds.speed_list_white_90, DrawableIds.speed_list_white_100,
			DrawableIds.speed_list_white_110, DrawableIds.speed_list_white_120, DrawableIds.speed_list_white_130};

	/**
	 * Each set has 14 entries, one per ten-unit band from 0 to 130, and updateNotificationIcon
	 * clamps indexes to the last entry. speedIcons and speedIconsWhite follow colorStatusBar; the
	 * red and green sets follow iconStyle.
	 */
	private int[] speedIcons = new int[] {DrawableIds.speed_list_0, DrawableIds.speed_list_10, DrawableIds.speed_list_20,
            DrawableIds.speed_list_30, DrawableIds.speed_list_40, DrawableIds.speed_list_50, DrawableIds.speed_list_60,
            DrawableIds.speed_list_70, DrawableIds.speed_list_80, DrawableIds.speed_list_90, DrawableIds.speed_list_100,
            DrawableIds.speed_list_110, DrawableIds.speed_list_120, DrawableIds.speed_list_130};
	
	private int[] speedIconsRed = new int[] {DrawableIds.speed_list_0r, DrawableIds.speed_list_10r, DrawableIds.speed_list_20r,
            DrawableIds.speed_list_30r, DrawableIds.speed_list_40r, DrawableIds.speed_list_50r, DrawableIds.speed_list_60r,
            DrawableIds.speed_list_70r, DrawableIds.speed_list_80r, DrawableIds.speed_list_90r, DrawableIds.speed_list_100r,
            DrawableIds.speed_list_110r, DrawableIds.speed_list_120r, DrawableIds.speed_list_130r};

	private int[] speedIconsGreen = new int[] {DrawableIds.speed_list_0g, DrawableIds.speed_list_10g, DrawableIds.speed_list_20g,
            DrawableIds.speed_list_30g, DrawableIds.speed_list_40g, DrawableIds.speed_list_50g, DrawableIds.speed_list_60g,
            DrawableIds.speed_list_70g, DrawableIds.speed_list_80g, DrawableIds.speed_list_90g, DrawableIds.speed_list_100g,
            DrawableIds.speed_list_110g, DrawableIds.speed_list_120g, DrawableIds.speed_list_130g};


	/**
	 * Returns at once when the app was already marked finished. Otherwise the order matters: the
	 * provider exists before restartLocation, and the tools exist before the notification, which
	 * reads tripTracker, and before loadPreferences. The loop and listeners start last.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (ThemeConfig.debug) {
			Log.d(logTag, "tried to start a finished app!");
			return;
		}


		// refresh main activity classname
		SharedPreferences userSettings = ProfileManager.getCurrentSharedPreferences(this);
		if (userSettings != null) {
			String mainClassName = userSettings.getString("PREF_MAIN_ACTIVITY", null);
			if (mainClassName != null) {
				try {
					mainActivityClass = Class.forName(mainClassName);
				} catch (ClassNotFoundException e) {
					Log.e(logTag, ".onCreate: class not found: " + mainClassName);
				}
			}
		}  

		WeatherProvider.getInstance(this);

		startTrackPlayer();

		if (Build.VERSION.SDK_INT > 11) {
			setTheme(StyleIds.DarkTheme);
		}



		// Track storing follows PREF_RECORD_TRACK, which is off by default.
		boolean recordTrackFlag = false;
		SharedPreferences trackSettings = ProfileManager.getCurrentSharedPreferences(this);
		if (trackSettings != null) {
			recordTrackFlag = trackSettings.getBoolean("PREF_RECORD_TRACK", false);
			trackSettings.getString("PREF_TRACKBOX", "");
		} 
		TrackStore.setStoreEnabled(recordTrackFlag);

		acquireWakeLock();

		shutdownDone = false;

		// Read and then cleared, so the previous run's flag counts for this start only.
		stopFromUi = readStopFromUi();
		clearStopFromUi();

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		EventBus.getDefault().register(this);
		
		// API 26 and lower use LocationProvider23; later versions use LocationProvider30.
		if (Build.VERSION.SDK_INT <= 26) {
			locationProvider = new LocationProvider23(this);
		} 
		else {
			locationProvider = new LocationProvider30(this);
		}
		
		
		restartLocation();
		
		// enable light sensor
		lightSensor = new LightSensorMonitor(this);
		lightSensor.register();

		cleanTempDirectory();

		speedTool = new RacingTool(this);
		gpsTool = new GPSTool(this);
		tripTracker = new ToolRegistry(this);
	    // Static threshold shared by every ToolRegistry.
	    ToolRegistry.movingSpeedThreshold = (float)0.1;
		
		speedLimitAlarm = new SpeedLimitAlarm(this);
		motionTool = new MoveTimeTracker(this);
		addressFinder = new AddressFinder(this);
		compassTool = new CompassTool(this);
		batteryMonitor = new BatteryMonitor(this);
		weatherUpdater = new WeatherUpdater(this);

		speedTool.reload();
		gpsTool.reload();
		tripTracker.reload();
        speedLimitAlarm.init();
        motionTool.init();
        addressFinder.init();
        compassTool.reload();
        batteryMonitor.reload();
        weatherUpdater.init();

		// The opposite of the settings shutdown applies, so the tools run actively while the
		// service lives.
		speedTool.setSuspended(false);
		gpsTool.setPaused(false);
		tripTracker.enableTracking(false);
		speedLimitAlarm.setListening(false);
		motionTool.setScreenOn(false);
		addressFinder.setTracking(false);
		compassTool.setListening(false);
		batteryMonitor.setMonitoring(false);
		weatherUpdater.setListening(false);


		// restore trip in background
		if (!stopFromUi)
			tripTracker.restoreCurrentTrip();

		overlayManager = new OverlayManager(this);
		// Overlays start visible only if in-app events already raised the count above zero.
		overlayManager.onVisibilityChanged(inAppEventCount > 0);

		IntentFilter powerFilter = new IntentFilter("com.valnozo.action.ACTION_POWER_DISCONNECTED");
		registerLocalReceiver(powerOffReceiver, powerFilter);

		IntentFilter disconnPower = new IntentFilter( Intent.ACTION_POWER_DISCONNECTED);
		// The system broadcast is registered with the plain call, not through
		// registerLocalReceiver.
		registerReceiver(powerDisconnectReceiver, disconnPower);
		
		IntentFilter exitFilter = new IntentFilter("com.valnozo.action.ACTION_SPEEDOMETER_EXIT");
		registerLocalReceiver(appExitReceiver, exitFilter);
		
		IntentFilter overlayFilter = new IntentFilter("com.valnozo.speedometer.action.OVERLAY_SWITCH");
		registerLocalReceiver(overlayReceiver, overlayFilter);

		IntentFilter controlFilter = new IntentFilter("com.valnozo.speedometer.action.ACTION_CONTROL");
		registerLocalReceiver(toggleReceiver, controlFilter);


		Notification notification;
		if (colorStatusBar)
			notification = buildNotification(DrawableIds.status_icon);
		else
			notification = buildNotification(DrawableIds.status_icon_white);
		
		if (notification != null) {
			notification.iconLevel = 0;
			if (notification != null) {
				showNotification(notification);
			}
		}

		// Runs after the tools, provider and overlay manager exist, since it reloads and
		// configures all of them.
		loadPreferences();

		gpsTool.addListener(this);
		gpsTool.addListener(this.speedLimitAlarm);
		gpsTool.addListener(compassTool);
		
		// Starts the refresh loop, which then reposts itself.
		mainHandler.postDelayed(periodicTask, updateIntervalMs);
		
		AppStateId.getAppState(this);
		// The recorder gets an id from AppStateId, after the app state has been loaded.
		trackRecorder = new CheckinUploader(this, AppStateId.createTimestampedId(this));
		
		TrackStore trackStore = TrackStore.getInstance();
		trackStore.registerReceiver(this);
		
		TrackCleanerLauncher trackCleaner = new TrackCleanerLauncher();
		trackCleaner.start(this);
	}
	
    @Override
    public void onDestroy() {
		// Routes the platform's destroy through the same single teardown as every other exit.
		shutdown();
        super.onDestroy();
    }

	/**
	 * Returns START_NOT_STICKY, so the system doesn't recreate the service after killing it. A
	 * non-null intent that handleStartIntent didn't treat as an exit goes to the default handling.
	 * A null intent, or one that led to an exit, rebuilds and shows the foreground notification.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ThemeConfig.debug)
			return START_NOT_STICKY;

		if (intent != null && !handleStartIntent(intent)) {
			return super.onStartCommand(intent, flags, startId);
		}

		final Notification notification = buildNotification(colorStatusBar ? DrawableIds.status_icon : DrawableIds.status_icon_white);
		if (notification != null) {
			showNotification(notification);
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public boolean stopService(Intent name) {
		// Shuts down before delegating to the platform's stopService.
		shutdown(); // stop services if exists
		return super.stopService(name);
	}

}
