/*
 * Shows a launcher dashboard as a tree of folders and cells, plus a list of installed apps or
 * shortcuts that can be added to it, swapping the two lists inside one ViewFlipper. onCreate
 * builds the DashboardObserver before any view, because both inner list views register their
 * listeners on it from their constructors. Most observer callbacks post their adapter changes
 * through the view or a Handler, so the list is changed on the view's thread. A picked app, or a
 * shortcut returned by another activity, goes through showWorkspace, which adds it to the open
 * dashboard folder and swaps the dashboard back in.
 */
package com.valnozo.core.launchermodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valnozo.core.CoreUtils;
import com.valnozo.core.appservices.AppNode;
import com.valnozo.core.appservices.AppObserver;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.appservices.DashboardAdapter;
import com.valnozo.core.appservices.DashboardObserver;
import com.valnozo.core.appservices.FolderNode;
import com.valnozo.core.appservices.ShortcutNode;

import java.util.ArrayList;
import java.util.List;

public class LauncherModelActivity extends Activity {
	
	private static final int REQUEST_PICK_SHORTCUT = 0;
    /**
     * Request code passed to startActivityForResult in getSubShortcut and checked again in
     * onActivityResult.
     */
    private static final int REQUEST_CREATE_SHORTCUT = 1;
    /**
     * Batch size handed to the observer when enumerating apps or shortcuts.
     */
    private static final int APP_BATCH_SIZE = 10;
    
    
    /**
     * Shared by the activity and both inner views; it must be assigned before a DashboardView or
     * AppsView is constructed, since their constructors call it.
     */
    DashboardObserver mAppObserver = null;
    DashboardAdapter mAdapter = null;
    /**
     * Created lazily by createShortcut or createAppShortcut and then reused, so its adapter keeps
     * its listeners across openings.
     */
    AppsView mView = null;

	DashboardView mDView = null;
	ViewGroup viewFlipper = null;
	
	
	/**
	 * Lists the children of one dashboard folder at a time; tapping a folder descends into it and
	 * goBack climbs to its parent.
	 */
	public class DashboardView extends ListView {
	    /**
	     * A full load resets both the root and the open folder, so the user is returned to the top
	     * of the new tree.
	     */
	    protected DashboardObserver.DashboardDataLoadedListener mDashboardLoadedListener = new DashboardObserver.DashboardDataLoadedListener() {
	        @Override
	        public void onWorkspaceLoaded(final CellNode newRoot) {
	            DashboardView.this.post(new Runnable() {
	                @Override
	                public void run() {
	                    dataAdapter.setRoot(newRoot);
	                    // The cast assumes the loaded root is always a FolderNode.
	                    dataAdapter.setCurrentFolder((FolderNode) newRoot);
	                    dataAdapter.notifyDataSetChanged();
	                }
	            });
	        }
	    };

	    /**
	     * Unlike a load, an update replaces the root but keeps the open folder, so the user stays
	     * where they were.
	     */
	    protected DashboardObserver.DashboardDataUpdatedListener mDashboardUpdatedListener = new DashboardObserver.DashboardDataUpdatedListener() {
            @Override
            public void onWorkspaceUpdated(final CellNode newRoot) {
                DashboardView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        dataAdapter.setRoot(newRoot);
                        dataAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onShortcutUpdated(CellNode updNode) {
                // Refreshes only when the changed node sits in the folder now on screen, compared
                // by identity with its parent.
                if (dataAdapter.currentFolder == updNode.getParent())
                    dataAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAppRemoved(List<AppNode> mAppList, int status) {
                DashboardView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        dataAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onAppsUpdated(List<AppNode> mAppList, int status) {
                DashboardView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        dataAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onAppChanged(List<AppNode> mAppList, int status) {
            }

            @Override
            public void onAppAdded(List<AppNode> mAppList, int status) {
            }

            @Override
            public void onShortcutsUpdated(List<AppNode> mAppList, int status) {
                DashboardView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        dataAdapter.notifyDataSetChanged();
                    }
                });
            }
	    };
	    
	    
	    public class DashboardListAdapter extends BaseAdapter {
	    	protected Context mContext;
	    	/**
	    	 * Stored by setRoot; counts, items and rows are read from currentFolder alone, and
	    	 * moving up uses parent links rather than this field.
	    	 */
	    	public CellNode root = null;
	    	public FolderNode currentFolder = null;
	    	
	    	public final static int DEFAULT_FOLDER_SIZE = 9;
	    	
	    	public DashboardListAdapter(Context context) {
	    		mContext = context;
	    	}
	    	
	    	public void setCurrentFolder(FolderNode curFolder) {
	    		currentFolder = curFolder;
	    	}
	    	
	    	public void setRoot(CellNode rootNode) {
	    		root = rootNode;
	    	}
			@Override
			public int getCount() {
				// With no open folder the list is empty rather than failing.
				return currentFolder != null ? currentFolder.size() : 0;
			}

			@Override
			public Object getItem(int pos) {
				// Out-of-range positions or a missing folder give null, which the click listeners
				// then dereference.
				if (currentFolder != null && pos >= 0 && pos < currentFolder.size())
					return (CellNode) currentFolder.getNodeAt(pos);
				else return null;
			}

			@Override
			public long getItemId(int pos) {
				// Ids are positions, so they change whenever the folder's contents shift.
				return pos;
			}

			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				View v;
				// Every row is a plain TextView, so a recycled view can be reused as it is.
				if (convertView == null) {
					v = new TextView(mContext);
				} else {
					v = convertView;
				}
				CellNode node = currentFolder.getNodeAt(pos);
				bindView(v, node);
				return v;
			}
	        /**
	         * <p>Renders the title of the specified node into the
	         * specified cell view.</p>
	         *
	         * @param v the cell view to populate
	         * @param appNode the node to bind in the cell view
	         */
	        private void bindView(View v, CellNode appNode) {
	            TextView textView = (TextView) v;
	            // Rows show only the node's title.
	            textView.setText(appNode.title);
	        }
	    	
	    }
	    
