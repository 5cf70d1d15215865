package com.valnozo.lib;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reverse geocodes locations on worker threads and reports results to registered listeners.
 */
public class AddressDetector {
    private static final String TAG = "AddressDetector";
    
    static String locationAddressString = "No address found";

    private Context mContext;
    private Geocoder geocoder;  
    public Address address = null;
    /**
     * Static, so shared by all instances. The newest record is first, and access is guarded by
     * synchronizing on the list itself.
     */
    static private ArrayList<AddressRecord> addressCache = new ArrayList<AddressRecord>();

    private ArrayList<OnAddressFoundListener> mOnAddressFoundListeners;
    
    private AtomicBoolean findLocationAccessed = new AtomicBoolean(false);
    /**
     * Scratch list, only used while holding the listener lock.
     */
    private ArrayList<OnAddressFoundListener> deleteList = new ArrayList<OnAddressFoundListener>();

    
    /**
     * This callback interface used to react to address found event.
     */
    public interface OnAddressFoundListener {
        
        /**
         * Callback interface executed when some address found.
         * 
         * @param detector
         *            an instance of AddressDetector which fired event
         * @return <b>true</b> to continue listening to AddressDetector events<br>
         *         <b>false</b> to stop listening
         */
        public boolean onAddressFound(AddressDetector detector, int id, List<Address> adr);
    }
    
    
    public static class AddressRecord {
        public Location loc = null;
        public List<Address> address = null;
        
        public AddressRecord(Location l, List<Address> a) {
            loc = l;
            address = a;
        }
    }
    
    public AddressDetector(Context context) {
        mContext = context;
        geocoder = new Geocoder(mContext, Locale.getDefault()); 
    }
    
    
    
    /**
     * Dispatches address found event for all registered listeners.
     * Listeners that return <b>false</b> are removed.
     * 
     * @param id
     *            id of the request
     * @param adr
     *            addresses found
     * @return always <b>true</b>
     */
    public boolean dispatchOnAddressFoundEvent(int id, List<Address> adr) {
        // notify listeners
        if (mOnAddressFoundListeners != null) {
            // Listeners to drop are collected first and removed after the loop. Removing inside
            // the index loop would shift positions and skip entries.
            synchronized (mOnAddressFoundListeners) {
                int cnt = mOnAddressFoundListeners.size();
                deleteList.clear();

                for (int i = 0; i < cnt; i++) {
                    OnAddressFoundListener alst = mOnAddressFoundListeners.get(i);
                    // A null entry counts as wanting to keep listening, so it is never removed
                    // here.
                    boolean res = true;

                    if (alst != null)
                        res = alst.onAddressFound(this, id, adr);
                    
                    if (!res)
                        deleteList.add(alst);
                }

                // removeOnAddressFoundListener locks the same list again; Java monitors are
                // reentrant, so this thread does not block itself.
                for (OnAddressFoundListener l : deleteList)
                    removeOnAddressFoundListener(l);

                deleteList.clear();
            } 
        }
        return true;
    }
    
    
    /**
     * Requests location address on another thread.
     * If allowed, a cached address close to the location is used,
     * otherwise the geocoder result is cached and reported to the listeners.
     */
    public void findLocationAddress(final Location loc, final int reqId, final boolean useCache) {
        // Each call starts its own new thread.
        Thread thr = new Thread(new Runnable(){
            
            public Handler uiCallback;
            
            @Override
            public void run() {
                // The handler binds to this thread's looper, so Looper.prepare must run before the
                // handler is created.
                Looper.prepare();
                uiCallback = new Handler(){

                    /*
                     * reports addresses delivered through the handler
                     * */
                    public void handleMessage(Message answerMsg) {
                        List<Address> adr = (List<Address>) answerMsg.obj;
                        // check if address is found
                        if (adr != null && adr.size() > 0) {
                            Log.d(TAG, "Address found");
                        }

                        dispatchOnAddressFoundEvent(answerMsg.what, adr);
                        getLooper().quit();
                    }
                };

                boolean found = false;
                List<Address> addresses = null;
                
                // check cache for adresses
                if (useCache) {
                    // Records are scanned newest first, and the first one within 10 metres is
                    // used.
                    synchronized (addressCache) {
                        if (addressCache.size() > 0) {
                            for (AddressRecord r : addressCache) {
                                float dist = loc.distanceTo(r.loc);
                                if (dist < 10) {
                                    // The message's what carries the request id and obj carries
                                    // the address list.
                                    uiCallback.sendMessage(Message.obtain(uiCallback, reqId, r.address));
                                    found = true;
                                    Log.d(TAG, "Address found in cache");
                                    break;
                                }
                            }
                        }
                    }
                }
                
                if (found) {
                    Looper.loop();
                }

                if (!found) {
                    // got coordinates
                    double latitude = loc.getLatitude();
                    double longitude = loc.getLongitude();

                    try {
                        Log.d(TAG, "begin address lookup");
                        // Blocking network lookup that may throw IOException. At most one result
                        // is requested.
                        addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        Log.d(TAG, "address found");
                        synchronized (addressCache) {
                            // If more than 15 records exist, index 15 is dropped before inserting
                            // at 0. For example, 16 records become 15 and then 16 again, so the
                            // cache never exceeds 16.
                            if (addressCache.size() > 15) {
                                addressCache.remove(15);
                            }

                            Log.d(TAG, "address added to cache");

                            // The result is cached even if null or empty, so later nearby lookups
                            // reuse it.
                            addressCache.add(0, new AddressRecord(loc,
                                    addresses));
                        }

                        // Geocoder results reach listeners directly on this worker thread.
                        dispatchOnAddressFoundEvent(reqId, addresses);
                    } catch (IOException e) {
                        // On IOException nothing is cached, and listeners get a null address list
                        // for this request.
                        e.printStackTrace();
                        dispatchOnAddressFoundEvent(reqId, null);
                    }
                }
            }
        });
        
        thr.start();
    }

    
    public String getLocationAddressString() {
        return locationAddressString;
    }
    
    /**
     * Removes OnAddressFoundListener to this instance
     * 
     * @param listener
     *            OnAddressFoundListener to remove
     */
    public void removeOnAddressFoundListener(OnAddressFoundListener listener) {
        try {
            if (mOnAddressFoundListeners != null) {
                synchronized (mOnAddressFoundListeners) {
                    mOnAddressFoundListeners.remove(listener);
                }
            }
        } catch (UnsupportedOperationException e) {
            Log.v(TAG, "removing listener exception");
        }
    }

    /**
     * Adds OnAddressFoundListener to this instance
     * 
     * @param listener
     *            OnAddressFoundListener to add
     */
    public void setOnAddressFoundListener(OnAddressFoundListener listener) {
        // The list is created lazily. Adding the same listener twice stores it twice, so it is
        // called twice.
        if (mOnAddressFoundListeners == null) {
            mOnAddressFoundListeners = new ArrayList<OnAddressFoundListener>();
        }
        if (mOnAddressFoundListeners != null) {
            synchronized (mOnAddressFoundListeners) {
                mOnAddressFoundListeners.add(listener);
            }
        }
    }
}
