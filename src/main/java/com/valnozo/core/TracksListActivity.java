/*
 * Shows the stored tracks in a list where the user marks tracks and deletes the marked ones
 * together. onCreate reads preferences, fills the list from TrackStore through TrackListAdapter
 * and shows the total stored size in megabytes. The adapter reports each mark change to
 * onItemEvent, which keeps selectedCount and the delete button's label in step, and a click on
 * that button deletes, reloads and refreshes the size. onResume and onPause switch the
 * application's active flag, and onResume shows the storage rationale while write access is
 * missing.
 */
package com.valnozo.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.TrackListAdapter;
import com.valnozo.core.tracks.TripActionListener;
import com.valnozo.core.tracks.TripDialogs;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.core.widget.ItemEventListener;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;

import java.text.NumberFormat;
import java.util.Locale;

public class TracksListActivity extends ListActivity implements TripActionListener, View.OnClickListener, ItemEventListener {
	
	/**
	 * Shared by all instances; onCreate sets two fraction digits and no grouping, so 1,000,000
	 * bytes show as 0.95 (1,000,000 / 1,048,576 ≈ 0.954).
	 */
	private final static NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
	private TextView fileSizeView = null;
	private ListView listView = null;
	
	private Button deleteButton = null;
	
	protected int distanceUnits = 0;
	protected int speedUnits = 0;
	int unitsColor = 0;
	
	TrackListAdapter adapter = null;
	
	private boolean fullScreen = true;

	/**
	 * Replaced from resources in loadPreferences; the some and many labels are formatted with
	 * selectedCount as their only argument.
	 */
	private String singleDeleteLabel = "Delete track";
	private String manyDeleteLabel = "Delete %n tracks";
	private String someDeleteLabel = "Delete %n tracks";
	
	/**
	 * Number of marked tracks as reported through onItemEvent; reset to 0 after a delete, or when
	 * it would drop to zero or below.
	 */
	int selectedCount = 0;
	
	/**
	 * Integer.parseInt throws NumberFormatException if a stored unit string is not numeric.
	 * Missing unit preferences default to 1, and unknown values take the default branch.
	 */
	public void loadPreferences() {

		Resources resources = getResources();

		// Get our preferences
		SharedPreferences mPrefs = ProfileManager.getCurrentSharedPreferences(this);
		if (mPrefs != null) {
			fullScreen = mPrefs.getBoolean("PREF_FULL_SCREEN", true);
			Integer.parseInt(mPrefs.getString("PREF_COORDINATES_FORMAT", "0"));
			
			distanceUnits = Integer.parseInt(mPrefs.getString("PREF_DISTANCE_UNITS", "1"));
			switch (distanceUnits) {
			case 1:
				resources.getString(ResourceIds.dist_units_miles_f);
				break;
			case 2:
				resources.getString(ResourceIds.dist_units_miles_y);
				break;
			case 3:
				resources.getString(ResourceIds.dist_units_naval);
				break;
			case 0:
			default:
				resources.getString(ResourceIds.dist_units_km);
				break;
			}
			
			speedUnits = Integer.parseInt(mPrefs.getString("PREF_SPEED_UNITS", "1"));
			switch (speedUnits) {
			case 1:
				resources.getString(ResourceIds.speed_units_ml);
				break;
			case 2:
				resources.getString(ResourceIds.speed_units_knots);
				break;
			case 0:
			default:
				resources.getString(ResourceIds.speed_units_km);
				break;
			}
			
			int baseUiColor = mPrefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.baseUiColor);
			UtilityHelpers.darken(baseUiColor, 0.2f);
			
			mPrefs.getBoolean("PREF_24_CLOCK", false);
			
		}
		
		// Applied after reading PREF_FULL_SCREEN, whose default keeps fullscreen on.
		if (fullScreen) {
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		singleDeleteLabel = resources.getString(ResourceIds.del_1_track);
		someDeleteLabel = resources.getString(ResourceIds.del_some_tracks);
		manyDeleteLabel = resources.getString(ResourceIds.del_many_tracks);
	}
	
	
	
	@Override
	public void onBackPressed() {
		// The transition override follows finish, so the zoom animation applies to this exit.
		finish();
		ApiFeatures.getInstance().getAdapter().overridePendingTransition(this, AnimRes.zoom_enter, AnimRes.zoom_exit);
	}



