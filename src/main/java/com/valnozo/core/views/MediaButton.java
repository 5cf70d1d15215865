/*
 * Draws one round media control on a Canvas: an icon-font glyph or a text label, a stroked ring,
 * and a dark overlay while pressed. setBounds derives the radius, icon size and stroke width from
 * a rectangle and refits any label, and drawFull then paints with those values in the caller's
 * colours. Until setBounds is called, the bounds are empty at the origin and the default radius of
 * 25 is used. One Paint is reused for every step, so each drawing step sets its own style and
 * colour first.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.valnozo.core.R;
import com.valnozo.toolcore.utils.FontAwesome;

/**
 * Generic class to handle drawings of round controls.
 */
public class MediaButton {
	
	/**
	 * These values choose the glyph that the constructor loads. LABEL_BUTTON loads no glyph and
	 * draws the label text instead.
	 */
	public static final int PLAY_BUTTON = 0;
	public static final int FORWARD_BUTTON = 1;
	public static final int BACKWARD_BUTTON = 2;
    public static final int EXTEND_BUTTON = 3;	
    public static final int LABEL_BUTTON = 4;	
	
	private final int type;
	
	/**
	 * This Paint is shared by the constructor, fitLabel and drawFull. The label's text size is
	 * left on it by fitLabel, not set again in drawFull.
	 */
	Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
	/**
	 * scale is radius divided by this value, so a radius of 28 gives a scale of 0.5.
	 */
	private float baseRadius = 56f;
	float radius   = 25f;
	float scale    = 1.0f;
	/**
	 * This is only written when a label is too wide at 72 px. A label that fits is drawn at the 72
	 * px size that fitLabel leaves on the paint.
	 */
	private int   labelTextSize   = 32;
	private Typeface typeface = null;
	private float iconTextSize = 18;
	private String icon = "";	
    private final Rect bounds = new Rect();
	private float strokeWidth = 4;
	private String label = null;
	private final Rect labelBounds = new Rect();
	
	private boolean pressed = false;
	private boolean dimmed = false;

    /**
     * The font is static: the first constructor that loads it shares it with every later button.
     * Load failures are swallowed and the paint keeps its default typeface.
     */
    static protected Typeface sharedTypeface;

    public MediaButton( Context context, int cellDimension, int type) {
		super();
		
		this.type = type;
		
        /* here we try to load the icon font */
        synchronized ( this ) {
            try {
                if ( sharedTypeface == null ) {
                    sharedTypeface = FontAwesome.getTypeface(context);
                }
                if ( sharedTypeface != null )
                	paint.setTypeface( sharedTypeface );
            } catch (Exception e) { }
        }
        
        // The play, forward, backward and extend types map to string resources. LABEL_BUTTON and
        // any other value keep the empty icon.
        switch( type ) {
        case PLAY_BUTTON:
        	icon = context.getResources().getString(R.string.fa_play);
        	break;
        case FORWARD_BUTTON:
        	icon = context.getResources().getString(R.string.fa_fast_forward);
        	break;
        case BACKWARD_BUTTON:
        	icon = context.getResources().getString(R.string.fa_fast_backward);
        	break;
        case EXTEND_BUTTON:
        	icon = context.getResources().getString(R.string.fa_ellipsis_v);
        	break;
        }
        		
	    // circle
	    paint.setStyle( Paint.Style.FILL );

	    // This runs after the icon font was set, so label buttons end up with bold sans text
	    // centred on x.
	    if ( type == LABEL_BUTTON ) {
	    	if ( typeface == null )
	    		typeface = Typeface.create("sans", Typeface.BOLD);
	    	paint.setTypeface( typeface );
		    paint.setStyle(Paint.Style.FILL);
		    paint.setTextAlign(Paint.Align.CENTER);		    
	    	paint.setTextScaleX(0.9f);		    
	    }

	}
    

