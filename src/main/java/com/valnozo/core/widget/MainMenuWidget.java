/*
 * Builds the main menu as a grid of labelled buttons on top of ButtonGrid. loadLabels replaces the
 * English default labels with resource strings, calls the grid's reset, and then places each
 * button at a slot index. Those slots depend on the orientation flag. loadLabels runs whenever
 * preferences reload and whenever setOrientation changes the flag, so the layout follows the
 * current orientation. The purchase button is added only when UtilityHelpers.isProcessNamed
 * reports that the process is not named appPackage.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.buttons.ButtonGrid;
import com.valnozo.lib.UtilityHelpers;

public class MainMenuWidget extends ButtonGrid {
    
    private String screenshotLabel = "Screen\nShots";
    private String settingsLabel = "Settings";
    private String orientLabel = "Orient";
    private String metersLabel = "Meters";
    private String helpLabel = "Help";
    private String contactLabel = "Contact";
    private String purchaseLabel = "Purchase";
    private String resetSpeedLabel = "reset\nMAX speed";
    private String tracksLabel = "TRACKS";
    private String exitLabel = "EXIT";
    
    /**
     * true selects the portrait layout; setOrientation stores its portrait argument here.
     */
    private boolean orientation = true;

    public MainMenuWidget(Context context) {
        super(context);
    }

    private void loadLabels() {
        Resources r = context.getResources();
        settingsLabel = r.getString(ResourceIds.menu_setting_hex);
        screenshotLabel = r.getString(ResourceIds.menu_shots_hex);
        orientLabel = r.getString(ResourceIds.menu_orient_hex);
        metersLabel = r.getString(ResourceIds.menu_trip_meters_hex);
        helpLabel = r.getString(ResourceIds.menu_help_hex);
        contactLabel = r.getString(ResourceIds.menu_contact_hex);
        purchaseLabel = r.getString(ResourceIds.menu_purchase_hex);
        resetSpeedLabel = r.getString(ResourceIds.reset_max_speed);
        tracksLabel = r.getString(ResourceIds.menu_tracks_hex);
        exitLabel = r.getString(ResourceIds.app_exit);
        r.getString(ResourceIds.app_exit_park);
        r.getString(ResourceIds.list_on).toUpperCase();
        r.getString(ResourceIds.list_off).toUpperCase();

        reset();

        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(context);
        if (preferences != null) {
            preferences.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
            preferences.getBoolean("PREF_USE_SPEED_LIMITS", true);
        }

        // Portrait puts help at 1, contact at 2, tracks at 7, screenshots at 9 and exit at 14;
        // landscape puts screenshots at 0, help at 1, contact at 2, exit at 7 and tracks at 18.
        if (orientation) {
            setButtonWithIcon(1, 0, helpLabel, null,     55,          Color.BLUE, 0, null);
            setButtonWithIcon(2, 0, contactLabel, null,  56,       Color.BLUE, 0, null);
            
            setButtonWithIcon(7, 0, tracksLabel, null,          58,         Color.BLUE, 0, null);
            setButtonWithIcon(9, 0, screenshotLabel, null,      61,          Color.BLUE, 0, null);

            setButtonWithIcon(14, 0, exitLabel, null,             60,          4, 0, null);  
        } else {
            setButtonWithIcon(0, 0, screenshotLabel, null,      61,          Color.BLUE, 0, null);
            setButtonWithIcon(7, 0, exitLabel, null,             60,          4, 0, null);  

            setButtonWithIcon(1, 0, helpLabel, null,     55,          Color.BLUE, 0, null);
            setButtonWithIcon(2, 0, contactLabel, null,  56,       Color.BLUE, 0, null);
            setButtonWithIcon(18, 0, tracksLabel, null,          58,         Color.BLUE, 0, null);
        }
 
        // Reset speed at 3, meters at 4, settings at 5 and orient at 8 use the same slots in both
        // layouts.
        setButtonWithIcon(3, 0, resetSpeedLabel, null, 54,          Color.BLUE, 0, null);

        setButtonWithIcon(4, 0, metersLabel, null,         52,         Color.BLUE, 0, null); 
        setButtonWithIcon(5, 0, settingsLabel, null,       51,       Color.BLUE, 0, null);
        setButtonWithIcon(8, 0, orientLabel, null,         53,    Color.BLUE, 0, null);
        if (!UtilityHelpers.isProcessNamed(context, UtilityHelpers.appPackage)) {
            // The purchase slot also depends on the layout: 13 in portrait, 0 in landscape.
            setButtonWithIcon((orientation? 13 : 0), 0, purchaseLabel, null, 59,          3, 0, null);            
        }                
    }
    
    @Override
    public void loadPreferences() {
        // The superclass loads its preferences first, and the labels and buttons are then rebuilt
        // on top of that state.
        super.loadPreferences();
        loadLabels();
    }
    
    public void setOrientation(boolean portrait) {
        this.orientation = portrait;
	    // The whole layout is rebuilt immediately, so a rotation needs only this call.
	    loadLabels();
	}  
}
