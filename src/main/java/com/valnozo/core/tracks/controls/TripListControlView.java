/*
 * Draws one row of a trip list as a strip of four buttons (map, export, edit, delete) for the trip
 * that TrackCache holds at the subview's item index, and turns touches on them into mark toggles
 * or a rename dialog. The constructor calls loadSettings, which reads preferences and resources
 * into static paints, colors, labels and sizes shared by every instance. onMeasure sizes the row
 * through layoutButtons, and onDraw paints the frame, buttons and mark overlay from the trip's
 * locked and selected flags. onTouch flips those flags, and updateItem forwards each change to
 * listeners registered through the ListSubviewBase2 helper.
 */
package com.valnozo.core.tracks.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.DimenIds;
import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.TracksListFragment;
import com.valnozo.core.ViewIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.TripDialogs;
import com.valnozo.core.views.MediaButton;
import com.valnozo.core.widget.ClockDisplay;
import com.valnozo.core.widget.ItemEventListener;
import com.valnozo.core.widget.ListSubview;
import com.valnozo.core.widget.ListSubviewBase2;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ColorScheme;
import com.valnozo.lib.UtilityHelpers;

public class TripListControlView extends View implements ListSubview, OnTouchListener {
	
	protected static int uiColor = ColorDefaults.UI_COLOR;
	static {
		int folderColor = ColorDefaults.FOLDER_COLOR;
	}
	
	/**
	 * Sizes are static, so calling loadResources on any instance resizes every row.
	 */
	protected static float pixelSize = 1.0f;
	protected static float margin = 1.0f;
	protected static float lineWidth = 1.0f;
	
	protected static Paint sPaint = null;
    protected static Paint sTextPaint = null;
    protected static ColorScheme style = new ColorScheme();
    
    protected static Typeface typeface = null;
    
    protected Context context = null;

    protected boolean hapticEnabled = true;

    private long viewId;
    
    private MediaButton
    	deleteButton = null,
    	editButton = null,
    	exportButton = null,
    	mapButton = null;

    /**
     * Defaults used only until loadSettings replaces them with resource strings; being static, the
     * last loaded labels apply to all rows.
     */
    protected static String
    	deleteLabel = "DEL",
    	undoLabel = "UNDO",
    	exportLabel = "EXP",
    	mapLabel = "MAP",
    	editLabel = "EDIT";
    
    public TripListControlView(Context context, long id) {
        super(context);
        this.context = context;
        viewId = id;
        
        deleteButton = new MediaButton(context, 50, 4);
        editButton = new MediaButton(context, 50, 4);
        exportButton = new MediaButton(context, 50, 4);
        mapButton = new MediaButton(context, 50, 4);
        
        // Paints and the color scheme are built once for the first instance; later instances reuse
        // them.
        if(sPaint == null) {
    		// Create the paint
    		sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		sTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		typeface = Typeface.create("sans", Typeface.BOLD);
    		style.setBaseColor(uiColor);
    		style.setScheme(7);
    		style.setAdjustment(ColorDefaults.UI_COLOR, ColorDefaults.FOLDER_COLOR, 1);
    	}
        
        setOnTouchListener(this);
        
        // Must follow paint creation, because loadSettings ends in loadResources, which configures
        // sPaint and sTextPaint.
        loadSettings();
    }
    
	@Override
	public void addListener(ItemEventListener listener) {
		subview.addListener(listener);
	}

	int width = 0, height = 0;
	
	private ListSubviewBase2 subview = new ListSubviewBase2(this);
		    
    Rect deleteRect = new Rect();
    Rect exportRect = new Rect();
    Rect editRect = new Rect();
    Rect mapRect = new Rect();
    
