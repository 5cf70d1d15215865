/*
 * Shows nine trip meters in a horizontal switcher that the user pages through, and keeps them
 * filled from the speedometer service. onStart binds to the service, and once the connection
 * arrives bindMeters hands each view the tracker trip with the same index; onStop reverses this
 * through unbindMeters before unbinding. While resumed, a handler task refreshes the current tool
 * at most once per second. The options menu always acts on the trip at selectedIndex, which
 * onToolEntered keeps in step with the visible view.
 */
package com.valnozo.speedometerpro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.valnozo.core.R;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.tools.ToolRegistry;
import com.valnozo.core.tracks.TripActionListener;
import com.valnozo.core.tracks.TripDialogs;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.util.ApiFeatures;

import java.util.ArrayList;

public class TripMeterActivityPro extends Activity implements ToolSwitcherLayout.ToolChangeListener, TripActionListener {
	/**
	 * Parsed from the string SDK field, and checked in onCreate against ICE_CREAM_SANDWICH to
	 * decide whether the title bar must be removed.
	 */
	public static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

	ToolSwitcherLayout toolbar = null;
	UlysseSpeedoService speedoService;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop; bindMeters and onStop both
	 * test it before touching the service.
	 */
	boolean serviceBound = false;

	/**
	 * Index shared by meterViews and the tracker's trips; restored from PREF_SELECTED_TRIP_METER,
	 * updated on every page change, and read by the menu code.
	 */
	int selectedIndex = 0;
	/**
	 * Position i shows trip i; onCreate fills it with exactly nine views.
	 */
	protected ArrayList<TripMetersView> meterViews = new ArrayList<TripMetersView>();

	private boolean fullScreen = true;
	private boolean fixOrientation = true;

