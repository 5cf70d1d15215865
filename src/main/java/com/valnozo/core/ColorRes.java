/*
 * Holds only int constants. Each field copies the R.color id of the same name, so other code can
 * write ColorRes.x in place of R.color.x. The values follow the generated R and carry no logic.
 */
package com.valnozo.core;

/**
 * Colour resource ids (res/values/colors.xml). Each name points at the generated R.
 */
public final class ColorRes {
    public static final int battery_green = R.color.battery_green;
    public static final int battery_red = R.color.battery_red;
    public static final int battery_yellow = R.color.battery_yellow;
    public static final int compass_scale = R.color.compass_scale;
    public static final int def_ui_color = R.color.def_ui_color;
    public static final int second_text_color = R.color.second_text_color;
    public static final int text_color = R.color.text_color;
    /**
     * time_moving and time_stop are separate ids, so each state can be given its own colour in
     * colors.xml.
     */
    public static final int time_moving = R.color.time_moving;
    public static final int time_stop = R.color.time_stop;
    public static final int unit_color = R.color.unit_color;
}
