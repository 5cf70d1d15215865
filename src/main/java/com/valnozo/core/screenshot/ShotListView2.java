/*
 * Shows one screenshot record from ShotStore as a list row: the bitmap for the current screen
 * orientation, the file name, a formatted date and time, and share and delete toggle buttons. The
 * constructor inflates the layout, wires the buttons and then calls updatePreferences.
 * updatePreferences reads haptic feedback for every row, but shared static colors, strings, paints
 * and sizes are loaded only by the row built for position 0, through initColors and initGraphics.
 * setItemIndex rebinds a reused row to another record. Button clicks flip that record's exported
 * or deleted flag and pass the change to mark listeners through ListSubviewBase2.
 */
package com.valnozo.core.screenshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.track.TrackListView2;
import com.valnozo.core.views.MediaButtonView;
import com.valnozo.core.widget.IItemMarkListener;
import com.valnozo.core.widget.IListSubviewBase;
import com.valnozo.core.widget.ListSubviewBase2;
import com.valnozo.core.widget.ValueView;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.toolcore.config.AppConfig;
import com.valnozo.toolcore.utils.FontUtils;
import com.valnozo.toolcore.utils.StringUtils;
import com.valnozo.toolcore.widgets.RingShape;

import java.util.Calendar;

/**
 * Represents individual rows in the list of screenshots
 */

public class ShotListView2 extends LinearLayout implements IListSubviewBase {

	private static final String TAG = "ShotListView2";

	/**
	 * Reset to 60 in initGraphics, but only by the row built for position 0.
	 */
	protected float valueTextSize = 60.0f; // default value for large font
	/**
	 * clrBkActive is recomputed per row in initColors from clrUnit, so this starting value only
	 * holds until then.
	 */
	private int clrBkInactive = Color.argb(0, 0, 0, 0);
	private int clrBkActive = Color.argb(255, 0, 0, 0);
	/**
	 * Lock that makes the one-time creation of the static paints, typeface and kuler setup happen
	 * once across rows.
	 */
	protected static Object mAccess = new Object();;

	/**
	 * Counts rows built since the last row for position 0; for example rows built for positions 0,
	 * 1 and 2 leave it at 3.
	 */
	protected static int mCounter = 0;
	/**
	 * The position the row was first built for; setItemIndex does not change it, so the first-row
	 * check keeps pointing at the row built for position 0 even after reuse.
	 */
	private long viewId;

	// external preferences
	protected boolean isTouchFeedback = true;

