/*
 * Shows TrackStore's saved tracks through TrackListAdapter and lets the user mark tracks for
 * deletion or export. Delete, export, clear and select-all buttons appear and change their labels
 * as the mark counts change. Mark changes reach onItemEvent, which moves the static delete or
 * export count by one, records the id in the matching map and refreshes the buttons; onClick then
 * deletes, exports, marks all or clears. onCreateView finds the buttons and restores counts and
 * maps, and onActivityCreated builds the adapter and restores its marks. Because the counts are
 * static, every instance shares them with hasDeleteMarks and hasExportMarks.
 */
package com.valnozo.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.valnozo.core.tracks.TripActionListener;
import com.valnozo.core.tracks.TrackListAdapter;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.core.widget.ItemEventListener;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.toolcore.utils.FontAwesome;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Fragment with list of saved tracks
 *
 */
public class TracksListFragment extends ListFragment implements TripActionListener, View.OnClickListener, ItemEventListener{
	private static String TAG = "TracksListFragment";
	/**
	 * Shared by all instances; onActivityCreated limits it to two fraction digits with no
	 * grouping, so a total size of 3670016 divided by 1048576 shows as 3.5.
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);  
	
	private TextView fileSizeView = null;
	
	/**
	 * Static so hasDeleteMarks and hasExportMarks can read them without an instance; onCreateView
	 * resets both, and the update button methods reset a count to 0 once it drops to zero or
	 * below.
	 */
	static int deleteMarkCount = 0;
	static int exportMarkCount = 0;
	
	/**
	 * Fallback labels until loadPreferences replaces all six with resource strings; the few form
	 * takes the count through %d for 2 to 4 marks, the many form for 5 or more.
	 */
	private String deleteTrackText = "Delete track";
	private String deleteManyText = "Delete %d tracks";
	private String deleteFewText = "Delete %d tracks";
	
	private String exportTrackText = "Export track";
	private String exportManyText = "Export %d tracks";
	private String exportFewText = "Export %d tracks";
	
	private ListView trackList = null;

	private Button deleteButton = null;
	private Button exportButton = null;
	private Button clearButton = null;
	private Button selectAllButton = null;

	protected int distanceUnits = 0;
	protected int speedUnits = 0;
	int unitsColor = 0;

	TrackListAdapter trackAdapter = null;

	Activity activity = null;
	View rootView = null;
	/**
	 * True after select-all has marked every track; the next select-all press clears all marks and
	 * resets it.
	 */
	private boolean selectionMode = false;

	/**
	 * Each id is stored as both key and value and only the key set is read; HashMap is
	 * Serializable, so onSaveInstanceState can store these with putSerializable.
	 */
	private HashMap<Long, Long> deletedTracks = new HashMap<Long, Long>();
	private HashMap<Long, Long> exportedTracks = new HashMap<Long, Long>();
	
	public static boolean hasDeleteMarks() {
		return deleteMarkCount != 0;
		
	}

	public static boolean hasExportMarks() {
		return exportMarkCount != 0;
		
	}


	/**
	 * Resets only the local delete count and map; TrackStore marks and the buttons are left to the
	 * caller.
	 */
	private void clearDeletedSelection() {
		deleteMarkCount = 0;
		deletedTracks.clear();
	}

	/**
	 * Clears the local and adapter selection first, then has TrackStore delete what is marked,
	 * reloads the adapter and the size label, and refreshes the delete, clear and select-all
	 * buttons; export marks and the export button are not touched.
	 */
	private void deleteSelectedTracks() {
		clearDeletedSelection();
		trackAdapter.clearSelection();
		TrackStore.deleteMarked(activity);
		trackAdapter.reload();
		fileSizeView.setText(numberFormat.format((float) TrackStore.getTotalSize() / (1024.0f * 1024.0f)));
		trackList.invalidateViews();
		updateClearVisibility();
		updateSelectAllVisibility();
		updateDeleteButton();

	}
	
