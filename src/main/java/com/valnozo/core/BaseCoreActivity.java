package com.valnozo.core;

/**
 * Concrete activities must implement refreshControls(); the trip tool calls it after a trip action.
 */
public abstract class BaseCoreActivity extends androidx.appcompat.app.AppCompatActivity {
    public abstract void refreshControls();
}
