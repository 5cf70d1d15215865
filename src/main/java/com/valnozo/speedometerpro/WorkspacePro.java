/*
 * Workspace variant that limits maxGpsItems to 3 and keeps its context as an UlysseSpeedometerPro,
 * set identically in all three constructors. Its unbind and freeze calls run the base behaviour
 * first, then pass the same request to mAddressView when one exists. The public integer constants
 * give view and menu identifiers.
 */
package com.valnozo.speedometerpro;

import android.content.Context;
import android.util.AttributeSet;

import com.valnozo.core.SpeedometerWorkspaceBase;

public class WorkspacePro extends SpeedometerWorkspaceBase {
	private static String TAG = "WorkspacePro";

	/**
	 * Consecutive identifiers from 20 through 35.
	 */
	public static final int ID_VIEW_TIME = 20;
	public static final int ID_VIEW_GPS = 21;
	public static final int ID_VIEW_COMPASS = 22;
	public static final int ID_VIEW_SPEED = 23;
	public static final int ID_VIEW_ODOMETER1 = 24;
	public static final int ID_VIEW_ODOMETER2 = 25;
	public static final int ID_VIEW_ADDRESS = 26;
	public static final int ID_VIEW_LEVEL = 27;
	public static final int ID_VIEW_CLOCK = 28;
	public static final int ID_VIEW_DATE = 29;
	public static final int ID_TOUCH_MENU = 30;
	public static final int ID_TOUCH_BUTTON = 31;
	public static final int ID_TOUCH_CONTROL = 32;
	public static final int ID_HEX_MENU = 33;
	public static final int ID_SPEED_UNITS_MENU = 34;
	public static final int ID_ALARM_MENU = 35;

	public WorkspacePro(Context context) {
		super(context);
		mContext = null;
		maxGpsItems = 3;
		// Any context that is not an UlysseSpeedometerPro makes construction throw
		// ClassCastException.
		mContext = (UlysseSpeedometerPro) context;
	}

	public WorkspacePro(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = null;
		maxGpsItems = 3;
		mContext = (UlysseSpeedometerPro) context;
	}

	public WorkspacePro(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = null;
		maxGpsItems = 3;
		mContext = (UlysseSpeedometerPro) context;
	}

	@Override
	public void unbindDrawables() {
		// The base class is released first, then the address view if present.
		super.unbindDrawables();
		if (mAddressView != null) mAddressView.unbindDrawables();
	}
	
	protected void freezeView () {
		// Freeze and unfreeze are paired: both call the base first and then set the address view's
		// frozen flag to match.
		super.freezeView();
		if (mAddressView != null)
			mAddressView.freezeView(true);;
	}
	
	protected void unfreezeView () {
		super.unfreezeView();
		if (mAddressView != null)
			mAddressView.freezeView(false);;
	}

}
