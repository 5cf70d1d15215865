/*
 * Runs a queue of permission requests for one activity, one request at a time. Requests added with
 * addRequest are filtered into requestQueue by refreshPermissions. processQueue drops granted
 * heads and asks for the first ungranted one: usage stats and overlays through an in-app dialog
 * that opens a settings screen, location through a rationale dialog, anything else through the
 * system prompt. requestInProgress holds the queue until onPermissionsResult, onActivityResult or
 * a dialog button advances it with requestNext, and an empty queue runs the listener's
 * onPermissionsReady. Never-ask choices are kept in default shared preferences and reread by
 * loadSettings.
 */
package com.valnozo.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PermissionsChecker {
	/**
	 * Read from PREF_FULL_SCREEN in loadSettings; it sets FLAG_FULLSCREEN on both the activity
	 * window and the rationale dialogs.
	 */
	protected boolean fullScreen = true;
	
	// some permissions need to be treated the other way (using appops instead of normal permissions) 
	// and are requested in settings intents...
	private boolean checkUsageStats = true;
	/**
	 * When false, overlay requests are left out by refreshPermissions and isPermissionGranted
	 * falls back to the package manager check; this class never sets it to false.
	 */
	private boolean checkOverlays = true;
	/**
	 * Notified once the queue empties; while it is null, nothing is notified.
	 */
	private PermissionCallback listener = null;
	/**
	 * Every request ever added, in order. refreshPermissions reads it but never removes from it,
	 * so each refresh re-evaluates all of them, duplicates included.
	 */
	private final ArrayList<PermissionRequest> pendingRequests = new ArrayList<PermissionRequest>();
	
	private final Activity activity;
	
	/**
	 * Pairs a permission name with the text shown when the system says a rationale is due.
	 */
	private class PermissionRequest {
		public final String permission;
		public final String rationale;
		
		public PermissionRequest(final String permission, final String rationale) {
			this.permission = permission;
			this.rationale = rationale;
		}
	};
	
	/**
	 * Working queue rebuilt by refreshPermissions. Index 0 is the request being asked for;
	 * requestNext removes it, or processQueue removes it once granted.
	 */
	private final ArrayList<PermissionRequest> requestQueue = new ArrayList<PermissionRequest>(); 
	
	/**
	 * Set by requestPermission and cleared when a result or a dialog button arrives. While it is
	 * set, processQueue returns at once, so only one prompt is open.
	 */
	private boolean requestInProgress = false;
	
	/**
	 * Loaded from PREF_NEVER_ASK_OVERLAYS and PREF_NEVER_ASK_STATS; when true, refreshPermissions
	 * keeps that request out of the queue.
	 */
	private boolean overlaysNeverAsk = false;
	private boolean usageNeverAsk = false;
	
	/**
	 * Settings load at once, so the window's fullscreen flag is applied during construction.
	 */
	public PermissionsChecker(final Activity activity) {
		this.activity = activity;
		loadSettings();
	}

	/**
	 * Compares lengths first, then characters from the last to the first; two empty strings are
	 * equal, and a null argument throws NullPointerException.
	 */
	private static boolean stringsEqual(String a, String b) {
		final int aLen = a.length();
		final int bLen = b.length();
		if (aLen != bLen) { return false; }
		if (aLen == 0) { return true; }

		for (int i = aLen - 1; i >= 0; --i) {
			if (a.charAt(i) != b.charAt(i)) { return false; }
		}
		return true;
	}
	
	public void setListener(PermissionCallback callback) {
		this.listener = callback;
	}
	
	/**
	 * Rebuilds requestQueue from scratch and starts processing. Usage stats and overlay requests
	 * are queued without a grant check, since processQueue runs their probes; other permissions
	 * are queued only when ContextCompat reports them missing. Example: pending [CAMERA granted,
	 * SYSTEM_ALERT_WINDOW, ACCESS_FINE_LOCATION missing] with overlaysNeverAsk false queues the
	 * last two.
	 */
	public void refreshPermissions() {
		requestQueue.clear();
		
		activity.getResources();
		
		int n = pendingRequests.size();
		for (int i=0; i<n; i++) {
			PermissionRequest request = pendingRequests.get(i);
			if (stringsEqual(request.permission, Manifest.permission.PACKAGE_USAGE_STATS)) {
				if (checkUsageStats && !usageNeverAsk) {
					requestQueue.add(request);
				}
			} else if (stringsEqual(request.permission, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
				if (checkOverlays && !overlaysNeverAsk) {
					requestQueue.add(request);
				}
			}
			
			else if (ContextCompat.checkSelfPermission(activity, request.permission) != PackageManager.PERMISSION_GRANTED) {
				requestQueue.add(request);
			}
		}
		
		// Runs even when nothing was queued, so on an empty queue the listener is notified right
		// away.
		processQueue();
	}
	
	/**
	 * Any activity result advances the queue, whatever its codes. The head request is dropped
	 * before the queue resumes, so a settings permission that is still missing is not asked for
	 * again in this pass.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		requestNext();
	}
	
	public void requestBackgroundLocation(final Activity activity) {
		showBackgroundLocationDialog(activity, false);
	}
	
	/**
	 * The dialog appears only while ACCESS_BACKGROUND_LOCATION is missing. It is outside the
	 * queue, and its null Deny listener just closes it.
	 */
	public void showBackgroundLocationDialog(final Activity activity, final boolean backgroundOnly) {
		String permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
			showLocationDialog(activity, ResourceIds.dialog_background_rationale_title,
					ResourceIds.rationale_background_location, null);
		}
	}
	
	/**
	 * Clears both never-ask flags in memory and in preferences, and clears PREF_PERM_RESET_BLOCK
	 * too, so a reset requested through that key happens once.
	 */
	public void resetNeverAsk() {
		overlaysNeverAsk = false;
		usageNeverAsk = false;
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (mPrefs != null) {
		    SharedPreferences.Editor editor = mPrefs.edit();
		    if (editor != null) {
		    	editor.putBoolean("PREF_NEVER_ASK_STATS", usageNeverAsk);
		    	editor.putBoolean("PREF_NEVER_ASK_OVERLAYS", overlaysNeverAsk);
		    	editor.putBoolean("PREF_PERM_RESET_BLOCK", false);
		    	// commit writes synchronously, so the values are stored before the next
		    	// loadSettings reads them.
		    	editor.commit();
		    }
		}
	}

	protected void loadSettings() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		if (mPrefs != null) {
			fullScreen = mPrefs.getBoolean("PREF_FULL_SCREEN", true);
			
			// The defaults are the current field values, false on a first load.
			overlaysNeverAsk = mPrefs.getBoolean("PREF_NEVER_ASK_OVERLAYS", overlaysNeverAsk);
			usageNeverAsk = mPrefs.getBoolean("PREF_NEVER_ASK_STATS", usageNeverAsk);
			
			boolean resetBlocks = mPrefs.getBoolean("PREF_PERM_RESET_BLOCK", false);
			// A true PREF_PERM_RESET_BLOCK wipes the stored never-ask choices before
			// refreshPermissions filters any request.
			if (resetBlocks) {
				resetNeverAsk();
			}
		}
		
		if (fullScreen) {
		    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Drops the head request whether or not it was granted, then resumes. On an empty queue it
	 * does nothing, so the listener is not notified from here.
	 */
	protected void requestNext() {
		if (requestQueue.size()>0) {
			PermissionRequest nextRequest = requestQueue.remove(0);
			processQueue();
		} 
	}
	
	
	/**
	 * Probes overlay permission by adding a real window rather than asking the platform. The
	 * window type is TYPE_SYSTEM_ALERT before Android O and TYPE_APPLICATION_OVERLAY from O on.
	 * Only SecurityException and BadTokenException count as denied; any other exception reaches
	 * the caller.
	 */
	protected boolean canDrawOverlays() {
		boolean canDraw = false;
		
	     WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

	        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
	                WindowManager.LayoutParams.WRAP_CONTENT,
	                WindowManager.LayoutParams.WRAP_CONTENT,
	                (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT :
	                	WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
	                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
	                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
	                PixelFormat.TRANSLUCENT
	        );
	        params.gravity = Gravity.TOP | Gravity.LEFT;
	        // The probe is a 100 by 100 pixel translucent window that takes neither focus nor
	        // touches, placed 100 pixels from the top-left corner and removed again at once.
	        params.x = 100;
	        params.y = 100;
	        params.width = 100;
	        params.height = 100;

	        try {
	            ViewGroup mLayout = new ViewGroup(activity) {
	                @Override
	                protected void onLayout(boolean changed, int l, int t, int r, int b) {
	                }
	            };
	            // adding and removing a probe view only succeeds when overlays are allowed
	            windowManager.addView(mLayout, params);

	            windowManager.removeView(mLayout);

	            canDraw = true;
	        } catch (SecurityException ex) {
	        	canDraw = false;
	        } catch (WindowManager.BadTokenException ex) {
	            canDraw = false;
	        }

		Log.d("PermissionsChecker", "SYSTEM_ALERT_WINDOW granted:"+canDraw);
		return canDraw;
	}
	
	/**
	 * Counts access as granted when a yearly usage-stats query over the past year returns at least
	 * one entry. A null or empty list, or any exception, counts as no access; releases before
	 * Lollipop report access.
	 */
	protected boolean hasUsageStatsAccess() {
		boolean hasAccess = false;
		
		try {
			UsageStatsManager utils = (UsageStatsManager) 
					activity.getSystemService(Context.USAGE_STATS_SERVICE);  //OS 5.0+
		
			final Calendar calendar = Calendar.getInstance();
			long endTime = calendar.getTimeInMillis();
			
			// The start is exactly one calendar year before endTime, matching the single
			// INTERVAL_YEARLY bucket requested.
			calendar.add(Calendar.YEAR, -1);
			long startTime = calendar.getTimeInMillis();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				List<UsageStats> list = utils.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, startTime, endTime);
				if (list != null && list.size() != 0) {
					hasAccess = true;
				} else
					hasAccess = false;
			} else {
				hasAccess = true;
			}
		} catch (Exception ex) {
			hasAccess = false;
		}

		Log.d("PermissionsChecker", "PACKAGE_USAGE_STATS granted:"+hasAccess);
		return hasAccess;
	}
	
	/**
	 * Allow asks for the same permission again through requestPermission, which sets
	 * requestInProgress again. onPermissionsResult has already cleared requestInProgress, so
	 * Deny's requestNext can skip to the next request.
	 */
	protected Dialog createRationaleDialog(String rationale, final String permission) {
		final Activity activity = this.activity;
		
		AlertDialog rationaleDialog = new AlertDialog.Builder(this.activity)
					.setIcon(DrawableIds.icon)
					.setTitle(ResourceIds.dialog_rationale_title)
					.setMessage(rationale)
					.setPositiveButton(ResourceIds.rationale_allow_action, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							requestPermission(permission, activity);
						}
	                    })
	                .setNegativeButton(ResourceIds.rationale_deny_action, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							requestNext();
						}
	                    })
	                .create();
		// Applies the activity's fullscreen setting to the dialog window as well.
		if (fullScreen) {
			Dialog dialog = rationaleDialog;
		    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		return rationaleDialog;
	}
	
	/**
	 * Resumes the current queue without rebuilding it; does nothing while a request is in
	 * progress.
	 */
	public void recheckPermissions() {
		processQueue();
	}
	
	/**
	 * Shows the custom layout with the rationale text and a checkbox. Allow opens the matching
	 * settings screen, whose return comes through onActivityResult. Deny stores the checkbox state
	 * as the never-ask choice and does not advance the queue.
	 */
	private void showPermissionDialog(final Activity activity, final String permission, final int titleId, final int rationaleId) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(
			    LayoutIds.custom_permission_alert,
			    null);
		
		TextView textView = (TextView) layout.findViewById(ViewIds.textView);
		final CheckBox cb = (CheckBox) layout.findViewById(ViewIds.checkBox);
		textView.setText(rationaleId);
		final Dialog dialog = new AlertDialog.Builder(activity)
				.setIcon(DrawableIds.icon)
				.setTitle(titleId)
				.setView(layout)
				.setPositiveButton(ResourceIds.allow_action, 
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	requestInProgress = false;
		                    	dialog.dismiss();
		                    	if (stringsEqual(permission, Manifest.permission.PACKAGE_USAGE_STATS)) {
		                    		openUsageSettings(activity);
		                    	} else if (stringsEqual(permission, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
		                    		openOverlaySettings(activity);
		                    	}
		                    }
		                })
		                .setNegativeButton(ResourceIds.deny_action, new OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestInProgress = false;
								
								saveNeverAsk(activity, permission, cb.isChecked());
								dialog.dismiss();
							}
						})
		                .create();
		// When the activity is finishing nothing is shown, and requestInProgress stays as
		// requestPermission set it.
		if (!activity.isFinishing()) {
			dialog.show();
		}
	}
	
	/**
	 * ask is written straight to the PREF_NEVER_ASK key, so a checked box means never ask. Other
	 * permissions write nothing but still commit. The in-memory flags change only on the next
	 * loadSettings.
	 */
	private static void saveNeverAsk(final Activity activity, final String permission, boolean ask) {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (mPrefs != null) {
		    SharedPreferences.Editor editor = mPrefs.edit();
		    if (editor != null) {
		    	if (stringsEqual(permission, Manifest.permission.PACKAGE_USAGE_STATS)) {
		    		editor.putBoolean("PREF_NEVER_ASK_STATS", ask);
		    	} else if (stringsEqual(permission, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
		    		editor.putBoolean("PREF_NEVER_ASK_OVERLAYS", ask);
		    	}
		    	editor.commit();
		    }
		}
	}
	
    /**
     * Walks the queue from the head: granted entries are removed, and the first ungranted one is
     * requested and ends the walk. Example on M and later: [usage stats granted, CAMERA missing]
     * removes the first and requests CAMERA, and the listener waits until CAMERA's result empties
     * the queue.
     */
    private void processQueue() {
    	if (requestInProgress)
    		return;
    	
    	while (requestQueue.size() > 0) {
    		PermissionRequest request = requestQueue.get(0);
    		String perm = request.permission;
    		if (isPermissionGranted(perm)) 
    			requestQueue.remove(0);
    		else {
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    				requestPermission(perm, activity);
    			} else {
    				// Below API 23 the ungranted remainder is dropped rather than requested, so
    				// the queue empties and the listener fires.
    				requestQueue.clear();
    			}
    			break;
    		}
    	}
    	if (requestQueue.size() == 0) {
    		notifyListener();
    	}
    }
    
    public void onPermissionsResult(final int code, final String[] perms, final int[] results) {
    	// Only code 100 is handled, so results under code 2202 from requestLocationPermissions are
    	// ignored here.
    	if (code != 100) return;
    	requestInProgress = false;
    	int n = perms.length;
    	boolean advance = false;
        for (int i = 0; i < n; ++i) {
        	String perm = perms[i];
        	int result = results[i];
        	// Granted or permanently denied entries advance the queue once per result, so a fine
        	// plus background result advances it once. A rationale dialog is built for the
        	// queue head, not for perm.
        	if (result == PackageManager.PERMISSION_DENIED) {
        		// True when the user denied without choosing not to be asked again; false after a
        		// permanent denial, which lets the queue move on.
        		boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        		if (showRationale) {
        			if (requestQueue.size() > 0) {
        				PermissionRequest request = requestQueue.get(0);
        				Dialog rationaleDialog = createRationaleDialog(request.rationale, request.permission);
        				rationaleDialog.show();
        			}
        		} else {
        			advance = true;
        		}
        	} else
        		advance = true;
        }
        if (advance) {
        	requestNext();
        }
    }
    
    /**
     * Marks a request in progress before dispatching it. Overlay and usage-stats permissions get
     * the in-app settings dialog, fine and background location get a rationale dialog, and
     * anything else goes to the system prompt under code 100, answered in onPermissionsResult. A
     * null permission throws at contentEquals.
     */
    private void requestPermission(final String permission, final Activity activity) {
    	requestInProgress = true;
    	
    	if (permission.contentEquals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
			showPermissionDialog(this.activity, Manifest.permission.SYSTEM_ALERT_WINDOW,
   					ResourceIds.request_title_alert_window, ResourceIds.request_alert_window);
		} else if (permission.contentEquals(Manifest.permission.PACKAGE_USAGE_STATS)) {
			showPermissionDialog(this.activity, Manifest.permission.PACKAGE_USAGE_STATS,  
   					ResourceIds.request_title_usage_stats, ResourceIds.request_usage_stats);
		} else if (permission.contentEquals(Manifest.permission.ACCESS_FINE_LOCATION)) {
			showQueuedLocationDialog(ResourceIds.dialog_gps_rationale_title, ResourceIds.rationale_fine_location);
		} else if (permission.contentEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
			showQueuedLocationDialog(ResourceIds.dialog_background_rationale_title, ResourceIds.rationale_background_location);
		} else {
			ActivityCompat.requestPermissions(activity, new String[] { permission }, 100);
		}
    }
    
    /**
     * Deny here clears requestInProgress and skips to the next request; Allow asks for both
     * location permissions and waits for onPermissionsResult.
     */
    private void showQueuedLocationDialog(final int titleId, final int messageId) {
		showLocationDialog(activity, titleId, messageId, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				requestInProgress = false;
				requestNext();
			}
		});
    }
    
    /**
     * Usage stats and overlays use the live probes while their checks are enabled. Everything
     * else, including those two when their checks are off, is answered by the package manager.
     */
    private boolean isPermissionGranted(String permission) {
    	if (checkUsageStats && stringsEqual(permission, Manifest.permission.PACKAGE_USAGE_STATS)) {
			return hasUsageStatsAccess();
		} else if (checkOverlays && stringsEqual(permission, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
			return canDrawOverlays();
		} else {
	    	return (activity.getPackageManager().checkPermission(permission, activity.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        }
    }

	/**
	 * The settings screen returns under code 2201. When no screen handles the intent, an info
	 * dialog is shown instead, and the queue waits for its next advance.
	 */
	private static void openUsageSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		try {
			activity.startActivityForResult(intent, 2201);
		} catch (ActivityNotFoundException ex) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
	        
	        alertDialogBuilder.setIcon(DrawableIds.icon);
	        alertDialogBuilder.setTitle(ResourceIds.dialog_no_usage_stat_title);
	        alertDialogBuilder.setMessage(ResourceIds.msg_no_usage_stat_settings);
	        alertDialogBuilder.setPositiveButton(ResourceIds.info_dialog_ok, 
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	dialog.dismiss();
	                    }
	                });
	        AlertDialog alert = alertDialogBuilder.create();
	        alert.show();
		}
	}
	
	
	/**
	 * Opens this package's overlay settings under code 2200; an ActivityNotFoundException is not
	 * caught here.
	 */
	private static void openOverlaySettings(Activity activity) {
	    activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
	            Uri.parse("package:" + activity.getPackageName())), 2200);
	}
	
	/**
	 * A prompt outside the queue, shown only while WRITE_EXTERNAL_STORAGE is missing. Allow sends
	 * the system request under code 100, and Deny just closes it.
	 */
	public static void showStorageRationale(final Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		AlertDialog rationaleDialog = new AlertDialog.Builder(activity)
				.setIcon(DrawableIds.icon)
				.setTitle(ResourceIds.dialog_rationale_title)
				.setMessage(ResourceIds.rationale_write_storage)
				.setPositiveButton(ResourceIds.allow_action, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				    	ActivityCompat.requestPermissions(activity, 
				    			new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
				    			100);
					}
				})
				.setNegativeButton(ResourceIds.deny_action, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})	
				.create();
			rationaleDialog.show();
    	} 
	}
	
	/**
	 * Same flow as showStorageRationale, with the track-recording message.
	 */
	public static void showTrackRecordingRationale(final Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		AlertDialog rationaleDialog = new AlertDialog.Builder(activity)
				.setIcon(DrawableIds.icon)
				.setTitle(ResourceIds.dialog_rationale_title)
				.setMessage(ResourceIds.rationale_track_recording)
				.setPositiveButton(ResourceIds.allow_action, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				    	ActivityCompat.requestPermissions(activity, 
				    			new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
				    			100);
					}
				})
				.setNegativeButton(ResourceIds.deny_action, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})	
				.create();
			rationaleDialog.show();
    	} 
	}
	
	
	/**
	 * Only records the request; nothing is asked for until refreshPermissions runs.
	 */
	public void addRequest(String permission, String rationale) {
	   pendingRequests.add(new PermissionRequest(permission, rationale));
	}

	
	/**
	 * Shown only while ACCESS_FINE_LOCATION is missing; the null Deny listener just closes the
	 * dialog.
	 */
	public static void showLocationRationale(final Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
    		showLocationDialog(activity, ResourceIds.dialog_gps_rationale_title, ResourceIds.rationale_fine_location, null);
    	} 
	}
	
	/**
	 * Allow asks for fine and background location together under code 100; Deny closes the dialog
	 * and then runs onDeny, if any.
	 */
	private static void showLocationDialog(final Activity activity, int titleId, int messageId, OnClickListener onDeny) {
		new AlertDialog.Builder(activity)
				.setIcon(DrawableIds.icon)
				.setTitle(titleId)
				.setMessage(messageId)
				.setPositiveButton(ResourceIds.allow_action, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				    	ActivityCompat.requestPermissions(activity, 
				    			new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 
				    			100);
					}
				})
				.setNegativeButton(ResourceIds.deny_action, onDeny).create().show();
	}
	
	/**
	 * Requests both location permissions directly under code 2202, bypassing the queue and
	 * requestInProgress.
	 */
	public void requestLocationPermissions(Activity activity) {
		ActivityCompat.requestPermissions(activity, 
    			new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 
    			2202);
	}
	
	/**
	 * Reads the listener once into a local; with no listener set, an empty queue goes unreported.
	 */
	private void notifyListener() {
		final PermissionCallback callback = listener;
		if (callback != null)
			callback.onPermissionsReady();
	}

	/**
	 * Implemented by callers that wait until every queued permission is settled, granted or
	 * skipped.
	 */
	public static interface PermissionCallback {
		void onPermissionsReady();
	}
}
