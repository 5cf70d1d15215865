/*
 * Color picker screen configured by intent extras: color_key and hsv_mode_key name the preference
 * keys, def_color is the reset value and title is the window title. pickedColor is the single
 * source of the chosen color. The three sliders edit either hsvValues or rgbValues, depending on
 * hsvMode, and each move rebuilds pickedColor from that array alone. The other mode's array can go
 * stale until a radio click re-derives it from pickedColor. onCreate reads the stored color and
 * mode from the edited profile's preferences, and onPause writes them back.
 */
package com.valnozo.core.preferences;

import android.app.Activity;
import android.content.Intent;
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

public class ColorPreference extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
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
	 * The empty defaults are replaced in onCreate by the keys from the intent extras.
	 */
	String 			colorKey			= "";
	String 			hsvModeKey			= "";
	int 			defaultColor;
	/**
	 * The color written on pause; it is kept current on every slider move and on reset.
	 */
	int 			pickedColor;
	boolean			hsvMode				= true;
	float[] 		hsvValues			= new float[3];
	int[] 			rgbValues			= new int[3];
	private Button resetButton			= null;
	
    /**
     * Sets the slider ranges before their positions, because a SeekBar clamps progress to its
     * current max; for example, red 200 would stop at 100 if the HSV range were still set.
     * Saturation 0.5 shows at 50 of 100, while 0.499 truncates to 49%. In RGB mode the same three
     * sliders carry R, G and B over 0 to 255.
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
			// Re-derives only when coming from RGB mode, where hsvValues may be stale; clicking
			// the radio that is already active keeps the slider values as they are.
			if (!hsvMode) {
				Color.colorToHSV(pickedColor, hsvValues);
			}
			hsvMode = true;
			updateViews();
			updateRadios();
		} else if (v == rgbRadio) {
			// Likewise, rgbValues is refreshed from pickedColor only when leaving HSV mode, where
			// slider moves did not update it.
			if (hsvMode) {
				rgbValues[0] = Color.red(pickedColor);
				rgbValues[1] = Color.green(pickedColor);
				rgbValues[2] = Color.blue(pickedColor);
			}
			hsvMode = false;
			updateViews();
			updateRadios();
		} else if (v == resetButton) {
			
			// Reset loads both arrays from the default, so either mode shows it. pickedColor is
			// rebuilt with Color.rgb, which makes it fully opaque, and the mode and radios stay as
			// they were.
			Color.colorToHSV(defaultColor, hsvValues);
	    	rgbValues[0] = Color.red(defaultColor);
	    	rgbValues[1] = Color.green(defaultColor);
	    	rgbValues[2] = Color.blue(defaultColor);
	    	pickedColor = Color.rgb(rgbValues[0], rgbValues[1], rgbValues[2]);
	    	
	    	updateViews();
	        preview.setBackgroundColor(Color.HSVToColor(hsvValues));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.ui_color_preferences);
		
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();

		colorKey = extras.getString("color_key");
		hsvModeKey = extras.getString("hsv_mode_key");
		defaultColor = extras.getInt("def_color");
		// pickedColor starts as the default, so that value holds when no edited preferences are
		// available.
		pickedColor = defaultColor;
		hsvMode = true;
		
		setTitle(extras.getString("title"));
		
		
		SharedPreferences prefs = ProfileManager.getEditedPreference(this);
		if (prefs != null) {
			pickedColor = prefs.getInt(colorKey, defaultColor);
			hsvMode = prefs.getBoolean(hsvModeKey, true);
		}
		
		// Both arrays are filled up front, so the first updateViews finds valid values in either
		// mode.
		Color.colorToHSV(pickedColor, hsvValues);
    	rgbValues[0] = Color.red(pickedColor);
    	rgbValues[1] = Color.green(pickedColor);
    	rgbValues[2] = Color.blue(pickedColor);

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
	    	
	    // Runs only after all the sliders, texts and titles are found, because it touches each of
	    // them.
	    updateViews();
	    preview.setBackgroundColor(Color.HSVToColor(hsvValues));
	    
	    resetButton = (Button)findViewById(IdResources.btnReset);
	    resetButton.setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Writes the color and mode under the keys from the intent; commit stores them
		// synchronously.
		SharedPreferences prefs = ProfileManager.getEditedPreference(this);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(colorKey, pickedColor);
			editor.putBoolean(hsvModeKey, hsvMode);
			editor.commit();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Skips programmatic changes, such as those made by updateViews, so re-ranging the sliders
		// does not rewrite the color.
		if (fromUser) {
	    	if (hsvMode) {
		    	// seekbar slider is HSV
		    	if (seekBar == hueBar) {
		    		// For example, hue 120 with saturation and value at 100 gives hsvValues {120,
		    		// 1, 1}, and pickedColor becomes opaque green 0xFF00FF00.
		    		hsvValues[0] = progress;
	    	   		hueText.setText (progress + "\u00B0");
		    	} else if (seekBar == saturationBar) {
		    		hsvValues[1] = ((float)progress) / 100f;
	    	   		saturationText.setText (progress + "%");
		    	} else if (seekBar == valueBar) {
		    		hsvValues[2] = ((float)progress) / 100f;
	    	   		valueText.setText (progress + "%");
		    	}
		    	
		    	pickedColor = Color.HSVToColor(hsvValues);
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

		    	// For example, R 255, G 128 and B 0 give 0xFFFF8000; hsvValues is not touched
		    	// here.
		    	pickedColor = Color.rgb(rgbValues[0], rgbValues[1], rgbValues[2]);
    		}

    		preview.setBackgroundColor(pickedColor);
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
