package com.valnozo.core;

/**
 * Array resource ids. Each name points at the generated R.
 */
public final class ArrayResources {
    public static final int batt_repeat_names = R.array.batt_repeat_names;
    public static final int batt_repeat_values = R.array.batt_repeat_values;
}
