/*
 * Lets the user pick the HUD text color with three seek bars that work either as hue, saturation
 * and value or as red, green and blue, switched by two radio buttons. onCreate reads the stored
 * color and mode from the edited profile's preferences, splits the color into both hsvValues and
 * rgbValues, and wires the views. Each user drag updates one component, rebuilds color and
 * refreshes the other array, so both stay in step. updateViews rescales the bars and labels for
 * the current mode, and onPause writes color and mode back.
 */
package com.valnozo.core.preferences;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;

public class HudPreferences extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * The hue, saturation and value widgets are reused for red, green and blue in RGB mode; only
     * their titles and ranges change.
     */
    TextView hueTitle;
    TextView saturationTitle;
    TextView valueTitle;
    SeekBar hueBar;
    SeekBar saturationBar;
    SeekBar valueBar;
    TextView hueText;
    TextView saturationText;
    TextView valueText;
    TextView previewText;
    
    RadioButton hsvRadio;
    RadioButton rgbRadio;
    
    /**
     * Packed color int that onPause persists; each user drag rebuilds it from the edited
     * components.
     */
    int color;
    boolean hsvMode = true;
    
    /**
     * Hue in degrees from 0 to 360, with saturation and value as fractions from 0 to 1, the layout
     * that Color.colorToHSV fills.
     */
    float[] hsvValues = new float[3];
    /**
     * Red, green and blue components, each from 0 to 255.
     */
    int[] rgbValues = new int[3];

    /**
     * Each bar's max is set before its progress because SeekBar clamps progress to the current
     * max. In HSV mode the fractions are scaled by 100 and truncated, so saturation 0.475 becomes
     * progress 47 and the text "47%".
     */
    private void updateViews () {
    	if (hsvMode) {
    		hueBar.setMax(360);
    		saturationBar.setMax(100);
    		valueBar.setMax(100);
    		hueBar.setProgress((int)hsvValues[0]);
    		saturationBar.setProgress((int)(100*hsvValues[1]));
    		valueBar.setProgress((int)(100*hsvValues[2]));
    		hueText.setText((int)hsvValues[0]+"°");
    		saturationText.setText((int)(100*hsvValues[1])+"%");
    		valueText.setText((int)(100*hsvValues[2])+"%");
    		hueTitle.setText(ResourceIds.color_set_hue);
    		saturationTitle.setText(ResourceIds.color_set_saturation);
    		valueTitle.setText(ResourceIds.color_set_value);
    	} else {
    		hueBar.setMax(255);
    		saturationBar.setMax(255);
    		valueBar.setMax(255);
    		hueBar.setProgress(rgbValues[0]);
    		saturationBar.setProgress(rgbValues[1]);
    		valueBar.setProgress(rgbValues[2]);
    		hueText.setText(String.valueOf(rgbValues[0]));
    		saturationText.setText(String.valueOf(rgbValues[1]));
    		valueText.setText(String.valueOf(rgbValues[2]));
    		hueTitle.setText("R");
    		saturationTitle.setText("G");
    		valueTitle.setText("B");
    	}
    }
    
    private void updateRadioButtons () {
    	hsvRadio.setChecked(hsvMode);
    	rgbRadio.setChecked(!hsvMode);
    }
    
    
	@Override
	public void onClick(View v) {
		// No conversion is needed here because both arrays are kept current on every change; the
		// switch only rescales and relabels the bars.
		if (v == hsvRadio) {
			hsvMode = true;
	    	updateViews();
	    	updateRadioButtons();
		} else if (v == rgbRadio) {
			hsvMode = false;
	    	updateViews();
	    	updateRadioButtons();
		}
	}
	@Override
	  protected void onCreate(Bundle icicle)
	  {
		
	      super.onCreate(icicle);
	      setContentView(LayoutIds.hud_preferences2);
	      
	        SharedPreferences preferences = ProfileManager.getEditedPreference(this);
	        if (preferences != null) {
	    		// Without a preferences object the fields keep their initial values, and hsvMode
	    		// stays true.
	    		color = preferences.getInt("PREF_HUD_COLOR", Color.WHITE);
	    		hsvMode = preferences.getBoolean("PREF_HUD_COLOR_HSV", true);
	        }
    		// Both representations are filled from the stored color so that either mode can be
    		// shown at once.
    		Color.colorToHSV(color, hsvValues);
    		rgbValues[0] = Color.red(color);
    		rgbValues[1] = Color.green(color);
    		rgbValues[2] = Color.blue(color);
        
    		hsvRadio = (RadioButton) findViewById(ViewIds.radioHSV);
    		hsvRadio.setOnClickListener(this);
    		
    		rgbRadio = (RadioButton) findViewById(ViewIds.radioRGB);
    		rgbRadio.setOnClickListener(this);
    		updateRadioButtons();
    		
    		hueBar = (SeekBar) findViewById(ViewIds.hue);
    		hueBar.setOnSeekBarChangeListener(this);
    		hueText =(TextView) findViewById(ViewIds.textHue);
    		hueTitle =(TextView) findViewById(ViewIds.textHueTitle);

    		saturationBar = (SeekBar) findViewById(ViewIds.saturation);
    		saturationBar.setOnSeekBarChangeListener(this);
    		saturationText = (TextView) findViewById(ViewIds.textSat);
    		saturationTitle = (TextView) findViewById(ViewIds.textSatTitle);

    		valueBar = (SeekBar) findViewById(ViewIds.value);
    		valueBar.setOnSeekBarChangeListener(this);
    		valueText = (TextView) findViewById(ViewIds.textVal);
    		valueTitle =(TextView) findViewById(ViewIds.textValTitle);
    		
    		previewText = (TextView) findViewById(ViewIds.textPreview);
    		
    		// Runs only after every view is found, since updateViews dereferences each bar and
    		// label.
    		updateViews();
    		// The preview is rebuilt from HSV, so it is opaque whatever alpha the stored int
    		// carries.
    		previewText.setTextColor(Color.HSVToColor(hsvValues));
	  }
	@Override
	protected void onPause() {
        super.onPause();
        // Saved on every pause, so leaving the screen keeps the last picked color with no confirm
        // step.
        SharedPreferences preferences = ProfileManager.getEditedPreference(this);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	editor.putInt("PREF_HUD_COLOR", color);
        	editor.putBoolean("PREF_HUD_COLOR_HSV", hsvMode);
        	editor.commit();
        }
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Skips changes made by setMax and setProgress in updateViews. Without this check, a mode
		// switch would write clamped or rescaled bar positions back into the components.
		if (!fromUser)
			return;
		if (hsvMode) {
			if (seekBar == hueBar) {
				hsvValues[0] = progress;
				hueText.setText(progress + "°");
			} else if (seekBar == saturationBar) {
				hsvValues[1] = progress / 100.f;
				saturationText.setText(progress + "%");
			} else if (seekBar == valueBar) {
				hsvValues[2] = progress / 100.f;
				valueText.setText(progress + "%");
			}
			// Example: hue 120 with saturation 1 and value 1 gives pure green, so rgbValues
			// becomes 0, 255, 0.
			color = Color.HSVToColor(hsvValues);
			rgbValues[0] = Color.red(color);
			rgbValues[1] = Color.green(color);
			rgbValues[2] = Color.blue(color);
		} else {
			if (seekBar == hueBar) {
				rgbValues[0] = progress;
				hueText.setText(String.valueOf(progress));
			} else if (seekBar == saturationBar) {
				rgbValues[1] = progress;
				saturationText.setText(String.valueOf(progress));
			} else if (seekBar == valueBar) {
				rgbValues[2] = progress;
				valueText.setText(String.valueOf(progress));
			}
			// Converting back to HSV keeps hsvValues matching the new color for a later switch to
			// HSV mode.
			color = Color.rgb(rgbValues[0], rgbValues[1], rgbValues[2]);
			Color.colorToHSV(color, hsvValues);
		}
		previewText.setTextColor(color);
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
