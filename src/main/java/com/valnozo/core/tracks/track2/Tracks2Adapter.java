/*
 * Backs a ListView of recorded tracks, one row per track. Each row shows the name, start date,
 * distance in the user's unit, start time and duration, plus a checkbox, a map button, a cloud
 * button and a swipeable back view. The row count and the current selection come from the
 * IPersistentStore, while row contents are fetched by position from TrackStore.getTrack. Checked
 * rows live in a ConcurrentHashMap keyed by position. Swipe state goes through ViewBinderHelper
 * and can be carried in a Bundle with saveStates and restoreStates.
 */
package com.valnozo.core.tracks.track2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.core.content.IPersistentStore;
import com.valnozo.core.map.MapActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.core.tracks.track2.swipeView.SwipeListLayout;
import com.valnozo.core.tracks.track2.swipeView.ViewBinderHelper;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackParams;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.config.Chroma;
import com.valnozo.toolcore.utils.StringUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Tracks2Adapter extends BaseAdapter implements android.view.View.OnClickListener {
    private static String TAG = "TracksAdapter";
    private final ViewBinderHelper binderHelper;
    private Context mContext = null;
    private ListView mListView = null;
    /**
     * Holds the caller's map object itself, not a copy, so the caller sees checks made here at
     * once; each key maps to itself, for example 4 maps to 4.
     */
    ConcurrentHashMap<Long, Long> mSelection = null;
    private IPersistentStore mDataStore = null;
    /**
     * Re-read from the store after each refreshData, both in the constructor and in
     * updateTracksList.
     */
    public long mFilesSize = 0;

    /**
     * Marks "no track selected"; onClick and resetSelectedTrack write it to the store.
     */
    private static final int DEF_SELECTION = -1;

    private int mViewType = 0;
    private static final boolean isCloud = false;
    private boolean use24 = false;
    /**
     * These defaults equal the miles case, so they stay in effect when no preferences object is
     * available.
     */
    private int mDistUnits = 1;
    private double mDistCoeff = 0.000621;
    private String unitsDistance = "mi";

    private String distanceTitle = "Distance";
    private String timeTitle = "Time";
    private String durationTitle = "Duration";

    Track2ListView selectionView = null;

    public Tracks2Adapter(Context ctx, ListView listView,
                          ConcurrentHashMap<Long, Long> sel,
                          IPersistentStore dataStore,
                          int viewType) {
        mContext = ctx;
        mListView = listView;
        mSelection = sel;
        mDataStore = dataStore;
        mViewType = viewType;

        // Refreshes the store before its size is read, so mFilesSize matches the reloaded data.
        mDataStore.refreshData(mContext);
        mFilesSize = mDataStore.getItemsDataSize();


        binderHelper = new ViewBinderHelper();

        Resources res = mContext.getResources();
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
        if (prefs != null) {
            use24 = prefs.getBoolean("PREF_24_CLOCK", false);
            String distStr = prefs.getString("PREF_DISTANCE_UNITS", "1");
            // A non-numeric stored value makes parseInt throw NumberFormatException, which aborts
            // construction.
            mDistUnits = Integer.parseInt(distStr);
            // The factor converts metres as stored in the stats: 5000 m gives 3.105 in case 1, 2.7
            // in case 3, and 5.0 for any other value.
            switch (mDistUnits) {
                case 1:
                    mDistCoeff = 0.000621; // meters to miles
                    unitsDistance = res.getString(R.string.dist_units_miles_f);
                    break;

                case 3:
                    mDistCoeff = 0.00054; // meters to nav.miles
                    unitsDistance = res.getString(R.string.dist_units_naval);
                    break;

                default:
                    mDistCoeff = 0.001; // meters to km
                    unitsDistance = res.getString(R.string.dist_units_km);
                    break;
            }
        }

        // Unlike the unit settings, these titles are read even when there are no preferences.
        distanceTitle = res.getString(R.string.distance);
        timeTitle = res.getString(R.string.time);
        durationTitle = res.getString(R.string.duration);
    }

    /**
     * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        SwipeListLayout swipeLayout;
        View frontView;
        View backView;
        TextView title;
        TextView trackDate;
        ImageView cloudState;
        ValueView2 vDistance;
        ValueView2 vTime;
        ValueView2 vDuration;
    }

    @Override
    public int getCount() {
        // The count comes from the data store, but each row's track is fetched from TrackStore by
        // the same position.
        return mDataStore.getItemsNumber();
    }

    public static int getDefaultSelection() {
        return DEF_SELECTION;
    }

    @Override
    public Object getItem(int pos) {
        // Items carry no object of their own; the position is returned as both the item and its
        // id.
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public int getSelectedTrack() {
        return mDataStore.getSelection();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and tinted only when no recycled view is given; otherwise the holder
        // is recovered from the tag.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.track2_list_item, null);
            holder = new ViewHolder();
            holder.swipeLayout = convertView.findViewById(R.id.swipe_layout);
            holder.frontView = convertView.findViewById(R.id.container);
            holder.backView = convertView.findViewById(R.id.delete_layout);
            holder.title = convertView.findViewById(R.id.name);
            holder.trackDate = convertView.findViewById(R.id.date);
            holder.cloudState = convertView.findViewById(R.id.cloud_state);
            holder.vDistance = convertView.findViewById(R.id.distance);
            holder.vTime = convertView.findViewById(R.id.time);
            holder.vDuration = convertView.findViewById(R.id.duration);
            ImageButton toMap = convertView.findViewById(R.id.showOnMap);
            Chroma.setIconColor(toMap.getDrawable(),
                    mContext.getResources().getColor(R.color.unit_color));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Track track = TrackStore.getTrack(position);
        // Only a non-null track fills the row's fields and buttons; the checkbox wiring and the
        // layout request below run in either case.
        if (track != null) {
            TrackParams stat = track.getStat();
            holder.title.setText(track.getName());
            holder.trackDate.setText(StringUtils.timeToDateString(stat.getStartTime()));

            holder.vDistance.setUnit(unitsDistance);
            holder.vDistance.setLabel(distanceTitle);
            // Stat distance is in metres, scaled by the factor chosen in the constructor; see the
            // example there.
            holder.vDistance.setValue(stat.getDistance()*mDistCoeff);

            holder.vTime.set24(use24);
            holder.vTime.setUnit("");
            holder.vTime.setLabel(timeTitle);
            holder.vTime.setValue(stat.getStartTime());

            holder.vDuration.setUnit("");
            holder.vDuration.setLabel(durationTitle);
            holder.vDuration.setValue(stat.getDuration());

            ImageButton toMap = convertView.findViewById(R.id.showOnMap);
            // A new listener is attached on every bind so that it captures this row's final
            // position, which MapActivity receives as the "track" extra.
            toMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // go to map mode to show track on it
                    Intent mapDisplay = new Intent(mContext, MapActivity.class);
                    mapDisplay.putExtra("track", position);
                    mContext.startActivity(mapDisplay);
                    // zoom transition into the map
                    ApiFeatures.getInstance().getAdapter()
                            .overridePendingTransition((Activity) mContext,R.anim.zoom_enter, R.anim.zoom_exit);
                }
            });

            ImageButton cloudBtn = convertView.findViewById(R.id.cloud_op);
            Chroma.setIconColor(cloudBtn.getDrawable(), 0xffcccccc);

            // The cloud button is tinted grey, and a click shows only the not_implemented string
            // as a short toast.
            cloudBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.not_implemented), Toast.LENGTH_SHORT).show();
                }
            });
            // Registers the swipe layout with the helper under the position as text, for example
            // "3", which is the same helper used by saveStates and restoreStates.
            binderHelper.bind(holder.swipeLayout, Integer.toString(position));
            holder.backView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        }
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
        // Re-applied on every bind because a recycled row may have been checked for another
        // position. The (long) cast is required, since an int key would box to Integer and never
        // equal the map's Long keys.
        checkBox.setChecked(mSelection.containsKey((long) position));
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so isChecked gives the new state to
                // record.
                if (checkBox.isChecked())
                    mSelection.put((long) position, (long) position);
                else
                    mSelection.remove((long) position);
            }
        });
        holder.frontView.requestLayout();

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onClick(View view) {

        // Any view registered with this listener must be a Track2ListView, or the cast throws
        // ClassCastException.
        Track2ListView tlv = (Track2ListView) view;
        // Toggles the selection: with the store at 2, clicking index 2 sets -1, while with the
        // store at -1, clicking index 4 sets 4.
        if (mDataStore.getSelection() != tlv.getItemIndex()) {
            // set this item as the selected track as a current
            mDataStore.setSelection((int) tlv.getItemIndex());

            tlv.setSelected(true);
        } else {
            // re-set selection to de-select selected track
            mDataStore.setSelection(DEF_SELECTION);
        }
    }

    public void resetSelectedTrack() {
        mDataStore.setSelection(DEF_SELECTION);
    }

    public void restoreSelectedTrack(int index) {

        // Stores the index as the current selection, then scrolls so that row sits at the list top
        // with no offset.
        mDataStore.setSelection(index);
        mListView.setSelectionFromTop(index, 0);
    }

    public void restoreStates(Bundle bundle) {
        binderHelper.restoreStates(bundle);
    }

    public void saveStates(Bundle bundle) {
        binderHelper.saveStates(bundle);
    }

    /**
     * Sets item property 1 to true for each given index, narrowing each Long with intValue.
     */
    public void setExportedTracks(Set<Long> exported) {
        for (Long idx : exported) {
            mDataStore.setItemProperty(idx.intValue(), 1, true);
        }
    }

    /**
     * Replaces the map reference and sets property 0 to true for each key. It does not clear
     * property 0 for positions missing from the new map.
     */
    public void setSelection(ConcurrentHashMap<Long, Long> selection) {
        mSelection = selection;
        for (Long idx : mSelection.keySet()) {
            mDataStore.setItemProperty(idx.intValue(), 0, true);
        }
    }

    /**
     * Reloads the store and its size, then notifies the ListView so that visible rows are rebound
     * through getView.
     */
    public void updateTracksList() {
        mDataStore.refreshData(mContext);
        mFilesSize = mDataStore.getItemsDataSize();
        notifyDataSetChanged();
    }
}
