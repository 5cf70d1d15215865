/*
 * Draws one track-list row as a bar of action buttons (map, export, edit, delete) and turns taps
 * on them into actions on the track that TrackStore holds at this row's index. The constructor
 * builds the buttons, creates the shared static paints once, and calls applyPreferences, which
 * loads the haptic setting, colour, labels and dimensions. onMeasure calls computeHeight, which
 * places the hit rectangles and button bounds around the view centre. onDraw and onTouch both read
 * those rectangles, so buttons draw and respond only after a measure with a nonzero width. Delete
 * and export flip flags on the track, redraw the parent and report to listeners through itemHolder
 * with action codes 0 and 1.
 */
package com.valnozo.core.tracks.track;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.AnimRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.TracksListFragment;
import com.valnozo.core.ViewIds;
import com.valnozo.core.map.MapActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.TripDialogs;
import com.valnozo.core.views.MediaButton;
import com.valnozo.core.widget.ItemEventListener;
import com.valnozo.core.widget.ListSubview;
import com.valnozo.core.widget.ListSubviewBase2;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ColorScheme;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.config.ThemeConfig;

public class TrackView extends View implements ListSubview, View.OnTouchListener {
	
	/**
	 * Identifier passed in by the creator and returned by getViewId; separate from the list index
	 * kept in itemHolder.
	 */
	private long viewId;
	protected Context context = null;
	protected boolean hapticEnabled = true;
	
	/**
	 * Static, so every row shares it; applyPreferences overwrites it with the darkened preference
	 * colour, and the last call wins for all rows.
	 */
	protected static int baseColor = ColorDefaults.DEFAULT_BASE_COLOR;

	/**
	 * Set by loadDimens: buttonSize is 7 pixel units and lineWidth is buttonSize / 1.5, e.g.
	 * onePixel 3 gives buttonSize 21 and lineWidth 14.
	 */
	protected static float onePixel = 1;
	protected static float buttonSize = 1;
	protected static float lineWidth = 1;
	
	protected static ColorScheme colorScheme = new ColorScheme();
	
	private MediaButton deleteButton = null;
	private MediaButton editButton = null;
	private MediaButton exportButton = null;
	private MediaButton mapButton = null;
		
	/**
	 * Fallback labels until applyPreferences loads them from resources; undoLabel is swapped onto
	 * the delete or export button while the track carries that flag.
	 */
	protected static String deleteLabel = "DEL";
	protected static String undoLabel = "UNDO";
	protected static String exportLabel = "EXP";
	protected static String mapLabel = "MAP";
	protected static String editLabel = "EDIT";

	/**
	 * Shared by all rows, so each drawing method sets colour, style and alignment before it uses a
	 * paint.
	 */
	protected static Paint linePaint;
	protected static Paint textPaint;
	protected static Typeface typeface;	
	
	// flag of map ability
	protected boolean showMapButton = true;
	
	/**
	 * Last measured size; width stays 0 until a measure pass supplies a nonzero width.
	 */
	int width = 0;
	int height = 0;
	
	// action rectangles
	Rect deleteRect = new Rect();
	Rect exportRect = new Rect();
	Rect editRect = new Rect(); 
	Rect mapRect = new Rect();
	
	/**
	 * Keeps the list index and the listeners; every track lookup in this class goes through its
	 * index.
	 */
	private ListSubviewBase2 itemHolder = new ListSubviewBase2(this);	
		
	public TrackView(Context context, long viewId) {
		super(context);
		this.context = context;
		this.viewId = viewId;
		
		// Button bounds are assigned later, in computeHeight.
		deleteButton = new MediaButton(context, 50, 4);
		editButton = new MediaButton(context, 50, 4);
		exportButton = new MediaButton(context, 50, 4);
		mapButton = new MediaButton(context, 50, 4);
		
		
		// Only the view built while linePaint is still null creates the shared paints and sets up
		// the shared colour scheme.
		if (linePaint == null) {
			
			linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
		    typeface = Typeface.create("sans", Typeface.BOLD);
			
			colorScheme.setBaseColor(baseColor);
			colorScheme.setScheme(7);
			colorScheme.setAdjustment(ColorDefaults.DEFAULT_BASE_COLOR, ColorDefaults.DEFAULT_ADJUST_COLOR, 1);
		}
		
		// Routes touch events to onTouch; returning true there consumes a tap on a button.
		setOnTouchListener(this);
		
		// initialize dynamic parameters 
		applyPreferences();
	}
	
	
	// open the track on the map
	private void openMap() {
		if (hapticEnabled) performHapticFeedback (HapticFeedbackConstants.LONG_PRESS);

		TrackStore.getTrack(itemHolder.getItemIndex());
		
		Intent intent = new Intent(context, MapActivity.class);
		intent.putExtra("track", itemHolder.getItemIndex());
				
		context.startActivity(intent);			
		ApiFeatures.getInstance().getAdapter().overridePendingTransition((Activity)context, AnimRes.zoom_enter, AnimRes.zoom_exit);
	}

