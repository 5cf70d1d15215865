/*
 * Edits one integer setting in a slider dialog that is drawn as a system overlay rather than
 * inside an activity. Callers chain the setters to configure it, then call show(), which copies
 * the committed value into a working value and builds the dialog. Every slider move reports the
 * working value to the listener at once, so callers can preview it. OK commits the working value;
 * Cancel or back reports the committed value again, and the neutral button resets the slider to
 * the default without closing the dialog.
 */
package com.valnozo.core.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import androidx.annotation.NonNull;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnozo.core.R;

public class EditParameterDialog {
	
	private static final String TAG = "EditParameterDialog";
	
	private final Context mContext;
	AlertDialog mParamsDialog = null;
	
	TextView mParamValueView = null;

	private int mDefValue = 0;

	@SuppressWarnings("unused")
	private boolean isDefault = false;
	
	/**
	 * Committed value, reported on OK, Cancel and back; it starts at 0 because mDefValue is 0 when
	 * fields are initialised.
	 */
	private int mCurrValue = mDefValue;
	/**
	 * Working value while the dialog is open, changed by the slider and the neutral button.
	 */
	private int mEditValue = mCurrValue;
	
    private int minValue = 0;
	private int maxValue = 100;
	
	private int mTitle = R.string.overlay_size_title;

	public interface IOnValueChangedListener {
		void onValueChanged(int newValue);
	}

    private IOnValueChangedListener mListener = null;


	public EditParameterDialog(@NonNull Context context) {
		mContext = context;
	}
	
	private void fireChangeListener(int newValue) {
		if (mListener != null)
			mListener.onValueChanged(newValue);
	}

	/**
	 * Only takes effect on the next show(), which copies it into mEditValue.
	 */
	public EditParameterDialog setCurrent(int current) {
		mCurrValue = current;
		return this;
	}

	public EditParameterDialog setDef(int def) {
		mDefValue = def;
		isDefault = true;
		return this;
	}

	public EditParameterDialog setListener(IOnValueChangedListener listener) {
		mListener = listener;
		return this;
	}

	public EditParameterDialog setMax(int max) {
		this.maxValue = max;
		return this;
	}
	
	public EditParameterDialog setMin(int min) {
		this.minValue = min;
		return this;
	}
	
	public EditParameterDialog setTitle(int titleId) {
		mTitle = titleId;
		return this;
	}

	public void show() {
		// Reopening starts from the committed value, discarding any uncommitted slider position.
		mEditValue = mCurrValue;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            
		LayoutInflater factory = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View dialogContent = factory.inflate(R.layout.edit_param_slider, null);
		builder.setView(dialogContent);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            	// Only OK copies the working value into the committed one.
            	mCurrValue = mEditValue;
            	fireChangeListener(mCurrValue);
            	dialog.dismiss();
            	mParamsDialog = null;
            }


        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            	// Re-firing the committed value undoes live previews: with current 40, dragging to
            	// 70 fires 70, then Cancel fires 40.
            	fireChangeListener(mCurrValue);
            	dialog.dismiss();
                mParamsDialog = null;
            }
        }).setNeutralButton(R.string.title_default, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        	// Back or a touch outside cancels the dialog, so it restores the preview the same way
        	// as Cancel.
        	public void onCancel(DialogInterface dialog) {
        		fireChangeListener(mCurrValue);
        		mParamsDialog = null;
        	}
        });;
		mParamsDialog  = builder.create();
        // TYPE_APPLICATION_OVERLAY (TYPE_SYSTEM_ALERT before Android 8.0) lets the dialog appear
        // without an activity window. It requires the SYSTEM_ALERT_WINDOW permission.
        mParamsDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mParamsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        // to customize Neutral button, so it doesn't close dialog
        mParamsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			public void onShow(DialogInterface dialog) {
				// getButton returns the button only once the dialog is shown; replacing its click
				// handler here stops AlertDialog's own handler from dismissing the dialog.
				mParamsDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// The working value changes but the committed one does not, so Cancel
						// after a reset still restores the old value.
						mEditValue = mDefValue;
						
						fireChangeListener(mEditValue);
						
		            	if (mParamValueView != null)
	                		mParamValueView.setText(Integer.toString(mEditValue));

		                SeekBar seekBar = (SeekBar)mParamsDialog.findViewById(R.id.seekBarParam);
						
						if (seekBar != null) {
							seekBar.setProgress(mEditValue);
						}
						
					}
				});
				
			}
		});
        
        mParamsDialog.show();
        	
        // Views in the dialog can be found only after show() has created its content.
        SeekBar seekBar = (SeekBar)mParamsDialog.findViewById(R.id.seekBarParam);
				
		if (seekBar != null) {
			// The slider runs from 0 to maxValue.
			seekBar.setMax(maxValue);
			// The change listener is attached after this call, so setting the start position fires
			// no preview.
			seekBar.setProgress(mEditValue);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (mParamValueView != null) {
						mParamValueView.setText(Integer.toString(progress));
					}
					mEditValue = progress;
					fireChangeListener(mEditValue);
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}
		
		// This lookup comes after the slider setup, so the slider's null check guards the case
		// where it has not been found yet.
		mParamValueView = (TextView)mParamsDialog.findViewById(R.id.param);
		if (mParamValueView != null) {
			mParamValueView.setText(Integer.toString(mCurrValue));
		}
		
		TextView titleView = (TextView)mParamsDialog.findViewById(R.id.title);
		if (titleView != null) {
			// mTitle is a string resource id, so this resolves the text from resources.
			titleView.setText(mTitle);
		}
	}
}
