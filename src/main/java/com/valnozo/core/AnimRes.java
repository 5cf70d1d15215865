package com.valnozo.core;

/**
 * Animation resource ids (res/anim). Each name points at the generated R.
 */
public final class AnimRes {
    public static final int zoom_enter = R.anim.zoom_enter;
    public static final int zoom_exit = R.anim.zoom_exit;
}
