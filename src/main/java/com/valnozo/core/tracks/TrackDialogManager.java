/*
 * Builds and shows the trip dialogs: a trip menu, save or save-and-reset, send by email, rename,
 * set distance and correct altitude. Each public show method stores its target (trip, altimeter,
 * location, listener) in fields and then shows the dialog. The matching button listener reads the
 * dialog's views, acts on that stored target and clears it. So a show call must come before its
 * button fires, and only one such dialog can work at a time. Unit coefficients and the
 * send-address history cache are also fields, shared between the show methods and the listeners.
 */
package com.valnozo.core.tracks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.View.OnTouchListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.PermissionsChecker;
import com.valnozo.core.R;
import com.valnozo.core.board.AddAdapter;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tools.AltimeterTool;
import com.valnozo.lib.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrackDialogManager implements DialogInterface.OnClickListener {
	
	private static final String TAG = "TrackDialogManager";
	
	Context mContext = null;
	/**
	 * Stays null with the one-argument constructor; trip-menu selections in onClick then do
	 * nothing.
	 */
	TrackDialogReceiver mReceiver = null;
	
	/**
	 * Created on first use by getSaveResetDialog and replaced on every getTripDialog call.
	 */
	private AddAdapter mTripAdapter = null;

	// for rename operation handling
	OnDialogEventListener mListener = null;

	public TrackDialogManager(Context context) {
		mContext = context;
	}
	
	public TrackDialogManager(Context context, TrackDialogReceiver receiver) {
		mContext = context;
		mReceiver = receiver;
	}	
	
	/**
	 * Positive button of the save dialog: writes the CSV through saveTrack, then drops the trip
	 * reference so a later dialog cannot act on it.
	 */
	private OnClickListener onSaveTrackListener = new OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			saveTrack(dialog);
			
			mCurrentTrip = null;
			dialog.dismiss();
		}
	};

	/**
	 * Neutral button, added only when reset is enabled. It resets the trip after saveTrack
	 * returns, whether or not the file write succeeded, because saveTrack reports no result.
	 */
	private OnClickListener onSaveResetTrackListener = new OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			saveTrack(dialog);
			if (mCurrentTrip != null)
				mCurrentTrip.reset();
			
			mCurrentTrip = null;
			dialog.dismiss();
		}
	};

	/**
	 * Notifies the rename listener exactly once, then clears it so a later rename dialog does not
	 * call a stale listener.
	 */
	private OnClickListener onRenameTrackListener = new OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			rename(dialog);
			
			if(mListener != null) {
				mListener.onDialogClosed();
				mListener = null;
			}
			
			mCurrentTrip = null;
			dialog.dismiss();
		}
	};

	/**
	 * Relies on distanceCoeff and strDistanceUnits as set by the setTripDistance call that opened
	 * this dialog.
	 */
	private OnClickListener onSetTrackListener = new OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			setDistance(dialog);
			mCurrentTrip = null;
			dialog.dismiss();
		}
	};

	/**
	 * Set together with mAltCorrectionLoc by setRealAltitude; a correction point is added only
	 * when both are present.
	 */
	private AltimeterTool mAltimeter = null;
	private OnClickListener onSetAltitudeListener = new OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			AlertDialog currdialog = (AlertDialog) dialog;
			TextView value_text = (TextView) currdialog.findViewById(R.id.tripValue);
			if(mAltimeter != null && mAltCorrectionLoc != null) {
				try {
					// get the altitude
					long alt = Long.parseLong(value_text.getText().toString());
		 		
					// The typed value is in display units, so dividing by altCoeff gives meters.
					// For example, 1000 ft / 3.281 = 304.8, which rounds to 305. Input that is not
					// a whole number is ignored.
					mAltimeter.addCorrectionPoint(mAltCorrectionLoc, Math.round(alt / altCoeff));
				} catch (NumberFormatException e) {
				}
			}
			
			// Cleared on every button press so the next altitude dialog starts without an old
			// altimeter or location.
			mAltimeter = null;
			mAltCorrectionLoc = null;
 					}
	};

	/**
	 * Multiplier from meters to the displayed elevation unit: 1.0 for meters or 3.281 for feet,
	 * chosen in setRealAltitude.
	 */
	private double altCoeff = 1.0;
	private String strElevationUnits = "m";
	/**
	 * Shared by both send dialogs. It stores the checkbox choices and the address, builds the CSV,
	 * saves it to a file, and starts an ACTION_SEND email intent with the file attached, or with
	 * the CSV as the body if the save failed.
	 */
	private OnClickListener onSendTrackListener = new OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			
			AlertDialog currdialog = (AlertDialog) dialog;

			AutoCompleteTextView atv = (AutoCompleteTextView) currdialog.findViewById(R.id.address);
			
			// proceed only if the address field exists
			if(atv != null && mCurrentTrip != null) {
				// then send or store the trip
									
				CheckBox add_header_button = (CheckBox) currdialog.findViewById(R.id.checkBoxAddHeader);
				// The checkbox views are dereferenced without a null check, so every send layout
				// must contain both checkbox ids.
				boolean add_header = add_header_button.isChecked();

				CheckBox local_save_gpx_button = (CheckBox) currdialog.findViewById(R.id.addSpeedGpx);
				boolean addSpeedRecord2Gpx = local_save_gpx_button.isChecked(); 

				// put the current checkbox states into shared prefs
	 			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
	 			// Stores the checkbox choices before sending, so sendTrip restores them next time
	 			// even if no mail app handles the intent.
	 			if (prefs != null) {
	 				Editor editor = prefs.edit();
	 				editor.putBoolean("PREF_ADD_HEADER_2CSV", add_header);
	 				editor.putBoolean("PREF_SAVE_CSV_LOCALLY", addSpeedRecord2Gpx);
	 							editor.commit();
	 				}				
				
				// The address is trimmed and lowercased before the history lookup, so differently
				// cased entries of one address count as duplicates.
				String address = atv.getText().toString().trim().toLowerCase();
				// save the address into the list
			 	saveStringsInPref(mContext, "send_adr_list", address);
				
				String[] mailto = { address };

				String subject = "";
				TextView subjText = (TextView) currdialog.findViewById(R.id.subjectText);
				if(subjText != null)
					subject = subjText.getText().toString();
							
				// The CSV content depends on whether the pro pattern is matched and whether the
				// header box is checked.
				String csv_text = mCurrentTrip.toCsv(mContext, mContext.getResources(), 
						Utils.isPro(mContext, Utils.speedoProPattern), add_header);
				
				// generate file name for saving track
				String file_name = getDefFileName(mCurrentTrip);
				String file_path = null;

				String mime_type = "text/plain";
				String csv_mime_type = "text/csv";
								
				String encoding = null;
				// Non-ASCII text forces UTF-16 for both the file bytes and the declared charset,
				// so the attachment and its MIME type agree.
				if (!Utils.isPureAscii(csv_text)) {
					encoding = "UTF-16";
					mime_type = "text/plain; charset=UTF-16";
					csv_mime_type = "text/csv; charset=UTF-16";
				}
				
				// Checked box (stored as PREF_SAVE_CSV_LOCALLY) writes to valnozo/meters/;
				// unchecked writes to valnozo/meters/tmp/.
				boolean local_save = !addSpeedRecord2Gpx;
								
				// save the file, into the temporary folder unless it should be kept locally
				file_path = saveTrackFile(file_name, csv_text, local_save, encoding);
 				
	 			// The intent first gets the plain-text type only so that queryIntentActivities
	 			// below returns apps that accept plain text.
	 			Intent mail = new Intent(android.content.Intent.ACTION_SEND);
	 			// first we try to set plain text type							
				mail.setType(mime_type);
				
				// then we try to find "resolving activity" for plain text intent 
				ResolveInfo resolveInfo = null;
				List<ResolveInfo> resolveInfoList = mContext.getPackageManager().queryIntentActivities(mail, 0);
				// Every matching app overwrites the previous match, so the last Gmail-like
				// activity in the list is the one chosen.
				for(ResolveInfo currInfo : resolveInfoList) {
					if(currInfo.activityInfo.packageName.endsWith(".gm") 
								|| currInfo.activityInfo.name.toLowerCase().contains("gmail")) {
						resolveInfo = currInfo;
					}
				}
				
				// in case of gmail we will use it
				if (resolveInfo != null) {
					// Pinning the class name sends the intent straight to that activity instead of
					// showing a chooser.
					mail.setClassName(resolveInfo.activityInfo.packageName,
							resolveInfo.activityInfo.name);
				}

				// file_path is non-null only if saveTrackFile wrote the file, so a failed write
				// leaves the mail without an attachment.
				if (file_path != null) {
					mail.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file_path));
				}
				
				mail.putExtra(Intent.EXTRA_EMAIL, mailto);
				mail.putExtra(Intent.EXTRA_SUBJECT, subject);
				// With an attachment, the body carries only the subject; otherwise the whole CSV
				// text goes into the body.
				if(file_path != null) {
					// send the file as attachment
					mail.setType(csv_mime_type);
					mail.putExtra(Intent.EXTRA_TEXT, subject);
				} else {
					// as plain text 
					mail.setType(mime_type);
					mail.putExtra(Intent.EXTRA_TEXT, csv_text);
				}
				
				mContext.startActivity(mail);
			}
			
			mCurrentTrip = null;
			// Dropping the cache makes the next sendTrip reload the history from preferences,
			// which then includes the address just saved.
			lastSendAddresses = null;
			
			dialog.dismiss();
		}
	};
	
	/**
	 * In-memory copy of the send-address history, newest first; loaded lazily and reset after each
	 * send.
	 */
	List<String> lastSendAddresses = null;
	/**
	 * Reads a list stored as a "num" count plus string keys "0" to num-1. For example, num=2 reads
	 * keys "0" and "1". Empty values are skipped, and missing preferences give an empty list.
	 */
	private List<String> getStringsFromPref(Context context, String pref_name) {
		List<String> addresses = new ArrayList<String>();
		
		SharedPreferences prefs = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
		if(prefs != null) {
			int num = prefs.getInt("num", 0);
			if(num > 0) {
				for (int i=0; i<num; i++) {
					String element = prefs.getString(String.valueOf(i), "");
					if(element.length() > 0) addresses.add(element);
				}				
			}
		}
		return addresses;
	}
	
	/**
	 * Adds address to the front of the history unless an equal entry is already present. The cache
	 * itself is not changed, and it is always loaded from "send_adr_list".
	 */
	private void saveStringsInPref(Context context, String pref_name, String address) {
		if(lastSendAddresses == null) 
			lastSendAddresses = getStringsFromPref(context, "send_adr_list");
		
		boolean addressIntoPref = true;
		if(lastSendAddresses != null) {
			for(String element : lastSendAddresses) {
				if(element.equals(address)) {
					addressIntoPref = false;
					break;
				}
			}
			
			if(addressIntoPref == true) {
				SharedPreferences prefs = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
				if (prefs != null) {
					Editor editor = prefs.edit();
					
					// Rewrites the whole list shifted by one. With cached [a, b] and new c, it
					// writes num=3, "0"=c, "1"=a, "2"=b. An empty address is written but skipped
					// when read back.
					editor.putInt("num", lastSendAddresses.size() + 1);
					editor.putString(String.valueOf(0), address);
					
					int i = 1;
					for(String element : lastSendAddresses) {
						editor.putString(String.valueOf(i), element);
						i++;
					}
					
					editor.commit();				
				}
			}
		}
		

		
	}
	
	/**
	 * Writes fileText to fileName + ".csv" on external storage. asTmpFile chooses the tmp
	 * subfolder. It returns the absolute path on success, or null after showing a toast that
	 * explains the failure.
	 */
	private String saveTrackFile(CharSequence fileName, String fileText, boolean asTmpFile, String encoding) {
		String res_path = null;
		String state = Environment.getExternalStorageState();
		boolean exStorAvailable = false;
		boolean exStorWriteable = false;

		// Only MEDIA_MOUNTED allows writing; a read-only mount still gets its own toast message.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			exStorAvailable = exStorWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			exStorAvailable = true;
			exStorWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			exStorAvailable = exStorWriteable = false;
		}

		Resources r = mContext.getResources();

		if (exStorAvailable) {
			if (exStorWriteable) {
				File root = Environment.getExternalStorageDirectory();

				File dir = null;
				if(asTmpFile)
					dir = new File(root.getAbsolutePath() + "/valnozo/meters/tmp/");
				else
					dir = new File(root.getAbsolutePath() + "/valnozo/meters/");

				dir.mkdirs();
				// An existing file with the same name is overwritten.
				File file = new File(dir, fileName + ".csv");

				try {
					FileOutputStream f = new FileOutputStream(file);
					// The finally block closes the stream even when write throws; that IOException
					// then reaches the outer catch.
					try {
						if (encoding != null)
							f.write(fileText.getBytes(encoding));
						else
							f.write(fileText.getBytes());
					} finally {
						f.close();
					}

					// The path is set only after the stream is closed, so a non-null result means
					// the whole text was written.
					res_path = file.getAbsolutePath();
					Toast.makeText(mContext, r.getString(R.string.csv_file_ok), Toast.LENGTH_SHORT)
							.show();
				} catch (FileNotFoundException e) {
					Toast.makeText(mContext, r.getString(R.string.csv_file_create_error),
							Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					Toast.makeText(mContext, r.getString(R.string.csv_file_write_error),
							Toast.LENGTH_SHORT).show();
				}
			} else
				Toast.makeText(mContext, r.getString(R.string.csv_file_nonwritable_storage),
						Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, r.getString(R.string.csv_file_storage_not_avail), Toast.LENGTH_SHORT)
					.show();
		}
		
		return res_path;
	}
	
	/**
	 * Builds a default file name from the trip name, with spaces replaced by hyphens, and today's
	 * date fields joined by hyphens. Calendar.MONTH is zero-based, hence the +1.
	 */
	public String getDefFileName(TripStatus trip) {
		Calendar c = Calendar.getInstance();			
		
		String str = null;
		// The started and finished states put an extra calendar field before the year; every other
		// state uses the plain year-month-day ending.
		if (trip.getReset() == TripStatus.statusStarted)
			str = trip.getName().replace(" ", "-") + "-"
					+ (c.get(Calendar.WEEK_OF_YEAR) + 1) + "-" + c.get(Calendar.YEAR) + "-"
					+ (c.get(Calendar.MONTH) + 1) + "-"
					+ c.get(Calendar.DAY_OF_MONTH);
		else if (trip.getReset() == TripStatus.statusFinished)
			str = trip.getName().replace(" ", "-") + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR)
					+ "-" + (c.get(Calendar.MONTH) + 1) + "-"
					+ c.get(Calendar.DAY_OF_MONTH);
		else
			str = trip.getName().replace(" ", "-") + "-" + c.get(Calendar.YEAR) + "-"
					+ (c.get(Calendar.MONTH) + 1) + "-"
					+ c.get(Calendar.DAY_OF_MONTH);

		return str;
	}
	
	/**
	 * The rename button acts on the trip stored by renameTrip; cancel only clears that trip and
	 * leaves mListener set.
	 */
	public Dialog getRenameDialog(Context context) {
		Resources r = context.getResources();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.rename_dialog, null);

		builder.setTitle(r.getString(R.string.dialog_rename_trip_title));

		builder.setPositiveButton(R.string.dialog_rename, onRenameTrackListener);

		builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				mCurrentTrip = null;

				dialog.dismiss();
			}
		});

		builder.setView(textEntryView);

		return builder.create();
	}		

	/**
	 * The neutral save-and-reset button is added only when enableReset is true.
	 */
	public Dialog getSaveResetDialog(Context context, boolean enableReset) {
		if (mTripAdapter == null) {
			mTripAdapter = new AddAdapter(context, 3);
		}

		Resources r = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.save_trip_dialog, null);
		
		builder.setTitle(r.getString(R.string.trip_menu_title));
		builder.setPositiveButton(R.string.dialog_save, onSaveTrackListener);
		builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		if(enableReset)
			builder.setNeutralButton(R.string.dialog_save_reset, onSaveResetTrackListener);
		builder.setView(textEntryView);
		
		return builder.create();
	}
	
	/**
	 * Uses send_trip_dialog; getSendTrackDialog differs only in layout and title and shares
	 * onSendTrackListener, so both layouts need the address, subject and checkbox ids.
	 */
	public Dialog getSendDialog(Context context) {
		Resources r = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.send_trip_dialog, null);

		builder.setTitle(r.getString(R.string.dialog_send_trip_title));
		builder.setPositiveButton(R.string.dialog_send, onSendTrackListener);
		builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.setView(textEntryView);
		
		return builder.create();
	}
	
	public Dialog getSendTrackDialog(Context context) {
		Resources r = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.send_track_dialog, null);

		builder.setTitle(r.getString(R.string.dialog_send_track_title));
		builder.setPositiveButton(R.string.dialog_send, onSendTrackListener);
		builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.setView(textEntryView);
		
		return builder.create();
	}	
	
	/**
	 * The caller supplies the positive-button listener, so one layout serves both distance and
	 * altitude entry; cancel clears mCurrentTrip.
	 */
	public Dialog getSetDialog(Context context, OnClickListener listener) {
		Resources r = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.set_trip_dialog, null);

		builder.setTitle(r.getString(R.string.dialog_set_trip_title));
		builder.setPositiveButton(R.string.dialog_set, listener);
		builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mCurrentTrip = null;
				dialog.dismiss();
			}
		});
		builder.setView(textEntryView);

		return builder.create();
	}	
	
	/**
	 * Builds a fresh menu adapter on each call with the given capability flags; item clicks arrive
	 * in onClick below with the list position.
	 */
	public Dialog getTripDialog(boolean canReset, boolean canOpen, boolean canSend, boolean canSet, boolean canRename) {
		mTripAdapter = new AddAdapter(mContext, 3);
		
		mTripAdapter.meterCanReset(canReset);
		mTripAdapter.meterCanOpen(canOpen);
		mTripAdapter.meterCanSend(canSend);
		mTripAdapter.meterCanSet(canSet);
		mTripAdapter.meterCanRename(canRename);
		
		Resources r = mContext.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(r.getString(R.string.trip_menu_title));
		
		// Passing this as the adapter's click listener routes item selections to onClick.
		builder.setAdapter(mTripAdapter, this);
		
		return builder.create();
 	}

	/**
	 * Maps menu positions to receiver callbacks: 0 save-reset, 1 reset, 2 open, 3 send, 4 set, 5
	 * rename, 6 dismiss. These positions must match the item order in AddAdapter.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		mContext.getResources();
		
		// positions of the trip menu items
		switch (which) {
		case 0:
			if(mReceiver != null) mReceiver.onSaveReset();
			break;
		case 1: 
			if(mReceiver != null) mReceiver.onReset();
			break;
		case 2:
			if(mReceiver != null) mReceiver.onOpen();
			break;
		case 3:
			if(mReceiver != null) mReceiver.onSend();
			break;
		case 4:
			if(mReceiver != null) mReceiver.onSet();
			break;
		case 5:
			if(mReceiver != null) mReceiver.onRename();
			break;
		case 6:
			dialog.dismiss();
			break;
		}
	}
	
	/**
	 * Trip targeted by the open dialog; set by the show methods and cleared by the button
	 * listeners.
	 */
	TripStatus mCurrentTrip = null;
	
	/**
	 * Multiplier from stored distance to display units. It keeps its last value, so setDistance
	 * uses whatever the latest setTripDistance chose.
	 */
	private double distanceCoeff = 0.001;
	private String strDistanceUnits = "km";
	
	/**
	 * Chooses the distance unit from preferences, opens the set dialog, and shows the current
	 * distance as a hint. It always returns true.
	 */
	public boolean setTripDistance(TripStatus trip, Context context) {

		// prepare variables for km/miles conversion
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if (prefs != null) {
			// The default "1" means miles; codes other than 1, 2 and 3 fall back to km.
			int units = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1"));
     		Resources r = context.getResources();
     		
			switch (units) {
			case 1:
				strDistanceUnits = r.getString(R.string.dist_units_miles_f);
				distanceCoeff = 0.000621; // miles
				break;
			case 2:
				strDistanceUnits = r.getString(R.string.dist_units_miles_y);
				distanceCoeff = 0.000621; // miles
				break;
			case 3:
				strDistanceUnits = r.getString(R.string.dist_units_naval);
				distanceCoeff = 0.00054; // naval miles
				break;
			default: // km goes by default
				strDistanceUnits = r.getString(R.string.dist_units_km);
				distanceCoeff = 0.001; // km
			}			
		}
		
		Dialog dialog = getSetDialog(context, onSetTrackListener);
		if (dialog != null) {
			// The trip is stored before show() so the set button always has a target.
			mCurrentTrip = trip;
			
			dialog.show();
			
			TextView value_text = (TextView) dialog.findViewById(R.id.tripValue);
			if(value_text != null) {
				// The hint shows the converted current value. For example, a total of 5000 with
				// the km coefficient 0.001 gives "5.0".
				String str_value  = Double.toString(trip.getTotalDistance()*distanceCoeff);
	 			value_text.setHint(str_value);
			}
			
			TextView caption_text = (TextView) dialog.findViewById(R.id.textDistUnits);
			if(caption_text != null) caption_text.setText(strDistanceUnits);

		}
		
		return true;
	}

	/**
	 * Like setTripDistance but for elevation. Unit codes 1 and 2 select feet and anything else
	 * selects meters. The altimeter's altitude is shown as a hint, and the location is kept for
	 * the correction point.
	 */
	public boolean setRealAltitude(AltimeterTool altimeter, Location loc, Context context) {
		// prepare variables for meters/feet conversion
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if (prefs != null) {
			int units = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1"));
     		Resources r = context.getResources();
     		
			switch (units) {
			case 1:
			case 2:
				strElevationUnits = r.getString(R.string.elevation_units_feet);
				altCoeff = 3.281; // feet
				break;
			default: // meters are default
				strElevationUnits = r.getString(R.string.elevation_units_meters);
				altCoeff = 1.0; // meters
			}			
		}

		Dialog dialog = getSetDialog(context, onSetAltitudeListener);
		// The location is stored even when no dialog is created; the altimeter is stored only when
		// one is.
		mAltCorrectionLoc = loc;
		if (dialog != null) {
			mAltimeter = altimeter;
			dialog.show();
			
			TextView value_text = (TextView) dialog.findViewById(R.id.tripValue);
			if(value_text != null) {
	 			// calculate the current altitude for displaying in the pop-up
	 			int int_alt = (int)(altimeter.getAltitude() * altCoeff);
				// The hint truncates toward zero. For example, 100.9 m shown in feet is 100.9 ×
				// 3.281 = 331.05, which displays as 331.
				value_text.setHint(String.valueOf(int_alt));
			}
			
			TextView caption_text = (TextView) dialog.findViewById(R.id.textDistUnits);
			if(caption_text != null) caption_text.setText(strElevationUnits);
		}
		
		return true;
	}
	
	/**
	 * Asks for storage permission, then shows the save dialog prefilled with the folder label, a
	 * default file name and the last header choice. It always returns true.
	 */
	public boolean saveTrip(TripStatus trip, String title, Activity activity) {
		
		// test and ask for file access permission
		PermissionsChecker.showStorageRationale(activity);	
		
		// Save-and-reset is offered only for an idle trip.
		boolean active_reset = (trip.getReset() == TripStatus.statusIdle);
		Dialog dialog = getSaveResetDialog(activity, active_reset);
		if (dialog != null) {
			mCurrentTrip = trip;
			
			dialog.setTitle(title);
			dialog.show();

			TextView dirText = (TextView) dialog.findViewById(R.id.filePath);
			// The label is display text only; saveTrackFile builds the real path from the external
			// storage root.
			if(dirText != null) dirText.setText("sd/valnozo/meters/");
 			
 			Calendar c = Calendar.getInstance();			
			TextView fileText = (TextView) dialog.findViewById(R.id.fileName);
			if(fileText != null)
				fileText.setText(getDefFileName(trip));
       		
			boolean add_header = false;
			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
			if (prefs != null) {
				// The header defaults to on when no choice has been stored yet.
				add_header = prefs.getBoolean("PREF_ADD_HEADER_2CSV", true);
			}
			CheckBox add_header_button = (CheckBox) dialog.findViewById(R.id.checkBoxAddHeader);
			add_header_button.setChecked(add_header);

		}
		
		return true;
	}
	
	/**
	 * Shows the send dialog with address autocompletion from the history, a default subject, and
	 * both checkboxes restored from preferences. The default for each is true.
	 */
	public boolean sendTrip(TripStatus trip, Context context) {
		Dialog dialog = getSendDialog(context);
		if (dialog != null) {

			// The cache is loaded before the adapter is built, so the adapter shows the stored
			// history.
			if(lastSendAddresses == null) 
				lastSendAddresses = getStringsFromPref(context, "send_adr_list");
			
			mCurrentTrip = trip;
			
			dialog.show();
			
			final AutoCompleteTextView atv = (AutoCompleteTextView) dialog.findViewById(R.id.address);
			ArrayAdapter<String> addr_adapter = new ArrayAdapter<String>(context, R.layout.address_list_item, lastSendAddresses);
			atv.setAdapter(addr_adapter);		
			
			// Touches on the right compound drawable open the full address drop-down. inDrawable
			// keeps this listener consuming the rest of the gesture so the text field does not
			// react to it.
			atv.setOnTouchListener(new OnTouchListener() {
				boolean inDrawable = false;
				 
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					AutoCompleteTextView et = (AutoCompleteTextView)v;
			
					Drawable[] drawables = et.getCompoundDrawables();
					int type = event.getAction();
					if(type == MotionEvent.ACTION_DOWN) {   					
						int x = (int)event.getX();
						int y = (int)event.getY();
						
						if (drawables[2] != null) {
			        		// copyBounds is positioned to the right edge and centered vertically.
			        		// For example, a 48x48 drawable in a 400x60 field gives
			        		// (352,6)-(400,54), which grows to (342,-4)-(410,64) after the
			        		// 10-pixel outset.
			        		Rect bounds = drawables[2].copyBounds();
			        		// move to the right drawable and extend beyond its bounds to have more room for touch event
			                bounds.offset(et.getWidth() - bounds.width(), et.getHeight()/2 - bounds.height()/2);
			                bounds.inset(-10, -10);
				            if(bounds.contains(x, y)) {
				            	inDrawable = true;
				            	et.showDropDown();
				            	return true;
				            }
						}
					}
							     		
					// The gesture ends on ACTION_UP; the flag is cleared so later touches pass
					// through again.
					if(type == MotionEvent.ACTION_UP && inDrawable) {
						inDrawable = false;
						return true;
					}					
					
					// consume all the events until the touch on the drawable is finished
					if(inDrawable) return true;
					
					return false;
				}
			});

			// The subject field gets the same default name as the file.
			EditText subjText = (EditText) dialog.findViewById(R.id.subjectText);
			subjText.setText(getDefFileName(trip));
       		
			boolean add_header = false;
			boolean local_save = false;
			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
			if (prefs != null) {
				add_header = prefs.getBoolean("PREF_ADD_HEADER_2CSV", true);
				local_save = prefs.getBoolean("PREF_SAVE_CSV_LOCALLY", true);
			}
			CheckBox add_header_button = (CheckBox) dialog.findViewById(R.id.checkBoxAddHeader);
			add_header_button.setChecked(add_header);
			CheckBox addSpeedRecord2Gpx = (CheckBox) dialog.findViewById(R.id.addSpeedGpx);
			addSpeedRecord2Gpx.setChecked(local_save);
		}
		
		return true;
	}
	
	/**
	 * Stores the listener and trip for the rename button and shows the current title as the name
	 * hint. It always returns true.
	 */
	public boolean renameTrip(TripStatus trip, String title, Context context, OnDialogEventListener listener) {
		Dialog dialog = getRenameDialog(context);
		if (dialog != null) {
			mListener = listener;
			mCurrentTrip = trip;
			
			dialog.show();
			TextView value_text = (TextView) dialog.findViewById(R.id.tripName);
			if(value_text != null)
				value_text.setHint(title);
		}
		
		return true;
	}	
	
    /**
     * Sets the trip's new name exactly as typed, even if empty, and persists it only when the trip
     * has a preference key.
     */
    public void rename(DialogInterface dialog) {
		
		AlertDialog currdialog = (AlertDialog) dialog;
		TextView text = (TextView) currdialog.findViewById(R.id.tripName);
		if (text != null && mCurrentTrip != null) {
			String newName = text.getText().toString();
			
			mCurrentTrip.setName(newName);
			
			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
			String key = mCurrentTrip.getKey();
			if (prefs != null && key != null)
				mCurrentTrip.saveToPreferences(prefs, key, true);
			
			Resources r = mContext.getResources();
			Toast.makeText(mContext,
					  r.getString(R.string.toast_trip_renamed) + " " + newName, Toast.LENGTH_SHORT).show();

		}		

    }	
    
	/**
	 * Saves always go to valnozo/meters/, never to the tmp folder. The header choice is stored
	 * even if the write fails.
	 */
	public void saveTrack(DialogInterface dialog) {
		
		// The file name comes from the text field as typed; saveTrackFile appends ".csv".
		AlertDialog currdialog = (AlertDialog) dialog;
		
		TextView fileText = (TextView) currdialog.findViewById(R.id.fileName);
		if(fileText != null && mCurrentTrip != null) {
			CharSequence fileName = fileText.getText();
			
			CheckBox add_header_button = (CheckBox) currdialog.findViewById(R.id.checkBoxAddHeader);
			boolean add_header = add_header_button.isChecked();
			
			String csv_text = mCurrentTrip.toCsv(mContext, mContext.getResources(), 
					Utils.isPro(mContext, Utils.speedoProPattern), add_header);
			
			// detect the need to encode
			String encoding = null;
			if (!Utils.isPureAscii(csv_text)) encoding = "UTF-16";
			
			// do save
			saveTrackFile(fileName, csv_text, false, encoding);
			
			// finally, put the current state of the header checkbox into shared prefs
 			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
 			if (prefs != null) {
 				Editor editor = prefs.edit();
 				editor.putBoolean("PREF_ADD_HEADER_2CSV", add_header);
 				editor.commit();
 			}				
			
		}		
		
	}	
	
    /**
     * Parses the typed whole number in display units and converts it back by dividing by
     * distanceCoeff. For example, 3 miles / 0.000621 ≈ 4830.9. The trip is then persisted and
     * confirmed by a toast.
     */
    public void setDistance(DialogInterface dialog) {
		
		AlertDialog currdialog = (AlertDialog) dialog;
		TextView text = (TextView) currdialog.findViewById(R.id.tripValue);
		if (text != null && mCurrentTrip != null) {
			try {
				String str_value = text.getText().toString();
				// Long.parseLong rejects decimals such as "3.5"; the catch below then drops the
				// input silently, without saving or a toast.
				long km = Long.parseLong(str_value);
				
				mCurrentTrip.setTotalDistance((double)km / distanceCoeff );

				SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
				String key = mCurrentTrip.getKey();
				if (prefs != null && key != null)
					mCurrentTrip.saveToPreferences(prefs, key, true);
				
				Resources r = mContext.getResources();
				Toast.makeText(mContext,
						  r.getString(R.string.toast_trip_resetted) + " " + str_value
						  + " " + strDistanceUnits, Toast.LENGTH_SHORT).show();

			} catch (java.lang.NumberFormatException e) {
			}
		}
		

    }	
 
	/**
	 * Position for the altitude correction point; set by setRealAltitude and cleared by the
	 * altitude button.
	 */
	private Location		mAltCorrectionLoc = null;
	
    /**
     * Callback for the rename dialog, invoked after the rename button has applied the new name.
     */
    public interface OnDialogEventListener {
    	public void onDialogClosed();
    }
    
}
