/*
 * Turns incoming speed readings in m/s into the chosen display unit, tracks the top speed, works
 * out a limit colour state and plays alarm sounds as the speed nears, meets or crosses the
 * configured limits. Input arrives through EventBus handlers, which are registered and
 * unregistered by setPause, through the GPS status callback and through plain setters. Most values
 * are cached in fields and pushed to the SpeedometerView from setSpeed or from the once-a-second
 * oneSecUpdate, while attachView replays the whole cached state to a newly attached view.
 * onUpdatePreferences sets the unit coefficient and loads that unit's limits; mSpeedCoeff starts
 * at 0, so every converted speed is 0 until it runs. Most access to mView is guarded by the
 * viewAccess lock.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.content.SpeedLimit;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.content.UlysseGpsStatus;
import com.valnozo.core.location.SpeedChangedEvent;
import com.valnozo.core.location.SpeedLimitEvent;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.SpeedometerView;
import com.valnozo.core.widget.AlarmPlayer;
import com.valnozo.lib.UlysseTool;
import com.valnozo.toolcore.events.AverageSpeedEvent;
import com.valnozo.toolcore.events.LocationChangedEvent;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Speedometer extends UlysseTool implements GPSTool.OnGpsStatusUpdatedListener, MediaPlayer.OnErrorListener {

    private static final String COMPONENT_NAME = "Speedometer";
    private static String TAG = "Speedometer";

    // Constants for speed limits color
    public static final int NO_LIMIT = 0;
    public static final int GREEN_LIMIT = 1;
    public static final int RED_LIMIT = 2;

    private static final int COMPONENT_CATEGORY = 0;
    /**
     * Passed with the component name to the application's component list in setComponentInfo.
     */
    private static final String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static final String[] descriptions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    
	Context mContext = null;

    // list of current speed limits
    private ArrayList<SpeedLimit> limits = new ArrayList<SpeedLimit>();
    
    // settings from preferences
    private boolean mMonitorTimeouts = false;
    private int playerVolume = 0;

    // current view
    SpeedometerView mView = null;
    /**
     * Lock shared by the view lifecycle methods and the data handlers that read or replace mView.
     */
    private Object viewAccess = new Object();

    // fields to keep incoming data and control the incoming data timeouts
    private boolean gpsInputTimeout = true;
    /**
     * Wall-clock time in milliseconds of the last location fix, compared with
     * System.currentTimeMillis in oneSecUpdate.
     */
    private long lastFixTime = 0;

    // freeze flag - does not update view while true
    private boolean freeze = false;
    // current device orientation
    private static int deviceOrientation = 1;

    // current and previous alarm sounds - used in sound alarm logic
    private String lastPlaySound = null;
    /**
     * Identify the sound last started, so playAlarmSound and setSpeed can skip restarting a sound
     * that is already playing.
     */
    private Uri lastPlaySoundUri = null;
    private int lastPlayedLimit = NO_LIMIT;

    // current speed and limit state - main parameters for alarms
    public int currSpeed = 0;
    /**
     * Unrounded converted speed, kept beside the rounded currSpeed that every limit check uses.
     */
    public float currSpeedF = 0.0f;
    /**
     * Held in the raw input unit (m/s), since it is compared with inputSpeed and handed to the
     * view unconverted.
     */
    private float maxSpeed = 0;
    public boolean useAlarmSound = true;
    /**
     * One of NO_LIMIT, GREEN_LIMIT or RED_LIMIT; setLimitColor posts a SpeedLimitEvent whenever it
     * changes.
     */
    public int currLimit = NO_LIMIT;
    /**
     * Last raw speed, replayed to a view attached later.
     */
    private float inputSpeed = 0;


    // current trip status and GPS status
    private TripStatus currTripStatus = null;
    private TripStatus todayTripStatus = null;
    private UlysseGpsStatus currGpsStatus = null;

    // current bearing to north
    private float currBearing = 0;

    // current average speed
    private float avrSpeedTotal = 0;
    private float avrSpeedMove = 0;
    
    // last reported GPS delay state, passed to the view as input timeout
    public boolean lastGpsDelay = true;

    // user settings variables
    private int mSpeedUnits = 0;
    /**
     * Multiplier from m/s to the display unit: 3.6 for km/h, 2.236936 for mph and 1.943844 for
     * knots.
     */
    private double mSpeedCoeff = 0;

    private boolean kmLimitsReaded = false;
    private boolean mlLimitsReaded = false;
    private boolean knotLimitsReaded = false;
    /**
     * Read from preferences; setSpeed runs limit colouring and alarms only when this and
     * newUseAlarmSound are both true. With the sound preference off, the colour state is therefore
     * not updated either.
     */
    private boolean useSpeedLimits = true;
    boolean newUseAlarmSound = true;

    /**
     * Shared instance from AlarmPlayer.getInstance. onError sets it to null, after which every
     * playback path is skipped.
     */
    private AlarmPlayer mMediaPlayer;
    private boolean nightMode = false;

    /**
     * Fills the default km/h limits (unit 0) so the list is not empty before preferences load,
     * then gets the shared player and its starting volume.
     */
    public Speedometer(Context context) {
        super(context);
        this.mContext = context;
        this.usesLocation = true;
        this.usesHeading = false;
        this.usesDeviceOrientation = true;
        this.usesOneSecUpdate = true;
        this.hasCarMode = true;

        setComponentInfo(context);
        // set default values of speed limits
        SpeedLimitsUtils.setDefaultLimits(limits, 0);

        mMediaPlayer = AlarmPlayer.getInstance();
        if (mMediaPlayer != null) {
            mMediaPlayer.init(context);
            playerVolume = mMediaPlayer.getInitVolume();
        }
    }
    /**
     * Rounds half up after converting. At 3.6, 13.75 m/s gives 49.5, and floor(49.5 + 0.5) = 50;
     * 13.6 m/s gives 48.96, which becomes 49.
     */
    private int makeCurrentSpeed(float speed) {
    	return (int) Math.floor(speed * mSpeedCoeff+0.5); 
    }
    private float makeCurrentSpeedFloat(float speed) {
    	return (float) (speed * mSpeedCoeff); 
    }
    /**
     * The cast requires the application context to be a SpeedometerApplication; any other type
     * throws ClassCastException here, at construction.
     */
    private void setComponentInfo(Context context) {
    	((SpeedometerApplication)context.getApplicationContext()).mComponents.
    			add(COMPONENT_NAME, COMPONENT_CATEGORY, true, permissions, descriptions);
    }
    
    /**
     * Raw resources are read through a file descriptor plus start offset and length, which
     * setDataSource needs. The descriptor is closed once the player has taken it. Nothing happens
     * when the descriptor or the player is null.
     */
    private void setDataSourceFromResource(Resources resources, MediaPlayer player, int res) throws IOException {
        AssetFileDescriptor afd = resources.openRawResourceFd(res);
        if (afd != null && player != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

	/**
	 * Uses the currSpeed field rather than the speed argument. Equal to limit.edge or isBelow
	 * gives GREEN, anything else gives RED, and no limit gives NO_LIMIT. The event is posted only
	 * on a change, so a run of GREEN readings posts once.
	 */
	private void setLimitColor(int speed, SpeedLimit limit) {
		int limitIdx = currLimit;
		if (limit != null) {
			if (limit.edge == currSpeed) {
				limitIdx = GREEN_LIMIT;
			} else {
				if (limit.isBelow(currSpeed))
					limitIdx = GREEN_LIMIT;
				else
					limitIdx = RED_LIMIT;
			}
		} else {
			limitIdx = NO_LIMIT;
		}
			
		if (currLimit != limitIdx) {
			currLimit = limitIdx;
			EventBus.getDefault().post(new SpeedLimitEvent(currLimit));
		}
	}

    /**
     * Fades only when sound is allowed and playing, but always clears the last-sound record so the
     * next matching sound starts again.
     */
    private void stopAlarmSound() {
        if (useAlarmSound && mMediaPlayer != null)
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.fade();
        lastPlaySound = null;
        lastPlaySoundUri = null;
    }

    /**
     * A view sets maxSpeedReset to ask for a reset; the tool zeroes maxSpeed and clears the flag
     * before pushing the value.
     */
    @Override
    public void attachView(View view) {
        synchronized (viewAccess) {
            mView = (SpeedometerView) view;
            if (mView != null) {
                mView.setNightMode(nightMode);
                mView.setSpeed(inputSpeed);
                if (mView.maxSpeedReset) {
                    maxSpeed = 0.0f;
                    mView.maxSpeedReset = false;
                }
                mView.setInputTimeout(lastGpsDelay);
                mView.setMaxSpeed(maxSpeed);
                mView.setLimits(limits);
                mView.setCurrentTripStatus(currTripStatus);
                mView.setTodayTripStatus(todayTripStatus);
                mView.setCurrentGpsStatus(currGpsStatus);
            }
        }
    }

    /**
     * Builds the view and applies its preferences, then geometry, then the shared limits list.
     * Trip and GPS statuses reach it on the next oneSecUpdate, speed on the next setSpeed.
     */
    @Override
    public View createView(Context context, int left, int top, int width, int height) {
        // create new view of SpeedometerView class
        mView = new SpeedometerView(context);
        // init view with current user settings
        if (mView != null) {
            mView.onUpdatePreferences();
            mView.init(left, top, width, height);
            mView.setLimits(limits);
            return mView;
        }
        return null;
    }

    @Override
    public void destroyView() {
        // Only drops the reference; detachView does the same, so a later attachView is needed to
        // resume updates.
        synchronized (viewAccess) {
            mView = null;
        }
    }

    @Override
    public void detachView() {
        destroyView();
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public boolean hasView() {
        return mView != null;
    }

    /**
     * False when no view is attached, otherwise the view decides.
     */
    public boolean isAcceptExtParameters() {
        synchronized (viewAccess) {
            if (mView == null)
                return false;
            return mView.isAcceptExtParameters();
        }
    }

    @Override
    public void onBeginProfileChange() {
    }


    /**
     * Returning false makes MediaPlayer go on to call its completion listener, if one is set.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The MediaPlayer has moved to the Error state and is released here.
        Log.e(TAG, "Error occurred while playing audio.");
        mp.stop(); // Stop the playback
        mp.release(); // Release the object
        mMediaPlayer = null;
        return false; // the error is not reported as handled
    }

    /**
     * Runs on the main thread, and only while the tool is registered through setPause(false).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SpeedChangedEvent event) {
        setSpeed(event.speed);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AverageSpeedEvent event) {
        setAverageSpeeds(event.tripTotalSpeed, event.tripSpeed);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationChangedEvent event) {
        lastFixTime = event.current.getTime();
    }

    /**
     * Only hasGps counts: with no GPS the view is told input has timed out, and the fix and
     * satellite counts are ignored.
     */
    @Override
    public void onGpsStatusUpdated(boolean hasGps, boolean hasFix, int used, int total) {
		/* make timeout notification */
        lastGpsDelay = !hasGps;

        synchronized (viewAccess) {
            if (mView != null) {
                mView.setInputTimeout(lastGpsDelay);
            }
        }
    }

    @Override
    public void onProfileChanged() {
    }

    /*
     * Updates current settings from the current profile preferences.
     */
    @Override
    public void onUpdatePreferences() {
        // After picking the unit, loads that unit's limits. When none are stored, the defaults are
        // created and written back so the next load finds them. An unset units preference defaults
        // to "1" (mph), and a stored non-numeric value makes parseInt throw NumberFormatException.
        super.onUpdatePreferences();
        // retrieve preferences by profile Manager
        SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(mContext);

        if (settings != null) {
            mMonitorTimeouts = settings.getBoolean("PREF_MONITOR_TIMEOUTS", false);

            useSpeedLimits = settings.getBoolean("PREF_USE_SPEED_LIMITS", true);
            newUseAlarmSound = settings.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
            // Turning sound off silences any current alarm at once rather than waiting for the
            // next speed change.
            if (!newUseAlarmSound) {
                setSilence();
            }

            // setup the speed units
            mSpeedUnits = Integer.parseInt(settings.getString("PREF_SPEED_UNITS", "1"));
            // Unit 1 is mph and unit 2 is knots; any other value uses km/h, matching the
            // "limit_km_" fallback in getPrefKey.
            switch (mSpeedUnits) {
                case 1:
                    mSpeedCoeff = 2.236936;
                    if (false == mlLimitsReaded) {
                        mlLimitsReaded = true;
                    }
                    break;
                case 2:
                    mSpeedCoeff = 1.943844;
                    if (false == knotLimitsReaded) {
                        knotLimitsReaded = true;
                    }
                    break;
                default:
                    mSpeedCoeff = 3.6;
                    if (false == kmLimitsReaded) {
                        kmLimitsReaded = true;
                    }
                    break;
            }
            // read current limits
            if (false == SpeedLimitsUtils.readLimits(limits, settings, mSpeedUnits)) {
                // set default values of speed limits
                SpeedLimitsUtils.setDefaultLimits(limits, mSpeedUnits);
                // save new set of speed limits
                SpeedLimitsUtils.saveLimits(limits, settings, mSpeedUnits);
            }
        }

        // Runs even when settings were null, so the view still refreshes its own preferences.
        synchronized (viewAccess) {
            if (mView != null) {
                mView.setLimits(limits);
                mView.onUpdatePreferences();
            }
        }
    }

    /**
     * Called once a second
     * to update view data if necessary
     */
    @Override
    public void oneSecUpdate() {
        // Paused tools skip the whole tick. A fix older than 5000 ms marks input as timed out: a
        // fix taken 6 s ago sets gpsInputTimeout to true.
        if (freeze)
            return;
        // check GPS data timeout
        if (System.currentTimeMillis() - lastFixTime > 5000) {
            gpsInputTimeout = true;
        } else {
            gpsInputTimeout = false;
        }

        synchronized (viewAccess) {
            if (mView != null) {
                // Statuses are handed over only while the view reports none set. Later objects
                // passed to the setters reach the view only through attachView.
                if (false == mView.isCurrTripStatusSet())
                    mView.setCurrentTripStatus(currTripStatus);

                if (false == mView.isTodayTripStatusSet())
                    mView.setTodayTripStatus(todayTripStatus);

                if (false == mView.isGpsStatusSet())
                    mView.setCurrentGpsStatus(currGpsStatus);

                mView.setAverageSpeeds(avrSpeedTotal, avrSpeedMove);
                mView.setBearing(currBearing);

                // Averages and bearing go to the view on every tick, and invalidate asks it to
                // redraw with the new values.
                mView.invalidate();
            }
        }
    }

    /*
     * Playing alarm sound
     */
    protected void playAlarmSound(int prevSpeed, SpeedLimit limit) {
        // Expects a non-null limit and does nothing when the speed is unchanged. Rising speed
        // picks the edge, speed-up or over sound by position against the limit, and falling speed
        // picks the back sound. A branch whose sound is null stops playback, and a sound already
        // recorded as last played is not restarted. For example, rising 48 to 50 against an edge
        // of 50 starts the edge sound once.
        if (prevSpeed < currSpeed) {
            // increase speed, play existing 'speed up', 'on edge' or 'over' tones
            if (useAlarmSound && mMediaPlayer != null)
                try {
                    if (limit.edge == currSpeed) {
                        if (limit.soundEdge.sound == null) {
                            stopAlarmSound();
                        } else if (lastPlaySoundUri == null || false == limit.soundEdge.sound.equals(lastPlaySoundUri)) {
                            mMediaPlayer.playAlarm(limit.soundEdge.sound, limit.soundEdge.repeat);
                            lastPlaySound = "PREF_SOUND_EDGE";
                            lastPlaySoundUri = limit.soundEdge.sound;
                        }
                    } else if (limit.isBelow(currSpeed)) {
                        if (limit.soundSpeedUp.sound == null) {
                            stopAlarmSound();
                        } else if (lastPlaySound == null || false == limit.soundSpeedUp.sound.equals(lastPlaySoundUri)) {
                            mMediaPlayer.playAlarm(limit.soundSpeedUp.sound, limit.soundSpeedUp.repeat);
                            lastPlaySound = "PREF_SOUND_SPEEDUP";
                            lastPlaySoundUri = limit.soundSpeedUp.sound;
                        }
                    } else if (limit.isAbove(currSpeed)) {
                        if (limit.soundOver.sound == null) {
                            stopAlarmSound();
                        } else if (lastPlaySound == null || false == limit.soundOver.sound.equals(lastPlaySoundUri)) {
                            mMediaPlayer.playAlarm(limit.soundOver.sound, limit.soundOver.repeat);
                            lastPlaySound = "PREF_SOUND_OVER";
                            lastPlaySoundUri = limit.soundOver.sound;
                        }
                    } else {
                        // inside the limits - stop current sound
                        lastPlaySound = null;
                        lastPlaySoundUri = null;
                        mMediaPlayer.fade();
                    }
                } catch (Exception e) {
                    // If the configured sound fails, for example a URI that cannot be opened, the
                    // player is reset and the bundled in_call_alarm tone plays instead.
                    Log.v(TAG, "Using internal alarm tone");
                    try {
                        // play internal tone
                        mMediaPlayer.reset();
                        setDataSourceFromResource(mContext.getResources(), mMediaPlayer, R.raw.in_call_alarm);
                        mMediaPlayer.start();
                    } catch (Exception ioe) {
                        Log.e(TAG, "Failed to play alarm tone", ioe);
                    }
                }
        } else if (prevSpeed > currSpeed) {
            if (useAlarmSound && mMediaPlayer != null) {
                // speed falls, play existing 'on your way back' tones
                try {
                    if (limit.edge == currSpeed) {
                        if (limit.soundBack.sound == null) {
                            stopAlarmSound();
                        } else if (lastPlaySoundUri == null || false == limit.soundBack.sound.equals(lastPlaySoundUri)) {
                            mMediaPlayer.playAlarm(limit.soundBack.sound, limit.soundBack.repeat);
                            lastPlaySound = "PREF_SOUND_BELOW";
                            lastPlaySoundUri = limit.soundBack.sound;
                        }
                    } else if (limit.isBelow(currSpeed)) {
                        if (limit.soundBack.sound == null) {
                            stopAlarmSound();
                        } else if (lastPlaySound == null || (false == limit.soundBack.sound.equals(lastPlaySoundUri) &&
                                limit.soundSpeedUp.sound != null && false == limit.soundSpeedUp.sound.equals(lastPlaySoundUri))) {
                            mMediaPlayer.playAlarm(limit.soundBack.sound, limit.soundBack.repeat);
                            lastPlaySound = "PREF_SOUND_BELOW";
                            lastPlaySoundUri = limit.soundBack.sound;
                        }
                    } else {
                        // inside the limits - stop current sound
                        lastPlaySound = null;
                        lastPlaySoundUri = null;
                        mMediaPlayer.fade();
                    }

                } catch (Exception e) {
                    Log.v(TAG, "Using internal alarm tone");
                    try {
                        // play internal tone
                        mMediaPlayer.reset();
                        setDataSourceFromResource(mContext.getResources(), mMediaPlayer, R.raw.in_call_alarm);
                        mMediaPlayer.start();
                    } catch (Exception ioe) {
                        Log.e(TAG, "Failed to play alarm tone", ioe);
                    }
                }
            }
        }
    }


    /**
     * Passes the limit announcement trigger to the current view.
     */
    public void setAnnounceTrigger() {
        // Does nothing when no view is attached.
        synchronized (viewAccess) {
            if (mView != null)
                mView.setAnnounceTrigger();
        }
    }

    /**
     * Stored only; the view receives them on the next oneSecUpdate.
     */
    public void setAverageSpeeds(float speedTotal, float speedMove) {
        avrSpeedTotal = speedTotal;
        avrSpeedMove = speedMove;
    }

    /**
     * Stores current direction; the view gets it on the next update.
     *
     * @param newBearing - new value of bearing (in degrees)
     */
    public void setBearing(float newBearing) {
        currBearing = newBearing;
    }

    @Override
    public void setCarMode(boolean carMode) {
        // not used
    }

    /**
     * Stores current GPS status read from a parcel.
     *
     * @param newCurrentGpsStatus - parcel with the new state of GPS status.
     */
    public void setCurrentGpsStatus(Parcel newCurrentGpsStatus) {
        // Reads from the parcel's current position, so the caller must have rewound it to the
        // start of the status data.
        currGpsStatus = UlysseGpsStatus.CREATOR.createFromParcel(newCurrentGpsStatus);
    }

    public void setCurrentGpsStatus(UlysseGpsStatus newCurrentGpsStatus) {
        currGpsStatus = newCurrentGpsStatus;
    }

    /**
     * Stores status of current trip read from a parcel.
     *
     * @param newCurrentTripStatus - parcel with the new state of current trip status.
     */
    public void setCurrentTripStatus(Parcel newCurrentTripStatus) {
        currTripStatus = TripStatus.CREATOR.createFromParcel(newCurrentTripStatus);
    }

    public void setCurrentTripStatus(TripStatus newCurrentTripStatus) {
        currTripStatus = newCurrentTripStatus;
    }

    @Override
    public void setDeviceOrientation(int newDeviceOrientation) {
        // Static field, so the value is shared by every Speedometer instance.
        deviceOrientation = newDeviceOrientation;
    }

    /**
     * Notifies tool about the application mode.
     * <p/>
     * True means - night, false means - day.
     *
     * @param nightMode - new state of night mode
     */
    @Override
    public void setNightMode(boolean nightMode) {
        // Stored as well, so attachView applies it to any view attached later.
        this.nightMode = nightMode;
        if (mView != null)
            mView.setNightMode(this.nightMode);
    }

    /*
     * Pauses or resumes event input; view updates are frozen while paused.
     */
    @Override
    public void setPause(boolean isPause) {
        // Also stops oneSecUpdate work. Calls must alternate, because EventBus throws when a
        // subscriber that is already registered registers again.
        freeze = isPause;
        if (freeze) {
            EventBus eventBus = EventBus.getDefault();
            eventBus.unregister(this);
        } else {
            EventBus eventBus = EventBus.getDefault();
            eventBus.register(this);
        }
    }

    /**
     * Unlike stopAlarmSound, fades even when useAlarmSound is false.
     */
    public void setSilence() {
        // make silence immediately
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mMediaPlayer.fade();
        lastPlaySound = null;
        lastPlaySoundUri = null;
    }

    /**
     * Called when the input speed is changed.
     * Sets the new global state of speed,
     * handles limit alarms and updates the view.
     *
     * @param newSpeedValue - new value of speed (in m/s).
     */
    public void setSpeed(float newSpeedValue) {
        // The max is kept in raw m/s, and prevSpeed is the rounded converted speed from the
        // previous reading, used to tell a rise from a fall.
        inputSpeed = newSpeedValue;
        if (maxSpeed < inputSpeed) {
            maxSpeed = inputSpeed;
        }

        int prevSpeed = currSpeed;
        currSpeed = makeCurrentSpeed(newSpeedValue);
        currSpeedF = makeCurrentSpeedFloat(newSpeedValue);

        if (useSpeedLimits && newUseAlarmSound) {
            // This local SpeedLimit named currLimit hides the int field currLimit, which
            // setLimitColor reads and updates.
            SpeedLimit currLimit = SpeedLimitsUtils.findLimit(limits, currSpeed);
            setLimitColor(currSpeed, currLimit);

            if (currLimit != null) {
                playAlarmSound(prevSpeed, currLimit);
            } else {

                // try to find limits - maybe we've just left the limits
                SpeedLimit foundLimit = SpeedLimitsUtils.findLimit(limits, prevSpeed, currSpeed);
                if (foundLimit != null) {
                    // play the corresponding sound
                    boolean isIncreasing = (prevSpeed < currSpeed);

                    if (useAlarmSound && mMediaPlayer != null) {
                        // A missing sound for the current direction stops playback instead.
                        if ((isIncreasing && foundLimit.soundOver.sound == null) ||
                                (!isIncreasing && foundLimit.soundBack.sound == null)) {
                            stopAlarmSound();
                        } else {
                            try {
                                if (isIncreasing) {
                                    mMediaPlayer.playAlarm(foundLimit.soundOver.sound, foundLimit.soundOver.repeat);
                                } else {
                                    mMediaPlayer.playAlarm(foundLimit.soundBack.sound, foundLimit.soundBack.repeat);
                                }
                            } catch (Exception e) {
                                // The fallback resets the player and loads the bundled tone; a
                                // load failure is logged and start is still called.
                                mMediaPlayer.reset();
                                try {
                                    setDataSourceFromResource(mContext.getResources(), mMediaPlayer, R.raw.in_call_alarm);
                                } catch (IOException e1) {
                                    Log.e(TAG, "Failed to play alarm tone", e1);
                                }
                                mMediaPlayer.start();
                            }
                            // Recorded even when the fallback tone played, so playAlarmSound's
                            // repeat checks treat the configured sound as current.
                            lastPlaySound = isIncreasing ? "PREF_SOUND_OVER" : "PREF_SOUND_BELOW";
                            lastPlaySoundUri = isIncreasing ? foundLimit.soundOver.sound : foundLimit.soundBack.sound;
                        }
                    }
                } else {
                    // inside the limits - stop current sound
                    stopAlarmSound();
                }
            }
        }

        synchronized (viewAccess) {
            if (mView != null) {
                // Same reset handshake as attachView, applied before the new max is pushed.
                if (mView.maxSpeedReset) {
                    maxSpeed = 0.0f;
                    mView.maxSpeedReset = false;
                }
                mView.setMaxSpeed(maxSpeed);
                // The view receives the raw m/s value, not the converted speed.
                mView.setSpeed(newSpeedValue);
            }
        }
    }

    /**
     * Stores status of today trip read from a parcel.
     *
     * @param newTodayTripStatus - parcel with the new state of today trip status.
     */
    public void setTodayTripStatus(Parcel newTodayTripStatus) {
        todayTripStatus = TripStatus.CREATOR.createFromParcel(newTodayTripStatus);
    }

    public void setTodayTripStatus(TripStatus newTodayTripStatus) {
        todayTripStatus = newTodayTripStatus;
    }

    /**
     * Stops at once rather than fading, and keeps the last-sound record, so the same sound is not
     * restarted by the repeat checks afterwards.
     */
    public void stopSound() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mMediaPlayer.stop();
    }
}
