/*
 * Shows rewind, play, forward and an optional more button that send media key broadcasts to one
 * chosen player package. onMeasure lays out the hit rectangles and passes them to the
 * MediaButtons, drawContent paints them, and handleTouch turns a short touch into handleTap, which
 * maps the touch point to a key. A play or pause tap sets a forced state that starts a Handler
 * frame loop. The loop pulses the play glyph's alpha and, every few frames, polls
 * AudioManager.isMusicActive until playback matches the expected musicState. The chosen package is
 * read from and saved to the current profile preferences under MUSIC_PACKAGE.
 */
package com.valnozo.core.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valnozo.core.applauncher.AppLauncherDialogs;
import com.valnozo.core.appservices.Cell;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.buttons.ButtonGrid;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.PairChangeListener;
import com.valnozo.lib.UtilityHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

public class MusicControlView extends ControlView implements ButtonGrid.OnActionListener, PairChangeListener, AppLauncherDialogs.ItemActionListener  {

 // music related
    private static String defaultMusicPackage = "com.google.android.music";
    /**
     * This is static, so all instances share it and each one's constructor overwrites it from
     * preferences. It is the broadcast target of every sendMediaKey.
     */
    protected static String musicPackage = defaultMusicPackage;

    AudioManager audioManager = null;
    
	/**
	 * 0 means no cap. Otherwise onMeasure caps each button's half side at this value.
	 */
	private int maxHeight = 0;
	/**
	 * Set through setShadow. When true, onMeasure uses a three-button layout, the more button is
	 * neither drawn nor tappable, and buttons get a background disc.
	 */
	private boolean centered = false;
	private int shadowColor = Color.BLACK;
	
