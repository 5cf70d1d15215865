/*
 * Monitors the battery through the system's battery-changed broadcast and feeds a BatteryView.
 * While unpaused, the receiver copies each broadcast's extras into a BatteryData and posts it
 * through a Handler to handleBatteryData. That method turns the level into a percentage and, only
 * when some value changed, stores it, updates the charge-rate estimate, calls
 * dispatchOnDataChangedEvent, updates CarrierStatus and refreshes the view. calculateDynamics
 * keeps the last three level steps taken in the current charge direction and derives a rate and a
 * remaining-time estimate from the oldest and newest of them. A lock object guards the view
 * reference, because attach, detach and destroy calls can swap it while updates arrive.
 */
package com.valnozo.core.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.service.CarrierStatus;
import com.valnozo.core.views.BatteryView;
import com.valnozo.lib.UlysseTool;

import java.util.concurrent.ArrayBlockingQueue;

public class BatteryTool extends UlysseTool {
	private static final String COMPONENT_NAME = "Battery monitor";
	private static final int COMPONENT_CATEGORY = 0;
	private static final String[] permissions = new String[]{"android.permission.READ_PHONE_STATE"};
	private static final String[] descriptions = new String[]{"android.permission.READ_PHONE_STATE"};
	
    protected Context mContext;

    
    /**
     * Static, so the latest percentage is shared by every instance and used by createView before
     * that instance sees a broadcast; -1 means the broadcast gave no usable level.
     */
    public static int mBatteryLevel = 0;

    // Last reported battery status
    public static int mBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    
    // Dynamic battery status
    protected static final int	IDLE 			= 0;
    protected static final int	CHARGING		= 1;
    protected static final int	DISCHARGING		= 2;
    
    
    /**
     * Raw values from the last broadcast: the getters treat voltage as millivolts and temperature
     * as tenths of a degree Celsius.
     */
    protected int	mBatteryScale = 0;
    protected int	mBatteryPlugStatus = 0;
    protected int	mBatteryVoltage = -100;
    protected int	mBatteryTemperature = -100;
    
    
    /**
     * Samples needed before a rate is computed; the queue holds at most this many, so the rate
     * spans the last two level steps.
     */
    protected static final int SAMPLESETSIZE = 3;
    
    protected ArrayBlockingQueue<Sample> mDynSamples = new ArrayBlockingQueue<Sample>(SAMPLESETSIZE);
    protected int		 		mDynPrevLevel = 0;
    protected int				mDynamicsStatus = IDLE;
    protected float				mDynamics = 0.0f;
    protected long				mRemainingTime = 0;
    
    protected BatteryView mView = null;
    /**
     * Lock for mView, which both view lifecycle calls and battery updates touch.
     */
    private Object viewAccess = new Object();

    /**
     * Celsius-to-Fahrenheit factor used by getTemperatureF.
     */
    private float	coeffF = 1.8f;
    
    
    private boolean nightMode = false;
    
    
    public class Sample {
    	protected int mLevel = 0;
    	protected long mTimeStamp = 0;
    	
    	public Sample(int newLevel, long newTimeStamp) {
    		mLevel = newLevel;
    		mTimeStamp = newTimeStamp;
    	}
    	
    	public int getLevel() {
    		return mLevel;
    	}
    	
    	/**
    	 * Returned as float, so the rate computed in calculateDynamics uses float division rather
    	 * than integer division.
    	 */
    	public float getTimeStamp() {
    		return mTimeStamp;
    	}
    }
    
    
    
    public BatteryTool(Context context) {
    	super(context);
        mContext = context;
        usesOneSecUpdate = false;
        setComponentInfo(mContext);
    }
    
    private void setComponentInfo(Context context) {
    	SpeedometerApplication gpc = (SpeedometerApplication) context.getApplicationContext();
    	gpc.mComponents.add(COMPONENT_NAME, COMPONENT_CATEGORY, true, permissions, descriptions);
    }
    
    @Override
    public void onBeginProfileChange() {
    	// nothing here yet
    }

    @Override
    public void onProfileChanged() {
    	// nothing here yet
    }

    @Override
    public void onUpdatePreferences() {
    	super.onUpdatePreferences();

    	synchronized(viewAccess) {    		
    		if (mView != null) 
    			mView.onUpdatePreferences();
    	}
    }

    @Override
    public void	setDeviceOrientation(int orientation) {
    	
    }

    @Override
    public void setCarMode(boolean on) {
    }

    @Override
    public void setNightMode(boolean on) {
        nightMode = on;
        if (mView != null)
            mView.setNightMode(nightMode);
    }

