/*
 * Integer ids that the menus pass to setMenuItem to tag their items, along with the SET_UNITS
 * constant. The ids are plain interface constants, so any implementing class or caller can refer
 * to them without a prefix.
 */
package com.valnozo.core.widget.menu;

/**
 * This interface allows to operate with hex menu.
 * 
 * 
 */
public interface IHexMenu {
    
    /**
     * Basic items
     */
    int SET_UNITS        = 6;
    
    int SET_UNITS_1_ID   = 1;
    int SET_UNITS_2_ID   = 2;
    
    int MAX_SPEED_ID     = 4;
    int HUD_ID           = 5;
    
    int DASHBOARD_ID     = 8;
    int NAVI_ID          = 9;
    int COMM_ID          = 10;
    int PROFILES_ID      = 11;
    int RACING_ID        = 12;
    int APP_EXIT_ID      = 13;
    
    int SOUND_ID         = 13;
    int SPEED_EDGE_ID    = 14;
    
    int SETTINGS_ID      = 51;
    int METERS_ID        = 52;
    int ORIENT_ID        = 53;
    int RESET_MAX_ID     = 54;
    
    int HELP_ID          = 55;
    int CONTACT_ID       = 56;
    
    int UNITS_KM         = 10;
    int UNITS_MPH        = 11;
    int UNITS_KNOTS      = 12;
    
    int TRACKS_ID        = 58;
    int PURCHASE_ID      = 59;
    int EXIT_ID          = 60;
    int SHOTS_ID         = 61;
    
    /**
     * Derived from SETTINGS_ID, so it evaluates to 51 + 10 = 61, the same value as SHOTS_ID.
     */
    int LAST_ITEM_ID     = SETTINGS_ID+10;

}
