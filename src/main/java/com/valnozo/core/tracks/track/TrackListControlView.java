/*
 * A custom Android view that draws one row of a track list and its action buttons, and handles
 * touches on them. The row finds its track in TrackStore through the item index held by a
 * ListSubviewBase2, which also keeps the mark listeners. onMeasure computes the button rectangles
 * from the width. onDraw draws them according to the track's selected, deleted and exporting
 * flags. onTouch uses the same rectangles to toggle delete and export marks, open a rename dialog
 * or start MapActivity. Paints, colors, metrics and labels are static, so every row shares them,
 * and updatePreferences on any instance changes them for all rows.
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

import com.valnozo.core.R;
import com.valnozo.core.TracksListFragment;
import com.valnozo.core.map.MapActivity;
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
import com.valnozo.lib.track.Track;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.config.AppConfig;

/**
 * Buttons are drawn and hit-tested only while the track is selected. The one exception is an undo
 * button, which still responds on a deleted or exporting track.
 */
public class TrackListControlView extends View implements IListSubviewBase, View.OnTouchListener {
	private static final String TAG = "TrackListControlView";
	protected Context mContext = null;
	
	protected boolean isTouchFeedback = true;
	
	static protected int clrText = 0xFFFFFFFF;
	
	/**
	 * Both paints are created once, by the first constructor that finds panelPaint null. From then
	 * on they are reconfigured in place during each draw.
	 */
	static protected Paint panelPaint = null;
	static protected Paint headerPaint = null;

	/**
	 * These three values are recomputed by initGraphics: radCorner is 7 × onePix and strokeW is
	 * radCorner / 1.5. For example, onePix 2 gives radCorner 14 and strokeW about 9.33.
	 */
	static protected float onePix = 1.0f;
	static protected float radCorner = 1.0f;
	static protected float strokeW = 1.0f;
	static protected Typeface mFace = null;

	private MediaButton btnDelete = null, btnEdit = null, btnExport = null, btnMap = null;
	
	/**
	 * clrUI is replaced in updatePreferences by the stored base color passed through
	 * Utils.reduceColorVal with 0.2f.
	 */
	static protected  int clrUI = UlysseConstants.DEF_UI_COLOR;
	static protected  int clrUISelected = UlysseConstants.DEF_UI_SELECTED_COLOR;
	static protected Kuler kuler = new Kuler();
	
	/**
	 * These defaults hold only until the first updatePreferences, which loads the labels from
	 * string resources.
	 */
	protected  static String strDelete = "DEL";
	protected  static String strEdit = "EDIT";
	protected  static String strExport = "EXP";
	
	protected  static String strUndelete = "UNDO";
	protected  static String strMap = "MAP";
	
	protected  static String str2KML = "KML";
	protected  static String str2GPX = "GPX";
	
	protected  static String strDelPrompt = "Track marked for delete. For undo, press UNDO button.";

	/**
	 * When false, calculateGeometry uses a three-button layout, and the map button is neither
	 * drawn nor hit-tested.
	 */
	protected boolean isMapAvailable = true; 
	
	/**
	 * This is cached between measure passes and recomputed only when a new non-zero width arrives.
	 */
	int measuredWidth = 0;
	int measuredHeight = 0;
	
	/**
	 * These rectangles are filled by calculateGeometry and serve both as button bounds and as
	 * touch hit areas. They stay empty until the first measure, so no tap can hit them before
	 * then.
	 */
	Rect rcDelete = new Rect(); 
	Rect rcExport = new Rect(); 
	Rect rcEdit = new Rect(); 
	Rect rcMap = new Rect(); 

	private ListSubviewBase2 mListSubview = null;
	
	/**
	 * This is an identifier fixed at construction; it is separate from the item index used to look
	 * up the track.
	 */
	private long viewId;
	
	public long getViewId() {
		return viewId;
	}
	
