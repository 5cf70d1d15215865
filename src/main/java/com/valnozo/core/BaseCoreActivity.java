package com.valnozo.core;

/**
 * Concrete activities must implement refresh(); this class itself never calls it.
 */
public abstract class BaseCoreActivity extends androidx.appcompat.app.c_2 {
    public abstract void refresh();
}