	/**
	 * Returns the row height and places four buttons, each 2*baseWidth square, centred on the
	 * width. Example with width 1400 and margin 7: baseWidth 100, deltaB 214, tops 7 and bottoms
	 * 207; map 210..410, export 470..670, edit 730..930, delete 990..1190. Zero or negative width
	 * gives height 0 and leaves the rects untouched.
	 */
	protected int layoutButtons(int width) {
		if(width <= 0)
			return 0;
		float baseWidth = (float)width/14.f;
		float deltaB = baseWidth*2 + margin*2;		
		
		int middle = width/2;
		// vertical centre is truncated to whole pixels before the offsets are applied
		exportRect.set((int)(middle - baseWidth*2.3), (int)((int)(deltaB/2) - baseWidth), 
				(int)(middle - baseWidth*0.3), (int)((int)(deltaB/2) + baseWidth));

		mapRect.set((int)(middle - baseWidth*4.9), (int)((int)(deltaB/2) - baseWidth), 
				(int)(middle - baseWidth*2.9), (int)((int)(deltaB/2) + baseWidth));
		
		editRect.set((int)(middle + baseWidth*0.3), (int)((int)(deltaB/2) - baseWidth), 
				(int)(middle + baseWidth*2.3), (int)((int)(deltaB/2) + baseWidth));

		deleteRect.set((int)(middle + baseWidth*2.9), (int)((int)(deltaB/2) - baseWidth), 
				(int)(middle + baseWidth*4.9), (int)((int)(deltaB/2) + baseWidth));

		deleteButton.setBounds(deleteRect);
		exportButton.setBounds(exportRect);
		editButton.setBounds(editRect);
		mapButton.setBounds(mapRect);
						
		return (int)deltaB;
	}

    /**
     * Fills the row black, then strokes a vertical line at each side edge; the lines are half
     * transparent (alpha 128) unless the trip exists and is stored.
     */
    protected void drawFrame(Canvas canvas) {
        int color = uiColor;
        
        int alpha = 128;
        DbTrip tt = TrackCache.getTrack(subview.getItemIndex());
        if(tt != null && tt.isStored())
       		alpha = 255;
        
        
		sPaint.setShader(null);
		sPaint.setColor(Color.BLACK);
		sPaint.setStyle(Paint.Style.FILL);
		
		canvas.drawRect(0.0f, 0.0f, width, height, sPaint);
				
		sPaint.setColor(color); 
		sPaint.setStyle(Paint.Style.STROKE);
		sPaint.setStrokeWidth(lineWidth); 
		sPaint.setAlpha(alpha); 

		// Lines stop one margin short of the bottom.
		float y1 = 0.0f, y2 = height - margin;
        canvas.drawLine(lineWidth, y1, lineWidth, y2, sPaint);
        canvas.drawLine(width - lineWidth, y1, width - lineWidth, y2, sPaint);
    }
    
    /**
     * Fills the whole row with the given color, which may be translucent so the buttons under it
     * stay dimly visible.
     */
    protected void drawOverlay(Canvas canvas, int color) {
		sTextPaint.setTextAlign(Align.CENTER);
		sTextPaint.setColor(color);
		canvas.drawRect(0.0f, 0.0f, width, height, sTextPaint);    	
    }
    
	/**
	 * ts carries whatever the caller passes; the toggles below pass the item index there.
	 */
	public void updateItem(int updateId, boolean result, long ts) {
		subview.dispatchEvent(updateId, result, ts);
	}
	
    protected void updateStyle(Resources res) {
    	style.setBaseColor(uiColor); 
	  }
	
	public int getItemIndex() {
		return subview.getItemIndex();
	}
	
	public long getViewId() {
		return viewId;
	}
	
    /**
     * margin is seven device pixels and lineWidth two thirds of that, e.g. pixelSize 1 gives
     * margin 7 and lineWidth about 4.67.
     */
    protected void loadResources(Resources res) {
        pixelSize = res.getDimension(DimenIds.one_pixel_real);
        margin = pixelSize * 7.0f;        
        lineWidth = margin / 1.5f;

        sPaint.setColor(Color.WHITE);
    	sPaint.setStyle(Paint.Style.FILL); 
    	sPaint.setStrokeWidth(2.0f);
    	
		if(typeface == null)
			typeface = Typeface.create("sans", Typeface.BOLD); 
          
    	sTextPaint.setTypeface(typeface);
    	sTextPaint.setStyle(Paint.Style.FILL);      	  
    	sTextPaint.setColor(Color.LTGRAY);
    	sTextPaint.setTextAlign(Align.CENTER);
    	sTextPaint.setTextScaleX(0.9f);
    	
    	// Shares the margin with ClockDisplay as a whole-pixel gap.
    	ClockDisplay.gap = (int)margin;
    }
    
    /**
     * Flips the trip's delete mark, redraws the parent list and reports event id 0 with the new
     * state. Does nothing beyond haptics when no trip is cached at the index.
     */
    protected void toggleDelete() {
       	if (this.hapticEnabled) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); 
       	DbTrip tt = TrackCache.getTrack(subview.getItemIndex());
       	if(tt == null) return;
       	tt.locked = !tt.locked;

