/*
 * Watches battery broadcasts, turns them into a percentage, a charge or discharge rate and a time
 * estimate, and pushes them to a BatteryView. The receiver wraps the intent extras in a
 * BatteryState and posts it to the handler, which calls onBatteryState on the handler's thread.
 * onBatteryState acts only when a field changed: it stores the values, runs updateCharge, reports
 * charging to SpeedSampler and refreshes the view. The level and status are static, so all
 * instances share them.
 */
package com.valnozo.core.tools;

import android.Manifest;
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
import com.valnozo.core.service.SpeedSampler;
import com.valnozo.core.views.BatteryView;
import com.valnozo.lib.SensorTool;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * @class BatteryMonitor
 * @description The tool provides battery monitoring tools and view
 */
public class BatteryMonitor extends SensorTool {
	/**
	 * Percent, or -1 when the broadcast had no usable level or scale.
	 */
	public static int batteryLevel = 0;
	public static int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

	/**
	 * Both arrays go to the component registry in registerPermissions.
	 */
	private static final String[] READ_PHONE_PERMISSIONS = { 
			Manifest.permission.READ_PHONE_STATE };
	private static final String[] READ_PHONE_PERMISSIONS_ALT = { 
			Manifest.permission.READ_PHONE_STATE };

	protected int scale = 0;
	protected int plugged = 0;
	protected int voltage = -100; // in mV
	protected int temperature = -100; // in 10*deg.Celsius
	/**
	 * Holds at most three level samples; a rate exists only once it is full, taken from the oldest
	 * sample to the newest.
	 */
	protected ArrayBlockingQueue<LevelSample> samples = new ArrayBlockingQueue<>(3);
	protected int lastLevel = 0;
	/**
	 * Otherwise 0, for example when full, not charging or unknown.
	 */
	protected int chargeMode = 0; // 1 - increase, 2 - decrease
	/**
	 * Percentage points per millisecond; negative while discharging.
	 */
	protected float chargeRate = 0; // in units / millisecond
	/**
	 * Milliseconds. While discharging it comes from a negative rate, so it is negative and its
	 * size is the time to empty.
	 */
	protected long timeToFull = 0;
	protected Context context = null;
	protected BatteryView view = null;
	private Object viewLock = new Object();
	private boolean nightMode = false;
    
	/**
	 * Raw intent extras; the receiver uses -1 for a missing one.
	 */
	class BatteryState {
		public int level = 0;
		public int voltage = 0;
		public int temperature = 0;
		public int scale = 100;
		public int plugged = 0;
		public int status = 0;
		
		public BatteryState(int level, int scale, int plugged, int status, int temperature, int voltage) {
			this.level = level;
			this.scale = scale;
			this.plugged = plugged;
			this.status = status;
			this.temperature = temperature;
			this.voltage = voltage;
		}
	}
	
	public BatteryMonitor(Context context) {
		super(context);
		this.context = context;
		needsSensors = false;
		registerPermissions(context);
	}

    private void registerPermissions(Context context) {
    	((SpeedometerApplication) context.getApplicationContext()).mComponents.add("Battery monitor", 0, true, READ_PHONE_PERMISSIONS, READ_PHONE_PERMISSIONS_ALT);
    }
    
	@Override
	public void reload() {
		super.reload();
		synchronized (viewLock) {
			if (view != null)
				view.loadPreferences();
		}
	}

	public void onShow() { }

	public void onHide() { }


	public void attachView(View view) {
		synchronized (viewLock) {
			this.view = (BatteryView)view;
			if (this.view != null) {
				this.view.setNightMode(nightMode);
				this.view.setBatteryState(batteryLevel, batteryStatus, plugged, timeToFull, temperature, voltage);
			}
		}
	}
	
