/*
 * Draws the control strip shown under one trip row and turns taps on it into actions on the DbTrip
 * that TripStore holds at this view's item index. calculateGeometry places four button rectangles
 * from the measured width, and onDraw shows them only while that trip is selected, shading the
 * strip when it is marked for delete or export. Taps toggle the trip's deleted or exporting flag,
 * redraw the parent and notify mark listeners through ListSubviewBase2, or open a rename dialog.
 * Paints, typeface, colors, kuler and label strings are static, so updatePreferences on any
 * instance changes them for all instances. Delete and export exclude each other across the list
 * through TracksListFragment's mark checks.
 */
package com.valnozo.core.tracks.trip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.core.TracksListFragment;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.TrackDialogManager;
import com.valnozo.core.views.MediaButton;
import com.valnozo.core.widget.IItemMarkListener;
import com.valnozo.core.widget.IListSubviewBase;
import com.valnozo.core.widget.ListSubviewBase2;
import com.valnozo.core.widget.ValueView;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;

/**
 * Control panel view for one item in the DbTrip list.
 *
 */
public class TripListControlView extends View implements IListSubviewBase, View.OnTouchListener {

    private final static String TAG = "TripListControlView";
    
	/**
	 * Set once by the constructor and only returned by getViewId.
	 */
	private long viewId;
    protected Context mContext = null;
	
    /**
     * Shared by all instances and recomputed by initGraphics from the one_pixel dimension each
     * time updatePreferences runs.
     */
    protected static float radCorner = 1f, onePix = 1f;
    protected static float strokeW = 1f;
    
    /**
     * Created by the first constructed instance and reused by every later one.
     */
    protected static Paint panelPaint, headerPaint;
    protected static Typeface mFace;
    
    protected static int clrText = 0xffffffff;
    /**
     * Replaced in updatePreferences by the darkened preference color; drawBackground and the
     * export shade read it.
     */
    protected static int clrUI = UlysseConstants.DEF_UI_COLOR;
    protected static int clrUISelected = UlysseConstants.DEF_UI_SELECTED_COLOR;
    protected boolean isTouchFeedback = true;
	
    protected static Kuler kuler = new Kuler();
        
    /**
     * These defaults are replaced by localized resource strings in updatePreferences.
     */
    protected static String strMap = "MAP";
    protected static String strEdit = "EDIT";
    protected static String strDelete = "DEL";
    protected static String strUndelete = "UNDO";
    protected static String strExport = "EXP"; 
    protected static String str2KML = "KML"; 
    protected static String str2GPX = "GPX"; 
    protected static String strDelPrompt = "DbTrip marked for delete. For undo, press UNDO button.";
    
    private MediaButton btnDelete = null;
    private MediaButton btnEdit = null;
    private MediaButton btnExport = null;
    private MediaButton btnMap = null;
    
    /**
     * Both stay 0 until onMeasure sees a nonzero width.
     */
    int measuredWidth = 0, measuredHeight = 0;

    /**
     * Button rectangles in view coordinates, filled by calculateGeometry; they set the buttons'
     * bounds for drawing and are hit-tested directly in onTouch.
     */
    Rect rcDelete = new Rect();
    Rect rcExport = new Rect();
    Rect rcEdit = new Rect();
    Rect rcMap = new Rect();
    
    /**
     * Holds the item index and the mark listeners; the interface methods below only delegate to
     * it.
     */
    private ListSubviewBase2 mListSubview = new ListSubviewBase2(this);

	public TripListControlView(Context context, long id) {
        super(context);
        mContext = context;
        viewId = id;
        
        btnDelete = new MediaButton(mContext, 50, 4);
        btnEdit = new MediaButton(mContext, 50, 4);
        btnExport = new MediaButton(mContext, 50, 4);
        btnMap = new MediaButton(mContext, 50, 4);
               
        // Only the first instance builds the shared paints and configures kuler; later instances
        // skip this.
        if (panelPaint == null) {

            panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mFace = Typeface.create("sans", Typeface.BOLD);
            
            kuler.setBase(clrUI);
            
            kuler.setRule(7);
            kuler.setCustomRule(UlysseConstants.DEF_UI_COLOR, UlysseConstants.DEF_UI_SELECTED_COLOR, 1);
         }        

        setOnTouchListener(this);
        // Must come after the buttons and paints exist, since it sets button labels and
        // initGraphics configures panelPaint and headerPaint.
        updatePreferences();
    }
	
	public long getViewId() {
		return viewId;
	}

    @Override
    public void setItemIndex(int index) {
        mListSubview.setItemIndex(index);
    }

    @Override
    public int getItemIndex() {
        return mListSubview.getItemIndex();
    }
    
