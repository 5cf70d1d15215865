/*
 * Turns GPS fixes into a readable street address using the platform Geocoder, and chooses how
 * often to look one up from the current speed. While the tool is not paused, speed and location
 * arrive as EventBus events. setLocation adds up the distance travelled, and processAutoAddress
 * picks a static, urban or highway regime with hysteresis before calling findLocationAddress. That
 * method runs at most one background geocoder lookup at a time and posts the result to uiCallback.
 * The handler formats the first Address for the regime and moves the country to the end. It then
 * shows the text in the attached view for internal requests, or hands it to registered listeners
 * for external ones. The viewAccess lock guards mView because the worker thread also updates the
 * view.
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

import com.valnozo.core.R;
import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.location.SpeedChangedEvent;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.AddressView;
import com.valnozo.core.views.AddressViewEx;
import com.valnozo.lib.UlysseTool;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.config.AppConfig;
import com.valnozo.toolcore.events.LocationChangedEvent;
import com.valnozo.toolcore.location.GpsLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also acts as the view's action listener: action 0 re-runs a lookup for the last fix, and action
 * 1 cycles the display mode.
 */
public class AddressTool extends UlysseTool implements UlysseToolView.OnActionListener {

	private static final String TAG = "AddressTool";
	private static final int COMPONENT_CATEGORY = 0;
	private static final String COMPONENT_NAME = "Address finder";
    /**
     * Passed with descriptions to the application's component registry in setComponentInfo; both
     * arrays hold the same three values.
     */
    private static final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                                Manifest.permission.INTERNET
                                                };

	private static final String[] descriptions = {Manifest.permission.ACCESS_FINE_LOCATION,
				                                Manifest.permission.ACCESS_COARSE_LOCATION,
				                                Manifest.permission.INTERNET
												};
	/**
	 * These three values form the cycle used by onAction and are stored under
	 * PREF_ADDRESS_VIEW_MODE.
	 */
	public static final int MODE_ADDRESS_AUTO = 0; // auto detect is based on GPS smoothed speed
	public static final int MODE_ADDRESS_MANUAL = 1; // manual
	public static final int MODE_COORDINATES = 2; // show coordinates when detected

	/**
	 * Internal speed regimes returned by getAddressMode and kept in addressDetectionMode; they
	 * share the numbers 0 to 2 with the public display modes but mean something different.
	 */
	private static final int MODE_STATIC = 0;
	private static final int MODE_URBAN = 1;
	private static final int MODE_HIGHWAY = 2;
	
	/**
	 * Message.what codes; MSG_EXCEPTION lies outside 0 to 2, so handleMessage never treats it as a
	 * formatting choice.
	 */
	private static final int MSG_STATIC_ADDERSS = 0; // get address from static position
	private static final int MSG_URBAN_ADDERSS = 1; // get address from slow moving position (city trip)
	private static final int MSG_HIGHWAY_ADDERSS = 2; // get address from fast moving position (high way)
	private static final int MSG_EXCEPTION = 4;
	
	/**
	 * If either the previous or the new fix is less accurate than this, setLocation counts the
	 * step as zero distance.
	 */
	private static final int ACCURACY_TOLERANCE = 50; // meters, location accuracy threshold
	
	private static final float STATIC_ADDRESS_SPEED = 1.0f; // if speed less, this means device is fixed
	private static final float MAX_SLOW_ADDRESS_SPEED = 5.6f; // if speed less, this means slow moving mode
	/**
	 * Speeds are compared with mCurrSpeed. With hysteresis, urban becomes highway above 18.1 and
	 * highway falls back to urban below 15.3.
	 */
	private static final float MAX_URBAN_ADDRESS_SPEED = 16.7f; // if speed less, this means fast moving mode
	
	/**
	 * Compared against mLastAddressAskDistance, the metres added up since the last automatic
	 * lookup.
	 */
	private static final float STATIC_ADDRESS_DISTANCE = 50.0f; // distance to ask for new address in static position
	private static final float URBAN_ADDRESS_DISTANCE = 300.0f; // distance to ask for new address in urban mode
	private static final float FREEWAY_ADDRESS_DISTANCE = 2000.0f; // distance for highway address asking
	
	private static final float hysteresisVal = 1.4f; // in m/s hysteresis for start/stop update

	Context mContext = null;

    /**
     * Created on the first setOnAddressFoundListener call, so it stays null until something
     * registers.
     */
    private ArrayList<OnAddressFoundListener> mAddressFoundListeners;
	public interface OnAddressFoundListener {
		boolean onAddressFound(String address, int requestId);
	}

	/**
	 * Carried in Message.arg1 so handleMessage knows whether to update the view or notify
	 * listeners.
	 */
	private static final int REQ_INTERNAL = 0;
	private static final int REQ_EXTERNAL = 1;

	/**
	 * Defaults until onUpdatePreferences loads the localized resource strings.
	 */
	private String strGeocoderNotRespond = "Geocoder not respond";
	private String strAddressNotFound = "Address not Found";

	private int addressDetectionMode = MODE_ADDRESS_AUTO;

	/**
	 * Cached so attachView can show the last result again when a view is attached later.
	 */
	private String mLastAddress = null;
	private boolean mLastFailFlag = false;

	AddressView mView = null;
	/**
	 * Lock shared by the UI thread and the lookup thread for every read or write of mView.
	 */
	private Object viewAccess = new Object();

	// location supplementary data
	private String mLocationAddressString = "Address not found";
	private List<Address> mAddresses = null;

	/**
	 * Holds the previous fix's accuracy. It starts high so the first "accuracy improved" test
	 * passes for any fix better than 3000 m.
	 */
	private float mLastLocationAcc = 3000.0f; // in meters
	private float mLastAddressAskDistance = 0.0f;
	private long mLastMovingTime = 0L;
	private Location mLastLocation = null;
	/**
	 * Because this stays true in the shown code, a static-regime re-ask happens whenever more than
	 * 50 m has been added up, whatever the accuracy.
	 */
	private boolean isSlowSpeedAddress = true;
	
	/**
	 * User-selected display mode (auto, manual, coordinates), separate from the speed regime in
	 * addressDetectionMode.
	 */
	private int mToolAddressMode = MODE_ADDRESS_AUTO;


	/**
	 * Starts paused, so no EventBus events arrive until setPause(false) registers the tool.
	 */
	private boolean mPause = true;
	private float mCurrSpeed = 0;
	
	// night mode definition
	private boolean nightMode = false;


	/**
	 * Created once with the default locale, so addresses come back in the language that was
	 * current at construction.
	 */
	private final Geocoder geocoder;

	/**
	 * Created without a looper argument, so it runs messages on the thread that built the tool;
	 * the worker thread sends results here.
	 */
	private Handler uiCallback = new Handler() {

		private boolean processUrbanAddress(final Address thisPlace, final StringBuilder bui){
            String streetLine = thisPlace.getAddressLine(0);
            if (streetLine == null) {
                return true;
            }

            boolean streeNumExists = false;
            for(int i = streetLine.length()-1; i>=0; i--) {
                if(streetLine.charAt(i) == ' '){
                    if(i<streetLine.length()-1){
                        int ch = Character.digit(streetLine.charAt(i+1), 10);
                        if(ch!=-1) {
                            streeNumExists = true;
                            // drop the house number at the end of the line
                            bui.append(streetLine, 0, i);
                            bui.append("\n");
                        }
                        else {
                            // The flag is set here too, so a line whose last word is not a number
                            // is added once and the fallback below does not add it again.
                            streeNumExists = true;
                            bui.append(streetLine);
                            bui.append("\n");
                        }
                        break;
                    }
                }
            }
            // add street line as is, if not printed previously
            if (!streeNumExists){
                bui.append(streetLine);
                bui.append("\n");
            }

            // add remaining address line parts
			for (int i = 1; i <= thisPlace.getMaxAddressLineIndex(); i++) {
				if (thisPlace.getAddressLine(i) != null) {
					bui.append(thisPlace.getAddressLine(i))
							.append(", ");
				}
			}

            return false;
		}

		private boolean processStaticAddress(final Address thisPlace, final StringBuilder bui){
            boolean isCountryPrinted = true;
			for (int i = 0; i <= thisPlace.getMaxAddressLineIndex(); i++) {
				if (thisPlace.getAddressLine(i) != null && i<1) {
                    bui.append(thisPlace.getAddressLine(i))
                            .append("\n");
				}
				else{
                    bui.append(thisPlace.getAddressLine(i))
                            .append(", ");
                }
				isCountryPrinted = false;
			}

            return isCountryPrinted;
		}

		// At highway speed only the locality is shown. Returns true when the locality is null and
		// nothing was written.
		private boolean processHighwayAddress(final Address thisPlace, final StringBuilder bui){
            boolean isCountryPrinted = true;

            if (thisPlace.getLocality() != null) {
                isCountryPrinted = false;
                bui.append(thisPlace.getLocality())
                        .append("\n");
            }

            return isCountryPrinted;
        }

		// cut the string at the country name and drop trailing separators
		private void removeCountryName(StringBuilder sbuf, int startPos){
            int len = startPos;
            sbuf.setLength(len);
            for (int i = len; i > 0; i--) {
                if (Character.isLetterOrDigit(sbuf.charAt(i-1))) {
                    sbuf.setLength(i);
                    sbuf.append("\n");
                    break;
                }
            }
        }

		@Override
		public void handleMessage(Message msg) {
            // Ends up as the fail flag given to the view and cached in mLastFailFlag; true means
            // nothing useful was formatted.
            boolean processCountry = true;

			// An exception message keeps the previous address list; every other message replaces
			// it, even with null.
			if (msg.what != MSG_EXCEPTION) mAddresses = (List<Address>) msg.obj;
			if (mAddresses != null && mAddresses.size() > 0 && msg.what != MSG_EXCEPTION) {
				Address thisPlace = mAddresses.get(0);
				StringBuilder bui = new StringBuilder();

                // External requests always use the static code, so listeners get the fullest
                // format.
                if(msg.what == MSG_STATIC_ADDERSS) {
                    processCountry = processStaticAddress(thisPlace, bui);
                }
                else if(msg.what == MSG_URBAN_ADDERSS){
                    processCountry = processUrbanAddress(thisPlace, bui);
                }
                else if(msg.what == MSG_HIGHWAY_ADDERSS){
                    processCountry = processHighwayAddress(thisPlace, bui);
                }

                // get country part
                String countryName = thisPlace.getCountryName();

                // if country name found, try to remove it from string parsed
                if(countryName != null && countryName.length()>0){
                        String line = bui.toString();
                        int pos = line.indexOf(countryName);
                        if(pos!=-1){
                            removeCountryName(bui, pos);
                        }
                        else { // check for USA name
                            pos = line.indexOf("USA");
                            if(pos != -1) removeCountryName(bui, pos);
                        }
                }

                // add country when known
                if (countryName != null) bui.append(countryName);
				mLocationAddressString = bui.toString();
				if (mLocationAddressString == null) {
					mLocationAddressString = strAddressNotFound;
					processCountry = true;
				}
			}
			else if(msg.what == MSG_EXCEPTION){
                // obj holds the IOException message set by the worker thread.
                if(msg.obj != null)
				    mLocationAddressString = "Google Geocoding:\n"+(String)msg.obj;
                else mLocationAddressString = strGeocoderNotRespond;
			}
			else {
				mLocationAddressString = strGeocoderNotRespond;
			}

			// show in UI if was request from our tool view
			if(msg.arg1 == REQ_INTERNAL) {
				mLastAddress = mLocationAddressString;
				mLastFailFlag = processCountry;
	            synchronized(viewAccess) {
					if (mView != null) {
						mView.setAddress(mLocationAddressString, processCountry);
					}
				}
			}
			else if(!AppConfig.isFinishing) dispatchOnAddressFoundEvent(mLocationAddressString, msg.arg2);
		}
	};

	/**
	 * The context's application must be a SpeedometerApplication, because setComponentInfo casts
	 * to it.
	 */
	public AddressTool(Context context) {
		super(context);

		mContext = context;

		geocoder = new Geocoder(mContext, Locale.getDefault());
		usesLocation = true;

		usesHeading = false;
		usesDeviceOrientation = false;
		usesOneSecUpdate = false;

		hasCarMode = false;

		setComponentInfo(mContext);
	}

	/**
	 * Calls each non-null listener in order and ignores their return values; it always returns
	 * true.
	 */
	private boolean dispatchOnAddressFoundEvent(String address, int requestId){
        if(mAddressFoundListeners != null) {
            int count = mAddressFoundListeners.size();
            for(int i = 0; i<count; i++){
                OnAddressFoundListener listener = mAddressFoundListeners.get(i);
                if(listener != null){
                    listener.onAddressFound(address, requestId);
                }
            }
        }
        return true;
    }

	/**
	 * Taken with getAndSet and released in the worker's finally block. Requests that arrive while
	 * it is set are dropped, not queued.
	 */
	private AtomicBoolean findLocationAccessed = new AtomicBoolean(false);

	/**
	 * Returns without doing anything when the location is null, there is no network, or a lookup
	 * is already running.
	 */
	private void findLocationAddress(final Location location, final int nMsg, final int src, final int requestId) {
        if (location == null) {
			return;
		}
        if(!Utils.isNetworkConnected(mContext)) {
			return;
		}
		// only one lookup at a time
		if (findLocationAccessed.getAndSet(true)) {
			return;
		}
		try {
			new Thread() {
				// run is synchronized on the thread object because wait(3000) below needs that
				// monitor held.
				public synchronized void run() {
					synchronized (viewAccess) {
						if (mView != null)
							mView.setRefreshState(true);
					}

					double dLat = location.getLatitude();
					double dLong = location.getLongitude();

					Message m = new Message();
					m.what = nMsg;
					m.arg1 = src; // internal or external request
					m.arg2 = requestId;

					try {

						// Without a geocoder the message goes out with a null obj, and
						// handleMessage shows strGeocoderNotRespond.
						if(ApiFeatures.getInstance().getAdapter().hasGeocoder()) {
							int tryCount = 0;
							// Makes up to three queries. A wait of 3 s follows every empty result,
							// including the third, so a lookup that keeps failing takes about 9 s
							// and sends the empty list.
							do {
								List<Address> found = geocoder.getFromLocation(
										dLat, dLong, 1);
								m.obj = found;

								if (null != found && found.size() > 0) {
									break;
								} else {
									// Pause for a while before attempting again
									wait(3000);
								}
								tryCount++;
							} while (tryCount < 3);
						}
						uiCallback.sendMessage(m);
					} catch (IOException e) {
						// Only an IOException produces a message. Interrupts and other exceptions
						// are only logged, so the view keeps its previous address.
						m.what = MSG_EXCEPTION;
						m.obj = e.getMessage();
						uiCallback.sendMessage(m);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                    } catch (Exception e) {
						Log.e(TAG, e.getMessage());
					} finally {
						// Runs on every path, so the refresh indicator is cleared and the next
						// lookup is allowed even after an exception.
						synchronized (viewAccess) {
							if (mView != null) {
								mView.setRefreshState(false);
							}
						}
						findLocationAccessed.set(false);
					}
				}
			}.start();
		}
		catch (OutOfMemoryError e){
			// skip the current request
			Log.e(TAG, "OutOfMemory during creation of working thread");
		}
	}

	/**
	 * Moves to static when slower than 1 m/s with over 50 m added up, but only if the fix is more
	 * accurate than the one before. If the accuracy did not improve, the regime stays unchanged
	 * and the switch is skipped. Otherwise hysteresis applies: static needs over 7.0 to become
	 * urban, and urban needs under 4.2 to become static. mLastLocation must be non-null, which
	 * setLocation ensures.
	 */
	private int getAddressMode(float smoothedSped, Location loc){
		int newMode = addressDetectionMode;

		if (smoothedSped<STATIC_ADDRESS_SPEED && mLastAddressAskDistance>STATIC_ADDRESS_DISTANCE) {
			if (mLastLocation.getAccuracy() < mLastLocationAcc) {
				newMode = MODE_STATIC;
			}
		}
		else
			switch(addressDetectionMode){
			case MODE_STATIC:
				if(smoothedSped>MAX_SLOW_ADDRESS_SPEED+hysteresisVal) 
					if(smoothedSped > MAX_URBAN_ADDRESS_SPEED+hysteresisVal) newMode = MODE_HIGHWAY;
					else newMode = MODE_URBAN;
				break;
			case MODE_URBAN:
				if(smoothedSped > MAX_URBAN_ADDRESS_SPEED+hysteresisVal) newMode = MODE_HIGHWAY;
				else if(smoothedSped<MAX_SLOW_ADDRESS_SPEED-hysteresisVal) newMode =  MODE_STATIC;
				break;
			case MODE_HIGHWAY:
				if(smoothedSped<MAX_URBAN_ADDRESS_SPEED-hysteresisVal){
                    if(smoothedSped<MAX_SLOW_ADDRESS_SPEED-hysteresisVal) newMode =  MODE_STATIC;
                    else newMode = MODE_URBAN;
                }
				break;
			}
		
		return newMode;
	}
	
	/**
	 * A change of regime asks at once. Otherwise the lookup waits for the regime's distance
	 * threshold, for example 300 m in urban mode.
	 */
	private void processAutoAddress(GpsLocation location){
		boolean askAddress = false;
		
		int currAddressMode = getAddressMode(mCurrSpeed, location);
		switch(currAddressMode){
		case MODE_STATIC:
			if(addressDetectionMode != MODE_STATIC){
				addressDetectionMode = MODE_STATIC;
				askAddress = true;
			}
			else if(mLastAddressAskDistance>STATIC_ADDRESS_DISTANCE){
				askAddress = mLastLocation.getAccuracy() < mLastLocationAcc || isSlowSpeedAddress;
			}
			break;
		case MODE_URBAN:
			if(addressDetectionMode != MODE_URBAN){
				addressDetectionMode = MODE_URBAN;
				askAddress = true;
			}else
			askAddress = mLastAddressAskDistance>URBAN_ADDRESS_DISTANCE;
			break;
		case MODE_HIGHWAY:
			if(addressDetectionMode != MODE_HIGHWAY){
				addressDetectionMode = MODE_HIGHWAY;
				askAddress = true;
			}else
			askAddress = mLastAddressAskDistance>FREEWAY_ADDRESS_DISTANCE;
			break;
		}
		
		if(askAddress){
			// Reset before the request, so the distance starts again even if findLocationAddress
			// drops the request.
			mLastAddressAskDistance = 0.0f;
			switch(addressDetectionMode){
			case MODE_STATIC:
				findLocationAddress(mLastLocation, MSG_STATIC_ADDERSS, REQ_INTERNAL, 0);
				break;
			case MODE_URBAN:
				findLocationAddress(mLastLocation, MSG_URBAN_ADDERSS, REQ_INTERNAL, 0);
				break;
			case MODE_HIGHWAY:
				findLocationAddress(mLastLocation, MSG_HIGHWAY_ADDERSS, REQ_INTERNAL, 0);
				break;
			}
		}
	}

	private void setComponentInfo(Context ctx) {
		SpeedometerApplication app = (SpeedometerApplication) ctx.getApplicationContext();
		app.mComponents.add(COMPONENT_NAME, COMPONENT_CATEGORY, true, permissions, descriptions);
	}

	@Override
	public void attachView(View view) {
		synchronized (viewAccess) {
			// The view must be an AddressView; the current pause, night and display modes are
			// pushed to it.
			mView = (AddressView) view;
			if (mView != null) {
				mView.setNightMode(nightMode);
				mView.setOnActionListener(this);
				mView.onPause = mPause;
				mView.setAutoaddress(mToolAddressMode);
				
				if (mLastAddress != null) {
					mView.setAddress(mLastAddress, mLastFailFlag);
					mView.setLocation(mLastLocation);
				}
			}
		}
	}

	@Override
	public View createView(Context ctx, int x0, int y0, int w, int h) {
		
		mView = new AddressView(ctx);
		if(mView != null){
			mView.init(x0, y0, w, h);
			mView.setOnActionListener(this);
			mView.onPause = mPause;
			mView.setAutoaddress(mToolAddressMode);
		}
		return mView;
	}

	@Override
	public void destroyView() {
		synchronized (viewAccess) {
			mView = null;
		}
	}

	@Override
	public void detachView() {
		// Detaching only drops the reference, like destroyView.
		destroyView();		
	}

	/**
	 * Formatted like a static address. The result reaches listeners tagged with requestId, or is
	 * lost if another lookup is running.
	 */
	public void findAddress(Location location, int requestId) {
		// external request, result goes to the listeners
		findLocationAddress(location, MSG_STATIC_ADDERSS, REQ_EXTERNAL, requestId);
	}
	
	/**
	 * Does nothing until at least one fix has arrived.
	 */
	public void findCurrentAddress(int requestId) {
		// external request, result goes to the listeners
		findLocationAddress(mLastLocation, MSG_STATIC_ADDERSS, REQ_EXTERNAL, requestId);
	}

	public Location getLastLocation() {
		return mLastLocation;
	}

	public String getLocationAddressString() {
		return mLocationAddressString;
	}

	@Override
	public View getView() {
		View view;
		synchronized (viewAccess) {
			view = mView;
		}
		return view;
	}


	@Override
	public boolean hasView() {
		boolean hasView = false;
		synchronized (viewAccess) {
			hasView = mView != null;
		}
		return hasView;
	}

	/**
	 * Action 0 returns true only when a fix exists to look up. Action 1 cycles 0, 1, 2, 0, saves
	 * the mode and updates the view.
	 */
	@Override
	public boolean onAction(UlysseToolView view, int action,
			int x, int y, int touchId) {

		if(action == 0){
			if(mLastLocation != null){
				findLocationAddress(mLastLocation, MSG_STATIC_ADDERSS, REQ_INTERNAL, 0);
				return true;
			}
		}
		else if(action == 1) {
			mToolAddressMode++;
			if(mToolAddressMode > MODE_COORDINATES) {
				mToolAddressMode = MODE_ADDRESS_AUTO;
			}
	
			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
			if(prefs != null){
	            SharedPreferences.Editor ed =  prefs.edit();
	            ed.putInt("PREF_ADDRESS_VIEW_MODE", mToolAddressMode);
	            ed.commit();
	        }
			
			synchronized(viewAccess) {
				if (mView != null)
					mView.setAutoaddress(mToolAddressMode);
			}
		}
		return false;
	}

	@Override
	public void onBeginProfileChange() {
	}

	/**
	 * Delivered on the main thread, and only while registered, between setPause(false) and
	 * setPause(true).
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(SpeedChangedEvent event){
		setSpeed(event.speed);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LocationChangedEvent event){
		setLocation(event.current);
	}
	
	@Override
	public void onProfileChanged() {
	}

	/**
	 * Reloads the display mode and the localized fallback strings, then asks an AddressViewEx
	 * parent to re-check night mode.
	 */
	@Override
	public void onUpdatePreferences() {
		super.onUpdatePreferences();

		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if(prefs != null){
			mToolAddressMode = prefs.getInt("PREF_ADDRESS_VIEW_MODE", MODE_ADDRESS_AUTO);
			synchronized(viewAccess) {
				if (mView != null) {
					mView.onUpdatePreferences();
					mView.setAutoaddress(mToolAddressMode);
				}
			}
        }

		Resources res = mContext.getResources();
		strGeocoderNotRespond = res.getString(R.string.geocoder_not_responds);
		strAddressNotFound = res.getString(R.string.address_not_found);
		
		if(mView != null){
			ViewParent vp = mView.getParent();
			if(vp != null && (vp instanceof AddressViewEx)){
				((AddressViewEx)vp).checkNightMode();
			}
		}
	}
	
	@Override
	public void oneSecUpdate() {
	}

	public void removeOnAddressFoundListener(OnAddressFoundListener listener){
        try {
            if (mAddressFoundListeners != null) {
                mAddressFoundListeners.remove(listener);
            }
        } catch (UnsupportedOperationException e){
            Log.v(TAG, "removing listener exception");
        }
	}

	@Override
	public void saveState() {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if(prefs != null){
            SharedPreferences.Editor ed =  prefs.edit();
            ed.putInt("PREF_ADDRESS_VIEW_MODE", mToolAddressMode);
            ed.commit();
        }
	}

	@Override
	public void setCarMode(boolean carMode) {
	}
	
	@Override
	public void setDeviceOrientation(int orientation) {
	}

	/**
	 * The first fix is stored and, in auto mode, looked up at once; auto and manual then return.
	 * Coordinates mode only forwards the fix to the view. Otherwise the distance from the previous
	 * fix is added up, for example 30 m per fix at 10 m/s, reaching the urban 300 m after ten
	 * fixes.
	 */
	public void setLocation(GpsLocation location) {
		if(mLastMovingTime == 0) mLastMovingTime = location.getTime();
		if (mLastLocation == null) {
			mLastLocation = location;
			if (mToolAddressMode == MODE_ADDRESS_AUTO || mToolAddressMode == MODE_ADDRESS_MANUAL) {
				if (mToolAddressMode == MODE_ADDRESS_AUTO)
					findLocationAddress(mLastLocation, MSG_STATIC_ADDERSS, REQ_INTERNAL, 0);
				return;
			}
		}
		
		// in coordinates mode only the location is shown, no address detection
		if(mToolAddressMode == MODE_COORDINATES){
			synchronized(viewAccess) {
				if (mView != null)
					mView.setLocation(location);
			}
			return;
		}
		
		float dist = location.distanceMetersTo(mLastLocation);
		if(mLastLocation.getAccuracy()>ACCURACY_TOLERANCE 
				|| location.getAccuracy()>ACCURACY_TOLERANCE ) dist = 0.0f;
		// do not process too small displacements 
		if (dist < 5.0f && mCurrSpeed<hysteresisVal) {
			mLastLocation = location;
			mLastMovingTime = System.currentTimeMillis();	
			return;
		}
		
		//convert gps position jitter to standstill 
		if(mCurrSpeed<hysteresisVal) dist = 0.0f;
		
		mLastAddressAskDistance += dist;
		
		float acc = location.getAccuracy();

		mLastLocation = location;
		
		if (mToolAddressMode == MODE_ADDRESS_AUTO) processAutoAddress(location);

		// Set after processAutoAddress, so during that call mLastLocationAcc still holds the
		// previous fix's accuracy.
		mLastLocationAcc = acc;
	}

	@Override
	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		synchronized(viewAccess) {
			if (mView != null)
				mView.setNightMode(this.nightMode);
		}

	}

	/**
	 * Duplicates are not checked, so a listener added twice is called twice.
	 */
	public void setOnAddressFoundListener(OnAddressFoundListener listener){
        if(mAddressFoundListeners == null){
            mAddressFoundListeners = new ArrayList<OnAddressFoundListener>();
        }
		if(mAddressFoundListeners != null) mAddressFoundListeners.add(listener);
	}
	
	/**
	 * Calls should alternate, since EventBus rejects registering a subscriber that is already
	 * registered.
	 */
	@Override
	public void setPause(boolean isPause) {
		mPause  = isPause;
		synchronized(viewAccess) {
			if (mView != null)
				mView.onPause = mPause;
		}
		
		if(isPause) EventBus.getDefault().unregister(this);
		else EventBus.getDefault().register(this);
	}

	/**
	 * Read by setLocation and getAddressMode on the next fix; it is in the same units as the speed
	 * thresholds.
	 */
	public void setSpeed(float motionSpeed) {
		mCurrSpeed = motionSpeed;
	}
}
