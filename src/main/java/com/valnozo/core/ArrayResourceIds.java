/*
 * Holds one public static final int per name, and the values rise by one in declaration order,
 * which is also name order. They run from 2130903040 for action_menu to 2130903112 for
 * weekdays_val, so no two names share a value. Most fields are set in their declaration and are
 * compile-time constants, which Java inlines into any code that reads them. Eleven are blank
 * finals assigned in the static block instead, so other code reads them from this class at run
 * time, and they cannot serve as switch case labels.
 */
package com.valnozo.core;

public final class ArrayResourceIds {
    /**
     * First value of the sequence; each later declaration is one higher, so a new name slotted in
     * by order shifts every value after it.
     */
    public static final int action_menu = 2130903040;
    public static final int alarm_repeat_names = 2130903041;
    public static final int alarm_repeat_values = 2130903042;
    public static final int altimeter_base_names = 2130903043;
    public static final int altimeter_base_values = 2130903044;
    public static final int altimeter_units_names = 2130903045;
    public static final int altimeter_units_values = 2130903046;
    /**
     * Blank final with no initializer here, so Java requires the static block to assign it exactly
     * once; the same holds for each field down to batt_temp_val_far.
     */
    public static final int batt_repeat_names;
    public static final int batt_repeat_values;
    public static final int batt_temp_names;

    public static final int batt_temp_names_far;
    public static final int batt_temp_val;
    public static final int batt_temp_val_far;
    public static final int bt_activate_names = 2130903053;
    public static final int bt_activate_values = 2130903054;
    public static final int bt_deactivate_names = 2130903055;
    public static final int bt_deactivate_values = 2130903056;
    public static final int carmode_offhook_names = 2130903057;
    public static final int carmode_offhook_values = 2130903058;
    public static final int coord_units_names = 2130903059;
    public static final int coord_units_values = 2130903060;
    public static final int device_orientation_names = 2130903061;
    public static final int device_orientation_values = 2130903062;
    /**
     * Blank final whose static-block value 2130903063 sits between device_orientation_values and
     * dist_units_names.
     */
    public static final int dialog_orientation_names;
    public static final int dist_units_names = 2130903064;
    public static final int dist_units_names_short = 2130903065;
    public static final int dist_units_values = 2130903066;
    public static final int dist_units_values_short = 2130903067;
    public static final int gps_active_mode_options = 2130903068;
    public static final int gps_active_mode_values = 2130903069;
    public static final int gps_assistance_options = 2130903070;
    public static final int gps_assistance_values = 2130903071;
    public static final int gps_update_dist_act_imp_options = 2130903072;
    public static final int gps_update_dist_act_imp_values = 2130903073;
    public static final int gps_update_dist_act_options = 2130903074;
    public static final int gps_update_dist_act_values = 2130903075;
    public static final int gps_warmup_fixes = 2130903076;
    public static final int head_units_names = 2130903077;
    public static final int head_units_values = 2130903078;
    public static final int hud_avrspeed_titles = 2130903079;
    public static final int hud_avrspeed_values = 2130903080;
    public static final int max_speed_kmh_names = 2130903081;
    public static final int max_speed_kmh_values = 2130903082;
    public static final int max_speed_knots_names = 2130903083;
    public static final int max_speed_knots_values = 2130903084;
    public static final int max_speed_mph_names = 2130903085;
    public static final int max_speed_mph_values = 2130903086;
    public static final int night_color_options = 2130903087;
    public static final int night_color_values = 2130903088;

    /**
     * Blank final, like overlay_free_actions_names and overlay_free_actions_val below; the static
     * block gives them 2130903089, 2130903091 and 2130903092 around the inline 2130903090.
     */
    public static final int overlay_actions_names;
    public static final int overlay_actions_val = 2130903090;
    public static final int overlay_free_actions_names;
    public static final int overlay_free_actions_val;
    public static final int speed_limits_names = 2130903093;
    public static final int speed_limits_values = 2130903094;
    public static final int speed_overlay_mode_names = 2130903095;
    public static final int speed_overlay_mode_val = 2130903096;

    public static final int speed_scale_names = 2130903097;
    public static final int speed_scale_values = 2130903098;

    public static final int speed_subview_names = 2130903099;
    public static final int speed_subview_values = 2130903100;

    public static final int speed_units_names = 2130903101;
    public static final int speed_units_values = 2130903102;
    public static final int startup_gps_options = 2130903103;
    public static final int startup_view_names = 2130903104;
    public static final int startup_view_values = 2130903105;
    /**
     * Blank final set to 2130903106, between startup_view_values and update_gps_act_options.
     */
    public static final int track_formats;
    public static final int update_gps_act_options = 2130903107;
    public static final int update_gps_act_values = 2130903108;
    public static final int visual_options = 2130903109;
    public static final int visual_values = 2130903110;
    public static final int weekdays_names = 2130903111;
    public static final int weekdays_val = 2130903112;

    static {
        // Runs once, when the class is first initialized; reads of the inlined constants do not
        // trigger it. It gives each blank final the value its declared position implies, e.g.
        // batt_repeat_names 2130903047 right after altimeter_units_values at 2130903046.
        batt_repeat_names = 2130903047;
        batt_repeat_values = 2130903048;
        batt_temp_names = 2130903049;
        batt_temp_names_far = 2130903050;
        batt_temp_val = 2130903051;
        batt_temp_val_far = 2130903052;
        dialog_orientation_names = 2130903063;
        overlay_actions_names = 2130903089;
        overlay_free_actions_names = 2130903091;
        overlay_free_actions_val = 2130903092;
        track_formats = 2130903106;
    }
}
