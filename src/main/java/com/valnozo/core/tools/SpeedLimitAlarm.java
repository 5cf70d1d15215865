/*
 * Turns raw speed readings into a rounded speed in the display unit, matches it against a list of
 * speed limits and plays alarm sounds through an AlarmPlayer when the speed reaches, crosses or
 * leaves a limit. updateSpeed drives each step: it tracks the raw maximum, rounds the speed with
 * the factor that reload picks from the unit preference, posts limit state changes on EventBus and
 * chooses a sound from the direction of change. soundKey and soundUri remember the sound in play
 * so the same tone is not restarted. Trip, GPS, tilt and bearing values are cached and pushed into
 * an attached SpeedometerView2 under viewLock.
 */
package com.valnozo.core.tools;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.WorkspaceResourceIds;
import com.valnozo.core.content.SpeedLimit;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.content.UlysseGpsStatus;
import com.valnozo.core.location.IntValueHolder;
import com.valnozo.core.location.MaxSpeedEvent;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.SpeedometerView2;
import com.valnozo.core.widget.AlarmPlayer;
import com.valnozo.lib.SensorTool;

import app.location.model.LocationPair;
import app.location.model.Vector3;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeedLimitAlarm extends SensorTool implements GPSTool.StateListener, MediaPlayer.OnErrorListener
{
	private static final String[] GPS_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static final String[] GPS_PERMISSIONS_BACKUP = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	private static String TAG = "Speedometer";
	
	Context context = null;
    
    /**
     * The constructor fills this with defaults and reload refills it from preferences for the
     * chosen unit; the field is never reassigned, so the view keeps seeing the same list object.
     */
    private ArrayList<SpeedLimit> speedLimits = new ArrayList<SpeedLimit>();
    
    SpeedometerView2 speedometerView = null;
    /**
     * Guards speedometerView in updateSpeed, reload, attachView, detachView, onStateChanged,
     * isViewReady and refreshView.
     */
    private Object viewLock = new Object();
    /**
     * Set from the end fix of each LocationPair event and compared with the wall clock in
     * refreshView.
     */
    private long lastFixTime = 0; // in milliseconds
    private boolean listening = false;

    /**
     * Key and URI of the sound last started; both go back to null after a clear or fade, so the
     * next limit match starts its sound again.
     */
    private String soundKey = null;
    private Uri soundUri = null;
    
    /**
     * Speed in display units after roundSpeed; limits are looked up with this value, not the raw
     * speed.
     */
    public int currentSpeed = 0;
    /**
     * Raw maximum, set back to 0 when the view raises its maxSpeedReset flag.
     */
    private float maxSpeed = 0f;
    public boolean soundEnabled = true;

    /**
     * 0 when no limit matches, 1 at or below the matched limit, 2 above it; each change is posted
     * as an IntValueHolder.
     */
    public int limitState = 0; 
    
    private AlarmPlayer player;
    private float speed = 0f;

    
    private TripStatus currentTrip = null;
    private TripStatus todayTrip = null;
    private UlysseGpsStatus gpsStatus = null;
    private float bearing = 0f;
    private float tiltX = 0f, tiltY=0f; 
    
    public boolean inputTimeout = true;
	private int speedUnits = 0;
	/**
	 * Stays 0.0 until reload runs, so speeds before that round to 0 and match limits at 0 only.
	 */
	private double unitFactor = 0.0;
	private boolean kmhSelected = false;
	private boolean mphSelected = false;
	private boolean knotsSelected = false;
	
	/**
	 * Limit lookup and alarms in updateSpeed run only while both this and allowLimitSound are
	 * true.
	 */
	private boolean useSpeedLimits = true;
	boolean allowLimitSound = true;
	
	private boolean nightMode = false;
	  
    public SpeedLimitAlarm(Context ctx) 
	{
    	super(ctx);
		context = ctx;
		providesView = true;

		// The application context must be a SpeedometerApplication, or the cast throws
		// ClassCastException.
		requestPermissions(context);
		
		// LIMITS
		SpeedLimitLists.setDefaultLimits(speedLimits, 0);
		
		// ALARM
		player = AlarmPlayer.getInstance();
		// getInstance may return null, so init runs only on a real player; later alarm paths also
		// check player for null.
		if (player != null) {
			player.init(context);
			player.getSavedVolume();
		}
	}

	private void requestPermissions(Context ctx) {
		SpeedometerApplication application = (SpeedometerApplication) ctx.getApplicationContext();
		application.mComponents.add(TAG, 0, true, GPS_PERMISSIONS, GPS_PERMISSIONS_BACKUP);
	}

	/**
	 * Points the player at a raw resource through its file descriptor, offset and length, then
	 * closes the descriptor; callers reset the player before and start it after.
	 */
	private void playRawResource(Resources res, MediaPlayer mp, int id) throws IOException 
	{
	    final AssetFileDescriptor file = res.openRawResourceFd(id);
	    if(file != null && mp != null)
	    {
	    	mp.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
	        file.close();
		}
	}
	
	/**
	 * Reads currentSpeed rather than newSpeed; at its one call they are equal. For example, a
	 * limit whose edgeValue is 50 gives state 1 at 50 and, where isBelow is false at 53, state 2,
	 * which posts an event only if the old state differed.
	 */
	private void updateLimitState(int newSpeed, SpeedLimit limit)
	{
		int oldState = limitState;
		// state is 0 - undefined
		// state is 1 - exact or below
		// state is 2 - above limit
		if(limit != null)
		{
			if(limit.edgeValue == currentSpeed)
				limitState = 1;
			else
			{
				if(limit.isBelow(currentSpeed))
					limitState = 1;
				else
					limitState = 2;
			}
		}
		else
			limitState = 0;
		
		if(oldState != limitState)
			EventBus.getDefault().post(new IntValueHolder(limitState));
	}
	
	/**
	 * Fades only when sound is on and the player is playing, but always forgets the remembered
	 * sound so a later match can start it afresh.
	 */
	private void clearAlarmState()
	{
		MediaPlayer mp = player;
		
		if(soundEnabled)
		{
			if(mp != null && mp.isPlaying())
				player.startFade();
		}
		soundKey = null;
	    soundUri = null;
	}
	
	/**
	 * Rounds half up in the display unit. For example, 13.5 * 2.236936 = 30.20, plus 0.5 floors to
	 * 30. Until reload sets unitFactor, every speed rounds to 0.
	 */
	private int roundSpeed(float speed)
	{
		return (int) Math.floor(speed * unitFactor + 0.5);
	}

	private float convertSpeed(float speed)
	{
		return (float)(speed * unitFactor);
	}
	
	public void setTilt(float xT, float yT)
	{
		tiltX = xT;
		tiltY = yT;
	}
	
	public void setBearing(float brng)
	{
		bearing = brng;
	}
	
	public void setGpsStatus(UlysseGpsStatus status){
		gpsStatus = status;
	}
	
	public void setCurrentTrip(TripStatus trip){
		currentTrip = trip;
	}

	/**
	 * true unregisters from the default EventBus and makes refreshView return early; false
	 * registers the three onEvent subscriptions. EventBus rejects registering the same subscriber
	 * twice, so false must not be passed again while registered.
	 */
	public void setListening(boolean enabled) 
	{
		listening = enabled;
		if(listening){
            EventBus.getDefault().unregister(this);
		} else {
            EventBus.getDefault().register(this);
		}
	}

	/**
	 * Same as clearAlarmState except the fade happens whether or not soundEnabled is set.
	 */
	public void stopAlarm()
	{
		MediaPlayer mp = player;
		if(mp != null && mp.isPlaying())
			player.startFade();
		soundKey = null;
	    soundUri = null;
	}
	
	public void updateSpeed(float newSpeedRaw)
	{
		// set speed 
		speed = newSpeedRaw;
		
		if(maxSpeed < newSpeedRaw)
			maxSpeed = newSpeedRaw; // store raw max speed
		
		// Holds the previous rounded speed until the subtraction below turns it into the change.
		int speedDrop = currentSpeed;
				
		// calculate speed in units and find the speed limit in that grid
		currentSpeed = roundSpeed(newSpeedRaw);
		// speedDrop now holds old minus new rounded speed. Going from 48 to 52 gives -4, and a
		// negative value means accelerating.
		speedDrop = speedDrop - currentSpeed;
		
		// speed in units, result is not used
		convertSpeed(newSpeedRaw);
		
		// With limit matching off, only the view update below runs and any sound already playing
		// is left alone.
		if(useSpeedLimits && allowLimitSound)
		{
			// looking for limit for this speed
			SpeedLimit limit = SpeedLimitLists.findLimit(speedLimits, currentSpeed);
			
			// With no exact limit, limit is null here, so the state becomes 0 even if a limit is
			// crossed below.
			updateLimitState(currentSpeed, limit);

			// exact speed limit is found
			if(limit != null)
				updateAlarm(speedDrop, limit);
			else
			{
				// speedDrop holds (old - new), so currentSpeed+speedDrop is the previous speed
				limit = SpeedLimitLists.findLimitInRange(speedLimits, currentSpeed+speedDrop, currentSpeed);
				
				// No limit lies between the old and new speed, so any tone fades.
				if(limit == null)
				{
					clearAlarmState();
				}
				else
				{
					// An unchanged rounded speed gives speedDrop 0, which counts as not
					// accelerating and so uses the below sound.
					boolean accelerating = false;
					
					// now it is necessary to determine if we accelerate
					if (speedDrop < 0)
						accelerating = true;
					
					if(soundEnabled && player != null)
					{
						// when overSound == null and we are accelerating then we have to stop alarm tone
						// consider belowSound == overSound == null - when passed from below we should do nothing
						if((accelerating && limit.overSound.uri == null) || (!accelerating && limit.belowSound.uri == null))
							clearAlarmState();
						else
						{
							// If play throws, the player is reset, loaded with the built-in
							// in_call_alarm tone and started; soundKey and soundUri are set to the
							// limit's sound either way.
							try
							{
								if(accelerating)
									player.play(limit.overSound.uri, limit.overSound.repeat);
								else
									player.play(limit.belowSound.uri, limit.belowSound.repeat);
							}
							catch (Exception e)
							{
								player.reset();
								try {
									playRawResource(context.getResources(),  player, WorkspaceResourceIds.in_call_alarm);
								} catch (IOException er) {
									Log.e(TAG, "Failed to play alarm tone", er);
								}
								player.start();
							}
							soundKey = accelerating ? "PREF_SOUND_OVER" : "PREF_SOUND_BELOW";
						    soundUri = accelerating ? limit.overSound.uri : limit.belowSound.uri;
						}
					}
				}
			}
		}
		
		synchronized (viewLock) 
		{
			if(speedometerView != null){
                // A reset flagged by the view zeroes the max before it is shown, so the max shows
                // 0 now and the next reading sets the new one.
                if(speedometerView.maxSpeedReset){ //Reseted MaxSpeed in this View
                    maxSpeed = 0;
                    speedometerView.maxSpeedReset = false;
                }
				speedometerView.setMaxSpeed(maxSpeed);
				speedometerView.setSpeed(newSpeedRaw);
			}
		}
	}
	
	public void setTodayTrip(TripStatus trip){
		todayTrip = trip;
	}

	public void stopPlayback()
	{
		MediaPlayer mp = player;
		if(mp != null && mp.isPlaying())
			mp.stop();
	}
	
	/**
	 * Only timeout is used; the GPS, radio and step arguments are ignored.
	 */
	@Override
	public void onStateChanged(boolean timeout, boolean gps_working, int radio_status, int step_number) 
	{
		inputTimeout = timeout;
		synchronized (viewLock) 
		{
			if(speedometerView != null)
				speedometerView.setInputTimeout(timeout);
		}
	}

	@Override
	public void reload()
	{
		super.reload();
		SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(context);
		if(settings != null)
		{
			settings.getBoolean("PREF_MONITOR_TIMEOUTS", false);
			
			useSpeedLimits = settings.getBoolean("PREF_USE_SPEED_LIMITS", true);

			allowLimitSound = settings.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			// Turning limit sounds off stops a playing alarm at once instead of waiting for the
			// next speed update.
			if(!allowLimitSound)
				stopAlarm();
			
			// The stored string picks the factor: "1" (also the default) gives mph with 2.236936,
			// "2" gives knots with 1.943844 and any other number gives km/h with 3.6. For example,
			// 20 raw at 3.6 rounds to 72.
			speedUnits = Integer.parseInt(settings.getString("PREF_SPEED_UNITS", "1"));
			switch(speedUnits)
			{
			default:
				unitFactor = 3.6;
				if(!kmhSelected)
				{
					kmhSelected = true;
				}
				break;
			case 1:
				unitFactor = 2.236936;
				if(!mphSelected)
				{
					mphSelected = true;
				}
				break;
			case 2:
				unitFactor = 1.943844;
				if(!knotsSelected)
				{
					knotsSelected = true;
				}
				break;
			}
			
			// try to load limits
			if(SpeedLimitLists.loadLimits(speedLimits, settings, speedUnits) == false)
			{
				// When no stored limits load for this unit, defaults for the unit are built and
				// saved so later reloads find them.
				SpeedLimitLists.setDefaultLimits(speedLimits, speedUnits);
				SpeedLimitLists.saveLimits(speedLimits, settings, speedUnits);
			}
		}
		
		synchronized (viewLock) 
		{
			if(speedometerView != null){
				speedometerView.setLimits(speedLimits);
				speedometerView.loadPreferences();
			}
		}
	}	
	
    /**
     * Pushes every cached value into the new view so it shows the current state without waiting
     * for the next update; v must be a SpeedometerView2 or null.
     */
    public void attachView(View v)
    {
		synchronized (viewLock) 
		{
			speedometerView = (SpeedometerView2) v;
			if(speedometerView != null)
			{
                speedometerView.setNightMode(nightMode);
				speedometerView.setSpeed(speed);
                if (speedometerView.maxSpeedReset) {
                    maxSpeed = 0;
                    speedometerView.maxSpeedReset = false;
                }
				speedometerView.setInputTimeout(inputTimeout);
				speedometerView.setMaxSpeed(maxSpeed);
				speedometerView.setLimits(speedLimits);
				speedometerView.setCurrentTripStatus(currentTrip);
				speedometerView.setTodayTripStatus(todayTrip);
				speedometerView.setCurrentGpsStatus(gpsStatus);
			}
		}
    }
	    
	/**
	 * Only limits are set here; trip and GPS status reach a view made this way through
	 * refreshView, which fills them in when the view has none.
	 */
	public View createView(Context ctx, int width, int height, int smallWidth, int smallHeight)
	{
		 speedometerView = new SpeedometerView2(ctx);
		 if(speedometerView != null){
			 speedometerView.loadPreferences();
			 speedometerView.initSize(width, height, smallWidth, smallHeight);
			 speedometerView.setLimits(speedLimits);
		 }
		 return speedometerView;
	}
	    
    public void detachView()
    {
		synchronized (viewLock) 
		{
	    	speedometerView = null;
		}
    }
    
	public void releaseView()
	{
		detachView();
	}
	    
	public void onActivate()
	{
	}

	public void onDeactivate()
	{
	}

	/**
	 * Stops and releases the player and drops the field, so every alarm path that checks player
	 * for null stays silent from then on.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.e(TAG, "Error occurred while playing audio.");
	    mp.stop();
	    mp.release();
	    player = null;
	    return false;
	}

	protected void updateAlarm(int delta, SpeedLimit limit)
	{
		// delta is old minus new rounded speed, so going from 48 to 52 gives -4 and takes this
		// branch; at the edge value edgeSound plays, below the limit speedUpSound, above it
		// overSound, and otherwise the tone fades. delta 0 does nothing.
		if(delta < 0)
		{
			// we are accelerating
			if(soundEnabled && player != null)
			{
				try
				{
					if(limit.edgeValue == currentSpeed)
					{
						if(limit.edgeSound.uri == null)
							clearAlarmState();
						else
							if(soundUri == null || !(limit.edgeSound.uri.equals(soundUri)))
							{
								player.play(limit.edgeSound.uri, limit.edgeSound.repeat);
								soundKey = "PREF_SOUND_EDGE";
								soundUri = limit.edgeSound.uri;
							}
					}
					else if(limit.isBelow(currentSpeed))
					{
						if(limit.speedUpSound.uri == null)
							clearAlarmState();
						else
							if(soundKey == null || !(limit.speedUpSound.uri.equals(soundUri)))
							{
								player.play(limit.speedUpSound.uri, limit.speedUpSound.repeat);
								soundKey = "PREF_SOUND_SPEEDUP";
								soundUri = limit.speedUpSound.uri;
							}
					}
					else if(limit.isAbove(currentSpeed))
					{
						if(limit.overSound.uri == null)
							clearAlarmState();
						else
							if(soundKey == null || !(limit.overSound.uri.equals(soundUri)))
							{
								player.play(limit.overSound.uri, limit.overSound.repeat);
								soundKey = "PREF_SOUND_OVER";
								soundUri = limit.overSound.uri;
							}
					}
					else
					{
						soundKey = null;
						soundUri = null;
						player.startFade();
					}
				}
				catch (Exception e)
				{
					// soundKey and soundUri keep their previous values when the fallback tone
					// plays.
					Log.v(TAG, "Using internal alarm tone");		
					try
					{
						player.reset();
						playRawResource(context.getResources(),  player, WorkspaceResourceIds.in_call_alarm);
						player.start();
					}
					catch (Exception e2) {
						Log.e(TAG, "Failed to play alarm tone", e2);
					}
				}
			}
		}
		else if(delta > 0)
		{
			// we are decelerating and approaching limit
			if(soundEnabled && player != null)
			{
				try
				{
					// Slowing to the edge or below plays belowSound; anything else fades the tone.
					if(limit.edgeValue == currentSpeed)
					{
						if(limit.belowSound.uri == null)
							clearAlarmState();
						else
							if(soundUri == null || !(limit.belowSound.uri.equals(soundUri)))
							{
								player.play(limit.belowSound.uri, limit.belowSound.repeat);
								soundKey = "PREF_SOUND_BELOW";
								soundUri = limit.belowSound.uri;
							}
					}
					else if(limit.isBelow(currentSpeed))
					{
						// belowSound starts when nothing is remembered, or when the remembered
						// sound is neither belowSound nor a non-null speedUpSound, so a speed-up
						// tone already playing keeps running.
						if(limit.belowSound.uri == null)
							clearAlarmState();
						else
							if(soundKey == null || (!limit.belowSound.uri.equals(soundUri) && limit.speedUpSound.uri != null && !limit.speedUpSound.uri.equals(soundUri)))
							{
								player.play(limit.belowSound.uri, limit.belowSound.repeat);
								soundKey = "PREF_SOUND_BELOW";
								soundUri = limit.belowSound.uri;
							}
					}
					else
					{
						soundKey = null;
						soundUri = null;
						player.startFade();
					}
				}
				catch (Exception e)
				{
					// play standard tone by some reason
					Log.v(TAG, "Using internal alarm tone");		
					try
					{
						player.reset();
						playRawResource(context.getResources(),  player, WorkspaceResourceIds.in_call_alarm);
						player.start();
					}
					catch (Exception e2) {
						Log.e(TAG, "Failed to play alarm tone", e2);
					}
				}
			}
		}
		return;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LocationPair location)
	{
		lastFixTime = location.end.getTime();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(Vector3 ori) {
		// The axes are swapped: tiltX takes ori.y and tiltY takes ori.x.
		setTilt(ori.y, ori.x);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(MaxSpeedEvent event)
	{
		// Each event runs the full updateSpeed path, including limit matching and alarms.
		updateSpeed(event.speed);
	}

	public View getView() {
		return speedometerView;
	}

	public boolean hasView(){
		return speedometerView != null;
	}
	
	public boolean isViewReady()
	{
		synchronized (viewLock) {
			return  (speedometerView == null ? false : speedometerView.isReady());
		}
	}
	
	public void refreshView()
	{
		if(listening){
			return;
		}
		long deltaTime = System.currentTimeMillis() - lastFixTime;
		
		int gpsLost = 0;
		if(deltaTime < 5000)
			gpsLost = -1;
		else if(deltaTime == 5000)
			gpsLost = 0;
		else
			gpsLost = 1;
		
		synchronized (viewLock)
		{
			if(speedometerView != null){
				// Status objects are set only when the view has none, so values already in the
				// view are not replaced on each refresh.
				if(!speedometerView.hasTripStatus()){
					speedometerView.setCurrentTripStatus(currentTrip);
				}
				if(!speedometerView.hasTodayTripStatus()){
					speedometerView.setTodayTripStatus(todayTrip);
				}
				if(!speedometerView.hasGpsStatus()){
					speedometerView.setCurrentGpsStatus(gpsStatus);
				}
				speedometerView.setAverageSpeeds(tiltX, tiltY);
				speedometerView.setBearing(bearing);
				speedometerView.invalidate();
			}
		}
	}
}
