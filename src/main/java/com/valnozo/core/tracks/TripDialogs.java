/*
 * Builds and runs the trip dialogs: an action menu, and dialogs to save a trip as a CSV file, send
 * it by e-mail, rename it and set its distance. Each show method stores the target trip in the
 * shared trip field, shows its dialog and then fills the dialog's views. The dialog's button
 * listener later reads those views, acts on that trip and clears the field. So only one trip
 * dialog can be pending at a time. The save and send paths both convert the trip with toCsv and
 * write it through writeCsvFile. Header and save-locally choices, plus a list of recent send
 * addresses, are kept in SharedPreferences between uses.
 */
package com.valnozo.core.tracks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valnozo.core.LayoutIds;
import com.valnozo.core.PermissionsChecker;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tools.AltitudeFinder;
import com.valnozo.core.ui.ActionMenuAdapter;
import com.valnozo.lib.UtilityHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TripDialogs implements DialogInterface.OnClickListener {

    /**
     * Runs once after a rename is confirmed; renameListener drops the reference after calling it.
     */
    public interface RenameCallback {
        void onRenamed();
    }

    Context context = null;
    /**
     * Stays null with the one-argument constructor, in which case onClick ignores every menu row
     * except the close row.
     */
    TripActionListener actionListener = null;
    RenameCallback renameCallback = null;
    private ActionMenuAdapter settingsAdapter = null;

    public TripDialogs(Context context) {

        this.context = context;
    }

    public TripDialogs(Context context, TripActionListener actionListener) {

        this.context = context;
        this.actionListener = actionListener;
    }

    /**
     * Save button: writes the CSV for the pending trip, then forgets the trip.
     */
    private DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            saveTrip(dialog);
            trip = null;
            dialog.dismiss();
        }
        ;
    };

    /**
     * Save-and-reset button: the CSV is written before reset() so the file holds the trip's values
     * from before the reset.
     */
    private DialogInterface.OnClickListener saveResetListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            saveTrip(dialog);
            if (null != trip)
                trip.reset();
            trip = null;
            dialog.dismiss();
        }
    };

    /**
     * Rename button: applies the new name first, then notifies the callback, so the callback sees
     * the renamed trip.
     */
    private DialogInterface.OnClickListener renameListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            renameTrip(dialog);
            if (null != renameCallback) {
                renameCallback.onRenamed();
                renameCallback = null;
            }
            trip = null;
            dialog.dismiss();

        }
    };

    /**
     * Set button of the distance dialog; resetDistance relies on distanceScale and distanceUnits
     * already being set by showSetDialog.
     */
    private DialogInterface.OnClickListener setDistanceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            resetDistance(dialog);
            trip = null;
            dialog.dismiss();

        }
    };

    /**
     * The trip the open dialog acts on; set by each show method before the dialog is shown and
     * reset to null by the listeners, so showing a second dialog replaces the first one's target.
     */
    TripStatus trip = null;

    /**
     * Send button: saves the checkbox choices and the address, writes the CSV and hands it to a
     * mail app through an ACTION_SEND intent. If the view lookup fails or no trip is pending, it
     * only cleans up.
     */
    private DialogInterface.OnClickListener sendListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog alertDlg = (AlertDialog) dialog;
            AutoCompleteTextView adrView = (AutoCompleteTextView) alertDlg.findViewById(ViewIds.address);
            if (adrView != null && trip != null) {
                // The addSpeedGpx checkbox is used here as the save-locally flag, matching how
                // showSendDialog fills it.
                boolean needHeader2csv = ((CheckBox) alertDlg.findViewById(ViewIds.checkBoxAddHeader)).isChecked();
                boolean saveFileLocally = ((CheckBox) alertDlg.findViewById(ViewIds.addSpeedGpx)).isChecked();

                SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
                if (null != prefs) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("PREF_ADD_HEADER_2CSV", needHeader2csv);
                    editor.putBoolean("PREF_SAVE_CSV_LOCALLY", saveFileLocally);
                    editor.commit();
                }

                String addr = adrView.getText().toString().trim().toLowerCase();
                saveAddress(context, "send_adr_list", addr);
                String[] address = {addr};

                TextView txtView = (TextView) alertDlg.findViewById(ViewIds.subjectText);
                String subject = "";
                if (txtView != null) {
                    subject = txtView.getText().toString();
                }

                Resources res = context.getResources();
                // The same conversion as saveTrip, so a sent file and a saved file match when the
                // header choice is the same.
                String csv = trip.toCsv(context, res, UtilityHelpers.isProcessNamed(context, UtilityHelpers.appPackage), needHeader2csv);

                String fileName = buildFileName(trip);
                String encoding = null;
                String genericMime = "text/plain";
                String csvMime = "text/csv";
                // If any character is outside ASCII, the file is written as UTF-16 and both MIME
                // types name that charset, so the receiver decodes it correctly.
                if (!UtilityHelpers.canEncodeAscii(csv)) {
                    encoding = "UTF-16";
                    genericMime = "text/plain; charset=" + encoding;
                    csvMime = "text/csv; charset=" + encoding;
                }

                // When not saving locally, the file goes to the tmp subfolder; a null return means
                // nothing was written and the CSV goes in the mail body instead.
                String filePath = writeCsvFile(fileName, csv, !saveFileLocally, encoding);

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType(genericMime);
                PackageManager pm = context.getPackageManager();
                List<ResolveInfo> matches = pm.queryIntentActivities(sendIntent, 0);

                // prefer a Gmail client when one is installed
                ResolveInfo bestMatch = null;
                // The loop does not break, so among several matches the last one in the resolver's
                // list wins. With no match, the intent stays implicit.
                for (ResolveInfo info : matches)
                    if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                        bestMatch = info;

                if (bestMatch != null)
                    sendIntent.setClassName(bestMatch.activityInfo.packageName, bestMatch.activityInfo.name);

                // The authority must match a FileProvider declared by the app. The read-permission
                // flag lets the mail app open the content URI.
                Uri uri = filePath == null ? null : FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(filePath));
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, address);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // With a file attached, the body only repeats the subject. Without one, the whole
                // CSV text becomes the body and the plain MIME type is kept.
                if (null != filePath) {
                    sendIntent.setType(csvMime);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                } else {
                    sendIntent.setType(genericMime);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, csv);
                }
                context.startActivity(sendIntent);
            }
            // Clearing recentAddresses makes the next showSendDialog reload the list from
            // preferences, which is how a newly saved address becomes visible.
            trip = null;
            recentAddresses = null;
            dialog.dismiss();
        }
    };

    /**
     * Multiplies the stored trip distance to get the display unit, and divides an entered value to
     * go back. The default 0.001 goes with "km", so 5000 is shown as 5.0.
     */
    private double distanceScale = 0.001;
    private String distanceUnits = "km";


    private AltitudeFinder tripTools = null;
    private Location lastLocation = null;

    // list of addresses stored in preferences
    List<String> recentAddresses = null;


    /*
     * Create dialog for trip setting operations
     */
    public Dialog createSettingsDialog(
            boolean canOpen,
            boolean canRename,
            boolean canSend,
            boolean canSet,
            boolean canReset) {

        // Each can* flag is handed to the adapter to update the matching menu row before the
        // dialog is built.
        settingsAdapter = new ActionMenuAdapter(context, 3);
        settingsAdapter.updateOpenTripItem(canOpen);
        settingsAdapter.updateRenameItem(canRename);
        settingsAdapter.updateSendItem(canSend);
        settingsAdapter.updateSetItem(canSet);
        settingsAdapter.updateResetItem(canReset);

        Resources res = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(res.getString(ResourceIds.trip_menu_title));
        // The adapter's rows dispatch to this class's onClick by position.
        builder.setAdapter(settingsAdapter, this);

        return builder.create();
    }

    /*
     * Create dialog for saving CSV files
     */
    public Dialog createSaveDialog(Context context, boolean canReset) {
        if (settingsAdapter == null)
            settingsAdapter = new ActionMenuAdapter(context, 3);

        Resources res = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutIds.save_trip_dialog, null);
        builder.setTitle(res.getString(ResourceIds.trip_menu_title));

        // Only the save and save-reset buttons act on the trip. Cancel leaves the trip field set
        // until the next show call overwrites it.
        builder.setPositiveButton(ResourceIds.dialog_save, saveListener);
        builder.setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        // Without canReset the dialog has just two buttons.
        if (canReset)
            builder.setNeutralButton(ResourceIds.dialog_save_reset, saveResetListener);

        builder.setView(layout);
        return builder.create();
    }

    /*
     * Create dialog for sending CSV files by e-mail
     */
    public Dialog createSendDialog(Context context) {

        Resources res = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutIds.send_trip_dialog, null);
        builder.setTitle(res.getString(ResourceIds.dialog_send_trip_title));

        // sendListener does all the work on this button, including the cleanup of trip and the
        // address cache.
        builder.setPositiveButton(ResourceIds.dialog_send, sendListener);
        builder.setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        builder.setView(layout);
        return builder.create();
    }

    /**
     * Unlike the save and send dialogs, cancelling here clears the pending trip, though a callback
     * set by showRenameDialog stays stored until the next rename.
     */
    public Dialog createRenameDialog(Context context) {
        Resources res = context.getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutIds.rename_dialog, null);
        builder.setTitle(res.getString(ResourceIds.dialog_rename_trip_title));

        builder.setPositiveButton(ResourceIds.dialog_rename, renameListener);
        builder.setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trip = null;
                dialog.dismiss();
            }
        });

        builder.setView(layout);
        return builder.create();
    }

    /**
     * The caller supplies the positive listener; showSetDialog passes setDistanceListener. Cancel
     * clears the pending trip.
     */
    public Dialog createSetDialog(Context context, DialogInterface.OnClickListener listener) {
        Resources res = context.getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutIds.set_trip_dialog, null);
        builder.setTitle(res.getString(ResourceIds.dialog_set_trip_title));

        builder.setPositiveButton(ResourceIds.dialog_set, listener);
        builder.setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trip = null;
                dialog.dismiss();
            }
        });

        builder.setView(layout);
        return builder.create();
    }

    // Dialog operations
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Resources r = context.getResources();

        // which is the position of the tapped row: 0 delete, 1 rename, 2 save, 3 send, 4 set
        // distance, 5 reset and 6 close. Any other position does nothing.
        switch (which) {
            case 0:
                if (actionListener != null)
                    actionListener.onDelete();
                break;

            case 1:
                if (actionListener != null)
                    actionListener.onRename();
                break;

            case 2:
                if (actionListener != null)
                    actionListener.onSave();
                break;

            case 3:
                if (actionListener != null)
                    actionListener.onSend();
                break;

            case 4:
                if (actionListener != null)
                    actionListener.onSetDistance();
                break;

            case 5:
                if (actionListener != null)
                    actionListener.onReset();
                break;

            // Close trip menu item
            case 6:
                dialog.dismiss();
                break;
        }
    }


    /**
     * The callback and trip are stored before show() so the rename button can find them. The
     * method returns true even when no dialog was created.
     */
    public boolean showRenameDialog(TripStatus trip, String title, Context context, RenameCallback callback) {
        Dialog dialog = createRenameDialog(context);
        if (dialog != null) {
            renameCallback = callback;
            this.trip = trip;
            dialog.show();

            // The views of an AlertDialog built with setView exist only after show(), so the hint
            // is set afterwards. The current title appears as a hint, not as editable text.
            TextView txtView = (TextView) dialog.findViewById(ViewIds.tripName);
            if (txtView != null)
                txtView.setHint(title);
        }
        return true;
    }

    /**
     * Takes the typed name as-is, without trimming, so an empty field sets an empty name. The
     * change is persisted only when preferences and a trip key both exist.
     */
    public void renameTrip(DialogInterface dialog) {
        TextView txtView = (TextView) ((AlertDialog) dialog).findViewById(ViewIds.tripName);
        if (txtView != null && trip != null) {
            String name = txtView.getText().toString();
            trip.setName(name);

            SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
            String key = trip.getKey();
            // A trip without a key is renamed in memory only.
            if (null != prefs &&
                    null != key) {
                trip.saveToPreferences(prefs, key, true);
            }

            Resources res = context.getResources();
            Toast.makeText(context, res.getString(ResourceIds.toast_trip_renamed) + " " + name,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the storage rationale, then a save dialog whose file name field is pre-filled from
     * buildFileName and whose header checkbox is taken from preferences. The title argument
     * replaces the builder's title.
     */
    public boolean showSaveDialog(TripStatus trip, String title, Activity activity) {
        PermissionsChecker.showStorageRationale(activity);

        boolean needHeader = false;

        // The save-and-reset button is offered only for manually reset trips.
        Dialog dialog = createSaveDialog(activity, trip.getReset() == TripStatus.statusIdle);
        if (dialog != null) {
            this.trip = trip;

            dialog.setTitle(title);
            dialog.show();

            TextView txtView = (TextView) dialog.findViewById(ViewIds.filePath);
            // Display only: saveTrip ignores this text and writeCsvFile picks the folder itself,
            // so the two must be changed together.
            if (txtView != null)
                txtView.setText("sd/valnozo/meters/");

            Calendar now = Calendar.getInstance();
            txtView = (TextView) dialog.findViewById(ViewIds.fileName);
            if (txtView != null)
                txtView.setText(buildFileName(trip));

            SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
            if (null != prefs) {
                // Until the user first saves or sends, the header option defaults to on; without
                // preferences it is off.
                needHeader = prefs.getBoolean("PREF_ADD_HEADER_2CSV", true);
            }
            CheckBox checkBox = (CheckBox) dialog.findViewById(ViewIds.checkBoxAddHeader);
            checkBox.setChecked(needHeader);
        }
        return true;
    }

    /**
     * Loads the recent address list once and caches it in recentAddresses. It then shows the
     * dialog, adds a drop-down for that list, fills in the subject and restores both checkbox
     * choices from preferences.
     */
    public boolean showSendDialog(TripStatus trip, Context context) {
        Dialog dialog = createSendDialog(context);
        if (dialog != null) {
            if (recentAddresses == null)
                recentAddresses = loadAddressList(context, "send_adr_list");

            this.trip = trip;
            dialog.show();

            AutoCompleteTextView adrView = (AutoCompleteTextView) dialog.findViewById(ViewIds.address);
            // The adapter uses the cached list; saveAddress writes only to preferences, so new
            // entries show up after sendListener clears the cache.
            adrView.setAdapter(new ArrayAdapter<String>(context, LayoutIds.address_list_item, recentAddresses));
            // Makes the field's right-hand compound drawable act as a button that opens the
            // suggestion list.
            adrView.setOnTouchListener(new View.OnTouchListener() {
                // true while a touch that started on the drop-down icon is in progress
                boolean dropDownTouched = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AutoCompleteTextView textView = (AutoCompleteTextView) v;
                    Drawable[] drawables = textView.getCompoundDrawables();
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        // Index 2 of getCompoundDrawables is the right drawable. Without one,
                        // touches pass through to normal text editing.
                        if (drawables[2] != null) {
                            // hit area of the right drawable, slightly enlarged
                            Rect bounds = drawables[2].copyBounds();
                            // Moves the drawable's bounds to the right edge, vertically centred.
                            // For a 400×60 field and a 48×48 icon at (0,0), the box becomes left
                            // 352, top 6, right 400, bottom 54.
                            bounds.offset(textView.getWidth() - bounds.width(), textView.getHeight() / 2 - bounds.height() / 2);
                            // A negative inset grows the box by 10 px on each side, so the example
                            // becomes 342..410 by -4..64.
                            bounds.inset(-10, -10);
                            if (bounds.contains(x, y)) {
                                dropDownTouched = true;
                                textView.showDropDown();
                                return true;
                            }
                        }
                    }
                    // Every event of a gesture that began on the icon is consumed up to and
                    // including ACTION_UP, so the field does not move the cursor or react to that
                    // touch.
                    if (action == MotionEvent.ACTION_UP && dropDownTouched) {
                        dropDownTouched = false;
                        return true;
                    }
                    if (dropDownTouched) {
                        return true;
                    }
                    return false;
                }
            });

            ((EditText) dialog.findViewById(ViewIds.subjectText)).setText(buildFileName(trip));

            // With preferences, both options default to on. Without them, both checkboxes start
            // unchecked.
            SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this.context);
            boolean needHeader = false;
            boolean saveLocally;
            if (null != prefs) {
                needHeader = prefs.getBoolean("PREF_ADD_HEADER_2CSV", true);
                saveLocally = prefs.getBoolean("PREF_SAVE_CSV_LOCALLY", true);
            } else {
                saveLocally = false;
            }
            ((CheckBox) dialog.findViewById(ViewIds.checkBoxAddHeader)).setChecked(needHeader);
            ((CheckBox) dialog.findViewById(ViewIds.addSpeedGpx)).setChecked(saveLocally);
        }
        return true;
    }

    /**
     * Writes the CSV under the name typed in the file name field, in the main folder rather than
     * tmp. It then stores the header choice so later dialogs start with it.
     */
    public void saveTrip(DialogInterface dialog) {

        AlertDialog alertDlg = (AlertDialog) dialog;
        TextView txtView = (TextView) alertDlg.findViewById(ViewIds.fileName);
        if (txtView != null && trip != null) {
            CharSequence seq = txtView.getText();
            boolean needHeader2csv = ((CheckBox) alertDlg.findViewById(ViewIds.checkBoxAddHeader)).isChecked();

            Resources res = context.getResources();

            String csv = trip.toCsv(context, res, UtilityHelpers.isProcessNamed(context, UtilityHelpers.appPackage), needHeader2csv);
            String encoding = null;
            if (!UtilityHelpers.canEncodeAscii(csv))
                encoding = "UTF-16";

            // The returned path is not needed here; success or failure is reported by
            // writeCsvFile's toasts.
            writeCsvFile(seq, csv, false, encoding);

            SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PREF_ADD_HEADER_2CSV", needHeader2csv);
                editor.commit();
            }

        }
    }

    /**
     * Parses the entered value in display units and stores it converted back with distanceScale,
     * persisting it when the trip has a key.
     */
    public void resetDistance(DialogInterface dialog) {
        AlertDialog alertDlg = (AlertDialog) dialog;
        TextView txtView = (TextView) alertDlg.findViewById(ViewIds.tripValue);
        if (txtView != null && trip != null) {
            try {
                String value = txtView.getText().toString();
                // Only whole numbers parse: "3.5" or an empty field throws NumberFormatException,
                // and the catch below leaves the distance unchanged with no message.
                long newDistance = Long.parseLong(value);
                // Converts back from display units: entering 12 with the km scale 0.001 stores 12
                // / 0.001 = 12000.
                trip.setTotalDistance((double) newDistance / distanceScale);

                SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
                String key = trip.getKey();
                if (null != prefs &&
                        null != key) {
                    trip.saveToPreferences(prefs, key, true);
                }

                Resources res = context.getResources();
                Toast.makeText(context, res.getString(ResourceIds.toast_trip_resetted) + " " + value + " " + distanceUnits,
                        Toast.LENGTH_SHORT).show();
            } catch (NumberFormatException e) {
                // invalid number entered, distance stays unchanged
            }
        }
    }

    /**
     * Picks the unit label and scale from PREF_DISTANCE_UNITS, then shows the set dialog with the
     * current distance as a hint. Without preferences, the unit fields keep their earlier values,
     * initially km.
     */
    public boolean showSetDialog(TripStatus trip, Context context) {

        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this.context);
        String distUnits;
        if (null != prefs) {
            distUnits = prefs.getString("PREF_DISTANCE_UNITS", "1");
            // The preference is stored as a string; a value that is not an integer throws here,
            // and nothing catches it.
            int counts = Integer.parseInt(distUnits);
            Resources res = context.getResources();

            // "1" and "2" share the miles scale and differ only in label; "3" uses the
            // nautical-mile scale; anything else falls back to km. The default "1" means miles
            // when the key is absent.
            switch (counts) {
                case 1:
                    distanceUnits = res.getString(ResourceIds.dist_units_miles_f);
                    distanceScale = 0.000621;
                    break;
                case 2:
                    distanceUnits = res.getString(ResourceIds.dist_units_miles_y);
                    distanceScale = 0.000621;
                    break;
                case 3:
                    distanceUnits = res.getString(ResourceIds.dist_units_naval);
                    distanceScale = 0.00054;
                    break;
                default:
                    distanceUnits = res.getString(ResourceIds.dist_units_km);
                    distanceScale = 0.001;
                    break;
            }
        }

        // The unit fields are set above before the dialog exists, and setDistanceListener reads
        // them later in resetDistance.
        Dialog dialog = createSetDialog(context, setDistanceListener);
        if (dialog != null) {
            this.trip = trip;

            dialog.show();
            TextView txtView = (TextView) dialog.findViewById(ViewIds.tripValue);
            if (txtView != null)
                txtView.setHint(Double.toString(trip.getTotalDistance() * distanceScale));

            txtView = (TextView) dialog.findViewById(ViewIds.textDistUnits);
            if (txtView != null)
                txtView.setText(distanceUnits);

        }
        return true;
    }


    ////// Work with recentAddresses list for trip sending //////

    // Load recent addresses
    private List<String> loadAddressList(Context context, String name) {

        // Entries live in their own preferences file as "num" plus keys "0".."num-1"; a missing
        // count gives an empty list, never null.
        List<String> addrList = new ArrayList<String>();
        SharedPreferences pref = context.getSharedPreferences(name, android.content.Context.MODE_PRIVATE);
        if (null != pref) {
            int num = pref.getInt("num", 0);
            if (num > 0) {

                for (int i = 0; i < num; i++) {
                    // Missing or empty entries are skipped, so the list can be shorter than num.
                    String addr = pref.getString(String.valueOf(i), "");
                    if (addr.length() > 0)
                        addrList.add(addr);
                }
            }
        }
        return addrList;
    }

    // save recent addresses
    private void saveAddress(Context context, String name, String addr) {

        // Loads the cache if needed, so the duplicate check always sees what is stored.
        if (this.recentAddresses == null)
            this.recentAddresses = loadAddressList(context, "send_adr_list");

        if (null != this.recentAddresses) {
            // check if we can save address to recent addresses list
            boolean found = false;
            // Exact string match; the caller already trimmed and lower-cased the address, so the
            // match is effectively case-insensitive.
            for (String item : this.recentAddresses) {
                if (item.equals(addr)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // save address here
                SharedPreferences pref = context.getSharedPreferences(name, android.content.Context.MODE_PRIVATE);
                if (null != pref) {
                    SharedPreferences.Editor ed = pref.edit();
                    // The whole list is rewritten with the new address at slot 0, pushing older
                    // ones down: with ["b","c"], saving "a" stores num=3, "0"=a, "1"=b, "2"=c. The
                    // cache itself is not changed.
                    ed.putInt("num", this.recentAddresses.size() + 1);
                    ed.putString("0", addr);
                    int index = 1;
                    for (String item : this.recentAddresses) {
                        ed.putString(String.valueOf(index), item);
                        index++;
                    }
                    ed.commit();
                }

            }
        }
    }

    ///// File operations

    // save CSV file to external storage
    private String writeCsvFile(CharSequence fileName, String csv, boolean saveToTmp, String encoding) {
        // Writes csv to fileName + ".csv" on external storage and returns the file's absolute
        // path, or null on any failure. A toast reports each outcome.
        File f;
        String tripFileName = null;

        boolean externalStorageAvailable = false;
        boolean externalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        // Only a mounted state allows writing; read-only media leads to the non-writable toast,
        // and any other state to the not-available toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            externalStorageAvailable = externalStorageWriteable = false;
        }

        Resources r = context.getResources();
        if (externalStorageAvailable) {
            if (externalStorageWriteable) {
                File basePath = Environment.getExternalStorageDirectory();

                File path;
                // Send files go to the tmp subfolder and saved files to the main folder shown by
                // showSaveDialog.
                if (saveToTmp) {
                    path = new File(basePath.getAbsolutePath() + "/valnozo/meters/tmp/");
                } else {
                    path = new File(basePath.getAbsolutePath() + "/valnozo/meters/");
                }
                // The result of mkdirs is not checked; if the folder is still missing, opening the
                // stream fails and the create-error toast is shown.
                path.mkdirs();

                f = new File(path, fileName + ".csv");
                try (FileOutputStream out = new FileOutputStream(
                            f)) {

                    // With "UTF-16", Java's encoder puts a byte-order mark first; with a null
                    // encoding the platform default charset is used.
                    if (null != encoding)
                        out.write(csv.getBytes(encoding));
                    else
                        out.write(csv.getBytes());
                    out.close();
                    // The path is set only after a successful write, so a failed write keeps the
                    // null return.
                    tripFileName = f.getAbsolutePath();
                    Toast.makeText(context, r.getString(ResourceIds.csv_file_ok), Toast.LENGTH_SHORT).show();
                } catch (FileNotFoundException e) {
                    Toast.makeText(context, r.getString(ResourceIds.csv_file_create_error), Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(context, r.getString(ResourceIds.csv_file_write_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, r.getString(ResourceIds.csv_file_nonwritable_storage), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, r.getString(ResourceIds.csv_file_storage_not_avail), Toast.LENGTH_SHORT).show();
        }
        return tripFileName;
    }

    /*
     * Build trip file name based on trip attributes
     */
    public String buildFileName(TripStatus trip) {
        // Replaces spaces in the trip name with hyphens, then appends the date fields. Idle trips
        // get year, month and day, where month is Calendar.MONTH plus 1 because that field counts
        // from 0. Started and finished trips put one extra number before the year.
        Calendar now = Calendar.getInstance();
        String tripName;
        if (trip.getReset() == TripStatus.statusStarted) {
            tripName = trip.getName().replace(" ", "-") + "-" + (1 + now.get(Calendar.WEEK_OF_YEAR)) + "-" + now.get(Calendar.YEAR) + "-" + (1 + now.get(Calendar.MONTH)) + "-" + now.get(Calendar.DAY_OF_MONTH);
        } else if (trip.getReset() == TripStatus.statusFinished) {
            tripName = trip.getName().replace(" ", "-") + "-" + (1 + now.get(Calendar.MONTH)) + "-" + now.get(Calendar.YEAR) + "-" + (1 + now.get(Calendar.MONTH)) + "-" + now.get(Calendar.DAY_OF_MONTH);
        } else {
            tripName = trip.getName().replace(" ", "-") + "-" + now.get(Calendar.YEAR) + "-" + (1 + now.get(Calendar.MONTH)) + "-" + now.get(Calendar.DAY_OF_MONTH);
        }

        return tripName;
    }
}
