package com.valnozo.core.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

/**
 * Class makes an altimeter overlay
 * @see GenOverlayToolView
 * @see android.content.Context
 */
public class AltimeterOverlay extends GenOverlayToolView {

	private static final String TAG = "AltimeterOverlay";
			
	protected int clrCurrSpeed;
	
	protected int clrUnits;

	// objects for practical use
	// Paint objects used for ring and text
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// circle width around
	float blackBorder = 6.0f;

	// text faces for items
	Typeface mTextFace = null;	
	Typeface mSpeedFace = null;
	
	// fonts size for different elements
	protected float fontAltSize = 23;
	
	protected float fontTextSize = 15;
	
	protected float fontUnitSize = 23;
	
	protected float fontTitleSize = 23;
	
	int speedTextSize = 23;
	
	protected float altScale10000 = 0.87f;
	
	protected int strokeWidth = 1;
	
	private double altitude = 0;

	// helper points to calc position on a ring
	PointF ptSpeed1 = new PointF();
	PointF ptSpeed2 = new PointF();


	/** color of the value ring */
	private int clrSpeedHUD = 0xffffffff;
	/** final speed ring width */
	float speedRingWidth = dashRadius * 0.1f;
	
	protected int clrUI = 0xffffffff;
	// elevation units
	private int mDistUnits = 0;
	String strElevationUnits = "m";
	private double altCoeff = 1.0;
	private float maxScaleSpeed = 240.f;

	private String strToolName = "ELEVATION"; 

	
	/**
	 * Constructor
	 * @param context
	 */
	public AltimeterOverlay(Context context) {
		super(context);

		mContext = context;
		
		proVersion = Utils.isPro(mContext, "speedometerpro");

		// Create objects for paint surface
		// Border ring Paint
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2.0f * onePix);
		