	/**
	 * Example with 10 tracks and some delete marks: the count becomes 10, or 9 if
	 * markNonRecordingDeleted returns false, and the map gets keys 0 to 9; export marks become 10
	 * likewise. A kind with no marks stays unmarked.
	 */
	private void toggleSelectAll() {
		if (selectionMode) {
			selectionMode = false;
			TrackStore.clearMarks();
			clearExportSelection();
			clearDeletedSelection();
		} else {
			selectionMode = true;

			// extend the existing kind of marking to every track
			int count = TrackStore.getCount();
			if (deleteMarkCount > 0) {
				deleteMarkCount = count;
				if (!TrackStore.markNonRecordingDeleted()) {
					deleteMarkCount--;
				}
				// An empty store with a false result would give -1, so the count is clamped to 0.
				if (deleteMarkCount < 0) deleteMarkCount = 0;
				deletedTracks.clear();
				for (long i = 0; i < count; i++) {
					deletedTracks.put(i, i);
				}
			}
			
			if (exportMarkCount > 0) {
				TrackStore.markAllForExport();	
				exportMarkCount = count;
				exportedTracks.clear();
				for (long i = 0; i < count; i++) {
					exportedTracks.put(i, i);
				}
			}			
		}

		updateDeleteButton();
		updateExportButton();
		updateClearVisibility();
		updateSelectAllVisibility();
		trackList.invalidateViews();
		
	}

	/**
	 * Ends selection mode, drops every mark in TrackStore and in both local selections, then
	 * refreshes all four buttons and redraws the rows.
	 */
	private void clearSelection() {
		selectionMode = false;
		TrackStore.clearMarks();
		clearExportSelection();
		clearDeletedSelection();
		
		updateDeleteButton();
		updateExportButton();
		updateClearVisibility();
		updateSelectAllVisibility();		
		trackList.invalidateViews();
	}
	
	/**
	 * Needs a non-null bundle, which both callers check; it restores the selected row last,
	 * falling back to TrackListAdapter.getNoPosition() when none was saved.
	 */
	private void restoreAdapterState(Bundle savedInstanceState) {
		trackAdapter.reload();
		// Null when restoreFragmentState read a bundle lacking the DEL_LIST or EXP_LIST key.
		if (deletedTracks != null) {
			Set<Long> del_ids = deletedTracks.keySet();
			Log.d(TAG, "set <" + del_ids.size() + "> deleted tracks");

			trackAdapter.checkItems(del_ids);
		}
		if (exportedTracks != null) {
			Set<Long> exp_ids = exportedTracks.keySet();
			Log.d(TAG, "set <" + exp_ids.size() + "> exported tracks");
			trackAdapter.highlightItems(exp_ids);
		}
		trackAdapter.setSelectedPosition(savedInstanceState.getInt("ADP_CURR_TRACK", TrackListAdapter.getNoPosition()));
		Log.d(TAG, "restore curr pos for adapter:"+savedInstanceState.getInt("ADP_CURR_TRACK", TrackListAdapter.getNoPosition()));
	}

	/**
	 * Runs from onCreateView after the buttons exist, since the update methods use them; on a new
	 * instance trackAdapter is still null, so the adapter part waits for onActivityCreated.
	 */
	private void restoreFragmentState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			Log.d(TAG, "restore fragment state with curr pos:"+savedInstanceState.getInt("ADP_CURR_TRACK", TrackListAdapter.getNoPosition()));

			int delMarks = savedInstanceState.getInt("4DEL", 0);

			deleteMarkCount = delMarks;
			exportMarkCount = savedInstanceState.getInt("4EXP", 0);

			updateDeleteButton();
			updateExportButton();
			
			updateClearVisibility();
			updateSelectAllVisibility();

			deletedTracks = (HashMap<Long, Long>)savedInstanceState.getSerializable("DEL_LIST");
			exportedTracks = (HashMap<Long, Long>)savedInstanceState.getSerializable("EXP_LIST");

