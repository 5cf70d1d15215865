/*
 * Base for tool views that draw in a simple or a detailed form, chosen by nType, which subclasses
 * set in init. It supplies default sizes for measuring and optional listeners for data changes and
 * touch actions. Each dispatch method returns true when no listener is set. Subclasses build and
 * draw the small and big images through the abstract methods.
 */
package com.valnozo.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Base class for all tool views
 */
public abstract class GenToolView extends View{

	public static final int EMPTY_VIEW = 0;
	public static final int SIMPLE_VIEW = 1;
	public static final int DETAILED_VIEW = 2;
	
	public static final int LONG_PRESS_TIMEOUT = 500;
	
	/**
	 * EMPTY_VIEW until a subclass sets SIMPLE_VIEW or DETAILED_VIEW; onMeasure uses it to pick the
	 * default size.
	 */
	protected int nType = EMPTY_VIEW;
	protected Context mContext;
	protected String TAG = "SensorView";
	
	/**
	 * -1 means no placement size; any other value set through setPlacementWidth or
	 * setPlacementHeight overrides what onMeasure computes.
	 */
	protected int mWidth = -1;
	protected int mHeight= -1;
	
	private OnDataChangedListener mOnDataChangedListener = null;
	private OnTouchActionListener mOnTouchActionListener = null;
	
	public interface OnDataChangedListener{
		public boolean onDataChanged(GenToolView view);
	}
	
	public interface OnTouchActionListener{
		public boolean onTouchAction(GenToolView view);
	}
	
	public boolean dispatchOnDataChangedEvent(){
		if(mOnDataChangedListener != null)
			return mOnDataChangedListener.onDataChanged(this);
		return true;
	}
	
	public boolean dispatchOnTouchActionEvent(){
		if(mOnTouchActionListener != null)
			return mOnTouchActionListener.onTouchAction(this);
		return true;
	}
	
	public GenToolView(Context context) {
		super(context);
	}
	
	public void setOnDataChangedListener(OnDataChangedListener listener){
		mOnDataChangedListener = listener;
	}
	
	public void setOnTouchActionListener(OnTouchActionListener listener){
		mOnTouchActionListener = listener;
	}
	
	public void setPlacementWidth (int width){
		mWidth = width;
	}
	
	public void setPlacementHeight(int height){
		mHeight = height;
	}
	
	public void onUpdatePreferences(){
		
	}
	
	/**
	 * Init the view. Must be called right after construction
	 */
	public abstract boolean init(Context context, int dataType, int baseValue, int viewType);
	
	public int getViewType(){
		return nType;
	}
	
	protected abstract void generateSmallImage();
	
	protected abstract void generateBigImage(); 

	protected abstract void drawSmall(Canvas canvas);
	
	protected abstract void drawBig(Canvas canvas);
	
	/**
	 * AT_MOST and EXACTLY take the spec size, and UNSPECIFIED falls back to 72 for a simple view
	 * or 480 otherwise. Example: a simple view measured UNSPECIFIED gets 72, but after
	 * setPlacementWidth(100) it gets 100 in every mode.
	 */
	private int measureWidth(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int defWidth = 480;

        if (nType == SIMPLE_VIEW) 
        	defWidth = 72;
        else 
        	defWidth = 480;
        
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY)
            result = size;
        else
        	result =  defWidth;
        
        return mWidth != -1 ? mWidth : result;
    }
	
    /**
     * Same rules as measureWidth, with mHeight as the override.
     */
    private int measureHeight(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int defHeight = 480;
        
        if (nType == SIMPLE_VIEW) 
        	defHeight = 72;
        else 
        	defHeight = 480;
        
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY)
            result = size;
        else
        	result =  defHeight;
        
        return mHeight != -1 ? mHeight : result;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
        int h = measureHeight(heightMeasureSpec);
    	setMeasuredDimension(measureWidth(widthMeasureSpec), h); 
    }
}
