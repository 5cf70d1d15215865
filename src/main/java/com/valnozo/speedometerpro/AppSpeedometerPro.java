/*
 * Application class that adds nothing to SpeedometerApplication's start-up behaviour.
 */
package com.valnozo.speedometerpro;

import com.valnozo.core.SpeedometerApplication;

public class AppSpeedometerPro extends SpeedometerApplication {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
