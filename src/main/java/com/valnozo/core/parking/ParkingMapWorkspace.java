/*
 * Lays out the parking screen: a header, a map, a parking list, a full-size links layer, three map
 * controls, a small help control, an optional purchase button, an optional ad banner and a
 * full-screen help overlay. Callers register the eight numbered children through add, each type
 * once, and onMeasure and onLayout look every one of them up, so all eight must exist before the
 * first measure pass. onMeasure splits the space by orientation, giving the parking list 30% of
 * one side, and onLayout places children from those measured sizes and stacks them in a fixed
 * z-order. The banner is created lazily while measuring in a non-pro app and is guarded by
 * adViewAccess against killAd.
 */
package com.valnozo.core.parking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.Pinkamena;
import com.valnozo.core.R;
import com.valnozo.core.map.AdViewBox2;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Utils;
import com.valnozo.toolcore.config.AppConfig;
import com.valnozo.toolcore.help.HelpOverlayView;
import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;

public class ParkingMapWorkspace extends ViewGroup {

	private static final String TAG = "ParkingMapWorkspace";

	/**
	 * Child type ids; add also uses them as view ids and as keys of mViews.
	 */
	public static final int VIEW_MAP = 0;
	public static final int VIEW_PARKING = 1;
	public static final int VIEW_LINKS = 2;
	public static final int VIEW_INFO = 3;
	public static final int VIEW_ZOOM_IN = 4;
	public static final int VIEW_ZOOM_OUT = 5;
	public static final int VIEW_TRACK = 6;
	public static final int VIEW_HELP = 7;

	/**
	 * Highest type add accepts; only this upper bound is checked.
	 */
	private static final int LAST_KNOWN_TYPE = 7;

	private final Context mContext;

	private final HashMap<Integer, ViewHolder> mViews = new HashMap<Integer, ViewHolder>();

	private AdViewBox2 mAdBox = null;
	/**
	 * Reused on each layout pass to place the ad box.
	 */
	private final Rect mAdRect = new Rect();

	/**
	 * Multiplied by onePix and truncated when measuring: with onePix 2.0 the banner gets an exact
	 * 106-pixel height.
	 */
	protected int adHeight = 53;
	protected float onePix = 1.0f;
	
	private boolean mFirstRun = false;
	
	private Button mPurchaseButton = null;
	private HelpOverlayView mHelpView = null;

	public ParkingMapWorkspace(Context context) {
		super(context);
		mContext = context;
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		d.getMetrics(metrics);
		onePix = Utils.getOnePixel(getResources().getDimension(R.dimen.one_pixel_real));

		// Padding is 2% of the shorter screen side: 1080x1920 gives 21. This and mControlSize are
		// static, so each new workspace overwrites them for all instances.
		mControlPadding = (int) (DEF_PADDING_RATIO * Math.min(metrics.widthPixels, metrics.heightPixels));
		// Controls are 2.5 times the configured UI radius, truncated: radius 20 gives 50.
		mControlSize =  (int)(AppConfig.getInstance(mContext).defUiRadius * 2.5f);

		addHelpView(new HelpOverlayView(context));
		
		SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(mContext.getApplicationContext());
		if (sp != null) {
			mFirstRun = sp.getBoolean("PREF_FIRST_MAP_RUN", true);
			
			if (mFirstRun) {
				// Written false with a synchronous commit, so later workspaces in this profile
				// start with the overlay hidden.
				SharedPreferences.Editor ed = sp.edit();
		        ed.putBoolean("PREF_FIRST_MAP_RUN", false);
		        ed.commit();
		        mHelpView.setVisibility(View.VISIBLE);
			}
		}
		
	}

