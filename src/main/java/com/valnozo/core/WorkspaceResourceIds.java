/*
 * Holds three ascending ints; in_call_alarm, set in the static block, is not a compile-time
 * constant.
 */
package com.valnozo.core;

public final class WorkspaceResourceIds {
    public static final int applications_workspace = 2131755008;
    public static final int default_workspace = 2131755009;
    public static final int in_call_alarm;

    static {
        in_call_alarm = 2131755010;
    }
}
