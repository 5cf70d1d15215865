/*
 * Builds the fixed item lists for several menus (add, remove, trip actions and trip-meter choices)
 * as a list adapter whose rows are icon-labelled text views. The constructor fills one item list
 * according to the adapter type, and getView binds each ListItem's text, icon and enabled flag
 * onto a recycled row. For the trip menu, the meterCan methods swap single rows for enabled or
 * disabled variants after construction. They find each row by using its action constant as its
 * list index, so they depend on the order in which the constructor inserts trip items.
 */
package com.valnozo.core.board;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnozo.core.R;

import java.util.ArrayList;

public class AddAdapter extends BaseAdapter {
	public static final int ITEM_APP = 0;
	public static final int ITEM_SHORTCUT = 1;
	public static final int ITEM_FOLDER = 2;
	
	public static final int ADD_ADAPTER = 0;
	public static final int REMOVE_ADAPTER = 1;
	public static final int TRIP_ADAPTER = 3;
	public static final int METERS_LIST_ADAPTER = 4;
	public static final int METERS_LIST_ADAPTER_PRO = 5;
	
	public static final int TRIP_SAVE = 0;
	public static final int TRIP_RESET = 1;
	public static final int TRIP_OPEN = 2;
	public static final int TRIP_SHARE = 3;
	public static final int TRIP_SET = 4;
	public static final int TRIP_RENAME = 5;
	public static final int TRIP_CLOSE = 6;
	
	public static final int TRIP_CURR = 0;
	public static final int TRIP_USER1 = 1;
	public static final int TRIP_USER2 = 2;
	public static final int TRIP_USER3 = 3;
	public static final int TRIP_TODAY = 4;
	public static final int TRIP_YESTORDAY = 5;
	public static final int TRIP_WEEK = 6;
	public static final int TRIP_MONTH  = 7;
	public static final int TRIP_TOTAL  = 8;

