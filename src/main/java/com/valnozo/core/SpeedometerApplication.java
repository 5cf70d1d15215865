package com.valnozo.core;

import android.app.Application;

import com.valnozo.core.component.AppComponents;
import com.valnozo.core.preferences.ProfileManager;

import app.speedo.common.component.AppComponent;

/**
 * The application: keeps the registry of the app's components (tools with the permissions they
 * need) and counts the app's screens that are in front.
 */
public class SpeedometerApplication extends Application {

	/** Components register here with their category, state, permissions and descriptions. */
	public final AppComponents mComponents = new AppComponents();

	private int activeCount = 0;
	private int inAppCount = 0;

	/**
	 * The profiles are ready before any screen, service or receiver of the app reads them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ProfileManager.init(this);
	}

	/**
	 * Called with true from a screen's onResume and with false from its onPause.
	 */
	public synchronized void setActive(boolean active) {
		activeCount += active ? 1 : -1;
	}

	/**
	 * @return the number of the app's screens in front (set through setActive)
	 */
	public synchronized int getActiveTrackCount() {
		return activeCount;
	}

	/**
	 * Called with true from the onResume and with false from the onPause of the in-app screens
	 * (profile list, overlay app list, launcher model).
	 */
	public synchronized void inApp(boolean inApp) {
		inAppCount += inApp ? 1 : -1;
	}

	/**
	 * @return the number of in-app screens in front; above 0 means the user is inside the app
	 */
	public synchronized int isInApp() {
		return inAppCount;
	}

	/**
	 * The component handed to the service as its external data listener; this build has none.
	 */
	public AppComponent getComponent() {
		return null;
	}
}