	/**
	 * The fallback package is chosen before preferences are read, so the stored value's default
	 * follows it. Because defaultMusicPackage is static, the fallback stays in effect for later
	 * instances.
	 */
	public MusicControlView(Context context) {
		super(context);

		// logs player metadata broadcasts; this receiver is never registered
		new BroadcastReceiver() {

		     public void onReceive(Context context, Intent intent) {
		     	String action = intent.getAction();

		     	String cmd = intent.getStringExtra("command");
		     	
		     	android.util.Log.v("tag ", action + " / " + cmd);

		     	String artist, track;
		     	if ( action.equals("com.amazon.mp3.metachanged")) {
		     		artist = intent.getStringExtra("com.amazon.mp3.artist");
		     		track = intent.getStringExtra("com.amazon.mp3.track");
		     	} else {
		     		artist = intent.getStringExtra("artist");
		     		track = intent.getStringExtra("track");
		     	}

				android.util.Log.v("tag", artist+":"+intent.getStringExtra("album")+":"+track); 
		     }
		};

		AudioManager audioManager;
		
		if ( ! UtilityHelpers.isPackageInstalled(context, defaultMusicPackage) ) {
			defaultMusicPackage = "com.android.music";
			musicPackage = "com.android.music";
		}
		
		// Uses the context field from the superclass. The local variable is then copied into the
		// field.
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        this.audioManager = audioManager;
        
        // The 50 passed here does not size anything. Sizes come from setBounds in onMeasure.
        playButton = new MediaButton(context, 50, MediaButton.PLAY_BUTTON);
    	forwardButton = new MediaButton(context, 50, MediaButton.FORWARD_BUTTON);
    	rewindButton = new MediaButton(context, 50, MediaButton.BACKWARD_BUTTON);
    	moreButton = new MediaButton(context, 50, MediaButton.EXTEND_BUTTON);
    	
		// The play button's first state follows whether any music is playing when the view is
		// built.
		if ( audioManager != null && audioManager.isMusicActive() ) {
    	    playButton.setState(MUSIC_IS_PLAYING);
    	    musicState = MUSIC_IS_PLAYING;
        } else {
	        playButton.setState(MUSIC_IS_STOPPED);
	       musicState = MUSIC_IS_STOPPED;
   		}
  	
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this.context);
        if ( prefs != null ) {
        	musicPackage = prefs.getString("MUSIC_PACKAGE", defaultMusicPackage);
        }        
	}
	
    /**
     * Compares the exact characters. A null packageName throws a NullPointerException.
     */
    public boolean isCurrentMusicPackage( String packageName ) {
    	return packageName.contentEquals(musicPackage);
    }    

	public MusicControlView(Context context, int maxHeight ) {
		this(context);

		this.maxHeight = maxHeight;
	}	
    
    Paint fillPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    Paint textPaint = new Paint( Paint.ANTI_ALIAS_FLAG );


    /* colors */
	int baseColor = ColorDefaults.defaultBaseUiColor;
	int textColor = Color.WHITE;
	int disabledColor = Color.GRAY;
	int secondTextColor = Color.LTGRAY;
	int unitColor = Color.WHITE;
	
	public boolean bigAddress = false;

	/**
	 * A stored PREF_UNITS_COLOR replaces the resource unit colour. In night mode all four colours
	 * are darkened by the shared nightColorDim.
	 */
	protected void applyColors( Resources res ) {
	    unitColor   = res.getColor(com.valnozo.core.ColorRes.unit_color);
	    textColor   = res.getColor(com.valnozo.core.ColorRes.text_color);
	    disabledColor  = Color.GRAY;
	    secondTextColor = res.getColor(com.valnozo.core.ColorRes.second_text_color);
	    
    	SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context); 
    	if ( prefs != null ) {
    	     unitColor  = prefs.getInt("PREF_UNITS_COLOR", ColorDefaults.defaultUnitsColor);
    	}

    	if ( nightMode ) {
    	    unitColor  = UtilityHelpers.darken(unitColor, nightColorDim);
    	    textColor  = UtilityHelpers.darken(textColor, nightColorDim);
    	    disabledColor  = UtilityHelpers.darken(disabledColor, nightColorDim);
    	    secondTextColor  = UtilityHelpers.darken(secondTextColor, nightColorDim);
    	}
	}
	/* screen info */
	float density = 1.0f;

	/* text sizes */
	private Typeface typeface = null;
	private float textSize = 18;

    /**
     * textSize follows the measured height. At a height of 96 it is 30, or 38.4 with bigAddress.
     * Before the first measure getMeasuredHeight is 0, so the size is 0 until onMeasure calls this
     * again.
     */
    protected void applySizes( Resources res ) {
    	final float border = res.getDimension(com.valnozo.core.DimenIds.one_pixel_real) ;

	    // density holds the one_pixel_real dimension and scales the 4-unit gaps in onMeasure.
	    density   = border;
	
		int cellDimension = getMeasuredHeight();
		
		if ( bigAddress ) {
			textSize = cellDimension / 2.5f;
		} else {
			textSize = cellDimension / 3.2f;
		}

    	fillPaint.setColor(Color.WHITE);
    	fillPaint.setStyle( Paint.Style.FILL);
	    
    	fillPaint.setStrokeWidth(2);

    	if ( typeface == null )
    		typeface = Typeface.create("sans", Typeface.BOLD);
	    textPaint.setTypeface( typeface );
	    textPaint.setColor(Color.WHITE);
	    textPaint.setStyle(Paint.Style.FILL);
	    textPaint.setTextAlign(Paint.Align.LEFT);
	    textPaint.setTextSize(textSize);
	    textPaint.setTextScaleX(0.92f);
	    
	    layoutState = 1;
    }
    
    protected RectF bounds = new RectF();
    
    private float downX = 0, downY = 0;
    
    /**
     * True from ACTION_DOWN until the touch ends, is cancelled, moves past touchSlop, or the
     * long-press delay fires.
     */
    private boolean pendingTap = false;

    private Handler handler = new Handler();
    
    /**
     * Posted LONG_PRESS_DELAY after each down. Clearing pendingTap makes the following ACTION_UP
     * do nothing.
     */
    private Runnable tapRunnable = new Runnable() {

    	@Override
    	public void run() {
    		pendingTap = false;
    		onLongPress();
    	}
    	
    };    
    
    @Override
    public void onStart() { };
    
    @Override
    protected void	onLongPress( ) { };
    
    /**
     * Reports every key as handled without acting on it.
     */
    public boolean onKeyCommand( int code, int modifiers, int unicode, int repeat ) {
    	return true;
    }

    /**
     * A tap fires on ACTION_UP only if the finger stayed within touchSlop and LONG_PRESS_DELAY had not
     * elapsed. The delayed runnable clears pendingTap, so a long press never taps. Always returns
     * false.
     */
    @Override
    protected boolean handleTouch(MotionEvent event) {

   	switch (event.getAction()) {
       	 case MotionEvent.ACTION_DOWN:	 	
   		    // start pending tap 		    
   		     handler.removeCallbacks( tapRunnable );
   		     handler.postDelayed( tapRunnable, LONG_PRESS_DELAY );
   		     downX = event.getX();
   		     downY = event.getY();
   		     pendingTap = true;
   		     break;
           case MotionEvent.ACTION_UP:    
       	 		 handler.removeCallbacks( tapRunnable );
       	 		 if ( pendingTap ) {
       	 		  	// The tap is resolved at the down position, not where the finger lifted.
       	 		  	handleTap(downX, downY);
       	 		 }
       	 		 pendingTap = false;
       	 		 break;
           case MotionEvent.ACTION_CANCEL: 
      	 			 handler.removeCallbacks( tapRunnable );
      	 			 pendingTap = false;
      			 	 break;
           case MotionEvent.ACTION_MOVE:
      			 // For example, with touchSlop 16, a down at x=100 and a move to x=117 differ by
      			 // 17 and cancel the tap.
      			 if ( (Math.abs( downX - event.getX()) > touchSlop) ||
      			      (Math.abs(downY - event.getY()) > touchSlop) )
      	 			 {
      	 			 	handler.removeCallbacks( tapRunnable );
      	 			 	pendingTap = false;
      		 		 }
        		break;
   	  }
   	
    	return false;
    }

	/* cell drawers */
	private final MediaButton playButton;
	private final MediaButton forwardButton;	
	private final MediaButton rewindButton;	
	private final MediaButton moreButton;	

	/**
	 * Filled in by onMeasure. They are both the tap targets and each button's drawing bounds.
	 */
	Rect playRect = new Rect();
	Rect rewindRect = new Rect();
	Rect forwardRect = new Rect();
	Rect moreRect = new Rect();

	
	/**
	 * Checks play, rewind, forward, then more, and the first rectangle that holds the point wins.
	 * A play tap sends pause if any music is active and play otherwise. It does nothing without an
	 * AudioManager.
	 */
	protected void handleTap( float x, float y ) {
		if ( playRect.contains((int)x, (int)y) ) {
			if ( audioManager != null ) {
				int keyCommand = KeyEvent.KEYCODE_MEDIA_PLAY;
				
				if ( audioManager.isMusicActive() ) {
					playButton.setState(MUSIC_IS_PLAYING);
		            // musicState records the state expected after the key. The poll in
		            // animRunnable clears forced once isMusicActive agrees with it.
		            musicState = MUSIC_IS_STOPPED;
		            keyCommand = KeyEvent.KEYCODE_MEDIA_PAUSE;
				} else {
					playButton.setState(MUSIC_IS_STOPPED);
				    musicState = MUSIC_IS_PLAYING;
				    keyCommand = KeyEvent.KEYCODE_MEDIA_PLAY;
				}
				
				setForcedPlaying(true);
				sendMediaKey(keyCommand);
			}
		} else if ( rewindRect.contains((int)x, (int)y) ) {
			sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		} else if ( forwardRect.contains((int)x, (int)y) ) {
			sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		} else if ( !centered ) { 
			if ( moreRect.contains((int)x, (int)y) ) {
				// Passes the more button's centre to handleClick in the superclass.
				handleClick( moreRect.exactCenterX(), moreRect.exactCenterY() );
			}
		}
		
		
	}
	
	/**
	 * Sends a down and an up KeyEvent with the same timestamp. Each is an ordered broadcast that
	 * setPackage limits to musicPackage's receivers, with no receiver permission required.
	 */
	protected void sendMediaKey( int keyCode ) {
        long eventTime = SystemClock.uptimeMillis();

        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
                KeyEvent.ACTION_DOWN, keyCode, 0);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
        downIntent.setPackage(musicPackage);
        this.context.sendOrderedBroadcast(downIntent, null);

        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        KeyEvent upEvent = new KeyEvent(eventTime, eventTime,
                KeyEvent.ACTION_UP, keyCode, 0);
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
        upIntent.setPackage(musicPackage);
        this.context.sendOrderedBroadcast(upIntent, null);
	}	

    /**
     * Both rates are units per second. With a 50 ms frame, alpha falls by 6.4 and pulseLevel moves
     * by 15.
     */
    private int pulseRate = 300;
    private int alphaDecayRate = 128;
       
    /**
     * When alpha drops below 0 it jumps back to 255, so a forced glyph fades from full to clear in
     * about 2 s and repeats.
     */
    private float alpha = 0;
    private int pulseLevel = 0;
    private int pulseDirection = 0;

    private long lastFrameTime = 0;

    /**
     * Static, so shared by all instances. loadPreferences sets it from PREF_NIGHT_COLOR_DIM,
     * default 0.4.
     */
    private static float nightColorDim = 1f;
    private static long animFrameDelay = 50;
    
    /**
     * While true, frames are not rescheduled, so the loop ends after the current frame, which
     * still polls and redraws.
     */
    public boolean holdAnimation = false;
    /**
     * Stops a second frame loop from starting. startAnimation sets it; the stop branch and
     * onDetachedFromWindow clear it.
     */
    private AtomicBoolean animating = new AtomicBoolean(false);
    
	private Handler animHandler = new Handler();
	/**
	 * One frame. When not forced, a rising pulse is turned to falling. On the next unforced frame
	 * the loop stops and resets alpha to 255 and pulseLevel to 0. Otherwise it advances alpha and
	 * pulse by elapsed time and posts the next frame.
	 */
	private Runnable animRunnable = new Runnable() {

		@Override
		public void run() {
				
			long curTime = System.currentTimeMillis();

			if ( ! forced ) {
				if ( pulseLevel > 0 && pulseDirection > 0 ) {
					// phase two - quick decay
					pulseDirection = -1;
					// saturate pulse level
					if ( pulseLevel > 255 )
						pulseLevel = 255;
				} else { // stop animation
					synchronized( animating ) {
						animHandler.removeCallbacks(this);
						animating.set( false );
						// reset to default values
						alpha = 255;
						pulseLevel = 0;
					}
				}
			} 					
			if ( forced || pulseLevel > 0 ) {
			
				if ( !holdAnimation && animating.get() ) {
					// Seconds since the previous frame, for example 0.05 after 50 ms.
					float offset = (curTime - lastFrameTime)/1000.0f;
					
					// calculate unit color alpha
					
					alpha -= alphaDecayRate*offset;
					if ( alpha < 0 )
						alpha = 255;

					// calculate pulse level
					pulseLevel += pulseRate*offset * pulseDirection; 

					// check borders
					if ( pulseLevel > 255 )
						pulseLevel = 255;
					if ( pulseLevel < 0 )
						pulseLevel = 0;
					
					animHandler.postDelayed(animRunnable, animFrameDelay);
				}
			} 			
			// check if music is playing and change playing state accordingly
			++pollCounter;
			// With pollInterval 3 this is true on every fourth frame. The loop only starts after
			// forced was set, which requires a non-null audioManager, so the poll can dereference
			// it.
			if (pollCounter > pollInterval) {
				pollCounter = 0;
				boolean musicIsPlaying = audioManager.isMusicActive();
				if ( musicState == MUSIC_IS_PLAYING && musicIsPlaying ||
				     musicState == MUSIC_IS_STOPPED && !musicIsPlaying ) {
					forced = false;       			
				}
				if (!forced)
					playButton.setState(musicState);
			}
			// Redraws every frame, including the stopping frame, so the reset alpha appears.
			invalidate();
			
			lastFrameTime = curTime;
		}		
	};

	/**
	 * getAndSet lets only the first caller start a loop. A pulseLevel of at least 1 makes the
	 * first unforced frame see a rising pulse. The first frame is posted with no delay.
	 */
	private void startAnimation() {
		synchronized( this ) {
			if ( !animating.getAndSet( true ) ) {
				alpha = 255;
				pulseDirection = 1;
				// start pulse from minimum level value
				if ( pulseLevel == 0 )
					pulseLevel = 1;
				lastFrameTime = System.currentTimeMillis();
				animHandler.removeCallbacks( animRunnable );	
				animHandler.postDelayed(animRunnable, 0);
			}
		}
	}	

	@Override
	protected void onAttachedToWindow() {
		// Resumes pulsing after reattaching if playback was still forced.
		super.onAttachedToWindow();
		if ( forced )
			startAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops pending frames and clears animating so a later startAnimation can run again.
		synchronized( animating ) {
			animHandler.removeCallbacks( animRunnable );
			animating.set( false );
		}
		super.onDetachedFromWindow();
	}

	/**
	 * The layout changes only on the next onMeasure.
	 */
	public void setShadow( boolean isCentered, int color ) {
	    centered = isCentered;
		shadowColor = color;
	}

	/**
	 * @return the previous forced state
	 */
	public boolean setForcedPlaying( boolean value ) {
		// Without an AudioManager nothing changes and the old value is returned. Only a change
		// from false to true resets the poll counter and starts the frame loop. Setting false lets
		// a running loop wind down.
		boolean prev = forced;
		if ( audioManager != null ) {
			forced = value;
			// start animation
			if (!prev && forced) { 
				pollCounter = 0;
				startAnimation();
			}
		}
		return prev;
	}
	
	private boolean forced = false;
	private int pollCounter = 0;
	private int pollInterval = 3;

	/**
	 * These values are also passed to MediaButton.setState.
	 */
	private final static int MUSIC_IS_STOPPED = 1;
	private final static int MUSIC_IS_PLAYING = 0;

	private int musicState = MUSIC_IS_PLAYING;
	
	/**
	 * When forced, the play glyph is filled with unitColor at the animated alpha while its ring
	 * keeps the full unitColor. The other buttons use unitColor for both.
	 */
	protected void drawButtons(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        bounds.set(0, 0, w, h );

		int unitColor = this.unitColor; 

		if ( forced )
			unitColor = Color.argb((int)alpha, Color.red(this.unitColor), Color.green(this.unitColor), Color.blue(this.unitColor));   
		
		playButton.drawFull(canvas, this.unitColor, unitColor, centered, shadowColor);
		forwardButton.drawFull(canvas, this.unitColor, this.unitColor, centered, shadowColor);
		rewindButton.drawFull(canvas, this.unitColor, this.unitColor, centered, shadowColor);
		if ( !centered ) 
			moreButton.drawFull(canvas, this.unitColor, this.unitColor, centered, shadowColor);		
	}		
	
	@Override
	protected void drawContent(Canvas canvas) {
	   drawButtons(canvas);
	}


	/**
	 * side is half the height less 4*density, capped by maxHeight, and tof is the vertical centre
	 * plus 4*density. For w=400, h=100 and density 1: side 46, tof 54, cx 200. The uncentered play
	 * rect is then (94, 8, 186, 100). The centered layout spans 7 sides and the uncentered one
	 * 9.8.
	 */
	@Override
	protected void onMeasure(int measuredWidth, int measuredHeight) {
		super.onMeasure(measuredWidth, measuredHeight);		
		
	    Resources res = getResources();
	    
		// Runs after super.onMeasure so text size uses the height just measured.
		applySizes(res);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        bounds.set(0, 0, w, h );

		
		int side, tof;

		side = h / 2;
		side -= 4*density;
		if ( maxHeight != 0 && side > maxHeight )
			side = maxHeight;
		
		tof = (int)(h/2 + 4*density);

		int cx = w/2;
		if ( centered ) {
			playRect.set(cx-side, tof-side, cx+side, tof+side);
			rewindRect.set((int)(cx - 3.5*side), tof-side, (int)(cx - 1.5*side), tof+side);
			forwardRect.set((int)(1.5*side + cx), tof-side, (int)(cx + 3.5*side), tof+side);			
		} else {
			playRect.set((int)(cx - 2.3*side), tof-side, (int)(cx - 0.3*side), tof+side);
			rewindRect.set((int)(cx - 4.9*side), tof-side, (int)(cx - 2.9*side), tof+side);
			forwardRect.set((int)(0.3*side + cx), tof-side, (int)(2.3*side + cx), tof+side);			
			moreRect.set((int)(2.9*side + cx), tof-side, (int)(cx + 4.9*side), tof+side);
		}
		
		playButton.setBounds(playRect);
		forwardButton.setBounds(forwardRect);		
		rewindButton.setBounds(rewindRect);	
		moreButton.setBounds(moreRect);	
	}	
	
	
    /**
     * No-op for the current package. The pause key goes to the previous package before musicPackage
     * is set. The choice is saved synchronously with commit.
     */
    public void setCurrentMusicPackage( String packageName ) {
    	// Switching to the current package does nothing.
    	if ( packageName.contentEquals(musicPackage))  // equal packges
    		return;
    	
    	// pause playing in case it was playing
		if ( audioManager != null && audioManager.isMusicActive() ) {
			// After a pause the expected state is stopped, so the poll clears forced once playback
			// ends.
			musicState = MUSIC_IS_STOPPED;
			playButton.setState(MUSIC_IS_PLAYING);
			
			setForcedPlaying(true);
			sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
		} 
    	// Static, so every instance now sends keys to the new package.
    	musicPackage = packageName;
    	// store music package in profile
	    SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
	    if ( prefs != null ) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if ( editor != null ) { 
	    		editor.putString("MUSIC_PACKAGE", musicPackage);
	    		editor.commit();
	    	}
	    }
    }    
    
    private boolean nightMode = false;

    @Override
    public void setNightMode( boolean mode ) {
		// loadPreferences replaces this mode with the stored PREF_NIGHT_MODE whenever preferences
		// exist.
		nightMode = mode;
    	loadPreferences();
    }    
    
    @Override
    public void loadPreferences() {
    	boolean needRepaint = false;
    	
    	boolean prevMode = nightMode;
    	
    	SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
        if ( prefs != null ) {
           nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false );
           hapticFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true );
           
           needRepaint = (nightMode != prevMode);
        }

        prefs = ProfileManager.getCurrentSharedPreferences(context);
        if ( prefs != null ) {
            baseColor = prefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.defaultBaseUiColor);
            nightColorDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);

            if ( nightMode )
            	baseColor = UtilityHelpers.darken(baseColor, nightColorDim);
            
            // Read before applySizes below so the text size uses the new value.
            bigAddress = prefs.getBoolean("PREF_BIG_ADDRESS", false );

            Resources res = getResources();
        	applyColors(res);
        	applySizes(res);
        }
        
        if ( needRepaint ) {
        	invalidate();
        }
    }
    

    @Override
	public boolean onAction(ButtonGrid grid, int item, int type, int column) {
		return false;
	}

	@Override
	public void setBorderWidth(float width) {
		
	}

	@Override
	public void onItemAction(Cell cell) {
	}


}
