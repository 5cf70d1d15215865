/*
 * Holds only int constants. Each field copies the R.layout id of the same name, so code can
 * inflate a layout through LayoutIds.x. Renaming or deleting a layout file removes its R field,
 * and this class then no longer compiles until the matching line goes too.
 */
package com.valnozo.core;

/**
 * Layout resource ids (res/layout). Each name points at the generated R.
 */
public final class LayoutIds {
    /**
     * add_item and add_item2 are separate files with separate ids, so editing one layout leaves
     * the other unchanged.
     */
    public static final int add_item = R.layout.add_item;
    public static final int add_item2 = R.layout.add_item2;
    public static final int address_list_item = R.layout.address_list_item;
    public static final int app_overlay2_item = R.layout.app_overlay2_item;
    public static final int car_parking_item = R.layout.car_parking_item;
    public static final int create_folder = R.layout.create_folder;
    public static final int custom_permission_alert = R.layout.custom_permission_alert;
    public static final int edit_param_slider = R.layout.edit_param_slider;
    public static final int export_2gpx_fragment = R.layout.export_2gpx_fragment;
    public static final int export_2kml_fragment = R.layout.export_2kml_fragment;
    public static final int fragment_poi_map = R.layout.fragment_poi_map;
    public static final int fragment_section_dummy = R.layout.fragment_section_dummy;
    public static final int hud_preferences2 = R.layout.hud_preferences2;
    public static final int limits_list = R.layout.limits_list;
    public static final int limits_list_item2 = R.layout.limits_list_item2;
    public static final int map_activity = R.layout.map_activity;
    public static final int night_mode_preference = R.layout.night_mode_preference;
    /**
     * overlays_param_land is its own layout id, not a land-qualified copy of overlays_param.
     * Android swaps files by configuration only when they share a name, so the caller has to
     * choose between these two ids itself.
     */
    public static final int overlays_param = R.layout.overlays_param;
    public static final int overlays_param_land = R.layout.overlays_param_land;
    public static final int parking_info = R.layout.parking_info;
    public static final int parking_slot = R.layout.parking_slot;
    public static final int profile_list_item = R.layout.profile_list_item;
    public static final int profiles_layout = R.layout.profiles_layout;
    public static final int rename_dialog = R.layout.rename_dialog;
    public static final int save_trip_dialog = R.layout.save_trip_dialog;
    public static final int send_trip_dialog = R.layout.send_trip_dialog;
    public static final int set_trip_dialog = R.layout.set_trip_dialog;
    public static final int shot_list_item = R.layout.shot_list_item;
    public static final int track2_list_item = R.layout.track2_list_item;
    public static final int track_param = R.layout.track_param;
    /**
     * tracks_list and tracks_list2 are distinct layouts. A change meant for both has to be made in
     * both files.
     */
    public static final int tracks_list = R.layout.tracks_list;
    public static final int tracks_list2 = R.layout.tracks_list2;
    public static final int tracks_trips_stats_activity = R.layout.tracks_trips_stats_activity;
    /**
     * LayoutResources exposes the same R.layout.ui_color_preferences id, so both fields hold one
     * value and either can be used.
     */
    public static final int ui_color_preferences = R.layout.ui_color_preferences;
}
