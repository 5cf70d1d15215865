/*
 * Sizes and positions a fixed set of map-screen views in a vertical stack, plus an optional player
 * control, purchase button, full-screen help overlay and, when Utils.isPro reports false, an ad
 * banner. Views are registered with add() under a VIEW_* code. Every code from VIEW_MAP to
 * VIEW_ZOOM_TRACK must be registered before the first measure, because onMeasure and onLayout look
 * each one up by code. onMeasure gives each chart, the player and the banner (portrait only) its
 * height, then the info panel, and gives the map exactly what remains. onLayout then stacks info,
 * map, speed and elevation from the top, floats the zoom controls over the map's bottom-right
 * corner and sets the drawing order. Full, visible and control sizes live in static fields, so all
 * instances share them.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.Pinkamena;
import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Utils;
import com.valnozo.toolcore.config.AppConfig;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * This is implementation of responsive layout with calculation of the best view's sizes
 * for different canvas sizes.
 *
 */
public class MapWorkspace extends ViewGroup {

	private static final String TAG = "MapWorkspace";
	/**
	 * Highest VIEW_* code, so mViewPos gets one slot for each code from 0 to 6.
	 */
	private static final int LAST_KNOWN_TYPE = 6;

	private static float DEF_PADDING_RATIO = 0.02f;
	private static float DEF_CONTROL_RATIO = 0.25f;

	/**
	 * Subtracted from the full size in calculatePaddings; while all four stay 0, the visible size
	 * equals the full size.
	 */
	private static int padLeft = 0;
	private static int padRight = 0;
	private static int padTop = 0;
	private static int padBottom = 0;
	private static int mVisibleWidth;
	private static int mVisibleHeight;
	private static int mFullWidth;	
	private static int mFullHeight;	
	private static int mControlPadding = 4;
	private static int mControlSize = 20;
	
	
	public static final int VIEW_MAP = 0;
	public static final int VIEW_SPEED_CHART = 1;
	public static final int VIEW_INFO = 2;
	public static final int VIEW_ELEVATION_CHART = 3;
	public static final int VIEW_ZOOM_IN = 4;
	public static final int VIEW_ZOOM_OUT = 5;
	public static final int VIEW_ZOOM_TRACK = 6;
	
	/**
	 * Pairs a child view with its VIEW_* code and a reusable rect that onLayout fills with the
	 * view's bounds before applying them.
	 */
	private static class ViewHolder {
		public final View mView;
		public final Rect mRect = new Rect();
		public final int mViewType;
		
		public ViewHolder(View view, int viewtype) {
			mView = view; 
			mViewType = viewtype;
		}
	}
	
	private static void calculatePaddings() {
		mVisibleWidth = mFullWidth - padLeft - padRight;
		mVisibleHeight = mFullHeight - padTop - padBottom;
	}
	
	private final ArrayList<ViewHolder> mViews = new ArrayList<ViewHolder>();
	/**
	 * Maps a VIEW_* code to that view's index in mViews, so get() and the layout code can find a
	 * view by code.
	 */
	private final int[] mViewPos = new int[LAST_KNOWN_TYPE + 1];
	private AdViewBox2 mAdBox = null;
	private final Context mContext;
	private final Rect mAdRect = new Rect();
	protected int adHeight = 90;
	protected float onePix = 1;
	private boolean mFirstRun = false;
	private Button mPurchaseButton = null;
	private HelpView mHelpView = null;
	private PlayerControl mPlayerView = null;
	
	/**
	 * Lock shared by killAd and the banner measuring in onMeasure, so the banner is not torn down
	 * while it is being measured.
	 */
	protected Object adViewAccess = new Object();
	
	public MapWorkspace(Context context) {
		super(context);
		
		mContext = context;
		
		final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		onePix = Utils.getOnePixel(getResources().getDimension(R.dimen.one_pixel_real));
		
		// 2% of the shorter display side; for example, a 1080x1920 screen gives 21.
		mControlPadding = (int)(Math.min(metrics.widthPixels, metrics.heightPixels) * DEF_PADDING_RATIO);
		
		// Zoom buttons are measured as squares of this size; a default UI radius of 16 gives 40.
		mControlSize = (int)(AppConfig.getInstance(mContext).defUiRadius * 2.5f);
		
		// The help overlay must exist before the first-run check below, because that check makes
		// it visible; addHelpView starts it hidden.
		addHelpView(new HelpView(context));		
		
		final SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(mContext.getApplicationContext());		
		if (settings != null) {			
			// The flag defaults to true and is written back as false at once, so the help overlay
			// shows only on the first map opening for the current profile's preferences.
			mFirstRun = settings.getBoolean("PREF_FIRST_MAP_RUN", true);
			if (mFirstRun) {
				final SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("PREF_FIRST_MAP_RUN", false);
				editor.commit();
				mHelpView.setVisibility(VISIBLE);
			}
		}
	}
		
