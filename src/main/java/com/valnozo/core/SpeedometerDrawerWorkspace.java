package com.valnozo.core;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * The main activity's content: holds the dashboard view over the whole window.
 */
public class SpeedometerDrawerWorkspace extends FrameLayout {
    private DashboardView mainView = null;

    public SpeedometerDrawerWorkspace(Activity activity) {
        super(activity);
    }

    public void setMainView(DashboardView view) {
        removeAllViews();
        mainView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Brings the dashboard up when the activity resumes. */
    public void show() {
        if (mainView != null) {
            mainView.setVisibility(VISIBLE);
            mainView.requestFocus();
        }
    }

    /** Reloads the dashboard's settings and panels. */
    public void refresh() {
        if (mainView != null) mainView.resumeView();
    }
}
