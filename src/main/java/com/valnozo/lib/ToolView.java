package com.valnozo.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Base class to implement new tools
 */
public abstract class ToolView extends View {

  protected Context mContext;
  public static final int EMPTY_VIEW = 0;
  public static final int SIMPLE_VIEW = 1;
  public static final int DETAILED_VIEW = 2;
  
  protected String TAG = "ToolView";
  
  protected int nType = EMPTY_VIEW;
  /**
   * -1 means no placement size is set and the measure spec decides.
   */
  protected int mWidth = -1;
  protected int mHeight = -1;

  /**
   * Long press timeout
   */
  public static final int LONG_PRESS_TIMEOUT = 500;

  /**
   * For using in applications which extends ToolView class
   */
  private OnDataChangedListener mOnDataChangedListener;

  /**
   * For using in applications which extends ToolView class
   */
  private OnTouchActionListener mOnTouchActionListener;

  /**
   * Callback signals when the receiver widget's data changed
   */
  public interface OnDataChangedListener {
    public boolean onDataChanged(ToolView source);
  }

  /**
   * Callback signals about generic touch events
   */
  public interface OnTouchActionListener {
    public boolean onTouchAction(ToolView source);
  }

  protected abstract void generateBigImage(); // implement to prepare image used in
  // drawBig

  protected abstract void generateSmallImage(); // implement to prepare image used
  // in drawSmall

  protected abstract void drawBig(Canvas canvas); // override to draw big image

  protected abstract void drawSmall(Canvas canvas); // override to draw small
  // image

  public void onUpdatePreferences() {}

  public ToolView(Context context) {
    super(context);
  }

  /**
   * Set the callback which signals when the receiver widget's data changed
   * 
   */
  public void setOnDataChangedListener(OnDataChangedListener odc) {
    mOnDataChangedListener = odc;
  }

  /**
   * Set the callback which signals about generic touch events
   * 
   */
  public void setOnTouchActionListener(OnTouchActionListener oto) {
    mOnTouchActionListener = oto;
  }

  public int getViewType() {
    return nType;
  }
  
  /**
   * Returns 480, or 72 for SIMPLE_VIEW, only when the spec is UNSPECIFIED. AT_MOST and EXACTLY
   * take the spec size, and a placement height overrides all of these.
   */
  private int measureHeight(int measureSpec) {
    int result = 480;
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    if( nType == SIMPLE_VIEW)
      result = 72;

    if (specMode == MeasureSpec.AT_MOST) {
      result = specSize;
    } else if (specMode == MeasureSpec.EXACTLY) {
      result = specSize;
    } 
    
    if(mHeight != -1) result = mHeight;

    return result;
  }

  /**
   * Same rules as measureHeight. A placement width wins even over an EXACTLY spec.
   */
  private int measureWidth(int measureSpec) {
    int result = 480;
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    if( nType == SIMPLE_VIEW)
      result = 72;

    if (specMode == MeasureSpec.AT_MOST) {
      result = specSize;
    } else if (specMode == MeasureSpec.EXACTLY) {
      result = specSize;
    } 
    
    if(mWidth != -1) result = mWidth;
    
    return result;
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    
    int measuredWidth = measureWidth(widthMeasureSpec);
    int measuredHeight = measureHeight(heightMeasureSpec);

    setMeasuredDimension(measuredWidth, measuredHeight);
  }

  public abstract boolean init(Context context, int command, int first, int second);

  /**
   * With no listener set this returns true.
   */
  public boolean dispatchOnDataChangedEvent() {
    if (mOnDataChangedListener != null)
      return mOnDataChangedListener.onDataChanged(this);
    else
      return true;
  }

  /**
   * With no listener set this returns true.
   */
  public boolean dispatchOnTouchActionEvent() {
    if (mOnTouchActionListener != null)
      return mOnTouchActionListener.onTouchAction(this);
    else
      return true;
  }
  
  public void setPlacementWidth(int w){
    mWidth = w;
  }

  public void setPlacementHeight(int h){
    mHeight = h;
  }

}