	    DashboardListAdapter dataAdapter = null;
	    
	    /**
	     * The adapter is created and the listeners are set before setAdapter; registering with
	     * mAppObserver needs the activity field to be set already.
	     */
	    public DashboardView(Context context) {
	        super(context);
	        dataAdapter = new DashboardListAdapter(context);
	        setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	                CellNode node = (CellNode) dataAdapter.getItem(position);
	                String cellType = node.getCellType();
	                // Cell types are compared case-insensitively here; folders navigate, while
	                // app, Shortcut and Preference cells are run through the observer, and any
	                // other type is ignored.
	                if (cellType.equalsIgnoreCase("folder")) {
	                    dataAdapter.setCurrentFolder((FolderNode) node);
                        dataAdapter.notifyDataSetChanged();
	                } else if (cellType.equalsIgnoreCase("app") ||
	                           cellType.equalsIgnoreCase("Shortcut") ||
	                           cellType.equalsIgnoreCase("Preference")) {
	                    mAppObserver.executeNode(node);
                        dataAdapter.notifyDataSetChanged();
	                }
	            }
	        });
	        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	            // A long press removes the cell from the workspace and consumes the event by
	            // returning true, so no normal click follows.
	            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
	                CellNode node = (CellNode) dataAdapter.getItem(position);
	                mAppObserver.removeFromWorkspace(node);
	                dataAdapter.notifyDataSetChanged();
	                return true;
	            }
	        });
	        setAdapter(dataAdapter);
	        mAppObserver.setDashboardLoadedListener(mDashboardLoadedListener);
	        mAppObserver.setDashboardUpdatedListener(mDashboardUpdatedListener);
	    }
	    
	    /**
	     * Reads the root from the DashboardAdapter and opens it; it does not notify, relying on
	     * the list's first layout to read the adapter.
	     */
	    public void loadData() {
	        dataAdapter.setRoot(mAdapter.getRootFolder());
	        dataAdapter.setCurrentFolder((FolderNode) mAdapter.getRootFolder());
	    }
	    
	    /**
	     * Returns false at the root, where the open folder has no parent, letting the caller fall
	     * back to default back handling.
	     */
	    public boolean goBack() {
	        if (dataAdapter.currentFolder != null &&
	                dataAdapter.currentFolder.getParent() != null) {
	            dataAdapter.setCurrentFolder((FolderNode) dataAdapter.currentFolder.getParent());
                dataAdapter.notifyDataSetChanged();
                return true;
	        } else return false;
	    }

	    /**
	     * The new folder is named after the current child count, e.g. a folder holding 3 cells
	     * gets "Folder3"; false means no folder is open or the adapter returned null.
	     */
	    public boolean createFolder() {
	        if (dataAdapter.currentFolder != null) {
	            FolderNode fNode = mAdapter.createFolder(dataAdapter.currentFolder,
	                    "Folder" + String.valueOf(dataAdapter.currentFolder.size()),
	                    DashboardListAdapter.DEFAULT_FOLDER_SIZE);
	            if (fNode != null) {
                    dataAdapter.notifyDataSetChanged();
	                return true;
	            }
	        }
	        return false;
	    }

	    /**
	     * Adds the node to the open folder through the DashboardAdapter; false if no folder is
	     * open or the adapter refuses it.
	     */
	    public boolean createShortcut(AppNode shortcut) {
	        if (dataAdapter.currentFolder != null) {
	            if (mAdapter.createShortcut(dataAdapter.currentFolder, shortcut)) {
                    dataAdapter.notifyDataSetChanged();
	                return true;
	            }
	        }
	        return false;
	    }

	}
	
	/**
	 * Lists apps or shortcuts fetched from the observer, so one can be added to the dashboard.
	 */
	public class AppsView extends ListView {
	    public CellNode selectedNode = null;
	    AppListAdapter dataAdapter = null;
	    /**
	     * Bound to the looper of the thread that constructs the view; all listener work below is
	     * posted through it.
	     */
	    public Handler mHandler = new Handler();
	    
	    protected AppObserver.AppDataLoadedListener mAppDataLoadedListener = new AppObserver.AppDataLoadedListener() {

			@Override
			public void onAppsLoaded(final List<AppNode> appData, int status) {
				// Batches are appended, so repeated callbacks build up the list a batch at a time.
				mHandler.post(new Runnable() {
					public void run() {
						dataAdapter.addData(appData);
						dataAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onShortcutsLoaded(final List<AppNode> appData, int status) {
                mHandler.post(new Runnable() {
                    public void run() {
                        dataAdapter.addData(appData);
                        dataAdapter.notifyDataSetChanged();
                    }
                });
			}
	    };
	    
	    protected AppObserver.AppDataUpdatedListener mAppDataUpdatedListener = new AppObserver.AppDataUpdatedListener() {

            @Override
            public void onAppsUpdated(final List<AppNode> appData, int status) {
                mHandler.post(new Runnable() {
                    public void run() {
                        // Updates replace the whole list rather than merging into it.
                        dataAdapter.updateData(appData);
                        dataAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onShortcutsUpdated(final List<AppNode> appData, int status) {
                mHandler.post(new Runnable() {
                    public void run() {
                        dataAdapter.updateData(appData);
                        dataAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onAppChanged(List<AppNode> mAppList, int status) {
                mHandler.post(new Runnable() {
                    public void run() {
                        dataAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onAppAdded(final List<AppNode> mAppList, int status) {
                mHandler.post(new Runnable() {
                    public void run() {
                        dataAdapter.addData(mAppList);
                        dataAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onAppRemoved(final List<AppNode> mAppList, int status) {
                mHandler.post(new Runnable() {
                    public void run() {
                        dataAdapter.removeData(mAppList);
                        dataAdapter.notifyDataSetChanged();
                    }
                });
            }
	    };


        /**
         * Clears before enumerating, so the batches from enumerateApps are not appended to an
         * older list.
         */
        public void loadAppData() {
            dataAdapter.clearData();
            dataAdapter.notifyDataSetChanged();
            mAppObserver.enumerateApps(APP_BATCH_SIZE);
	    }
	    
        public void loadShortcutData() {
            dataAdapter.clearData();
            dataAdapter.notifyDataSetChanged();
            mAppObserver.enumerateShortcuts(APP_BATCH_SIZE);
        }

        public AppsView(Context context) {
	    	super(context);
	    	dataAdapter = new AppListAdapter(context);
	    	setOnItemClickListener(new OnItemClickListener() {
	    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    			selectedNode = (CellNode) dataAdapter.getItem(position);
	    			// Types are matched case-sensitively here; "app" goes straight to the
	    			// dashboard, while "Shortcut" asks another activity to build the shortcut.
	    			if (selectedNode.getCellType().equals("app")) {
	                    showWorkspace(selectedNode);
	                } else if (selectedNode.getCellType().equals("Shortcut")) {
	    			    getSubShortcut((ShortcutNode)selectedNode);
	                }
	    		}
	    	});
	    	// Registers with the shared observer, which is why mAppObserver must already exist
	    	// when this view is built.
	    	mAppObserver.setAppLoadedListener(mAppDataLoadedListener);
	    	mAppObserver.setAppUpdatedListener(mAppDataUpdatedListener);
	    	setAdapter(dataAdapter);
	    }
	    
	    public class AppListAdapter extends BaseAdapter {
	    	protected Context mContext;
	    	
	    	public List<AppNode> mDataList = null;
	    	
	    	public AppListAdapter(Context context) {
	    		mContext = context;
	    	}
	    	
	    	/**
	    	 * Creates the list on first use; null or empty input leaves it unchanged.
	    	 */
	    	public void addData(List<AppNode> data) {
	    	    if (mDataList == null) mDataList = new ArrayList<AppNode>();
	    	    if (data != null && data.size() > 0) mDataList.addAll(data);
	    	}
	    	
	    	public void updateData(List<AppNode> data) {
	    	    // Keeps the given list object itself, so later add, remove and clear calls act on
	    	    // the caller's list.
	    	    this.mDataList = data;
	    	}
	    	
	    	public void removeData(List<AppNode> data) {
	    	    // removeAll matches entries by AppNode equality.
	    	    if (mDataList != null && data != null) mDataList.removeAll(data);
	    	}
	    	
	    	public void clearData() {
	    	    // Empties the list but keeps the same object.
	    	    if (mDataList != null && mDataList.size() > 0)
	    	        mDataList.clear();
	    	}
	    	
			@Override
			public int getCount() {
				return mDataList != null ? mDataList.size() : 0;
			}

			@Override
			public Object getItem(int pos) {
				if (mDataList != null && pos >= 0 && pos < mDataList.size())
					return mDataList.get(pos);
				else return null;
			}

			@Override
			public long getItemId(int pos) {
				return pos;
			}

			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				View v;
				if (convertView == null) {
					v = new TextView(mContext);
				} else {
					v = convertView;
				}
				// getView is only asked for positions below getCount, so mDataList is non-null
				// here.
				bindView(v, mDataList.get(pos));
				return v;
			}
	        private void bindView(View v, AppNode appNode) {
	            TextView textView = (TextView) v;
	            textView.setText(appNode.title);
	        }
	    	
	    }
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mAppObserver = new DashboardObserver(this);
		mAdapter = (DashboardAdapter) mAppObserver.getAdapter();
		// The dashboard loader and observing start before the view exists; load results reach the
		// view through the listener its constructor registers.
		mAppObserver.startDashboardLoader();
		mAppObserver.startObserving();
		// The flipper holds the dashboard at first; the app list replaces it by removing one child
		// and adding the other.
		viewFlipper = new ViewFlipper(this);
        mDView = new DashboardView(this);
        mDView.loadData();
        viewFlipper.addView(mDView);
		
		setContentView(viewFlipper);
    }

	/**
	 * Creates a view to display all installed Shortcuts to add them to a
	 * Dashboard. 
	 */
	private void createShortcut() {
	    // The same AppsView is reused; each call reloads its data and swaps it in for the
	    // dashboard.
	    if (mView == null)
	        mView = new AppsView(this);
	    mView.loadShortcutData();
	    viewFlipper.removeView(mDView);
	    viewFlipper.addView(mView);
	}
	
	/**
	 * Creates a view to display all installed Applications to add them to a
	 * Dashboard. 
	 */
	protected void createAppShortcut() {
	    if (mView == null)
	        mView = new AppsView(this);
	    mView.loadAppData();
	    viewFlipper.removeView(mDView);
	    viewFlipper.addView(mView);
    }
	
	/**
	 * Executes if user selects a Shortcut from a list: asks the shortcut's
	 * creator to create a shortcut, or shows the applications list.
	 * @param parent the selected shortcut node
	 */
    protected void getSubShortcut(ShortcutNode parent) {
	    // The intent is copied before adding the extra, so the node's own intent is left
	    // unchanged.
	    Intent intent = parent.getIntent();
	    if (intent != null) {
	        intent = new Intent(parent.getIntent());
	        // EXTRA_INTENT carries an ACTION_CREATE_SHORTCUT intent for the started activity.
	        intent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
	        startActivityForResult(intent, REQUEST_CREATE_SHORTCUT);
	    } else if (parent.title.equalsIgnoreCase("Applications")) {
	        mView.loadAppData();
	    }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results, and request codes other than REQUEST_CREATE_SHORTCUT, are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CREATE_SHORTCUT) {
                // The observer turns the returned intent into a dashboard node.
                CellNode shortcut = mAppObserver.createShortcut(intent);
                // remove Shortcut's view and return to Dashboard's view
                // with new shortcut
                showWorkspace(shortcut);
            }
        }
    }

    public void onBackPressed() {
        if (mDView != null) {
            // Back first climbs the dashboard folder tree; only when goBack returns false, at the
            // root, does the default handling run.
            if (!mDView.goBack()) 
                super.onBackPressed();
        } else super.onBackPressed();
    }
    
    protected void onDestroy() {
    	// Pairs with startObserving in onCreate.
    	if (mAppObserver != null)
    		mAppObserver.stopObserving();
    	super.onDestroy();
    }
    
    protected void onPause() {
    	// Dashboard data is saved on every pause, before the superclass call.
    	if (mAppObserver != null)
    		mAppObserver.saveDashboardData();
    	
    	super.onPause();
    	// CoreUtils.inApp gets false on pause and true on resume, so the two calls pair up over
    	// the activity's visible life.
    	CoreUtils.inApp(this, false);
    }

    protected void onResume() {
    	super.onResume();
    	CoreUtils.inApp(this, true);
    }

    /**
     * A null node, or no AppsView yet, just swaps the dashboard back in without adding anything.
     */
    protected void showWorkspace(CellNode addedNode) {
        if (mView != null && addedNode != null)
            mDView.createShortcut((AppNode)addedNode);
        viewFlipper.removeView(mView);
        viewFlipper.addView(mDView);
    }
}
