/*
 * Wraps an optional AdMob banner together with a translucent black overlay view, so a host layout
 * can measure, position and show both as one unit. When type is 1, no banner is created and only
 * the overlay exists. In that case every banner call does nothing and both size getters return 0.
 * The overlay's colour and visibility follow the night-mode preferences read by applyNightMode,
 * and setVisibility relies on the flag cached by that call. Pause, resume and destroy are
 * forwarded to the banner.
 */
package com.valnozo.core.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import com.valnozo.core.preferences.ProfileManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBannerBox {

	private static String logTag = "AdViewBox";
	
	/**
	 * A value of 1 selects the path with no banner; any other value builds an AdView.
	 */
	public final int type;
	private Context context = null;
	public AdView adView = null;
	/**
	 * Created for every type and laid out over the same rectangle as the banner, so it covers the
	 * banner exactly.
	 */
	public DimView nightOverlay = null;
	/**
	 * Cached from preferences by applyNightMode; it stays false until that call, so setVisibility
	 * keeps the overlay hidden before then.
	 */
	private boolean nightMode = false;
	private float nightDim = 0.0f;
	private int nightColor = 0;
	

	public AdBannerBox(Context context_, int type_, boolean primarySituation){
		context = context_;
		nightOverlay = new DimView(context);
		
		type = type_;

		if (type == 1){
			android.util.Log.d(logTag, "Init MM ads block");
		} else {
			// The cast requires the context to be an Activity; any other Context throws
			// ClassCastException here.
			adView = new AdView((Activity)context);
			adView.setAdSize(AdSize.SMART_BANNER);

			// primarySituation chooses which of the two ad unit ids this banner requests.
			if (primarySituation) {
				adView.setAdUnitId("YOUR_PRIMARY_AD_UNIT_ID");
			} else {
				adView.setAdUnitId("YOUR_SECONDARY_AD_UNIT_ID");
			}

			adView.setAdListener(new AdListener() {
                @Override
                public void onAdLeftApplication() {  }

                @Override
                public void onAdLoaded() {
                    Log.d(logTag, "Ad loaded");
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdOpened() {
                }
            });
		}
	}

	public int getAdHeight(){
		int h = 0;
		if (adView != null){
			// Measured size is 0 until measure has run.
			h = adView.getMeasuredHeight();
		}
		return h;
	}

	public int getAdWidth(){
		if (adView != null){
			return adView.getMeasuredWidth();
		}
		return 0;
	}

	public void layout(int l, int t, int r, int b){
		if (adView != null){
			adView.layout(l, t, r, b);
		}
		if (nightOverlay != null){
			nightOverlay.layout(l, t, r, b);
		}
	}

	public void measure(int mw, int mh){
		if (adView != null){
			adView.measure(mw, mh);
		}
		if (nightOverlay != null){
			nightOverlay.measure(mw, mh);
		}
	}
	
	public void destroy(){
		if (adView != null){
			adView.destroy();
		}
	}
	
	public void pause(){
		if (adView != null){
			adView.pause();
		}
	}
	
	public void resume(){
		if (adView != null){
			adView.resume();
		}
	}

	/**
	 * Sync night mode state with the Preferences
	 */
	public void applyNightMode() {

		// If no preferences are returned, the previously cached state is kept and only the overlay
		// visibility below is reapplied.
		SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(context);
		if (sp != null) {
			nightMode = sp.getBoolean("PREF_NIGHT_MODE", false);
			nightDim = sp.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			// The dim fraction becomes the alpha channel: the default 0.4 gives (int)(0.4*255) =
			// 102, a 40% black.
			nightColor = Color.argb((int) (nightDim*255.0f), 0, 0, 0);
			if (nightOverlay != null) {
				nightOverlay.color = nightColor;
			}

		}

		if (nightOverlay != null) {
			if (nightMode) {
				nightOverlay.setVisibility(View.VISIBLE);
				// Redraws so that a colour changed above takes effect immediately.
				nightOverlay.invalidate();
			} else {
				nightOverlay.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void setVisibility(int visibility) {
		if (adView != null) {
			adView.setVisibility(visibility);
		}
		if (nightOverlay != null) {
			// The overlay follows the requested visibility only while night mode is on; otherwise
			// it stays invisible even when the banner is shown.
			if (nightMode) {
				nightOverlay.setVisibility(visibility);
			} else {
				nightOverlay.setVisibility( View.INVISIBLE);
			}
		}
	}

	/**
	 * Fills its whole bounds with one colour. The colour is read on each draw, so a change shows
	 * after the next invalidate.
	 */
	public static class DimView extends View {

		public int color = 0;
		private Paint paint = null;

		public DimView(Context context) {
			super(context);
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			paint.setColor(color);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}

}
