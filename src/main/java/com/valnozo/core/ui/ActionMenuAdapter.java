/*
 * Backs a list-style menu whose rows are built in the constructor from menuType: type 0 gives
 * general group rows, type 1 remove and close rows, type 3 a six-row trip menu, and types 4 and 5
 * a list of trip meters, while any other type leaves the list empty. For the trip menu, the update
 * methods swap single rows in place to change their label and enabled state. getView renders each
 * row as a TextView with an optional left icon.
 */
package com.valnozo.core.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnozo.core.DrawableIds;
import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;

import java.util.ArrayList;

public class ActionMenuAdapter extends BaseAdapter {
	/**
	 * Read once from the string form of the API level; getView uses it to choose between two row
	 * layouts.
	 */
	static final int		SDK_INT	= Integer.parseInt(Build.VERSION.SDK);
	
	private final ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
	private int menuType = 0;
	/**
	 * Set at the end of the constructor; the update methods and getView use it to reach resources
	 * and inflate rows.
	 */
	private Context context = null;

	public ActionMenuAdapter(Context context, int menuType) {
		Resources resources = context.getResources();
		this.menuType = menuType;

		if (menuType == 0) {
			// add default items (general menu)
			items.add(new MenuItem2(resources, ResourceIds.group_apps,
					DrawableIds.app_shortcut, 0, true));
			items.add(new MenuItem2(resources, ResourceIds.group_shortcuts,
					DrawableIds.shortcut, 1, true));
			// row 2 opens the new-folder dialog (AppLauncherDialogs.onClick)
			items.add(new MenuItem2(resources, ResourceIds.group_folders, -1, 2, true));
		} else if (menuType == 1) {

			// add menuitems for current group
			items.add(new MenuItem2(resources, ResourceIds.remove_label,
					android.R.drawable.ic_menu_delete, 0, true));

			items.add(new MenuItem2(resources, ResourceIds.trip_menu_close,
					android.R.drawable.ic_menu_close_clear_cancel, 6, true));
		} else if (menuType == 3) {

			// Trip menu rows are fixed at save, reset, open trip, send, set and close, and the
			// update methods rely on indices 0 to 4 holding those rows in that order.
			items.add(new MenuItem2(resources, ResourceIds.trip_menu_save_reset,
					android.R.drawable.ic_menu_save, 0, true));
			
			items.add(new MenuItem2(resources, ResourceIds.trip_menu_reset,
					android.R.drawable.ic_menu_revert, 1, true));
			
			items.add(new MenuItem2(resources, ResourceIds.trip_menu_open_trip,
					android.R.drawable.ic_menu_edit, 2, true));
	
			items.add(new MenuItem2(resources, ResourceIds.trip_menu_send,
					android.R.drawable.ic_menu_send, 3, true));
			
			items.add(new MenuItem2(resources, ResourceIds.trip_menu_set,
					android.R.drawable.ic_menu_edit, 4, true));

			items.add(new MenuItem2(resources, ResourceIds.trip_menu_close,
					android.R.drawable.ic_menu_close_clear_cancel, 6, true));

		} else if (menuType == 4 || menuType == 5){
			// Types 4 and 5 build identical lists; only the current-meter row has an icon, and the
			// other eight pass -1 and show text only.
			items.add(new MenuItem2(resources, ResourceIds.trip_meter_cur,
					android.R.drawable.ic_menu_edit, 0, true));

			MenuItem2 m = new MenuItem2(resources, ResourceIds.trip_meter_user1,
					-1, 1, true);
			items.add(m);
			m = new MenuItem2(resources, ResourceIds.trip_meter_user2,
					-1, 2, true);
			items.add(m);
			m = new MenuItem2(resources, ResourceIds.trip_meter_user3,
					-1, 3, true);
			items.add(m);
			m = new MenuItem2(resources, ResourceIds.trip_meter_today,
					-1, 4, true);
			items.add(m);
			m = new MenuItem2(resources, ResourceIds.trip_meter_yestorday,
					-1, 5, true);
			items.add(m);
			m = new MenuItem2(resources, ResourceIds.trip_meter_week,
					-1, 6, true);
			items.add(m);
			m = new MenuItem2(resources, ResourceIds.trip_meter_month,
					-1, 7, true);
			items.add(m);
			m = new MenuItem2(resources, ResourceIds.trip_meter_total,
					-1, 8, true);
			items.add(m);
		}		
		this.context = context;
	}
	
	/**
	 * Each update method follows one pattern: insert the replacement at the row's index, which
	 * pushes the old row down by one, then remove index + 1. For example,
	 * updateOpenTripItem(false) adds the free label at 2, the old row moves to 3, and
	 * items.remove(3) drops it. Other menu types are ignored, so the fixed indices are never used
	 * on shorter lists. notifyDataSetChanged is not called here, so an attached list shows the
	 * change only once the caller notifies it or it redraws.
	 */
	public void updateOpenTripItem(boolean enab) {
		if (menuType == 3) {
			MenuItem2 oldItem = items.get(2);
			Resources resources = context.getResources();
			if (!enab) {			
				items.add(2,
						new MenuItem2(resources, ResourceIds.trip_menu_open_trip_free, 
								android.R.drawable.ic_menu_edit, 2, enab));				
			} else {
				items.add(2,
						new MenuItem2(resources, ResourceIds.trip_menu_open_trip, 
								android.R.drawable.ic_menu_edit, 2, enab));								
			}
			items.remove(3);
		}
	}
	