			if (trackAdapter != null) {
				restoreAdapterState(savedInstanceState);
			}
		
		}
	}

	private void updateSelectAllVisibility() {
		if ((deleteMarkCount > 0) || (exportMarkCount > 0)) {
			selectAllButton.setVisibility(View.VISIBLE);
		} else {
			selectAllButton.setVisibility(View.GONE);			
		}
	}

	/**
	 * Label by count: 1 uses deleteTrackText, 3 formats deleteFewText to "Delete 3 tracks" with
	 * the fallback text, and 7 uses deleteManyText.
	 */
	private void updateDeleteButton() {
		if (deleteMarkCount > 0) {
			deleteButton.setVisibility(View.VISIBLE);
			if (deleteMarkCount == 1) {
				deleteButton.setText(deleteTrackText);
			} else {
				// counts 2..4 use the "few" plural form
				if ((deleteMarkCount > 1) && (deleteMarkCount <= 4)) {
					deleteButton.setText(String.format(deleteFewText, deleteMarkCount));
				} else {
					deleteButton.setText(String.format(deleteManyText, deleteMarkCount));
				}
			}
		} else {
			deleteButton.setVisibility(View.GONE);
			// Clamps a count that extra unmark events drove negative.
			deleteMarkCount = 0;
		}

	}


	private void updateDeleteMark(long id, boolean flag) {
		Log.d(TAG, "update delete for:"+id+" with flag:"+flag);
		
		if (flag) {
			deletedTracks.put(id, id);
		}
		else {
			deletedTracks.remove(id);
		}

	}

	private void updateExportMark(long id, boolean flag) {
		Log.d(TAG, "update export for:"+id+" with flag:"+flag);
		if (flag) {
			exportedTracks.put(id, id);
		} else {
			exportedTracks.remove(id);
		}
	}

	public void clearExportSelection() {
		exportMarkCount = 0;
		exportedTracks.clear();
	}

	public void refreshAdapter() {
		if (trackAdapter != null) {
			trackAdapter.reload();
			trackAdapter.notifyDataSetChanged();
			// the reload drops every mark, so the counts and buttons go with them
			clearSelection();
		}
	}

	public void updateClearVisibility() {
		if ((exportMarkCount > 0) || (deleteMarkCount > 0)) {
			clearButton.setVisibility(View.VISIBLE);
		} else {
			clearButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Same count rule as updateDeleteButton, applied to the export count and labels.
	 */
	public void updateExportButton() {
		if (exportMarkCount > 0) {
			exportButton.setVisibility(View.VISIBLE);
			if (exportMarkCount == 1) {
				exportButton.setText(exportTrackText);
			} else if ((exportMarkCount > 1) && (exportMarkCount <=4)){
				String text = String.format(exportFewText, exportMarkCount);
				exportButton.setText(text);
			} else {
				String text = String.format(exportManyText, exportMarkCount);
				exportButton.setText(text);
			}	
		} else {
			exportButton.setVisibility(View.GONE);
			exportMarkCount = 0;
		}
	}

	/**
	 * Needs activity set first. Unit codes default to "1", and Integer.parseInt throws
	 * NumberFormatException on a stored value that is not a number; the six labels load even when
	 * no profile preferences are returned.
	 */
	public void loadPreferences() {
		Resources res = getResources();

		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(activity);
		if (prefs != null) {
			int format = Integer.parseInt(prefs.getString("PREF_COORDINATES_FORMAT", "0"));
			String formatStr;

			distanceUnits = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1"));
			// Codes 1, 2 and 3 each pick their own label; any other code falls to dist_units_km.
			switch (distanceUnits) {
			case 1:
				formatStr = res.getString(ResourceIds.dist_units_miles_f);
				break;
			case 2:
				formatStr = res.getString(ResourceIds.dist_units_miles_y);
				break;
			case 3:
				formatStr = res.getString(ResourceIds.dist_units_naval);
				break;

			default:
				formatStr = res.getString(ResourceIds.dist_units_km);
				break;
			}

			speedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
			switch (speedUnits) {
			case 1:
				formatStr = res.getString(ResourceIds.speed_units_ml);
				break;
			case 2:
				formatStr = res.getString(ResourceIds.speed_units_knots);
				break;

			default:
				formatStr = res.getString(ResourceIds.speed_units_km);
				break;
			}
			int baseColor = prefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.BASE_UI_COLOR);
			int deepColor = UtilityHelpers.darken(baseColor, 0.2f);

			boolean use24h = prefs.getBoolean("PREF_24_CLOCK", false);
		}

		deleteTrackText = res.getString(ResourceIds.del_1_track);
		deleteFewText = res.getString(ResourceIds.del_some_tracks);
		deleteManyText = res.getString(ResourceIds.del_many_tracks);
		exportTrackText = res.getString(ResourceIds.export_1_track);
		exportFewText = res.getString(ResourceIds.export_some_tracks);
		exportManyText = res.getString(ResourceIds.export_many_tracks);
	}

	
	/**
	 * Order matters: loadPreferences and the adapter need activity, the list view must exist
	 * before the adapter is built on it with this fragment passed in, and a saved bundle is
	 * applied only after setListAdapter.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setGroupingUsed(false);
		activity = getActivity();
	
		loadPreferences();
		trackList = getListView();
		trackList.setItemsCanFocus(true);
		trackList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		trackAdapter = new TrackListAdapter(activity, trackList, this, TrackStore.getInstance(), 0);
		if (trackAdapter != null) {
			setListAdapter(trackAdapter);
			
			// restore state, if any			
			if (savedInstanceState != null)
				restoreAdapterState(savedInstanceState);
		}
	}

	/**
	 * Buttons click handler
	 */
	@Override
	public void onClick(View v) {
		// Dispatches by identity against the four buttons; the export branch casts the host to
		// TracksTripsStatsActivity, so any other host throws ClassCastException.
		if (v == selectAllButton) {
			toggleSelectAll();
		} else if (v == deleteButton) {
			deleteSelectedTracks();
    	} else if (v == exportButton) {
			((TracksTripsStatsActivity) activity).openExport();
    	} else if (v == clearButton) {
    		clearSelection();
    	} 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new view starts without marks; restoreFragmentState below may set the counts again
		// from the bundle.
		deleteMarkCount = 0;
		exportMarkCount = 0;

		Log.d(TAG, "onCreateView");
		rootView = inflater.inflate(LayoutIds.tracks_list2, null, false);
		fileSizeView = (TextView) rootView.findViewById(ViewIds.textFileSize);
		// The resource color is the fallback; the profile preference replaces it when preferences
		// are available.
		unitsColor = getResources().getColor(ColorRes.unit_color);
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(getActivity());
		if (prefs != null) {
			unitsColor = prefs.getInt("PREF_UNITS_COLOR", ColorDefaults.UNITS_COLOR);
		}

		fileSizeView.setTextColor(unitsColor);
		
		selectAllButton = (Button) rootView.findViewById(ViewIds.btnAll);
		selectAllButton.setOnClickListener(this);
		selectAllButton.setVisibility(View.GONE);
		Typeface carmodeFont = FontAwesome.getTypeface(getActivity().getApplicationContext());
		selectAllButton.setTypeface(carmodeFont);
		selectAllButton.setText(ResourceIds.fa_check);
		int defaultColor = selectAllButton.getTextColors().getDefaultColor();

		
		deleteButton = (Button) rootView.findViewById(ViewIds.btnDelete);
		deleteButton.setOnClickListener(this);
		deleteButton.setVisibility(View.GONE);

		exportButton = (Button) rootView.findViewById(ViewIds.btnExport);
		exportButton.setOnClickListener(this);
		exportButton.setVisibility(View.GONE);
		
		clearButton = (Button) rootView.findViewById(ViewIds.btnClear);
		clearButton.setOnClickListener(this);
		clearButton.setVisibility(View.GONE);
		
		TrackStore.reload(getActivity());
		
		fileSizeView.setText(numberFormat.format((float) TrackStore.getTotalSize() / (1024.0f * 1024.0f)));

		// Last, because restoring calls the update methods that use the buttons found above.
		restoreFragmentState(savedInstanceState);
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		ListView listView = getListView();
		if (listView != null) {

			listView.setStackFromBottom(false);		
		}

		if (trackAdapter != null) {
			trackAdapter.notifyDataSetChanged();

		}
	}


	/**
	 * Writes the keys that restoreFragmentState and restoreAdapterState read back; trackAdapter is
	 * dereferenced, so onActivityCreated must already have built it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("4DEL", deleteMarkCount);
		outState.putInt("4EXP", exportMarkCount);
		outState.putInt("ADP_CURR_TRACK", trackAdapter.getSelectedPosition());
		outState.putSerializable("DEL_LIST", deletedTracks);
		outState.putSerializable("EXP_LIST", exportedTracks);
		Log.d(TAG, "save fragment state with curr pos:"+trackAdapter.getSelectedPosition());

	}


	/**
	 * These TripActionListener callbacks have no effect in this list.
	 */
	@Override
	public void onDelete() {
	}


	@Override
	public void onSend() {
	}

	@Override
	public void onSave() {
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

	/**
	 * Other event values are ignored. Example: two export marks then one unmark leave
	 * exportMarkCount at 1, so the export button reads exportTrackText and clear and select-all
	 * stay visible.
	 */
	@Override
	public void onItemEvent(int event, boolean marked, long id) {
		// event 0: delete mark changed
		if (event == 0) {
			if (marked) {
				deleteMarkCount++;
			} else {
				deleteMarkCount--;
			}
			
			updateDeleteMark(id, marked);
			updateDeleteButton();

			updateClearVisibility();
			updateSelectAllVisibility();
		}

		// event 1: export mark changed
		if (event == 1) {
			Log.d(TAG, "marked for export:"+marked);
			if (marked) {
				exportMarkCount++;
			} else {
				exportMarkCount--;
			}
			
			updateExportMark(id, marked);
			updateExportButton();

			updateClearVisibility();
			updateSelectAllVisibility();
			
		}
	}
	
}
