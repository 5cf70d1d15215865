/*
 * Extends the app observer so it also loads the dashboard tree and keeps it in step with installed
 * apps and with stored preferences, through a DashboardAdapter. Loading runs on the sWorker
 * thread: the tree is read, the loaded listener gets it, the base app loading runs, then the tree
 * is refreshed and the updated listener is told. Package change tasks update or prune app entries
 * and post the results to mHandler. A preference listener toggles matching preference entries, and
 * stopObserving saves both tree and app data.
 */
package com.valnozo.core.appservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valnozo.core.applauncher.IconCache;

import java.util.ArrayList;
import java.util.List;

public class DashboardObserver extends AppObserver {

	private static final String TAG = "DashboardObserver";

	/**
	 * Reads the tree before the base loading so the listener gets it early, and refreshes it only
	 * after super.run so app entries are matched against the app data that run leaves. Both
	 * listeners are called on the worker thread.
	 */
	protected class DashboardLoader extends Loader {
		public DashboardLoader(Context context) {
			super(context);
		}

		@Override
		public void run() {
			((DashboardAdapter) mAppAdapter).readDashboardData();
			if (mDashboardLoadedListener != null)
				mDashboardLoadedListener.onWorkspaceLoaded(((DashboardAdapter) mAppAdapter).getRootFolder());
			
			super.run();
			
			((DashboardAdapter) mAppAdapter).updateDashboardData(((DashboardAdapter) mAppAdapter).getRootFolder());
			if (mDashboardUpdatedListener != null)
				mDashboardUpdatedListener.onWorkspaceUpdated(((DashboardAdapter) mAppAdapter).getRootFolder());
		}
	}
	
	protected class DashboardPackageUpdatedTask extends PackageUpdatedTask {
		public DashboardPackageUpdatedTask(int op, String[] packages) {
			super(op, packages);
		}

		@Override
		public void run() {
			super.run();
			final List<AppNode> removed = new ArrayList<AppNode>();
			final List<AppNode> updated = new ArrayList<AppNode>();
			// Op 2 updates entries of changed packages; ops 3 and 4 drop entries of removed
			// packages. The lists are filled here before posting, so the posted Runnable only
			// reads them.
			switch (mOp) {
			case 2: // packages changed
				updateDashboardByPackages(mPackages, updated, removed);
				// Posted only when something changed, with one call for removals and one for
				// updates.
				if (mDashboardUpdatedListener != null && (removed.size() > 0 || updated.size() > 0)) {
					mHandler.post(new Runnable() {
						public void run() {
							if (removed.size() > 0)
								mDashboardUpdatedListener.onAppRemoved(removed, removed.size());
							if (updated.size() > 0)
								mDashboardUpdatedListener.onAppsUpdated(updated, updated.size());
						}
					});
				}
				break;
			case 3: // packages removed
			case 4:
				removePackagesFromDashboard(mPackages, removed);
				if (mDashboardUpdatedListener != null && removed != null && removed.size() > 0) {
					mHandler.post(new Runnable() {
						public void run() {
							mDashboardUpdatedListener.onAppRemoved(removed, removed.size());
						}
					});
				}
				break;
			}
		}
	}
	
	public interface DashboardDataUpdatedListener extends AppDataUpdatedListener {
		void onShortcutUpdated(final CellNode node);
		void onWorkspaceUpdated(final CellNode node);
	}
	
	public interface DashboardDataLoadedListener {
		void onWorkspaceLoaded(final CellNode node);
	}

	/**
	 * Latest loader; replaced under mLock by startDashboardLoader.
	 */
	protected DashboardLoader mDLoaderTask = null;
	
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly.
	 */
	protected SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = null;

	protected DashboardDataUpdatedListener mDashboardUpdatedListener;

	protected DashboardDataLoadedListener mDashboardLoadedListener;
	
