/*
 * Draws a round dial made of a black stroked circle, a glow from a RingCache and one centred
 * glyph, and turns a press inside the dial into a zoom transition to the parking screen. initSize
 * builds the glow and the first colours. onMeasure recomputes the touch radius, resizes the glow,
 * reloads colours and paints, and only then applies the final text size. loadPreferences and
 * setNightMode feed night-mode dimming into loadColors, whose colours drawView uses.
 */
package com.valnozo.core.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.AnimRes;
import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.parking.ParkingActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.config.ThemeConfig;
import com.valnozo.toolcore.utils.MapIcons;

public class SpeedometerView extends ControlView {

    /**
     * When true, loadColors turns every colour to grayscale after any night dimming.
     */
    boolean grayscale = false;

    Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int ringColor = ColorDefaults.PRIMARY_COLOR; 
    int labelColor = ColorDefaults.DIGITS_COLOR, scaleColor, textColor;
    private float dialSize = 88;
    private int markerGap = 12;
    private int labelGap = 12;
    private int tickLength = 18;
    private float textSize = 24;

    /**
     * Set in initSize from the one-pixel dimension; setupPaints uses it to scale the provisional
     * 24-unit text size.
     */
    float density = 1;
    float borderWidth = 7; // stroke width of the background circle 
    
    /**
     * Null until initSize runs. drawView skips the glow and onMeasure skips reconfiguring it while
     * it is null.
     */
    RingCache glow = null;
    
    // used screen dimensions
    protected int viewWidth = 0;
    protected int viewHeight = 0;
    
    private boolean proVersion = false;

    /**
     * Static, so a value read by any instance's loadPreferences is shared by all instances.
     */
    private static float nightDimFactor = 1.0f;


	public SpeedometerView(Context context) {
		super(context);
		this.context = context;
		// Fixed once at construction from the process name, then handed to every RingCache built
		// in initSize.
		proVersion = UtilityHelpers.isProcessNamed(context, "speedometerpro");
	}	
	

    public float getBorderWidth() {
		return borderWidth;
	}


	int unitColor = 0xffffffff;
    
    private boolean nightMode = false;
    
    // final dimensions according to view dimensions
    private int radius = 0;
    
    int width = 0;
    int height = 0;
    
	@Override
	public void onStart() {
	}

	@Override
	protected void onStop() {
	}
	
    protected void drawView(Canvas canvas) {
		final int cx = getMeasuredWidth()/2, cy = getMeasuredHeight()/2; 

		ringPaint.setStrokeWidth(borderWidth);
		ringPaint.setColor(Color.BLACK);
		
        // A radius of min(cx, cy) minus half the stroke keeps the stroke inside the view; a 200 by
        // 300 view with width 7 gives radius 96.5 and a stroke from 93 to 100.
        canvas.drawCircle(cx, cy, Math.min(cx, cy) - borderWidth/2, ringPaint);
		
        if(glow != null)
        	glow.draw(canvas, cx, cy, ringColor);

		textPaint.setColor(labelColor);
		// The baseline sits 0.4 of the text size below the centre so the glyph looks vertically
		// centred; the CENTER alignment handles the horizontal centring.
		canvas.drawText("K",cx, cy + textPaint.getTextSize()*0.4f, textPaint);
	}

    @Override
    protected void drawContent(Canvas canvas) {
        drawView(canvas);
    }

	@Override
	public boolean initSize(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
       	Resources res = getResources();
        
        // pre-define dimensions
        float one = res.getDimension(DimenIds.one_pixel_real);
        density = one;

        // The glow radius is half the smaller side less the border, and its width is 0.15 of that
        // side; a 400 by 600 view with border 7 gives 193 and 60.
        glow = new RingCache((int)(Math.min(viewWidth, viewHeight)/2 - borderWidth), 
								(int)(Math.min(viewWidth, viewHeight)*0.15), 
								true, Bitmap.Config.ARGB_8888, proVersion);
        
        loadColors(res);
        setupPaints(res);
        
        layoutState = 1;
        
		return true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		width = View.MeasureSpec.getSize(widthMeasureSpec);
		height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (width > 0 && height > 0) {
			// The touch radius is half the smaller side minus the border plus one; a 400 side with
			// border 7 gives 194.
			int newSize = (int) (Math.min(width, height)/2 - borderWidth) + 1;
			radius = newSize;
			// Reconfigures the glow only when the radius changed; here the glow width is 0.1 of
			// the smaller side, not the 0.15 used in initSize.
			if(glow != null && glow.currentSize != radius){       
				glow.configure(radius, (int)(Math.min(width, height)*0.1), true);
			}
			
			Resources res = getResources();
			loadColors(res);
			setupPaints(res);
	        
			// at this point we have full width and height, apply text size
			textPaint.setTextSize(textSize);
        }
	}


