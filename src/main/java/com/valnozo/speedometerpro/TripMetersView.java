/*
 * Trip statistics page holding seven TripStatView meters that it places by hand rather than
 * through a layout. onMeasure picks portrait or landscape from the measured size and calls
 * computeLayout. That fills one Rect per meter and measures each meter to exactly that Rect, and
 * onLayout then places each meter at its Rect. Status updates and preference reloads go to every
 * meter. Touches go to the visible meter under the finger, in that meter's own coordinates.
 */
package com.valnozo.speedometerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valnozo.core.R;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.TripDistanceView;
import com.valnozo.core.tracks.TripDurationView;
import com.valnozo.core.tracks.TripLocationView;
import com.valnozo.core.tracks.TripSpeedView;
import com.valnozo.core.tracks.TripStatView;
import com.valnozo.core.tracks.TripTimeView;
import com.valnozo.core.tracks.TripTitleView;

public class TripMetersView extends ViewGroup {
    
    private TripStatView titleMeter = null;
    private TripStatView timeMeter = null;
    private TripStatView distanceMeter = null;
    private TripStatView durationMeter = null;
    private TripStatView speedMeter = null;
    private TripStatView beginMeter = null;
    private TripStatView endMeter = null;    

    private Context context = null;

    private TripStatus tripStatus;
    
    /**
     * Gap in pixels around and between meters; initMeters replaces the 7 with 7 scaled pixels, or
     * 2 on screens whose longer side is at most 400.
     */
    private int margin = 7;
    
    /**
     * Portrait arrangement when true; onMeasure sets it from whether the height exceeds the width.
     */
    private boolean vertical = true;
    
    /**
     * Display size, swapped in onMeasure so that width is the longer side in landscape and the
     * shorter in portrait.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    
    /**
     * One slot per meter, written by computeLayout and read by layoutMeters: main for title,
     * second distance, third duration, fourth begin, fifth end, sixth speed, seventh time.
     */
    private final Rect mainRect = new Rect();
    private final Rect secondRect = new Rect();
    private final Rect thirdRect = new Rect();
    private final Rect fourthRect = new Rect();
    private final Rect fifthRect = new Rect();
    private final Rect sixthRect = new Rect();
    private final Rect seventhRect = new Rect();

    /**
     * Reused for hit testing so a touch allocates no Rect.
     */
    private Rect touchRect = new Rect();

    /**
     * Size of one real pixel from R.dimen.one_pixel_real; scales the default margin.
     */
    float scale = 1.0f;
    
    public TripMetersView(Context context) {
        super (context);
        this.context = context;
        initMeters(context);
    }