	/**
	 * dataPtr is the adapter position the row is first created for.
	 */
	public ShotListView2(Context context, int dataPtr) {
		super(context);
		mContext = context;
		mListSubview = new ListSubviewBase2(this);

		// The layout must be inflated before the findViewById lookups; each looked-up view can be
		// null, so later uses check it first.
		inflate(getContext(), R.layout.shot_list_item, this);
		this.mImage = (ImageView) findViewById(R.id.imageView1);
		this.mFilename = (TextView) findViewById(R.id.filename);
		this.mDate = (TextView) findViewById(R.id.date);
		if (this.mDate != null) {
			this.mDate.setTextColor(AppConfig.getInstance(mContext).getPrimaryColor());
		}

		this.mShareButton = (MediaButtonView) this.findViewById(R.id.btnShare);
		this.mDelButton = (MediaButtonView) this.findViewById(R.id.btnDel);
		if (mShareButton != null) {
			// The share button is shown and wired only when this check passes; otherwise it is
			// hidden below.
			boolean isPro = Utils.isPro(context, Utils.speedoProPattern);
			if (isPro) {
				mShareButton.setTypeface(FontUtils.FontAwesome.get(mContext));
				mShareButton.setText(R.string.fa_share_alt);

				// The initial check state comes from the creation position, and setItemIndex
				// refreshes it on reuse.
				ShotStore.ShotRecord slot = ShotStore.getShot(dataPtr);
				if (slot != null) {
					mShareButton.setCheck(slot.isExported());
				}

				mShareButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View buttonv) {
						MediaButtonView button = (MediaButtonView) buttonv;
						// Reads the current item index instead of dataPtr because the row may have
						// been rebound to another position.
						int pos = mListSubview.getItemIndex();

						ShotStore.ShotRecord slot = ShotStore.getShot(pos);
						if (slot != null) {
							final boolean delStatus = slot.isDeleted();
							if (delStatus == false) {
								slot.isExported();
							}

							if (isTouchFeedback)
								performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							// Toggles the export flag; for example false becomes true, the button
							// is checked and listeners get markType 1 with mark true for this
							// position.
							slot.setExported(!slot.isExported());
							button.setCheck(slot.isExported());
							fireFileSelectedEvent(1, slot.isExported(), pos);
						}
					}
				});
			} else {
				mShareButton.setVisibility(GONE);
			}
		}

		if (mDelButton != null) {
			mDelButton.setTypeface(FontUtils.FontAwesome.get(mContext));
			mDelButton.setText(R.string.fa_trash_o);

			mDelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View buttonv) {
					MediaButtonView button = (MediaButtonView) buttonv;
					int pos = mListSubview.getItemIndex();

					ShotStore.ShotRecord slot = ShotStore.getShot(pos);
					if (slot != null) {
						if (isTouchFeedback)
							performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						// Delete is reported with markType 0, while share uses markType 1.
						slot.setDeleted(!slot.isDeleted());
						button.setCheck(slot.isDeleted());
						fireFileSelectedEvent(0, slot.isDeleted(), pos);
					}
				}
			});
		}

		// Static paints are shared by all rows, so the null check under the lock builds them only
		// for the first row constructed.
		synchronized (mAccess) {
			if (panelPaint == null) {
				panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

				mFace = Typeface.create("sans", Typeface.BOLD);

				kuler.setBase(clrUI);
				kuler.setRule(7);
				kuler.setCustomRule(UlysseConstants.DEF_UI_COLOR, UlysseConstants.DEF_UI_SELECTED_COLOR, 1);
			}
		}

		this.viewId = dataPtr;
		// A row for position 0 resets the counter before it is incremented, so the counter starts
		// again at 1.
		if (dataPtr == 0) {
			mCounter = 0;
		}
		mCounter++;

		this.filenameView.titleAlign = Paint.Align.CENTER;
		// Must run after the static paints exist, because initGraphics configures panelPaint and
		// headerPaint for the first row.
		updatePreferences();
	}

	public void addMarkListener(IItemMarkListener listener) {
		mListSubview.addMarkListener(listener);

	}

	public void fireFileSelectedEvent(int markType, boolean mark, long param) {
		mListSubview.fireFileSelectedEvent(markType, mark, param);

	}

	public int getItemIndex() {
		return mListSubview.getItemIndex();
	}

	public View getView() {
		return this;
	}

	public long getViewId() {
		return viewId;
	}

	/**
	 * Only the row built for position 0 rebuilds the shared gradients, going from clrUI (or the
	 * kuler accent for selection) to black over the measured height minus two corner radii. Every
	 * row then copies clrUnit and derives its own active background.
	 */
	protected void initColors(Resources res)
	{
		// full colors
		if (isGroupOpPossible(cntColor)) {
			kuler.setBase(clrUI);

			shader = null;
			// Uses radCorner from the previous initGraphics call, because updatePreferences runs
			// initColors first; on the first call radCorner is still 1.0.
			shader = new LinearGradient(0, 0, 0, getMeasuredHeight() - radCorner * 2.0f, clrUI, Color.BLACK, Shader.TileMode.CLAMP);			
			panelPaint.setShader(shader);

			shaderSel = null;
			shaderSel = new LinearGradient(0, 0, 0, getMeasuredHeight() - radCorner * 2.0f, kuler.getAccent(), Color.BLACK, Shader.TileMode.CLAMP);

			clrUnit = res.getColor(R.color.unit_color);
			clrTimeStop = res.getColor(R.color.time_stop);
			clrTimeMove = res.getColor(R.color.time_moving);
		}

		filenameView.clrUnit = clrUnit;

		// Same hue as clrUnit at alpha 64 of 255, about a quarter opacity.
		clrBkActive = Color.argb(64, Color.red(clrUnit), Color.green(clrUnit), Color.blue(clrUnit));
	}
	
	/**
	 * Only the first row sets the shared pixel size, corner radius, stroke width, text sizes and
	 * header paint; every row then sets up its own filenameView.
	 */
	protected void initGraphics(Resources res)
	{
		if (isGroupOpPossible(cntGraphics)) {
			onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));

			// Example: onePix 2 gives radCorner 14 and strokeW about 9.33.
			radCorner = 7.0f * onePix; // constant
			strokeW = radCorner / 1.5f;

			valueTextSize = 60;
			titleTextSize = 39;
			dateTextSize = 28;
			serviceTextSize = 18;

			panelPaint.setColor(Color.WHITE);
			panelPaint.setStyle(Paint.Style.FILL);
			panelPaint.setStrokeWidth(2);

			if (mFace == null)
				mFace = Typeface.create("sans", Typeface.BOLD);
			headerPaint.setTypeface(mFace);
			headerPaint.setStyle(Paint.Style.FILL);
			headerPaint.setColor(Color.LTGRAY);
			headerPaint.setTextAlign(Paint.Align.CENTER);
			headerPaint.setTextScaleX(0.9f);

			// update for ValueViews
			ValueView.minGap = (int) radCorner;
		}

		filenameView.setBasicTextSize(bigValueTextSize);
		filenameView.sUnits = "";
		filenameView.strTitle = strFilename;
		filenameView.inlineTitle = false;
	}

	// shared static setup is done only by the first row view
	boolean isGroupOpPossible(TrackListView2.RefInt ri) {
		// The result depends only on viewId, so it is true just for the row built for position 0.
		boolean res = false;
		synchronized (this) {
			res = viewId == 0;
		}
		return res;
	}

	public void removeMarkListener(IItemMarkListener listener) {
		mListSubview.removeMarkListener(listener);
		
	}

	/**
	 * Binds the row to the record at index and redraws it; if no record exists, only the index is
	 * stored before invalidate.
	 */
	public void setItemIndex(int index) {
		mListSubview.setItemIndex(index);
		ShotStore.ShotRecord fileRow = ShotStore.getShot(index);
		if (fileRow != null){
			if (mImage != null) {
				int orientation = mContext.getResources().getConfiguration().orientation;

				// The record holds separate landscape and portrait bitmaps, and the one matching
				// the current configuration is shown.
				if (orientation == Configuration.ORIENTATION_LANDSCAPE)
					mImage.setImageBitmap(fileRow.landscapeBitmap);
				else
					mImage.setImageBitmap(fileRow.portraitBitmap);
			}
			if (mFilename != null) {
				mFilename.setText(fileRow.fileName);
			}
			if (mDate != null) {
				Calendar cal = Utils.getCalendar(fileRow.time);
				// Produces text such as a medium date, a comma, then the time without seconds in
				// 12- or 24-hour form depending on use24.
				String str = DateFormat.getMediumDateFormat(mContext).format(cal.getTime()) 
				 + ", " 
				     + StringUtils.timeToStringNoSec(fileRow.time, use24);
				mDate.setText(str);
			}

			// Matches the constructor, where the share button is shown only when this same check
			// passes.
			if (Utils.isPro(mContext, Utils.speedoProPattern))
				mShareButton.setCheck(fileRow.isExported());
			if (mDelButton != null)
				mDelButton.setCheck(fileRow.isDeleted());
		}
		invalidate();
		
	}

	public void updatePreferences() {
		Resources res = getResources();

		// Every row reads its own isTouchFeedback. Only the first row reads the shared
		// preferences.
		SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(mContext);

		// touch feed back
		if (sp != null) {
			// Haptic feedback defaults to on when the key is missing.
			isTouchFeedback = sp.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		if (isGroupOpPossible(cntPref)) {

			// base individual color
			sp = ProfileManager.getCurrentSharedPreferences(mContext);
			if (sp != null) {
				// The stored base color is passed through reduceColorVal with 0.2 before it
				// becomes the kuler base.
				clrUI = sp.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
				clrUI = Utils.reduceColorVal(clrUI, 0.2f);
				kuler.setBase(clrUI);
				// Defaults to a 12-hour clock if the key is missing, although the static field
				// starts as true.
				use24 = sp.getBoolean("PREF_24_CLOCK", false);
			}


			strDuration = res.getString(R.string.trip_location_time);
			strLocation = res.getString(R.string.trip_location_loc);

			strDelPrompt = res.getString(R.string.trip_track_delete_track);
			strExportPrompt = res.getString(R.string.trip_track_export_track);
			strFilename = res.getString(R.string.trip_dist_long);
		}

		// Colors are set before graphics, so the gradients use the corner radius from the earlier
		// pass.
		initColors(res);
		initGraphics(res);
	}
	

	protected float expanding = 1.0f;

	protected Context mContext = null;

	/**
	 * Static placeholders, replaced from resources by the first row in updatePreferences.
	 */
	protected static String strDuration = "TIME";
	protected static String strLocation = "LOC";
	protected static String strDelPrompt = "This track marked for delete. For undo, press UNDO button.";
	protected static String strExportPrompt = "This track marked for export. For undo, press UNDO button.";
	protected static String strFilename = "FILE NAME";

	/**
	 * Shared base UI color; updatePreferences replaces it with the reduced preference color.
	 */
	static protected int clrUI = UlysseConstants.DEF_UI_COLOR;
	static protected int clrUISelected = UlysseConstants.DEF_UI_SELECTED_COLOR;

	protected static Kuler kuler = new Kuler();

	protected static LinearGradient shader = null;
	protected static LinearGradient shaderSel = null;

	protected static float onePix = 1.0f;
	protected static float radCorner = 1.0f;
	protected static float strokeW = 1.0f;

	protected static Typeface mFace;

	/**
	 * Created once in the constructor under mAccess and shared by every row.
	 */
	protected static Paint panelPaint;
	protected static Paint headerPaint;

	protected static int clrUnit = Color.WHITE;
	protected static int clrText = Color.WHITE;
	protected static int clrSecondText = Color.LTGRAY;
	protected static int clrTimeStop = Color.WHITE;
	protected static int clrTimeMove = Color.LTGRAY;

	protected static boolean use24 = true;

	/**
	 * Base font sizes; initGraphics also writes the same literal numbers into the per-row sizes.
	 */
	protected static final int bigValueTextSizeBase = 72;
	protected static final int valueSizeBase = 60;
	protected static final int serviceSizeBase = 18;
	protected static final int titleSizeBase = 39;
	protected static final int dateSizeBase = 28;

	protected int bigValueTextSize = bigValueTextSizeBase;

	protected float dateTextSize = dateSizeBase;
	protected float serviceTextSize = serviceSizeBase;
	protected int fractionOffset = 0;
	protected float titleTextSize = titleSizeBase;

	/**
	 * Any of these views may be null if the layout lacks the id, so each use is guarded.
	 */
	private final ImageView mImage;
	private final TextView mFilename;
	private final TextView mDate;
	private final MediaButtonView mShareButton;
	private final MediaButtonView mDelButton;
	RingShape btnBack;

	private final ValueView filenameView = new ValueView("FILE NAME", 7);

	private ListSubviewBase2 mListSubview;

	/**
	 * Passed to isGroupOpPossible to label which shared setup is being guarded.
	 */
	static TrackListView2.RefInt cntPref = new TrackListView2.RefInt();
	static TrackListView2.RefInt cntColor = new TrackListView2.RefInt();
	static TrackListView2.RefInt cntGraphics = new TrackListView2.RefInt();

}
