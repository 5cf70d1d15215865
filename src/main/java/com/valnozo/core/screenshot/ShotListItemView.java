/*
 * A list row, inflated from a layout, that shows the thumbnail, file name, date and time and share
 * and delete icon buttons for a ShotStore record. The buttons flip the record's exported or
 * deleted flag and dispatch code 1 or 0 through ListSubviewBase2. Colors, paints, labels and sizes
 * are static and shared; they are created once under a lock and loaded from preferences and
 * resources only by the row built with id 0, as isNewItem decides. setItemIndex fills the row from
 * the record each time the adapter binds it.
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

import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;
import com.valnozo.core.views.MediaButtonView;
import com.valnozo.core.widget.ClockDisplay;
import com.valnozo.core.widget.ItemEventListener;
import com.valnozo.core.widget.ListSubview;
import com.valnozo.core.widget.ListSubviewBase2;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.track.TrackItemView;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ColorScheme;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.toolcore.config.ThemeConfig;
import com.valnozo.toolcore.utils.FontAwesome;
import com.valnozo.toolcore.utils.FormatUtils;

import java.util.Calendar;

// it will listen to click events and notify listeners about item has been clicked

public class ShotListItemView extends LinearLayout implements ListSubview {

	// mutex to prevent double initialization of static graphic objs.
	protected static Object lock = new Object();

	// static graphic objects
	protected static int unitColor = Color.WHITE;
	/**
	 * Shared by all rows; only the id-0 row reloads it from the preference (darkened by 0.2), and
	 * updateGradient builds the gradient from it.
	 */
	protected static int baseColor = ColorDefaults.BASE_UI_COLOR;
	protected static int selectColor = ColorDefaults.SELECT_COLOR;
	protected static LinearGradient gradient = null;
	protected static Paint linePaint = null;	// line painting object
	protected static Paint textPaint = null;	// text painting object
	protected static Typeface typeface = null;
	/**
	 * Loaded by the id-0 row; cellSize is 7 of these, so a 3-pixel unit gives 21.
	 */
	protected static float onePixel = 1.0f;
	protected static float cellSize = 1.0f;

	protected static ColorScheme colorHelper = new ColorScheme();
	/**
	 * Starts true but becomes the PREF_24_CLOCK preference (default false) once the id-0 row loads
	 * preferences; setItemIndex uses it to format the time.
	 */
	protected static boolean use24Hour = true;
	protected static String distanceLabel = "FILE NAME";
	protected static TrackItemView.InitFlag prefsLoaded = new TrackItemView.InitFlag();
	protected static TrackItemView.InitFlag gradientLoaded = new TrackItemView.InitFlag();
	protected static TrackItemView.InitFlag strokeLoaded = new TrackItemView.InitFlag();
	/**
	 * Restarted by a row built with id 0 and incremented by each construction.
	 */
	protected static int instanceCount = 0;

	private TextView nameView;
	private TextView dateView;
	private MediaButtonView shareButton;
	private MediaButtonView deleteButton;

	private ClockDisplay nameLabel = new ClockDisplay("FILE NAME", 7);
	/**
	 * Used as the text size of nameLabel in updateStyles.
	 */
	protected int itemHeight = 72;
	private long itemId;						// item id;
	private ImageView thumbnail;
	protected Context context = null;
	protected boolean hapticEnabled = true;

	// Item event listener
	private ListSubviewBase2 subview;

	/**
	 * The id is the adapter position when the row is built; the click handlers read the current
	 * index from subview instead, because the row is later rebound to other positions.
	 */
	public ShotListItemView(Context context, int id) {
		super(context);

		int nc = Color.argb(0, 0, 0, 0);
		int tc = Color.argb(255, 0, 0, 0);

		this.context = context;
		subview = new ListSubviewBase2(this);

		inflate(getContext(), LayoutIds.shot_list_item, this);

		thumbnail = (ImageView)this.findViewById(ViewIds.imageView1);

		
		nameView = (TextView)this.findViewById(ViewIds.filename);
		dateView = (TextView)this.findViewById(ViewIds.date);
		
		if (dateView != null) {
			ThemeConfig tc1 = ThemeConfig.getInstance(this.context);
			int pc = tc1.getPrimaryColor();
			dateView.setTextColor(pc);
		}
		
		shareButton = (MediaButtonView)this.findViewById(ViewIds.btnShare);
		deleteButton = (MediaButtonView)this.findViewById(ViewIds.btnDel);
		
		if (shareButton != null) {
			// The share button appears only when the process name check on the app package passes;
			// otherwise it is hidden with GONE.
			if (UtilityHelpers.isProcessNamed(context, UtilityHelpers.appPackage)) {
				shareButton.setTypeface(FontAwesome.getTypeface(this.context));
				shareButton.setText(ResourceIds.fa_share_alt);
				final ShotStore.ShotRecord sr = ShotStore.getShot(id);
				if (sr != null) {
					shareButton.setCheck(sr.isExported());
				}
				shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShotStore.ShotRecord sr;
						MediaButtonView mb = (MediaButtonView)v;
						int id = subview.getItemIndex();
						sr = ShotStore.getShot(id);
						if (sr != null) {
							if (!sr.isDeleted()) {
								sr.isExported();
							}
							if (hapticEnabled) {
								performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							}
							// The exported flag is flipped on the shared record, the button's
							// check mirrors it and listeners get code 1 with the new value.
							sr.setExported(!sr.isExported());
							mb.setCheck(sr.isExported());
							notifyShareChanged(1, sr.isExported(), id);
						}
					}
				});

			} else {
				shareButton.setVisibility(View.GONE);
			}
		}
		if(deleteButton != null) {
			deleteButton.setTypeface(FontAwesome.getTypeface(this.context));
			deleteButton.setText(ResourceIds.fa_trash_o);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShotStore.ShotRecord sr;
					MediaButtonView mb = (MediaButtonView)v;
					int id = subview.getItemIndex();
					sr = ShotStore.getShot(id);
					if (sr != null) {
						if (hapticEnabled) {
							performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						}
						// Toggles only the flag and the button check, then sends code 0; the row
						// itself stays in place.
						sr.setDeleted(!sr.isDeleted());
						mb.setCheck(sr.isDeleted());
						notifyShareChanged(0, sr.isDeleted(), id);
					}
				}
			});
		}
		
		// The lock stops two rows built at once from both creating the shared paints.
		synchronized(lock) {
			if (linePaint == null) {
				linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				
				textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				typeface = Typeface.create("sans", Typeface.BOLD);
				
				colorHelper.setBaseColor(baseColor);
				colorHelper.setScheme(7);
				colorHelper.setAdjustment(ColorDefaults.BASE_UI_COLOR, ColorDefaults.SELECT_COLOR, 1);
			}
		}
		
		// A view built with id 0 restarts the instance count. That same view alone counts as new
		// for isNewItem, so it alone loads the shared color and clock preferences, gradient and styles.
		itemId = id;
		if (id == 0) 
			instanceCount = 0;
		
		++instanceCount;

		
		nameLabel.alignment = Paint.Align.CENTER;

		reloadSettings();
	}

	@Override
	public void addListener(ItemEventListener l) {
		subview.addListener(l);
	}
	
	// notify all listeners about share change
	public void notifyShareChanged(int what, boolean isShared, long index) {
		subview.dispatchEvent(what, isShared, index);
	}
	
	/**
	 * Only the id-0 row rebuilds the base-color-to-black gradient and reloads unitColor. It uses
	 * the current measured height, which is 0 before the first measure pass.
	 */
	protected void updateGradient(Resources res) {
		
		if (isNewItem(gradientLoaded)) {
			
			colorHelper.setBaseColor(baseColor);
			
			gradient = null;
	
			int vTop = 0;
			float vBottom = getMeasuredHeight() - 2 * cellSize;
			gradient = new LinearGradient(0, vTop, 0, vBottom, baseColor, Color.BLACK, Shader.TileMode.CLAMP);
			linePaint.setShader(gradient);
			
			new LinearGradient(0, vTop, 0, vBottom, colorHelper.getColorC(), Color.BLACK, Shader.TileMode.CLAMP);
	
			unitColor = res.getColor(ColorRes.unit_color);
			int startColor = res.getColor(ColorRes.time_stop);
			int endColor = res.getColor(ColorRes.time_moving);
		}
		
		// apply new suffix color
		nameLabel.suffixColor = unitColor;
		Color.argb(64, Color.red(unitColor), Color.green(unitColor), Color.blue(unitColor));
	}

	/**
	 * Shared sizes and paint styles load once through the id-0 row, but each row configures its
	 * own nameLabel.
	 */
	protected void updateStyles(Resources res) {
		if (isNewItem(strokeLoaded)) {
			onePixel = res.getDimension(DimenIds.one_pixel_real);
			float r = onePixel;
			onePixel = r;
	
			cellSize = 7 * onePixel;
	
			linePaint.setColor(Color.WHITE);
			linePaint.setStyle(Paint.Style.FILL);
			linePaint.setStrokeWidth(2.f);
			if (typeface == null) {
				typeface = Typeface.create("sans", Typeface.BOLD);
			}
			textPaint.setTypeface(typeface);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(Color.LTGRAY);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextScaleX(0.90f);
			
			ClockDisplay.gap = (int) cellSize;
		}
		nameLabel.setTextSize(itemHeight);
		nameLabel.suffix = "";
		nameLabel.placeholder = distanceLabel;
		nameLabel.stacked = false;
	}

	
	/**
	 * The result depends only on itemId being 0, whatever flag is passed.
	 */
	boolean isNewItem(TrackItemView.InitFlag flag) {
		synchronized (this) {
			return itemId == 0;
		}
	}
	
	/**
	 * The haptic option is read for every row, while base color, clock format and the file name
	 * placeholder are reloaded only by the id-0 row. baseColor is set before updateGradient, which
	 * builds the gradient from it.
	 */
	public void reloadSettings() {
		Resources res = getResources();
		
		// load options
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			hapticEnabled = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}
		if (isNewItem(prefsLoaded)) {
			prefs = ProfileManager.getCurrentSharedPreferences(context);
			if (prefs != null) {
				baseColor = prefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.BASE_UI_COLOR);
				baseColor = UtilityHelpers.darken(baseColor, 0.2f);
				colorHelper.setBaseColor(baseColor);
				use24Hour = prefs.getBoolean("PREF_24_CLOCK", false);
			}
			
			res.getString(ResourceIds.trip_location_time);
			res.getString(ResourceIds.trip_location_loc);
			
			String delTrackLabel = res.getString(ResourceIds.trip_track_delete_track);
			String expTrackLabel = res.getString(ResourceIds.trip_track_export_track);
			distanceLabel = res.getString(ResourceIds.trip_dist_long);
		}

		updateGradient(res);
		updateStyles(res);
	}
	
	public int getItemIndex() {
		return subview.getItemIndex();
	}
	
	public long getViewId() {
		return itemId;
	}
	
	/**
	 * Stores the index and then fills the views from the record: the landscape or portrait bitmap
	 * by current orientation, and the date as medium date format plus clock text. Both buttons'
	 * checks mirror the flags so a recycled row shows the right state. With no record, only the
	 * index is stored.
	 */
	@Override
	public void setItemIndex(int index) {
		subview.setItemIndex(index);
		
		ShotStore.ShotRecord sr = ShotStore.getShot(index);
		if (sr != null) {
			if (thumbnail != null) {
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					thumbnail.setImageBitmap(sr.landscapeBitmap);
				} else {
					thumbnail.setImageBitmap(sr.portraitBitmap);
				}
			}
			
			if (nameView != null) {
				nameView.setText(sr.fileName);
			}
			if (dateView != null) {
				Calendar calendar = UtilityHelpers.getUtcCalendar(sr.time);

				String dateText = DateFormat.getMediumDateFormat(context).format(calendar.getTime());
				String clockText = FormatUtils.formatClock(sr.time, use24Hour);
				dateView.setText(dateText +", " + clockText);
			}
			if(UtilityHelpers.isProcessNamed(context, UtilityHelpers.appPackage)) {
				shareButton.setCheck(sr.isExported());
			}
			if (deleteButton != null) {
				deleteButton.setCheck(sr.isDeleted());
			}
		}
		// Invalidates on every call, record or not, so the row redraws after a rebind.
		invalidate();
	}

	@Override
	public View getView() {
		return this;
	}
}
