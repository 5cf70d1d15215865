/*
 * Draws a round badge: a translucent filled disc, a thin white ring and text centred inside,
 * shrunk to fit. setSize stores the dimensions and rebuilds colours and paints, setPos sets the
 * centre and setText stores the text and redraws. Touches pass through, and blockDrawing
 * suppresses all drawing.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Utils;

public class OverlaySetupViewSmall extends View {
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
 	
	float onePix = 1.0f;
	float blackBorder = 6.0f;
	Typeface mTextFace = null;
	Typeface mSpeedFace = null;

	protected float fontSpeedSize = 23;
	protected float fontUnitSize = 23;
	int speedTextSize = 23;
	protected float speedScale100 = 0.87f;
	protected int strokeWidth = 1;
	
	private int cx = 0;
	private int cy = 0;
	
	private int toolWidth = 0;
	private int toolHeight = 0;
	
	private int dashRadius = 1;

	protected int alphaBackground = 128;
	protected int clrBackground = Color.BLACK;
	protected int clrUI = Color.WHITE;
	protected int clrCurrSpeed;
	protected int clrMaxSpeed;
	protected int clrSpeedUnits;
	protected int clrTotalSpeed;
	protected int clrSpeedEdge;

	protected int clrSpeedRingNorm;
	protected int clrSpeedRingEdge;
	protected int clrSpeedRingAlarm;

	private int currColor = 0;
	private int trgColor = 0;
	private long clrAlt = 0;
	
	private int currAlpha = 0;
	private int trgAlpha = 0;

	private boolean drawBlocked = false;
	
	private String mText = null;
	private String mSetupInit = "";
	private String mSetupMove = "";

	Context mContext;
	
	public OverlaySetupViewSmall(Context context) {
		super(context);
		mContext = context;
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.FILL);

		textPaint.setColor(Color.WHITE);		
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(48);
	}
	
	/**
	 * With a newline, the text is drawn as two lines placed half a font size above and below y. A
	 * line uses a smaller size only when the size Utils.findFontSize returns is below the current
	 * one. The second line starts from the first line's possibly reduced size, so it is never
	 * larger than the first, and the original size is restored afterwards.
	 */
	private void drawMultilineText(Canvas canvas, int x, int y, int width, String text, Paint mPaint){
		if (text == null || text.length()==0)
			return;
		
		mPaint.setTextAlign(Paint.Align.CENTER);
		float fs = mPaint.getTextSize();
		// Searching from index 1 means a newline at the very start is not taken as the split
		// point.
		int cr = text.indexOf('\n', 1);
		if(cr == -1) {
			float nfs = Utils.findFontSize(text, fs, width, mPaint);
			if(nfs < fs){
				mPaint.setTextSize(nfs);
			}
			canvas.drawText(text, 0, text.length(), x, y, mPaint);            		
			// 	restore
			if(nfs < fs){
				mPaint.setTextSize(fs);
			}
		} else {
			float nfs = Utils.findFontSize(text, fs, width, mPaint, 0, cr);
			if(nfs < fs){
				mPaint.setTextSize(nfs);
			}
			canvas.drawText(text, 0, cr, x, y -fs/2, mPaint);
    
			nfs = Utils.findFontSize(text, mPaint.getTextSize(), width, mPaint, cr + 1, text.length());
			if(nfs < mPaint.getTextSize()){
				mPaint.setTextSize(nfs);
			}
			canvas.drawText(text, cr + 1, text.length(), x, y + fs/2, mPaint);    
			mPaint.setTextSize(fs);
		}

	}

	public void blockDrawing(boolean block) {
		drawBlocked = block;
		
	}
	
	protected void initColors(Resources r) {
		clrCurrSpeed = Color.WHITE;
		clrMaxSpeed = Color.rgb(200, 50, 0);
		clrTotalSpeed = Color.argb(128, 220, 220, 220);
		clrSpeedEdge = Color.rgb(250, 0, 0);
		
		clrSpeedRingNorm = clrUI;
		clrSpeedRingEdge = Color.rgb(0, 220, 0);
		clrSpeedRingAlarm = Color.rgb(255, 50, 0);
		
		// The ring starts in the normal colour, which is clrUI.
		currColor = clrSpeedRingNorm;         
	}

	protected void initGraphics(Resources r) {
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2.0f*onePix);
		
		if (mTextFace == null) {
			mTextFace = Typeface.create("sans", Typeface.BOLD);	
		}
		textPaint.setTypeface(mTextFace);
		textPaint.setSubpixelText(true);
		textPaint.setColor(Color.WHITE);		
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
    	textPaint.setTextSkewX(-0.1f);
		// Font sizes scale with the shorter side: for a 200x300 tool, 30 for text and 10 for
		// units.
		fontSpeedSize = Math.min(toolWidth, toolHeight)*0.15f;
		textPaint.setTextSize(fontSpeedSize);

       fontUnitSize = Math.min(toolWidth, toolHeight)*0.05f;

		if (mSpeedFace == null) {
			mSpeedFace = Typeface.create("sans", Typeface.NORMAL);
		}

		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {	
		
		if (drawBlocked)
			return;
		
		ringPaint.setColor(clrBackground);
		ringPaint.setAlpha(alphaBackground);
		ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		ringPaint.setStrokeWidth(blackBorder*onePix);
		// The fill circle is pulled in by half the stroke width so the border stays inside the
		// tool, e.g. radius 100 with a 6 stroke draws at 97.
		int drawRadius = Math.min(toolWidth/2, toolHeight/2);
		canvas.drawCircle(cx, cy, drawRadius - ringPaint.getStrokeWidth()/2.0f, ringPaint);
		
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(1.0f*onePix);
		ringPaint.setColor(Color.WHITE);
		canvas.drawCircle(cx, cy, drawRadius - blackBorder*onePix/2.0f, ringPaint);
		
		// A quarter of the font size moves the baseline down so the text looks vertically centred,
		// e.g. 30 gives 7.
		int yOff = (int)(fontSpeedSize/2/2);
		// draw the text centered inside the ring
        drawMultilineText(canvas, cx, cy+yOff, (int)(2*(drawRadius - blackBorder*onePix/2)), mText, textPaint);

	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves every touch unconsumed, so it goes to whatever lies beneath.
        return false;
    }

	public void onUpdatePreferences() {
        // Loads the two setup strings from resources whenever preferences are refreshed.
        mSetupInit = this.getResources().getString(R.string.app_overlay_setup);
        mSetupMove = this.getResources().getString(R.string.app_overlay_setup_move);
		
		ProfileManager.getCurrentSharedPreferences(mContext);
	}

	public void setPos(int newx, int newy) {
		cx = newx;
		cy = newy;
		float density = onePix;
	}

	public void setSize(int wd, int ht) {
		toolWidth = wd;
		toolHeight = ht;
		
		// A zero or negative dimension is stored but skips the recompute, so the paints keep their
		// previous setup.
		if (toolWidth <= 0 || toolHeight <= 0) {
			return;
		}
		
		// E.g. a 200-wide tool gives 100 - 6 = 94.
		dashRadius = (int)(Math.min(toolWidth, toolHeight)/2 - blackBorder*onePix);
		float density = onePix;
		Resources r = getResources();
		initColors(r);
		initGraphics(r);
	}

	public void setText(String text) {
		mText = text;
		this.invalidate();
	}

}