	/**
	 * Measures the label at 72 px and scales it down if it is wider than 70% of the diameter. For
	 * example, with radius 50 the limit is 70, and a label 140 px wide gives (int)(70/140*72) = 36
	 * px, which is then measured again. Nothing happens when the label is null.
	 */
	private void fitLabel() {
		if ( label != null ) {
			// adjust label size
			labelBounds.set(0, 0, 1, 1);
			paint.setTextSize(72);
			paint.getTextBounds(label, 0, label.length(), labelBounds);
			// restrict label width within the button 
			if ( radius * 2 * 0.7f < labelBounds.width() ) {
				labelTextSize = (int)( radius * 2 * 0.7f / labelBounds.width() * 72 );
				paint.setTextSize(labelTextSize);
				labelBounds.set(0, 0, 1, 1);
				paint.getTextBounds(label, 0, label.length(), labelBounds);
			}

			// The measured box is centred in bounds, and drawFull uses only its height.
			labelBounds.offsetTo(bounds.centerX() - labelBounds.width()/2,
					bounds.centerY() - labelBounds.height()/2);
		}
	}

    public void draw( Canvas canvas, int circleTextColor, int circleTextShadow ) {
    	drawFull(canvas, circleTextColor, circleTextShadow, false, 0);
    }
    
    /**
     * Paints in this order: an optional background disc, the glyph or label in the shadow colour,
     * the ring in the main colour, then the pressed overlay on top.
     */
    public void drawFull( Canvas canvas, int circleTextColor, int circleTextShadow, boolean centered, int backColor ) {
        // A dimmed button is drawn at a third of its colours' opacity.
        if ( dimmed ) {
            // Only the alpha byte changes. For example, 0xFF112233 becomes alpha 255/3 = 85,
            // giving 0x55112233.
            circleTextColor = (circleTextColor & 0xFFFFFF) | ((Color.alpha(circleTextColor) / 3) << 24);
            circleTextShadow = (circleTextShadow & 0xFFFFFF) | ((Color.alpha(circleTextShadow) / 3) << 24);
        }
        int centerX = bounds.centerX();
        int centerY = bounds.centerY();
        
        final float sw = strokeWidth;
		
        paint.setStyle( Paint.Style.FILL );

    	if ( centered ) {
    		paint.setColor( backColor );
    		canvas.drawCircle( centerX, centerY, Math.min(bounds.width(), bounds.height())/2, paint);
    	}
        
		paint.setColor( circleTextShadow );
	    if ( type == LABEL_BUTTON ) {
		    if ( label != null ) {
			    // The baseline is moved down by half the measured label height so the text sits
			    // centred vertically.
			    canvas.drawText(label, centerX, centerY+labelBounds.height()/2, paint);
		    }
	    } else {
			paint.setTextSize( iconTextSize);		
			paint.setTextAlign( Paint.Align.CENTER );	  
			// With radius 40 the icon size is 30, so a play glyph moves right by 3.75 and every
			// glyph's baseline moves down by about 11.1 to centre it.
			float offx = (type == PLAY_BUTTON)?(iconTextSize/8):0;
			canvas.drawText(icon, centerX+offx, centerY+iconTextSize/2.7f, paint);
	    }
				
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth( sw );
		paint.setColor( circleTextColor );
		// The ring is drawn at radius minus stroke width, so the stroke stays inside the button's
		// circle.
		canvas.drawCircle( centerX, centerY, radius-sw, paint);

		if (pressed) {
			// A half-transparent black disc over the full radius darkens the glyph and the ring
			// together.
			paint.setColor( Color.argb(128, 0, 0, 0));
			paint.setStyle( Paint.Style.FILL );
			canvas.drawCircle( centerX, centerY, radius, paint);
		}
    }
    
    public void setState( int state ) {
    	
    }
    
    /**
     * Takes effect on the next drawFull. Nothing here triggers a redraw.
     */
    public void setDimmed( boolean d ) {
    	dimmed = d;
    }

    public void setPressed( boolean p ) {
    	pressed = p;
    }
    
    /**
     * For an 80x60 rectangle: radius 30, scale about 0.536, icon size 22.5, stroke about 4.29. The
     * label is refitted because its width limit depends on radius.
     */
    public void setBounds( Rect rect ) {
    	bounds.set(rect);
    	radius = Math.min(bounds.width(), bounds.height())/2.0f;
    	scale = radius/baseRadius;
    	iconTextSize  = radius * 0.75f;
    	strokeWidth = radius / 7.0f;

    	fitLabel();
    }
    
    /**
     * The label is fitted against the current radius, so call this after setBounds or set the
     * bounds again afterwards.
     */
    public void setLabel( String label ) {
    	this.label = label;
    	fitLabel();
    }	

}
