/*
 * Lets the user choose how strongly the night-mode color is dimmed and previews it next to the day
 * color. onCreate reads the base UI color and the dim factor from the profile that ProfileManager
 * reports as being edited, then fills both swatches and positions the slider. Each slider event
 * turns the percent back into a factor and repaints the night swatch through updateNightColor.
 * Only the dim factor is written back, in onPause.
 */
package com.valnozo.core.preferences;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.UtilityHelpers;

/**
 * This is the night mode screen color setup
 *
 */
public class NightPreferences extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	SeekBar dimSeekBar;
	
	TextView dimValueText;
	TextView dayTitle;
	TextView nightTitle;
	TextView dimTitle;
	View nightView;
	View dayView;
	
	/**
	 * dimFactor (0.0 to 1.0) and dimPercent (whole percent) hold the same setting on two scales;
	 * dimPercent follows the slider and dimFactor is the value that gets stored.
	 */
	private float dimFactor = 0.0f;
	private int dimPercent = 0;
	private int baseColor = 0;
	private int nightColor = 0;
	
	/**
	 * Derives the factor from the percent and repaints the night swatch. For example, 40 becomes
	 * 0.4 and darken(baseColor, 0.4) is drawn.
	 */
	private void updateNightColor() {
		dimValueText.setText(dimPercent + "%");
		dimFactor = ((float)dimPercent)/100.0f;
		nightColor = UtilityHelpers.darken(baseColor, dimFactor);
		nightView.setBackgroundColor(nightColor);
	    nightView.invalidate();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(LayoutIds.night_mode_preference);
        
        // get night color as combination of user specified color and scale factor
        SharedPreferences sharedPrefs = ProfileManager.getEditedPreference(this);
        if (sharedPrefs != null) {	
        	baseColor = sharedPrefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.DEFAULT_UI_COLOR);
        	// With no stored value the factor defaults to 0.4, which becomes 40 percent; the int
        	// cast truncates rather than rounds.
        	dimFactor = sharedPrefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
        	dimPercent = (int) (dimFactor*100.0f);
        }
        // Also runs when no preferences came back, in which case baseColor and dimFactor keep
        // their initial 0.
        nightColor = UtilityHelpers.darken(baseColor, dimFactor);
        dimPercent = (int) (dimFactor*100.0f);
        
        dayTitle = (TextView)findViewById(ViewIds.parkDist);
        nightTitle = (TextView)findViewById(ViewIds.textFileSize);
        dimTitle = (TextView)findViewById(ViewIds.textView3);
        dimValueText = (TextView)findViewById(ViewIds.textView4);
        dimSeekBar = (SeekBar)findViewById(ViewIds.dim);
        dimSeekBar.setOnSeekBarChangeListener(this);
        // A progress set from code arrives with fromUser false, so onProgressChanged leaves the
        // loaded values untouched.
        dimSeekBar.setProgress(dimPercent);
        
        dayView = findViewById(ViewIds.imageDay);
        nightView = findViewById(ViewIds.imageNight);
        dayView.setBackgroundColor(baseColor);
        nightView.setBackgroundColor(nightColor);
        
        dayTitle.setText(ResourceIds.nightmode_day);
        nightTitle.setText(ResourceIds.nightmode_night);
        dimTitle.setText(ResourceIds.nightmode_dim);
        dimValueText.setText(dimPercent + "%");
	}

    @Override
    protected void onPause() {
        super.onPause();
        
        // save new night mode color scale
        SharedPreferences sharedPrefs = ProfileManager.getEditedPreference(this);        
        if (sharedPrefs != null) {
        	SharedPreferences.Editor editor = sharedPrefs.edit();
        	// Only the dim factor is saved here; PREF_BASE_UI_COLOR is written by the UI color
        	// screen.
        	editor.putFloat("PREF_NIGHT_COLOR_DIM", dimFactor);
        	editor.commit();
        }
    }

	@Override
	public void onClick(View view) {
		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (seekBar == dimSeekBar) { // change dim value 
				dimPercent = progress;
				updateNightColor();
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Touch start and stop reread the bar's own progress, so the swatch matches the slider
		// even if no user progress event came in between.
		if (seekBar == dimSeekBar) { // change dim value 
			dimPercent = dimSeekBar.getProgress();
			updateNightColor();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar == dimSeekBar) { // change dim value 
			dimPercent = dimSeekBar.getProgress();
			updateNightColor();
		}
		
	}	
}