    /**
     * Each meter gets its id and loads its own preferences as soon as it is added.
     */
    private TripStatView addMeter(TripStatView meter, int id) {
    	
    	meter.setId(id);
    	addView(meter, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        meter.loadPreferences();
    	return meter;
    }
    
    /**
     * Uses the Rects from the last computeLayout; if that has not run yet, the Rects are empty and
     * each meter gets zero size.
     */
    private void layoutMeters() {

    	// set exact positions for all meters. No other layout methods is deployed
		titleMeter.layout(mainRect.left, mainRect.top, mainRect.right, mainRect.bottom);
		distanceMeter.layout(secondRect.left, secondRect.top, secondRect.right, secondRect.bottom);
		durationMeter.layout(thirdRect.left, thirdRect.top, thirdRect.right, thirdRect.bottom);
		beginMeter.layout(fourthRect.left, fourthRect.top, fourthRect.right, fourthRect.bottom);
		endMeter.layout(fifthRect.left, fifthRect.top, fifthRect.right, fifthRect.bottom);
		speedMeter.layout(sixthRect.left, sixthRect.top, sixthRect.right, sixthRect.bottom);
		timeMeter.layout(seventhRect.left, seventhRect.top, seventhRect.right, seventhRect.bottom);

    }
    
    private void computeLayout(int nwidth, int nheight)
    {
    	// Holds this view's monitor while the Rects are rewritten and the meters measured.
    	synchronized (this)
    	{
	    	// do not layout beyond some tiny dimentions
	  		if (nwidth <= 2*margin || nheight <= 2*margin) return;
    		
	    	// Portrait splits the height less one margin into nine cells: one for the title, one
	    	// for distance and duration, four for begin and end, and the rest for speed and time.
	    	// With 480 by 800 and margin 7, a cell is 793 / 9 ≈ 88.1, so the title spans 7 to 88
	    	// and the bottom row runs from 535 to 793.
	    	if (vertical) {
	            float cellHeight = (float) (nheight - (margin)) / 9;
	            
	            float cTop = margin;
	            mainRect.set(margin, (int) cTop, nwidth - margin, (int) (cTop + cellHeight - margin));
	            
	            cTop += cellHeight;
	            // This holds the full inner width, and the columns split at half of it: at width
	            // 480 and margin 7 it is 466, so the left column ends at 3 + 233 = 236 and the
	            // right one starts at 243, one margin later.
	            int halfWidth = (nwidth - 2 * margin); 
	            secondRect.set(margin, (int) cTop, margin / 2 + (int)(halfWidth / 2), (int) (cTop + cellHeight - margin));
	            thirdRect.set((int) (halfWidth / 2 + 1.5f * margin), (int) cTop, nwidth - margin, (int) (cTop + cellHeight - margin));
	            
	            cTop += cellHeight;
	            fourthRect.set(margin, (int) cTop, margin / 2 + (int)(halfWidth / 2), (int) (cTop + 4 * cellHeight - margin));
	            fifthRect.set((int) (halfWidth / 2 + 1.5f * margin), (int) cTop, nwidth - margin, (int) (cTop + 4 * cellHeight - margin));
	            
	            cTop += 4 * cellHeight;
	            sixthRect.set(margin, (int) cTop, margin / 2 + (int)(halfWidth / 2), (int) (nheight - margin));
	            seventhRect.set((int) (halfWidth / 2 + 1.5f * margin), (int) cTop, nwidth - margin, (nheight - margin));
	    	}
	    	else {
	    		// Landscape uses five rows: the top row holds title, distance and duration at
	    		// about 45%, 25% and the rest of the width, and each later row holds one meter
	    		// across the full width. At width 800 and margin 7 the title ends at 357, distance
	    		// spans 363 to 560 and duration starts at 567.
	    		float cellHeight = (float) (nheight - (margin)) / 5; 
	    		float cTop = margin;
	    		mainRect.set(margin, (int) cTop, (int) (0.45f * nwidth - margin / 2), (int) (cTop + cellHeight - margin));
	    		int secondLeft = (int) (0.45f * nwidth + margin / 2);
	    		int secondRight = (int) (secondLeft - margin / 2 + 0.25f * nwidth);
	    		secondRect.set(secondLeft, (int) cTop, secondRight, (int) (cTop + cellHeight - margin));
	    		thirdRect.set(secondRight + margin, (int) cTop, nwidth - margin, (int) (cTop + cellHeight - margin));
	    		
	    		cTop += cellHeight;fourthRect.set(margin, (int) cTop, nwidth - margin, (int) (cTop + cellHeight - margin));
	    		cTop += cellHeight;fifthRect.set(margin, (int) cTop, nwidth - margin, (int) (cTop + cellHeight - margin));
	    		cTop += cellHeight;sixthRect.set(margin, (int) cTop, nwidth - margin, (int) (cTop + cellHeight - margin));
	    		cTop += cellHeight;seventhRect.set(margin, (int) cTop, nwidth - margin, (int) (cTop + cellHeight - margin));
	    	}

	        // Meters learn the orientation before measuring, and are measured to their Rects with
	        // EXACTLY so their sizes match where layoutMeters will place them.
	        titleMeter.setVertical(vertical);
	        distanceMeter.setVertical(vertical);
	        durationMeter.setVertical(vertical);
	        beginMeter.setVertical(vertical);
	        endMeter.setVertical(vertical);
	        speedMeter.setVertical(vertical);
	        timeMeter.setVertical(vertical);
	        
	        titleMeter.measure(View.MeasureSpec.makeMeasureSpec(mainRect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mainRect.height(), View.MeasureSpec.EXACTLY));
	        distanceMeter.measure(View.MeasureSpec.makeMeasureSpec(secondRect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(secondRect.height(), View.MeasureSpec.EXACTLY));
	        durationMeter.measure(View.MeasureSpec.makeMeasureSpec(thirdRect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(thirdRect.height(), View.MeasureSpec.EXACTLY));
	        beginMeter.measure(View.MeasureSpec.makeMeasureSpec(fourthRect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(fourthRect.height(), View.MeasureSpec.EXACTLY));
	        endMeter.measure(View.MeasureSpec.makeMeasureSpec(fifthRect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(fifthRect.height(), View.MeasureSpec.EXACTLY));
	        speedMeter.measure(View.MeasureSpec.makeMeasureSpec(sixthRect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(sixthRect.height(), View.MeasureSpec.EXACTLY));
	        timeMeter.measure(View.MeasureSpec.makeMeasureSpec(seventhRect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(seventhRect.height(), View.MeasureSpec.EXACTLY));	        	        
    	} 	  
    }

    /**
     * Keeps the status and hands it to every meter through setCurrentStatus.
     */
    public void updateStatus(int section, TripStatus newStatus) {
    	
    	// store status
    	tripStatus = newStatus;    	
    	
         setCurrentStatus (newStatus);
    }

    public void invalidateMeters() {
                   
        if (titleMeter != null) titleMeter.invalidate();
        if (distanceMeter != null) distanceMeter.invalidate();
        if (durationMeter != null) durationMeter.invalidate();
        if (beginMeter != null) beginMeter.invalidate();
        if (endMeter != null) endMeter.invalidate();
        if (speedMeter != null) speedMeter.invalidate();        
        if (timeMeter != null) timeMeter.invalidate();
    }
    
    protected void initMeters(Context context) {
    	
        // The default display's size decides how large the margin is.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        
    	Resources res = getResources();
    	int UI_STD_METRIC = displayMetrics.widthPixels / 320;
    	scale = res.getDimension(R.dimen.one_pixel_real);
    	
    	// Example: with scale 2.0 the margin is 14, while a 320 by 400 screen gets 2 whatever the
    	// scale.
    	margin = (int)(7.0f * scale);
    	// very small screens get a fixed minimal margin
    	if (Math.max(screenWidth, screenHeight) <= 400)
    	{
    		margin = 2;
    	}
    	
        ProfileManager.getCurrentSharedPreferences(this.context);

        TripTitleView titleMeter = new TripTitleView(context); 
        // Ids 200 to 206 follow the order of creation.
        this.titleMeter = addMeter(titleMeter, 200);
        
        TripLocationView beginMeter = new TripLocationView(context, 0);
        this.beginMeter = addMeter(beginMeter, 201);
        
        TripLocationView endMeter = new TripLocationView(context, 1);
        this.endMeter = addMeter(endMeter, 202);
        
        TripTimeView timeMeter = new TripTimeView(context);
        this.timeMeter = addMeter(timeMeter, 203);
        
        TripDistanceView distanceMeter = new TripDistanceView(context);
        this.distanceMeter = addMeter(distanceMeter, 204);
        
        TripDurationView durationMeter = new TripDurationView(context); 
        this.durationMeter = addMeter(durationMeter, 205);
        
        TripSpeedView speedMeter = new TripSpeedView(context); 
        this.speedMeter = addMeter(speedMeter, 206);
    }
    
     public void refreshMeters() {

        SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(context);
    	int defaultMode = 1;
    	if (settings != null) defaultMode = settings.getInt("PREF_SELECTED_TRIP_METER", 0);
    	
    	// Each meter runs loadPreferences again, as addMeter did when it was created.
    	titleMeter.loadPreferences();
        distanceMeter.loadPreferences();
        durationMeter.loadPreferences();
        beginMeter.loadPreferences();
        endMeter.loadPreferences();
        speedMeter.loadPreferences();
        timeMeter.loadPreferences();
    }
    
     @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
       layoutMeters();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
        DisplayMetrics displayMetrics = new DisplayMetrics();
        
        // The display size stands in when a measure spec gives a size of 0.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        
        int sh = screenHeight;
        
        int sw = screenWidth;

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (measuredWidth == 0) measuredWidth = sw;
        if (measuredHeight == 0) measuredHeight = sh;

        // Taller than wide picks portrait, otherwise landscape, so a square counts as landscape;
        // the screen sizes are swapped to match. Example: specs of 0 on a 720 by 1280 display give
        // 720 by 1280, so vertical becomes true.
        if (measuredHeight > measuredWidth) {
        	vertical = true;
        	if (screenWidth > screenHeight) {
        		int temp = screenWidth;
        		screenWidth = screenHeight;
        		screenHeight = temp;
        	}
        }
        else {
        	vertical = false;
        	if (screenWidth < screenHeight) {
        		int temp = screenWidth;
        		screenWidth = screenHeight;
        		screenHeight = temp;
        	}
        }

        setMeasuredDimension (measuredWidth, measuredHeight);
        
        // Sizes of 50 or less skip computeLayout, so the Rects keep their values from the last
        // pass.
        if (measuredWidth > 50 && measuredHeight > 50)
        computeLayout(measuredWidth, measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
                  
        // determine which child got the touch event
        int count = getChildCount();
        // Children are checked in order, and the first visible one whose bounds hold the point
        // gets the event.
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        for (int i = 0; i < count; i++) {
            View currentView = getChildAt(i);
            if (currentView.isShown())
            {
                TripStatView view = (TripStatView)currentView;
                touchRect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

                if (touchRect.contains(x, y)) {
                    // A copy moved into the child's coordinates goes to the child and is then
                    // recycled, so the original event is left as it was. Example: a meter at left
                    // 243, top 95 touched at (300, 120) sees (57, 25).
                    MotionEvent e = MotionEvent.obtain(event);
                    e.setLocation(x - touchRect.left, y - touchRect.top);
                    boolean handled = view.onTouchEvent(e);
                    e.recycle();
                    return handled;
                }
            }
        }
        // Touches outside every visible meter fall back to the default handling.
        return super.onTouchEvent(event);

    }
    
    public void setActive(boolean active) {
    	
    	// Only the begin and end location meters take the active flag.
    	beginMeter.setActive(active);
    	endMeter.setActive(active);
    } 
    
    public void setCurrentStatus(TripStatus newStatus) {
    	
        // Every meter gets the same status object.
        titleMeter.setStatus(newStatus);
        timeMeter.setStatus(newStatus);
        distanceMeter.setStatus(newStatus);
        durationMeter.setStatus(newStatus);
        speedMeter.setStatus(newStatus);
        beginMeter.setStatus(newStatus);
        endMeter.setStatus(newStatus);
   } 
}
