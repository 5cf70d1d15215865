/*
 * Background view that takes its UI color from the current profile's preferences and a vertical
 * gradient from the colors and positions arrays. onDraw does nothing until both arrays are set.
 * The first draw after that builds a LinearGradient spanning the height recorded by onMeasure, and
 * later draws reuse it.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.View;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;

public class AppLauncherBackgroundView extends View {

	private Context mContext = null;
	
	// measured width and height of view
	private int measuredWidth = 0;
	private int measuredHeight = 0;

	private LinearGradient linearShader = null;
    
	/**
	 * Package-private and not assigned here, so they must be set by code in the same package.
	 */
	int[] colors = null;
	float[] positions = null;
	
	// ui color
    private int clrUI = UlysseConstants.DEF_UI_COLOR;
	
	public AppLauncherBackgroundView (Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (colors == null)
			return;
		if (positions == null)
			return;
		// Built once; a later height change does not rebuild it.
		if (linearShader == null) {

			linearShader = new LinearGradient (0, 0, 0, this.measuredHeight, colors, positions,
										Shader.TileMode.CLAMP);
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		measuredWidth = this.getMeasuredWidth();
		measuredHeight = this.getMeasuredHeight();
	}
	
	public void onUpdatePreferences() {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if (prefs != null) {
			clrUI = prefs.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
		}
	}
}
