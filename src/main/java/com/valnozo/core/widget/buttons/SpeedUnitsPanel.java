/*
 * Fills a six-slot button grid with speed-unit choices and, in vertical mode, speed-limit toggles,
 * all read from the current profile's preferences. The orientation picks a starting slot, and
 * every other button sits at a fixed offset from it, wrapped modulo 6. Building happens in the
 * constructor, on preference load and on orientation change, and each build clears the grid first.
 */
package com.valnozo.core.widget.buttons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.preferences.ProfileManager;

public class SpeedUnitsPanel extends ButtonGrid {

    /** Measure units label */
    private String kmhLabel = "km/h";
    private String mphLabel = "mph";
    private String knotsLabel = "knots";

    private String speedLimitsLabel = "Speed Limits";
    private String soundLabel = "Sound";

    private String onLabel = "ON";
    private String offLabel = "OFF";

    private boolean vertical = true;

    /**
     * Protected so subclasses can change it; the change takes effect on the next build. The
     * constructor builds while this is false, so limit buttons appear only after
     * setOrientation(true).
     */
    protected boolean limitsEnabled = false;
    
    public SpeedUnitsPanel(Context ctx) {
        super(ctx);
        buildItems();
    }

    private void buildItems() {
        Resources res = context.getResources();
        kmhLabel = res.getString(ResourceIds.speed_units_km).toUpperCase();
        mphLabel = res.getString(ResourceIds.speed_units_ml).toUpperCase();
        knotsLabel = res.getString(ResourceIds.speed_units_knots).toUpperCase();
        @SuppressWarnings("unused")
		String backLabel = res.getString(ResourceIds.back_menu);
        speedLimitsLabel = res.getString(ResourceIds.menu_speed_limits);
        soundLabel = res.getString(ResourceIds.sound);
        reset();

        // Vertical gives slots km/h 5, mph 0, knots 1, limits 4, sound 2; horizontal gives 4, 5
        // and 0 for the units.
        int startIndex;
        if (vertical == false){
        	startIndex = 4;
        }else{
        	startIndex = 5;
        }
        // set default icon indices
        int kmhIcon = 0;
        int mphIcon = 0;
        int knotsIcon = 0;
        
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
        boolean useLimits = true;
        boolean limitsSound = true;
        // extract settings for allocating of specific button
        if (prefs != null) {
            // Get measure units
        	int curUnits = 1;
            String prefUnitsSpeed = prefs.getString("PREF_SPEED_UNITS", Integer.toString(curUnits));
            // A stored value that is not an integer makes parseInt throw NumberFormatException.
            curUnits = Integer.parseInt(prefUnitsSpeed);
            switch (curUnits) {
            case 1:
                mphIcon = 1;
                break;
            case 2:
                knotsIcon = 1;
                break;
            // Any value other than 1 or 2, including 0, selects km/h.
            default:
                kmhIcon = 1;
                break;
            }
            limitsSound = prefs.getBoolean("PREF_ALLOW_LIMITS_SOUND", limitsSound);
            useLimits = prefs.getBoolean("PREF_USE_SPEED_LIMITS", useLimits);
        }
        setButtonWithIcon(startIndex, 1, kmhLabel, null, 10, Color.BLUE, kmhIcon, null);
        setButtonWithIcon((startIndex+1)%6, 0, mphLabel, null, 11, Color.BLUE, mphIcon, null);
        setButtonWithIcon((startIndex+2)%6, 0, knotsLabel, null, 12, Color.BLUE, knotsIcon, null);
        
        // put speed limits buttons only in the vertical layout
        if (limitsEnabled) {
            if (useLimits) {
                // startIndex is 4 or 5 here, so startIndex-1 is never negative and the modulo
                // cannot yield a negative slot.
                setButtonWithIcon((startIndex-1)%6, 0, speedLimitsLabel, offLabel, 14, Color.BLUE, 0, null);
                if (limitsSound) {
                    setButtonWithIcon((startIndex+3)%6, 0, soundLabel, offLabel, 13, Color.BLUE, 0, null);
                } else {
                    setButtonWithIcon((startIndex+3)%6, 0, soundLabel, onLabel, 13, Color.BLUE, 0, null);
                }
            } else {
                setButtonWithIcon((startIndex-1)%6, 0, speedLimitsLabel, onLabel, 14, Color.BLUE, 0, null);
            }
        }
    }

    @Override
    public void loadPreferences() {
        super.loadPreferences();
        buildItems();
    }

    public void setOrientation(boolean vertical) {
    	this.vertical = vertical;
    	// Tying limitsEnabled to orientation is what confines the limit buttons to the vertical
    	// layout.
    	limitsEnabled = vertical;
        buildItems();
    }
}