	@Override
	public void addListener(ItemEventListener l) {
		itemHolder.addListener(l);
	}
	
	// lays out the action buttons and returns the view height
	protected int computeHeight(int width) {
		if (width <= 0)
			return 0;
		
		float scale = ThemeConfig.getInstance(null).sizeUnit;
		
		float padding = scale*2;		
		int ret = (int)(buttonSize*2 + padding); 
		
		int midh = ret/2;
		int midw = width/2;		
		if (showMapButton) {
			exportRect.set((int)(midw-2.3*scale), (int)(midh-scale), (int)(midw-0.3*scale), (int)(midh+scale));
			mapRect.set((int)(midw-4.9*scale), (int)(midh-scale), (int)(midw-2.9*scale), (int)(midh+scale));
			editRect.set((int)(midw+0.3*scale), (int)(midh-scale), (int)(midw+2.3*scale), (int)(midh+scale));
			deleteRect.set((int)(midw+2.9*scale), (int)(midh-scale), (int)(midw+4.9*scale), (int)(midh+scale));
		} else {
			exportRect.set((int)(midw-3.7*scale), (int)(midh-scale), (int)(midw-1.7*scale), (int)(midh+scale));
			editRect.set((int)(midw-scale), (int)(midh-scale), (int)(midw+scale), (int)(midh+scale));
			deleteRect.set((int)(midw+1.7*scale), (int)(midh-scale), (int)(midw+3.7*scale), (int)(midh+scale));
		}
		deleteButton.setBounds(deleteRect);
		exportButton.setBounds(exportRect);
		editButton.setBounds(editRect);
		mapButton.setBounds(mapRect);
		return ret;
	}
	
	/**
	 * Paints the row black, then draws a vertical line lineWidth in from each side, stopping
	 * buttonSize above the bottom. The lines are half opaque (alpha 128), or fully opaque when the
	 * track is selected.
	 */
	protected void drawSeparators(Canvas canvas) {
		int color = baseColor;
		int alpha = 128;
				
		Track track = TrackStore.getTrack(itemHolder.getItemIndex());
		if (track != null && track.isSelected())
			alpha = 255;
		
		// The paint is shared, so any shader left by other code is cleared first.
		linePaint.setShader(null);
	    linePaint.setColor(Color.BLACK);
	    linePaint.setStyle(Paint.Style.FILL);
	    canvas.drawRect(0, 0, width, height, linePaint);
	    linePaint.setColor(color);
	    linePaint.setStyle(Paint.Style.STROKE);
	    linePaint.setStrokeWidth(lineWidth);
	    // Set after setColor because setColor replaces the alpha with the colour's own.
	    linePaint.setAlpha(alpha);
		canvas.drawLine(lineWidth, 0, lineWidth, height - buttonSize, linePaint);
		canvas.drawLine(width-lineWidth, 0, width-lineWidth, height - buttonSize, linePaint);		
	}
	
	/**
	 * Fills the whole view through textPaint, leaving that paint's colour changed for later text
	 * drawing.
	 */
	protected void fillBackground(Canvas canvas, int color)
	{
	    textPaint.setTextAlign(Paint.Align.CENTER);
	    textPaint.setColor(color);		
	    canvas.drawRect(0, 0, width, height, textPaint);
	}

	/**
	 * Callers pass 0 for delete and 1 for export, the new flag value, and the item index as id.
	 */
	public void notifyAction(int action, boolean value, long id) {
		itemHolder.dispatchEvent(action, value, id);		
	}
		
	protected void updateIconColor(Resources res) {
		colorScheme.setBaseColor(baseColor);
	}
	
	
	public int getItemIndex() {
		return itemHolder.getItemIndex();
	}
		
	public long getViewId() {
		return viewId;
	}
	
	/**
	 * Derives the static sizes from the one-pixel dimension and publishes buttonSize, truncated to
	 * int, to WidgetMetrics for other widgets.
	 */
	protected void loadDimens(Resources res) {
		float scale = res.getDimension(DimenIds.one_pixel_real);
		onePixel = scale;		
		
		buttonSize = onePixel * 7;
		lineWidth = buttonSize / 1.5f;
		
	    linePaint.setColor(Color.WHITE);
	    linePaint.setStyle(Paint.Style.FILL);
	    linePaint.setStrokeWidth(2);
	    
	    if (typeface == null) {
	    	typeface = Typeface.create("sans", Typeface.BOLD);
	    }
	    textPaint.setTypeface(typeface);
	    textPaint.setStyle(Paint.Style.FILL);	    
	    textPaint.setColor(Color.LTGRAY);
	    textPaint.setTextAlign(Paint.Align.CENTER);

	    textPaint.setTextScaleX(0.9f);		
		
	    com.valnozo.core.widget.WidgetMetrics.buttonSize = (int)buttonSize;
	}
	
