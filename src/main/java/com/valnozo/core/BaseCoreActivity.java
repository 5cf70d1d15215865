package com.valnozo.core;

/**
 * Concrete activities must implement refresh(); this class itself never calls it.
 */
public abstract class BaseCoreActivity extends androidx.appcompat.app.AppCompatActivity {
    public abstract void refresh();
}
