/*
 * Draws a round GPS status gauge and keeps its colour and a "ping" ring animated. setStatus stores
 * the GPS flags, accuracy and satellite counts, picks a target colour and may switch the ping on.
 * A Handler-posted runnable then moves the current colour halfway toward the target in HSV on each
 * tick and advances the ping phase, invalidating the view each time, until the colour settles and
 * no ping runs. drawBigView paints a black ring, the glow circle in the current colour, the ping
 * rings, a header and either "off", the satellite count or the accuracy. init must run before a
 * measure pass larger than 10 px, because onMeasure reads circle without a null check; preference
 * changes reset colours, night dimming, grayscale and units.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class GPSView extends UlysseToolView {
	
	private static String TAG="GPSView";
	
	private final static float baseSize = 72f;
	private final static int   valueSizeBase 	= 24;
	private final static int   unitSizeBase 	= 12;
	private final static int   subvalueSizeBase = 14;
	private float valueTextSize 	= valueSizeBase;
	private float unitTextSize 		= unitSizeBase;
	private float subvalueTextSize 	= 12f;

	//register as PRO-product
	private boolean proVersion = false;	
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint pingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Typeface mFace = null;

	Path pathStatus = new Path();
	PathEffect pathEffect = new PathEffect();
	
	private int headerSizeBase = 16;
	private float headerTextSize = 22f;

	/**
	 * Static, so it is shared by every instance; it is read from profile preferences and passed to
	 * Utils.reduceColorVal when night mode is on.
	 */
	private static float nightColorDim = 1.0f;
	
	/**
	 * Reference view size for the base text sizes: zoom = min(w,h)/sizeBase, so a 240 px view
	 * gives zoom 2 and value text 44 px.
	 */
	private final float 	sizeBase = 120f;
	private float baseTextSize = 22f;
	private float baseUnitSize = 12f;;
	protected int bigWidth = 0, bigHeight = 0, smallWidth = 0, smallHeight = 0;

	private int usedSats = 0;
	private int totalSats = 0;
	
	
	// Animation state
	private float currPing = 0;
	/**
	 * pingDuration is one ring expansion in ms; pingTime marks the start of the current cycle.
	 */
	private long  pingDuration = 5000;
	private long  pingTime = 0;
	private boolean pinging = false;
	
	/**
	 * currColor is what is drawn, trgColor is where the animation heads; both HSV arrays start at
	 * zero and are not seeded from currColor, so the first animation starts from black.
	 */
	private int currColor=0;
	private int trgColor=0;
	float[] hsvCurr = {0,0,0};
	float[] hsvTrg  = {0,0,0};
	
	/**
	 * Delay in ms between animation ticks, about 14 steps per second.
	 */
	private static long animPeriod = 70;
	
	/**
	 * True while a doColorChange run is queued; it keeps a second chain of posts from starting.
	 */
	private AtomicBoolean animationRuns = new AtomicBoolean(false);
	
	/**
	 * Only the caller that flips animationRuns from false to true posts the runnable; removing
	 * callbacks first keeps a single instance in the queue.
	 */
	private void beginColorChange() {
	    synchronized (this) {
	        if (!animationRuns.getAndSet(true)) {
	        	mColorHandler.removeCallbacks(doColorChange);
	            mColorHandler.postDelayed(doColorChange, 0);            
	        }
	    }
	}
	
	/**
	 * Compares only the RGB channels, so colours that differ only in alpha count as equal.
	 */
	private boolean isSameColors(int rgb1, int rgb2) {
		return Color.red(rgb1)==Color.red(rgb2) 
	    	&& Color.green(rgb1)==Color.green(rgb2)
	    	&& Color.blue(rgb1)==Color.blue(rgb2);
	}
	
	private Handler mColorHandler = new Handler();
	/**
	 * One animation tick; it reposts itself every animPeriod ms until it decides to stop, and
	 * every tick invalidates so the last colour is drawn.
	 */
	private Runnable doColorChange = new Runnable() {
        public void run() {
        	
        	boolean isSamaColor = isSameColors(currColor, trgColor);

            // Stop without stepping when the colour has arrived and no ping runs, or when the view
            // is paused or frozen; clearing animationRuns lets beginColorChange start it again
            // later.
            if( ((isSamaColor) && !pinging) || onPause || isFrozen ) {
				synchronized (animationRuns) {
					mColorHandler.removeCallbacks(this);
			        animationRuns.set(false);
				}       	
        	} else {
        		
				if( !isSamaColor ) {
					// update hsv color
					hsvCurr[0] += (hsvTrg[0] - hsvCurr[0]) / 2;
					hsvCurr[1] += (hsvTrg[1] - hsvCurr[1]) / 2;
					hsvCurr[2] += (hsvTrg[2] - hsvCurr[2]) / 2;
					// set the scale color;
					currColor = Color.HSVToColor(hsvCurr);
				}
				
				// make ping animation
				if( pinging ) {
					long currTime = System.currentTimeMillis();
					// Phase is the elapsed fraction of a cycle: 2500 ms into a 5000 ms cycle gives
					// 0.5; past 1 the cycle restarts at 0.
					currPing = (float)(currTime - pingTime) / (float)pingDuration;
					if( currPing > 1.0f ) {
						pingTime = currTime;
						currPing = 0f;
					}
				}
				
				
        		// Checked again after the step, so the tick that reaches the target also ends the
        		// chain.
        		if( (isSamaColor) && !pinging ) {
		        	mColorHandler.removeCallbacks(this);
			        animationRuns.set(false);        			
        		} else 
        			mColorHandler.postDelayed(this, animPeriod);            
        	}                                
            invalidate();
        }
    };
	
    /**
     * Only an off-to-on change resets the phase and starts the animation; switching off just
     * clears the flag and the runnable stops on a later tick once the colour has settled.
     */
    private void setPing( boolean active ) {
    	
    	if( pinging != active && !pinging ) {
    		pinging = active;
    		currPing = 0f; 
    		pingTime = System.currentTimeMillis();
    		beginColorChange();
    	}
    	pinging = active; 
    }
	
	/**
	 * Set the target color and start the color animation
	 * @param newColor
	 */
    private void setScaleColor(int newColor) {
		
		 // convert the target color to HSV and initiate animation
		trgColor = newColor;
		// The target is kept as HSV because the runnable interpolates in HSV.
		Color.colorToHSV(trgColor, hsvTrg);
		
        beginColorChange();
	}
	
	// service vars
	private int viewRadius = 0;
    /**
     * mAccUnits holds the parsed PREF_DISTANCE_UNITS value; accCoeff converts accuracy from metres
     * to the shown unit (3.281 for feet).
     */
    private int mAccUnits = 0;
    private String strAccUnits = "m";
    private double accCoeff = 1.0;
    String strOff = "off";
    private String strTap2ActivateGPS = "tap to activate GPS";
    private String strSats = "sats";
	
    /**
     * Circle along which the "tap to activate" hint is drawn; the 10 px placeholder from the
     * constructor is rebuilt in onMeasure.
     */
    Path textPath = new Path();
    int textOff = 0;

    
    // circle with gradient for background
    CircleGlowPro circle = null;

    /**
     * While true the animation runnable stops at its next tick.
     */
    private boolean onPause = false;
    private boolean nightMode = false;
    Context mContext;
	
	@Override
	protected void generateBigImage()
	{

	}

	@Override
	protected void generateSmallImage()
	{
	}
	
	/**
	 * The pro flag only feeds the CircleGlowPro created in init.
	 */
	public GPSView(Context ctx) {
		super(ctx);
		mContext = ctx;
		proVersion = Utils.isPro(mContext, "speedometerpro");
		
	    textPath.addCircle(0,0, 10, Path.Direction.CW);
	    textPath.close(); 

	}

	/**
	 * Touch coordinates are shifted to be relative to the view centre; a press inside viewRadius
	 * opens the system location settings when GPS is off, otherwise opens the tool menu with those
	 * centre-relative coordinates. E.g. a 200x200 view touched at (150,100) gives x=50, y=0,
	 * distance 50.
	 */
	@Override
	protected boolean onTouchDetected(MotionEvent me)
	{
		if(me.getAction() == MotionEvent.ACTION_DOWN) {
			float x = me.getX() - this.getMeasuredWidth() / 2;
			float y = me.getY() - this.getMeasuredHeight() / 2;
			
			float dist = (float) Math.sqrt(x*x + y*y);
			if( dist < viewRadius ) {
				
				// start GPS settings activity 
				if( !isEnabled ) {
					
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					mContext.startActivity(intent); 
				} else {
					dispatchOnToolMenu(x, y);
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected void onLongClickDetected() {
	}

	@Override
	public boolean prepareAuxButton(UlysseImageButton auxButton) {
		return false;
	}			
	
	@Override
	protected void drawBigView(Canvas canvas) {
		int h = this.getMeasuredHeight();
    	int w = this.getMeasuredWidth();
		
    	int centreX = w / 2;
        int centreY = h / 2;
    	
    	textPaint.setColor(clrDigit);

    	ringPaint.setStrokeWidth( blackBorder );
        ringPaint.setColor(Color.BLACK);
        // Radius is inset by half the stroke width so the whole border stroke stays inside the
        // view.
        canvas.drawCircle(centreX, centreY,  Math.min(centreX, centreY) - blackBorder / 2, ringPaint); 
        
        statusPaint.setColor(Color.WHITE);
        statusPaint.setStyle(Paint.Style.FILL);
        statusPaint.setPathEffect(pathEffect);
        
        if( circle != null )
        	circle.draw(canvas, centreX, centreY, currColor);
        
        // draw ping
        int pingMax = (int)(Math.min(w, h)/2 - blackBorder);
        float pingRad = pingMax * currPing; 
        if( (isDelayed || isTimeout) && pinging ) {
        	pingPaint.setAlpha(255);
        	canvas.drawCircle(centreX, centreY, pingRad, pingPaint);
        	pingPaint.setAlpha(128);
        	canvas.drawCircle(centreX, centreY, pingRad-3, pingPaint);
        	pingPaint.setAlpha(64);
        	canvas.drawCircle(centreX, centreY, pingRad-6, pingPaint);
        }
        
        // Draw header
        String strHeader = "GPS";
        
        // The header sits 0.7 value-text heights above the centre.
        canvas.drawText(strHeader, centreX, centreY - textPaint.getTextSize()*0.7f, headerPaint);
        
		// Draw accuracy       
        String strVal = String.valueOf((int)(accuracy * accCoeff));

        if( !isEnabled ) {
        	// The digit colour is saved and restored so the red "off" does not leak into later
        	// draws.
        	int c = textPaint.getColor();
        	textPaint.setColor(Color.RED);
        	canvas.drawText(strOff, centreX, centreY + textPaint.getTextSize()/2, textPaint);		
        	
    	    canvas.drawTextOnPath(strTap2ActivateGPS, textPath, textOff, 0, unitPaint);
    	    textPaint.setColor(c);
        }
        else {
        
        	int unitY = (int)(centreY + textPaint.getTextSize()/2);
        	// While the fix is delayed or timed out, the satellite total in the header colour
        	// replaces the accuracy figure.
        	if( isDelayed || isTimeout ) {
        		int c = textPaint.getColor();
        		textPaint.setColor(headerPaint.getColor());
        		canvas.drawText(String.valueOf(totalSats), centreX, centreY + textPaint.getTextSize()/2, textPaint);
        	    textPaint.setColor(c);

        	    canvas.drawText(strSats, centreX, unitY + textPaint.getTextSize()*0.7f, unitPaint);
        	} else {
	        	canvas.drawText(strVal, centreX, centreY + textPaint.getTextSize()/2, textPaint);
	        	canvas.drawText(strAccUnits, centreX, unitY + textPaint.getTextSize()*0.7f, unitPaint);
        	}
        }
	}
	
	@Override
	protected void drawSmallView(Canvas canvas) {	
		drawBigView(canvas);
	}


	int clrDigit = UlysseConstants.DEF_DIGIT_COLOR;
	
	int clrNormal = Color.GREEN;
	int clrDelay = Color.RED;
	int clrTimeout = Color.DKGRAY;
	int clrUnit = Color.WHITE;
	
	boolean isGrayscale = false;
	
	protected void initColors(Resources res) {

		// Order matters: resource colour, then the profile preference, then night dimming, then
		// grayscale last so it applies to the dimmed values.
		clrUnit = res.getColor(R.color.unit_color);
		clrNormal = Color.GREEN;
		clrDelay = Color.RED;
		clrTimeout = Color.DKGRAY;


		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if( prefs != null ) {
			clrUnit = prefs.getInt("PREF_UNITS_COLOR", UlysseConstants.DEF_UNITS_COLOR);
		}		  
		if( nightMode ) {
			clrUnit = Utils.reduceColorVal(clrUnit, nightColorDim);
			clrNormal = Utils.reduceColorVal(clrNormal, nightColorDim);
			clrDelay = Utils.reduceColorVal(clrDelay, nightColorDim);
			clrTimeout = Utils.reduceColorVal(clrTimeout, nightColorDim);			
			pingPaint.setColor(Utils.reduceColorVal(Color.DKGRAY, nightColorDim));
		} else {
			pingPaint.setColor(Color.DKGRAY);
		}
		
		if(isGrayscale) {
			clrNormal = Utils.rgb2Gray(clrNormal);
			clrDelay = 0;
			clrTimeout = Utils.rgb2Gray(clrTimeout);
			clrUnit = Utils.rgb2Gray(clrUnit);
			clrDigit = Utils.rgb2Gray(clrDigit);
		}
		
		unitPaint.setColor(clrUnit);
	}
	
	float onePix = 1f;
    float blackBorder = 7;

	
	
	/**
	 * Text sizes scale with zoom from the measured size, so this must rerun after each size
	 * change; it also loads the localised strings.
	 */
	protected void initGraphics(Resources res) {
		headerTextSize = headerSizeBase*onePix;
		
		int h = this.getMeasuredHeight();
		int w = this.getMeasuredWidth();
		
		float zoom = Math.min(w, h) / sizeBase;
				
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2);
        pingPaint.setStyle(Paint.Style.STROKE);
        pingPaint.setStrokeWidth(3);
        
        if(mFace == null) {
            mFace = Typeface.create("sans", Typeface.BOLD);
        }  
        textPaint.setTypeface(mFace);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(baseTextSize*zoom);
        
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setTextSize(baseUnitSize*zoom);
        unitPaint.setColor(clrUnit);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        
        headerPaint.setTypeface(mFace);
        headerPaint.setStyle(Paint.Style.FILL);
        headerPaint.setTextSize(headerSizeBase*zoom);
        if( nightMode )
        	headerPaint.setColor(Utils.reduceColorVal(Color.GRAY, nightColorDim));
        else 
        	headerPaint.setColor(Color.GRAY);
        headerPaint.setTextAlign(Paint.Align.CENTER);
        // Narrows the header glyphs horizontally to 85 percent.
        headerPaint.setTextScaleX(0.85f);

        int centreX = w / 2;
        int centreY = h / 2;

        
        // init status item
    	pathStatus.rewind();
		pathStatus.addCircle(centreX, centreY, Math.min(centreX, centreY)*0.9f, Path.Direction.CW);
		pathStatus.close();
		
		// The 8x8 square from makePathDash is stamped every 12 px, leaving 4 px gaps.
		pathEffect = new PathDashPathEffect(makePathDash(), 12, 0.0f, PathDashPathEffect.Style.TRANSLATE);
		
		strOff = res.getString(R.string.gps_off);
		strTap2ActivateGPS = res.getString(R.string.gps_activate);
		strSats = res.getString(R.string.gps_sats);
		
	}
	
	/**
	 * Until the first setStatus the view counts as disabled and delayed/timed out.
	 */
	boolean isEnabled = false;
	boolean isDelayed = true;
	boolean isTimeout = true;
	boolean isInvalud = true;
	float accuracy = 0;

	
	private boolean isFrozen = false;
	/**
	 * Freezing stops the ping, the runnable also exits while frozen, and setStatus ignores
	 * updates.
	 */
	@Override
	public void freezeView(boolean onFreeze) {
		isFrozen = onFreeze;
		if( isFrozen ) {
			setPing(false);
		}
	}
	
	
	
	private void createCircleGlow() {
		// Stripe is 15 percent of the smaller init dimension; onMeasure rebuilds the circle with a
		// 10 percent stripe when the radius changes.
		int stripeWidth = (int) (Math.min(bigWidth, bigHeight) * 0.15);
	    circle = new CircleGlowPro( (int)(Math.min(bigWidth, bigHeight)/2 - blackBorder), stripeWidth, false, Bitmap.Config.ARGB_8888, proVersion );		
	}
	
	
	/**
	 * Colour rules: disabled gives rgb(50,50,50); enabled and neither delayed nor invalid gives
	 * clrNormal and stops the ping; delayed or invalid gives clrDelay, or clrTimeout if also timed
	 * out, and starts the ping. A timeout alone, without delayed or invalid, stays clrNormal.
	 */
	public void setStatus (boolean enabled, boolean delayed, boolean timeout, boolean invalid, float acc, int totalSats, int usedSats) {
	
		
		if(isFrozen) {
			return;
		}
		
		this.isEnabled = enabled;
		this.isDelayed = delayed;
		this.isTimeout = timeout;
		this.isInvalud = invalid;
		this.usedSats = usedSats;
		this.totalSats = totalSats;

		this.accuracy = acc;
		
		int newColor = clrNormal;

		
		if( isEnabled ) {
			if( isDelayed || isInvalud ) {
				newColor = clrDelay;
				if( isTimeout ) {
					newColor = clrTimeout;
				}
				
				setPing(true);
			} else {
				setPing(false);
			}
		} else {
			newColor = Color.rgb(50, 50, 50);
		}

		// Compared with both the colour shown now and the target, so a status equal to both
		// doesn't restart the animation.
		if( !isSameColors(currColor, newColor) || !isSameColors(trgColor, newColor) ) {
			// Starts the colour animation whenever the new colour differs from either the drawn
			// colour or the target.
			setScaleColor(newColor);
		}
		
		invalidate();
	}
	
    @Override
	public void onUpdatePreferences() {

    	super.onUpdatePreferences();
    	
		boolean oldNight = nightMode;
		// Night mode comes from global preferences, everything else from the current profile.
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(mContext);
		if( prefs != null ) {
			nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
		}		  
		
	
		prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if( prefs != null ) {
			clrDigit = prefs.getInt("PREF_UI_DIGIT_COLOR", UlysseConstants.DEF_DIGIT_COLOR);
			nightColorDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			if( nightMode ) {
				// clrDigit is dimmed here before initColors, which may then turn it gray.
				clrDigit = Utils.reduceColorVal(clrDigit, nightColorDim);
			}

			isGrayscale = prefs.getBoolean("PREF_GRAYSCALE", false);
			initColors(getResources());

			int oldAccUnits = mAccUnits;
			String sAccUnits = prefs.getString("PREF_DISTANCE_UNITS", "1");
            // Integer.parseInt throws NumberFormatException on a non-numeric stored value; values
            // 1 and 2 pick feet, any other metres.
            mAccUnits = Integer.parseInt( sAccUnits );    		
            switch(mAccUnits) {
            	case 1:
            	case 2:
                    strAccUnits = getResources().getString(R.string.accuracy_units_feet);
                    accCoeff = 3.281;
            		break;
            	default:
                    strAccUnits = getResources().getString(R.string.accuracy_units_meters);
                    accCoeff = 1.0;
            		break;
            }
        	
        	// initGraphics reruns only when the units or night mode changed, since the header
        	// colour depends on night mode.
        	if( oldAccUnits != mAccUnits || oldNight != nightMode ) {
        		initGraphics(getResources());            		
        	}
		}		  
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		
	    super.onMeasure( widthMeasureSpec, heightMeasureSpec );

	    int w = View.MeasureSpec.getSize(widthMeasureSpec);
	    int h = View.MeasureSpec.getSize(heightMeasureSpec);

	    if( w > 10 && h > 10 ) {

	    	// E.g. a 200x300 view with a 7 px border gives 100-7+2 = 95, the radius that both
	    	// touch hit-testing and the glow use.
	    	viewRadius = (int)(Math.min(w, h)/2 - blackBorder) + 2;
	    
	    	if( circle.currRadius != viewRadius ) {
	    		int stripeWidth = (int)(Math.min(w, h) * 0.1);
	    		circle.createCircle(viewRadius, stripeWidth, false);
	    	}
	    	
			textPath.rewind();			    	
		    textPath.addCircle(w/2, h/2, Math.min(w/2, h/2)-10*onePix, Path.Direction.CW);
		    textPath.close(); 
		    
		    // A 90 degree rotation about the origin plus a shift by w maps (x,y) to (w-y, x); for
		    // a square view the circle stays centred and the hint text starts at the bottom
		    // instead of the right.
		    Matrix matrix = new Matrix();
		    matrix.setRotate(90);
		    matrix.postTranslate(w, 0);
		    textPath.transform(matrix);
		    
		    Resources res = getResources();
		    int r = viewRadius;
		    // Colours and paints are rebuilt on every usable measure so text sizes follow the new
		    // size.
		    this.initColors(res);
			this.initGraphics(res);
	    }
	}


	@Override
	public void unbindDrawables() {
		// Frees the glow circle's bitmap; init has to run again before the view is measured or
		// drawn.
		if( circle != null )
			circle.recycle();
		circle = null;
	}

	@Override
	public boolean init(int measuredWidth, int measuredHeight, int smallWidth,
			int smallHeight) {
		
		// save view width and height
		this.bigWidth = measuredWidth;
		this.bigHeight = measuredHeight;
		
		this.smallWidth = smallWidth;
		this.smallHeight = smallHeight;
		
		Resources res = getResources();
		onePix = res.getDimension(R.dimen.one_pixel_real);
		// onePix scales the header base size and the inset of the text path.
		onePix = Utils.getOnePixel(onePix);
		
		// The glow is created before colours and graphics, and onMeasure depends on it existing.
		createCircleGlow();
		initColors(res);
		initGraphics(res);
		
		viewType = 1;
		// all inits are ok
		return true;
	}
	
	@Override
	public void activateView(boolean onOff) {
	}

    private static Path makePathDash() {
    	// An 8x8 square centred vertically on the path, used as the dash stamp.
    	Path p = new Path();
    	p.moveTo(0, -4);
    	p.lineTo(8, -4);
    	p.lineTo(8, 4);
    	p.lineTo(0, 4);
    	return p;
    }
    
	@Override
	public void setPause(boolean onPause) {		
		this.onPause = onPause;
		// Resuming restarts the animation; pausing needs no call because the runnable stops
		// itself.
		if( !onPause ) {
			beginColorChange();
		}
	}
	
	@Override
	public void setBorderWidth(float blackBorder) {
		// Only stored; it affects radii on the next measure and the next draw.
		this.blackBorder = blackBorder;
	}
	
	@Override
	public void setNightMode(boolean isNight) {
		// onUpdatePreferences overwrites nightMode from global preferences when they exist, so the
		// argument only sticks when they are null.
		nightMode = isNight;
		onUpdatePreferences();
	}

	
}