    @Override
    public View createView(Context context, int x, int y, int w, int h) {
		// A new view starts with the last known status instead of waiting for the next broadcast.
		mView = new BatteryView(context);		
		if (mView != null) {
			mView.init(x, y, w, h);	
			mView.setStatus(mBatteryLevel, mBatteryStatus, mBatteryPlugStatus, mRemainingTime, mBatteryTemperature, mBatteryVoltage);
		}
		return mView;
    }

    @Override
    public View getView() {	
    	return mView;
    }

    @Override
    public boolean hasView() {
    	return (mView != null);
    }

    
    @Override
    public void destroyView() {    	
	    synchronized(viewAccess) {    		
	    	mView = null;
	    }
    }

    @Override
    public void attachView(View view) {
	    synchronized(viewAccess) {    		
	    	// The attached view is cast to BatteryView and brought up to date with the current
	    	// night mode and status.
	    	mView = (BatteryView)view;
	    	if (mView != null) {
	    		mView.setNightMode(nightMode);
	    		mView.setStatus(mBatteryLevel, mBatteryStatus, mBatteryPlugStatus, mRemainingTime, mBatteryTemperature, mBatteryVoltage);
	    	}
	    }
    }

    @Override
    public void detachView() {
    	// Detaching only drops the reference, the same as destroying.
    	destroyView();
    }

    /** Battery stats */
    public int getLevel() {
    	return mBatteryLevel;
    }
    
    public int getStatus() {
    	return mBatteryStatus;
    }
    
    public int getScale() {
    	return mBatteryScale;
    }
    
    public int getPlugStatus() {
    	return mBatteryPlugStatus;
    }
    
    /** Get battery voltage in volts */
    public float getVoltage() {
    	return (float)mBatteryVoltage / 1000.0f;
    }

    /** Returns battery temperature in Celsius degrees */
    public float	getTemperatureC() {
    	return (float)mBatteryTemperature / 10.0f;
    }
    
    /** Get battery temperature in Fahrenheit */
    public float getTemperatureF() {
    	// A stored reading of 250 gives 25.0 degrees Celsius and 25.0 × 1.8 + 32 = 77.0
    	// Fahrenheit.
    	return (float)mBatteryTemperature / 10.0f * coeffF + 32.0f;
    }
    
    /** Dynamic analyzer */
    protected void	calculateDynamics() {
    	    	    	
    	// Statuses other than charging and discharging, such as full, count as idle.
    	int newStatus = IDLE;
    	switch (mBatteryStatus) {
    		case BatteryManager.BATTERY_STATUS_CHARGING:
    			newStatus = CHARGING; break;
    		case BatteryManager.BATTERY_STATUS_DISCHARGING:
    			newStatus = DISCHARGING; break;
    	}
    	    	
    	// A change of direction restarts sampling from the current level, so samples taken while
    	// charging never mix with samples taken while discharging.
    	if (newStatus != mDynamicsStatus) {
    		mDynamicsStatus = newStatus;
    		
    		//clear mDynSamples set 
    		mDynSamples.clear();
    		mDynSamples.offer(new Sample(mBatteryLevel, SystemClock.uptimeMillis()));
    		mDynPrevLevel = mBatteryLevel;
    		//reset dynamics
    		mDynamics = 0.0f;
    		//reset remaining time estimation
    		mRemainingTime = 0;
    	}
    	else {
	    	// Only a step in the expected direction is sampled; a level moving the other way is
	    	// ignored and leaves mDynPrevLevel unchanged.
	    	if (mDynPrevLevel != mBatteryLevel) {
	    		if (mDynamicsStatus == CHARGING) {
	    			if (mBatteryLevel > mDynPrevLevel) {
	        			final long currTime = SystemClock.uptimeMillis();
	    				Sample sample = new Sample(mBatteryLevel, currTime);
	    				// Drops the oldest sample when the queue is full, so it acts as a sliding
	    				// window of the latest three.
	    				if (mDynSamples.remainingCapacity() == 0)
	    					mDynSamples.poll();
	    				
	    				mDynSamples.offer(sample);
	    				
	    				if (mDynSamples.remainingCapacity() == 0) {
	    					//can compute mDynamics
	    					Sample oldSample = mDynSamples.peek();
	    					// Rate in percent per millisecond of uptime, from the oldest sample to
	    					// the newest. For example, 50% at 0 ms, 51% at 60000 ms and 52% at
	    					// 120000 ms give 2/120000. The remaining time is then (100 - 52) /
	    					// (2/120000) = 2880000 ms, which is 48 minutes.
	    					mDynamics = (mBatteryLevel - oldSample.getLevel()) / (currTime - oldSample.getTimeStamp());
	    					//can compute rest time
	    					if (mDynamics != 0) 
	    						mRemainingTime = (long)((100 - mBatteryLevel) / mDynamics);
	    				}
	    				mDynPrevLevel = mBatteryLevel;
	    			}
	    		}
	    		else if (mDynamicsStatus == DISCHARGING) {
	    			if (mBatteryLevel < mDynPrevLevel) {
	        			final long currTime = SystemClock.uptimeMillis();
	    				Sample sample = new Sample(mBatteryLevel, currTime);
	    				if (mDynSamples.remainingCapacity() == 0)
	    					mDynSamples.poll();
	    				
	    				mDynSamples.offer(sample);
	    				
	    				if (mDynSamples.remainingCapacity() == 0) {
	    					//can compute mDynamics
	    					Sample oldSample = mDynSamples.peek();
	    					// Same window and rate formula as the charging branch, fed with
	    					// falling levels; the estimate then divides the current level by this
	    					// rate.
	    					mDynamics = (mBatteryLevel - oldSample.getLevel()) / (currTime - oldSample.getTimeStamp());
	    					//can compute rest time
	    					if (mDynamics != 0)
	    						mRemainingTime = (long)((mBatteryLevel) / mDynamics);
	    				}
	    				mDynPrevLevel = mBatteryLevel;	    				
	    			}
	    		}
	    	}
    	}
    }
    

