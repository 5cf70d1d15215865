/*
 * Draws a row of media buttons (previous, play/pause, next, plus a menu button when no background
 * is drawn) and turns taps on them into media-button key broadcasts aimed at one chosen player
 * package. onMeasure computes the button rectangles once, and both drawing and tap hit-testing use
 * them. A play tap sends play or pause, stores the expected outcome in nextState and starts a
 * Handler-driven refresh loop that fades the play button and polls AudioManager until playback
 * matches, then updates the button. The target package is static, so every instance shares it, and
 * it is kept in global preferences. Colors and text size come from profile preferences through
 * onUpdatePreferences.
 */
package com.valnozo.core.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valnozo.core.R;
import com.valnozo.core.applauncher.AppDialogManager;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.menu.HexMenu;
import com.valnozo.lib.ICommandSink;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class MediaControlView extends UlysseToolView implements HexMenu.OnActionListener, 
	ICommandSink, AppDialogManager.IRemoveCommandSink {

	private static String TAG = "MediaControlView";
	/**
	 * Not final: the constructor swaps in a fallback package when this one is not installed, and
	 * that fallback then applies to every later instance.
	 */
	private static String DEF_PACKAGE = "com.google.android.music";

	public static final String SERVICECMD = "com.android.music.musicservicecommand";
	
	/**
	 * Static, so all instances send to the same player; the constructor reads it from the
	 * "MUSIC_PACKAGE" preference and setCurrentMusicPackage writes it back.
	 */
	protected static String musicPackage = DEF_PACKAGE;
	
	private static float nightColorDim = 1.0f; 
	
	AudioManager	manager = null;

	/**
	 * Zero means no cap; otherwise onMeasure limits the button radius to this value.
	 */
	private int maxButtonRadius = 0;
	
	/**
	 * When true, onMeasure lays out three centered buttons and the menu button is neither drawn
	 * nor hit-tested.
	 */
	private boolean isDrawBackground = false;
	private int clrBackground = Color.BLACK;
	
	private boolean nightMode = false;
	
	/**
	 * View-coordinate bounds set in onMeasure; they are passed to the buttons for drawing and also
	 * used directly by onClickDetected for hit tests.
	 */
	Rect rcPlay = new Rect();
	Rect rcPrev = new Rect();
	Rect rcNext = new Rect();
	Rect rcMenu = new Rect();
	
	float onePix = 1;
	float padding = 7;
	private Typeface mFace = null;
	
	Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private float baseTextSize = 18.0f;
	
	protected int bigWidth = 0;
	protected int bigHeight = 0;

	protected float radCorner = 0;
	protected RectF rcView = new RectF();
	
	int clrUI = UlysseConstants.DEF_UI_COLOR;
	int clrText = Color.WHITE;
	int clrTextFailed = Color.GRAY;
	int clrTextSecond = Color.LTGRAY;
	int clrRecycle = Color.WHITE;
	
	public boolean bigText = false;
	
	private float[] hsv = new float[3];

	/**
	 * Touch-down position; onTouchDetected compares later moves against it and reports the click
	 * at this point, not at the release point.
	 */
	private float touchX = 0, touchY = 0;
	private boolean inTouch = false;
	private android.os.Handler mLongClickHandler = new android.os.Handler();
	private Runnable doLongClick = new Runnable() {
		public void run() {
			inTouch = false;
			onLongClickDetected();
		}
	};
	
	private long touchTime = 0;
	
	/**
	 * Units per second by which currRefreshAngle falls; at 128 a full sweep from 255 to 0 takes
	 * about two seconds.
	 */
	private int		refreshStep = 128;
	/**
	 * Units per second for the fade; from 1, alpha reaches 255 in roughly 0.85 seconds.
	 */
	private int		alphaStep = 300;
	/**
	 * drawBigView uses this value, not the alpha, as the alpha of the play button's pressed color,
	 * so the button keeps fading from 255 toward 0 and jumping back while a refresh runs.
	 */
	private float	currRefreshAngle = 0;
	private int		currRefreshAlpha = 0;
	/**
	 * +1 while fading in, -1 while fading out; beginRefresh sets +1 and the animation step flips
	 * it to -1 once the refresh ends.
	 */
	private int		currRefreshAlphaDir = 0;
	public	boolean	onPause = false;
	private boolean inRefresh = false;
	private int		stateCheckCounter = 0;
	private int		stateCheckPeriod = 3;
	// play button state: 0 - music playing, 1 - music stopped
	private int		nextState = 0;

	
	private static long animPeriod = 50;
	private AtomicBoolean animationRuns = new AtomicBoolean(false);
	private long         lastAnimationTime = 0;
	
	private Handler mAnimationHandler = new android.os.Handler();
	private Runnable doAnimation = new Runnable() {
		public void run() {
			// calculate time passed
			long currTime = System.currentTimeMillis();
			// Elapsed seconds since the previous frame; every step is scaled by it, so speed does
			// not depend on how late the Handler runs the frame.
			float timePassed = (float)(currTime - lastAnimationTime) / 1000.0f;
			
			
			// check if we need stop the background animation
			if (!inRefresh) {
				// A refresh that ends while alpha is still rising reverses into a fade-out and
				// keeps the loop alive; only when nothing is left to fade does the loop stop and
				// reset.
				if (currRefreshAlpha > 0 && currRefreshAlphaDir > 0) {
					currRefreshAlphaDir = -1;
					if (currRefreshAlpha > 255) currRefreshAlpha = 255;
				} else {
					synchronized (animationRuns) {
						mAnimationHandler.removeCallbacks(this);
						animationRuns.set(false);
						currRefreshAngle = 255;
						currRefreshAlpha = 0;
					}
				}
			}
			// check if we have to update the recycle animation
			if ((inRefresh || currRefreshAlpha > 0) && !onPause && animationRuns.get()) {
				// update position/step
				currRefreshAngle -= (refreshStep * timePassed);
				if (currRefreshAngle < 0) currRefreshAngle = 255;
		
				// Alpha is an int, so with 0.05 s elapsed each frame adds or removes 15 (300 ×
				// 0.05 × direction) before clamping to 0..255.
				currRefreshAlpha += (alphaStep * timePassed * currRefreshAlphaDir);
				if (currRefreshAlpha > 255)currRefreshAlpha = 255;
				if (currRefreshAlpha < 0) currRefreshAlpha = 0;
				
				// Reposts only while there is something to animate and the view is not paused, so
				// the loop ends by itself.
				mAnimationHandler.postDelayed(this, animPeriod);				
			} 
			// A paused view ends the loop above, so the refresh is dropped and the next tap
			// starts a new one.
			if (onPause) {
				animationRuns.set(false);
				inRefresh = false;
			}
			// update state of play/pause button
			stateCheckCounter++;
			// Playback is polled on every fourth frame (counter above 3), roughly every 200 ms at
			// the nominal period.
			if (stateCheckCounter > stateCheckPeriod) {
				stateCheckCounter = 0;
				boolean nowMusicActive = manager.isMusicActive();
				// The refresh ends once AudioManager reports the state the last command aimed for;
				// nextState 0 means playing is expected and 1 means stopped.
				if (nextState == 0 && nowMusicActive ||
					nextState == 1 && !nowMusicActive) {
					inRefresh = false;
				}
				// The button shows the new state only after it is confirmed, so during a refresh
				// it keeps showing the state from before the tap.
				if (inRefresh == false) {
					btnPlay.setState(nextState);
				}
			} 
			invalidate();
			lastAnimationTime = currTime;
		}
	};
	
	private final MediaButton btnPlay;
	private final MediaButton btnPlayNext;
	private final MediaButton btnPlayPrev;
	private final MediaButton btnMenu;
	
    public MediaControlView(Context context) {
		super(context);
		
		// When the default player is missing, both the static default and the current target
		// switch to the fallback before the stored preference is applied.
		if (!Utils.isPackageExists(context, DEF_PACKAGE)) {
			DEF_PACKAGE = "com.android.music";
			musicPackage = DEF_PACKAGE;
		}

		manager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		// button types: 0 - play, 1 - next, 2 - previous, 3 - menu
		btnPlay = new MediaButton(context, 50, 0);
		btnPlayNext = new MediaButton(context, 50, 1);
		btnPlayPrev = new MediaButton(context, 50, 2);
		btnMenu = new MediaButton(context, 50, 3);
		
		// Without an AudioManager, the button starts in the stopped state.
		if (manager != null && manager.isMusicActive()) {
			btnPlay.setState(0);
			nextState = 0;
		} else {
			btnPlay.setState(1);
			nextState = 1;
		}
		
		// A stored choice overrides the default target, falling back to DEF_PACKAGE when the key
		// is absent.
		SharedPreferences gPref = ProfileManager.getGlobalSharedPreferences(mContext);
		if (gPref != null) { 
			musicPackage = gPref.getString("MUSIC_PACKAGE", DEF_PACKAGE);
		}
	}

    public MediaControlView(Context context, int maxButtonRadius) {
    	this(context);
    	
    	this.maxButtonRadius = maxButtonRadius;
    }

    private void beginRefresh() {
		synchronized(this) {
			// getAndSet lets only the first caller start the loop, so repeated refresh requests
			// never post a second animation chain.
			if (!animationRuns.getAndSet(true)) {
				currRefreshAngle = 255;
				currRefreshAlphaDir = 1;
				// Starting at 1 keeps the loop condition true on the first frame even when
				// inRefresh has already been cleared.
				if (currRefreshAlpha == 0) currRefreshAlpha = 1;
				lastAnimationTime = System.currentTimeMillis();
				mAnimationHandler.removeCallbacks(doAnimation);
				mAnimationHandler.postDelayed(doAnimation, 0);			
			}
		}
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes the animation for a refresh that was still pending when the view was detached.
		if (inRefresh)
			beginRefresh();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops pending frames and clears the running flag so beginRefresh can start a fresh loop
		// after reattaching.
		synchronized (animationRuns) {
			mAnimationHandler.removeCallbacks(doAnimation);
			animationRuns.set(false);
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean init(int minWidth, int minHeight, int maxWidth, int maxHeight) {
		return true;
	}

	public void drawBackground(boolean isDrawBackground, int clrBackground) {
		this.isDrawBackground = isDrawBackground;
		this.clrBackground = clrBackground;
	}

	@Override
	public void unbindDrawables() {
	}

	@Override
	public void setBorderWidth(float borderWidth) {
	}

	@Override
	protected void generateSmallImage() {}

	@Override
	protected void generateBigImage() {}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Runs after super.onMeasure so initGraphics sizes text from the newly measured height.
		initGraphics(getResources());
		
		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		
		rcView.set(0, 0, w, h);

		float halfh = h/2;

		// Worked example: h = 100 and onePix = 1 give halfh 50 and radBtn 46, then centerY0 54
		// after the 4-pixel shift below.
		int radBtn = (int)(halfh - onePix*4.0f);
		
		if (maxButtonRadius != 0 && radBtn > maxButtonRadius) {
			radBtn = maxButtonRadius;
		}
		
		halfh += 4.0f*onePix;

		final int centerY0 = (int)(halfh);
		final int centerX0 = w/2;
		
		// Four buttons, each 2r wide with 0.6r gaps, spanning from -4.9r to +4.9r around the
		// center; with w = 600 and r = 46 the play button covers x 194..286.
		if (!isDrawBackground) {
			int xPlay = (int)(centerX0 - radBtn*2.3);
			int y1 = centerY0 - radBtn;
			int y2 = centerY0 + radBtn;

			rcPlay.set(xPlay, y1, (int)(centerX0 - radBtn*0.3), y2);
			rcPrev.set((int)(centerX0 - radBtn*4.9), y1, (int)(centerX0 - radBtn*2.9), y2);
			rcNext.set((int)(centerX0 + radBtn*0.3), y1, (int)(centerX0 + radBtn*2.3), y2);
			rcMenu.set((int)(centerX0 + radBtn*2.9), y1, (int)(centerX0 + radBtn*4.9), y2);
		} else {
			{
				int y1 = centerY0 - radBtn;
				int y2 = centerY0 + radBtn;

				rcPlay.set(centerX0 - radBtn, y1, centerX0 + radBtn, y2);
				rcPrev.set((int)(centerX0 - radBtn*3.5), y1, (int)(centerX0 - radBtn*1.5), y2);
				rcNext.set((int)(centerX0 + radBtn*1.5), y1, (int)(centerX0 + radBtn*3.5), y2);
			}
		}
		
		btnPlay.setRect(rcPlay);
		btnPlayNext.setRect(rcNext);
		btnPlayPrev.setRect(rcPrev);
		btnMenu.setRect(rcMenu);
	}

	@Override
	protected void drawBigView(Canvas canvas) {
		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		
		rcView.set(0, 0, w, h);

		int pressedColor = clrRecycle;
		// Only the play button gets the fading pressed color, and only while a refresh is in
		// progress.
		if (inRefresh) {
			pressedColor = Color.argb((int)currRefreshAngle, 
										Color.red(clrRecycle), 
										Color.green(clrRecycle), 
										Color.blue(clrRecycle));
		}
		
		btnPlay.draw(canvas, clrRecycle, pressedColor, isDrawBackground, clrBackground);
		btnPlayNext.draw(canvas, clrRecycle, clrRecycle, isDrawBackground, clrBackground);
		btnPlayPrev.draw(canvas, clrRecycle, clrRecycle, isDrawBackground, clrBackground);
		if (!isDrawBackground) {
			btnMenu.draw(canvas, clrRecycle, clrRecycle, isDrawBackground, clrBackground);
		}
}

	@Override
	protected void drawSmallView(Canvas canvas) {
		drawBigView(canvas);
	}

	@Override
	protected boolean onTouchDetected(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Restarts the long-press timer; if it fires, doLongClick clears inTouch, so the later
			// release produces no click.
			mLongClickHandler.removeCallbacks(doLongClick);
			mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
			touchX = event.getX();
			touchY = event.getY();
			inTouch = true;

			break;
		case MotionEvent.ACTION_UP:
			mLongClickHandler.removeCallbacks(doLongClick);
			// A click is reported only if the finger neither moved beyond moveSlope nor triggered
			// a long press.
			if (inTouch) {
				onClickDetected(touchX, touchY);
			}
			inTouch = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving beyond moveSlope on either axis cancels both the click and the long press for
			// this gesture.
			if (Math.abs(touchX - event.getX()) > moveSlope || Math.abs(touchY - event.getY()) > moveSlope) {
				mLongClickHandler.removeCallbacks(doLongClick);
				inTouch = false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mLongClickHandler.removeCallbacks(doLongClick);
			inTouch = false;
			break;
		}
		
		// Always false, whatever the action.
		return false;
	}


	@Override
	protected void onLongClickDetected() {
	}

	protected void onClickDetected(float tx, float ty) {
		
		if (rcPlay.contains((int)tx, (int)ty)) {
			if (manager != null) {
				// Pause is sent when music is active, otherwise play; nextState records the state
				// expected afterwards, while the button keeps its current state until the refresh
				// loop confirms the change.
				int keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
				if (manager.isMusicActive()) {
					nextState = 1;
					keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
					btnPlay.setState(0);
				} else {
					nextState = 0;
					btnPlay.setState(1);
				}
				// The refresh starts before the broadcast so the play button begins animating
				// straight away.
				setRefreshState(true);
				playMediaIntent(keyCode);
			}
		} else if (rcPrev.contains((int)tx, (int)ty)) {
			playMediaIntent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		} else if (rcNext.contains((int)tx, (int)ty)) {
			playMediaIntent(KeyEvent.KEYCODE_MEDIA_NEXT);
		} else if (!isDrawBackground && rcMenu.contains((int)tx, (int)ty)) {
			dispatchOnToolMenu(rcMenu.exactCenterX(), rcMenu.exactCenterY());
		}
	}

	@Override
	public void activateView(boolean on) {
	}
	
	@Override
	public boolean onAction(HexMenu menu, int menuId, int toolId, int itemId) {
		return false;
	}

	@Override
	public void removeShortcut(CellNode sc) {
	}

	@Override
	public boolean prepareAuxButton(UlysseImageButton button) {
		return false;
	}
	
	@Override
	public void onUpdatePreferences() {
    	boolean mustInvalidate = false;

    	boolean oldMode = nightMode;
    	SharedPreferences gPref = ProfileManager.getGlobalSharedPreferences(mContext);
    	if (gPref != null) {
    		nightMode = gPref.getBoolean("PREF_NIGHT_MODE", false);

			isTouchFeedback = gPref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
    		
    		// Only a night-mode change forces a redraw here.
    		if (nightMode != oldMode) {
    			mustInvalidate = true;
    		}
    	}
    	
    	SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
    	if (pref != null) {
    		// base ui color
    		clrUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
    		nightColorDim = pref.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
    		// In night mode the base UI color is scaled by the stored dim factor (default 0.4).
    		if (nightMode) {
    			clrUI = Utils.reduceColorVal(clrUI, nightColorDim);
       		}
    		
    		bigText = pref.getBoolean("PREF_BIG_ADDRESS", false);

			Resources res = getResources();
			
    		// Colors are rebuilt before graphics, and only when profile preferences exist, so a
    		// missing profile keeps the previous colors.
    		initColors(res);
    		initGraphics(res);
    	}
    	
    	if (mustInvalidate) {
			invalidate();
		}
	}

	@Override
	public void setNightMode(boolean night) {
		nightMode = night;
		onUpdatePreferences();
	}
	
	protected void initColors(Resources res) {
		int defUnitsColor = res.getColor(R.color.unit_color);
		clrText = res.getColor(R.color.text_color);
		clrTextFailed =  Color.GRAY; 
		clrTextSecond = res.getColor(R.color.second_text_color); 
		clrRecycle = defUnitsColor;
		
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
    	if (pref != null) {
    		// units color
    		clrRecycle = pref.getInt("PREF_UNITS_COLOR", UlysseConstants.DEF_UNITS_COLOR);
    	}

    	// All four colors are dimmed by the same factor stored in onUpdatePreferences.
    	if (nightMode) {
    		clrRecycle = Utils.reduceColorVal(clrRecycle, nightColorDim);
    		clrText = Utils.reduceColorVal(clrText, nightColorDim);
    		clrTextFailed = Utils.reduceColorVal(clrTextFailed, nightColorDim);
    		clrTextSecond = Utils.reduceColorVal(clrTextSecond, nightColorDim);
    	}

	}

	protected void initGraphics(Resources res) {
		onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));

		// Outside onMeasure this is the last measured height, which is 0 before the first measure
		// pass.
		final int h = getMeasuredHeight();
		
		// Text size is a fraction of the height: for h = 100, 40 with big text and 31.25 without.
		if (bigText) {
			baseTextSize = h / 2.5f;
		} else {
			baseTextSize = h / 3.2f;
		}

		panelPaint.setColor(Color.WHITE);
		panelPaint.setStyle(Paint.Style.FILL);
		panelPaint.setStrokeWidth(2);
		
		if (mFace == null) {
			mFace = Typeface.create("sans", Typeface.BOLD);
		}
		
		textPaint.setTypeface(mFace);

		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(baseTextSize);
		textPaint.setTextScaleX(0.92f);
		
		radCorner = 7 * onePix;
		padding = (7 * onePix);
		viewType = 1;
	}
	
	public void setCurrentMusicPackage(String package_name) {
		// Choosing the current package again does nothing; a null name throws here.
		if (package_name.contentEquals(musicPackage)) return;

		// pause music if we change controlling music application
		if (manager != null && manager.isMusicActive()) {
			nextState = 1;
			btnPlay.setState(0);
			setRefreshState(true);
			playMediaIntent(KeyEvent.KEYCODE_MEDIA_PAUSE);
		}
		musicPackage = package_name;
		// save settings 
		SharedPreferences gPref = ProfileManager.getGlobalSharedPreferences(mContext);
		if (gPref != null) { 
			SharedPreferences.Editor edit = gPref.edit();
			if (edit != null) {
				edit.putString("MUSIC_PACKAGE", musicPackage);
				edit.commit();
			}
		}
	}
	
	public void setDefaultMusicPackage() {
		musicPackage = "com.google.android.music";
	}
	
	public boolean isActivePack(String name) {
		return name.contentEquals(musicPackage);
	}
	
	public boolean setRefreshState(boolean value) {
		boolean old = inRefresh;
		// Without an AudioManager the flag is left alone; only a false-to-true change starts the
		// animation, and the previous value is returned.
		if (manager != null) {
			inRefresh = value;
			if (!old && inRefresh) {
				stateCheckCounter = 0;
				beginRefresh();
			}
		}
		return old;
	}
	
	protected void playMediaIntent(int keycode) {
		long eventtime = SystemClock.uptimeMillis();

		// fire key events to the music application
		Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		// Down and up events share one timestamp, forming a single short press of the given key.
		KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, keycode, 0);
		downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
		downIntent.setPackage(musicPackage);
		// Each event goes out as an ordered broadcast limited to musicPackage, so only the chosen
		// player receives it.
		mContext.sendOrderedBroadcast(downIntent, null);

		Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, keycode, 0);
		upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
		upIntent.setPackage(musicPackage);

		mContext.sendOrderedBroadcast(upIntent, null);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cmd = intent.getStringExtra("command");
			Log.v("tag ", action + " / " + cmd);
						
			String artist;
    	    String track;
    	    
    	    // One player type sends artist and track under its own prefixed extra keys; every
    	    // other action uses the plain "artist" and "track" keys.
    	    if (action.equals("com.amazon.mp3.metachanged")) {
    	    	artist = intent.getStringExtra("com.amazon.mp3.artist");
    	        track = intent.getStringExtra("com.amazon.mp3.track");
    	    } else {
    	        artist = intent.getStringExtra("artist");
    	        track = intent.getStringExtra("track");
    	    }
    	    String album = intent.getStringExtra("album");
    	    
    	    Log.v("tag", artist+":"+album+":"+track);
		}
	};

	void amazonDecode(Intent intent) {
		String artist;
	    String track;
	    
		if (intent.getAction().equals("com.amazon.mp3.metachanged")) {
	        artist = intent.getStringExtra("com.amazon.mp3.artist");
	        track = intent.getStringExtra("com.amazon.mp3.track");
	    } else {
	        artist = intent.getStringExtra("artist");
	        track = intent.getStringExtra("track");
	    }		
	}
	
	public void setTrackChangeWatcher() {

		IntentFilter iF = new IntentFilter();
		iF.addAction("com.android.music.metachanged");
		iF.addAction("com.htc.music.metachanged");
		iF.addAction("fm.last.android.metachanged");
		iF.addAction("com.sec.android.app.music.metachanged");
		iF.addAction("com.nullsoft.winamp.metachanged");
		iF.addAction("com.amazon.mp3.metachanged");
		iF.addAction("com.miui.player.metachanged");
		iF.addAction("com.real.IMP.metachanged");
		iF.addAction("com.sonyericsson.music.metachanged");
		iF.addAction("com.rdio.android.metachanged");
		iF.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
		iF.addAction("com.andrew.apollo.metachanged");

		// Registers mReceiver on the view's context for the track-change actions of all listed
		// players.
		mContext.registerReceiver(mReceiver, iF);		
	}

	


}