	/**
	 * Adds View into the layout
	 * @param view a View
	 * @param code position (VIEW_* constants)
	 */
	public boolean add(View view, int code) {
		// Codes above LAST_KNOWN_TYPE are rejected. A code that is already registered is also
		// rejected, so each code holds at most one view.
		if (code > LAST_KNOWN_TYPE)
			return false;
		
		for (ViewHolder vh: mViews)
			if (vh.mViewType == code) {
				return false;
			}
		
		ViewHolder vh = new ViewHolder(view, code);
		mViews.add(vh);
		mViewPos[code] = mViews.size() - 1;
		
		// Rebuilds the code-to-index table from mViews order; as views are only appended, this
		// gives the same index stored above.
		synchViews();
		// The view's id becomes its VIEW_* code.
		vh.mView.setId(code);
		addView(vh.mView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		return true;
	}
	
	/**
	 * Creates AdViewBox2 and adds it to layouted views stack
	 * @return the new AdViewBox2, or null for the pro version
	 */
	private AdViewBox2 createBanner() {				
		AdViewBox2 adView = null;
		
		// The pro check leaves adView null, so the caller sets no banner and onMeasure reserves no
		// space for one.
		boolean isPro = Utils.isPro(mContext, Utils.speedoProPattern);
		if (!isPro) {
			final SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(mContext);
			// Adult ads stay enabled when the profile preferences are unavailable or have no
			// stored choice.
			boolean enableAdultAds = true;
			if (settings != null)
				enableAdultAds = settings.getBoolean("PREF_ADULT_ADS", true);
			adView = new AdViewBox2(mContext, 0, enableAdultAds);
			
			if (adView != null) {
				
				// Only mode 0 with a present main ad view gets an ad request here; the main view
				// is made non-focusable.
				if ((adView.mode == 0) && (adView.mainAdView != null)) {
					//	ADD MOB
					adView.mainAdView.setFocusable(false);
		            AdRequest adRequest = new AdRequest.Builder().build();
		            AdView mainAdView = adView.mainAdView;
		            Pinkamena.DianePie();
				}
				
				adView.onUpdatePreferences();

				// LAYOUT'S WAY OF ADDING CUSTOM VIEWS				
				addView(adView.mainAdView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				addView(adView.dimView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));				
			}
		}
		
		return adView;
	}	
	
	public void addHelpView(HelpView view) {
		mHelpView = view;
		addView(mHelpView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mHelpView.setVisibility(INVISIBLE);
	}

	public void addPlayerView(PlayerControl player, boolean visible) {
		mPlayerView = player;
		addView(mPlayerView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		if (visible)
			mPlayerView.setVisibility(VISIBLE);
		else
			mPlayerView.setVisibility(GONE);
	}

	public void addPurchaseButton(Button button) {
		mPurchaseButton = button;
		addView(mPurchaseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mPurchaseButton.setVisibility(VISIBLE);
	}
	
	/**
	 * Expects mAdBox to be non-null, as killAd checks before calling. Views are removed only in
	 * mode 0 with a main ad view present.
	 */
	protected void detachCurrentAdView() {
		// Remove an existing ad
		if (mAdBox.mode == 0) {
			if (mAdBox.mainAdView != null) {
				removeView(mAdBox.mainAdView);
				removeView(mAdBox.dimView);
			}
		}
	}

	public View get(int code) {
		// The code must have been registered through add(); the index comes from mViewPos.
		return mViews.get(mViewPos[code]).mView;
	}
	
	/**
	 * Completely shutdown an AdVieBox
	 */
	public void killAd() {
		// On the lock shared with onMeasure. Clearing mAdBox lets a later onMeasure in the free
		// version build a fresh banner through createBanner.
		synchronized (adViewAccess) {
			if (mAdBox != null) {
				Log.d(TAG, "Kill Ads");
				// Remove an existing ad
				detachCurrentAdView();
				mAdBox.finish();
				mAdBox = null;
			}
		}
	}

	public void onDestroy() {
		if (mAdBox != null) 
			mAdBox.onDestroy();		
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// place components sequentially from top to down 
		ViewHolder vh = mViews.get(mViewPos[VIEW_INFO]);
		// Info panel at the top-left padding corner; each following rect starts at the bottom of
		// the one before it.
		vh.mRect.set(padLeft, padTop, padLeft + vh.mView.getMeasuredWidth(), vh.mView.getMeasuredHeight() + padTop);
		ViewHolder vhChart = mViews.get(mViewPos[VIEW_MAP]);
		vhChart.mRect.set(padLeft, vh.mRect.bottom, padLeft + vhChart.mView.getMeasuredWidth(), vhChart.mView.getMeasuredHeight() + vh.mRect.bottom);
		ViewHolder vhSpeed = mViews.get(mViewPos[VIEW_SPEED_CHART]);
		vhSpeed.mRect.set(padLeft, vhChart.mRect.bottom, padLeft + vhSpeed.mView.getMeasuredWidth(), vhChart.mRect.bottom + vhSpeed.mView.getMeasuredHeight());
		ViewHolder vhElev = mViews.get(mViewPos[VIEW_ELEVATION_CHART]);
		// no space reservation for invisible views
		if (vhElev.mView.getVisibility() != GONE)
			vhElev.mRect.set(padLeft, vhSpeed.mRect.bottom, padLeft + vhElev.mView.getMeasuredWidth(), vhSpeed.mRect.bottom + vhElev.mView.getMeasuredHeight());
		
		int width = r - l;
		int height = b - t;

		// Orientation decides where the banner goes: portrait puts it below the charts, landscape
		// puts it at the right edge.
		boolean isPortrait = (width < height);
		
		// Stays empty (bottom 0) when there is no visible player, so the banner's Math.max below
		// picks the speed chart bottom.
		Rect mRectPlayer = new Rect();
		if (mPlayerView != null && mPlayerView.getVisibility() != GONE) {
			int yPos = vhSpeed.mRect.bottom;
			if (vhElev.mView.getVisibility() != GONE)
				yPos = vhElev.mRect.bottom;
			mRectPlayer.set(0, 0, mPlayerView.getMeasuredWidth(), mPlayerView.getMeasuredHeight());
			// Horizontally centered under the lowest chart; a 300-wide player on a 1080-wide
			// canvas starts at x = 390.
			mRectPlayer.offsetTo(width/2 - mRectPlayer.width()/2, yPos);
			mPlayerView.layout(mRectPlayer.left, mRectPlayer.top, mRectPlayer.right, mRectPlayer.bottom);			
		}
		if (mAdBox != null) {
			mAdRect.set(0, 0, mAdBox.getMeasuredWidth(), mAdBox.getMeasuredHeight());
			if (isPortrait) {
				mAdRect.offsetTo(width/2 - mAdRect.width()/2, Math.max(vhSpeed.mRect.bottom, mRectPlayer.bottom));
			} else {
				// In landscape the banner overlaps the map's top-right corner; onMeasure reserves
				// no height for it in this case.
				mAdRect.offsetTo(width - mAdBox.getMeasuredWidth() - padRight, vhChart.mRect.top);
			}				
			mAdBox.layout(mAdRect.left, mAdRect.top, mAdRect.right, mAdRect.bottom);
			mAdBox.setVisibility(VISIBLE);
		}

		// show zoom controls
		ViewHolder vhZoomTr = mViews.get(mViewPos[VIEW_ZOOM_TRACK]);
		vhZoomTr.mRect.set(0, 0, vhZoomTr.mView.getMeasuredWidth(), vhZoomTr.mView.getMeasuredHeight());
		// Zoom-to-track button sits at the right edge with its bottom on the map bottom. With
		// width 1080, size 40 and map bottom 1270, it goes at (1040, 1230). Zoom-in goes directly
		// above it at (1040, 1190), and zoom-out to its left at (1000, 1230).
		int newLeft = width - vhZoomTr.mRect.width() - padRight;
		int newTop = vhChart.mRect.bottom - vhZoomTr.mRect.height();
		vhZoomTr.mRect.offsetTo(newLeft, newTop);

		ViewHolder vhZoomIn = mViews.get(mViewPos[VIEW_ZOOM_IN]);
		vhZoomIn.mRect.set(0, 0, vhZoomIn.mView.getMeasuredWidth(), vhZoomIn.mView.getMeasuredHeight());
		vhZoomIn.mRect.offsetTo(newLeft, vhZoomTr.mRect.top - vhZoomIn.mRect.height());

		ViewHolder vhZoomOut = mViews.get(mViewPos[VIEW_ZOOM_OUT]);
		vhZoomOut.mRect.set(0, 0, vhZoomOut.mView.getMeasuredWidth(), vhZoomOut.mView.getMeasuredHeight());
		vhZoomOut.mRect.offsetTo(vhZoomTr.mRect.left - vhZoomOut.mRect.width(), newTop);
		
		// apply the computed rects
		setViewLayoutFromRect(vhChart);		
		setViewLayoutFromRect(vh);
		setViewLayoutFromRect(vhSpeed);
		setViewLayoutFromRect(vhElev);
		setViewLayoutFromRect(vhZoomTr);
		setViewLayoutFromRect(vhZoomIn);
		setViewLayoutFromRect(vhZoomOut);
		
		// place the "Purchase" button
		if (mPurchaseButton != null) {
			Rect mRect = new Rect();
			mRect.set(0, 0, mPurchaseButton.getMeasuredWidth(), mPurchaseButton.getMeasuredHeight());
			// Right-aligned and vertically centered on the speed chart.
			mRect.offsetTo(width - padRight - mRect.width(), vhSpeed.mRect.top + vhSpeed.mRect.height()/2 - mRect.height()/2);
			mPurchaseButton.layout(mRect.left, mRect.top, mRect.right, mRect.bottom);
		}
		
		// SETING Z ORDERS FOR SIBLINGS
		bringChildToFront(vhChart.mView);
		bringChildToFront(vh.mView);
		bringChildToFront(vhSpeed.mView);
		bringChildToFront(vhElev.mView);
		if (mPlayerView != null)
			bringChildToFront(mPlayerView);
		bringChildToFront(vhZoomTr.mView);
		bringChildToFront(vhZoomIn.mView);
		bringChildToFront(vhZoomOut.mView);
		if (mAdBox != null) {
			bringChildToFront(mAdBox.mainAdView);
			bringChildToFront(mAdBox.dimView);
		}
		if (mPurchaseButton != null)
			bringChildToFront(mPurchaseButton);			
		
		if (mHelpView != null) {
			mHelpView.layout(0, 0, width, height);
			bringChildToFront(mHelpView);
		}
		
		// initialize help areas and hints
		if (height > 100 && width > 100) {			
			mHelpView.reset();
			final Resources r2 = mContext.getResources();
			mHelpView.setHelpArea(vhSpeed.mRect, r2.getString(R.string.map_speed_chart_help));
			mHelpView.setHelpArea(vhZoomIn.mRect, r2.getString(R.string.map_zoom_in_help));
			mHelpView.setHelpArea(vhZoomOut.mRect, r2.getString(R.string.map_zoom_out_help));
			mHelpView.setHelpArea(vhZoomTr.mRect, r2.getString(R.string.map_zoom_all_help));
			mHelpView.setHelpArea(vhElev.mRect, r2.getString(R.string.map_elevation_chart_help));
			mHelpView.setHelpArea(vhChart.mRect, r2.getString(R.string.map_map_help));
			if (mPlayerView != null)
				mHelpView.setHelpArea(mRectPlayer, "Player Control");
		}		
	}	

	private static void setViewLayoutFromRect(ViewHolder vh) {
		vh.mView.layout(vh.mRect.left, vh.mRect.top, vh.mRect.right, vh.mRect.bottom);		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Sizes are taken from the specs whatever their mode, and the same values are reported by
		// setMeasuredDimension at the end.
		mFullWidth = MeasureSpec.getSize(widthMeasureSpec);
		mFullHeight = MeasureSpec.getSize(heightMeasureSpec);
		boolean isPortrait = mFullWidth < mFullHeight;
		// Below 11 pixels on either side no child is measured; only the view's own size is set.
		if (mFullWidth > 10 && mFullHeight > 10) {
			
			int mChartHeight = 0;
			calculatePaddings();
			
			// Caps the player's width at the shorter visible side.
			final int fifthWidth = Math.min(mVisibleWidth, mVisibleHeight);
		
			// measure speed chart
			ViewHolder vhSpeed = mViews.get(mViewPos[VIEW_SPEED_CHART]);
			vhSpeed.mView.measure(MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(mVisibleHeight, MeasureSpec.AT_MOST));
			// mChartHeight collects the height of everything stacked outside the map, so the map
			// gets what is left.
			mChartHeight = vhSpeed.mView.getMeasuredHeight();
			final int speedChartHeight = mChartHeight;
									
			// The pro path measures the elevation chart and adds its height unless it is GONE; the
			// free path instead adds the banner.
			if (Utils.isPro(mContext, Utils.speedoProPattern)) {
				// measure elevation chart
				final ViewHolder vhElev = mViews.get(mViewPos[VIEW_ELEVATION_CHART]);
				vhElev.mView.measure(MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(mVisibleHeight, MeasureSpec.AT_MOST));
				if (vhElev.mView.getVisibility() != GONE)
					mChartHeight += vhElev.mView.getMeasuredHeight();
				
				// set player size
				mPlayerView.measure(MeasureSpec.makeMeasureSpec(fifthWidth, MeasureSpec.AT_MOST), 
						MeasureSpec.makeMeasureSpec(speedChartHeight, MeasureSpec.UNSPECIFIED));
				
				if (mPlayerView.getVisibility() != GONE)
					mChartHeight += mPlayerView.getMeasuredHeight();
				
			} else {
				// set player size
				mPlayerView.measure(MeasureSpec.makeMeasureSpec(fifthWidth, MeasureSpec.AT_MOST), 
						MeasureSpec.makeMeasureSpec(speedChartHeight, MeasureSpec.UNSPECIFIED));
				
				if (mPlayerView.getVisibility() != GONE)
					mChartHeight += mPlayerView.getMeasuredHeight();

				// free version shows an ad banner
				if (mAdBox == null)
					mAdBox = createBanner();
				synchronized (adViewAccess) {
					if (mAdBox != null) {
						// The banner is capped at the full width and at adHeight scaled by onePix
						// (90 * onePix by default).
						mAdBox.measure(MeasureSpec.makeMeasureSpec(mFullWidth, MeasureSpec.AT_MOST), 
								MeasureSpec.makeMeasureSpec((int)(adHeight * onePix), MeasureSpec.AT_MOST));
						// in portrait the banner sits below the charts
						if (isPortrait)
							mChartHeight += mAdBox.mainAdView.getMeasuredHeight();
					}
				}
			}
					
			// measure InfoPanel
			final ViewHolder vhInfo = mViews.get(mViewPos[VIEW_INFO]);
			// Worked example: visible height 1920, with speed chart 300, elevation 200 and player
			// 150, gives mChartHeight 650. An info panel of 250 then leaves the map exactly 1020.
			int mCoreheight = mVisibleHeight - mChartHeight;
			vhInfo.mView.measure(
					MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(mVisibleHeight, MeasureSpec.AT_MOST)
				);
			mCoreheight -= vhInfo.mView.getMeasuredHeight();

			// measure MapView
			mViews.get(mViewPos[VIEW_MAP]).mView.measure(MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.AT_MOST), 
					MeasureSpec.makeMeasureSpec(mCoreheight, MeasureSpec.EXACTLY));
			
			// set zoom controls size
			resizeControls(VIEW_ZOOM_IN, mControlSize);
			resizeControls(VIEW_ZOOM_OUT, mControlSize);
			resizeControls(VIEW_ZOOM_TRACK, mControlSize);
			
			if (mPurchaseButton != null) {
				mPurchaseButton.measure(MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.AT_MOST), 
						MeasureSpec.makeMeasureSpec(speedChartHeight, MeasureSpec.AT_MOST));
			}
			
			if (mHelpView != null) {
				mHelpView.measure(MeasureSpec.makeMeasureSpec(mVisibleWidth, MeasureSpec.AT_MOST), 
						MeasureSpec.makeMeasureSpec(mVisibleHeight, MeasureSpec.AT_MOST));
			}  
		}
		setMeasuredDimension(mFullWidth, mFullHeight);
	}

	private void resizeControls(int code, int rad) {
		ViewHolder vhZoom = mViews.get(mViewPos[code]);
		vhZoom.mView.measure(MeasureSpec.makeMeasureSpec(rad, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rad, MeasureSpec.EXACTLY));			
	}
	
	/**
	 * Rewrites mViewPos so each registered code points to its current index in mViews.
	 */
	private void synchViews() {
		int i = 0;
		for (ViewHolder vh: mViews) {
			mViewPos[vh.mViewType] = i++;
		}
	}

	/**
	 * Forwards pause and resume to the banner only when one exists.
	 */
	public void onPause() {
		if (mAdBox != null) 
			mAdBox.onPause();
	}

	public void onResume() {
		if (mAdBox != null) 
			mAdBox.onResume();
	}
}