    class BatteryData {
    	public int mLevel = 0;
    	public int mVoltage = 0;
    	public int mTemperature = 0;
    	public int mScale = 100;

    	public int mPlugged = 0;
    	public int mStatus = 0;
    	
    	public BatteryData(int level, int scale, int plugged, int status, int temperature, int voltage) {
    		mLevel = level;
    		mScale = scale;
    		mPlugged = plugged;
    		mStatus = status;
    		mTemperature = temperature;
    		mVoltage = voltage;
    	}
    }
    
    
    protected void handleBatteryData(BatteryData batInfo) {
        int level = batInfo.mLevel;
        int scale = batInfo.mScale;
        int status = batInfo.mStatus;
        int plugged = batInfo.mPlugged;
        int temperature = batInfo.mTemperature;
        int voltage = batInfo.mVoltage;
        
        // Turns the level into a percentage, so level 45 on scale 50 gives 90; a negative level or
        // a scale of zero or below becomes -1.
        if (level >= 0 && scale > 0) {
        	level = (level * 100) / scale;
        } else {
        	level = -1;
        }
        
        // Broadcasts that repeat the stored values are ignored, so dynamics, the event and the
        // view update run only on a real change.
        if (level != mBatteryLevel || 
	        status != mBatteryStatus ||
	        temperature != mBatteryTemperature ||
	        voltage != mBatteryVoltage ||
	        plugged != mBatteryPlugStatus ||
	        scale != mBatteryScale) {

        	mBatteryScale = scale;
        	mBatteryLevel = level;
        	mBatteryStatus = status;
        	mBatteryPlugStatus = plugged;
        	mBatteryTemperature = temperature;
        	mBatteryVoltage = voltage;

        	//calculate dynamics
        	calculateDynamics();
        	
        	dispatchOnDataChangedEvent();

        	// Reports charging from the raw system status, not from the idle, charging and
        	// discharging mapping.
        	CarrierStatus.setCharging(mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING);
        	
            synchronized(viewAccess) {    		
            	if (mView != null) {
                        mView.setStatus(mBatteryLevel, mBatteryStatus, mBatteryPlugStatus, mRemainingTime, mBatteryTemperature, mBatteryVoltage);
            	}
            }
        }    
    }
    
    /**
     * A Handler built without a looper binds to the thread that creates the tool, so
     * handleBatteryData runs there, after onReceive has returned.
     */
    private Handler msgHandler = new Handler() {    	
    	public void handleMessage(Message msg) {
			BatteryData batInfo = (BatteryData)msg.obj;    		
    		handleBatteryData(batInfo);
    	}
    };
    
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	
        	
        	Message msg = msgHandler.obtainMessage();
        	
            BatteryData batInfo;
            // Missing extras default to -1; a level or scale of -1 makes handleBatteryData store a
            // level of -1.
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int plugged = intent.getIntExtra("plugged", -1);
            int status = intent.getIntExtra("status", -1);
            int vol = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            
            batInfo = new BatteryData(level, scale, plugged, status, temp, vol);
            
            msg.obj = batInfo;
            msgHandler.sendMessage(msg);
        }
    };

    @Override
    public void setPause(boolean pause) {
    	if (pause) {
            // A pause must follow a matching resume, because Android throws when a receiver that
            // is not registered is unregistered.
            mContext.unregisterReceiver(mBatInfoReceiver);
    	} else {
    		mContext.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	}
    }



	@Override
	public void oneSecUpdate() {
		// nothing to do here this time
	}
    
}
