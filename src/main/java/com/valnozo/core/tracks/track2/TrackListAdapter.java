/*
 * Backs a ListView of recorded tracks. The row count comes from the ShotSelection store, while
 * each row's content is read from TrackStore by position. Values are formatted with unit factors
 * and labels fixed at construction from the current profile preferences. Rows reuse a ViewHolder,
 * get fresh show-on-map and checkbox listeners on each bind, and register their swipe layout with
 * a SwipeStateTracker keyed by position. Checked positions live in a ConcurrentHashMap shared with
 * the caller and replaceable through setCheckedItems. Item ids equal positions, so refresh() is
 * the way to recount and redraw after the store changes.
 */
package com.valnozo.core.tracks.track2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

import com.valnozo.core.AnimRes;
import com.valnozo.core.ColorRes;
import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;
import com.valnozo.core.content.ShotSelection;
import com.valnozo.core.map.MapActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.core.tracks.track2.swipeView.SwipeListLayout;
import com.valnozo.core.tracks.track2.swipeView.SwipeStateTracker;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackParams;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.config.ColorScheme;
import com.valnozo.toolcore.utils.FormatUtils;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class TrackListAdapter extends BaseAdapter implements View.OnClickListener {
	
	private ListView listView = null;
	/**
	 * Holds checked positions as both key and value; shared with the caller and written by row
	 * checkbox clicks.
	 */
	ConcurrentHashMap<Long, Long> checkedItems = null;
	private Context context;
	private ShotSelection itemStore = null;
	
	private boolean use24HourClock = false;
	private int distanceUnit = 1;
	/**
	 * Multiplies a track's raw distance for display; the default pairs with the miles name, as in
	 * case 1.
	 */
	private double distanceFactor = 0.000621;
	private int speedUnit = 1;
	private double speedFactor = 2.236936;
	private String distanceUnitName = "mi";
	private String speedUnitName = "mph";
	private String distanceLabel = "Distance"; 
	private String durationLabel = "Duration";
	private String speedLabel = "Avr.Speed"; 
	private final SwipeStateTracker swipeTracker;
	
	/**
	 * Preferences are read once here, so a changed unit setting only shows in a newly built
	 * adapter; the store is refreshed first so getCount is valid on the first layout.
	 */
	public TrackListAdapter(Context context, ListView listView, ConcurrentHashMap<Long, Long> checkedItems,
							ShotSelection itemStore, int timerSensor) {
		this.context = context;
		this.listView = listView;
		this.checkedItems = checkedItems;
		
		this.itemStore = itemStore;
		itemStore.refresh(this.context);
        swipeTracker = new SwipeStateTracker();

        Resources res = this.context.getResources();
        
        // Without profile preferences the field defaults stay (miles, mph, 12-hour clock), but the
        // labels below are still loaded.
        SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(context);
        if (sp != null) {
            use24HourClock = sp.getBoolean("PREF_24_CLOCK", false);
            // get units for distance and speed
            distanceUnit = Integer.parseInt(sp.getString("PREF_DISTANCE_UNITS", "1"));
            speedUnit = Integer.parseInt(sp.getString("PREF_SPEED_UNITS", "1"));

            // Case 2 and any unknown code both choose kilometres; for example, a raw distance of
            // 5000 shows as 3.105 under case 1 and as 5.0 under case 2.
            switch (distanceUnit) {
                case 1:
                    distanceFactor = 0.000621;
                    distanceUnitName = res.getString(ResourceIds.dist_units_miles_f);
                    break;
                case 2:
                    distanceFactor = 0.001;
                    distanceUnitName = res.getString(ResourceIds.dist_units_km);
                    break;
                case 3:
                    distanceFactor = 0.00054;
                    distanceUnitName = res.getString(ResourceIds.dist_units_naval);
                    break;
                default:
                    distanceFactor = 0.001;
                    distanceUnitName = res.getString(ResourceIds.dist_units_km);
            }

            // Unlike distance, the fallback here is km/h, so any code other than 1 and 2 gives
            // factor 3.6 and a raw speed of 10 shows as 36.0.
            switch (speedUnit) {
                case 1:
                    speedFactor = 2.236936;
                    speedUnitName = res.getString(ResourceIds.speed_units_ml);
                    break;
                case 2:
                    speedFactor = 1.943844;
                    speedUnitName = res.getString(ResourceIds.speed_units_knots);
                    break;
                default:
                    speedFactor = 3.6;
                    speedUnitName = res.getString(ResourceIds.speed_units_km);
            }
        }
		
        distanceLabel = res.getString(ResourceIds.distance);
        @SuppressWarnings("unused")
		String distanceTime = res.getString(ResourceIds.time);
        durationLabel = res.getString(ResourceIds.duration);
        speedLabel = res.getString(ResourceIds.average_speed);
        
        TimeZone.getDefault().getOffset(new Date().getTime());
	}
	
	/**
	 * Records the selection in the store and scrolls that row flush to the top of the list.
	 */
	public void selectPosition(int position) {
		itemStore.setSelection(position);
		listView.setSelectionFromTop (position, 0);
	}

	/**
	 * Swaps in the caller's map and marks each key in the store, narrowing the Long key with
	 * intValue.
	 */
	public void setCheckedItems(ConcurrentHashMap<Long, Long> checkedItems) {
		this.checkedItems = checkedItems;
		for (Long key : checkedItems.keySet()) {
			int index = key.intValue();
			itemStore.applyMark(index, 0, true);
		}
	}

	/**
	 * The store recount must run before notifyDataSetChanged so the list sees the new getCount.
	 */
	public void refresh() {
		itemStore.refresh(context);
		notifyDataSetChanged();
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * The count comes from the selection store, while getView fetches each row from TrackStore by
	 * the same position.
	 */
	public int getCount() {
		return itemStore.countTracks();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	/**
	 * Kept in the row's tag so most child lookups happen only when a row is first inflated.
	 */
	private class ViewHolder {
        SwipeListLayout swipeLayout;
        View container;
        View deleteLayout;
		TextView name;
		TextView date;
		TextView datetime;
		ImageView cloudState;
		ValueView2 distance;
		ValueView2 time;
		ValueView2 duration;
	}

	/**
	 * Listeners are recreated on every bind so each captures the current position; rows are
	 * recycled, and a stale capture would act on another track.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
		ViewHolder holder = null;
		if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(LayoutIds.track2_list_item, null);
			holder = new ViewHolder();
            holder.swipeLayout = (SwipeListLayout) view.findViewById(ViewIds.swipe_layout);
            holder.container = view.findViewById(ViewIds.container);
            holder.deleteLayout = view.findViewById(ViewIds.delete_layout);
			holder.name = (TextView) view.findViewById(ViewIds.name);
			holder.date = (TextView) view.findViewById(ViewIds.date);
			holder.cloudState = (ImageView) view.findViewById(ViewIds.cloud_state);
			holder.distance = (ValueView2) view.findViewById(ViewIds.distance);
			holder.time = (ValueView2) view.findViewById(ViewIds.time);
			holder.datetime = (TextView) view.findViewById(ViewIds.datetime);
			holder.duration = (ValueView2) view.findViewById(ViewIds.duration);
			
			// Tinted only when the row is inflated, since the drawable persists across recycling.
			ColorScheme.tintDrawable(((ImageButton)view.findViewById(ViewIds.showOnMap)).getDrawable(), 
					context.getResources().getColor(ColorRes.unit_color));
			
			view.setTag(holder);
        } else {
			holder = (ViewHolder) view.getTag();
        }
		Track track = TrackStore.getTrack(position);
		// When TrackStore returns null, the texts of a recycled row are left as they were and only
		// the checkbox below is rebound.
		if (track != null) {
			TrackParams roTrackParams = track.getStat();
			
			holder.name.setText(track.getName());
			long trackStartTime = roTrackParams.getStartTime();
			holder.date.setText(FormatUtils.formatDate(trackStartTime));
			holder.datetime.setText(FormatUtils.formatTimeOfDay(trackStartTime, use24HourClock));
			
			holder.distance.setUnit(distanceUnitName);
			holder.distance.setLabel(distanceLabel);
			holder.distance.setValue(roTrackParams.getDistance()*distanceFactor);
			
			// The speed value uses one decimal, so a factor result of 36 displays as 36.0.
			holder.time.set24(use24HourClock);
			holder.time.setNumberFormat("%.1f");
			holder.time.setUnit(speedUnitName);
			holder.time.setLabel(speedLabel);
			holder.time.setValue(roTrackParams.getAverageSpeed()*speedFactor);
			
			holder.duration.setUnit("");
			holder.duration.setLabel(durationLabel);
			// Duration is passed unscaled, with an empty unit.
			holder.duration.setValue(roTrackParams.getDuration());

			view.findViewById(ViewIds.showOnMap).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent showMapIntent = new Intent(context, MapActivity.class);
					// The extra carries the list position rather than a separate track id.
					showMapIntent.putExtra("track", position);
					context.startActivity(showMapIntent);
					// The cast requires the adapter's context to be an Activity; any other Context
					// would throw ClassCastException here.
					ApiFeatures.getInstance().getAdapter().overridePendingTransition((Activity) context, AnimRes.zoom_enter, AnimRes.zoom_exit);
				}
			});			
			
			ColorScheme.tintDrawable(((ImageButton)view.findViewById(ViewIds.cloud_op)).getDrawable(), 0xffcccccc);
			view.findViewById(ViewIds.cloud_op).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Toast.makeText(context, context.getResources().getString(ResourceIds.not_implemented),
							Toast.LENGTH_SHORT).show();
					
				}
			});

			// Swipe state is keyed by the position string, so a recycled row takes the open or
			// closed state recorded for its new position.
			swipeTracker.bind(holder.swipeLayout, Integer.toString(position));
			
			holder.deleteLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
		
		// Checked state is read from the shared map on every bind, overriding whatever the
		// recycled checkbox showed.
		final CheckBox box = (CheckBox) view.findViewById(ViewIds.checkBox);
		boolean isContains = checkedItems.containsKey((long)position);
		box.setChecked(isContains);
		box.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The CheckBox has already toggled by the time this runs, so the map is updated to
				// match its new state.
				if (box.isChecked()) {
					checkedItems.put((long)position, (long)position);
				} else {
					checkedItems.remove((long)position);
				}
			}
		});
		 
		holder.container.requestLayout();
		return view;
	}

	/**
	 * Clicking the selected item clears the selection to getNoSelection(); clicking any other item
	 * selects it and marks the view selected.
	 */
	public void onClick(View v) {
		TrackItemView tiv = (TrackItemView) v;
		if (itemStore.getSelection() != tiv.getItemIndex()) {
			itemStore.setSelection((int)tiv.getItemIndex());
			tiv.setSelected(true);
		} else {
			itemStore.setSelection(getNoSelection());
		}
	}

	/**
	 * Sentinel meaning no track is selected.
	 */
	public static int getNoSelection() {
		return -1;
	}
}
