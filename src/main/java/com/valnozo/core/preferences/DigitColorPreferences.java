/*
 * Color picker for the digit color, stored under PREF_UI_DIGIT_COLOR, with its slider mode under
 * PREF_DIGIT_COLOR_HSV in the edited profile's preferences; both default to
 * ColorDefaults.digitColor and HSV mode. It uses the same layout and three sliders as
 * ColorPreference, which edit hsvValues or rgbValues depending on hsvMode. Every slider move
 * rebuilds color and then refreshes the other mode's array from it, so switching modes only needs
 * a redisplay. onCreate reads the stored color and mode, and onPause writes them back.
 */
package com.valnozo.core.preferences;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnozo.core.IdResources;
import com.valnozo.core.LayoutResources;
import com.valnozo.core.StringResources;
import com.valnozo.lib.ColorDefaults;

public class DigitColorPreferences extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	SeekBar			hueBar;
	SeekBar			saturationBar;
	SeekBar			valueBar;
	TextView 		hueText;
	TextView 		saturationText;
	TextView 		valueText;
	TextView 		hueTitle;
	TextView 		saturationTitle;
	TextView 		valueTitle;
	RadioButton		hsvRadio;
	RadioButton		rgbRadio;
	View			preview;
	/**
	 * The color saved on pause; it changes only on slider moves and on reset.
	 */
	int 			color;
	boolean			hsvMode			= true;
	/**
	 * Slider moves update the array of the current mode, and the other array follows the color.
	 */
	float[] 		hsvValues		= new float[3];
	int[] 			rgbValues		= new int[3];
	private Button resetButton		= null;
	
    /**
     * The slider ranges are set before their positions, because a SeekBar clamps progress to its
     * current max. Hue shows whole degrees, and saturation and value show as truncated
     * percentages.
     */
    private void updateViews() {
    	if (hsvMode) {
    	    hueBar.setMax(360);
    	    saturationBar.setMax(100);
    	    valueBar.setMax(100);
    	    
    	    hueBar.setProgress((int)hsvValues[0]);
    	    saturationBar.setProgress((int)(hsvValues[1] * 100));
    	    valueBar.setProgress((int)(hsvValues[2] * 100));
    	    
    	    hueText.setText(((int)hsvValues[0]) + "\u00B0");
    	    saturationText.setText(((int)(hsvValues[1] * 100)) + "%");
    	    valueText.setText(((int)(hsvValues[2] * 100)) + "%");
    	    
    	    hueTitle.setText(StringResources.color_set_hue);
    	    saturationTitle.setText(StringResources.color_set_saturation);
    	    valueTitle.setText(StringResources.color_set_value);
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
	
    private void updateRadios() {
    	hsvRadio.setChecked(hsvMode);
    	rgbRadio.setChecked(!hsvMode);
    }
	
	@Override
	public void onClick(View v) {
		// check for radio button click
		if (v == hsvRadio) {
			// No conversion is needed on a mode switch, because both arrays already match color.
			hsvMode = true;
			updateViews();
			updateRadios();
		} else if (v == rgbRadio) {
			hsvMode = false;
			updateViews();
			updateRadios();
		} else if (v == resetButton) {
			
			// Reset fills color and both arrays from the default. The mode and radios stay as they
			// were, and the preview is drawn from hsvValues.
			color = ColorDefaults.digitColor;
			Color.colorToHSV(color, hsvValues);
	    	rgbValues[0] = Color.red(color);
	    	rgbValues[1] = Color.green(color);
	    	rgbValues[2] = Color.blue(color);
	    	
	    	updateViews();
	        preview.setBackgroundColor(Color.HSVToColor(hsvValues));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.ui_color_preferences);
		
		SharedPreferences prefs = ProfileManager.getEditedPreference(this);
		if (prefs != null) {
			// Each key falls back to its default when it is unset.
			color = prefs.getInt("PREF_UI_DIGIT_COLOR", ColorDefaults.digitColor);
			hsvMode = prefs.getBoolean("PREF_DIGIT_COLOR_HSV", true);
		}
		
		// Both arrays start from color, which keeps them in step from the first display.
		Color.colorToHSV(color, hsvValues);
    	rgbValues[0] = Color.red(color);
    	rgbValues[1] = Color.green(color);
    	rgbValues[2] = Color.blue(color);

    	hsvRadio = (RadioButton)findViewById(IdResources.radioHSV);
    	hsvRadio.setOnClickListener(this);
    	
    	rgbRadio = (RadioButton)findViewById(IdResources.radioRGB);
    	rgbRadio.setOnClickListener(this);
    	updateRadios();
    	
    	hueBar = (SeekBar)findViewById(IdResources.hue);
    	hueBar.setOnSeekBarChangeListener(this);
    	hueText = (TextView)findViewById(IdResources.textHue);
	   	hueTitle = (TextView)findViewById(IdResources.textHueTitle);
	    	
    	saturationBar = (SeekBar)findViewById(IdResources.saturation);
    	saturationBar.setOnSeekBarChangeListener(this);
    	saturationText = (TextView)findViewById(IdResources.textSat);
    	saturationTitle = (TextView)findViewById(IdResources.textSatTitle);
    	
    	valueBar = (SeekBar)findViewById(IdResources.value);
    	valueBar.setOnSeekBarChangeListener(this);
    	valueText = (TextView)findViewById(IdResources.textVal);
    	valueTitle = (TextView)findViewById(IdResources.textValTitle);
    	
    	
    	preview = findViewById(IdResources.imageView1);
	    	
	    // Runs only after every slider, text and title is found, because it touches each of them.
	    updateViews();
	    preview.setBackgroundColor(Color.HSVToColor(hsvValues));
	    
	    resetButton = (Button)findViewById(IdResources.btnReset);
	    resetButton.setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SharedPreferences prefs = ProfileManager.getEditedPreference(this);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			// commit writes the color and mode synchronously under the fixed keys.
			editor.putInt("PREF_UI_DIGIT_COLOR", color);
			editor.putBoolean("PREF_DIGIT_COLOR_HSV", hsvMode);
			editor.commit();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes made by updateViews arrive with fromUser false and are skipped.
		if (fromUser) {
	    	if (hsvMode) {
		    	// seekbar slider is HSV
		    	if (seekBar == hueBar) {
		    		hsvValues[0] = progress;
	    	   		hueText.setText (progress + "\u00B0");
		    	} else if (seekBar == saturationBar) {
		    		hsvValues[1] = ((float)progress) / 100f;
	    	   		saturationText.setText (progress + "%");
		    	} else if (seekBar == valueBar) {
		    		hsvValues[2] = ((float)progress) / 100f;
	    	   		valueText.setText (progress + "%");
		    	}
		    	
		    	// Keeps rgbValues in step; for example, hue 0 with saturation and value at 100%
		    	// gives red, so rgbValues becomes {255, 0, 0}.
		    	color = Color.HSVToColor(hsvValues);
		    	rgbValues[0] = Color.red(color);
		    	rgbValues[1] = Color.green(color);
		    	rgbValues[2] = Color.blue(color);
    		} else {
		    	// seekbar slider is RGB
		    	if (seekBar == hueBar) {
		    		rgbValues[0] = progress;
		    		hueText.setText (String.valueOf(progress));
		    	} else if (seekBar == saturationBar) {
		    		rgbValues[1] = progress;
		    		saturationText.setText (String.valueOf(progress));
		    	} else if (seekBar == valueBar) {
		    		rgbValues[2] = progress;
		    		valueText.setText (String.valueOf(progress));
		    	}

		    	// For example, R and B at 0 with G at 255 give green, and colorToHSV sets
		    	// hsvValues to {120, 1, 1}, which shows as 120°, 100% and 100% after a switch to
		    	// HSV.
		    	color = Color.rgb(rgbValues[0], rgbValues[1], rgbValues[2]);
		    	Color.colorToHSV(color, hsvValues);
    		}

    		preview.setBackgroundColor(color);
    		preview.invalidate();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
