/*
 * Abstract view group for a tool screen. A host feeds it location, declination, magnetic field
 * readings, bearing, pitch, roll, address text and preference changes, and uses it to control
 * help, start animations and pausing.
 */
package com.valnozo.lib;

import android.content.Context;
import android.location.Location;
import android.view.ViewGroup;

public abstract class ToolLayout extends ViewGroup {
	protected static String TAG = "ToolLayout";

	protected Context mContext;

	public ToolLayout(Context context) {
		super(context);
		mContext = context;
	}
	
	/**
	 * Empty, so children are not positioned unless a subclass overrides this.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	abstract public boolean isHelpActive();
	abstract public void hideHelp();

	abstract public void showHelp();

	abstract public void beginStartAnimations();

	abstract public void setPause(boolean pause);

	abstract public void setLocation(Location loc);
	abstract public void setDeclination(float decl);

	abstract public void setMagneticFieldParams(float fx, float fy, float fz, float ax, float ay, float az, float accuracyRad);

	abstract public void setTrueBearing(float bearing);
	abstract public void setPitch(float pitch);
	abstract public void setRoll(float roll);
	abstract public void setLocationAddress(String address);

	abstract public void onUpdatePreferences();
	
	
}
