/*
 * Hex menu for choosing km/h, mph or knots, plus speed-limit and sound toggles when alarms are
 * shown. Every rebuild goes through intUpdateMenu. That method reloads the labels from resources,
 * reads the current profile's preferences, clears the menu and then places the items. The
 * constructor, preference updates, setOrientation and a real change in showAlarms all trigger a
 * rebuild. layoutVertical picks the starting slot, and isAlarms decides whether the toggle items
 * appear.
 */
package com.valnozo.core.widget.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;

/**
 * This class implements a menu to select speed units and, optionally, to
 * control speed limit flags and Sound.
 * 
 * 
 */
public class SpeedUnitsMenu extends HexMenu {
	
    private String mUnitsKm = "km/h";   
    private String mUnitsMile = "mph";   
    private String mUnitsKnots = "knots";   
    private String mBack = "BACK";
    private String mSpeedLimits = "Speed Limits";
    private String mSound = "Sound";
    private String mOn = "ON";
    private String mOff = "OFF";
  
	private boolean layoutVertical = true;
	/**
	 * When true, speed-limit and sound items are placed in the slots after the three unit items.
	 */
	protected boolean isAlarms = false;
	

    /**
     * Creates setting menu for phone layout.
     * @param context
     */
    public SpeedUnitsMenu(Context context) {
    	super (context);
        // Builds the items right away, using vertical layout with alarms hidden.
        intUpdateMenu();
    }
    
    /**
     * Updates menu items depending on current assigned values.
     */
    private void intUpdateMenu() {
        Resources r = mContext.getResources();
        mUnitsKm = r.getString(R.string.speed_units_km).toUpperCase();
        mUnitsMile = r.getString(R.string.speed_units_ml).toUpperCase();
        mUnitsKnots = r.getString(R.string.speed_units_knots).toUpperCase();
        mBack = r.getString(R.string.back_menu);
        mSpeedLimits = r.getString(R.string.menu_speed_limits);
        mSound = r.getString(R.string.sound);

        reset();
        
        // The first unit item goes to slot 5 in vertical layout and slot 4 otherwise; later items
        // wrap modulo 6.
        int startIdx = 4;
        if (layoutVertical) {
        	startIdx = 5;
        }
        
        // When preferences exist, exactly one of these becomes 1 and is passed as the item's extra
        // int argument; with no preferences, all three stay 0.
        int unitKm = 0;
        int unitMile = 0;
        int unitKnots = 0;
        // Both toggles default to enabled when no profile preferences are available.
        boolean allowSound = true;
        boolean useSpeedLimits = true;
        
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
        if (prefs != null) {
        	// Units are stored as a string that defaults to "1": "1" selects mph, "2" selects
        	// knots and any other number selects km/h. A non-numeric value makes parseInt throw
        	// NumberFormatException.
        	String spunits = prefs.getString("PREF_SPEED_UNITS", "1");
            int units = Integer.parseInt(spunits);
            switch(units) {
            case 1:
                unitMile = 1;
                break;
            case 2:
                unitKnots = 1;
                break;
            default:
                unitKm = 1;
            	break;
            }

            allowSound = prefs.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
            useSpeedLimits = prefs.getBoolean("PREF_USE_SPEED_LIMITS", true);

        }

        int idx = startIdx;
        
        // With startIdx 5, km/h lands in slot 5, mph in (5+1)%6 = 0 and knots in 1; with startIdx
        // 4 they take slots 4, 5 and 0.
        setMenuItem(idx, 1, mUnitsKm,  null, IHexMenu.UNITS_KM, Color.BLUE, unitKm, null);
        setMenuItem((idx + 1) % 6, 0, mUnitsMile,  null, IHexMenu.UNITS_MPH, Color.BLUE, unitMile, null);
        setMenuItem((idx + 2) % 6, 0, mUnitsKnots,  null, IHexMenu.UNITS_KNOTS, Color.BLUE, unitKnots, null);
        if (isAlarms) {
            if (useSpeedLimits) {
                // Speed limits take slot (idx+5)%6, which is 4 when idx is 5, and sound takes
                // (idx+3)%6, which is 2. An enabled feature shows mOff as its second text.
                setMenuItem((idx + 5) % 6, 0, mSpeedLimits, mOff, IHexMenu.SPEED_EDGE_ID, Color.BLUE, 0, null);
                if (allowSound)
                    setMenuItem((idx + 3) % 6, 0, mSound, mOff, IHexMenu.SOUND_ID, Color.BLUE, 0, null);
                else
                    setMenuItem((idx + 3) % 6, 0, mSound, mOn, IHexMenu.SOUND_ID, Color.BLUE, 0, null);
            } else {
                // While speed limits are off, only their item is placed and the sound item is left
                // out.
                setMenuItem((idx + 5) % 6, 0, mSpeedLimits, mOn, IHexMenu.SPEED_EDGE_ID, Color.BLUE, 0, null);
            }
        }
    }
    
    @Override
    public void onUpdatePreferences() {
        super.onUpdatePreferences();
        intUpdateMenu();
    }
    

    /**
     * Sets orientation layout for menu elements placing.
     * 
     * @param isVertical
     *            if <b>true</b> layout is vertical (standard portrait mode)
     */
    public void setOrientation(boolean isVertical) {
        layoutVertical = isVertical;
        // Vertical layout also turns alarms on and horizontal turns them off, which overrides any
        // earlier showAlarms call.
        isAlarms = isVertical;
        intUpdateMenu();
    }

    /**
     * Sets if there are speed limit flags to be shown
     * 
     * @param showOrHide
     *            if <b>true</b> the speed limit flag info should be shown.
     */
    public void showAlarms(boolean showOrHide) {
    	// The menu is rebuilt only when the value actually changes, so repeating the current value
    	// does nothing.
    	boolean cmp = (isAlarms != showOrHide);
        isAlarms = showOrHide;
        if (cmp) {
        	intUpdateMenu();
        }
    }
   
    }
