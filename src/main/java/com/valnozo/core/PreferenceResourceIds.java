/*
 * Holds one int per name, rising in declaration order from 2132017152 to 2132017164. Four are
 * blank finals, so unlike the rest, readers do not have them inlined.
 */
package com.valnozo.core;

public final class PreferenceResourceIds {
    public final static int alarm_preference;
    public final static int file_provider_paths = 2132017154;
    public final static int hud_preference = 2132017155;
    public final static int overlays_preferences = 2132017156;
    public final static int speed_limit_pref;
    public final static int standalone_badge = 2132017158;
    public final static int standalone_badge_gravity_bottom_end = 2132017159;
    public final static int standalone_badge_gravity_bottom_start = 2132017160;
    public final static int standalone_badge_gravity_top_start = 2132017161;
    public final static int standalone_badge_offset = 2132017162;
    public final static int track2_pref;
    public final static int userpreferences;

    static {
        // Assigns the four blank finals once at class initialization, e.g. speed_limit_pref
        // 2132017157 between overlays_preferences and standalone_badge.
        alarm_preference = 2132017152;
        speed_limit_pref = 2132017157;
        track2_pref = 2132017163;
        userpreferences = 2132017164;
    }
}
