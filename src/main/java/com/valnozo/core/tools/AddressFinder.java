/*
 * Turns GPS fixes into reverse-geocoded address text for an AddressView or for registered
 * listeners. updateLocation adds up the distance moved, and updateMode picks a mode from the speed
 * and decides when to start a lookup. startLookup runs the Geocoder on a worker thread, with at
 * most one lookup at a time, and posts a Message whose what value selects the text format. The
 * handler builds the text and either sets it on the view or hands it to the listeners. The view is
 * shared between these threads under viewLock, and the location and speed events arrive only after
 * setTracking(false) registers with EventBus.
 */
package com.valnozo.core.tools;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.location.MaxSpeedEvent;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.AddressView;
import com.valnozo.core.views.MainInfoView;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.SensorTool;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.config.ThemeConfig;
import com.valnozo.toolcore.location.GpsLocation;
import app.location.model.LocationPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddressFinder extends SensorTool implements ControlView.ActionListener {
	
	/**
	 * Both permission sets go to the component registry in registerPermissions.
	 */
	private static final String[] REQUIRED_PERMISSIONS = { 
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, 
			Manifest.permission.INTERNET 
			
	};
	private static final String[] REQUESTED_PERMISSIONS = { 
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, 
			Manifest.permission.INTERNET 
	};
	
    /**
     * Receives the formatted text and the message's arg2 as source; notifyListeners ignores the
     * returned value.
     */
    public interface AddressListener {
        public boolean onAddressUpdate(String address, int source);
    }
	
	/**
	 * notifyListeners treats a null list as empty and skips null entries.
	 */
	private ArrayList<AddressListener> listeners;

	Context context = null;
	/**
	 * reload replaces this and notFoundText with localized resource strings.
	 */
	private String geocoderErrorText = "Geocoder not respond";
	private String notFoundText = "Address not Found";
	/**
	 * Current mode, 0, 1 or 2, from chooseDistanceMode; it is also passed as the message's what,
	 * so faster modes show shorter text: 0 all lines, 1 the first line, 2 the locality.
	 */
	private int distanceMode = 0;
	
	/**
	 * Cache of the last result shown in the view, so that attachView can restore it on a newly
	 * attached view.
	 */
	private String lastAddressText = null;
	private boolean lastAddressIsError = false;

	private boolean nightMode = false;
	AddressView view = null;
	private Object viewLock = new Object();

	private String addressText = "Address not found";

	/**
	 * Starts at 3000; after each moving fix it holds that fix's accuracy, so updateMode compares
	 * the new fix against the previous one.
	 */
	private float maxAccuracy = 3e3f;
	/**
	 * Metres added up since the last triggered lookup; updateMode resets it to 0 whenever it
	 * triggers one.
	 */
	private float distanceTravelled = 0;
	private long lastFixTime = 0;
	private Location lastLocation = null;
	/**
	 * When true, mode 0 looks up again after 50 m even if the accuracy got worse.
	 */
	private boolean alwaysRefresh = true;
	/**
	 * 0 looks up automatically by distance, 1 leaves lookups to the refresh action, 2 only passes
	 * locations to the view; onAction cycles through the three.
	 */
	private int viewMode = 0;
	private boolean trackingEnabled = true;
	private float speed = 0;

	
	/**
	 * The cast in registerPermissions requires the application context to be a
	 * SpeedometerApplication.
	 */
	public AddressFinder(Context context) {
		super(context);
		this.context = context;
		geocoder = new Geocoder(this.context, Locale.getDefault());
		needsSensors = false;
		registerPermissions(context);
	}
	
    private boolean notifyListeners(String addr, int source) {
        if (listeners != null) {
        	int count = listeners.size();
        	for (int i = 0; i < count; ++i) {
        		AddressListener listener = listeners.get(i);
        		if (listener != null)
            		listener.onAddressUpdate(addr, source);
        	}
        }
        return true;
    }
	
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * this object. Protocol: what 0, 1 or 2 carries a List<Address>; what 4 carries the
	 * IOException text; arg1 0 targets the view, other values the listeners; arg2 is the source
	 * passed to the listeners.
	 */
	private Handler handler = new Handler() {
		// Returns true, meaning error, when the address has no locality.
		private boolean appendLocality(Address address, StringBuilder add)
		{
			boolean rc = true;
			if (address.getLocality() != null) {
				add.append(address.getLocality()); 
				add.append("\n");
				rc = false;
			}
			
			return rc;
		}
	
		// The first line ends with a newline and later lines with ", ", so "12 Main St" and
		// "Springfield" give "12 Main St\nSpringfield, ". Returns true only when
		// getMaxAddressLineIndex is -1, so that the loop never runs.
		private boolean appendLines(Address address, StringBuilder add)
		{
			boolean rc = true;
			int lineCount = address.getMaxAddressLineIndex();
			for (int i = 0; i <= lineCount; ++i) {
				if (address.getAddressLine(i) != null && i < 1) {
					add.append(address.getAddressLine(i)); 
					add.append("\n");
				}
				else if (address.getAddressLine(i) != null) {
					add.append(address.getAddressLine(i)); 
					add.append(", ");
				}
				rc = false;
			}
			
			return rc;
		}
		
		private boolean appendFirstLine(Address address, StringBuilder add)
		{
			boolean rc = false;
			String firstLine = address.getAddressLine(0);
			if (firstLine == null)
				return true;
			for (int i = firstLine.length()-1; i >= 0; --i) {
				if (firstLine.charAt(i) == ' ' && i < firstLine.length()-1) {
					int d =  Character.digit(firstLine.charAt(i+1), 10);
					if (d != -1) {
						add.append(firstLine, 0, i);
						add.append("\n");
					}
					else {
						add.append(firstLine);
						add.append("\n");
					}
					rc = true;
					break;
				}
			}
			if (!rc) {
				add.append(firstLine);
				add.append("\n");
			}

			int lineCount = address.getMaxAddressLineIndex();
			for (int i = 1; i <= lineCount; ++i) {
				String line = address.getAddressLine(i); 
				if (line != null) {
					add.append(line); 
					add.append(", ");
				}
			}
			
			return false;
		}
		
		// Cuts at position and then backs up to the last letter or digit. For "Springfield,
		// Germany" the cut at 13 leaves "Springfield, ", and this becomes "Springfield\n". If no
		// letter or digit is found, the text stays cut at position.
		private void trimTrailing(StringBuilder builder, int position) {
			builder.setLength(position);
			for (int i = position; i > 0; --i) {
				if ( Character.isLetterOrDigit(builder.charAt(i-1)) ) {
					builder.setLength(i);
					builder.append("\n");
					break;
				}
			}
		}
	
		@Override
		public void handleMessage(Message msg) {
			List<Address> addresses = (msg.what != 4) ? (List<Address>) msg.obj : null;
			boolean error = true;
			// A null or empty result, or what 4, takes the else branch, and error stays true.
			if (addresses != null && addresses.size() > 0 && msg.what != 4) {
				Address address = addresses.get(0);
				StringBuilder add = new StringBuilder();
				boolean errMsg = true;
				
				// format address string
				switch(msg.what) {
					case 0: // append all lines
						errMsg = appendLines(address, add);
						break;
						
					case 1: // append first line if presented
						errMsg = appendFirstLine(address, add);
						break;
						
					case 2: // show locality only
						errMsg = appendLocality(address, add);
						break;
				}
				
				// remove country name
				String countryName = address.getCountryName();
				// Cuts at the first match of the country name, or of the literal "USA", and the
				// country name is then added once at the end.
				if (countryName != null && countryName.length() > 0) {
					// remove any country name that not on the end of address
					// cause it is usually duplicate
					String test = add.toString();
					int pos = test.indexOf(countryName);
					if (pos != -1) {
						trimTrailing(add, pos);
					}
					else {
						int posAdd = test.indexOf("USA");
						if (posAdd != -1)
							trimTrailing(add, posAdd);
					}
				}
				if (countryName != null)
					add.append(countryName);
				
				addressText = add.toString();
				if (addressText == null) {
					addressText = notFoundText;
				}
				else {
					// The flag returned by the chosen formatter decides whether the view shows the
					// text as an error.
					error = errMsg;
				}
			}
			else {
				// The IOException text is shown with a prefix; every other failure shows
				// geocoderErrorText.
				if (msg.what == 4 && msg.obj != null) {
					addressText = "Google Geocoding:\n" + (String)msg.obj; 
				}
				else
					addressText = geocoderErrorText;
			}
			
			// arg1 == 0: show the address in the view, otherwise pass it to the listeners
			if (msg.arg1 == 0) {
				// Only results meant for the view are cached for attachView.
				lastAddressText = addressText;
				lastAddressIsError = error;
				synchronized (viewLock) {
					if (view != null)
						view.setAddress(addressText, error);
				}
			}
			else {
				// The listeners are skipped while ThemeConfig.debug is set.
				if (!ThemeConfig.debug)
					notifyListeners(addressText, msg.arg2);
			}
			
		}
	};
	
	/**
	 * getAndSet lets only one lookup thread run; a request made while one runs is dropped, not
	 * queued.
	 */
	private AtomicBoolean lookupRunning = new AtomicBoolean(false);
	private final Geocoder geocoder;

	/**
	 * Does nothing when the location is null or no network is available.
	 */
	private void startLookup(final Location location, final int what, final int arg1, final int arg2) {

		if (location == null)
			return;

		if (UtilityHelpers.isNetworkAvailable(context)) {
			if (lookupRunning.getAndSet(true))
				return;
			try {
				new Thread() {
					@Override
					public synchronized void run() {
						synchronized(viewLock) {
							if (view != null)
								view.setRefreshState(true);
						}
						double lat = location.getLatitude();
						double lon = location.getLongitude();
						Message msg = new Message();
						msg.what = what;
						msg.arg1 = arg1;
						msg.arg2 = arg2;
						try {
							List<Address> found = null;
							if (ApiFeatures.getInstance().getAdapter().hasGeocoder()) {
								int count = 0;
								do {
									found = geocoder.getFromLocation(lat, lon, 1); // get address
									// try to wait and lookup again if failed
									if (found == null || found.size() == 0)
										wait(3000);
									++count;
								} while((found == null || found.size() == 0) && count < 3);
							}
							// If the adapter is unsupported, the message is sent anyway and the
							// handler gets no addresses.
							msg.obj = found;
							handler.sendMessage(msg);
						} catch (IOException e) {
							// send error message
							msg.what = 4;
							msg.obj = e.getMessage();
							handler.sendMessage(msg);
						} catch (InterruptedException e) {
							Log.e("AddressTool", e.getMessage());
						} catch (Exception e) {
							Log.e("AddressTool", e.getMessage());
						} finally {
							synchronized(viewLock) {
								if (view != null)
									view.setRefreshState(false);
							}
							// Cleared in finally, so a failed lookup does not block later ones.
							lookupRunning.set(false);
						}
					}
				}.start();

			} catch (OutOfMemoryError e) {
				Log.e("AddressTool", "OutOfMemory during creation of working thread");
			}
		}
		
	}
	
	/**
	 * Uses different speed thresholds for moving up and down between modes. From 0 it goes up
	 * above 7, and straight to 2 above 18.1. From 1 it goes to 2 above 18.1 and to 0 below 4.2.
	 * From 2 it goes to 1 below 15.3 and to 0 below 4.2. So speed 16 stays in mode 1 or 2, while
	 * speed 10 moves mode 2 to 1.
	 */
	private int chooseDistanceMode(float speed, Location newLocation) {
		int mode = distanceMode;
		
		// At rest after more than 50 m, it drops to 0 only if the new fix is more accurate than
		// the previous one, such as 15 against 20; otherwise the current mode stays. lastLocation
		// must be non-null, which updateLocation ensures.
		if (speed < 1 && distanceTravelled > 50) {
			if ( (lastLocation.getAccuracy() < maxAccuracy)) {
				mode = 0;
			}
			return mode;
		}
		
		switch(distanceMode) {
			case 0: 
				if (speed > 7) {
					if (speed > 18.1f)
						mode = 2;
					else
						mode = 1;
				}
				break;
				
			case 1:
				if (speed > 18.1f)
					mode = 2;
				else
					if (speed < 15.2f && speed < 4.2f)
					mode = 0;
				break;
				
			case 2:
				if (speed < 15.300001f)
					if (speed < 4.2f)
						mode = 0;
					else
						mode = 1;
				break;
		}
		
		return mode;
	}
	
	/**
	 * A change of mode starts a lookup at once. Staying in a mode starts one after more than 50,
	 * 300 or 2000 m, and mode 0 also needs better accuracy or alwaysRefresh. The distance resets
	 * even when startLookup drops the request.
	 */
	private void updateMode(GpsLocation location) {


		int newMode = chooseDistanceMode(speed, location);
		boolean changeMode = false;
		switch (newMode) {
			case 0: 
				if (distanceMode != 0) {
					distanceMode = 0;
					changeMode = true;
				} else if (distanceTravelled > 50)
					changeMode = (lastLocation.getAccuracy() < maxAccuracy) || alwaysRefresh;
				break;
			case 1:
				if (distanceMode != 1) {
					distanceMode = 1;
					changeMode = true;
				} else if (distanceTravelled > 300) 
					changeMode = true;
				break;
			case 2:
				if (distanceMode != 2) {
					distanceMode = 2;
					changeMode = true;
				} else if (distanceTravelled > 2e3)
					changeMode = true;
				break;
		}
		
		if (changeMode) {
			distanceTravelled = 0;
			switch(distanceMode) {
				case 0:
					startLookup(lastLocation, 0, 0, 0);
					break;
				case 1:
					startLookup(lastLocation, 1, 0, 0);
					break;
				case 2:
					startLookup(lastLocation, 2, 0, 0);
					break;
			}
		}
	}
	
    
    private void registerPermissions(Context context) {
    	((SpeedometerApplication) context.getApplicationContext()).mComponents.add("Address finder", 0, true, REQUIRED_PERMISSIONS, REQUESTED_PERMISSIONS);
    }
	
	
	public void onShow() { }

	public void onHide() { }

	public void onReset() { }

	/**
	 * Applies the stored state again, and restores the cached text and location only when a result
	 * exists.
	 */
	public void attachView(View view) {
		synchronized(viewLock) {
			this.view = (AddressView)view;
			if (this.view != null) {
				this.view.setNightMode(nightMode);
				this.view.setOnActionListener(this);
				this.view.stopped = trackingEnabled;
				this.view.setAutoaddress(viewMode);	
				if (lastAddressText != null) {
					this.view.setAddress(lastAddressText, lastAddressIsError);
					this.view.setLocation(lastLocation);
				}
			}
		}
	}

	/**
	 * Unlike attachView, it sets no night mode or cached address and takes no lock.
	 */
	public View createView(Context ctx, int offsetx, int offsety, int width,
			int height) {
		view = new AddressView(ctx);
		if (view != null) {
			view.initSize(offsetx, offsety, width, height);
			view.setOnActionListener(this);
			view.stopped = trackingEnabled;
			view.setAutoaddress(viewMode);			
		}

		return view;
	}
	
	public void clearView() {
		synchronized(viewLock) {
			view = null;
		}
		
	}

	public void releaseView() {
		clearView();

	}

	public View getView() {
		synchronized(viewLock) {
			return view;
		}
	}

	public boolean hasView() {
		synchronized(viewLock) {
			return view != null;
		}
	}
	
	/**
	 * The first fix is only stored: mode 0 looks it up, and mode 1 returns. Mode 2 falls through
	 * and just forwards each fix, the first one included, to the view.
	 */
	public void updateLocation(GpsLocation location) {
		if (lastFixTime == 0)
			lastFixTime = location.getTime();
		
		if (lastLocation == null) {
			lastLocation = location;
			if (viewMode == 0 || viewMode == 1) {
				if (viewMode == 0)
					startLookup(lastLocation, 0, 0, 0);
				return;
			}
		}
		
		if (viewMode == 2) {
			synchronized(viewLock) {
				if (view != null)
					view.setLocation(location);
			}
			return;
		}
		
		float distance = location.distanceMetersTo(lastLocation);
		// If either fix is less accurate than 50 m, the distance counts as 0; a later speed of 1.4
		// or more still reaches updateMode.
		if (lastLocation.getAccuracy() > 50 || location.getAccuracy() > 50)
			distance = 0;
		// Replacing lastLocation here skips the accumulation and the maxAccuracy update.
		if (distance < 5 && speed < 1.4f) { // GPS spike, or rest
			lastLocation = location;
			lastFixTime = System.currentTimeMillis();
			return; 
		}
		// For two fixes 20 m apart, with accuracy 10 and speed 3, 20 m is added; below speed 1.4
		// nothing is added.
		distanceTravelled = distanceTravelled + ((speed < 1.4f) ? 0 : distance);
		float accuracy = location.getAccuracy();
		lastLocation = location;
		
		// depending on mode choose approriate actions
		if (viewMode == 0) {
			updateMode(location);
		}
		
		// Set after updateMode, so the next comparison uses this fix's accuracy.
		maxAccuracy = accuracy;
		
	}
	
	/**
	 * true unregisters from EventBus and false registers, so the two onEvent methods run only
	 * after setTracking(false).
	 */
	public void setTracking(boolean enable) {
		trackingEnabled = enable;
		synchronized(viewLock) {
			if (view != null) 
				view.stopped = enable;
		}
		EventBus eventBus = EventBus.getDefault();
		if (enable)
			eventBus.unregister(this);
		else
			eventBus.register(this);
	}
	
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	
	/**
	 * Action 1 cycles viewMode 0 to 2, saves it synchronously with commit and updates the view.
	 * Action 0 starts a manual lookup in the all-lines format and returns true only when a
	 * location exists.
	 */
	@Override
	public boolean onAction(ControlView source, int actionId, int offX, int offY, int button) {
		if (actionId == 1) {
			++viewMode;
			if (viewMode > 2)
				viewMode = 0;
			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("PREF_ADDRESS_VIEW_MODE", viewMode);
				editor.commit();
			}
			synchronized(viewLock) {
				if (view != null) {
					view.setAutoaddress(viewMode);
				}
			}
		}
		else if(actionId == 0) {
			if (lastLocation != null) {
				startLookup(lastLocation, 0, 0, 0);
				return true;
			}
		}
		
		return false;
	}	
	
	@Override
	public void reload() {
		super.reload();
		
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			viewMode = prefs.getInt("PREF_ADDRESS_VIEW_MODE", 0);
			synchronized (viewLock) {
				if (view != null) {
					view.loadPreferences();
					view.setAutoaddress(viewMode);
				}
			}
		}
		
    	Resources res = context.getResources();
    	geocoderErrorText = res.getString(ResourceIds.geocoder_not_responds);
    	notFoundText = res.getString(ResourceIds.address_not_found);
		
		if (view != null) {		
			ViewParent parent = view.getParent();
			if (parent != null && parent instanceof MainInfoView) {
				((MainInfoView)parent).refreshMusicView();
			}
		}
	}
	
    /**
     * Delivered on the main thread; only the end point of the pair is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationPair loc) {
		updateLocation(loc.end);
    }
	
    /**
     * Feeds chooseDistanceMode and the distance accumulation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MaxSpeedEvent event) {
		setSpeed(event.speed);
    }
	
}
