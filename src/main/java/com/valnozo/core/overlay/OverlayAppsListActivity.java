/*
 * Manages the list of apps that get an overlay, stored in preferences as numbered key groups plus
 * a count. On each resume the adapter rebuilds the list, first from the current profile's
 * preferences and then merging values from the global ones, and the activity binds to
 * UlysseSpeedoService. Adding an app (through the system activity picker), deleting one or
 * resetting one (through row icons and confirmation dialogs) changes the shared item list, saves
 * the whole list to global preferences, refreshes the rows and asks the service to update
 * overlays. Tapping a row writes setup-mode preferences, tells the service, then launches that
 * app. The service is unbound in onPause, so it is only reachable while the activity is resumed.
 */
package com.valnozo.core.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.CoreUtils;
import com.valnozo.core.R;
import com.valnozo.core.applauncher.IconCache;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.UlysseSpeedoService;

import java.util.ArrayList;

/**
 * A ListActivity backed by the nested AppOverlayAdapter; it also handles clicks on the Add button
 * itself.
 */
public class OverlayAppsListActivity extends ListActivity implements View.OnClickListener {
	private static final String TAG = "OverlayAppsListActivity";
	
	/**
	 * Static so the static nested adapter can read it in getView; onCreate replaces the default
	 * text with the localized resource string.
	 */
	private static String mStrAppNotFound = "Application not found";
	
	public static final int DIALOG_HELP = 2;
	
	private AppOverlayAdapter mAdapter = null;
	private Button mAddButton = null;
	
	private int mSpeedUnits = 0;
	/**
	 * Progress dialog shown just before the picker starts, dismissed in onActivityResult whatever
	 * the result code.
	 */
	private ProgressDialog pd = null;
	
	/**
	 * Static because the static adapter reads it in getView; a new cache is built on every
	 * onCreate.
	 */
	private static IconCache mIconCache;