	public static final int REMOVE_SHORTCUT = 0;

	
	/**
	 * Build.VERSION.SDK holds the API level as a string; it is parsed once when the class loads,
	 * and getView compares it with 14 to pick a row layout.
	 */
	static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);
	
	/**
	 * Rows in display order; a row's position in this list is both its adapter position and its
	 * item id.
	 */
	private final ArrayList<ListItem> mItems = new ArrayList<ListItem>();
	/**
	 * One of the *_ADAPTER constants; it decides which rows the constructor adds and whether the
	 * meterCan methods act at all.
	 */
	private int mAdapterType = 0;
	
	/**
	 * One immutable menu row; actionTag is the value a click handler reads back, since getView
	 * stores the whole item as the row's tag.
	 */
	public class ListItem {
		public final CharSequence text;
		public final Drawable image;
		public final int actionTag;
		public final boolean  enabled;

		public ListItem(Resources res, int textResourceId, int drawableResourceId, int actionTag, boolean enabled) {
			this.text = res.getString(textResourceId);
			// A drawable id of -1 means no icon, so the row shows text only, as every meter row
			// after the first does.
			if (drawableResourceId != -1)
				this.image = res.getDrawable(drawableResourceId);
			else
				this.image = null;
			this.actionTag = actionTag;
			this.enabled = enabled;
		}
	}
	
	private Context mContext = null;
	/**
	 * A type that matches none of the branches leaves the list empty, so getCount returns 0.
	 * METERS_LIST_ADAPTER and METERS_LIST_ADAPTER_PRO produce the same nine rows.
	 */
	public AddAdapter(Context ctx, int adapterType) {
		super();
		Resources res = ctx.getResources();
		
		mAdapterType = adapterType;
		if (mAdapterType == ADD_ADAPTER) {
			mItems.add(new ListItem(res, R.string.group_apps, R.drawable.app_shortcut, ITEM_APP, true));
			mItems.add(new ListItem(res, R.string.group_shortcuts, R.drawable.shortcut, ITEM_SHORTCUT, true));
		} else 
			if (mAdapterType == REMOVE_ADAPTER) {
				
			mItems.add(new ListItem(res, R.string.remove_label, android.R.drawable.ic_menu_delete, REMOVE_SHORTCUT, true));
			mItems.add(new ListItem(res, R.string.trip_menu_close, android.R.drawable.ic_menu_close_clear_cancel, TRIP_CLOSE, true));
		}  else
			if (mAdapterType == TRIP_ADAPTER) {
				// Order matters: save, reset, open, share and set sit at the index equal to their
				// action constant (0 to 4), which the meterCan methods use to replace them; close
				// sits at index 5 although its tag is 6.
				mItems.add(new ListItem(res, R.string.trip_menu_save_reset, android.R.drawable.ic_menu_save, TRIP_SAVE, true)); 
				mItems.add(new ListItem(res, R.string.trip_menu_reset, android.R.drawable.ic_menu_revert, TRIP_RESET, true));
				mItems.add(new ListItem(res, R.string.trip_menu_open_trip, android.R.drawable.ic_menu_edit, TRIP_OPEN, true));
				mItems.add(new ListItem(res, R.string.trip_menu_send, android.R.drawable.ic_menu_send, TRIP_SHARE, true));
				mItems.add(new ListItem(res, R.string.trip_menu_set, android.R.drawable.ic_menu_edit, TRIP_SET, true));
				mItems.add(new ListItem(res, R.string.trip_menu_close, android.R.drawable.ic_menu_close_clear_cancel, TRIP_CLOSE, true));
			} else
				if (mAdapterType == METERS_LIST_ADAPTER_PRO || mAdapterType == METERS_LIST_ADAPTER) {
					mItems.add(new ListItem(res, R.string.trip_meter_cur, android.R.drawable.ic_menu_edit, TRIP_CURR, true));
					mItems.add(new ListItem(res, R.string.trip_meter_user1, -1, TRIP_USER1, true));
					mItems.add(new ListItem(res, R.string.trip_meter_user2, -1, TRIP_USER2, true));
					mItems.add(new ListItem(res, R.string.trip_meter_user3, -1, TRIP_USER3, true));
					mItems.add(new ListItem(res, R.string.trip_meter_today, -1, TRIP_TODAY, true));
					mItems.add(new ListItem(res, R.string.trip_meter_yestorday, -1, TRIP_YESTORDAY, true));
					mItems.add(new ListItem(res, R.string.trip_meter_week, -1, TRIP_WEEK, true));
					mItems.add(new ListItem(res, R.string.trip_meter_month, -1, TRIP_MONTH, true));
					mItems.add(new ListItem(res, R.string.trip_meter_total, -1, TRIP_TOTAL, true));
				}
			
		
		// The context is kept for row inflation in getView and for the resources the meterCan
		// methods read when they build replacement rows.
		mContext = ctx;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A row is inflated only when no view is recycled; the layout root must be a TextView, because
	 * the row is cast to one below. Levels below 14 use add_item, later levels add_item2.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = (ListItem)getItem(position);
		if (convertView == null) {
			if (ANDROID_API_LEVEL < 14)
			convertView = View.inflate(this.mContext, R.layout.add_item, null);
			else
				convertView = View.inflate(this.mContext, R.layout.add_item2, null); 
		}
		
		TextView holder = (TextView)convertView;
		// Storing the ListItem as the tag lets a click handler read actionTag straight from the
		// clicked view.
		holder.setTag(item);
		holder.setText(item.text);
		holder.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
		holder.setEnabled(item.enabled);
		
		return convertView;
	}
	
	/**
	 * Replaces the open row in place: adding at index 2 pushes the old row to 3, and the remove
	 * drops it, so the count stays the same. With canOpen false the row is disabled and shows the
	 * trip_menu_open_trip_free label.
	 */
	public void meterCanOpen(boolean canOpen) {
		if (mAdapterType == TRIP_ADAPTER) {
			ListItem item = mItems.get(TRIP_OPEN);
			
			Resources res = this.mContext.getResources();
			if (canOpen) {
				mItems.add(TRIP_OPEN, new ListItem(res, R.string.trip_menu_open_trip, android.R.drawable.ic_menu_edit, TRIP_OPEN, canOpen));
			} else {
				mItems.add(TRIP_OPEN, new ListItem(res, R.string.trip_menu_open_trip_free, android.R.drawable.ic_menu_edit, TRIP_OPEN, canOpen));
			}
			mItems.remove(TRIP_OPEN + 1);
		}
	}

	/**
	 * Unlike the other meterCan methods, this grows the list by one on each call: on a fresh trip
	 * menu the rename row lands at index 5 and close moves to 6. Rows 0 to 4 keep their indices,
	 * so the replace-in-place methods still find their targets.
	 */
	public void meterCanRename(boolean canRename) {
		if (mAdapterType == TRIP_ADAPTER) {
			// inserted before the close item, nothing is replaced here
			Resources res = this.mContext.getResources();
			if (canRename) {
				mItems.add(TRIP_RENAME, new ListItem(res, R.string.trip_menu_rename, android.R.drawable.ic_menu_edit, TRIP_RENAME, canRename));
			} else {
				mItems.add(TRIP_RENAME, new ListItem(res, R.string.trip_menu_rename_impossible, android.R.drawable.ic_menu_edit, TRIP_RENAME, canRename));
			}
		}
	}
	
	/**
	 * Replaces the reset row at index 1 the same way, then swaps the save row at index 0 to the
	 * save_reset or save_noreset label; the save row stays enabled either way, and only its text
	 * follows canReset.
	 */
	public void meterCanReset(boolean canReset) {
		if (mAdapterType == TRIP_ADAPTER) {
			ListItem item = mItems.get(TRIP_RESET);
			
			Resources res = this.mContext.getResources();
			if (canReset) {
				mItems.add(TRIP_RESET, new ListItem(res, R.string.trip_menu_reset, android.R.drawable.ic_menu_revert, TRIP_RESET, canReset));
			} else {
				mItems.add(TRIP_RESET, new ListItem(res, R.string.trip_menu_noreset, android.R.drawable.ic_menu_revert, TRIP_RESET, canReset));
			}
			mItems.remove(TRIP_RESET + 1);
			
			ListItem item2 = mItems.get(TRIP_SAVE);
			if (canReset) {
				mItems.add(TRIP_SAVE, new ListItem(res, R.string.trip_menu_save_reset, android.R.drawable.ic_menu_save, TRIP_SAVE, true));
				mItems.remove(TRIP_SAVE + 1);
			} else {
				mItems.add(TRIP_SAVE, new ListItem(res, R.string.trip_menu_save_noreset, android.R.drawable.ic_menu_save, TRIP_SAVE, true));
				mItems.remove(TRIP_SAVE + 1);
			}			
		}
	}
	
	/**
	 * Same add-then-remove replacement, at index 3; false gives the disabled trip_menu_send_free
	 * row.
	 */
	public void meterCanSend(boolean canSend) {
		if (mAdapterType == TRIP_ADAPTER) {
			ListItem item = mItems.get(TRIP_SHARE);
			
			Resources res = this.mContext.getResources();
			if (canSend) {
				mItems.add(TRIP_SHARE, new ListItem(res, R.string.trip_menu_send, android.R.drawable.ic_menu_send, TRIP_SHARE, canSend));
			} else {
				mItems.add(TRIP_SHARE, new ListItem(res, R.string.trip_menu_send_free, android.R.drawable.ic_menu_send, TRIP_SHARE, canSend));
			}
			mItems.remove(TRIP_SHARE + 1);
		}
	}

	/**
	 * Same replacement at index 4; false gives the disabled trip_menu_set_impossible row. For any
	 * other adapter type every meterCan method leaves the list untouched.
	 */
	public void meterCanSet(boolean canSet) {
		if (mAdapterType == TRIP_ADAPTER) {
			ListItem item = mItems.get(TRIP_SET);
			
			Resources res = this.mContext.getResources();
			if (canSet) {
				mItems.add(TRIP_SET, new ListItem(res, R.string.trip_menu_set, android.R.drawable.ic_menu_edit, TRIP_SET, canSet));
			} else {
				mItems.add(TRIP_SET, new ListItem(res, R.string.trip_menu_set_impossible, android.R.drawable.ic_menu_edit, TRIP_SET, canSet));
			}
			mItems.remove(TRIP_SET + 1);
		}
	}

}