	public TrackListControlView (Context context, long id) {
		super (context);

		mContext = context;
		viewId = id;
		// This must exist before any drawing or touch, since every track lookup goes through its
		// item index.
		mListSubview = new ListSubviewBase2( this);
		
		btnDelete = new MediaButton(context, 50, 4);
		btnEdit = new MediaButton(context, 50, 4);
		btnExport = new MediaButton(context, 50, 4);
		btnMap = new MediaButton (context, 50, 4);
		
		// Because of this null check, the static paints, typeface and the kuler rule setup run
		// only once for all instances.
		if (panelPaint == null) {
			panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
			headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
			mFace = Typeface.create("sans", Typeface.BOLD);
	
			kuler.setBase(clrUI);
			kuler.setRule(7);
			kuler.setCustomRule(UlysseConstants.DEF_UI_COLOR, UlysseConstants.DEF_UI_SELECTED_COLOR, 1);
		}			
		
		setOnTouchListener(this);
		// This runs last because it labels the buttons and configures the paints created above.
		updatePreferences();
	}

	/**
	 * Edit selected track parameters: name, etc
	 */
	protected void trackEdit() {
		if (isTouchFeedback) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		TrackDialogManager dialogManager = new TrackDialogManager(mContext);
		if (dialogManager != null) {
			final String sPkg = "com.valnozo.speedometerpro";
			Utils.isPro(mContext, sPkg);
			
			final Resources r = mContext.getResources();
			
			// Build the dialog
	
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
	
			// Layout inflater
			
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.rename_dialog, null);
	
			alertDialogBuilder.setTitle(r.getString(R.string.dialog_rename_track_title));
			alertDialogBuilder
			.setPositiveButton(R.string.dialog_rename, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The track is looked up when Rename is pressed, not when the dialog opened,
					// so the rename uses the row's item index at that moment.
					TextView tv = (TextView) ((AlertDialog) dialog).findViewById(R.id.tripName);
					Track t = TrackStore.getTrack(mListSubview.getItemIndex());
					// If the text field or the track is missing, nothing is saved, but the dialog
					// is still dismissed.
					if (tv != null && t != null) {
						final String name = tv.getText().toString();
						t.setName(name);
						t.save(mContext);
						final Resources r = mContext.getResources();
						Toast.makeText(mContext, r.getString(R.string.toast_track_renamed)+" "+name, Toast.LENGTH_SHORT).show();
						// This redraws the row so the new name shows.
						invalidate();
					}
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			
			// set layout view to alert dialog
			alertDialogBuilder.setView(layout);
	
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
	
			// show it
			alertDialog.show();
		}
	}

	/**
	 * Mark for export or unmark if it was marked before
	 */
	protected void trackExport() {
		if (isTouchFeedback) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		// The flag is toggled on the shared Track object, so the list and the listeners both see
		// the new state.
		Track t = TrackStore.getTrack(mListSubview.getItemIndex());
		if (t != null) {
			// first, toggle exporting
			t.exporting = !t.exporting;
			
			// make fast refresh of the parent list view
			((View) this.getParent()).invalidate();
			// Listeners receive the new mark state, with the item index passed as the id.
			fireFileSelectedEvent(IItemMarkListener.EXPORT, t.exporting, mListSubview.getItemIndex());
		}
	}
	
	/**
	 * Mark for delete or unmark if it was marked before
	 */
	protected void trackDelete() {
		if (isTouchFeedback) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		Track t = TrackStore.getTrack(mListSubview.getItemIndex());
		if (t != null) {
			// first, toggle deleted
			t.deleted = ! t.deleted;
			
			// make fast refresh of the parent list view
			((View) this.getParent()).invalidate();
			fireFileSelectedEvent(IItemMarkListener.DELETE, t.deleted, mListSubview.getItemIndex());
		}
	}

	
	/**
	 * Fill the whole item with the overlay color of a marked track
	 */
	protected void drawDeletePrompt (final Canvas c, final int col) {
		// This fills the entire measured area over whatever was drawn before, so a translucent col
		// dims the row and its buttons.
		headerPaint.setTextAlign(Paint.Align.CENTER);	
		headerPaint.setColor(col);
		c.drawRect(0, 0, measuredWidth, measuredHeight, headerPaint);
	}
	
