/*
 * Shows an integer slider in a dialog and reports its value to one optional ValueListener. Callers
 * chain the setters to fix the starting value, default, maximum and title, then call show. show
 * copies the committed value into a working value, which the slider and the default button change
 * and report live. OK commits the working value, while the Cancel button and a cancel from outside
 * report the committed value again. The window is given an overlay window type that depends on the
 * Android version, and its dimmed backdrop is removed.
 */
package com.valnozo.core.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;

public class ParamDialog {

    public interface ValueListener {
        public void onValueChanged(int newValue);
    }

    /**
     * Set while the dialog is open and reset to null by each button and cancel path; the neutral
     * button handler reads it.
     */
    AlertDialog dialog = null;
    TextView valueView = null;
    private int defaultValue = 0;
    private int value = 0;
    /**
     * Working value between show and OK; value itself changes only when OK is pressed.
     */
    private int tempValue = 0;
    private int max = 100;
    private int titleRes = ResourceIds.overlay_size_title;

    private final Context context;

    /**
     * Optional; notifyListener skips the call when it is null.
     */
    private ValueListener listener = null;

    public ParamDialog(@NonNull Context cntx) {
        this.context = cntx;
    }

    private void notifyListener(int val) {
        if (listener != null)
            listener.onValueChanged(val);
    }

    /**
     * Takes effect on the next show, which starts the slider here; it is also what cancel reports.
     */
    public ParamDialog setValue(int val) {
        value = val;
        return this;
    }

    public ParamDialog setDefaultValue(int val) {
        defaultValue = val;
        return this;
    }

    public ParamDialog setListener(ValueListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Applied as the slider maximum on the next show.
     */
    public ParamDialog setMax(int max) {
        this.max = max;
        return this;
    }

    public ParamDialog setTitle(int id) {
        this.titleRes = id;
        return this;
    }

    public ParamDialog setLegacyFlag(int legacy) {
        return this;
    }

    public void show() {
        tempValue = value;
        // slider view for the parameter value
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(LayoutIds.edit_param_slider, null);
        alert.setView(v);

        alert.setPositiveButton(ResourceIds.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                value = tempValue;
                // The listener gets the committed value once more after having seen each
                // intermediate slider value.
                notifyListener(value);
                dialog.dismiss();
                ParamDialog.this.dialog = null;
            }
        });
        // Reports the unchanged committed value, since slider moves only changed tempValue, so the
        // listener ends with the value from before show.
        alert.setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                notifyListener(value);
                dialog.dismiss();
                ParamDialog.this.dialog = null;
            }
        });

        // A no-op handler makes the neutral button exist; its real handler is set on the button
        // itself in onShow, which keeps the dialog open when it is pressed.
        alert.setNeutralButton(ResourceIds.title_default, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // handled by the listener set in onShow
            }
        });

        // A cancel from outside the buttons reports the committed value, the same as the Cancel
        // button.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Canceled.
                notifyListener(value);
                ParamDialog.this.dialog = null;
            }
        });

        dialog = alert.create();

        Window window = dialog.getWindow();
        // Before Android O the system alert type is used; from O on, overlay windows must use the
        // application overlay type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            //noinspection deprecation
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        else
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton returns the button only once the dialog has been shown, which is why
                // this runs in onShow.
                Button button = ParamDialog.this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Resets the working value to the default and reports it; OK is still
                        // needed to commit it. Example: default 50, committed 20, the label and
                        // slider show 50, and Cancel reports 20 again.
                        tempValue = defaultValue;
                        notifyListener(tempValue);
                        if (valueView != null) {
                            valueView.setText(Integer.toString(tempValue));
                        }
                        SeekBar seekBar = ParamDialog.this.dialog.findViewById(ViewIds.seekBarParam);
                        if (seekBar != null)
                            seekBar.setProgress(tempValue);
                    }
                });

            }
        });

        dialog.show();

        // The dialog's content views exist only once show has created them, so the lookups come
        // after it.
        SeekBar seekBar = dialog.findViewById(ViewIds.seekBarParam);
        if (seekBar != null) {
            seekBar.setMax(max);
            // setProgress runs before the change listener is attached, so the starting value is
            // not reported.
            seekBar.setProgress(tempValue);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int val, boolean fromUser) {
                    if (valueView != null)
                        valueView.setText(Integer.toString(val));
                    // Every change, including setProgress from the default button, updates
                    // tempValue and notifies the listener.
                    tempValue = val;
                    notifyListener(tempValue);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
        // Shows the committed value, which equals tempValue at this point.
        valueView = dialog.findViewById(ViewIds.param);
        if (valueView != null)
            valueView.setText(Integer.toString(value));

        TextView title = dialog.findViewById(ViewIds.title);
        if (title != null)
            title.setText(titleRes);
    }
}