       	((View)getParent()).invalidate();
       	updateItem(0, tt.locked, subview.getItemIndex());
    }
    
    /**
     * Builds and shows a rename dialog from the rename_dialog layout; renaming happens only when
     * the positive button is pressed.
     */
    protected void showRenameDialog() {
       	if (this.hapticEnabled) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

       	TripDialogs td = new TripDialogs(context);
       	UtilityHelpers.isProcessNamed(context, "com.valnozo.speedometerpro");     
       	final Resources res = context.getResources();
       	
       	AlertDialog.Builder builder = new AlertDialog.Builder(context);
       	
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View dialogContent =  inflater.inflate(LayoutIds.rename_dialog, null);
    	      			
       	builder.setTitle(res.getString(ResourceIds.dialog_rename_track_title));
       	builder.setPositiveButton(ResourceIds.dialog_rename, new DialogInterface.OnClickListener() {
       		public void onClick(DialogInterface dialog, int id) {
       			AlertDialog adt = (AlertDialog)dialog;
                
       			TextView tv = (TextView)adt.findViewById(ViewIds.tripName);
       		   	// The trip is looked up again when the button is pressed, using the index the view
       		   	// holds at that moment.
       		   	DbTrip tt = TrackCache.getTrack(subview.getItemIndex());
                
                // If the name field or the trip is missing, nothing is renamed, but the dialog is
                // still dismissed.
                if(tv != null && tt != null) {
                	String trackName = tv.getText().toString();
                	tt.setName(trackName);
                	
                	final Resources res = context.getResources();
                   	Toast t = Toast.makeText(context, res.getString(ResourceIds.toast_track_renamed) + " " + trackName, Toast.LENGTH_SHORT);
                   	t.show();
                	invalidate();
                }
       			dialog.dismiss();
       		}
       	});
       	builder.setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
       		public void onClick(DialogInterface dialog, int id) {
       			dialog.dismiss();
       		}
       	});
	       	       	
	    AlertDialog dialog = builder.setView(dialogContent).create();
	    dialog.show();           
    }    
    
    /**
     * Same pattern as toggleDelete, for the export mark, reported as event id 1.
     */
    protected void toggleExport() {
       	if (this.hapticEnabled) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); 
       	DbTrip tt = TrackCache.getTrack(subview.getItemIndex());
       	if(tt == null) return;
       	tt.selected = !tt.selected;
       	((View)getParent()).invalidate();
		updateItem(1, tt.selected, subview.getItemIndex());
    }
    
    /**
     * Reads haptic and base color preferences from the current profile, falling back to haptics on
     * and the default UI color; the stored color is darkened by 0.2 before use.
     */
    public void loadSettings() {
    	Resources res = getResources();

    	SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(context);
        
    	if(settings != null) {
    		hapticEnabled = settings.getBoolean("PREF_HAPTIC_FEEDBACK", true);
    	}
    	
    	// Read ui color
        SharedPreferences settingsColors = ProfileManager.getCurrentSharedPreferences(context);
        if(settingsColors != null) {
        	uiColor = settingsColors.getInt("PREF_BASE_UI_COLOR", ColorDefaults.UI_COLOR);
        	uiColor = UtilityHelpers.darken(uiColor, 0.2f);
        	style.setBaseColor(uiColor);
        }  
        
        // Labels are resolved here rather than at declaration so they follow the device's locale
        // resources.
        deleteLabel = res.getString(ResourceIds.trip_track_delete);
        undoLabel = res.getString(ResourceIds.trip_track_undo);
        
        String export2kmlLabel = res.getString(ResourceIds.trip_track_2_kml);
        String export2gpxLabel = res.getString(ResourceIds.trip_track_2_gpx);
        mapLabel = res.getString(ResourceIds.trip_track_map);
        editLabel = res.getString(ResourceIds.trip_track_edit);
        exportLabel = res.getString(ResourceIds.trip_track_export);
        
        deleteButton.setLabel(deleteLabel);
        exportButton.setLabel(exportLabel);
        editButton.setLabel(editLabel);
        mapButton.setLabel(mapLabel);
        
    	updateStyle(res);
    	loadResources(res);
    }

	/**
	 * Drawing order matters: frame, then normal buttons, then the overlay that dims them, then the
	 * undo button on top so it stays fully visible.
	 */
	protected void onDraw(Canvas canvas) {
		drawFrame(canvas);
		
        sTextPaint.setColor(Color.LTGRAY);
		sTextPaint.setTextAlign(Align.RIGHT);
		
       	DbTrip tt = TrackCache.getTrack(subview.getItemIndex());
       	if(tt != null) {
       		if(tt.isStored()) {
       			// Edit and map appear only for stored trips; unstored trips get the frame and
       			// overlay but no buttons.
       			editButton.draw(canvas, style.colorC, style.colorC);	        	
 	        	mapButton.draw(canvas, style.colorC, style.colorC);	        	
 	        	if(TracksListFragment.hasExportMarks())
 	        		deleteButton.setPressed(true);
 	        	else
 	        		deleteButton.setPressed(false);
 	        	if(TracksListFragment.hasDeleteMarks())
 	        		exportButton.setPressed(true);
 	        	else
 	        		exportButton.setPressed(false);
	        	// A marked button is skipped here and redrawn after the overlay with the undo
	        	// label.
	        	if(!tt.locked) {
	        		deleteButton.setLabel(deleteLabel);
	        		deleteButton.draw(canvas, style.colorC, style.colorC);
	        	}
	        	if(!tt.selected) {
	        		exportButton.setLabel(exportLabel);
	        		exportButton.draw(canvas, style.colorC, style.colorC);
	        	}
       		}

	    	// A delete mark takes precedence over an export mark: only one overlay is drawn.
	    	if(tt.locked == true) {
	    		drawOverlay(canvas, Color.argb(160, 0, 0, 0));
	    	}
	    	else if(tt.selected == true) {
	    		// Tints the row with the UI color at alpha 0xBE, darkened by half.
	    		drawOverlay(canvas, UtilityHelpers.darken(Color.argb(0xBE, Color.red(uiColor), Color.green(uiColor), Color.blue(uiColor)), 0.5f));
	    	}
       		       		
       		if(tt.isStored()) {
       			Log.d("TripListControlView", "track:" + subview.getItemIndex() + ", del:" + tt.locked + ", exp:" + tt.selected);
		    	if(tt.locked == true) {
		        	deleteButton.setLabel(undoLabel);
		    		deleteButton.draw(canvas, style.colorC, style.colorC);
		    	}
		    	else if(tt.selected == true) {
		    		exportButton.setLabel(undoLabel);
		    		exportButton.draw(canvas, style.colorC, style.colorC);
		    	}
       		}
       	}        
    }

    /**
     * Relayout happens only when a non-zero width differs from the cached one; otherwise the
     * previous size is reported, which is 0x0 before any usable width has arrived.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int superWidth = MeasureSpec.getSize(widthMeasureSpec);
    	if(superWidth != 0 && superWidth != width) {
    		width = MeasureSpec.getSize(widthMeasureSpec);
    		height = layoutButtons(width);
    	}        
        setMeasuredDimension(width, height);
    }    

	/**
	 * Acts only on ACTION_DOWN. Returning false for other actions or for touches outside the
	 * active buttons lets the event reach other handlers.
	 */
	public boolean onTouch(View v, MotionEvent event) {
				
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
		   	DbTrip tt = TrackCache.getTrack(subview.getItemIndex());
		   	if(tt == null) return false;
			
			// While a row is marked, only its undo button responds, so the mark can be cleared but
			// no other action started.
			if(tt.locked == true) {
				if(deleteRect.contains((int)x, (int)y)) {
					toggleDelete();
					return true;
					}
				}
			else if(tt.selected == true) {
				if(exportRect.contains((int)x, (int)y))	{
					toggleExport();
					return true;
					}
				}
			else { 
				if(editRect.contains((int)x, (int)y))	{
					showRenameDialog();
					return true;
					}
				// Touches on delete or export are consumed even when the toggle is refused because
				// the list already holds marks of the other kind.
				if(deleteRect.contains((int)x, (int)y)) {
					if(!TracksListFragment.hasExportMarks())
						toggleDelete();
					return true;
					}
				if(exportRect.contains((int)x, (int)y))	{
					if(!TracksListFragment.hasDeleteMarks())
						toggleExport();
					return true;
					}
				// The map button only gives haptic feedback here.
				if(mapRect.contains((int)x, (int)y)) {
			    	if (this.hapticEnabled) 
			    		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					return true;
					}
				}
		}
		return false;
	}

	@Override
	public void setItemIndex(int itemIndex) {
		subview.setItemIndex(itemIndex);
	}


	@Override
	public View getView() {
		return this;
	}
}
