package com.valnozo.speedometerpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.valnozo.core.DashboardView;
import com.valnozo.core.SpeedometerBaseActivity;
import com.valnozo.core.preferences.ProfileManager;

/**
 * The launcher activity: the dashboard with the pro panel. Started by the dock or power receivers
 * (extras com.valnozo.dockon# / com.valnozo.poweron#), it enters car mode when
 * PREF_FORCE_CARMODE_ON_DOCK is set.
 */
public class UlysseSpeedometerPro extends SpeedometerBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) applyStartExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!isFinishing()) applyStartExtras(intent);
    }

    private void applyStartExtras(Intent intent) {
        boolean autoStart = intent != null && (intent.getIntExtra("com.valnozo.dockon#", 0) != 0
                || intent.getIntExtra("com.valnozo.poweron#", 0) != 0);
        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this);
        if (autoStart && !carModeActive && preferences != null
                && preferences.getBoolean("PREF_FORCE_CARMODE_ON_DOCK", false)) {
            acquireCarMode();
        }
    }

    @Override
    protected DashboardView createMainView(Activity activity) {
        return new SpeedometerProPanel(activity);
    }

    /** The activity the service's notification and exit intents open. */
    @Override
    protected Class<?> getServiceClass() {
        return UlysseSpeedometerPro.class;
    }
}
