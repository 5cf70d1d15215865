/*
 * Shows apps or shortcut sources as a scrolling list, and a tap either creates a shortcut for an
 * app or opens a shortcut picker. The view registers two listeners on the DashboardObserver. Each
 * callback posts its work to mHandler, so adapter changes and redraws run on the thread that
 * constructed the view, not on the caller's thread. loadAppData and loadShortcutData empty the
 * adapter and request enumeration in batches of APP_BATCH_SIZE, and the loaded callbacks append
 * each batch as it is delivered.
 */
package com.valnozo.core.board;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.core.DashboardActivity;
import com.valnozo.core.appservices.AppNode;
import com.valnozo.core.appservices.AppObserver;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.appservices.DashboardObserver;
import com.valnozo.core.appservices.ShortcutNode;

import java.util.ArrayList;
import java.util.List;

public class AppsView extends ListView {

	private static final int APP_BATCH_SIZE = 10;
	
	/**
	 * A Handler built with no arguments binds to the Looper of the constructing thread, which is
	 * where every posted runnable below runs.
	 */
	public  Handler mHandler = new Handler();
	/**
	 * The last tapped node, recorded on each click before it is dispatched.
	 */
	public CellNode selectedNode = null;
	Context mContext = null;
	DashboardObserver mAppObserver = null;
	AppListAdapter dataAdapter = null;

	public class AppListAdapter extends BaseAdapter {
		/**
		 * Null until the first addData or updateData, and getCount treats null as empty. After
		 * updateData this is the caller's own list object, so later addData, removeData and
		 * clearData change that same list.
		 */
		public List<AppNode> mDataList = null;

	
		public AppListAdapter(Context context)	{
			super();
			// Assigns the enclosing AppsView's context field; the adapter has no context field of
			// its own.
			mContext = context;		
		}	
	
		private void bindView(View v, AppNode entry) {
			TextView text = (TextView) v;
			text.setText(entry.title);
			// A new BitmapDrawable wraps the node's icon on every bind and is drawn to the left of
			// the title.
			text.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mContext.getResources(), entry.iconBitmap), null, null, null);
		}	

		public void addData(List<AppNode> newNodes) {
			if(mDataList == null)
				mDataList = new ArrayList<AppNode>();

			// Null or empty batches are ignored, but the list is still created first, so the list
			// goes from null to empty.
			if (newNodes != null && newNodes.size() > 0)
				mDataList.addAll(newNodes);
		}

		
		/**
		 * removeAll drops every element equal to any node in oldNodes, duplicates included.
		 */
		public void removeData(List<AppNode> oldNodes) {
			if (mDataList != null && oldNodes != null)
				mDataList.removeAll(oldNodes);
		}
		
		public void updateData(List<AppNode> aData) {
			mDataList = aData;
		}
		
		public void clearData() {
			// The list object is kept and only emptied.
			if(mDataList != null && mDataList.size() > 0)
				mDataList.clear();
		}

		public int getCount() {
			return mDataList != null ? mDataList.size() : 0;
		}
	
		public Object getItem(int position) {
			// Positions out of range return null instead of throwing, unlike getView, which
			// indexes the list directly.
			if(mDataList != null && (position >= 0) && (position < mDataList.size()) )
				return mDataList.get(position);
			else return null;
		}
	
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			View tv = null;
			if(convertView == null)
			{
				tv = new TextView(mContext);
			}
			else
			{
				tv = convertView;
			}
			bindView(tv, mDataList.get(position));
			
			return tv;
		}
	}
	
	protected AppObserver.AppDataLoadedListener mAppDataLoadedListener = new AppObserver.AppDataLoadedListener() {

		// Appends each delivered batch; the delta argument is not used in any callback here.
		@Override
		public void onAppsLoaded(final List<AppNode> appData, int delta) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					dataAdapter.addData(appData);
					dataAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onShortcutsLoaded(final List<AppNode> appData, int delta) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					dataAdapter.addData(appData);
					dataAdapter.notifyDataSetChanged();
				}
			});
		}

	};
	
	protected AppObserver.AppDataUpdatedListener mAppDataUpdatedListener = new AppObserver.AppDataUpdatedListener() {

		@Override
		public void onAppAdded(final List<AppNode> appData, int delta) {
			// The added apps are appended to the adapter's list before the redraw.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					dataAdapter.addData(appData);
					dataAdapter.notifyDataSetChanged();
				}
			});
		}

		// Changed nodes are already in the list, so only a redraw is requested.
		@Override
		public void onAppChanged(List<AppNode> changedApps, int delta) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					dataAdapter.notifyDataSetChanged();					
				}
			});
		}

		@Override
		public void onAppRemoved(final List<AppNode> removedApps, int delta) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					dataAdapter.removeData(removedApps);
					dataAdapter.notifyDataSetChanged();
				}
			});
		}

		// Replaces the whole list with the delivered one instead of merging.
		@Override
		public void onAppsUpdated(final List<AppNode> appData, int delta) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					dataAdapter.updateData(appData);
					dataAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onShortcutsUpdated(final List<AppNode> appData, int delta) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					dataAdapter.updateData(appData);
					dataAdapter.notifyDataSetChanged();
				}
			});
		}
		
	};
	

	
	// Constructor
	public AppsView(Context context, DashboardObserver appObserver)	{
		super(context);

		mContext = context;
		mAppObserver = appObserver;
		dataAdapter = new AppListAdapter(mContext);

		setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				selectedNode = ((CellNode) dataAdapter.getItem(position));
				// Type strings are compared case-sensitively: "app" creates a shortcut through the
				// hosting DashboardActivity, "Shortcut" goes to getSubShortcut, and any other type
				// only records the selection.
				if(selectedNode.getCellType().equals("app")) {
					((DashboardActivity)mContext).createShortcut(selectedNode); 
				}
				else if(selectedNode.getCellType().equals("Shortcut")) {
					getSubShortcut((ShortcutNode) selectedNode);
				}
			}
		});

		// From here on the observer holds both listeners, and their results reach dataAdapter only
		// through mHandler.
		mAppObserver.setAppLoadedListener(mAppDataLoadedListener);
		mAppObserver.setAppUpdatedListener(mAppDataUpdatedListener);

		this.setAdapter(dataAdapter);		
	}

  	/**
  	 * A node with an intent starts a copy of it, with EXTRA_INTENT set to a create-shortcut intent
  	 * and request code 1, so the result returns to the hosting activity; the context must be an
  	 * Activity. Without an intent, only a node titled "Applications" in any letter case acts, by
  	 * reloading the app list.
  	 */
  	protected void getSubShortcut(ShortcutNode node) {
  		if(node.getIntent() != null) {
  			Intent intent = new Intent(node.getIntent());
  			intent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
  			((Activity)mContext).startActivityForResult(intent, 1);
  		}
  		else if(node.title.equalsIgnoreCase("Applications")) {
  			loadAppData();
  		}
  	}

	
	/**
	 * The list is cleared and redrawn before enumeration, so no stale rows remain while batches of
	 * 10 arrive.
	 */
	public void loadAppData() {
		dataAdapter.clearData();
		dataAdapter.notifyDataSetChanged();
		mAppObserver.enumerateApps(APP_BATCH_SIZE);
	}
	
	
	/**
	 * Same sequence as loadAppData, but it requests shortcuts.
	 */
	public void loadShortcutData() {
		dataAdapter.clearData();
		dataAdapter.notifyDataSetChanged();
		mAppObserver.enumerateShortcuts(APP_BATCH_SIZE);
	}
}
