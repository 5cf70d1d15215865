/*
 * Holds one int per name, numbered 2131558401 to 2131558411 in declaration order with no gaps or
 * repeats; five of them are blank finals, so they are not compile-time constants.
 */
package com.valnozo.core;

public final class MenuResourceIds {
    public static final int app_overlay_set = 2131558401;
    public static final int limits_list = 2131558402;
    public static final int main = 2131558403;
    public static final int map_menu;
    public static final int menu = 2131558405;
    public static final int menu_overlay2_apps_list = 2131558406;
    public static final int overlays_menu;
    public static final int tracks_menu;
    public static final int trip_meter_menu = 2131558409;
    public static final int trip_meters;
    public static final int ui_settings;

    static {
        // Fills each blank final with its slot's value, e.g. map_menu 2131558404 between main and
        // menu.
        map_menu = 2131558404;
        overlays_menu = 2131558407;
        tracks_menu = 2131558408;
        trip_meters = 2131558410;
        ui_settings = 2131558411;
    }
}