	/**
	 * Flips the delete mark and redraws the whole parent list, since the mark changes the state
	 * the rows show.
	 */
	protected void toggleDelete() {
		if (hapticEnabled) performHapticFeedback (HapticFeedbackConstants.LONG_PRESS);
		
    	Track track = TrackStore.getTrack(itemHolder.getItemIndex());
		if (track != null) {
			track.deleted = !track.deleted;
			View parent = (View)getParent();
			parent.invalidate();
			notifyAction(0, track.deleted, itemHolder.getItemIndex());
		}		
	}
		
	/**
	 * The dialog's positive button reads the name field from the inflated layout, then renames and
	 * saves the track.
	 */
	protected void showRenameDialog() {
		if (hapticEnabled) performHapticFeedback (HapticFeedbackConstants.LONG_PRESS);
		
		new TripDialogs(context);
		UtilityHelpers.isProcessNamed(context, "com.valnozo.speedometerpro");
		
		Resources resources = context.getResources();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(LayoutIds.rename_dialog, null);
		
		builder.setTitle(resources.getString(ResourceIds.dialog_rename_track_title));

		builder.setPositiveButton(ResourceIds.dialog_rename, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// User clicked Button1
				
				AlertDialog ad = (AlertDialog)dialog;
				
				TextView tripName = (TextView)ad.findViewById(ViewIds.tripName);
				// The track is looked up when the button is clicked, so it is whichever track sits
				// at this row's index at that moment. If the field or track is missing, the dialog
				// just closes.
				final Track track = TrackStore.getTrack(itemHolder.getItemIndex());
				if (tripName != null && track != null) {
					String newName = tripName.getText().toString();
					track.setName(newName);
					track.save(context);
					Resources resources = context.getResources(); 
					Toast.makeText(context, resources.getString(ResourceIds.toast_track_renamed) + " " + newName, Toast.LENGTH_SHORT).show();
					invalidate();					
				}
				dialog.dismiss();				
			}
		});
		builder.setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.setView(layout).create();
		alertDialog.show();
	}	
	
	/**
	 * Same pattern as toggleDelete, but for the export mark, reported as action 0's counterpart,
	 * action 1.
	 */
	protected void toggleExport() {		
		if (hapticEnabled) performHapticFeedback (HapticFeedbackConstants.LONG_PRESS);
		
    	Track track = TrackStore.getTrack(itemHolder.getItemIndex());
		if (track != null) {
			track.exporting = !track.exporting;
			View parent = (View)getParent();
			parent.invalidate();
			notifyAction(1, track.exporting, itemHolder.getItemIndex());
		}		
	}
	
	/**
	 * Haptics default to on. The stored base colour is darkened by 0.2 before it becomes the
	 * shared colour. The method ends with loadDimens, so calling it again also refreshes the
	 * static sizes.
	 */
	public void applyPreferences() {
		Resources res = getResources();
		
		SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(context);
		if (preferences != null) {
			hapticEnabled = preferences.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}
		
		preferences = ProfileManager.getCurrentSharedPreferences(context);
		if (preferences != null)
		{
			baseColor = preferences.getInt("PREF_BASE_UI_COLOR", ColorDefaults.DEFAULT_BASE_COLOR);
			baseColor = UtilityHelpers.darken(baseColor, 0.2f);
			
			colorScheme.setBaseColor(baseColor);
		}

		deleteLabel = res.getString(ResourceIds.trip_track_delete);
        undoLabel = res.getString(ResourceIds.trip_track_undo);
        res.getString(ResourceIds.trip_track_2_kml);
        res.getString(ResourceIds.trip_track_2_gpx);
        mapLabel = res.getString(ResourceIds.trip_track_map);
        editLabel = res.getString(ResourceIds.trip_track_edit);
        exportLabel = res.getString(ResourceIds.trip_track_export);		
			
        deleteButton.setLabel(deleteLabel);
        exportButton.setLabel(exportLabel);
        editButton.setLabel(editLabel);
        mapButton.setLabel(mapLabel);
                    
		updateIconColor(res);		
		loadDimens(res);
	}
	
    /**
     * Drawing order matters: background and separators first, then the buttons of a selected row,
     * then the translucent overlay for a marked track, and last the undo button. Drawing undo last
     * keeps it above the overlay. Unselected rows show no buttons.
     */
    @Override
	protected void onDraw(Canvas canvas) {		
    	drawSeparators(canvas);

        textPaint.setColor(Color.LTGRAY);
        textPaint.setTextAlign(Paint.Align.RIGHT);

		
        // getting the track item
    	Track track = TrackStore.getTrack(itemHolder.getItemIndex());
    	if (track != null ) {
    		if (track.isSelected()) {
    			if (showMapButton) 
    				mapButton.draw(canvas, colorScheme.colorC, colorScheme.colorC);
    			editButton.draw(canvas, colorScheme.colorC, colorScheme.colorC);
    			
    			// The pressed look mirrors onTouch: delete is refused while export marks exist or
    			// the track is recording, and export is refused while delete marks exist.
    			if (TracksListFragment.hasExportMarks() || track.isRecording())
    				deleteButton.setPressed(true);
    			else
    				deleteButton.setPressed(false);
    			
    			if (TracksListFragment.hasDeleteMarks())
    				exportButton.setPressed(true);
    			else
    				exportButton.setPressed(false);
    			    			
	    		// The button for a mark already set is not drawn here; its undo version is drawn
	    		// after the overlay.
	    		if (!track.deleted) {
	    			deleteButton.setLabel(deleteLabel);
    				deleteButton.draw(canvas, colorScheme.colorC, colorScheme.colorC);
	    		}
	    		
    			if (!track.exporting) {
    				exportButton.setLabel(exportLabel);
    				exportButton.draw(canvas, colorScheme.colorC, colorScheme.colorC);
    			}
    			
    		}
    		// Deleted rows are dimmed with black at alpha 160; exporting rows get the base colour
    		// at alpha 190, darkened by 0.5.
    		if (track.deleted) {
    			fillBackground(canvas, Color.argb(160, 0, 0, 0));
    		}
    		else if (track.exporting) {
    			fillBackground(canvas, UtilityHelpers.darken(Color.argb(190, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)), 0.5f));
    		}
	        
	        if (track.isSelected()) {
	        	if (track.deleted) {
    				deleteButton.setLabel(undoLabel);
    				deleteButton.draw(canvas, colorScheme.colorC, colorScheme.colorC);
	    		} else if (track.exporting) {
    				exportButton.setLabel(undoLabel);
    				exportButton.draw(canvas, colorScheme.colorC, colorScheme.colorC);
	    		}
	        } 
    	}
    }

    
    /**
     * The spec mode is ignored, and height always comes from computeHeight. Layout is recomputed
     * only when a new nonzero width arrives, so a zero-width spec keeps the previous size.
     */
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	int newWidth = MeasureSpec.getSize(widthMeasureSpec);
    	if (newWidth != 0 && newWidth != width) {
    		width = MeasureSpec.getSize(widthMeasureSpec);
	    	height = computeHeight(width);
    	}
    	  
    	setMeasuredDimension(width, height);
	}

	/**
	 * Only ACTION_DOWN is handled. A marked track responds only to its own undo rectangle. A hit
	 * inside a button rectangle returns true even when the action is refused.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent ev) {

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	        float x = ev.getX();
	        float y = ev.getY();
	        
	        Track track = TrackStore.getTrack(itemHolder.getItemIndex());  
	        
	        if (track == null)
	        	return false;
	        
	        if (track.deleted) {
	        	if (deleteRect.contains((int)x, (int)y))  {
	        		// A recording track cannot take a delete mark; a toast is shown instead.
	        		if (track.isRecording()) {
	        			Toast.makeText(context, ResourceIds.delete_recorded_track, Toast.LENGTH_LONG).show();
	        		} else
	        			toggleDelete();
	        		return true;
	        	}
	        } else if (track.exporting) {
	        	if (exportRect.contains((int)x, (int)y))  {
	        		toggleExport();
	        		return true;
	        	}
	        	
	        } else {
	        	if (editRect.contains((int)x, (int)y))  {
	        		showRenameDialog();	        		
	        		return true;
	        	}
	        	// A row cannot start a delete mark while export marks exist in the list, nor an
	        	// export mark while delete marks exist.
	        	if (deleteRect.contains((int)x, (int)y))  {
	        		if (track.isRecording()) {
	        			Toast.makeText(context, ResourceIds.delete_recorded_track, Toast.LENGTH_LONG).show();
	        		} else if (!TracksListFragment.hasExportMarks())
	        			toggleDelete();
	        		return true;
	        	}
	        	if (exportRect.contains((int)x, (int)y))  {
	        		if (!TracksListFragment.hasDeleteMarks())
	        			toggleExport();
	        		return true;
	        	}
	        	if (showMapButton && mapRect.contains((int)x, (int)y))  {
	        		openMap();
	        		return true;
	        	} 
	        }
		}	
		// Missed taps and other actions return false, so the event is left for other handling.
		return false;
	}
	
	@Override
	public void setItemIndex(int value) {
		itemHolder.setItemIndex(value);
	}

	@Override
	public View getView() {
		return this;
	}	
}
