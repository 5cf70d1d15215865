/*
 * Runs a dashboard that switches one window between a menu view and a panel view, and both views
 * share one model created in onCreate. The panel is built on first use and then reused. viewState
 * records which view is on screen, and the back key uses it to step from the panel back to the
 * menu before the menu handles back or the activity finishes. Window flags come from the current
 * profile's preferences, and the model is started in onCreate and then paused and resumed with the
 * activity.
 */
package com.valnozo.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.valnozo.core.dashboard.DashboardItem;
import com.valnozo.core.dashboard.DashboardModel;
import com.valnozo.core.dashboard.DashboardSettings;
import com.valnozo.core.panel.DashboardPanel;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.util.ApiFeatures;

public class DashboardActivity extends Activity {
    /**
     * Set in onCreate; showItem, openItem, deleteItem, onActivityResult and onKeyDown use it
     * without a null check, so they rely on onCreate having run.
     */
    DashboardMenu menu = null;
    /**
     * Built by the first showPanel or showDetails call and then shared by both, so overview and
     * details are two modes of one panel instance.
     */
    DashboardPanel panel = null;
    DashboardModel model = null;
    DashboardSettings settings = null;
    /**
     * showPanel and showDetails set this to 1; showItem and the back key set it to 0.
     */
    private int viewState = 0; //0 - menu, 1 - panel
    private boolean fullScreen = true;
    private boolean fixOrientation = true;
    private int lastOrientation = 0;
    /**
     * When preferences exist and lack the key, it takes ColorDefaults.baseUiColor; when no
     * preferences are returned it stays 0.
     */
    public int baseUiColor = 0;
    
    /**
     * If no preferences are returned, the field defaults decide the flags, so the window stays
     * fullscreen.
     */
    private void applyPreferences() {
    	SharedPreferences p = ProfileManager.getCurrentSharedPreferences(DashboardActivity.this);
        if(p != null) {
            fullScreen = p.getBoolean("PREF_FULL_SCREEN", true);
            boolean oldOrientation = fixOrientation;
            fixOrientation = p.getBoolean("PREF_FIX_ORIENTATION", true);
            // Reads -1 when the key has never been stored.
            lastOrientation = p.getInt("PREF_LAST_ORIENTATION", -1);
            baseUiColor = p.getInt("PREF_BASE_UI_COLOR", ColorDefaults.baseUiColor);
        }
        
        if(fullScreen) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    
    public void showPanel() {
    	if(panel == null)
    		panel = new DashboardPanel(DashboardActivity.this, model);
    	panel.showOverview();
    	setContentView(panel);
    	viewState = 1;
    }
    
    public void showItem(DashboardItem item) {
    	// The menu is shown only if it already holds the item; for any other item the call changes
    	// nothing.
    	if (menu.contains(item) == true) {
    		setContentView(menu);
            menu.select(item);
            viewState = 0;
	    }
    }

    /**
     * Unlike showItem, this neither calls setContentView nor changes viewState, and an unknown
     * name does nothing.
     */
    public void openItem(String name) {
    	DashboardItem item = menu.findByName(name);
    	if (item != null) {
        	menu.select(item);	
        }
    }
    
    public void showDetails() {
    	if(panel == null)
    		panel = new DashboardPanel(DashboardActivity.this, model);
    	panel.showDetails();
    	setContentView(panel);
    	viewState = 1;
    }
    
    public void deleteItem(DashboardItem item) {
        menu.remove(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            // Only a successful result for request code 1 reaches the menu; other codes and
            // cancels are dropped.
            if(requestCode == 1) {
                menu.addFromResult(data);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The model and its settings must exist before the menu is built, because the menu
        // receives both.
        model = new DashboardModel(this);
        settings = (DashboardSettings) model.getSettings();
        model.start();

        // requestWindowFeature has to come before the first setContentView, which is the call that
        // ends onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyPreferences();
        
        menu = new DashboardMenu(this, model, settings);

        setContentView(menu);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean consumed = false;
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		// Example: with the panel shown, back returns to the menu and is consumed; a second
    		// back goes to menu.handleBack, and if that returns false the activity finishes with
    		// the zoom transition and false is returned.
    		if (panel != null && viewState == 1) {
    			setContentView(menu);
    			viewState = 0;
    			consumed = true;
    		} else 
    			consumed = menu.handleBack();
    		if (!consumed) {
    	    	finish();
                ApiFeatures.getInstance().getAdapter().overridePendingTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
    		}
    	}
    	
    	return consumed;
	}

    @Override
	protected void onPause() {
    	if(model != null)
    		model.pause();
       	super.onPause();
   	}
    
	@Override
	public void onResume() {
		super.onResume();
		model.resume();
	}
}
