package com.valnozo.core;

/**
 * XML resource ids (preference screens). Each name points at the generated R.
 */
public final class XmlResources {
    public static final int alarm_preference = R.xml.alarm_preference;
}
