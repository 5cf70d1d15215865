/*
 * Caches a process-wide list of trips read from TripDBHelper, filtered by profile id and an end
 * time, and serves it by index through IPersistentStore: per-trip delete and export flags plus a
 * single selected trip. init must run first, because it creates the database helper that
 * refreshTrips and refreshData query. refreshTrips stores the filter and reuses the cached list
 * when the filter is unchanged, while refreshData reloads with the last stored filter. All state
 * is static and shared by the one instance returned by get(), with the list and filter fields
 * guarded by mtx.
 */
package com.valnozo.core.tracks.trip;

import android.content.Context;

import com.valnozo.core.content.IPersistentStore;
import com.valnozo.lib.DoubleFilter;
import com.valnozo.lib.storage.FileHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TripStore implements IPersistentStore {
	private static final String TAG = "TripStore";
	
	public static final int 	SORT_DATE_ASCEND	= 0;
	public static final int 	SORT_DATE_DESCEND	= 1;

	private static final long 	MAX_TIME			= -1;

	private static String packageName;
	private static String dbDirName;


	private static Context mContext;

	private static TripDBHelper db;

	/**
	 * Only stored and returned here; it is read and written without taking the lock.
	 */
	protected static int currentSort = SORT_DATE_DESCEND;	// sort direction for trips
	/**
	 * -1 means no trip is selected; setSelectionIndex keeps this index in step with the selected
	 * flag on the trip it points to.
	 */
	private static int selection = -1;						// selected trip

	/**
	 * Guards mTrips and the filter fields, so a reload and a flag access never interleave.
	 */
	private static final Object mtx = new Object();
	/**
	 * -1 means no lower time bound, which makes refreshTripsList use the two-argument query.
	 */
	private static long currTimeFrom 	= -1; // filter parameters for trip list
	private static long currTimeTo;
	private static long currProfileId 	= -1;

	private static List<DbTrip> mTrips;

	private static final DbTrip 	mCurrentTrip = new DbTrip();

	private static double minTripDistance = 10.0;

	private static final DoubleFilter elevations 	= new DoubleFilter(25);
	private static final DoubleFilter distances 		= new DoubleFilter(25);
	private static final DoubleFilter grade 		= new DoubleFilter(5);

	private static final AtomicBoolean isTripInProcess = new AtomicBoolean(false);

	private static final TripStore mThis = new TripStore();

	private TripStore() {}

	public static TripStore get() {
		return mThis;
	}


	public static int getCurrentSort() {
		return currentSort;
	}

	
	/**
	 * Returns false when no list is loaded or the index is at or past the end.
	 */
	private static boolean getDeleteFlag(int index) {
		if (mTrips == null)
			return false;
		synchronized (mtx) {
			if (mTrips.size() <= index) {
				return false;
			}
			return mTrips.get(index).deleted;
		}
	}

	private static boolean getExportFlag(int index) {
		if (mTrips == null)
			return false;
		synchronized (mtx) {
			if (mTrips.size() <= index) {
				return false;
			}
			return mTrips.get(index).exporting;
		}
	}

	private static int getSelectionIndex() {
		return selection;
	}

	/**
	 * Returns null when no list is loaded, the index is negative, or it is past the end.
	 */
	static DbTrip getTrip(final int num) {
		if (mTrips == null) return null;
		if (num < 0) return null;
		DbTrip res;
		synchronized (mTrips) {
			if (mTrips.size() <= num)
				res = null;
			else
				res = mTrips.get(num);
		}
		return res;
	}

	public static int getTripsNum() {
		return (mTrips != null) ? mTrips.size(): 0;
	}

	/**
	 * The first call stores the context and creates the database helper, package name and database
	 * directory; later calls keep them. Every call still resets the current trip and, if asked,
	 * clears the database. Locking on the class means concurrent first calls create only one
	 * helper.
	 */
	public static void init(Context context, boolean clearAll) {
		
		synchronized (TripStore.class) {
			if (mContext == null) {
				mContext = context;
				db = new TripDBHelper(mContext);

				packageName = mContext.getPackageName();

				dbDirName = FileHelper.getDbDirName(mContext);
			}

			mCurrentTrip.reset();

			if (clearAll) {
				db.clearAll();
			}
		}
	}

	private static long makeTime(int hours, int minutes, int seconds) {
		return seconds*1000 + minutes*60*1000 + hours*60*60*1000;
	}

	/**
	 * Example: two calls in a row with profile 3 and the same timeTo return the cached size on the
	 * second call without a query. This holds only while no lower bound is stored, which this
	 * method itself always clears to -1.
	 */
	public static int refreshTrips(long profileId, long timeTo) {

		synchronized(mtx) {
			if (-1 == currTimeFrom && timeTo == currTimeTo && profileId == currProfileId && mTrips != null)
				return mTrips.size();
			mTrips = db.getTrips(profileId, timeTo);
			currProfileId 	= profileId; currTimeTo 	= timeTo; currTimeFrom 	= -1;
			return mTrips.size();
		}
	}

	/**
	 * Reloads using the last stored filter; before any refreshTrips the profile id is still -1.
	 */
	private static void refreshTripsList() {

		synchronized(mtx) {
			if (currTimeFrom == -1)
				mTrips = db.getTrips(currProfileId, currTimeTo);
			else
				mTrips = db.getTrips(currProfileId, currTimeFrom, currTimeTo);
		}
	}

	public static void setCurrentSort(final int cSort) {
		currentSort = cSort;
	}


	private static void setDeleteFlag(int index, boolean flag) {
		if (mTrips == null) return;
		synchronized (mtx) {
			if (mTrips.size() > index) {
				mTrips.get(index).deleted = flag;
			}
		}
	}

	private static void setExportFlag(int index, boolean flag) {
		if (mTrips == null) return;
		synchronized (mtx) {
			if (mTrips.size() > index) {
				mTrips.get(index).exporting = flag;
			}
		}
	}

	// установка выбранного трэка по индексу
	private static void setSelectionIndex(int index) {
		if (mTrips == null) return;
		synchronized (mtx) {
			// очищаем предыдущий выбранный трэк
			if (selection >= 0 && mTrips.size() > selection)
				mTrips.get(selection).setSelected(false);

			// Reset before the range check, so an out-of-range index clears the selection instead
			// of keeping the old one.
			selection = -1;
			if (index < 0 || mTrips.size() <= index) {
				return;
			}

			selection = index;
			mTrips.get(index).setSelected(true);
		}
	}


	
	@Override
	public String getItemJson(long identifier) {
		return null;
	}

	@Override
	public boolean getItemProperty(int index, int property) {
		// Any property other than delete or export reads as false.
		switch (property) {
		case GENPROPERTY_DELETE:return getDeleteFlag(index);
		case GENPROPERTY_EXPORT:return getExportFlag(index);
		}
		return false;
	}

	@Override
	public long getItemsDataSize() {
		return getTripsNum();
	}

	@Override
	public int getItemsNumber() {
		return getTripsNum();
	}

	@Override
	public int getSelection() {
		return getSelectionIndex();
	}

	@Override
	public void refreshData(Context context) {
		refreshTripsList();
	}

	@Override
	public void setItemProperty(int index, int property, boolean flag) {
		switch (property) {
		case GENPROPERTY_DELETE: setDeleteFlag(index, flag);break;
		case GENPROPERTY_EXPORT: setExportFlag(index, flag);break;
		}
	}

	@Override
	public int setSelection(int newSelection) {
		int res = getSelectionIndex();
		setSelectionIndex(newSelection);
		return res;
	}
}