	@Override
	public void onClick(View v) {
		// Clears the selection count before deleting, so it matches the marks that the delete
		// removes; the size is recomputed from TrackStore after the reload.
		if (v == deleteButton) {
			selectedCount = 0;
			deleteButton.setVisibility(View.GONE);
			TrackStore.deleteMarked(this);
			TrackStore.reload(this);
			// Bytes to megabytes: 2,621,440 / 1,048,576 = 2.5, shown as 2.5.
			fileSizeView.setText(numberFormat.format(TrackStore.getTotalSize()/(float)(1024*1024)));
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Resources resources = getResources();
		
		// requestWindowFeature must run before setContentView; fullScreen still holds its initial
		// true here, because loadPreferences runs later.
		if (fullScreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setGroupingUsed(false);
		
		setContentView(LayoutIds.tracks_list);
		loadPreferences();
        
        new TripDialogs(this, this);
        
    	listView = getListView();
    	listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        fileSizeView = (TextView) this.findViewById(ViewIds.textFileSize);
        // The resource colour is used only when no preferences are available; otherwise
        // PREF_UNITS_COLOR, or its default, replaces it.
        unitsColor = resources.getColor(ColorRes.unit_color);
        
        SharedPreferences mPrefs = ProfileManager.getCurrentSharedPreferences(this);
		if (mPrefs != null) {
			unitsColor = mPrefs.getInt("PREF_UNITS_COLOR", ColorDefaults.unitsColor);
		}
        
        fileSizeView.setTextColor(unitsColor);
        
        deleteButton = (Button) this.findViewById(ViewIds.btnDelete);
        deleteButton.setOnClickListener(this);
        // Hidden until onItemEvent reports a marked track.
        deleteButton.setVisibility(View.GONE);
		
        adapter = new TrackListAdapter(this, listView, this, TrackStore.getInstance(), 0);
        if (adapter != null)
			setListAdapter(adapter);
        
        fileSizeView.setText(numberFormat.format(TrackStore.getTotalSize()/(float)(1024*1024)));
        
		ApiFeatures.getInstance().getAdapter().overridePendingTransition(this, AnimRes.zoom_enter, AnimRes.zoom_exit);
		// Keeps the screen on while this list is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}



	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        // Take care of calling this method on earlier versions of
	        // the platform where it doesn't exist.
			onBackPressed();
	        return true;
	    }
	            
		return super.onKeyDown(keyCode, event);    
	}
	
	
	@Override
	protected void onPause() {
	    super.onPause();

		// Paired with onResume, so the application sees this activity as active only while it is
		// in the foreground.
		AppHelper.setAppActive(this, false);
	  }
	
	
	@Override
	public void onRequestPermissionsResult(final int code, @NonNull final String[] perms, @NonNull final int[] grants) {
		int n = perms.length;
		for (int i = 0; i < n; ++i) { 
        	String perm = perms[i];
        	if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        		int grant = grants[i];
        	}
        }
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		AppHelper.setAppActive(this, true);
	
		ListView lv = getListView();
		if (lv != null) {
			lv.setStackFromBottom(false);
		}
		
		// Checked on every resume, so the rationale appears again each time access is still
		// missing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			PermissionsChecker.showStorageRationale(this);
		}

		onContentChanged();
		
	}

	@Override
	public void onDelete() {
		// do nothing
	}

	@Override
	public void onSend() {
		// do nothing
	}

	@Override
	public void onRename() {
		// do nothing
	}

	@Override
	public void onReset() {
		// do nothing
	}

	@Override
	public void onSetDistance() {
		// do nothing
	}

	@Override
	public void onSave() {
		// do nothing	
	}

	/**
	 * Only what == 0 is handled, as a mark toggle: enabled adds one, anything else subtracts one.
	 * Example: 1 mark uses singleDeleteLabel, 2 to 4 use someDeleteLabel, and going from 4 to 5
	 * switches to manyDeleteLabel.
	 */
	@Override
	public void onItemEvent(final int what, final boolean enabled, final long trackId) {
		if (what == 0) {
			if (enabled)
				selectedCount++;
			else
				selectedCount--;
			
			if (selectedCount > 0) {
				deleteButton.setVisibility(View.VISIBLE);
				if (selectedCount == 1) {
					deleteButton.setText(singleDeleteLabel);
				} else if ( (selectedCount > 1) && (selectedCount <= 4) ) {
					deleteButton.setText(String.format(someDeleteLabel, selectedCount));
				} else {
					deleteButton.setText(String.format(manyDeleteLabel, selectedCount));
				}
			} else {
				// INVISIBLE keeps the button's space, unlike the GONE used at creation and after a
				// delete; the count is set back to 0, so an extra unmark cannot leave it negative.
				deleteButton.setVisibility(View.INVISIBLE);
				selectedCount = 0;
			}
		}
	}
	
}
