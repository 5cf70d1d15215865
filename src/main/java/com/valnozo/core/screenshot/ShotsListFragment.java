/*
 * Shows the stored shots in a list and lets the user mark entries for deletion or sharing, with
 * buttons that appear once marks exist. Each mark change reaches onItemEvent, which updates the
 * static deleteCount and exportCount and the id maps deletedShots and exportedShots. It then
 * refreshes the visibility and labels of the delete, share, clear and select-all buttons.
 * ShotStore holds the shots and their marks, and deleting or sharing acts on its marked entries
 * and then resets the local counts. The button-update methods use the buttons looked up in
 * onCreateView, so they must not run before it; counts and maps are saved to and restored from the
 * instance-state bundle.
 */
package com.valnozo.core.screenshot;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.ItemEventListener;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.toolcore.utils.FontAwesome;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class ShotsListFragment extends ListFragment implements View.OnClickListener, ItemEventListener {

    /**
     * Counts of shots marked for deletion and for sharing; being static, they are shared by every
     * instance, and onCreateView sets both back to zero.
     */
    static int deleteCount = 0 ;
    static int exportCount = 0;
    /**
     * Label templates for the delete and share buttons; loadPreferences replaces these defaults
     * with string resources. The Some variant is used for counts 2 to 4 and the Many variant for
     * counts above 4.
     */
    private String deleteOneText = "Delete shot";
    private String deleteManyText = "Delete %d shots";
    private String deleteSomeText = "Delete %d shots";
    
    /**
     * Shared formatter for the total store size divided by 1024*1024; after onActivityCreated it
     * keeps at most two fraction digits and no grouping, so 1572864 / 1048576 shows as 1.5.
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Assigned in onCreateView; the null checks elsewhere cover calls made before any
     * view has been created.
     */
    private TextView fileSizeView = null;
    
    private String shareOneText = "Share shot";
    private String shareManyText = "Share %d shots";
    private String shareSomeText = "Share %d shots";
    
    private ListView listView = null;
    private Button deleteButton = null;
    private Button exportButton = null;
    private Button clearButton = null;
    private Button selectAllButton = null;
    
    protected int distanceUnits = 0;
    protected int speedUnits = 0;
    int unitColor = 0;

    ShotListAdapter adapter = null;
    Activity activity = null;

    View rootView = null;

    private static String logTag = "ShotsListFragment";
    /**
     * Keys are ids, each mapped to itself; the maps are serialized into the saved state, and their
     * key sets are handed back to the adapter on restore.
     */
    private HashMap<Long, Long> deletedShots = new HashMap<Long, Long>();
    private HashMap<Long, Long> exportedShots = new HashMap<Long, Long>();
    private boolean selectionMode = false;
    
    /**
     * Resets only the local delete state and turns selection mode off; callers clear the marks
     * held by ShotStore and the adapter separately.
     */
    private void clearDeleteMarks() {
        selectionMode = false;
        deleteCount = 0;
        deletedShots.clear();
    }    

    /**
     * Local marks are cleared before ShotStore removes its marked shots; then the adapter reloads
     * and the size label and buttons are refreshed, and updateDeleteButton hides the delete button
     * because deleteCount is now zero.
     */
    private void deleteShots() {
        clearDeleteMarks();
        adapter.clearSelection();
        ShotStore.deleteMarked(activity);
        adapter.refresh();
         fileSizeView.setText(numberFormat.format(ShotStore.getInstance().getTotalSize() / (1024 * 1024F)));
         listView.invalidateViews();
         updateClearButton();
         updateSelectAllVisibility();
         updateDeleteButton();
    }
    
    /**
     * Turning selection off drops every mark. Turning it on marks all shots, but only for the
     * kinds that already have at least one mark: with deleteCount 2 and 10 shots, deleteCount
     * becomes 10 (or 9 if markAllForDelete returns false) and deletedShots gets keys 0 through 9.
     */
    private void toggleSelectMode() {
        if (selectionMode) {
            selectionMode = false;
            ShotStore.clearMarks();
            clearExportMarks();
            clearDeleteMarks();
        } else {
            selectionMode = true;
            int shotsCnt = ShotStore.getInstance().getCount();
            if (deleteCount > 0) {
                deleteCount = shotsCnt;
                // A false result takes one off the count, and the check below keeps it from going
                // negative when the store holds no shots.
                if (!ShotStore.markAllForDelete())
                    deleteCount--;
                if (deleteCount < 0)
                    deleteCount = 0;
                
                deletedShots.clear();
                // Fills the map with the positions 0 to shotsCnt-1 as keys.
                for (long i=0; i<shotsCnt; i++)
                    deletedShots.put(i, i);
            }
            
            if (exportCount > 0) {
                ShotStore.markAllForExport();
                
                exportCount = shotsCnt;
                exportedShots.clear();
                for (long i=0; i<shotsCnt; i++)
                    exportedShots.put(i, i);
            }
        }
        
        updateDeleteButton();
        updateExportButton();
        updateClearButton();
        updateSelectAllVisibility();
        listView.invalidateViews();
    }
    
    private void clearAllShots() {
        ShotStore.clearMarks();
        clearExportMarks();
        clearDeleteMarks();
        updateDeleteButton();
        updateExportButton();
        updateClearButton();
        updateSelectAllVisibility();
        listView.invalidateViews();
    }
    
    
    /**
     * Reloads the adapter and passes it the key sets of both mark maps; the null checks cover maps
     * read back from a bundle that lacked them. The bundle argument is not read.
     */
    private void applyStateToAdapter(Bundle savedInstanceState) {
        adapter.refresh();
        if (deletedShots != null) {
            Set<Long> deletedKeys = deletedShots.keySet();
            Log.d(logTag, "set <" + deletedKeys.size() + "> deleted shots" );
            adapter.markDeleted(deletedKeys);
        }
        
        if (exportedShots != null) {
            Set<Long> exportedKeys = exportedShots.keySet();
            Log.d(logTag, "set <" + exportedKeys.size() + "> exported shots" );
            adapter.markExported(exportedKeys);
        }
        
    }
    
    /**
     * Called from onCreateView after the buttons exist, so the update calls can use them; if the
     * adapter does not exist yet, onActivityCreated applies the restored maps instead.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Log.d(logTag, "restore fragment state ");

            deleteCount = savedInstanceState.getInt("4DEL", 0);
            exportCount = savedInstanceState.getInt("4EXP", 0);
            updateDeleteButton();
            updateExportButton();
            updateClearButton();
            updateSelectAllVisibility();
    
            // getSerializable returns null when the key is absent, and applyStateToAdapter checks
            // for that.
            deletedShots = (HashMap<Long, Long>) savedInstanceState.getSerializable("DEL_LIST");
            exportedShots = (HashMap<Long, Long>) savedInstanceState.getSerializable("EXP_LIST");

            if (adapter != null) {
                applyStateToAdapter(savedInstanceState);
            }
        }
    }
    
    private void updateSelectAllVisibility() {
        if (deleteCount > 0 || exportCount > 0)
            selectAllButton.setVisibility(View.VISIBLE);
        else
            selectAllButton.setVisibility(View.GONE);
    }
    
    /**
     * The label depends on the count: 1 uses deleteOneText, 2 to 4 use deleteSomeText and 5 or
     * more use deleteManyText, each formatted with the count, so 3 fills the %d of deleteSomeText
     * with 3. A count at or below zero hides the button and clamps deleteCount back to 0.
     */
    private void updateDeleteButton() {
        if (deleteCount > 0) {
            deleteButton.setVisibility(View.VISIBLE);
            if (deleteCount == 1)
                deleteButton.setText(deleteOneText);
            else if (deleteCount > 1 && deleteCount <= 4) {
                String txt = String.format(deleteSomeText, deleteCount);
                deleteButton.setText(txt);
            } else {
                String txt = String.format(deleteManyText, deleteCount);
                deleteButton.setText(txt);
            }
        } else {
            deleteButton.setVisibility(View.GONE);
            deleteCount = 0;
        }
    }
    
    /**
     * Keeps deletedShots in step with the reported marks; removing an id that is not present does
     * nothing.
     */
    private void updateDeleteMark(long id, boolean marked) {
        Log.d(logTag, "update delete for:" + id + " with flag:" + marked);
        if (marked)
            deletedShots.put(id, id);
        else {
            deletedShots.remove(Long.valueOf(id));
        }
    }

    private void updateExportMark(long id, boolean marked) {
        Log.d(logTag, "update export for:" + id + " with flag:" + marked);
        if (marked)
            exportedShots.put(id, id);
        else
            exportedShots.remove(Long.valueOf(id));
    }
    
    /**
     * Clears only the local export state; ShotStore marks stay until cleared there.
     */
    public void clearExportMarks() {
        exportCount = 0;
        exportedShots.clear();
    }
    
    public void refreshAdapter() {
        if (adapter != null) {
            // rebuild data for adapter
            adapter.refresh();
            adapter.notifyDataSetChanged();
        }
    }

    public void updateClearButton() {
        if (exportCount > 0 || deleteCount > 0)
            clearButton.setVisibility(View.VISIBLE);
       else
           clearButton.setVisibility(View.GONE);
    }
    
    /**
     * Follows the same count rules as updateDeleteButton, using the share labels and exportCount.
     */
    public void updateExportButton() {
        if (exportCount > 0) {
            exportButton.setVisibility(View.VISIBLE);
            if (exportCount == 1)
                exportButton.setText(shareOneText);
            else if (exportCount > 1 && exportCount <= 4) {
                String txt = String.format(shareSomeText, exportCount);
                exportButton.setText(txt);
            } else {
                String txt = String.format(shareManyText, exportCount);
                exportButton.setText(txt);
            }
        } else {
            exportButton.setVisibility(View.GONE);
            exportCount = 0;
        }
    }

    /**
     * Reads the current profile's preferences into distanceUnits and speedUnits, then loads the
     * localized button labels whether or not preferences were found. getResources needs the
     * fragment to be attached, and a non-numeric stored unit string makes parseInt throw.
     */
    public void loadPreferences()
    {
        Resources resources = getResources();
        SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(activity);
        if(settings != null)
        {
            int coordsMode = Integer.parseInt(settings.getString("PREF_COORDINATES_FORMAT", "0"));

            distanceUnits = Integer.parseInt(settings.getString("PREF_DISTANCE_UNITS", "1"));
            String distUnitsStr;
            // Values 1, 2 and 3 each select their own string resource; 0 and any other value use
            // the km string.
            switch(distanceUnits){
                case 1:
                    distUnitsStr = resources.getString(R.string.dist_units_miles_f);
                    break;
                case 2:
                    distUnitsStr = resources.getString(R.string.dist_units_miles_y);
                    break;
                case 3:
                    distUnitsStr = resources.getString(R.string.dist_units_naval);
                    break;
                case 0:
                default:
                    distUnitsStr = resources.getString(R.string.dist_units_km);
                    break;
            }

            speedUnits = Integer.parseInt(settings.getString("PREF_SPEED_UNITS", "1"));
            String units;
            // Values 1 and 2 select their own strings; every other value, 0 included, uses the km
            // string.
            switch(speedUnits){
                case 1:
                    units = resources.getString(R.string.speed_units_ml);
                    break;
                case 2:
                    units = resources.getString(R.string.speed_units_knots);
                    break;
                default:
                    units = resources.getString(R.string.speed_units_km);
            }

            int baseUIColor = settings.getInt("PREF_BASE_UI_COLOR", ColorDefaults.DEFAULT_UI_COLOR);

            boolean twentyfourCircle = settings.getBoolean("PREF_24_CLOCK", false);
            UtilityHelpers.darken(baseUIColor, 0.2f);

        }

        deleteOneText = resources.getString(R.string.del_1_item);
        deleteSomeText = resources.getString(R.string.del_some_items);
        deleteManyText = resources.getString(R.string.del_many_items);
        
        shareOneText = resources.getString(R.string.export_1_item);
        shareSomeText = resources.getString(R.string.export_some_items);
        shareManyText = resources.getString(R.string.export_many_items);
}

    /**
     * Runs after onCreateView. It loads the store with the application context, builds the adapter
     * over the list view, reapplies any saved marks and adds a centered placeholder that shows
     * while the list is empty.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // These settings apply to the shared static formatter, so they hold for every later format
        // call, including calls from other instances.
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setGroupingUsed(false);

        activity = getActivity();

        loadPreferences();
        
        listView = getListView();
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ShotStore.getInstance().load(activity.getApplicationContext());
        if (fileSizeView != null)
            fileSizeView.setText(numberFormat.format(ShotStore.getInstance().getTotalSize() / (1024 * 1024F)));
        
        // This fragment, which implements ItemEventListener, is passed to the adapter; mark
        // changes are handled in onItemEvent.
        adapter = new ShotListAdapter(activity, listView, this,
                ShotStore.getInstance(), 3);

        if (adapter != null) {
            setListAdapter(adapter);
            if (savedInstanceState != null) {
                applyStateToAdapter(savedInstanceState);
            }
        }
        // set empty view
        TextView emptyView = new TextView(getActivity());
        ViewGroup.LayoutParams fl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The placeholder is added to the list's parent because an AdapterView rejects addView;
        // setEmptyView then shows it only while the adapter has no items.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 0,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;

        emptyView.setTextSize(32);
        emptyView.setTextColor(Color.WHITE);
        emptyView.setText("EMPTY LIST");

        ((ViewGroup) listView.getParent()).addView(emptyView, params);
        listView.setEmptyView(emptyView);
    }
    
    /**
     * Picks the action by comparing the clicked view with the four stored buttons; any other view
     * is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == selectAllButton) {
            toggleSelectMode();
        } else if (view == deleteButton) {
            deleteShots();
        } else if (view == exportButton) {
            // After exporting, the export marks are cleared and the buttons and list refreshed.
            ShotStore.exportMarked(getActivity());
            clearExportMarks();
            updateExportButton();
            updateClearButton();
            updateSelectAllVisibility();
            listView.invalidateViews();
        } else if (view == clearButton) {
            clearAllShots();
        }
        
    }

    
    /**
     * Zeros the static counts, inflates the layout and wires the four buttons, all hidden at
     * first. It then loads the store, shows its size and restores any saved state, which may make
     * buttons visible again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        deleteCount = 0;
        exportCount = 0;
        Log.d(logTag, "onCreateView");
        // Inflated without a parent, so the layout params of the layout's root are not applied.
        rootView = inflater.inflate(R.layout.shots_list2, null, false);
        
        fileSizeView = (TextView)rootView.findViewById(R.id.textFileSize);
        unitColor  = getResources().getColor(R.color.unit_color);
        fileSizeView.setTextColor(unitColor);
        
        selectAllButton =(Button)rootView.findViewById(R.id.btnAll);
        selectAllButton.setOnClickListener(this);
        selectAllButton.setVisibility(View.GONE);        
        Typeface tf = FontAwesome.getTypeface(getActivity().getApplicationContext());
        selectAllButton.setTypeface(tf);
        selectAllButton.setText(R.string.fa_check);
        int col = selectAllButton.getTextColors().getDefaultColor();
       
        deleteButton = (Button)rootView.findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(View.GONE);

        exportButton = (Button)rootView.findViewById(R.id.btnExport);
        exportButton.setOnClickListener(this);
        exportButton.setVisibility(View.GONE);

        clearButton = (Button)rootView.findViewById(R.id.btnClear);
        clearButton.setOnClickListener(this);
        clearButton.setVisibility(View.GONE);
        
        // The store is loaded here with the activity and again in onActivityCreated with the
        // application context.
        ShotStore.getInstance().load(getActivity());
        
        fileSizeView.setText(numberFormat.format(ShotStore.getInstance().getTotalSize() / (1024 * 1024F)));

        restoreState(savedInstanceState);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Uses the adapter without a null check; onActivityCreated sets it, and that runs before the
     * fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.refresh();
        if (fileSizeView != null)
            fileSizeView.setText(numberFormat.format(ShotStore.getInstance().getTotalSize() / (1024 * 1024F)));
    }
    
    /**
     * Stores both counts and both maps under the keys that restoreState reads; HashMap is
     * Serializable, so the maps go into the bundle directly.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("4DEL", deleteCount);
        outState.putInt("4EXP", exportCount);
        outState.putSerializable("DEL_LIST", deletedShots);
        outState.putSerializable("EXP_LIST", exportedShots);
        Log.d(logTag, "save fragment state with curr pos:" + adapter.getSelection());
    }

    /**
     * Event 0 moves the delete count and map and event 1 the export ones, by one per call, and
     * then the buttons are refreshed; other event values are ignored. A count that drops below one
     * hides its button, and the update method sets it back to zero.
     */
    @Override
    public void onItemEvent(int event, boolean on, long id) {
        // event 0: delete mark changed
        if (event == 0) {
            if (on)
                ++deleteCount;
            else
                --deleteCount;
            
            updateDeleteMark(id, on);
            updateDeleteButton();
            updateClearButton();
            updateSelectAllVisibility();
        }

        // event 1: export mark changed
        if (event == 1) {
            Log.d(logTag, "marked for export:" + on);
            if (on)
                ++exportCount;
            else
                --exportCount;
            updateExportMark(id, on);
            updateExportButton();
            updateClearButton();
            updateSelectAllVisibility();
        }
        
    }

}
