/*
 * FrameLayout around a ListView whose rows come from ParkingListAdapter. setParkingInfo installs
 * the POI list and creates the adapter on first use; if a selection was already set, it highlights
 * that POI and scrolls to it. A row click toggles the selection and tells SelectionListeners,
 * while setSelectedPoi changes the highlight without notifying. Location updates go to the
 * adapter, which re-sorts the same list this class indexes. getVisibleItems maps each on-screen
 * row to its POI and screen point. The lock serialises list replacement against clicks and
 * visible-row reads.
 */
package com.valnozo.core.parking;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valnozo.toolcore.collections.ListenerList;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.poi.IPoi;

import java.util.ArrayList;
import java.util.List;

public class PoiList extends FrameLayout implements AdapterView.OnItemClickListener {

    public interface SelectionListener {
        void onItemSelected(int index, long hash);

        void onSelectionCleared();
    }

    /**
     * x is the row's left edge on screen and y its vertical center.
     */
    public class VisibleItem {
        public  final IPoi poi;
        public final int x;
        public final int y;

        public VisibleItem(IPoi poi, int x, int y) {
            this.poi = poi;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Notified only from row clicks, never from setSelectedPoi.
     */
    ListenerList<SelectionListener> listeners;

    private void notifyItemSelected(final int index, final long hash) {
        listeners.fireEvent(new ListenerList.FireHandler<SelectionListener>() {
            @Override
            public void fireEvent(SelectionListener listener) {
                listener.onItemSelected(index, hash);
            }
        });
    }

    private void notifySelectionCleared() {
        listeners.fireEvent(new ListenerList.FireHandler<SelectionListener>() {
            @Override
            public void fireEvent(SelectionListener listener) {
                listener.onSelectionCleared();
            }
        });
    }


    /**
     * Static, so every instance shares and overwrites the same location.
     */
    private static GpsLocation sharedLocation = new GpsLocation("");
    /**
     * This is the same list object the adapter sorts, so positions here match the rows shown.
     */
    private volatile List<IPoi> poiList;
    private ListView listView;
    private Context context;

    private ArrayList<VisibleItem> visibleItems = new ArrayList<VisibleItem>();
    private int[] screenPosition = new int[2];
    private final Object lock = new Object();
    /**
     * 0 means no selection.
     */
    private long selectedHash = 0;

    protected PoiList(Context context) {
        super(context);
        this.context = context;
    }

    public void updateLocation(Location location) {
        sharedLocation.set(location);
        ParkingListAdapter adapter = (ParkingListAdapter) listView.getAdapter();
        if (adapter != null) {
            adapter.updateLocation(location);
        }
    }

    public void setSelectedPoi(IPoi poi) {
        if (poi == null){
            selectedHash = 0;
        } else{
            selectedHash = poi.getHash();
        }

        ParkingListAdapter adapter = (ParkingListAdapter) listView.getAdapter();
        if (adapter != null){
            adapter.setSelectedHash(selectedHash);
        }
    }

    public long getSelectedHash(){
        return selectedHash;
    }

    /**
     * Returns one reused list that is cleared and refilled on every call, so callers must not keep
     * it across calls.
     */
    public List<VisibleItem> getVisibleItems() {
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();
        visibleItems.clear();

        synchronized (lock) {
            for (int i = firstVisible; i <= lastVisible; i++) {
                IPoi parkingLot = poiList.get(i);
                // child views are indexed from the first visible position
                View view = listView.getChildAt(i - firstVisible);
                if (view == null) {
                    continue;
                }
                view.getLocationOnScreen(screenPosition);
                int height = view.getHeight();

                // For example, a row whose top is at screen y 400 with height 80 is reported at y
                // 440.
                visibleItems.add(new VisibleItem(parkingLot, screenPosition[0], screenPosition[1] + height / 2));
            }
        }
        return visibleItems;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        synchronized (lock) {
            // Positions past the end of the list are ignored.
            if (position < poiList.size()) {
                IPoi poi = poiList.get(position);

                // Clicking the selected row again clears the selection. Clicking any other row
                // selects that row.
                if (poi.getHash() == selectedHash) {
                    selectedHash = 0;
                    notifySelectionCleared();
                } else{
                    selectedHash = poi.getHash();
                    notifyItemSelected(position, poi.getHash());
                }

                ParkingListAdapter adapter = (ParkingListAdapter) listView.getAdapter();
                if (adapter != null) {
                    adapter.setSelectedHash(selectedHash);
                }
            }
        }
    }

    public void setParkingInfo(List<IPoi> pois) {

        // A null list is ignored and the previous list stays shown.
        if (pois == null) return;

        boolean isFirst = false;

        ParkingListAdapter adapter = (ParkingListAdapter) listView.getAdapter();
        if (adapter == null) {
            adapter = new ParkingListAdapter(context);
            listView.setAdapter(adapter);
            // isFirst is set only when the adapter is created here while a selection already
            // exists. That lets a selection set before the data arrives be highlighted and
            // scrolled to.
            if (selectedHash != 0) {
                isFirst = true;
            }
        }

        // save attached list
        synchronized (lock) {
            poiList = pois;
            adapter.setPois(pois);

            // set selection
            if (isFirst) {
                adapter.setSelectedHash(selectedHash);
                int index = 0;
                // Linear search by hash. If no POI matches, index ends equal to the list size.
                for (IPoi poi : poiList) {
                    if (poi.getHash() == selectedHash) {
                        break;
                    }
                    ++index;
                }
                listView.setSelection(index);
            }
        }
    }
}
