/*
 * Hex menu for audio playback commands, where the OP_ constants serve as item ids and two index
 * tables map each menu slot to a cell of the inherited button grid. Each setMenuItem overload
 * stores the item's second text in buttonTextes under the slot number, then updates the grid cell
 * that the tables give for that slot. The two overloads differ only in whether a bitmap goes to
 * the button.
 */
package com.valnozo.core.widget.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.valnozo.core.R;

/**
 * This class implements a menu to control audio playback.
 * 
 * 
 */
public class AudioMenu extends HexMenu {
    
	/**
	 * Command ids handed to grid buttons as item ids; each value from 0 to 10 is used by exactly
	 * one constant.
	 */
	public static int OP_PAUSE = 1;
	public static int OP_PLAY = 0;
	public static int OP_NEXT_TRACK = 2;
	public static int OP_PREV_TRACK = 3;
	public static int OP_STOP = 4;
	public static int OP_FF = 5;
	public static int OP_REW = 6;
	public static int OP_CLOSE = 7;
	public static int OP_EJECT = 8;
	public static int OP_PLAY_PAUSE = 9;
	public static int OP_RECORD = 10;
	

	/**
	 * Slot k sits at grid[menuIdxI[k]][menuIdxJ[k]], so slot 0 maps to grid[2][1], slot 3 to
	 * grid[0][1] and slot 5 to grid[2][0].
	 */
	private static final int[] menuIdxI = {2, 2, 1, 0, 1, 2, 1};
	private static final int[] menuIdxJ = {1, 2, 2, 1, 0, 0, 1};
	
    private String mPlay = "PLAY";     
    private String mPause = "PAUSE";     
    private String mNextTrack = "NEXT";     
    private String mPrevTrack = "PREV";     
    private String mStop = "STOP";     
    private String mFF = "FF";     
    private String mRew = "REW";     
    private String mBack = "BACK";
  
	private boolean layoutVertical = true;


    /**
     * Creates setting menu for phone layout.
     * @param context
     */
    public AudioMenu(Context context) {
    	super (context, 3, 6);
    }
    
    /**
     * Updates menu items depending on current assigned values.
     */
    private void intUpdateMenu() {
        Resources r = mContext.getResources();
        mPlay = r.getString(R.string.speed_units_km).toUpperCase();
        mPause = r.getString(R.string.speed_units_ml).toUpperCase();
        mNextTrack = r.getString(R.string.speed_units_knots).toUpperCase();
        mBack = r.getString(R.string.back_menu);

        reset();
        
        int startIdx = 4;
        if (layoutVertical)
        	startIdx = 5;
        
        int idx = startIdx;
        setMenuItem(idx, 0, mPlay,  null, OP_PLAY, Color.BLUE, null);
        setMenuItem((idx + 1) % 6, 0, mPause, null, OP_PAUSE, Color.BLUE, null);
        setMenuItem((idx + 2) % 6, 0, mNextTrack, null, OP_NEXT_TRACK, Color.BLUE, null);
    }
    
    
    /**
     * The bound is the table length minus one, so only slots 0 to 5 are written and any higher
     * slot is ignored; resId is not read, and the button's fifth update argument is always 0.
     */
    public void setMenuItem(int menuItem, int resId, String text, String text2, int id, int color, Bitmap bmp) {
        if (menuItem < menuIdxI.length-1) {
            // update button text
            buttonTextes[menuItem] = text2;
            // update button in the grid
            grid[menuIdxI[menuItem]][menuIdxJ[menuItem]].update(text, text2, id, color, 0, bmp);
        }
    }
    
    /**
     * Same slot check and placement as the bitmap overload, but the button is updated without an
     * image.
     */
    public void setMenuItem(int menuItem, int resId, String text, String text2, int id, int color) {
        if (menuItem < menuIdxI.length-1) {
            // update button text
            buttonTextes[menuItem] = text2;
            // update button in the grid
            grid[menuIdxI[menuItem]][menuIdxJ[menuItem]].update(text, text2, id, color, 0);
        }
    }
    
    }