	public DashboardObserver(Context context) {
		mContext = context;
		mPackageManager = mContext.getPackageManager();
		mAppIntent = getAppIntent();
		mAppIntent.setComponent(null);

		mShortcutIntent = getShortcutIntent();

		mIconManager = new IconCache(mContext);

		mAppAdapter = new DashboardAdapter(context, mIconManager, mPackageManager);

		// watch shared preferences for changes of dashboard preference shortcuts
		SharedPreferences pref = context.getSharedPreferences(DashboardAdapter.PREF_NAME, Context.MODE_PRIVATE);
		mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			// Lookup and toggle run on sWorker like the loader; the current node value is the
			// default, so a missing key counts as no change, and values differing only in case are
			// ignored.
			public void onSharedPreferenceChanged(final SharedPreferences shPref, final String keyVal) {
				sWorker.post(new Runnable() {
					public void run() {
						final PrefNode node = ((DashboardAdapter) mAppAdapter).findPrefNode(keyVal);
						if (node != null) {
							String newVal = shPref.getString(keyVal, node.value);
							if (!newVal.equalsIgnoreCase(node.value)) {
								node.togglePreference(mContext);
								if (mDashboardUpdatedListener != null)
									mDashboardUpdatedListener.onShortcutUpdated(node);
							}
						}
					}
				});
			}
		};
		pref.registerOnSharedPreferenceChangeListener(mPrefListener);
	}

	@Override
	protected PackageUpdatedTask getPackageUpdateTask(int op, String[] pkgs) {
		return new DashboardPackageUpdatedTask(op, pkgs);
	}
	
	protected void loadAllDashboardData() {
		startDashboardLoader();
	}

	public void removeFromWorkspace(CellNode cellNode) {
		CellNode rootNode = ((DashboardAdapter) mAppAdapter).getRootFolder();
		// The root and fixed nodes are never removed.
		if (cellNode == null || rootNode == null || cellNode == rootNode || cellNode.isFixed())
			return;
		
		((DashboardAdapter) mAppAdapter).removeFromWorkspace(cellNode);
	}

	protected List<AppNode> removePackagesFromDashboard(String[] pkgNames, List<AppNode> removed) {
		for (String pkgName : pkgNames) {
			((DashboardAdapter) mAppAdapter).removePackageFromDashboard(((DashboardAdapter) mAppAdapter).getRootFolder(), pkgName, removed);
		}
		// Always null; results are reported only through removed.
		return null;
	}

	public void saveDashboardData() {
		((DashboardAdapter) mAppAdapter).writeDashboardData();
		saveApplicationsData();
	}

	public void setDashboardLoadedListener(DashboardDataLoadedListener listener) {
		mDashboardLoadedListener = listener;
	}
	
	public void setDashboardUpdatedListener(DashboardDataUpdatedListener listener) {
		mDashboardUpdatedListener = listener;
	}
	
	public void startDashboardLoader () {
		Log.d(TAG, "startDashboardLoader");
		// The old loader is stopped and the new one posted under the same lock, so two loaders are
		// never both current.
		synchronized (mLock) {
			if (mDLoaderTask != null) {
				Log.d(TAG, "stopLocked on old task");
				mDLoaderTask.stopLocked();
			}
			mDLoaderTask = new DashboardLoader(mContext);
			sWorker.post(mDLoaderTask);
		}
	}

	public void stopObserving() {
		super.stopObserving();
		saveDashboardData();
	}

	protected void updateDashboardByPackages(String[] packages, List<AppNode> updated, List<AppNode> removed) {
		for (String pkgName : packages) {
			((DashboardAdapter) mAppAdapter).updateDashboardData(((DashboardAdapter) mAppAdapter).getRootFolder(), pkgName, updated, removed);
		}
	}

	protected void updateDashboardData() {
		((DashboardAdapter) mAppAdapter).updateDashboardData(((DashboardAdapter) mAppAdapter).getRootFolder());
	}
}
