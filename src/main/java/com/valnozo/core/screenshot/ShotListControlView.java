/*
 * Draws one row of a screenshot list: a black panel with side borders and, when the row's record
 * is selected, delete and export buttons that toggle that record's marks. All instances share
 * static paints, colours, label strings and geometry values, so a preference change in one row
 * applies to every row. The constructor creates the shared paints once, then updatePreferences
 * loads colours, labels and sizes. onMeasure feeds the width to calculateGeometry, which places
 * the button rectangles. onDraw and onTouch both rely on those rectangles, so drawing and
 * hit-testing always agree.
 */
package com.valnozo.core.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.TracksListFragment;
import com.valnozo.core.map.MapActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.MediaButton;
import com.valnozo.core.widget.IItemMarkListener;
import com.valnozo.core.widget.IListSubviewBase;
import com.valnozo.core.widget.ListSubviewBase2;
import com.valnozo.core.widget.ValueView;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.config.AppConfig;

public class ShotListControlView extends View implements IListSubviewBase, View.OnTouchListener {
	private static final String TAG = "TrackListControlView";

	private long viewId;

	/**
	 * Shared by every row; each draw sets the colour, style and alpha it needs before painting,
	 * because another row may have changed them.
	 */
	protected static Typeface mFace;

	protected Context mContext = null;

	protected static Paint panelPaint;
	protected static Paint headerPaint;
	
	protected boolean isTouchFeedback = true;
	
	private MediaButton btnDelete = null;
	private MediaButton btnExport = null;

	/**
	 * These stay at 1 until initGraphics derives them from the one-pixel dimension resource.
	 */
	protected static float onePix = 1;
	   
	protected static float radCorner = 1;
	protected static float strokeW = 1;

	/**
	 * Replaced by updatePreferences with the stored colour darkened by 0.2, which changes it for
	 * all rows.
	 */
	protected static int clrUI = UlysseConstants.DEF_UI_COLOR;
	protected static int clrUISelected = UlysseConstants.DEF_UI_SELECTED_COLOR;
	protected static int clrText = Color.WHITE;

	protected static Kuler kuler = new Kuler();
	protected boolean isMapAvailable = true;
	
	protected static String strDelete = "DEL";
	protected static String strUndelete = "UNDO";
	protected static String strMap = "MAP";
	protected static String strEdit = "EDIT";
	protected static String strExport = "EXP";
    protected static String strDelPrompt = "Screenshot marked for delete. For undo, press UNDO button.";
    protected static String str2KML = "KML";
    protected static String str2GPX = "GPX";
	
	/**
	 * Cached size; the height comes from calculateGeometry, not from the measure spec.
	 */
	int measuredWidth = 0;
	int measuredHeight = 0;

	/**
	 * Set in calculateGeometry and read in onTouch, so touches hit the same areas the buttons are
	 * drawn in.
	 */
	Rect rcDelete = new Rect();
	Rect rcExport = new Rect();
	
	/**
	 * Holds the row's item index and mark listeners, which the next methods pass through to.
	 */
	private ListSubviewBase2 mListSubview = new ListSubviewBase2(this);
	
	// list subview support 
	@Override
	public void setItemIndex(int index) {
		mListSubview.setItemIndex(index);
	}

	@Override
	public int getItemIndex() {
		return mListSubview.getItemIndex();
	}

	@Override
	public void removeMarkListener(IItemMarkListener listener) {
		mListSubview.removeMarkListener(listener);
	}
	
	public void addMarkListener(IItemMarkListener listener) {
		mListSubview.addMarkListener(listener);
	}

	public void fireFileSelectedEvent(int action, boolean marked, long itemIndex) {
		mListSubview.fireFileSelectedEvent(action, marked, itemIndex);
	}

	// view constructor
	public ShotListControlView(Context context, int view_id) {
		super(context);
		mContext = context;
		viewId = view_id;
		
		btnDelete = new MediaButton(context, 50, 4);
		btnExport = new MediaButton(context, 50, 4);
		
		// Runs once per process, and headerPaint is created in the same step, so a null panelPaint
		// means neither paint exists yet.
		if (panelPaint == null) {
			panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mFace = Typeface.create("sans", Typeface.BOLD);
			kuler.setBase(clrUI);
			kuler.setRule(7);
			kuler.setCustomRule(UlysseConstants.DEF_UI_COLOR, UlysseConstants.DEF_UI_SELECTED_COLOR, 1);
		}
		
		setOnTouchListener(this);
		// Must come after the buttons and paints exist, because it sets button labels and
		// initGraphics configures both paints.
		updatePreferences();
   }
	