	/**
	 * Draw list item background panel
	 */
	protected void drawBackground (Canvas ca) {
		final int curCol = clrUI;
		final Track t = TrackStore.getTrack(mListSubview.getItemIndex());
		// Selected rows get fully opaque side borders; other rows get half-transparent ones (alpha
		// 128).
		int alpha = 128;
		if (t!=null && t.isSelected()) alpha = 255;

		panelPaint.setShader(null);
		panelPaint.setColor(Color.BLACK);
		panelPaint.setStyle(Paint.Style.FILL);
		// The row is first cleared to opaque black before the borders are drawn.
		ca.drawRect(0, 0, measuredWidth, measuredHeight, panelPaint);

		panelPaint.setColor(curCol);
		panelPaint.setStyle(Paint.Style.STROKE);
		panelPaint.setStrokeWidth(strokeW);
		panelPaint.setAlpha(alpha);

		// Only the left and right borders are drawn, inset by strokeW and stopping radCorner short
		// of the bottom.
		ca.drawLine(strokeW, 0, strokeW, measuredHeight-radCorner, panelPaint);
		ca.drawLine(measuredWidth - strokeW, 0, measuredWidth - strokeW, measuredHeight-radCorner, panelPaint);
	}
	
	/**
	 * Update all graphics elements (colors and draw objects) from base UI color 
	 */
	protected void initColors (Resources res) {
		kuler.setBase(clrUI);
	}

	/**
	 * Load and resize all graphics elements according to screen density
	 */
	protected void initGraphics (Resources res) {
		
		// The density-dependent values come from a dimension resource, so rows scale with screen
		// density.
		float onePixReal = res.getDimension(R.dimen.one_pixel_real);
	    onePix = Utils.getOnePixel (onePixReal);
	    radCorner = onePix * 7.0f;
	    strokeW = radCorner / 1.5f;

		panelPaint.setColor(0xFFFFFFFF);
		panelPaint.setStyle(Paint.Style.FILL);
		panelPaint.setStrokeWidth(2.0f);
		
		if (mFace == null) mFace = Typeface.create("sans", Typeface.BOLD);
		
		headerPaint.setTypeface(mFace);
		headerPaint.setStyle(Paint.Style.FILL);
		headerPaint.setColor(0xFFCCCCCC);
		headerPaint.setTextAlign(Paint.Align.CENTER);	
		headerPaint.setTextScaleX(0.9f);

		// This sets a static gap on ValueView too, which affects every ValueView, not just this
		// row.
		ValueView.minGap = (int) radCorner;
	}
	
	@Override
	protected void onDraw(Canvas ca) {
		drawBackground (ca);

		headerPaint.setColor(0xFFCCCCCC);
		headerPaint.setTextAlign(Paint.Align.RIGHT);		
		

		// With no track at this index, only the empty background is drawn.
		final Track t = TrackStore.getTrack(mListSubview.getItemIndex());
		if (t != null) {
			
			if (t.isSelected()) {
				// draw always visible buttons
				if (isMapAvailable) {
					btnMap.draw(ca, kuler.clrAccent, kuler.clrAccent);
				}
				
				btnEdit.draw(ca, kuler.clrAccent, kuler.clrAccent);
				
				// Dimming matches onTouch: delete is ignored while any export marks exist or while
				// the track is recording, and export is ignored while delete marks exist.
				if (TracksListFragment.hasExportMarks() || t.isRecording()) {
					btnDelete.setDimmed(true);
				} else {
					btnDelete.setDimmed(false);
				}
				if (TracksListFragment.hasDeleteMarks()) {
					btnExport.setDimmed(true);
				} else {
					btnExport.setDimmed(false);
				}
					
				// A marked button is skipped here and drawn later with the undo label, so the
				// overlay does not cover it.
				if (!t.deleted) {
					btnDelete.setLabel(strDelete);
					btnDelete.draw(ca, kuler.clrAccent, kuler.clrAccent);
				}
				if (!t.exporting) {
					btnExport.setLabel(strExport);
					btnExport.draw(ca, kuler.clrAccent, kuler.clrAccent);
				}
			}

			
			// now draw the prompt to Undo
			if (t.deleted) {
				// Deleted rows get a black overlay at alpha 160. Exporting rows get the UI color
				// at alpha 190, reduced by 0.5f.
				drawDeletePrompt(ca, Color.argb(160, 0, 0, 0));				
			} else if (t.exporting){
				drawDeletePrompt(ca, Utils.reduceColorVal(Color.argb(190, Color.red(clrUI), Color.green(clrUI), Color.blue(clrUI)), 0.5f));
			}
			
			// now draw the Undo buttons
			if (t.isSelected()) {
				// These are drawn after the overlay, so the undo button stays at full brightness
				// on a dimmed row.
				if (t.deleted) {
					btnDelete.setLabel(strUndelete);
					btnDelete.draw(ca, kuler.clrAccent, kuler.clrAccent);
				} else if (t.exporting) {
					btnExport.setLabel(strUndelete);
					btnExport.draw(ca, kuler.clrAccent, kuler.clrAccent);
				}
			}
		}
	}
	