	/**
	 * With no profile preferences, both flags keep their default of true, so the window goes full
	 * screen.
	 */
	private void applyWindowPreferences() {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this);
		if (prefs != null) {
			fullScreen = prefs.getBoolean("PREF_FULL_SCREEN", true);
			fixOrientation = prefs.getBoolean("PREF_FIX_ORIENTATION", true);
			int orientation = prefs.getInt("PREF_LAST_ORIENTATION", -1);

			int color = prefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.baseUiColor);
		}

		if (fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	public void onToolEntered(ToolSwitcherLayout layout, int index) {
		TripMetersView previous = meterViews.get(selectedIndex);
		if (previous != null)
			previous.setActive(false);
		
		selectedIndex = index;

		TripMetersView current = meterViews.get(index);
		if (current != null)
			current.setActive(true);
	}

	@Override
	public void onToolLeft(ToolSwitcherLayout layout, int index) {
	}

	/**
	 * Runs only while the service is connected and the views are not yet loaded; getTripByIndex
	 * may give null for some indexes, which the views then receive as their status.
	 */
	public void bindMeters() {
		synchronized (TripMeterActivityPro.this) {
			if (metersLoaded == false) {
				if (speedoService != null && serviceBound == true) {				
					int index = 0;
					for (TripMetersView meter : meterViews) {
						meter.updateStatus(index, speedoService.tripTracker.getTripByIndex(index));
						index++;
					}
					// Set only after the loop, so repeated calls do nothing until unbindMeters
					// clears it.
					metersLoaded = true;
				}
			}
		}
	}

	/**
	 * Undoes bindMeters: each view stops refreshing and drops its trip before the service
	 * reference can go away.
	 */
	public void unbindMeters() {
		synchronized (TripMeterActivityPro.this) {
			if (metersLoaded) {
				int index = 0;
				for (TripMetersView meter : meterViews) {
					// pause for not refreshing
					meter.setActive(false);					
					// unbind status
					meter.updateStatus(index, null);
					index++;
				}
				metersLoaded = false;
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			UlysseSpeedoService.LocalBinder binder = (UlysseSpeedoService.LocalBinder) service;
			// The local binder hands back the service object itself, so its tripTracker is read
			// directly.
			speedoService = binder.getService();
			serviceBound = true;
			synchronized (metersLoaded) {
				if (!metersLoaded)
					bindMeters();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Meters are released before speedoService is nulled, while their trips still belong
			// to a live service.
			unbindMeters();
			speedoService = null;
			serviceBound = false;
		}
	};

	private Boolean metersLoaded = false;
	private Handler handler = new Handler();
	/**
	 * The task ticks every 200 ms but refreshes only when the wall-clock second changes.
	 */
	private int updateIntervalMs = 200;
	private long lastUpdateSecond = 0;


	protected void updateToolbar() {
		if (toolbar != null) {
			toolbar.refreshCurrentTool();
		}
	}

	// refreshes the current tool at most once per second
	private Runnable updateTask = new Runnable() {
		public void run() {
			// Example: at 5,000,900 ms sec is 5000; the tick at 5,001,100 gives 5001 > 5000 and
			// refreshes, while ticks at 5,001,300 to 5,001,900 still give 5001 and are skipped.
			long sec = System.currentTimeMillis() / 1000;
			if (sec > lastUpdateSecond) {
				lastUpdateSecond = sec;
				updateToolbar();
			}
			// Reposts itself every time; only removeCallbacks in onPause ends the chain.
			handler.postDelayed(this, updateIntervalMs);
		}
	};

	@Override
	public void onBackPressed() {
		finish();
		ApiFeatures.getInstance().getAdapter().overridePendingTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, so this must stay ahead of the
		// content setup below.
		if (sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setTitle(R.string.app_name_pro);

		applyWindowPreferences();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		toolbar = new ToolSwitcherLayout(this);
		toolbar.wrapAround = true;
		toolbar.setOrientation(LinearLayout.HORIZONTAL);
		toolbar.cacheDrawing = false;
		toolbar.setOnToolChangeListener(this);
		setContentView(toolbar);

		// Nine views, indexes 0 to 8, matching the trip indexes the tracker is asked for.
		for(int i = 0; i < 9; i++) {
			TripMetersView tripView = new TripMetersView(this);
			meterViews.add(tripView);
			toolbar.addView(tripView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this);
		if (prefs != null) {
			selectedIndex = prefs.getInt("PREF_SELECTED_TRIP_METER", 0);
		}
		// Opens the switcher on the meter saved in the preferences, or on meter 0 when none is
		// stored.
		toolbar.setInitTool(selectedIndex);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.trip_meter_menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Platforms before ECLAIR never call onBackPressed, so the back key is routed there by
		// hand; a repeat count of 0 ignores auto-repeats of a held key.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Replaced in onResume by the localized dialog title; e.g. a trip named "Home" gives the save
	 * dialog "Save Home".
	 */
	String saveLabel = "Save";
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int index = toolbar.getCurrentTool();
		TripStatus status = speedoService.tripTracker.getTripByIndex(selectedIndex);

		// With no trip at the selected index, no item is handled and false is returned.
		if (status != null) {
			int itemId = item.getItemId();
			TripDialogs dialogs = new TripDialogs(this, this);

			if (itemId == R.id.save_reset) {
				dialogs.showSaveDialog(status, saveLabel + " " + status.getName(), this);
				return true;
			} else if (itemId == R.id.reset) {
				status.reset();
				toolbar.invalidate();
				return true;
			} else if (itemId == R.id.send) {
				dialogs.showSendDialog(status, this);
				return true;
			} else if (itemId == R.id.rename) {
				dialogs.showRenameDialog(status, status.getName(), this, null);
				return true;
			} else if (itemId == R.id.set) {
				dialogs.showSetDialog(status, this);
				return true;
			} else if (itemId == R.id.refresh) {
				// Only lookups that are not already running are started, so repeated refreshes do
				// not queue duplicates.
				if (status.isStartLookupRunning() == false) {
					status.lookupStartAddress(this);
				}
				if (status.isEndLookupRunning() == false) {
					status.lookupEndAddress(this);
				}
				toolbar.invalidate();
				return true;
			}
		}

		return false;
	}


	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(updateTask);		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Returning false keeps the menu from showing until the service and tracker exist, and on
		// a meter with no trip (the custom meters 6-8 without customTripsEnabled).
		if (speedoService == null)
			return false;
		
		ToolRegistry tripTracker = speedoService.tripTracker;
		if (tripTracker == null || tripTracker.getTripByIndex(selectedIndex) == null)
			return false;

		// When the trip's reset state is statusIdle, the save item gets the save-and-reset title
		// and Reset is enabled; otherwise it gets the no-reset title and Reset is disabled.
		boolean disableReset = tripTracker.getTripByIndex(selectedIndex).getReset() == TripStatus.statusIdle;
		// meters from index 6 on can be renamed, meter 5 can be set
		boolean enableRenameSet = selectedIndex >= 6;
		boolean enableSet = selectedIndex == 5;

		MenuItem item = menu.findItem(R.id.save_reset);
		if (item != null) {
			if (disableReset) {
				item.setTitle(R.string.trip_menu_save_reset);
			} else {
				item.setTitle(R.string.trip_menu_save_noreset);
			}
		}

		item = menu.findItem(R.id.reset);
		if (item != null) {
			if (disableReset) {
				item.setEnabled(true);
			} else {
				item.setEnabled(false);
			}
		}

		item = menu.findItem(R.id.rename);
		if (item != null) {
			item.setVisible(enableRenameSet);
		}
		item = menu.findItem(R.id.set);
		if (item != null) {
			item.setVisible(enableSet);
		}
		// Export and import are hidden on every meter in this screen.
		item = menu.findItem(R.id.export_meter);
		if (item != null) {
			item.setVisible(false);
		}
		item = menu.findItem(R.id.import_meter);
		if (item != null) {
			item.setVisible(false);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each meter redraws on resume, not only the visible one.
		if (toolbar != null) {		
			for (TripMetersView meter : meterViews)
				meter.refreshMeters();
		}

		// Starts the refresh chain that onPause stops.
		handler.postDelayed(updateTask, updateIntervalMs);

		saveLabel = this.getResources().getString(R.string.dialog_save_title);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE starts the service if needed; the connection callback arrives later and
		// loads the meters there.
		Intent serviceIntent = new Intent(this, UlysseSpeedoService.class);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// is not bound - nothing to do
		if (serviceBound == true) {
			// serviceBound is cleared by hand because onServiceDisconnected is not called for an
			// explicit unbindService.
			unbindMeters();
			// Detach our existing connection.
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}
	
	/**
	 * The trip dialog callbacks need no follow-up in this screen, so all six are empty.
	 */
	@Override
	public void onDelete() {
	}

	@Override
	public void onSend() {
	}

	@Override
	public void onRename() {
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onSetDistance() {
	}

	@Override
	public void onSave() {
	}
}