	private void showMap() {
	    if (isTouchFeedback) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		
		ShotStore.getShot(mListSubview.getItemIndex());

		Intent mapIntent = new Intent(mContext, MapActivity.class);
		mapIntent.putExtra("track", mListSubview.getItemIndex());
	    mContext.startActivity(mapIntent);
		
		// The cast requires the context to be an Activity.
		ApiFeatures.getInstance().getAdapter().overridePendingTransition((Activity)mContext, 
				R.anim.zoom_enter, R.anim.zoom_exit);
	}
	
	
	/**
	 * Example with defUiRadius 20 and radCorner 7: btnW = 54, centre x = 200 for width 400, centre
	 * y = 27. rcExport becomes (154,7,194,47) and rcDelete (206,7,246,47), two 40-pixel squares
	 * with a 12-pixel gap around the middle. The method returns 54 as the row height.
	 */
	protected int calculateGeometry(int new_width) {
	 
		// A zero or negative width gives height 0 and leaves the previous button rectangles in
		// place.
		if (new_width <= 0) return 0;

		float btnRadius = AppConfig.getInstance(null).defUiRadius;
	    float btnW = 2 * btnRadius + 2 * radCorner;

	    int trackListW = new_width / 2;

	    // vertical center of the button row, truncated to whole pixels
	    float btnCenterY = (int)(btnW / 2);

	    rcExport.set((int)(trackListW - 2.3 * btnRadius), (int)(btnCenterY - btnRadius),
	    		(int)(trackListW - 0.3 * btnRadius), (int)(btnCenterY + btnRadius));
	    
	    rcDelete.set((int)(trackListW + 0.3 * btnRadius), (int)(btnCenterY - btnRadius),
	    		(int)(trackListW + 2.3 * btnRadius), (int)(btnCenterY + btnRadius));
		
        btnDelete.setBounds(rcDelete);
        btnExport.setBounds(rcExport);
				
		return (int)btnW;
	}
	
	
	protected void drawBackground(Canvas canvas) {
		int baseColor = clrUI;
		
		int fillAlpha = 128;
		ShotStore.ShotRecord tr = ShotStore.getShot(mListSubview.getItemIndex());
		if (tr != null && tr.isSelected()) fillAlpha = 255;
		// draw main background
		panelPaint.setShader(null);
		panelPaint.setColor(Color.BLACK);
		panelPaint.setStyle(Paint.Style.FILL);	
		
		canvas.drawRect(0, 0, measuredWidth, measuredHeight, panelPaint);

		//draw borders
		panelPaint.setColor(baseColor);
		panelPaint.setStyle(Paint.Style.STROKE);	
		panelPaint.setStrokeWidth(strokeW);
		// Alpha is set after setColor because setColor also replaces the alpha. Borders are
		// half-transparent (128) unless the row is selected (255).
		panelPaint.setAlpha(fillAlpha);

		// Both borders are inset by one stroke width and stop radCorner short of the bottom edge.
		canvas.drawLine(strokeW, 0, strokeW, measuredHeight - radCorner, panelPaint);

		canvas.drawLine(measuredWidth - strokeW, 0, measuredWidth - strokeW, measuredHeight - radCorner, panelPaint);
	}
	

	/**
	 * Fills the whole tile with the given colour, usually translucent, to shade a marked row over
	 * what is already drawn.
	 */
	protected void drawDeletePrompt (Canvas canvas, int clrColor) {
		headerPaint.setTextAlign(Paint.Align.CENTER);
		headerPaint.setColor(clrColor);
		canvas.drawRect(0, 0, measuredWidth, measuredHeight, headerPaint);
	}
	