    @Override
    public void addMarkListener(IItemMarkListener listener) {
    	mListSubview.addMarkListener(listener);
    }
    
    @Override
    public void removeMarkListener(IItemMarkListener listener) {
    	mListSubview.removeMarkListener(listener);
    }

    @Override
    public void fireFileSelectedEvent(int what, boolean isSelected, long fileIndex) {
    	mListSubview.fireFileSelectedEvent(what, isSelected,  fileIndex);
    }
    
    @Override
    public View getView() {
		return this;
	}
	
    protected void initColors(Resources res) {
        kuler.setBase(clrUI);
    }

    /**
     * radCorner is 7 pixels and strokeW two thirds of that: with onePix 3, radCorner is 21 and
     * strokeW 14. ValueView.minGap is a static, so this also changes the gap used by every
     * ValueView.
     */
    protected void initGraphics(Resources res) {
        onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));
	    
        radCorner = 7f * onePix;
        strokeW = radCorner / 1.5f;

        panelPaint.setColor(Color.WHITE);
        panelPaint.setStyle(Paint.Style.FILL);
        panelPaint.setStrokeWidth(2f);
      
        if (mFace == null)
            mFace = Typeface.create("sans", Typeface.BOLD);
        headerPaint.setTypeface(mFace);
        
        headerPaint.setStyle(Paint.Style.FILL);
        headerPaint.setColor(Color.LTGRAY);
        headerPaint.setTextAlign(Paint.Align.CENTER);
        headerPaint.setTextScaleX(0.9f);
        
        ValueView.minGap = (int)radCorner; 
    }

    /**
     * The width is split into 14 units d14; each button is two units square-high and placed
     * symmetrically around the center, and the returned height is 2*d14 + 2*radCorner. For width
     * 700 and radCorner 21: d14 50, height 142, buttons span y 21..121, map x 105..205, export
     * 235..335, edit 365..465, delete 495..595. A width of 0 or less returns 0 and leaves the
     * rectangles as they were.
     */
    protected int calculateGeometry(int width) {
    	if(width <= 0)
    		return 0;
    	float d14 = width / 14f;
    	float bh = 2f * d14 + 2f * radCorner;
    	int centerX = width / 2;
    	int left = 0, top = 0, right = 0, bottom = 0;
    	
    	left = centerX - (int)(2.3f * d14);
    	right = centerX - (int)(0.3f * d14); 
    	top = (int)(bh / 2.0f - d14);
    	bottom = (int)(bh / 2.0f + d14);
    	rcExport.set(left, top, right, bottom);
    	left = centerX - (int)(4.9f * d14);
    	right = centerX - (int)(2.9f * d14); 
    	rcMap.set(left, top, right, bottom);
    	
    	left = centerX + (int)(0.3f * d14);
    	right = centerX + (int)(2.3f * d14); 
    	rcEdit.set(left, top, right, bottom);
    	left = centerX + (int)(2.9f * d14);
    	right = centerX + (int)(4.9f * d14); 
    	rcDelete.set(left, top, right, bottom);
    	
    	btnDelete.setBounds(rcDelete);
    	btnExport.setBounds(rcExport);
    	btnEdit.setBounds(rcEdit);
    	btnMap.setBounds(rcMap);
    	
    	return (int)bh;
    }

    /**
     * Fills the strip black, then draws the left and right edge lines in clrUI, stopping radCorner
     * short of the bottom; they are at full opacity for the selected trip and half opacity
     * otherwise.
     */
    protected void drawBackground(Canvas canvas) {
        DbTrip t = TripStore.getTrip(mListSubview.getItemIndex());
        int alpha = 128;
        if(t != null && t.isSelected())
        	alpha = 255;

        panelPaint.setShader(null);
        panelPaint.setColor(Color.BLACK);
        panelPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, measuredWidth, measuredHeight, panelPaint);

        panelPaint.setColor(clrUI);
        panelPaint.setStyle(Paint.Style.STROKE);
        panelPaint.setStrokeWidth(strokeW);
        panelPaint.setAlpha(alpha);
        canvas.drawLine(strokeW, 0, strokeW, measuredHeight - radCorner, panelPaint);
        canvas.drawLine(measuredWidth - strokeW, 0, measuredWidth  - strokeW, measuredHeight - radCorner, panelPaint);
    }

    /**
     * Fills the whole view with the given color, shading everything drawn before it; headerPaint's
     * color stays changed until onDraw resets it.
     */
    protected void drawDeletePrompt(Canvas canvas, int color) {
        headerPaint.setTextAlign(Paint.Align.CENTER);
        headerPaint.setColor(color);
        canvas.drawRect(0, 0, measuredWidth, measuredHeight, headerPaint);
    }

 
    /**
     * Order matters: background, then the normal buttons, then the shade, then the UNDO button, so
     * UNDO is the only button left unshaded.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // draw background
        drawBackground(canvas);
        
        headerPaint.setColor(Color.LTGRAY);
        headerPaint.setTextAlign(Paint.Align.RIGHT);

        DbTrip t = TripStore.getTrip(mListSubview.getItemIndex());
        if(t != null) {
        	// draw control buttons for selected track
        	if(t.isSelected()) {
        		btnEdit.draw(canvas, kuler.clrAccent, kuler.clrAccent);
        		btnMap.draw(canvas, kuler.clrAccent, kuler.clrAccent);
        		
        		// Delete is dimmed while any trip is marked for export and export while any is
        		// marked for delete, matching the checks in onTouch.
        		if(TracksListFragment.hasExportMarks())
        			btnDelete.setDimmed(true);
        		else 
        			btnDelete.setDimmed(false);

        		if(TracksListFragment.hasDeleteMarks())
        			btnExport.setDimmed(true);
        		else 
        			btnExport.setDimmed(false);

            	// A marked trip's own button is not drawn here; it appears after the shade with
            	// the UNDO label.
            	if(!t.deleted) {
                	btnDelete.setLabel(strDelete);
                	btnDelete.draw(canvas, kuler.clrAccent, kuler.clrAccent);            		
            	}
            	if(!t.exporting) {
            		btnExport.setLabel(strExport);
            		btnExport.draw(canvas, kuler.clrAccent, kuler.clrAccent);
            	}
        	}
        	
        	// draw gray overdraw for deleted tracks
        	if(t.deleted) {
                // When both flags are set, the delete shade wins and the export shade is skipped.
                drawDeletePrompt(canvas, Color.argb(160, 0, 0, 0));
            } else if(t.exporting) {
                drawDeletePrompt(canvas, Utils.reduceColorVal(Color.argb(190, Color.red(clrUI), Color.green(clrUI), Color.blue(clrUI)), 0.5f));
            }
        	
        	if(t.isSelected()) {
        		// Logs on every redraw of the selected row.
        		Log.d(TAG, "track:" + mListSubview.getItemIndex() + ", del:" + t.deleted + ", exp:" + t.exporting);
        		if(t.deleted) {
        			btnDelete.setLabel(strUndelete);
        			btnDelete.draw(canvas, kuler.clrAccent, kuler.clrAccent);
        		} else if(t.exporting) {
        			btnExport.setLabel(strUndelete);
        			btnExport.draw(canvas, kuler.clrAccent, kuler.clrAccent);
        		}        		        		
        	}
        }
        
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// heightMeasureSpec is ignored: height follows from width alone, and geometry is
		// recomputed only when a nonzero width differs from the last one.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		if(w != 0 && w != measuredWidth) {
			measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			measuredHeight = calculateGeometry(measuredWidth);
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	//=======================================================================================
	//	View.OnTouchListener OnTouchListener
	//=======================================================================================
	@Override
	public boolean onTouch (View v, MotionEvent event) {

		// Only the initial press is handled; every other action returns false and is not consumed.
		if( event.getAction() != MotionEvent.ACTION_DOWN )
				return false;
				
		float x = event.getX();
		float y = event.getY();

        DbTrip t = TripStore.getTrip(mListSubview.getItemIndex());

        // A deleted or exporting item reacts only to its own UNDO rectangle. The UNDO hit-testing
        // does not look at isSelected, so those rectangles respond even when not drawn.
        if(t != null) {
        	// handle touch for deleted tracks
        	if(t.deleted) {
        		// touched on undelete button
            	if(rcDelete.contains((int) x, (int) y)) {
            		trackDelete();
            		return true;
            	}
            } else if(t.exporting) {
            	// touched on unexport button
            	if(rcExport.contains((int) x, (int) y)) {
            		trackExport();
            		return true;
            	}
            } else if(!t.isSelected()) {
            	return false;
            } else if(rcEdit.contains((int) x, (int) y)) { 
        		trackEdit();
    			return true;
        	} else if(rcDelete.contains((int) x, (int) y)) {
        		// A delete tap while exports are marked is still consumed but does nothing,
        		// matching the dimmed button.
        		if(!TracksListFragment.hasExportMarks())
        			trackDelete();
        		return true;
        	} else if(rcExport.contains((int) x, (int) y)) {
        		if(!TracksListFragment.hasDeleteMarks())
        			trackExport();
        		return true;
        	} else if(rcMap.contains((int) x, (int) y)) {
        		if(isTouchFeedback) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        		return true;
        	}        		
        }
                
		return false;
	}

    /**
     * Toggles the flag, so the same call marks and unmarks. The parent is redrawn so every row's
     * dimming updates, and listeners get DELETE with the new state: false to true fires (DELETE,
     * true, index).
     */
    protected void trackDelete() {
        if(isTouchFeedback)performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        
        DbTrip t = TripStore.getTrip(mListSubview.getItemIndex());
        if(t != null) {
        	t.deleted = !t.deleted; 
        	View tripList = (View)getParent();
        	tripList.invalidate();
        	fireFileSelectedEvent(IItemMarkListener.DELETE, t.deleted, mListSubview.getItemIndex());
        }       
    }

    /**
     * Same toggle as trackDelete but for the exporting flag, reported to listeners as EXPORT.
     */
    protected void trackExport() {
        if(isTouchFeedback) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        
        DbTrip t = TripStore.getTrip(mListSubview.getItemIndex());
        if(t != null) {
        	t.exporting = !t.exporting; 
        	View tripList = (View)getParent();
        	tripList.invalidate();
       	 	fireFileSelectedEvent(IItemMarkListener.EXPORT, t.exporting, mListSubview.getItemIndex());
		}
    }
    
    /**
     * Builds and shows a rename dialog from R.layout.rename_dialog; the name is applied only when
     * the rename button is pressed.
     */
    protected void trackEdit() {
        if(isTouchFeedback) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        
        TrackDialogManager tdm = new TrackDialogManager(mContext);
        if(tdm != null) {
        	boolean isPro = Utils.isPro(mContext, "com.valnozo.speedometerpro");
            Resources res = mContext.getResources();
            
        	AlertDialog.Builder adb_rename = new AlertDialog.Builder(mContext);
        	LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	View dView = li.inflate(R.layout.rename_dialog, null);
        	adb_rename.setTitle(res.getString(R.string.dialog_rename_track_title));
        	adb_rename.setPositiveButton(R.string.dialog_rename, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int whichButton) {
        			// The field is looked up through the dialog, which holds the inflated layout
        			// once shown.
        			TextView name = (TextView) ((AlertDialog) dialog).findViewById(R.id.tripName);
        			// The trip is fetched when the button is pressed, by the item index this view
        			// has at that moment.
        			DbTrip t = TripStore.getTrip(mListSubview.getItemIndex());
        			if(name != null && t != null) {
        				String newName = name.getText().toString();
        				t.setName(newName); 
        				Resources res = mContext.getResources();
         				Toast.makeText(mContext, res.getString(R.string.toast_track_renamed) + " " + newName, Toast.LENGTH_SHORT).show();
         				// Only this strip is redrawn, not the parent list.
         				invalidate();
        			}
        			dialog.dismiss();
        		}
        	});
        	adb_rename.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int whichButton) {
        			dialog.dismiss();
        		}
        	});

        	adb_rename.setView(dView);
        	adb_rename.create().show();
        }
    }
    
    /**
     * Reads haptic feedback and the base UI color from the current profile's preferences, darkens
     * the color by reduceColorVal with 0.2, reloads the localized labels and then resets colors
     * and graphics. When no preferences are returned, the previous feedback setting and clrUI
     * stay. Because the colors and strings are static, every instance picks up the change on its
     * next draw.
     */
    public void updatePreferences() {
        Resources res = getResources();
        
        // initialize touch feedback
        SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(mContext);
        if(sp != null) {
        	isTouchFeedback = sp.getBoolean("PREF_HAPTIC_FEEDBACK", true);
        }
 
        SharedPreferences basePrefs = ProfileManager.getCurrentSharedPreferences(mContext);
        if (basePrefs != null) {
            clrUI = basePrefs.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
            clrUI = Utils.reduceColorVal(clrUI,  0.2f);
            kuler.setBase(clrUI);
        }
        strDelete = res.getString(R.string.trip_track_delete);
        strUndelete = res.getString(R.string.trip_track_undo);
        str2KML = res.getString(R.string.trip_track_2_kml);
        str2GPX = res.getString(R.string.trip_track_2_gpx);
        strMap = res.getString(R.string.trip_track_map);
        strEdit = res.getString(R.string.trip_track_edit);
        strExport = res.getString(R.string.trip_track_export);
        // Delete and export labels are set again in onDraw, where they switch between the normal
        // text and UNDO.
        btnDelete.setLabel(strDelete);
        btnExport.setLabel(strExport);
        btnEdit.setLabel(strEdit);
        btnMap.setLabel(strMap);
       
        initColors(res);
        initGraphics(res);
    }
}