		// Setting for Text Paint
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);

		textPaint.setTextSize(48.0f);

		ApiFeatures.getInstance().getAdapter().setLayerType(this, View.LAYER_TYPE_SOFTWARE);			
		
		setDrawingCacheEnabled(true);		

	}

	/**
	 * Draw the altitude representation for non-LCD view
	 * @param canvas
	 * @param speedRingOffset - offset from the center for the units and title lines
	 */
	private void drawAltitude (Canvas canvas, int speedRingOffset) {
		// draw values
		float altTextSize = fontAltSize;


		// Truncated toward zero after unit conversion: 1000 m in feet gives 3281, and 12.9 m in
		// meters gives 12.
		int speed = (int) (altitude * altCoeff);
		
		// True when dataRelable is false. Unreliable data shows "---" instead of a number.
		if (0 != (dataRelable ? 0 : 1)) {
			speedPaint.setTextSize(altTextSize);
			canvas.drawText(
				"---",
				cx,
				cy + altTextSize/3,
				speedPaint);
		} else {
			speedPaint.setTextSize(altTextSize);
			canvas.drawText(Integer.toString(speed),
					cx,
					cy + altTextSize/3,
					speedPaint);
		}
		
		textPaint.setColor(clrUnits);
		textPaint.setTextSize(fontUnitSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The units line sits above the bottom edge and the title below the top edge, both offset
		// by the value font size.
		canvas.drawText(strElevationUnits, cx, cy+speedRingOffset-altTextSize, textPaint);
		textPaint.setColor(speedPaint.getColor());
		textPaint.setTextSize(fontTitleSize);
		canvas.drawText(strToolName, cx, cy-speedRingOffset + altTextSize*1.2f, textPaint);

	}

	protected void drawAdvanced(Canvas canvas) {
	    // Uses the raw altitude, not the unit-converted value, as a fraction of maxScaleSpeed.
	    // Example: 120 / 240 = 0.5. The fraction is capped at 1.
	    float angle = Math.min(1.0f, (float) altitude / maxScaleSpeed);
		
	    // draw value
		ringPaint.setColor(clrSpeedHUD);
		ringPaint.setStrokeWidth(speedRingWidth);
		// The full scale is a 270 degree arc starting at 135 degrees, which is bottom left on a
		// y-down canvas. A fraction of 0.5 sweeps 135 degrees.
		float sweepAngle = 270 * angle; 
		canvas.drawArc(rcValueCircle, 135, sweepAngle, false, ringPaint);
		// The tick runs from the outer edge of the stroked arc inward to 80% of the circle radius,
		// at the angle where the arc ends.
		float speedCircRad = (rcValueCircle.width()/2.0f) + speedRingWidth/2.0f;
		ptSpeed1.x = rcValueCircle.centerX() + (float)(speedCircRad * Math.cos(Math.toRadians(135.0f + sweepAngle)));
		ptSpeed1.y = rcValueCircle.centerY() + (float)(speedCircRad * Math.sin(Math.toRadians(135.0f + sweepAngle)));
		ptSpeed2.x = rcValueCircle.centerX() + (float)((rcValueCircle.width()/2.0f) * 0.8f * Math.cos(Math.toRadians(135.0f + sweepAngle)));
		ptSpeed2.y = rcValueCircle.centerY() + (float)((rcValueCircle.width()/2.0f) * 0.8f * Math.sin(Math.toRadians(135.0f + sweepAngle)));
		
		canvas.drawLine(ptSpeed1.x, ptSpeed1.y, ptSpeed2.x, ptSpeed2.y, ringPaint);

	}

	
	protected void initColors(Resources res) {
		clrCurrSpeed = Color.WHITE;
		clrUnits = Color.rgb(0xFF, 0x98, 0);
	}

	/**
	 * Method to init graphics elements
	 */
	protected void initGraphics(Resources res) {
		// Create objects for paint surface
		// Border ring Paint
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2.0f * onePix);
		
		// Typefaces are created once and reused on every resize.
		if (mTextFace == null) mTextFace = Typeface.create("sans", Typeface.BOLD);
		textPaint.setTypeface(mTextFace);
		textPaint.setSubpixelText(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);

		// Font sizes are fractions of the smaller tool side. Example: for 200x160, text is 24,
		// value 40, units 19.2 and title 16.32.
		fontTextSize = Math.min(toolWidth, toolHeight) * 0.15f;
		fontAltSize = Math.min(toolWidth, toolHeight) * 0.25f;
			
		textPaint.setTextSize(fontAltSize);

		fontUnitSize = Math.min(toolWidth, toolHeight) * 0.12f;
		fontTitleSize = fontUnitSize * 0.85f;
		
		if (mSpeedFace == null) mSpeedFace = Typeface.create("sans", Typeface.NORMAL);
		speedPaint.setSubpixelText(true);
		speedPaint.setColor(Color.WHITE);
		speedPaint.setTypeface(mSpeedFace);
		speedPaint.setTextSize(speedTextSize * onePix);
		speedPaint.setFakeBoldText(true);
		speedPaint.setStyle(Paint.Style.FILL);
		speedPaint.setTextAlign(Paint.Align.CENTER);
		
	}
	
	/**
	 * Overwritten method onDraw(Canvas) to create elements
	 * Method draws the tool view in other moments when needed.
	 * Main method for drawing
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// check if the surface exists
		if (drawingBlocked) return;
		super.onDraw(canvas);
		
		// Half of the smaller tool side. The text mode and the units and title lines are laid out
		// from it.
		int speedRingOffset = Math.min(toolWidth/2, toolHeight/2);
		
		float outerRadius = speedRingOffset - (blackBorder*onePix)/2.0f;
		
		// draw depending on mode: text or normal
		if (mMode == 1) {
			// draw text mode
			int yDiff = (int) (fontTextSize/2.0f/2.0f);
			int textY = cy + yDiff;
			textPaint.setTextSize(fontTextSize);
			
			drawSimpleTextLine(canvas, cx, fontTextSize*1.5f, "ALTITUDE", 0xff, textPaint, Color.rgb(255, 152, 0));

			textPaint.setTextSize(fontTextSize);
			drawMultilineText(canvas, cx, textY, (int)(outerRadius*2.0f), mText, textPaint);
			
			textPaint.setTextSize(fontAltSize);
			
		} else if (clrAlt == 0x2AL ) {
			// draw not text
			drawAltitude(canvas, speedRingOffset);
		} else {
			// Three lines spaced aPartSize apart, with the middle baseline just below cy.
			float aPartSize = fontAltSize / 2.0f;
			int yDiff = cy+(int) (aPartSize/2.0f);
			if (clrAlt == 0) {
				// show error line
				speedPaint.setTextSize(aPartSize);
				canvas.drawText(
						"Pro",
						cx, 
						yDiff-aPartSize,
						speedPaint);
				canvas.drawText(
						"version",
						cx, 
						yDiff,
						speedPaint);
				canvas.drawText(
						"only",
						cx, 
						yDiff+aPartSize,
						speedPaint);
			} else if (clrAlt > 0 && warningCounter > 0) {
				// Decremented once per draw, so the days-left notice lasts for that many frames.
				// Later draws fall through to the altitude.
				warningCounter --;
				// draw warning 
				speedPaint.setTextSize(aPartSize);
				String aStr = Long.toString(clrAlt);
				canvas.drawText(
						aStr,
						cx, 
						yDiff-aPartSize,
						speedPaint);
				canvas.drawText(
						"days",
						cx, 
						yDiff,
						speedPaint);
				canvas.drawText(
						"left",
						cx, 
						yDiff+aPartSize,
						speedPaint);
			} else {
				drawAltitude(canvas, speedRingOffset);
			}
		}
  	}

	/**
	 * Overwritten method to initialize item, paints, views depending on preferences
	 */
	@Override
	public void onUpdatePreferences() {
		super.onUpdatePreferences();
			
		SharedPreferences mPrefs = ProfileManager.getCurrentSharedPreferences(mContext);
		Resources res = this.getResources();
		if (mPrefs != null) {
			
			// Stored as a string. The default "1" selects feet, any other number selects meters,
			// and non-numeric text makes parseInt throw.
			String sVal = mPrefs.getString("PREF_ELEVATION_UNITS", "1");
			mDistUnits = Integer.parseInt(sVal);
			
			switch (mDistUnits) {
			case 1:
				strElevationUnits = res.getString(R.string.elevation_units_feet);
				// Feet per meter. The incoming altitude is in meters.
				altCoeff = 3.281;
			break;
			case 0:
			default:
				strElevationUnits = res.getString(R.string.elevation_units_meters);
				altCoeff = 1;
			break;
			}			 
		}

		// Set even when no preferences are available.
		strToolName = res.getString(R.string.mt_altimeter_title);
	}
	
	/**
	 * Method to save altitude value for further use
	 * @param altitude altitude in meters
	 */ 
	public void setAltitude(double altitude, boolean bJB) {
		mIsJB = bJB;
		this.altitude = altitude;
		intInvalidate();
	}
	
	/**
	 * Overwritten method to set position of the item and all circles
	 * @param x
	 * @param y
	 */
	public void setPos(int x, int y) {
		cx = x;
		cy = y;
		
		// Insets the value circle by 2 pixels. The extra -1 keeps the right and bottom edges
		// inside the dashRadius square.
		int addOffset = (int)(2.0f*onePix);
		
		rcValueCircle.set(cx - dashRadius + addOffset, 
				cy - dashRadius + addOffset, 
				cx + dashRadius - 1 - addOffset, 
				cy + dashRadius - 1 - addOffset);
		
		
	}
	
	/**
	 * Overwritten method to set tool size and item sizes
	 * @param mw
	 * @param mh
	 */
	public void setSize(int mw, int mh) {
		super.setSize(mw, mh);
		
		// Recomputed here because the field initializer read dashRadius before any size was set.
		speedRingWidth = dashRadius * 0.1f;
		
		Resources res = this.getResources();
		// initGraphics derives font and stroke sizes from toolWidth and toolHeight, so it must
		// follow any update of those fields.
		initColors(res);
		initGraphics(res);		
	}
}
