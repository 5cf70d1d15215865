/*
 * Dashboard panel that expects its context to be a UlysseSpeedometerPro, limits recent apps to
 * three, turns the top bar's location indicator on when views dim and off when they undim.
 */
package com.valnozo.speedometerpro;

import android.content.Context;

import com.valnozo.core.DashboardView;

public class SpeedometerProPanel extends DashboardView {

	public SpeedometerProPanel(Context context) {
		super(context);
		
		host = null;
		maxRecentApps = 3;
		
		host = (UlysseSpeedometerPro)context;
	}

	@Override
	protected void undimAllViews() {

		super.undimAllViews();

		if (topBar != null)
			topBar.setLocationActive(false);
	}

	@Override
	protected void dimAllViews() {

		super.dimAllViews();

		if (topBar != null)
			topBar.setLocationActive(true);
	}
	
	@Override
	public void recycleViews() {
		
		super.recycleViews();
		if (topBar != null) topBar.onPanelHidden();
	}

}
