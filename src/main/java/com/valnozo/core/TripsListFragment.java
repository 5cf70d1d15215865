/*
 * Shows the current profile's stored trips in a list and lets the user mark trips for deletion or
 * export, with Delete, Export and Clear buttons that appear and change their labels as marks
 * change. The list adapter reports each mark through trackMarked with the trip id. That updates
 * static counters and id maps, and the counters drive the button state. onCreateView builds the
 * views and restores saved counters and maps. The adapter only exists after onActivityCreated, so
 * its marks and selection are reapplied there. Counters, id maps and the selected position are
 * written to the saved-state bundle.
 */
package com.valnozo.core;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.tracks.TrackDialogManager;
import com.valnozo.core.tracks.TracksAdapter;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.core.tracks.trip.TripStore;
import com.valnozo.core.widget.IItemMarkListener;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class TripsListFragment extends ListFragment implements
        View.OnClickListener, IItemMarkListener {

    private static String TAG = "TripsListFragment";
    private final static String ADP_CURR_TRIP_KEY = "ADP_CURR_TRIP";
    private final static String MARK_4DEL_KEY = "TRIP_4DEL";
    private final static String DEL_LIST_KEY = "TRIP_DEL_LIST";
    private static final NumberFormat SIZE_FORMAT = NumberFormat
            .getInstance(Locale.US);

    // number of trips marked for delete
    static int nMarked4Delete;
    private final static String MARK_4EXP_KEY = "TRIP_4EXP";
    private final static String EXP_LIST_KEY = "TRIP_EXP_LIST";

    // number of trips marked for export
    static int nMarked4Export;

    // service connection
    UlysseSpeedoService mService;
    boolean mBound = false;
    TrackDialogManager mDialogManager = null;

    private String sDelOneTrack = "Delete trip";
    private String sDelManyTracks = "Delete %d trips";
    private String sDelSomeTracks = "Delete %d trips";

    private String sExportOneTrack = "Export trips";
    private String sExportManyTracks = "Export %d trips";
    private String sExportSomeTracks = "Export %d trips";

    private ListView mListView = null;
    private TextView mFileSizeView;
    private Button mDelButton = null;
    private Button mExportButton = null;
    private Button mClearButton = null;

    String strDistanceUnits = "km";
    String strSpeedUnits = "km/h";
    protected double distCoeff = 1.0 / 1000.0;
    protected int mDistUnits = 0;
    protected int mSpeedUnits = 0;
    protected double mSpeedCoeff = 0;
    boolean use24 = true;
    protected int coordFormat = 0;
    int clrUI = UlysseConstants.DEF_UI_COLOR;
    int clrUnit = 0;

    TracksAdapter mAdapter = null;
    TracksTripsStatsActivity mActivity = null;
    View mMainView = null;

    /**
     * Each trip id maps to itself, so the map acts as a set of marked ids. HashMap is
     * Serializable, which lets the map go into the bundle as it is.
     */
    private HashMap<Long, Long> deletedList = new HashMap<Long, Long>();
    private HashMap<Long, Long> exportList = new HashMap<Long, Long>();

    /**
     * The counter and the map are reset together so the Delete button and the adapter's marks
     * start from the same empty state.
     */
    private void clearDeleteList() {
        nMarked4Delete = 0;
        deletedList.clear();
    }

    /**
     * Static, so it can be read without a fragment instance; it reflects the counter shared by all
     * instances.
     */
    public static boolean isMarkedForDelete() {
        return (nMarked4Delete != 0);
    }

    public static boolean isMarkedForExport() {
        return (nMarked4Export != 0);
    }

    /**
     * Reloads the adapter's list, then reapplies delete and export marks from the key sets of the
     * two maps, then restores the selected row. If the bundle has no saved position, the adapter's
     * default is used. Requires mAdapter and savedState to be non-null.
     */
    private void restoreAdapterState(Bundle savedState) {

        mAdapter.updateTracksList();
        if (deletedList != null) {
            Set<Long> list = deletedList.keySet();
            Log.d(TAG, "set <" + list.size() + "> deleted tracks");
            mAdapter.setDeletedTracks(list);
        }

        if (exportList != null) {
            Set<Long> list = exportList.keySet();
            Log.d(TAG, "set <" + list.size() + "> exported tracks");
            mAdapter.setExportedTracks(list);
        }
        mAdapter.restoreSelectedTrack(savedState.getInt(ADP_CURR_TRIP_KEY,
                TracksAdapter.getDefaultSelection()));
        Log.d(TAG,
                "restore curr pos for adapter:"
                        + savedState.getInt(ADP_CURR_TRIP_KEY,
                        TracksAdapter.getDefaultSelection()));
    }

    /**
     * Called from onCreateView, where on first creation the adapter does not exist yet, so the
     * adapter branch only runs when mAdapter was already set. Buttons are updated from the
     * counters alone, before the maps are replaced. If a map key is missing from the bundle, the
     * map becomes null, and restoreAdapterState skips null maps.
     */
    @SuppressWarnings("unchecked")
    private void restoreInstanceState(Bundle savedState) {
        if (savedState != null) {
            Log.d(TAG,
                    "restore fragment state with curr pos:"
                            + savedState.getInt(ADP_CURR_TRIP_KEY,
                            TracksAdapter.getDefaultSelection()));
            nMarked4Delete = savedState.getInt(MARK_4DEL_KEY, 0);
            nMarked4Export = savedState.getInt(MARK_4EXP_KEY, 0);

            updateDelButtonState();
            updateExportButtonState();
            updateClearButtonState();

            deletedList = (HashMap<Long, Long>) savedState
                    .getSerializable(DEL_LIST_KEY);
            exportList = (HashMap<Long, Long>) savedState
                    .getSerializable(EXP_LIST_KEY);

            if (mAdapter != null) {
                restoreAdapterState(savedState);
            }
        }
    }

    /**
     * Picks the label by count: 1 uses the one-trip string, 3 formats the "some" string to show 3,
     * and 7 formats the "many" string. A count of zero or less hides the button and clamps the
     * counter back to 0.
     */
    private void updateDelButtonState() {
        if (nMarked4Delete > 0) {
            mDelButton.setVisibility(View.VISIBLE);
            if (nMarked4Delete == 1) {
                mDelButton.setText(sDelOneTrack);
            } else if (nMarked4Delete > 1 && nMarked4Delete <= 4) {
                String s = String.format(sDelSomeTracks, nMarked4Delete);
                mDelButton.setText(s);
            } else {
                String s = String.format(sDelManyTracks, nMarked4Delete);
                mDelButton.setText(s);
            }
        } else {
            mDelButton.setVisibility(View.GONE);
            nMarked4Delete = 0;
        }
    }

    /**
     * Putting the same id twice keeps a single entry; the counter is changed separately in
     * trackMarked.
     */
    private void updateDeletedList(long id, boolean marked) {
        Log.d(TAG, "update delete for:" + id + " with flag:" + marked);
        if (marked) // add track to marked list for deletion
            deletedList.put(id, id);
        else
            // remove track from list for deletion
            deletedList.remove(id);
    }

    private void updateExportedList(long id, boolean marked) {
        Log.d(TAG, "update export for:" + id + " with flag:" + marked);
        if (marked) // add track to marked list for export
            exportList.put(id, id);
        else
            // remove track from list for export
            exportList.remove(id);
    }

    public void clearExportList() {
        nMarked4Export = 0;
        exportList.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ======== resources
        getResources();
        // SIZE_FORMAT is static and shared. It allows at most two fraction digits with no
        // grouping, so 1572864 bytes / 1048576 prints as "1.5".
        SIZE_FORMAT.setMaximumFractionDigits(2);
        SIZE_FORMAT.setGroupingUsed(false);

        // mActivity must be set before updatePreferences and TripStore.init, which both use it.
        mActivity = (TracksTripsStatsActivity) getActivity();

        // ======== preferences
        updatePreferences();

        // trace file list setup
        mListView = getListView();
        mListView.setItemsCanFocus(true);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setDivider(null);

        // The trip store is initialised and refreshed for the current profile before the adapter
        // takes TripStore.get().
        TripStore.init(mActivity, false);
        TripStore.refreshTrips(ProfileManager.getCurrentProfileId(), 0L);
        // mode 1: trips
        mAdapter = new TracksAdapter(mActivity, mListView, this,
                TripStore.get(), 1);
        // Restoring adapter state here covers the first creation, where restoreInstanceState ran
        // before the adapter existed.
        if (mAdapter != null) {
            setListAdapter(mAdapter);
            if (savedInstanceState != null)
                restoreAdapterState(savedInstanceState);
        }

        // The label shows the number of trips, not a size.
        mFileSizeView.setText(Integer.toString(TripStore.getTripsNum()));

    }

    @Override
    public void onClick(View v) {
        // The counter and list are cleared first, so updateDelButtonState below hides the button.
        // The marked entries are then deleted through TrackStore and the list is reloaded. The
        // label switches to total size in megabytes, for example 3145728 bytes shows "3".
        if (v == mDelButton) {
            clearDeleteList();
            mAdapter.resetSelectedTrack();
            TrackStore.deleteMarked(mActivity);
            mAdapter.updateTracksList();
            mFileSizeView.setText(SIZE_FORMAT.format(TrackStore
                    .getTotalSize() / 1048576f));
            mListView.invalidateViews();

            updateClearButtonState();
            updateDelButtonState();

        } else if (v == mExportButton) {
            // Export is handed to the activity, and the export marks are left in place.
            mActivity.openExport();
        } else if (v == mClearButton) {
            // Drops all marks in TrackStore and in both local lists, hides every button, and
            // redraws the rows so their mark indicators disappear.
            TrackStore.clearMarks();
            clearExportList();
            clearDeleteList();

            updateDelButtonState();
            updateExportButtonState();
            updateClearButtonState();
            mListView.invalidateViews();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The counters are static and shared across instances, so they are zeroed here.
        // restoreInstanceState may then overwrite them from the bundle.
        nMarked4Delete = 0;
        nMarked4Export = 0;

        Log.d(TAG, "onCreateView");

        mMainView = inflater.inflate(R.layout.trips_list2, null, false);

        // File size
        mFileSizeView = (TextView) mMainView.findViewById(R.id.textFileSize);
        // The text colour comes from resources. clrUnit is then replaced by the profile's units
        // colour when preferences exist, but that value is not applied to this view here.
        clrUnit = getResources().getColor(R.color.unit_color);
        mFileSizeView.setTextColor(clrUnit);

        SharedPreferences prefs = ProfileManager
                .getCurrentSharedPreferences(mActivity);
        if (prefs != null) {
            clrUnit = prefs.getInt("PREF_UNITS_COLOR",
                    UlysseConstants.DEF_UNITS_COLOR);
        }

        // del button
        mDelButton = (Button) mMainView.findViewById(R.id.btnDelete);
        mDelButton.setOnClickListener(this);
        // All three buttons start hidden; they become visible only once a counter goes above zero.
        mDelButton.setVisibility(View.GONE);

        // export button
        mExportButton = (Button) mMainView.findViewById(R.id.btnExport);
        mExportButton.setOnClickListener(this);
        mExportButton.setVisibility(View.GONE);

        // clear button
        mClearButton = (Button) mMainView.findViewById(R.id.btnClear);
        mClearButton.setOnClickListener(this);
        mClearButton.setVisibility(View.GONE);

        // TrackStore is reloaded for the activity before the trip count label is filled in.
        TrackStore.reload(getActivity());
        mFileSizeView.setText(Integer.toString(TripStore.getTripsNum()));

        // Must run after the buttons are found, since the update methods it calls dereference
        // them.
        restoreInstanceState(savedInstanceState);

        return mMainView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ListView lv = getListView();
        // Keeps the list filling from the top instead of anchoring rows to the bottom.
        if (lv != null)
            lv.setStackFromBottom(false);

        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Saves both counters, the adapter's selected position and both id maps. restoreInstanceState
     * and restoreAdapterState read them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        savedState.putInt(MARK_4DEL_KEY, nMarked4Delete);
        savedState.putInt(MARK_4EXP_KEY, nMarked4Export);
        savedState.putInt(ADP_CURR_TRIP_KEY, mAdapter.getSelectedTrack());

        // save delete list
        savedState.putSerializable(DEL_LIST_KEY, deletedList);
        savedState.putSerializable(EXP_LIST_KEY, exportList);

        Log.d(TAG,
                "save fragment state with curr pos:"
                        + mAdapter.getSelectedTrack());
    }

    /**
     * Flag 0 is delete and flag 1 is export; any other flag changes nothing. The counter moves by
     * one per call, while the map stores each id once.
     */
    @Override
    public void trackMarked(int flag, boolean marked, long id) {
        // flag 0: marked for delete
        if (flag == 0) {
            if (marked)
                nMarked4Delete++;
            else
                nMarked4Delete--;

            updateDeletedList(id, marked);
            updateDelButtonState();
            updateClearButtonState();

        }
        // flag 1: marked for export
        if (flag == 1) {
            Log.d(TAG, "marked for export:" + marked);
            if (marked)
                nMarked4Export++;
            else
                nMarked4Export--;

            updateExportedList(id, marked);
            updateExportButtonState();
            updateClearButtonState();
        }
    }

    /**
     * Clear is shown whenever either kind of mark is present.
     */
    public void updateClearButtonState() {
        if (nMarked4Export > 0 || nMarked4Delete > 0) {
            mClearButton.setVisibility(View.VISIBLE);
        } else {
            mClearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same thresholds as the Delete button: 1, then 2 to 4, then more than 4, and zero or
     * less hides the button and resets the counter.
     */
    public void updateExportButtonState() {
        if (nMarked4Export > 0) {
            mExportButton.setVisibility(View.VISIBLE);
            if (nMarked4Export == 1) {
                mExportButton.setText(sExportOneTrack);
            } else if (nMarked4Export > 1 && nMarked4Export <= 4) {
                String s = String.format(sExportSomeTracks, nMarked4Export);
                mExportButton.setText(s);
            } else {
                String s = String.format(sExportManyTracks, nMarked4Export);
                mExportButton.setText(s);
            }
        } else {
            mExportButton.setVisibility(View.GONE);
            nMarked4Export = 0;
        }
    }

    /**
     * Reads display settings from the current profile; numeric choices are stored as strings and
     * parsed, so Integer.parseInt throws on a non-numeric value. Without preferences the field
     * defaults stay, but the button label strings are always reloaded from resources.
     */
    public void updatePreferences() {
        // ======== resources
        Resources res = getResources();

        clrUnit = res.getColor(R.color.unit_color);

        // ======== preferences
        SharedPreferences prefs = ProfileManager
                .getCurrentSharedPreferences(mActivity);
        if (prefs != null) {
            coordFormat = Integer.parseInt(prefs.getString(
                    "PREF_COORDINATES_FORMAT", "0"));
            mDistUnits = Integer.parseInt(prefs.getString(
                    "PREF_DISTANCE_UNITS", "1"));
            // distCoeff converts metres. With code 1 or 2, 5000 m × 0.000621 gives 3.105 miles;
            // with the default, 5000 / 1000 gives 5 km. Case 3 is still matched explicitly even
            // though it follows default.
            switch (mDistUnits) {
                case 1: // miles / feet
                    strDistanceUnits = res
                            .getString(R.string.dist_units_miles_f);
                    distCoeff = 0.000621;
                    break;
                case 2: // miles / yards
                    strDistanceUnits = res
                            .getString(R.string.dist_units_miles_y);
                    distCoeff = 0.000621;
                    break;
                default:
                    strDistanceUnits = res.getString(R.string.dist_units_km);
                    distCoeff = 1.0 / 1000.0;
                    break;
                case 3: // nautic miles
                    strDistanceUnits = res.getString(R.string.dist_units_naval);
                    distCoeff = 0.00054;
                    break;
            }

            mSpeedUnits = Integer.parseInt(prefs.getString(
                    "PREF_SPEED_UNITS", "1"));
            // mSpeedCoeff converts metres per second: 10 m/s × 3.6 gives 36 km/h, × 2.236936 gives
            // about 22.37 mph, and × 1.943844 gives about 19.44 knots.
            switch (mSpeedUnits) {
                case 1: // miles per hour
                    strSpeedUnits = res.getString(R.string.speed_units_ml);
                    mSpeedCoeff = 2.236936;
                    break;
                case 2: // knots
                    strSpeedUnits = res.getString(R.string.speed_units_knots);
                    mSpeedCoeff = 1.943844;
                    break;
                default:
                    strSpeedUnits = res.getString(R.string.speed_units_km);
                    mSpeedCoeff = 3600. / 1000.;
                    break;
            }

            clrUI = Utils.reduceColorVal(
                    prefs.getInt("PREF_BASE_UI_COLOR",
                            UlysseConstants.DEF_UI_COLOR), 0.2f);

            use24 = prefs.getBoolean("PREF_24_CLOCK", false);

            clrUnit = prefs.getInt("PREF_UNITS_COLOR",
                    UlysseConstants.DEF_UNITS_COLOR);
        }

        sDelOneTrack = res.getString(R.string.del_1_track);
        sDelSomeTracks = res.getString(R.string.del_some_tracks);
        sDelManyTracks = res.getString(R.string.del_many_tracks);
        // -----
        sExportOneTrack = res.getString(R.string.export_1_track);
        sExportSomeTracks = res.getString(R.string.export_some_tracks);
        sExportManyTracks = res.getString(R.string.export_many_tracks);

    }

}