    /**
     * Order matters: background first, then buttons for unmarked states, then the shading overlay,
     * then the UNDO button drawn over the overlay.
     */
    protected void onDraw(Canvas canvas) {
    	drawBackground(canvas);
		headerPaint.setColor(Color.LTGRAY);
		headerPaint.setTextAlign(Paint.Align.RIGHT);
		
		ShotStore.ShotRecord tr = ShotStore.getShot(mListSubview.getItemIndex());
		if (tr != null) {

			if (tr.isSelected()){
				// Delete is dimmed while any export marks exist in the list, and export is dimmed
				// while any delete marks exist.
				if (TracksListFragment.hasExportMarks()) { 
					btnDelete.setDimmed(true);
				} else {
					btnDelete.setDimmed(false);
				}
				if (TracksListFragment.hasDeleteMarks()) { 
					btnExport.setDimmed(true);
				} else {
					btnExport.setDimmed(false);
				}
				// A deleted or exported row skips its normal button here; the UNDO version is
				// drawn after the overlay.
				if (!tr.isDeleted()) {
					btnDelete.setLabel(strDelete);
					btnDelete.draw(canvas, kuler.clrAccent, kuler.clrAccent);
				}
				
				if (!tr.isExported()) {
					btnExport.setLabel(strExport);
					btnExport.draw(canvas, kuler.clrAccent, kuler.clrAccent);
				}
			}
			
			// draw delete prompt
			if (tr.isDeleted()) {
				// гасим целый тайл
				drawDeletePrompt(canvas, Color.argb(160, 0, 0, 0));
			} else if (tr.isExported()){
				// An exported row gets the UI colour at alpha 190, passed through
				// Utils.reduceColorVal with 0.5.
				drawDeletePrompt(canvas, Utils.reduceColorVal(Color.argb(190, Color.red(clrUI), Color.green(clrUI), Color.blue(clrUI)), 0.5f));
			}
			// draw undelete button ON TOP of delete prompt
			if (tr.isSelected()) {
				if (tr.isDeleted()) {
					btnDelete.setLabel(strUndelete);			
					btnDelete.draw(canvas, kuler.clrAccent, kuler.clrAccent);
				} else if (tr.isExported()) {
					btnExport.setLabel(strUndelete);
					btnExport.draw(canvas, kuler.clrAccent, kuler.clrAccent);
				}
			}
		}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	// The height spec is ignored. Geometry is rebuilt only when a nonzero width differs from
    	// the cached one, and a zero width keeps the last size.
    	int newWidth = MeasureSpec.getSize(widthMeasureSpec);
    	
    	if (newWidth != 0 && newWidth != measuredWidth) {
    		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    		measuredHeight = calculateGeometry(measuredWidth);
    	}
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN on a selected row is handled. Any other touch returns false, so other
		// handlers still receive it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
			
			ShotStore.ShotRecord tr = ShotStore.getShot(mListSubview.getItemIndex());
			if (tr != null && tr.isSelected()) {
				// Matches what onDraw shows: a deleted row responds only to the delete (UNDO)
				// area, an exported row only to the export area, and an unmarked row to both.
				if (tr.isDeleted()) {
					if (rcDelete.contains((int)x, (int)y)){
						shotDelete();
						return true;
					}
				} else if (tr.isExported()) {
					if (rcExport.contains((int)x, (int)y)){
						shotExport();
						return true;
					}
				} else {
					if (rcDelete.contains((int)x, (int)y)){
						shotDelete();
						return true;
					} else if (rcExport.contains((int)x, (int)y)){
						shotExport();
						return true;
					} 
				} 
			}
		}
		return false;
	}

	protected void shotDelete(){
		if (isTouchFeedback) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		ShotStore.ShotRecord tr = ShotStore.getShot(mListSubview.getItemIndex());
		if (tr != null) {
			// Toggles the mark, so the same call both marks and undoes it.
			tr.setDeleted(!tr.isDeleted());
	    	View vParent = (View)getParent();
			// The parent is invalidated, not just this view, and the cast assumes the view is
			// attached to a parent.
			vParent.invalidate();
			// event id 0: delete mark changed
			fireFileSelectedEvent(IItemMarkListener.DELETE, tr.isDeleted(), mListSubview.getItemIndex());
		}
	}

	protected void shotExport(){
		if (isTouchFeedback) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		ShotStore.ShotRecord tr = ShotStore.getShot(mListSubview.getItemIndex());
		if (tr != null) {
			// Toggles the export mark in the same way as shotDelete, and the listener receives the
			// new state.
			tr.setExported(!tr.isExported());
	    	View vParent = (View)getParent();
			vParent.invalidate();
			// event id 1: export mark changed
			fireFileSelectedEvent(IItemMarkListener.EXPORT, tr.isExported(), mListSubview.getItemIndex());
		}
	}

	protected void initColors (Resources res) {
		// Re-applies the current shared clrUI as the palette base after preferences may have
		// changed it.
		kuler.setBase(clrUI);
	}
	
	/**
	 * Example with onePix 1: radCorner = 7 and strokeW ≈ 4.67. The method also sets the static
	 * ValueView.minGap, which other views read too.
	 */
	protected void initGraphics(Resources res) {
		onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));

		radCorner = 7 * onePix;

		strokeW = radCorner / 1.5f;

		panelPaint.setColor(Color.WHITE);
		panelPaint.setStyle(Paint.Style.FILL);	
		panelPaint.setStrokeWidth(2);
		if (mFace == null) {
			mFace = Typeface.create("sans", Typeface.BOLD);
		}

		headerPaint.setTypeface(mFace);
		headerPaint.setStyle(Paint.Style.FILL);
		headerPaint.setColor(Color.LTGRAY);
		headerPaint.setTextAlign(Paint.Align.CENTER);
		headerPaint.setTextScaleX(0.9f);
		
		ValueView.minGap = (int)radCorner;
	}

	public void updatePreferences(){
		Resources res = getResources();
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);

		if (prefs != null) {
			// Haptic feedback defaults to on when the key is missing.
			isTouchFeedback  = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);	
		}

		prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if (prefs != null) {
			clrUI = prefs.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
			// The darkening is applied to the freshly read preference each time, so repeated calls
			// do not stack it.
			clrUI = Utils.reduceColorVal(clrUI, .2f);
			kuler.setBase(clrUI);
		}
		
		strDelete = res.getString(R.string.trip_track_delete);	
		strUndelete = res.getString(R.string.trip_track_undo);	
		str2KML = res.getString(R.string.trip_track_2_kml);
		str2GPX = res.getString(R.string.trip_track_2_gpx);
		strMap = res.getString(R.string.trip_track_map);
		strEdit = res.getString(R.string.trip_track_edit);
		strExport = res.getString(R.string.trip_track_export);
		
		// Labels are reset to their defaults here; onDraw switches them to UNDO for marked rows.
		btnDelete.setLabel(strDelete);
		btnExport.setLabel(strExport);
		
		initColors(res);
		initGraphics(res);
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Returns the id given to the constructor, kept as a long.
	 */
	public long getViewId() {
		return viewId;
	}
}