	protected int calculateGeometry (int boundRight) {
		// A zero or negative width leaves the rectangles unchanged and returns height 0.
		if (boundRight <= 0) return 0;

		final float br = AppConfig.getInstance(null).defUiRadius;
		
		// For example, br 40 and radCorner 14 give totalHeight 108, vc 54, top 14 and bottom 94.
		// Each button is then 2br wide and 2br tall, centered vertically.
		final float totalHeight = br * 2 + radCorner * 2;
		final int vc = (int)(totalHeight / 2.0f);
		
		final int hc = boundRight/2;
		
		// all buttons share the same vertical bounds
		final int top = (int)(vc - br);
		final int bottom = (int)(vc + br);

		if (isMapAvailable) {
			// This is the four-button layout, mirrored around hc with 0.6br gaps. With boundRight
			// 720 and br 40: map 164–244, export 268–348, edit 372–452, delete 476–556.
			rcExport.set ((int)(hc - 2.3 * br), top, (int)(hc - 0.3 * br), bottom);
			rcMap.set ((int)(hc - 4.9 * br), top, (int)(hc - 2.9 * br), bottom);

			rcEdit.set ((int)(hc + 0.3 * br), top, (int)(hc + 2.3 * br), bottom);
			rcDelete.set ((int)(hc + 2.9 * br), top, (int)(hc + 4.9 * br), bottom);
		} else {
			// This is the three-button layout: edit is centered on hc, export and delete sit 0.7br
			// away on each side, and rcMap is left as it was.
			rcExport.set ((int)(hc - 3.7 * br), top, (int)(hc - 1.7 * br), bottom);
			rcEdit.set ((int)(hc - br), top, (int)(hc + br), bottom);

			rcDelete.set ((int)(hc + 1.7 * br), top, (int)(hc + 3.7 * br), bottom);
		}
		
		btnDelete.setBounds(rcDelete);
		btnExport.setBounds(rcExport);
		btnEdit.setBounds(rcEdit);
		btnMap.setBounds(rcMap);
		
		return (int) totalHeight;
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int receivedWidth = MeasureSpec.getSize(widthMeasureSpec);
        
        // The height spec is ignored, because the height always comes from calculateGeometry. A
        // width of 0 or an unchanged width keeps the previous size and rectangles.
        if (receivedWidth != 0 && receivedWidth != measuredWidth) {
    		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
       		measuredHeight = calculateGeometry(measuredWidth);
        }
        
        setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN is acted on, and a hit returns true to consume the event. A deleted
		// track answers only its delete rectangle (undo), and an exporting track only its export
		// rectangle (undo). All other buttons are live only when the track is unmarked and selected.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
			final Track t = TrackStore.getTrack(mListSubview.getItemIndex());
			if (t != null) {
				if (t.deleted) {
					if (rcDelete.contains((int)x, (int)y)) {
						// A recording track cannot be toggled; the tap shows a toast but is still
						// consumed.
						if (t.isRecording()) {
							Toast.makeText(mContext, R.string.delete_recorded_track, Toast.LENGTH_LONG).show();
						} else {
							trackDelete();
						}
						return true;
					}
				} else if (t.exporting) {
					if (rcExport.contains((int)x, (int)y)) {
						trackExport();
						return true;
					}
				} else if (t.isSelected()) {
					if (rcEdit.contains((int)x, (int)y)) {
						trackEdit();
						return true;
					}
					if (rcDelete.contains((int)x, (int)y)) {
						if (t.isRecording()) {
							Toast.makeText(mContext, R.string.delete_recorded_track, Toast.LENGTH_LONG).show();
						} else if (!TracksListFragment.hasExportMarks()) {
							trackDelete();
						}
						return true;
					}
					if (rcExport.contains((int)x, (int)y)) {
						// While delete marks exist, an export tap is consumed without effect.
						if (!TracksListFragment.hasDeleteMarks())
							trackExport();
						return true;
					}
					
					if (isMapAvailable) {
						if (rcMap.contains((int)x, (int)y)) {
							showMap();
							return true;
						}	
					}
					
				}
			}
		}
		// Unhandled events return false, so other touch handling can still receive them.
		return false;
	}
	
	private void showMap(){
		if (isTouchFeedback) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		Track currentTrack = TrackStore.getTrack(mListSubview.getItemIndex());
		
		Intent intent = new Intent(mContext, MapActivity.class); 
		// The extra carries the int item index, not the view id or a track object.
		intent.putExtra("track", mListSubview.getItemIndex());
		mContext.startActivity(intent);
		// The cast requires mContext to be an Activity; the transition is overridden right after
		// the activity starts.
		ApiFeatures.getInstance().getAdapter()
				.overridePendingTransition((Activity)mContext, R.anim.zoom_enter, R.anim.zoom_exit);
	}
	
	@Override
	public void setItemIndex(int index) {
		mListSubview.setItemIndex(index);
	}
	
	public void updatePreferences() {
		final Resources res = getResources();
		
		SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(mContext);
		if (settings != null) {
			// Haptic feedback defaults to on when the preference is absent.
			isTouchFeedback = settings.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

	    
	    // Update the UI elements
	    
		SharedPreferences config = ProfileManager.getCurrentSharedPreferences(mContext);
	    if (config != null) {
	    	final int c = config.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
	    	clrUI = Utils.reduceColorVal(c, 0.2f);
			kuler.setBase(clrUI);
	    }

		// The labels are static, so every row shares the reloaded strings. Other rows pick up the
		// new text in onDraw or in their own updatePreferences.
		strDelete = res.getString(R.string.trip_track_delete);
		strUndelete = res.getString(R.string.trip_track_undo);

		str2KML = res.getString(R.string.trip_track_2_kml);
		str2GPX = res.getString(R.string.trip_track_2_gpx);

		strMap = res.getString(R.string.trip_track_map);
		strEdit = res.getString(R.string.trip_track_edit);
		strExport = res.getString(R.string.trip_track_export);
		
		btnDelete.setLabel(strDelete);
		btnExport.setLabel(strExport);
		btnEdit.setLabel(strEdit);
		btnMap.setLabel(strMap);

		// initGraphics recomputes radCorner and strokeW. Rows that are already measured keep their
		// old rectangles until their width changes.
		initColors(res);
		initGraphics(res);
	}

	@Override
	public void addMarkListener(IItemMarkListener markListener) {
		mListSubview.addMarkListener(markListener);
	}

	@Override
	public void removeMarkListener(IItemMarkListener markListener) {
		mListSubview.removeMarkListener(markListener);
	}

	@Override
	public void fireFileSelectedEvent(int type, boolean mark, long id) {
		// All listener bookkeeping and dispatch is delegated to mListSubview.
		mListSubview.fireFileSelectedEvent(type, mark, id);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public int getItemIndex() {
		// This is the same index used for every TrackStore lookup in this view.
		return mListSubview.getItemIndex();
	}

	
}
