/*
 * Turns a Location into an address on an AsyncTask worker thread, and shares results through a
 * static cache list used by every task. A request either reuses or joins an entry within 10
 * metres, or adds a new entry at the front. The Geocoder is then asked up to three times, and each
 * request waiting on the entry gets the same answer through its listener. The context field must
 * be set before execute, and all cache access locks the list itself.
 */
package com.valnozo.lib;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddressLookupTask extends AsyncTask<LookupRequest, Void, List<Address>> {
	
	private static final String TAG = "AddressLookupTask";
	
	private static final int MAX_CACHE_SIZE = 15;
	
	public interface LookupListener {
		public void onAddressResult(AddressLookupTask task, int token, int status, int count, List<Address> addresses, String message);
	}
	
	public static class CacheEntry {
		public Location location = null;
		public List<Address> addresses = null;
		public boolean complete = false;
		/**
		 * Requests still waiting for this entry. The list is cleared after they are notified, so
		 * an empty list marks an entry that may be pruned.
		 */
		public List<LookupRequest> requests = null;
		
		public CacheEntry(Location loc, LookupRequest request) {
			location = loc;
			requests = new ArrayList<LookupRequest>();
			requests.add(request);
		}
	}
	private static ArrayList<CacheEntry> addressCache = new ArrayList<AddressLookupTask.CacheEntry>();
	
	
	public static final int STATE_NON_ACTIVE = 0;
	public static final int STATE_IN_PROGRESS = 1;
	public static final int STATE_FINISHED = 2;
	public static final int STATE_FAILED = 2;
	
	public int state = STATE_NON_ACTIVE;
	public Context context;
	private int nCount = 0;
	
	public int getCount() {
		return nCount;
	}

	public int getState() {
		return state;
	}
	
	/**
	 * Notifies each waiting request with STATE_FAILED and the exception message. It then removes
	 * the entry under the cache lock, so a later request near that spot starts over.
	 */
	private void failReport(CacheEntry entry, Exception e) {
		String msg = e.getMessage();
		try {
			for (LookupRequest req : entry.requests) {
				req.listener.onAddressResult(this, req.token, STATE_FAILED, nCount, null, msg);
			}
		}
		catch(Exception ex) {
			// listener failures are ignored, the entry is dropped anyway
		}
		finally {
			synchronized (AddressLookupTask.addressCache) {
				AddressLookupTask.addressCache.remove(entry);
			}
		}
	}

	@Override
	protected List<Address> doInBackground(LookupRequest... params) {
		// Only the first request is used, and without a location nothing is looked up.
		if (params[0] == null || params[0].location == null) return null;
			
		state = STATE_IN_PROGRESS;		
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		List<Address> addresses = null;
		CacheEntry entry = null;
		synchronized (AddressLookupTask.addressCache) {
			boolean bFound = false;
			
			// drop earlier requests of the same listener
			if (AddressLookupTask.addressCache.size() > 0) {
				// Matches listeners by identity. Breaking right after the removal keeps the loop
				// off the list it just changed, so each entry loses at most one request.
				for (CacheEntry e : AddressLookupTask.addressCache) {
					for (LookupRequest r : e.requests) {
						if (r.listener == params[0].listener) {
							e.requests.remove(r);
							break;
						}
					}
				}
				for (CacheEntry e : AddressLookupTask.addressCache) {
					if (params[0].location.distanceTo(e.location) < 10) {
						if (e.complete) {
							state = STATE_FINISHED;
							// A completed entry is answered at once from the cache, on this worker
							// thread, with a count of 0 since no attempt was made.
							params[0].listener.onAddressResult(AddressLookupTask.this, params[0].token, state, 0, e.addresses, null);
							return e.addresses;
						}
						else {
							e.requests.add(params[0]);
							entry = e;
							bFound = true;
						}
					}
				}
			}
			
			if (!bFound) {
				if (AddressLookupTask.addressCache.size() >= MAX_CACHE_SIZE) {
					// Walks backwards so removing an index does not shift entries not yet visited.
					for (int i = AddressLookupTask.addressCache.size(); i > 0 ; i--) {
						CacheEntry e = AddressLookupTask.addressCache.get(i-1);
						if ((e.requests == null || e.requests.size() == 0) && e.complete)
							AddressLookupTask.addressCache.remove(i-1);
					}
				}
				AddressLookupTask.addressCache.add(0, new CacheEntry(params[0].location, params[0]));
				entry = AddressLookupTask.addressCache.get(0);
			}
		}
		
        double latitude = params[0].location.getLatitude();
        double longitude = params[0].location.getLongitude();
        boolean received = false;
        // Try to obtain the address up to 3 times,
        // waiting a second after each empty answer
        try {
        	// The task's own monitor is held because wait requires it; the one-second wait follows
        	// only an empty answer.
        	synchronized (this) {
        		nCount = 0;
				while (true) {
					if (isCancelled()) {
						state = STATE_FINISHED;
						return null;
					}
					addresses = geocoder.getFromLocation(latitude, longitude, 1);
					if (addresses == null || addresses.size() == 0) {
						wait(1000);
		        	}
					nCount++;
					received = addresses != null && addresses.size() != 0;
		            // Example: empty, empty, then an address gives count 3 and that address. Three
		            // empty answers also end the loop with count 3 and an empty or null list.
		            if (received || nCount >= 3) {
		            	state = STATE_FINISHED;
		            	try {
		            		entry.complete = true;
		            		entry.addresses = addresses;
		            		for (LookupRequest r : entry.requests) {
		            			r.listener.onAddressResult(AddressLookupTask.this, r.token, state, nCount, addresses, null);
		            		}
		            		synchronized (AddressLookupTask.addressCache) {
		            			entry.requests.clear();
		            		}
		            	}catch (Exception e) { failReport(entry, e); }
		            	return addresses;
		            }
				}
			}
		} catch (IOException e) { failReport(entry, e); }
		catch (InterruptedException e) { failReport(entry, e); }
		catch (Exception e) { failReport(entry, e); }

        return addresses;
	}

}
