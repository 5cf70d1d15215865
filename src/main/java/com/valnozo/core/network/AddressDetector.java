/*
 * Looks up addresses with the platform Geocoder on a background thread and hands each result to
 * one listener through a Handler. Every lookup sends a Message whose what is the caller's nMsg and
 * whose obj is the address list, or null on failure. handleMessage unpacks that Message and calls
 * dispatchOnAddressFoundEvent. Coordinate lookups run one at a time behind an AtomicBoolean, while
 * name lookups have no such limit. Set the listener before starting a lookup, because a result
 * that arrives with no listener is discarded.
 */
package com.valnozo.core.network;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddressDetector {
	private Context mContext;
	private Geocoder geocoder;
	private static final String TAG = "AddressDetector";
	
	public Address address = null;
	static String locationAddressString = "No address found";
	
	public AddressDetector(Context parent) {
		mContext = parent;
		geocoder = new Geocoder(mContext, Locale.getDefault());
	}
	
	public interface OnAddressFoundListener {
        public boolean onAddressFound(AddressDetector sender, int nMsg, List<Address> address);
    }
	
	private OnAddressFoundListener mOnAddressFoundListener;
	
	/**
	 * A Handler built without a Looper argument binds to the thread that constructs this object,
	 * so listener calls run on that thread rather than on the lookup thread.
	 */
	private Handler uiCallback = new Handler () {
		public void handleMessage(Message msg) {
			List<Address> addresses = (List<Address>)msg.obj;
			if (addresses != null && addresses.size() > 0 ) {
				Log.d (TAG, "Address found");
			}
			dispatchOnAddressFoundEvent(msg.what, addresses);			
		} 
	};
	
	/**
	 * Returns the listener's answer, or true when no listener is set.
	 */
	public boolean dispatchOnAddressFoundEvent(int nMsg, List<Address> address) {
		if (mOnAddressFoundListener != null) {
			return mOnAddressFoundListener.onAddressFound(this, nMsg, address);
		}

		return true;
	}
	
	/**
	 * Each call starts a new thread and does not limit concurrent calls. On IOException a message
	 * with a null list is sent, so the listener is still notified.
	 */
	public void findFromLocationName(final String locationName, final int maxAddresses, final int nMsg) {
		new Thread() {
			@Override
			public void run() {
	 
				try {
					Log.d (TAG, "begin address lookup");
	 
					List<Address> addresses = geocoder.getFromLocationName(
						locationName, maxAddresses);
	 
					uiCallback.sendMessage(Message.obtain(uiCallback, nMsg, addresses));
				}
				catch (IOException e)
				{
					e.printStackTrace();
					uiCallback.sendMessage(Message.obtain(uiCallback, nMsg, null));
				}
			}
		}.start();
	}

	private AtomicBoolean findLocationAccessed = new AtomicBoolean(false);
	public void findLocationAddress(final Location location, final int nMsg) {
		// getAndSet swaps the flag atomically and returns its old value, so only the caller that
		// changes it from false to true starts a thread. A call made while a lookup is running
		// returns at once and never notifies the listener.
		if (findLocationAccessed.getAndSet(true) == true) { 
			return;  // one thread at a time!
		}
		new Thread() {
			@Override
			public void run() {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
	 
				try {
					Log.d (TAG, "begin address lookup");
					
					// At most one address is requested for the coordinates.
					List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);				

					uiCallback.sendMessage(Message.obtain(uiCallback, nMsg, addresses));
				}
				catch (Exception e) {
					uiCallback.sendMessage(Message.obtain(uiCallback, nMsg, null));
				} finally {
					// Cleared in finally, so a failed lookup still lets the next request start.
					// On any exception the listener is called with a null list.
					findLocationAccessed.set(false);
				}
			}
		}.start();				
	}
	
	public String getLocationAddressString() {
		return locationAddressString;
	}

	public void setOnAddressFoundListener (OnAddressFoundListener listener) {
		mOnAddressFoundListener = listener;
	}
	
	
}
