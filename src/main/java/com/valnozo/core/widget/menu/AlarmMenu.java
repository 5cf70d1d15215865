package com.valnozo.core.widget.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;

/**
 * This class implements a menu to control of speed limit flags and Sound.
 * 
 * 
 */
public class AlarmMenu extends HexMenu {

    
    private String mSpeedLimits = "Speed Limits";
    private String mSound = "Sound";
    private String mOn = "ON";
    private String mOff = "OFF";
    
    private boolean layoutVertical = true;
    

    /**
     * Creates setting menu for phone layout.
     * @param context
     */
    public AlarmMenu(Context context) {
        super(context);
    }
    
    /**
     * Updates menu items depending on current assigned values.
     */
    private void intUpdateMenu() {
        // Labels are reloaded from resources on every update so they follow the current locale.
        // The field values are only defaults until the first update.
        Resources r = mContext.getResources();
        mSpeedLimits = r.getString(R.string.pref_speed_edge_title);
        mSound = r.getString(R.string.sound);
        mOn = r.getString(R.string.list_on).toUpperCase();
        mOff = r.getString(R.string.list_off).toUpperCase();

        // reset() runs before items are placed, so slots not set below stay empty, such as the
        // sound slot when speed limits are off.
        reset();
        
        int idx = 0;
        
        // Both flags default to true when no profile preferences exist, matching the defaults
        // given to getBoolean.
        boolean allowSound = true;
        boolean useSpeedLimits = true;

        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
        if (prefs != null) {
            allowSound = prefs.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
            useSpeedLimits = prefs.getBoolean("PREF_USE_SPEED_LIMITS", true);
        }

        // the second line shows the state the item switches to
        if (useSpeedLimits) {
            setMenuItem(idx + 2, 0, mSpeedLimits, mOff, IHexMenu.SPEED_EDGE_ID, Color.BLUE, 0, null);
            // The sound item is offered only while speed limits are on. Its second line is the
            // opposite of the stored state.
            if (allowSound)
                setMenuItem(idx + 1, 0, mSound, mOff, IHexMenu.SOUND_ID, Color.BLUE, 0, null);
            else
                setMenuItem(idx + 1, 0, mSound, mOn, IHexMenu.SOUND_ID, Color.BLUE, 0, null);
        } else {
            setMenuItem(idx + 2, 0, mSpeedLimits, mOn, IHexMenu.SPEED_EDGE_ID, Color.BLUE, 0, null);
        }
    }
    
    /**
     * The menu is rebuilt after the base class has handled the preference change, so it shows the
     * current profile values.
     */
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
        intUpdateMenu();
    }
}