	/**
	 * Returns false for a type above LAST_KNOWN_TYPE or one already registered; a new child gets
	 * its type as view id and wrap-content params, its real size coming later from onMeasure.
	 */
	public boolean add(View child, int type) {
		if (type > LAST_KNOWN_TYPE)
			return false;
		for (ViewHolder holder : mViews.values()) {
			if (holder.mViewType == type) {
				return false;
			}
		}
		ViewHolder holder = new ViewHolder(child, type);
		mViews.put(type, holder);
		holder.mView.setId(type);
		// set default parameters
		addView(holder.mView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return true;
	}

	public void addHelpView(HelpOverlayView child) {
		mHelpView = child;
		
		// set default parameters
		addView(mHelpView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mHelpView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Once set, onMeasure and onLayout size the button and pin it to the right edge, centered on
	 * the parking list.
	 */
	public void addPurchaseButton(Button button) {
		mPurchaseButton = button;

		// set default parameters
		addView(mPurchaseButton, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mPurchaseButton.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Lock shared by onMeasure and killAd around reading and replacing mAdBox.
	 */
	protected Object adViewAccess = new Object();
	
	/**
	 * Removes the banner children only in mode 0 with a main ad view; mAdBox must be non-null,
	 * which killAd checks first.
	 */
	protected void detachCurrentAdView() {
		if(mAdBox.mode == 0 && mAdBox.mainAdView != null) {
			removeView(mAdBox.mainAdView);
			removeView(mAdBox.dimView);
		}
	}
	
	/**
	 * Throws NullPointerException for a type never added, since the holder lookup returns null.
	 */
	public View get(int type) {
		return mViews.get(type).mView;
	}

	/**
	 * Sizes from the last measure pass; static, so shared by every workspace instance.
	 */
	private static int mFullWidth;
	private static int mFullHeight;
	private static int mVisibleWidth;
	private static int mVisibleHeight;

	private static int mControlPadding = 4;
	private static int mControlSize = 20;
	private static float DEF_PADDING_RATIO = (float)0.02; // of smallest side

	private static float DEF_CONTROL_RATIO = 0.25f; 

	private static int padLeft;
	private static int padRight;
	private static int padTop;
	private static int padBottom;

	/**
	 * Must run after onMeasure sets mFullWidth and mFullHeight; visible size is the full size
	 * minus the insets.
	 */
	private static void calculatePaddings() {
		mVisibleWidth = mFullWidth-(padLeft + padRight);
		mVisibleHeight = mFullHeight-(padTop + padBottom);
	}

	/**
	 * Relies on a prior measure pass; width equal to or above height counts as landscape, matching
	 * the test in onMeasure.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int u_right = right - left;
		int u_bottom = bottom - top;

		boolean portrait = false;
		if (u_right < u_bottom) {
			portrait = true;
		}

		// header
		ViewHolder headerView = mViews.get(VIEW_INFO);
		// Header sits at the top-left inset; the map starts at its bottom edge.
		headerView.mRect.set(padLeft, padTop, padLeft + headerView.mView.getMeasuredWidth(), padTop
				+ headerView.mView.getMeasuredHeight());

		// map-view
		ViewHolder mapView = mViews.get(VIEW_MAP);
		mapView.mRect.set(padLeft, headerView.mRect.bottom, padLeft + mapView.mView.getMeasuredWidth(),
				headerView.mRect.bottom + mapView.mView.getMeasuredHeight());
		
		// parking view: below the map in portrait, right of it in landscape
		ViewHolder parkingView = mViews.get(VIEW_PARKING);
		
		// Landscape puts parking in a column at the map's right edge, starting at the top inset.
		if (portrait) {
			parkingView.mRect.set(padLeft, mapView.mRect.bottom, padLeft + parkingView.mView.getMeasuredWidth(),
					mapView.mRect.bottom + parkingView.mView.getMeasuredHeight());
		} else {
			parkingView.mRect.set(mapView.mRect.right, padTop, mapView.mRect.right + parkingView.mView.getMeasuredWidth(),
					padTop + parkingView.mView.getMeasuredHeight());
		}
		
		// links view
		ViewHolder linksView = mViews.get(VIEW_LINKS);
		// A GONE links layer keeps its previous rectangle, which setViewLayoutFromRect still
		// applies.
		if (linksView.mView.getVisibility() != View.GONE) {
			linksView.mRect.set(0, 0, u_right, u_bottom);
		}

		if (mAdBox != null) {
			mAdRect.set(0, 0, mAdBox.getMeasuredWidth(), mAdBox.getMeasuredHeight());
			if (portrait) {
					// Centers the banner under the parking list: width 1080 and banner 320 give
					// left 540 - 160 = 380. Landscape aligns it to the top-right inset, over the
					// parking column.
					mAdRect.offsetTo(u_right / 2 - mAdRect.width() / 2,
							parkingView.mRect.bottom);
			} else {
					mAdRect.offsetTo(u_right - mAdBox.getMeasuredWidth() - padRight, padTop);
			}
			mAdBox.layout(mAdRect.left, mAdRect.top, mAdRect.right, mAdRect.bottom);
			mAdBox.setVisibility(View.VISIBLE);
		}

		// places through map view: by default adjust them on the right-bottom corner
		ViewHolder trackView = mViews.get(VIEW_TRACK);
		trackView.mRect.set(0, 0, trackView.mView.getMeasuredWidth(), trackView.mView.getMeasuredHeight());
		// Track anchors the map's bottom-right corner: map right 1080, bottom 1300, a 100x100
		// control and zero right inset give top-left (980, 1200).
		int baseX = mapView.mRect.right - padRight - trackView.mRect.width();
		int baseY = mapView.mRect.bottom - trackView.mRect.height();
		
		trackView.mRect.offsetTo(baseX, baseY);

		ViewHolder zoomInView = mViews.get(VIEW_ZOOM_IN);
		zoomInView.mRect.set(0, 0, zoomInView.mView.getMeasuredWidth(), zoomInView.mView.getMeasuredHeight());
		int dy = zoomInView.mRect.height();
		// Zoom-in goes directly above the track control, so in that example its bottom is 1200.
		zoomInView.mRect.offsetTo(baseX, trackView.mRect.top - dy);

		ViewHolder zoomOutView = mViews.get(VIEW_ZOOM_OUT);
		zoomOutView.mRect.set(0, 0, zoomOutView.mView.getMeasuredWidth(), zoomOutView.mView.getMeasuredHeight());
		int dx = zoomOutView.mRect.width();
		// Zoom-out goes directly left of the track control at the same top, ending at x 980.
		zoomOutView.mRect.offsetTo(trackView.mRect.left - dx, baseY);

		ViewHolder helpView = mViews.get(VIEW_HELP);
		helpView.mRect.set(0, 0, helpView.mView.getMeasuredWidth(), helpView.mView.getMeasuredHeight());
		helpView.mRect.offsetTo(padLeft, mapView.mRect.bottom - helpView.mRect.height());
		
		setViewLayoutFromRect(mapView);
		setViewLayoutFromRect(parkingView);
		setViewLayoutFromRect(linksView);
		setViewLayoutFromRect(trackView);
		setViewLayoutFromRect(zoomInView);
		setViewLayoutFromRect(zoomOutView);
		setViewLayoutFromRect(headerView);
		setViewLayoutFromRect(helpView);
		
		if (mPurchaseButton != null) {
			Rect bRect = new Rect();
			bRect.set(0, 0, mPurchaseButton.getMeasuredWidth(), mPurchaseButton.getMeasuredHeight());
			// Parking top 1400 and height 576 with a 100-pixel button give top 1400 + 288 - 50 =
			// 1638.
			bRect.offsetTo(u_right - padRight - bRect.width(), parkingView.mRect.top + parkingView.mRect.height()/2 - bRect.height()/2);
			mPurchaseButton.layout(bRect.left, bRect.top, bRect.right, bRect.bottom);
		}

		// Each call moves a child to the top of the stack, so children brought forward later draw
		// over earlier ones and the help overlay ends up topmost.
		bringChildToFront(mapView.mView);
		bringChildToFront(parkingView.mView);
		bringChildToFront(linksView.mView);
		bringChildToFront(headerView.mView);
		bringChildToFront(trackView.mView);
		bringChildToFront(zoomInView.mView);
		bringChildToFront(zoomOutView.mView);
		bringChildToFront(helpView.mView);
		
		if (mAdBox != null) {
			// Needs mainAdView and dimView to be non-null whenever the box exists.
			bringChildToFront(mAdBox.mainAdView);
			bringChildToFront(mAdBox.dimView);
		}
		if (mPurchaseButton != null)
			bringChildToFront(mPurchaseButton);
		if (mHelpView != null) {
			// The overlay always covers the whole workspace regardless of its measured size.
			mHelpView.layout(0, 0, u_right, u_bottom);
			bringChildToFront(mHelpView);
		}
		
		// rebuild help links
		
		if (u_bottom > 100 && u_right > 100) {
			// Help areas are rebuilt only when both sides exceed 100 pixels, with reset called
			// before the six areas are registered again; mHelpView is used without a null check,
			// relying on the constructor having set it.
			mHelpView.reset();
			Resources res = mContext.getResources();
			mHelpView.setHelpArea(parkingView.mRect, res.getString(R.string.map_park_list_help));
			mHelpView.setHelpArea(zoomInView.mRect, res.getString(R.string.map_zoom_in_help));
			mHelpView.setHelpArea(zoomOutView.mRect, res.getString(R.string.map_zoom_out_help));
			mHelpView.setHelpArea(trackView.mRect, res.getString(R.string.map_track_help));
			mHelpView.setHelpArea(headerView.mRect, res.getString(R.string.map_info_help));
			mHelpView.setHelpArea(mapView.mRect, res.getString(R.string.map_map_help));
		}

	}
	
	private static void setViewLayoutFromRect(ViewHolder holder) {
		holder.mView.layout(holder.mRect.left, holder.mRect.top, holder.mRect.right, holder.mRect.bottom);
	}
	
	/**
	 * Measures one registered control square, both sides from controlSize; UNSPECIFIED lets the
	 * view pick its size, EXACTLY forces it.
	 */
	private void resizeControl(int type, int controlSize, int mode) {
		final ViewHolder mapView = mViews.get(type);
		mapView.mView.measure(MeasureSpec.makeMeasureSpec(controlSize, mode),
				MeasureSpec.makeMeasureSpec(controlSize, mode));
	}

	/**
	 * Always reports the full spec sizes; below 11 pixels on either side it returns before
	 * measuring any child, leaving their measured sizes as they were.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mFullWidth = MeasureSpec.getSize(widthMeasureSpec);
		mFullHeight = MeasureSpec.getSize(heightMeasureSpec);

		boolean isPortrait = false;
		if (mFullWidth < mFullHeight) {
			isPortrait = true;
		}

		if (mFullWidth <= 10 || mFullHeight <= 10) {
			setMeasuredDimension(mFullWidth, mFullHeight);
			return;
		}

		calculatePaddings();
		
		// find minimum space available
		int min = Math.min(mVisibleWidth, mVisibleHeight);

		// parking
		ViewHolder parkingView = mViews.get(VIEW_PARKING);
		// Portrait gives parking 30% of the visible height, landscape 30% of the width, truncated:
		// 1080x1920 gives 1080x576, 1920x1080 gives 576x1080.
		int parkingWidth = mVisibleWidth;
		int parkingHeight = mVisibleHeight;
		if (isPortrait) {
			parkingWidth = mVisibleWidth;
			parkingHeight = (int) (0.3f * mVisibleHeight);
		} else {
			parkingWidth = (int) (0.3f * mVisibleWidth);
			parkingHeight = mVisibleHeight;
		}

		parkingView.mView.measure(MeasureSpec.makeMeasureSpec(parkingWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(parkingHeight, MeasureSpec.EXACTLY));
		
		// header
		ViewHolder helpView = mViews.get(VIEW_INFO);
		// In landscape the header fills the space left of the parking column, e.g. 1920 - 576 =
		// 1344; its height may be up to parkingHeight.
		int headerWidth = mVisibleWidth;
		if (isPortrait) {
			headerWidth = parkingWidth;
		} else {
			headerWidth = mVisibleWidth-parkingWidth;
		}
		helpView.mView.measure(MeasureSpec.makeMeasureSpec(headerWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(parkingHeight, MeasureSpec.AT_MOST));

		// Height taken from the map: the header alone in landscape, header plus parking in
		// portrait, plus the banner in portrait when one exists.
		int linksHeight = helpView.mView.getMeasuredHeight();
		if (isPortrait)
			linksHeight += parkingHeight;

		// links
		final ViewHolder linksView = mViews.get(VIEW_LINKS);
		// Measured to the whole visible area so the lines can cross every other child.
		linksView.mView.measure(MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mVisibleHeight, MeasureSpec.EXACTLY));

		// Built on the first measure of a non-pro app; after killAd clears it, the next measure
		// builds a new one.
		if(!Utils.isPro(mContext, Utils.speedoProPattern)) {
			
			if(mAdBox == null)
				mAdBox = createBanner();
			
			synchronized (adViewAccess) {
				if (mAdBox != null) {
					mAdBox.measure(MeasureSpec.makeMeasureSpec(mFullWidth, MeasureSpec.AT_MOST),
							MeasureSpec.makeMeasureSpec((int)(adHeight * onePix), MeasureSpec.EXACTLY));
					if (isPortrait) {
						// Portrait adds the main ad view's measured height, not the box's.
						linksHeight += mAdBox.mainAdView.getMeasuredHeight();
					}
				}
			}
		}

		// map
		final ViewHolder speedoView = mViews.get(VIEW_MAP);
		
		int mapWidth = mVisibleWidth;
		int mapHeight = mVisibleHeight;

		// Map gets the rest: portrait 1920 - (header 100 + 576) = 1244 high at full width;
		// landscape 1344 wide and 1080 - 100 = 980 high.
		if (isPortrait)
			mapHeight = mVisibleHeight - linksHeight;
		else {
			mapHeight = mVisibleHeight - linksHeight;
			mapWidth = mVisibleWidth - parkingWidth;
		}

		speedoView.mView.measure(MeasureSpec.makeMeasureSpec(mapWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mapHeight, MeasureSpec.EXACTLY));

		// controls share the same size
		resizeControl(VIEW_ZOOM_IN, mControlSize, MeasureSpec.UNSPECIFIED);
		resizeControl(VIEW_ZOOM_OUT, mControlSize, MeasureSpec.UNSPECIFIED);
		resizeControl(VIEW_TRACK, mControlSize, MeasureSpec.UNSPECIFIED);
		
		// Help control is forced to the control size over 1.5: 50 / 1.5 = 33.33, truncated to 33.
		resizeControl(VIEW_HELP, (int)(mControlSize/1.5), MeasureSpec.EXACTLY);
		
		if (mPurchaseButton != null) {
			mPurchaseButton.measure(MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(parkingHeight, MeasureSpec.AT_MOST));
		}
		
		if (mHelpView != null) {
			// onLayout ignores this measured size and stretches the overlay to the full view.
			mHelpView.measure(MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(mVisibleHeight, MeasureSpec.AT_MOST));
		}
		

		setMeasuredDimension(mFullWidth, mFullHeight);

	}

	/**
	 * Returns null in a pro app; otherwise builds the box with the PREF_ADULT_ADS choice, true
	 * when unset or without profile preferences, and adds its main and dim views as children so
	 * onLayout can place them.
	 */
	private AdViewBox2 createBanner() {
		boolean isAdultAdsOn = true;
		
		AdViewBox2 box2 = null;
		if (!Utils.isPro(mContext, Utils.speedoProPattern)) {
			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
			if (prefs != null) {
				isAdultAdsOn = prefs.getBoolean("PREF_ADULT_ADS", true);
			}
			
			box2 = new AdViewBox2(mContext, 0, isAdultAdsOn);
			
			if (box2 != null) {
				if (box2.mode == 0) {
					if (box2.mainAdView != null) {
						// In mode 0 the main ad view is made non-focusable.
						box2.mainAdView.setFocusable(false);
						AdRequest request = new AdRequest.Builder()
							.build();
						Pinkamena.DianePie();
					}
				}
				
				box2.onUpdatePreferences();
				addView(box2.mainAdView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				addView(box2.dimView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
		} 
		
		return box2;
	}

	/**
	 * Pairs a child with its type and a rectangle reused by each layout pass.
	 */
	private static class ViewHolder {
		public final View mView;
		public final int mViewType;
		public final Rect mRect = new Rect();

		public ViewHolder(View view, int type) {
			mView = view;
			mViewType = type;
		}
	}
	
	/**
	 * Under the lock, detaches the banner children, finishes the box and drops it; does nothing
	 * when no banner exists.
	 */
	public void killAd() {
		synchronized (adViewAccess) {
			if (mAdBox != null) {
				Log.d(TAG, "Kill Ads");
				detachCurrentAdView();
				mAdBox.finish();
				mAdBox = null;
			}
		}
		
	}
	
	/**
	 * Forwarded to the banner if one exists, without taking adViewAccess.
	 */
	public void onDestroy() {
		if (mAdBox != null)
			mAdBox.onDestroy();
	}

	public void onResume() {
		if (mAdBox != null)
			mAdBox.onResume();
	}

	public void onPause() {
		if (mAdBox != null)
			mAdBox.onPause();
	}

}
