/*
 * Fills a button grid with speed-limit toggles read from the current profile's shared preferences.
 * Loading preferences and changing orientation both rebuild the grid from scratch. Each rebuild
 * re-reads labels from resources, clears the grid, then places one or two buttons in column 0.
 */
package com.valnozo.core.widget.buttons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.preferences.ProfileManager;

/**
 * This class provides a panel with speed limit buttons
 * 
 */
public class SpeedLimitsPanel extends ButtonGrid {

    /** Label for speed limits activation button */
    private String speedLimitsTitle = "Speed Limits";

    /** Label for sound allowance button */
    private String soundLabel = "Sound";

    /** text for ON state */
    private String onLabel = "ON";

    /** text for OFF state */
    private String offLabel = "OFF";

    public SpeedLimitsPanel(Context ctx) {
        super(ctx);
    }

    @Override
    public void loadPreferences() {
        super.loadPreferences();
        buildItems();
    }

    /**
     * The argument is not stored; the grid is rebuilt with the same layout either way.
     */
    public void setOrientation(boolean vertical) {
        buildItems();
    }

    /**
     * Builds and sets up buttons
     */
    private void buildItems() {
        Resources res = context.getResources();
        speedLimitsTitle = res.getString(ResourceIds.pref_speed_edge_title);
        soundLabel = res.getString(ResourceIds.sound);
        onLabel = res.getString(ResourceIds.list_on).toUpperCase();
        offLabel = res.getString(ResourceIds.list_off).toUpperCase();
        // Clearing first keeps a sound button from a previous build from remaining once limits are
        // switched off.
        reset();
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
        // Both flags default to true, so with no preferences the limits and sound buttons both
        // appear showing the OFF text.
        boolean useLimits = true;
        boolean limitsSound = true;
        // extract settings for allocating of specific button
        if (prefs != null) {
            limitsSound = prefs.getBoolean("PREF_ALLOW_LIMITS_SOUND", limitsSound);
            useLimits = prefs.getBoolean("PREF_USE_SPEED_LIMITS", useLimits);
        }
        if (useLimits) {
            // The limits button shows the OFF text while limits are in use and the ON text
            // otherwise.
            setButtonWithIcon(2, 0, speedLimitsTitle, offLabel, 14, Color.BLUE, 0, null);
            // The sound button exists only while limits are in use.
            if (limitsSound) {
                setButtonWithIcon(1, 0, soundLabel, offLabel, 13, Color.BLUE, 0, null);
            } else {
                setButtonWithIcon(1, 0, soundLabel, onLabel, 13, Color.BLUE, 0, null);
            }
        } else {
            setButtonWithIcon(2, 0, speedLimitsTitle, onLabel, 14, Color.BLUE, 0, null);
        }
    }
}