	/**
	 * A status change resets the samples, seeded with the current level, and zeroes the rate.
	 * Otherwise a sample is added only when the level moves the expected way, so a rate needs two
	 * steps after the reset.
	 */
	protected void updateCharge() {
		int mode = 0;
		switch(batteryStatus) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				mode = 1;
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				mode = 2;
				break;
		}
		if (mode != chargeMode) {
			chargeMode = mode;
			samples.clear();
			samples.offer(new LevelSample(batteryLevel, SystemClock.uptimeMillis()));
			lastLevel = batteryLevel;
			chargeRate = 0;
			timeToFull = 0;
			
		} else {
			if (lastLevel != batteryLevel) {
				switch (chargeMode) {
					case 1: // charging
						if (batteryLevel > lastLevel) {
							long time = SystemClock.uptimeMillis();
							LevelSample s = new LevelSample(batteryLevel, time);
							if (samples.remainingCapacity() == 0)
								samples.poll();
							samples.offer(s);
							if (samples.remainingCapacity() == 0) {
								s = samples.peek();
								// For 50%, 51% and then 52% 600000 ms after the first, the rate is
								// 2/600000 and the estimate (100-52)/rate is 14400000 ms, or 4 h.
								chargeRate = (float)(batteryLevel - s.getLevel()) / (time - s.getTime());
								// Guards the division below from a zero rate.
								if (chargeRate != 0)
									timeToFull = (long)((100 - batteryLevel)/chargeRate);
							}
							lastLevel = batteryLevel;
						}
						break;
					case 2: // decharging
						if (batteryLevel < lastLevel) {
							long time = SystemClock.uptimeMillis();
							LevelSample s = new LevelSample(batteryLevel, time);
							if (samples.remainingCapacity() == 0)
								samples.poll();
							samples.offer(s);
							if (samples.remainingCapacity() == 0) {
								s = samples.peek();
								chargeRate = (float)(batteryLevel - s.getLevel()) / (time - s.getTime());
								// For 80% to 78% over 1200000 ms, the rate is about -1.67e-6,
								// giving about -46800000 ms, or 13 h to empty.
								if (chargeRate != 0)
									timeToFull = (long)(batteryLevel/chargeRate);
							}
							lastLevel = batteryLevel;
						}
						break;
				}
			}
		}
	}
	
	/**
	 * Starts the new view with the shared static values.
	 */
	public View createView(Context ctx, int offsetx, int offsety, int width,
			int height) {

		view = new BatteryView(ctx);
		if (view != null) {
			view.initSize(offsetx, offsety, width, height);
			view.setBatteryState(batteryLevel, batteryStatus, plugged, timeToFull, temperature, voltage);
		}

		return view;
	}
	
	public void clearView() {
		synchronized(viewLock) {
			view = null;
		}
		
	}

	public void releaseView() {
		clearView();

	}

	public View getView() {
		return view;
	}
	
	/**
	 * Scales the raw level to percent with integer division, so level 37 on scale 50 gives 74. A
	 * broadcast with no changed field does nothing.
	 */
	protected void onBatteryState( BatteryState state ) {
		int btrLevel = -1;
		if (state.level >= 0 && state.scale > 0)
			btrLevel = (state.level * 100) / state.scale;
		
		if (btrLevel != batteryLevel || state.status != batteryStatus 
				|| state.temperature != temperature || state.voltage != voltage
				|| state.plugged != plugged || state.scale != scale) {
			scale = state.scale;
			batteryLevel = btrLevel;
			batteryStatus = state.status;
			plugged = state.plugged;
			temperature = state.temperature;
			voltage = state.voltage;
			
			updateCharge();
			
			boolean charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING;
			SpeedSampler.setCharging(charging);
			
			synchronized(viewLock) {
				if (view != null) 
					view.setBatteryState(batteryLevel, batteryStatus, plugged, timeToFull, temperature, voltage);
			}
		}
	}
	
	public boolean hasView() {
		return view != null;
	}
	
	/**
	 * true unregisters and false registers for ACTION_BATTERY_CHANGED. Android throws when
	 * unregistering a receiver that is not registered, so the first call must pass false.
	 */
	public void setMonitoring(boolean enable) {
		if (enable) {
			context.unregisterReceiver(receiver);
		}
		else {
			context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}
	
	/**
	 * Built with the no-argument constructor, so onBatteryState runs on the looper of the thread
	 * that creates this object.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			BatteryState state = (BatteryState)msg.obj;
			onBatteryState(state);
		}
	};

	
	private BroadcastReceiver receiver = 
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent i) {
					Message msg = handler.obtainMessage();
					BatteryState state = new BatteryState(i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), 
										i.getIntExtra(BatteryManager.EXTRA_SCALE, -1), 
										i.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1),
										i.getIntExtra(BatteryManager.EXTRA_STATUS, -1),
										i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1),
										i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
					msg.obj = state;
					handler.sendMessage(msg);
				}
			};
	
	/**
	 * getTime returns the uptime as a float, so updateCharge divides by a float time difference.
	 */
	public class LevelSample {
		
		protected int level = 0;	// in percentage (every 1%)
		protected long timeMillis = 0;	// time in milliseconds from power on
		
		public LevelSample(int level, long time) {
			this.level = level;
			this.timeMillis = time;
		}
		
		public int getLevel() {
			return level;
		}
		
		public float getTime() {
			return timeMillis;
		}
	}
}