	/**
	 * Parses PREF_SPEED_UNITS from the current profile as an integer, defaulting to "0"; a
	 * non-numeric stored value makes Integer.parseInt throw NumberFormatException.
	 */
	public void onUpdatePreferences() {
		SharedPreferences prefs = (SharedPreferences) ProfileManager
				.getCurrentSharedPreferences(this);

		if (null != prefs) {
			int oldSpeedUnits = mSpeedUnits;
			String addrSpeedUnits = prefs.getString("PREF_SPEED_UNITS", "0");
			mSpeedUnits = Integer.parseInt(addrSpeedUnits);
		}
	}

	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.overlay_apps_list);
		
		// The cache must exist before the list draws any row, since getView looks up every row's
		// icon through it.
		mIconCache = new IconCache(this);
		
		mAdapter = new AppOverlayAdapter(this);
        if(mAdapter != null)
        	setListAdapter(mAdapter);
        
		Resources res = getResources(); 
		// Format strings for the delete and reset dialogs; each gets one app name through
		// String.format, so they must be loaded before any dialog is built.
		deleteAppFormat = res.getString(R.string.delete_overap_dialog_message);
		resetAppFormat = res.getString(R.string.reset_overap_dialog_message);
		
		mStrAppNotFound = res.getString(R.string.app_not_found);
        
        mAddButton = (Button)findViewById(R.id.btnAdd);
        mAddButton.setOnClickListener(this);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// Called with false here and true in onResume, so the two calls bracket the time the
		// activity is in front.
		CoreUtils.inApp(this, false);
		
		// Pairs with tryBindService in onResume; isBound keeps a second pause from unbinding
		// twice.
		tryUnbindService();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		CoreUtils.inApp(this, true);
		
		// Rebuilds the in-memory list from preferences on every resume, replacing whatever it held
		// before.
		if(mAdapter != null)
			mAdapter.init();
		
		onContentChanged();
		
		tryBindService();
	}

	private static final int REQUEST_PICK_APPLICATION = 6;
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Dismissed before the result is checked, so a cancelled pick also removes the progress
    	// dialog.
    	if(pd != null) {
    		pd.dismiss();
    		pd = null;
    	}
        if (resultCode == RESULT_OK) {
        	switch (requestCode) {
        		case REQUEST_PICK_APPLICATION:
        			// Only an OK result from the picker adds an app; other request codes and
        			// results are ignored.
        			addNewApp(data);
        			break;
        	}
        }
    }

    @Override
    public void onClick(View v) {
    	if (v == mAddButton) {
    		showAppsList();
    	}
    }
	
	/**
	 * Builds an item sized to the current screen, fills default overlay settings through
	 * OverlayManager, takes the label from resolving the picked intent, appends it, saves and
	 * refreshes.
	 */
	private void addNewApp(Intent data) {
		if (data == null)
			return;
        ComponentName cn = data.getComponent();
        if(cn == null)
        	return;
        
        // detect the screen parameters
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager winmgr = (WindowManager) getSystemService(WINDOW_SERVICE); 
        winmgr.getDefaultDisplay().getMetrics(dm);
        
		AppOverlayItem item = new AppOverlayItem(dm.widthPixels, dm.heightPixels);
		item.appPkg = cn.getPackageName();
		item.appClass = cn.getClassName();
		
		OverlayManager.setDefaultOverlayParams(this, item);
		
        PackageManager pm = getPackageManager();
        
		ResolveInfo ri = pm.resolveActivity(data, PackageManager.MATCH_DEFAULT_ONLY);
        item.appName = ri.loadLabel(pm).toString();
        
        // Locks the same list object that readItems and saveItems lock, so the append does not
        // interleave with a read or a save.
        synchronized (mAdapter.appItems) {
        	mAdapter.appItems.add(item);
        }
        
        // Saving before updateOverlays means the preferences already hold the new list when the
        // service is asked to update.
        mAdapter.finish();
        mAdapter.notifyDataSetChanged();

        if(serviceBinder != null)
        	serviceBinder.updateOverlays();
        
	}

	
	
    /**
     * Asks the system activity picker to list launcher activities; the chosen one comes back in
     * onActivityResult with REQUEST_PICK_APPLICATION.
     */
    public void showAppsList() {
    	Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    	mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	
    	Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
    	pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
    	pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_application));
    	
    	Resources res = getResources();
        pd = ProgressDialog.show(this, 
 				res.getString(R.string.progress_dlg_working),
 				res.getString(R.string.progress_dlg_collect_data), true, false);
    	startActivityForResultSafely(pickIntent, REQUEST_PICK_APPLICATION);
    }
    
    /**
     * Turns a missing target activity or a missing permission into a short toast instead of a
     * crash; only the permission case is also logged.
     */
    void startActivityForResultSafely(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // The requested activity doesn't exist.
        	Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            // The requested activity requires a permission that we don't have.
        	Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e("OverlayAppsListActivity", "Launcher does not have the permission to launch " + intent +
                    ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                    "or use the exported attribute for this activity.", e);
        }
    }
    
    public static final int DIALOG_DELETE_APP = 1;
    public static final int DIALOG_RESET_APP = 3;
    
	/**
	 * The Activity builds each dialog once per id and reuses it, so the message set here only
	 * covers the first showing and onPrepareDialog refreshes it later.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        AlertDialog.Builder builder ;
        String msg;
        switch (id) {
        case DIALOG_DELETE_APP:
        	msg = String.format(deleteAppFormat, mAdapter.removingApp);
    		builder = new AlertDialog.Builder(this);
    		dialog = builder
    		.setIcon(R.drawable.icon)
    		.setTitle(CoreUtils.getAppName(this.getApplicationContext()))
    		.setMessage(msg)
    		.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				String pkg = null;
    				// An index of -1 means no row is pending; OK then only clears the state.
    				if(mAdapter.removingItem !=(-1)) {
    					AppOverlayItem item = mAdapter.appItems.get(mAdapter.removingItem);
    					if (item != null) {
    						pkg =item.appPkg;
    					}
    			        synchronized (mAdapter.appItems) {
    			        	// Removes by index, so removingItem must still point at the row whose
    			        	// icon opened the dialog.
    			        	mAdapter.appItems.remove(mAdapter.removingItem);
    			        }
    			        mAdapter.finish();
    			        mAdapter.notifyDataSetChanged();
    			        
    			        if(serviceBinder != null)
    			        	serviceBinder.updateOverlays();
    				}
    				// Cleared only on OK; Cancel leaves the index set, but the next delete tap
    				// overwrites it before showing the dialog again.
    				mAdapter.removingItem = (-1);
    			}
    		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    			}
    		}).
    		create();
    		return dialog;
    		
        case DIALOG_HELP:
    		return new AlertDialog.Builder(this)
	                .setIcon(R.drawable.icon)
	                .setTitle(R.string.dialog_help_limits_list_title)
	                .setMessage(R.string.limits_list_help)
	                .setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                })
	               .create();
        case DIALOG_RESET_APP:
        	msg = String.format(resetAppFormat, mAdapter.resettingApp);
    		builder = new AlertDialog.Builder(this);
    		dialog = builder
    		.setIcon(R.drawable.icon)
    		.setTitle(R.string.reset_overapp_dialog_title)
    		.setMessage(msg)
    		.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				// Reset edits the item in place through item.reset(), so no list lock is
    				// taken; the whole list is still saved and the service told.
    				if(mAdapter.resettingItem != (-1)) {
    					AppOverlayItem item = mAdapter.appItems.get(mAdapter.resettingItem);
    					if (item != null) {
    						item.reset();
    						String pkg =item.appPkg;
    					}
    			        mAdapter.finish();
    			        mAdapter.notifyDataSetChanged();
    			        
    			        if(serviceBinder != null)
    			        	serviceBinder.updateOverlays();
    				}
    				mAdapter.resettingItem = (-1);
    			}
    		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    			}
    		}).
    		create();
    		return dialog;
        }
        return null;
    }
	
	private String deleteAppFormat = null;
	private String resetAppFormat = null;
	
	/**
	 * Rewrites the message on each showing so a reused dialog names the app from the latest icon
	 * tap.
	 */
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		switch(id) {
		case DIALOG_DELETE_APP:
			AlertDialog alertDlg = (AlertDialog)dialog;
			alertDlg.setMessage(String.format(deleteAppFormat, mAdapter.removingApp));
			break;
		case DIALOG_RESET_APP:
			alertDlg = (AlertDialog)dialog;
			alertDlg.setMessage(String.format(resetAppFormat, mAdapter.resettingApp));
			break;
		}
	}
	
	/**
	 * Reads package and class under the list lock, switches overlay setup mode to that package,
	 * then launches its launcher activity in a new task.
	 */
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		String pkg = null;
		String cl = null;
        synchronized (mAdapter.appItems) {
        	AppOverlayItem item = mAdapter.appItems.get(position);
        	if(item != null) {
        		pkg = item.appPkg;
        		cl = item.appClass;
        	}
        }
        
        // Rows whose item has no package or no class are ignored.
        if(pkg != null && cl != null) {
        	
        	// Runs before startActivity, so the preferences and the service already name the
        	// tested package when the app comes up.
        	initSetupMode(pkg);
        	
		    Intent intent = new Intent("android.intent.action.MAIN", null);
		    intent.addCategory("android.intent.category.LAUNCHER");
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intent.setClassName(pkg, cl);
		    try {
		        startActivity(intent);
		    } catch (android.content.ActivityNotFoundException ex) {
		        Toast.makeText(this, CANNOT_TO_START, Toast.LENGTH_SHORT).show();
		    } catch (SecurityException ex) {
		        Toast.makeText(this, CANNOT_TO_START, Toast.LENGTH_SHORT).show();
		    } catch (Exception ex){
		        Toast.makeText(this, CANNOT_TO_START, Toast.LENGTH_SHORT).show();
		    }
        }
    }
	
	/**
	 * Commits PREF_OVERLAY_MODE = 1 and the package to global preferences, then tells the bound
	 * service directly; a failing service call is only logged.
	 */
	private void initSetupMode(String pkg) {
        SharedPreferences prefs = (SharedPreferences) ProfileManager.
	    getGlobalSharedPreferences(this);
		
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("PREF_OVERLAY_MODE", 1);
			edit.putString("PREF_OVERLAY_TESTED_APP", pkg);
			edit.commit();
		}
		try{
			if(serviceBinder != null)
				serviceBinder.setOverlayInSetupMode(pkg);
		} catch (Exception e) {
			Log.e("OverlayAppsListActivity", e.toString());
		}
	}
    
    /**
     * Static nested adapter, so it holds the context it is given rather than an implicit reference
     * to the activity; the activity reaches appItems and the pending-index fields directly.
     */
    public static class AppOverlayAdapter extends BaseAdapter implements View.OnClickListener {
    	private ArrayList<AppOverlayItem> appItems = new ArrayList<AppOverlayItem>();
    	private LayoutInflater mInflater;
    	private Context mContext;
    	
    	/**
    	 * Pending row indexes set by the row icons and read by the dialogs; -1 means none.
    	 */
    	public int removingItem = -1;
    	public int resettingItem = -1;
    	
    	public String removingApp = null;
    	public String resettingApp = null;

    	/**
    	 * Each item's preference keys start with this prefix, its index and '_', so the third item
    	 * uses "ovrl_app_2_".
    	 */
    	public static String getPrefKey() {
    		return "ovrl_app_";
    	}
    	
        public AppOverlayAdapter(Context context) {
            mContext = context;
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }
        
        /**
         * With clear true the list is replaced by the stored items; with clear false each stored
         * item updates every listed item with the same package, and stored items without a match
         * are not added. Returns false only when the first stored item fails to restore.
         */
        private boolean readItems(SharedPreferences prefs, boolean clear) {
        	boolean res = true;
        	
    		DisplayMetrics dm = new DisplayMetrics();
       		WindowManager winmgr = (WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE); 
    		winmgr.getDefaultDisplay().getMetrics(dm);
    		
    		int width = dm.widthPixels;
    		int height = dm.heightPixels;
    		
        	String keyPref = getPrefKey();
        	int num = prefs.getInt("PREF_APP_OVERLAY_NUM", 0);
           	StringBuilder itemKey = new StringBuilder();
           	
            synchronized (appItems) {
            	if(clear)
            		appItems.clear();
	        	
	        	// Reading stops at the first item that fails: with a count of 3 and item 1
	        	// failing, only item 0 is kept and the result is true.
	        	for (int i = 0; i < num; i++) {
	        		itemKey.setLength(0);
	      		  	itemKey.append(keyPref);
	      		  	itemKey.append(i);
	      		  	itemKey.append('_');

	     			AppOverlayItem item = new AppOverlayItem(width, height);
	    			if(!item.restoreFromPref(prefs, itemKey.toString())) {
	    				if(i == 0)
	    					res = false;
	    				break;
	    			}
	    			if (clear)
	    				appItems.add(item);
	    			else {
	    				for(AppOverlayItem itm1 : appItems) {
	    					if(itm1.appPkg.contentEquals(item.appPkg))
	    						itm1.set(item);
	    				}
	    			}
	        	}
	        	
				// Keeps the Google Maps entry at index 0. If the list is empty or Maps is not
				// first, an entry built by OverlayManager is inserted at the front and saved
				// straight away when merging.
				if(num == 0 || appItems.size() == 0 || !appItems.get(0).appPkg.contentEquals("com.google.android.apps.maps")) {
					// Inserted when the list is empty or its first package differs from the maps
					// package; a null result inserts nothing.
					AppOverlayItem item = OverlayManager.createGoogleNavItem(mContext);
					if (item != null) {
						appItems.add(0, item);
						if (!clear)
							finish();
					}
				}
				// Fills a missing class on the first entry and saves at once; after this the
				// delete icon matches that class and refuses removal.
				if(appItems.size() > 0 && appItems.get(0).appPkg.contentEquals("com.google.android.apps.maps")) {
					if(appItems.get(0).appClass == null) {
						appItems.get(0).appClass = "com.google.android.maps.MapsActivity";
						finish();
					}
				}
				
				sortApps();
            }
            
	        return res;
        }
        
        public void sortApps() {
        }
        
        /**
         * First clears the keys for indexes 0 to size-1 and commits, then writes each item and the
         * count and commits again.
         */
        private void saveItems(SharedPreferences prefs) {
        	SharedPreferences.Editor edit = prefs.edit();
        	if(edit != null) {
            	String keyPref = getPrefKey();

	           	StringBuilder itemKey = new StringBuilder();
	           	
	        	for (int i = 0; i < appItems.size(); i++) {
	        		itemKey.setLength(0);
	      		  	itemKey.append(keyPref);
	      		  	itemKey.append(i);
	      		  	itemKey.append('_');
	      		  	AppOverlayItem.clearPref(edit, itemKey.toString());
	        	}
	        	
	        	edit.commit();

	        	synchronized (appItems) {
		        	int i = 0;
		        	for(AppOverlayItem item : appItems) {
		        		itemKey.setLength(0);
		      		  	itemKey.append(keyPref);
		      		  	itemKey.append(i);
		      		  	itemKey.append('_');
	      		  	
		      		  	item.saveAsPref(edit, itemKey.toString());
		        		i++;
		        	}
	        	}
	        	// The count bounds every later read: after deleting from 4 items, keys for index 3
	        	// are left behind but only indexes 0 to 2 are read.
	        	edit.putInt("PREF_APP_OVERLAY_NUM", appItems.size());
	        	edit.commit();
        	}
        }
        
        /**
         * Always writes to the global preferences, the same set init merges last.
         */
        public void finish() {
    	    SharedPreferences prefs = (SharedPreferences) ProfileManager.getGlobalSharedPreferences(mContext);
    		if(prefs != null) {
    			saveItems(prefs);
    		}
        }
        
        /**
         * The current profile fills the list first, then global values override matching packages;
         * an item only in global preferences appears only if the first pass already listed that
         * package.
         */
        public void init() {
    	    SharedPreferences prefs = (SharedPreferences) ProfileManager.getCurrentSharedPreferences(mContext);
    		if(prefs != null) {
    			readItems(prefs, true);
    		}
    		SharedPreferences prefs2 = (SharedPreferences) ProfileManager.getGlobalSharedPreferences(mContext);
    		if(prefs2 != null) {
    			readItems(prefs2, false);
    		}
        }

        /**
         * The number of items in the list is the number of overlay apps.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        @Override
        public int getCount() {
        	return appItems.size();
        }

        /**
         * Returns the overlay app item at the given position.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return appItems.get(position);
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                // Inflated without a parent; the ListView attaches the row itself.
                convertView = mInflater.inflate(R.layout.app_overlay_item, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.appName = (TextView) convertView.findViewById(R.id.appName);
                holder.appPackage = (TextView) convertView.findViewById(R.id.appPackage);
                holder.appIcon = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.remove_icon);
                holder.deleteView.setOnClickListener(this);
                holder.resetView = (ImageView) convertView.findViewById(R.id.reset_icon);
                holder.resetView.setOnClickListener(this);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            AppOverlayItem appItem = appItems.get(position);
            
            holder.appName.setText(appItem.appName);
            holder.appPackage.setText(appItem.appPkg);
            // The icon cache decides whether the app can be shown; a null icon replaces the
            // package line with the not-found text.
            Bitmap icon = mIconCache.getIcon (new ComponentName(appItem.appPkg, appItem.appClass), "");
            holder.appIcon.setImageBitmap(icon);
            
            if(icon == null)
            	holder.appPackage.setText(mStrAppNotFound);
            
            // reset icons carry position + 1000 to tell them apart from delete icons
            holder.deleteView.setTag(new Integer(position));
            // Row 2 gets tag 2 on its delete icon and 1002 on its reset icon, which onClick
            // decodes; this relies on the list holding fewer than 1000 rows.
            holder.resetView.setTag(new Integer(position+1000));
            
            return convertView;
        }

    	/**
    	 * Decodes the tag: values from 1000 up mean reset of row tag-1000, smaller values mean
    	 * delete of that row.
    	 */
    	@Override
		public void onClick(View v) {
	        int i =  (Integer)v.getTag(); 
	        if(i >= 1000)
	        	i = i-1000;
	        else {
	        	// Delete ignores a tag beyond the current list, which can happen if a row view was
	        	// bound before the list shrank.
	        	if(appItems.size() <= i)
	        		return;
		        removingItem = i;
		        
		        AppOverlayItem item = appItems.get(i);
		        
		        // The entry with this class cannot be deleted; only a warning toast is shown.
		        if(item.appClass != null && item.appClass.contentEquals("com.google.android.maps.MapsActivity")) {
		    		Toast.makeText(mContext, R.string.delete_maps_warning, Toast.LENGTH_SHORT).show();
		        } else {
			        removingApp = item.appName;
			        
			        // A name shorter than 2 characters, say "X", falls back to the class name, and
			        // the dialog opens only when the chosen name is longer than 3 characters.
			        if(removingApp.length() < 2) {
			        	removingApp = item.appClass;
			        }
			        
			        if(removingApp.length() > 3) 
				        ((Activity)mContext).showDialog(DIALOG_DELETE_APP);
		        }
	        	return;
	        }
	        
	        resettingItem = i;
	        AppOverlayItem item = appItems.get(resettingItem);
	        resettingApp = item.appName;
	        
	        // Same naming rule as delete: fall back to the class name for a short label, and show
	        // the dialog only for names longer than 3 characters.
	        if(resettingApp.length() < 2) {
	        	resettingApp = item.appClass;
	        }
	        
	        if(resettingApp.length() > 3) 
	        	((Activity)mContext).showDialog(DIALOG_RESET_APP);

		}

    	
        /**
         * Encapsulates the views for a row in the list. This significantly speeds
         * up ListView performance by skipping the call to findViewById() on each row.
         */
        static class ViewHolder {
            TextView appName;
            TextView appPackage;
            ImageView appIcon;
            View deleteView;
            View resetView;
        }
    }



	/**
	 * Toast text used when launching a tapped row throws any exception.
	 */
	public String CANNOT_TO_START = "Unable to launch application";
	
	/**
	 * Set from bindService's return, so it can be true before onServiceConnected fills
	 * serviceBinder; callers therefore also null-check serviceBinder.
	 */
	private boolean isBound = false;
	
	//----------------------------------------------------------------------------------------
	// Speed service connection 

	UlysseSpeedoService serviceBinder = null;

	/**
	 * A ServiceConnection implementation for the service that controls speed
	 * service
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
	        // The cast only works when the service runs in this process and returns its own binder
	        // class.
	        UlysseSpeedoService.SpeedServiceBinder binder = (UlysseSpeedoService.SpeedServiceBinder) service;
			serviceBinder = binder.getService();
			
			// Any exception from shellIn is swallowed, and the binding still counts as made.
			try {
				if(serviceBinder != null)
					serviceBinder.shellIn();
			} catch (Exception e) {   }
			isBound = true;
		}

		@Override
		public void onServiceDisconnected(android.content.ComponentName name) {
			// Only the service reference is cleared; isBound stays true so tryUnbindService still
			// unbinds.
			serviceBinder = null;
		}
	};
	
	
	private void tryUnbindService() {
		if (isBound) {
			try {
				if(serviceBinder != null) {
					// shellOut and a final updateOverlays run before unbinding; any exception
					// skips the rest of the block, but isBound is still cleared.
					serviceBinder.shellOut();
					serviceBinder.updateOverlays();
				}
				unbindService(serviceConnection);
				serviceBinder = null;
			} catch (Exception e) {
			}
			
			isBound = false;
		}
	}
	
	/**
	 * Try to bind to the SpeedoService
	 */
	private void tryBindService() {
		// BIND_AUTO_CREATE starts the service if it is not running.
		Intent serviceIntent = new Intent(this, UlysseSpeedoService.class);
		isBound = bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}


}
