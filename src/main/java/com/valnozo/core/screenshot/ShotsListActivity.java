/*
 * Shows a ShotsListFragment filling the activity's content area.
 */
package com.valnozo.core.screenshot;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The screenshots screen: holds the list of shots.
 */
public class ShotsListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ShotsListFragment()).commit();
        }
    }
}