	@Override
	protected boolean handleTouch(MotionEvent event) {
		// Only the initial press is checked; every other action returns false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
			int cx = this.getMeasuredWidth()/2;
			int cy = this.getMeasuredHeight()/2;
			float dist = (float)Math.sqrt((x-cx)*(x-cx) + (y-cy)*(y-cy));
			
	    	// A press inside the radius consumes the event after optional haptic feedback; presses
	    	// outside fall through to false, and while radius is still 0 nothing is inside.
	    	if(dist < radius) {
	    		if(hapticFeedback)
	    			this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				Intent intent = new Intent(context, ParkingActivity.class);
				context.startActivity(intent);
    			// The cast needs the view's context to be an Activity; otherwise it throws
    			// ClassCastException.
    			ApiFeatures.getInstance().getAdapter().overridePendingTransition((Activity) context, AnimRes.zoom_enter, AnimRes.zoom_exit); 
				return true;
	    	}
		}
		return false;
	}
    
	@Override
	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
	}

	@Override
	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		// loadPreferences re-reads PREF_NIGHT_MODE when preferences exist, so the saved value then
		// replaces the argument.
		loadPreferences();
	}
	
	@Override
	public void loadPreferences() {
		SharedPreferences globalPrefs = ProfileManager.getCurrentSharedPreferences(context);
    	if(globalPrefs != null) {
    		nightMode = globalPrefs.getBoolean("PREF_NIGHT_MODE", false);
	        nightDimFactor = globalPrefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
	        loadColors(this.getResources());
	    }
    	
    	super.loadPreferences();
	}
	
 
	/**
	 * The steps run in order: base colours, then the saved units colour, then night dimming, then
	 * grayscale, so grayscale works on values that are already dimmed.
	 */
	protected void loadColors(Resources res){
        scaleColor = res.getColor(ColorRes.compass_scale);
        textColor = res.getColor(ColorRes.text_color);
        unitColor = res.getColor(ColorRes.unit_color);
        ringColor = ThemeConfig.getInstance(context).getPrimaryColor();
        labelColor = ThemeConfig.getInstance(context).getDigitsColor();
        // replace default units color with the saved one (if available)
        SharedPreferences globalPrefs = ProfileManager.getCurrentSharedPreferences(context);
        if(globalPrefs != null) {
			unitColor = globalPrefs.getInt("PREF_UNITS_COLOR", ColorDefaults.UNITS_COLOR); 
		}
        
        if(nightMode) {
	            // set night mode physical color pack
	    		scaleColor = UtilityHelpers.darken(scaleColor, nightDimFactor);
	    		textColor = UtilityHelpers.darken(textColor, nightDimFactor);
	    		unitColor = UtilityHelpers.darken(unitColor, nightDimFactor);
	    		labelColor = UtilityHelpers.darken(labelColor, nightDimFactor);
	    		ringColor = UtilityHelpers.darken(ringColor, nightDimFactor); 
        }
        
        if(grayscale) {
    		scaleColor = UtilityHelpers.toGrayscale(scaleColor);
    		textColor = UtilityHelpers.toGrayscale(textColor);
    		unitColor = UtilityHelpers.toGrayscale(unitColor);
    		labelColor = UtilityHelpers.toGrayscale(labelColor);
    		ringColor = UtilityHelpers.toGrayscale(ringColor); 
        }
	}
    
	protected void setupPaints(Resources res) {
        // drawView replaces this stroke colour and width before it draws each circle.
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2);
        
        textPaint.setTypeface(MapIcons.getTypeface(context));
        textPaint.setColor(labelColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(density*24);
		textPaint.setSubpixelText(true);
        
        // text size is half of the smaller view dimension
        textSize = Math.min(width, height)*0.5f;
	}
}