	/**
	 * Inserts the rename row at index 5, which on a freshly built six-row trip menu puts it just
	 * before close; its label shows whether renaming is possible.
	 */
	public void updateRenameItem(boolean enab) {
		if (menuType == 3) {			
			Resources resources = context.getResources();
			if (enab) {			
				items.add(5,
						new MenuItem2(resources, ResourceIds.trip_menu_rename, 
								android.R.drawable.ic_menu_edit, 5, enab));
			} else {
				items.add(5,
						new MenuItem2(resources, ResourceIds.trip_menu_rename_impossible, 
								android.R.drawable.ic_menu_edit, 5, enab));
			}
		}		
	}

	/**
	 * Replaces reset at index 1 and then save at index 0; the save row's label follows the reset
	 * state, but that row stays enabled either way.
	 */
	public void updateResetItem(boolean enab) {
		if (menuType == 3) {
			MenuItem2 oldItem = items.get(1);
			Resources resources = context.getResources();
			if (!enab) {
				items.add(1,
						new MenuItem2(resources, ResourceIds.trip_menu_noreset, 
								android.R.drawable.ic_menu_revert, 1, enab));				
			} else {
				items.add(1,
						new MenuItem2(resources, ResourceIds.trip_menu_reset, 
								android.R.drawable.ic_menu_revert, 1, enab));								
			}
			// The insert above pushed the old reset row to index 2.
			items.remove(2);
			
			MenuItem2 oldItem2 = items.get(0);
			if (!enab) {
				items.add(0, 
						new MenuItem2(resources, ResourceIds.trip_menu_save_noreset,
								android.R.drawable.ic_menu_save, 0, true));
				items.remove(1);
			} else {
				items.add(0, 
						new MenuItem2(resources, ResourceIds.trip_menu_save_reset, 
								android.R.drawable.ic_menu_save, 0, true));
				items.remove(1);
			}
		}		
	}

	/**
	 * Replaces the send item at index 3. The old one ends up at 4 and is removed.
	 */
	public void updateSendItem(boolean enab) {
		if (menuType == 3) {
			MenuItem2 oldItem = items.get(3);
			Resources resources = context.getResources();
			if (!enab) {			
				items.add(3,
						new MenuItem2(resources, ResourceIds.trip_menu_send_free, 
								android.R.drawable.ic_menu_send, 3, enab));				
			} else {
				items.add(3,
						new MenuItem2(resources, ResourceIds.trip_menu_send, 
								android.R.drawable.ic_menu_send, 3, enab));								
			}
			items.remove(4);
		}
	}
	
	public void updateSetItem(boolean enab) {
		if (menuType == 3) {
			MenuItem2 oldItem = items.get(4);
			Resources resources = context.getResources();
			if (!enab) {			
				items.add(4,
						new MenuItem2(resources, ResourceIds.trip_menu_set_impossible, 
								android.R.drawable.ic_menu_edit, 4, enab));				
			} else {
				items.add(4,
						new MenuItem2(resources, ResourceIds.trip_menu_set, 
								android.R.drawable.ic_menu_edit, 4, enab));								
			}
			items.remove(5);
		}		
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so a replacement row keeps the id of the row it replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem2 item = (MenuItem2) getItem(position);

		// A recycled view is reused unchanged, so every row property below is set on each call,
		// not only when the view is inflated.
		if (convertView == null) {
			// Below API 14 the older row layout is inflated; both layouts need a TextView as their
			// root because of the cast below.
			if (SDK_INT < 14) {
				convertView = View.inflate(context, LayoutIds.add_item, null);
			} else {
				convertView = View.inflate(context, LayoutIds.add_item2, null);
			}
		}

		TextView text = (TextView) convertView;
		// The row's MenuItem2 is stored as the view's tag so click handling can read the item back
		// from the view.
		text.setTag(item);
		text.setText(item.title);

		// A null icon also clears any drawable left on a recycled row.
		text.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
		text.setEnabled(item.enabled);
		
		return convertView;
	}

	/**
	 * Immutable row model; the title and icon are resolved from resources once, when the row is
	 * built.
	 */
	public class MenuItem2 {
		public final CharSequence title;
		public final Drawable icon;
		public final boolean enabled;

		public MenuItem2(Resources res, int titleRes, int iconRes, int menuId,
				boolean enabled) {
			title = res.getString(titleRes);
			// -1 marks a row without an icon.
			if (iconRes != -1) {
				icon = res.getDrawable(iconRes);
			} else {
				icon = null;
			}
			this.enabled = enabled;
		}
	}
}
