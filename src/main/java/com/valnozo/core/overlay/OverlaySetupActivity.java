/*
 * Shows an OverlaySetupWorkspace as the whole content of this Activity. The lifecycle overrides
 * only pass through to the framework.
 */
package com.valnozo.core.overlay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.valnozo.lib.UlysseConstants;

public class OverlaySetupActivity extends Activity {
	
	private OverlaySetupWorkspace mMainView = null;
	
	private boolean fullScreen = true;
	public int clrUI = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The workspace gets this activity as its Context. A new instance is built on each
		// onCreate, so it replaces any earlier one when the activity is recreated.
		mMainView = new OverlaySetupWorkspace(this);
		setContentView(mMainView);         
    }   
        
    @Override
    protected void onDestroy() { 
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {    	
        super.onPause();
        
    }
    
    @Override
    protected void onResume() {    	
    	super.onResume();
    }
    
    private void updatePreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref != null) 
		{
			fullScreen = pref.getBoolean("PREF_FULL_SCREEN", true);
			clrUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
		}
		if (fullScreen)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
