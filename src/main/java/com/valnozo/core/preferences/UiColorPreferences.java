/*
 * Lets the user set the base UI color with three sliders that work either as hue, saturation and
 * value or as red, green and blue. The current color is kept in color, and hsvValues and rgbValues
 * hold the slider values for each mode. A user slider move updates the active set and rebuilds
 * color from it, while a mode switch or a reset refills the sets from color and redraws the
 * sliders through updateSliders. onCreate loads the color and mode from the profile that
 * ProfileManager reports as edited, and onPause writes both back.
 */
package com.valnozo.core.preferences;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnozo.core.LayoutIds;
import com.valnozo.core.MenuResourceIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;
import com.valnozo.lib.ColorDefaults;

/**
 * This is main color setup screen.
 *
 */
public class UiColorPreferences extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	SeekBar hueSeekBar;
	SeekBar saturationSeekBar;
	SeekBar valueSeekBar;
	TextView hueValueText;
	TextView saturationValueText;
	TextView valueValueText;
	
	TextView hueTitle;
	TextView saturationTitle;
	TextView valueTitle;
	
	RadioButton hsvRadio;
	RadioButton rgbRadio;
	
	View previewView;
	
	/**
	 * color is the value that gets saved. hsvValues holds hue in degrees from 0 to 360 and
	 * saturation and value from 0 to 1; rgbValues holds each channel from 0 to 255.
	 */
	int color;
	boolean hsvMode = true;
	float[] hsvValues = new float[3];
	int[] rgbValues = new int[3];
	
	/**
	 * Sets each bar's maximum before its progress so a value is not clamped to the previous mode's
	 * range; for example, hue 300 would be cut to 255 if the RGB maximum were still in place. Hue
	 * is truncated to whole degrees and saturation and value are shown as percent, so 0.5 reads
	 * 50%. These setProgress calls arrive with fromUser false and do not change color.
	 */
	private void updateSliders() {
		
		if (hsvMode) {
			hueSeekBar.setMax(360);
			saturationSeekBar.setMax(100);
			valueSeekBar.setMax(100);
			
			hueSeekBar.setProgress((int)(hsvValues[0]));
			saturationSeekBar.setProgress((int)(hsvValues[1]*100.0f));
			valueSeekBar.setProgress((int)(hsvValues[2]*100.0f));
			hueValueText.setText((int)(hsvValues[0]) + "°");
			saturationValueText.setText((int)(hsvValues[1]*100.0f) + "%");
			valueValueText.setText((int)(hsvValues[2]*100.0f) + "%");
			hueTitle.setText(ResourceIds.color_set_hue);
			saturationTitle.setText(ResourceIds.color_set_saturation);
			valueTitle.setText(ResourceIds.color_set_value);
		} else {
			hueSeekBar.setMax(255);
			saturationSeekBar.setMax(255);
			valueSeekBar.setMax(255);
			
			hueSeekBar.setProgress((int)(rgbValues[0]));
			saturationSeekBar.setProgress((int)(rgbValues[1]));
			valueSeekBar.setProgress((int)(rgbValues[2]));
			hueValueText.setText(String.valueOf(rgbValues[0]));
			saturationValueText.setText(String.valueOf(rgbValues[1]));
			valueValueText.setText(String.valueOf(rgbValues[2]));
			hueTitle.setText("R");
			saturationTitle.setText("G");
			valueTitle.setText("B");
		}
		
	}
	
	private void updateModeRadios() {
		hsvRadio.setChecked(hsvMode);
		rgbRadio.setChecked(!hsvMode);
	}
	
	@Override
	public void onClick(View view) {
		// Switching mode refills the new mode's values from the color and redraws the sliders; the
		// color stays unchanged until a slider is moved.
		if(view == hsvRadio) {
			hsvMode = true;
			Color.colorToHSV(color, hsvValues);
			updateSliders();
			updateModeRadios();
		} else if(view == rgbRadio) {
			hsvMode = false;
			rgbValues[0] = Color.red(color);
			rgbValues[1] = Color.green(color);
			rgbValues[2] = Color.blue(color);
			updateSliders();
			updateModeRadios();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // get current color
        setContentView(LayoutIds.ui_color_preferences);
        
        SharedPreferences sharedPrefs = ProfileManager.getEditedPreference(this);
        if (sharedPrefs != null) {	
        	color = sharedPrefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.DEFAULT_UI_COLOR);
        	// Without preferences, color stays 0 and the mode stays HSV.
        	hsvMode = sharedPrefs.getBoolean("PREF_UI_COLOR_HSV", true);
        }
        // Both sets are filled so updateSliders has values for whichever mode was loaded.
        Color.colorToHSV(color, hsvValues);
        rgbValues[0] = Color.red(color);
        rgbValues[1] = Color.green(color);
        rgbValues[2] = Color.blue(color);
        
        hsvRadio = (RadioButton)findViewById(ViewIds.radioHSV);
        hsvRadio.setOnClickListener(this);
        
        rgbRadio = (RadioButton)findViewById(ViewIds.radioRGB);
        rgbRadio.setOnClickListener(this);
        
        updateModeRadios();

        hueSeekBar = (SeekBar)findViewById(ViewIds.hue);
        hueSeekBar.setOnSeekBarChangeListener(this);
        hueValueText = (TextView)findViewById(ViewIds.textHue);
        hueTitle = (TextView)findViewById(ViewIds.textHueTitle);
        
        saturationSeekBar = (SeekBar)findViewById(ViewIds.saturation);
        saturationSeekBar.setOnSeekBarChangeListener(this);
        saturationValueText = (TextView)findViewById(ViewIds.textSat);
        saturationTitle = (TextView)findViewById(ViewIds.textSatTitle);

        valueSeekBar = (SeekBar)findViewById(ViewIds.value);
        valueSeekBar.setOnSeekBarChangeListener(this);
        valueValueText = (TextView)findViewById(ViewIds.textVal);
        valueTitle = (TextView)findViewById(ViewIds.textValTitle);
        
        previewView =  findViewById(ViewIds.imageView1);
        
        updateSliders();
        // The preview is drawn from the HSV values that colorToHSV took from color; HSVToColor
        // yields a fully opaque color.
        previewView.setBackgroundColor(Color.HSVToColor(hsvValues));
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
       	super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuResourceIds.ui_settings, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
	
		if (item_id == ViewIds.reset2DefaultColor) {
			// Reset changes only the in-memory color and sliders and keeps the current mode; it
			// reaches preferences when onPause saves.
			color = ColorDefaults.DEFAULT_UI_COLOR;
 	        Color.colorToHSV(color, hsvValues);
 	        
 	        rgbValues[0] = Color.red(color);
 	        rgbValues[1] = Color.green(color);
 	        rgbValues[2] = Color.blue(color);
 	        
 	        updateSliders();
 	        previewView.setBackgroundColor(Color.HSVToColor(hsvValues));
		}
		return false;
	}

    @Override
    protected void onPause() {
        super.onPause();
        
        // save new color in preferences
        SharedPreferences sharedPrefs = ProfileManager.getEditedPreference(this);        
        if (sharedPrefs != null) {
        	SharedPreferences.Editor editor = sharedPrefs.edit();
        	// commit writes synchronously, and color and mode are both stored in the edited
        	// profile's preferences.
        	editor.putInt("PREF_BASE_UI_COLOR", color);
        	editor.putBoolean("PREF_UI_COLOR_HSV", hsvMode);
        	editor.commit();
        }
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Slider moves made from code are ignored. Only the values of the active mode change; the
		// other set is refilled from the color when its mode is chosen.
		if (fromUser) {
			if (hsvMode) {
				if (seekBar == hueSeekBar) { // change hue
					hsvValues[0] = progress;
					hueValueText.setText(progress + "°");
				} else if (seekBar == saturationSeekBar) { // change saturation
					// Example: progress 75 on the saturation bar gives 0.75; HSVToColor then
					// rebuilds an opaque color from all three HSV values.
					hsvValues[1] = progress/100.0f;
					saturationValueText.setText(progress + "%");
				} else if (seekBar == valueSeekBar) { // change value
					hsvValues[2] = progress/100.0f;
					valueValueText.setText(progress + "%");
				}
				color = Color.HSVToColor(hsvValues);

			} else {
				if (seekBar == hueSeekBar) { // change red
					rgbValues[0] = progress;
					hueValueText.setText(String.valueOf(progress));
				} else if (seekBar == saturationSeekBar) { // change green
					rgbValues[1] = progress;
					saturationValueText.setText(String.valueOf(progress));
				} else if (seekBar == valueSeekBar) { // change blue
					rgbValues[2] = progress;
					valueValueText.setText(String.valueOf(progress));
				}
				// Color.rgb sets alpha to full, so after an RGB move the stored color is opaque.
				color = Color.rgb(rgbValues[0], rgbValues[1], rgbValues[2]);
			}
			previewView.setBackgroundColor(color);
		    previewView.invalidate();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Might be used for some fine tuning, bu now it is unused
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Might be used for some fine tuning, bu now it is unused
	}	
}
