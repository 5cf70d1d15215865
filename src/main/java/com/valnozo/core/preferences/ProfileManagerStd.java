/*
 * Manages named settings profiles by keeping one SharedPreferences XML file per profile in the
 * app's preferences directory and copying the chosen one over the active preferences file,
 * "<package>_preferences.xml". init has to run first: it fills the static name fields, creates the
 * default profile file "<package>_preferences_0.xml" when it is missing, rebuilds profileList from
 * each file's stored PREF_PROFILE_NAME and registers the single instance as a change listener.
 * createNewProfile, deleteProfile, renameProfile and setCurrentProfile then change the files and
 * profileList together. updateStore hands the global and active preferences to the shared
 * PreferenceStore that getCurrentSharedPreferences returns. All state is static, so every caller
 * shares one profile list and one current name.
 */
package com.valnozo.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valnozo.core.R;
import com.valnozo.core.content.SpeedometerProviderUtils;
import com.valnozo.core.tools.TripComputer;
import com.valnozo.lib.Utils;
import com.valnozo.lib.storage.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Only one instance exists (mThis), and init registers it on the active preferences. Everything
 * else is static.
 */
public class ProfileManagerStd implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	private static final String TAG = "ProfileManagerStd";


	
	/**
	 * Holds the files found in the preferences directory. Once it is non-null, init returns at
	 * once, so this field also marks that initialisation is done.
	 */
	private static File[] mPrefs = null;
	
	private static Context mContext = null;
	private static SpeedometerProviderUtils providerUtils;
	private static String packageName;
	private static String sharedPreferencesName;
	private static String sharedPreferencesFileName;
	private static String defaultPreferencesName; 
	private static String defaultPreferencesFileName;
	private static String preferencesDirName;
	private static final String prefSuffix = "_preferences";
	public static final String controlPrefName = "profileControl";
	private static final String controlFileName = controlPrefName + ".xml";
	public static final String globalPrefName = "profileGlobal";

	/**
	 * init replaces this with the localised name from resources. Profile-name comparisons against
	 * it are exact and case-sensitive.
	 */
	public static String mDefaultName = "Standard"; 
	/**
	 * An empty string also means the default profile. setCurrentProfile stores "" when it switches
	 * to the default, and getCurrentProfileName maps "" back to mDefaultName.
	 */
	private static String mCurrProfileName = ""; 
	private static long mCurrProfileId = 0;
	private static int currProfileNum = 0;
	/**
	 * Sentinel used as the getString default so that a missing PREF_PROFILE_NAME can be told apart
	 * from a stored one.
	 */
	private static String emptyProfileName = "_$empty$";
	/**
	 * Slot 0 is a null placeholder for the default profile, and real profiles start at index 1. A
	 * file whose name could not be read keeps its position as a null entry, and the list getters
	 * skip those entries.
	 */
	private static ArrayList<String> profileList = new ArrayList<String>();
	/**
	 * The limit for pro builds; getMaxProfilesNum returns 2 otherwise.
	 */
	private static int MAX_PROFILES = 20;
	
	private static ProfileManagerStd mThis = new ProfileManagerStd(); 
	private static final PreferenceStore mStore = new PreferenceStore();
	
	private ProfileManagerStd() {
	}

	/**
	 * function creates new shared preference file for a profile
	 * @param name
	 * @return true if the preferences file of the new profile was created
	 */
	public static boolean createNewProfile(Context ctx, String name, boolean copy) {
		
		
		// get template file name: 
		// - if copy == true than use current preferences file
		// - if copy == false than use the default preferences file
		String tempFileName = (copy ? sharedPreferencesFileName : defaultPreferencesFileName);
		// A null name here means init has not set the name fields, and the default template is
		// used instead.
		if (tempFileName == null)
			tempFileName = defaultPreferencesFileName;
		
		// For example, the name "My Car" becomes "<package>_preferences_my_car.xml". The new file
		// starts as a byte copy of the template.
		String profileFileName = getPreferenceFileName(name);
		boolean res = FileHelper.fileCopy(new File(preferencesDirName, tempFileName), 
										  new File(preferencesDirName, profileFileName));
		// If the copy fails, nothing else is touched and the profile is not added to the list.
		if (res) {
	        // getSharedPreferences takes the name without ".xml", so the same mapping is used
	        // without the suffix.
	        String profPrefName = getPreferenceName(name, false);

			// reset all meters for this preferences
	        TripComputer.resetMeters(profPrefName, ctx, Utils.isPro(ctx, Utils.speedoProPattern));

	        // add profile to the list of our speedometer
			profileList.add(name);
			
			// set name:
			intSetProfileName(name, ctx, profPrefName);

			// The display name is written into the new file, so the next init can rebuild
			// profileList from the files.
			return true;
		}
		return false;
	}

	/**
	 * Deletes a profile's file and its list entry, returning true only when the file existed and
	 * was deleted.
	 */
	public static boolean deleteProfile(String name, Context ctx) {
		
			// Switching to the default first saves the active settings back into this profile's
			// file and loads the default ones. The profile file is deleted only after that.
			if (name.contentEquals(mCurrProfileName)) {
				// algorithm is to set default profile as current first
				setCurrentProfile(mDefaultName, ctx);
			}
			
			int i;
			boolean res = false;
			// Starting at 1 skips the default slot, so the default profile is never deleted here.
			// Only the first matching entry is handled.
			for (i=1; i<profileList.size(); ++i) {
				if (name.contentEquals(profileList.get(i))) {
					String profileFileName = getPreferenceFileName(name);
					File prof = new File(preferencesDirName, profileFileName);
					if (prof.exists()) {
						res = prof.delete();
						if (res) {
							// The entry is removed only after a successful delete, so the list and
							// the files stay in step on failure.
							profileList.remove(i);
						}
					}
					break;
				}
			}
		
		
		return res;
	}
	
	public static String getCurrentProfileName() {
		if (mCurrProfileName == null || mCurrProfileName.length() == 0)
			return mDefaultName;
		return mCurrProfileName;
	}
	
	/**
	 * Builds the store lazily, the first time it is asked for or whenever either side has not been
	 * set yet.
	 */
	public static SharedPreferences getCurrentSharedPreferences(Context ctx) {
		if (!mStore.isGlobalSet() || !mStore.isDataSet())
			updateStore(ctx);
		return mStore;
	}
	
	public static int getMaxProfilesNum(Context ctx) {
		return (Utils.isPro(ctx, Utils.speedoProPattern) ? MAX_PROFILES : 2);
	}
	
	public static String getPreferenceDirName() {
		return preferencesDirName;
	}
	
	public static boolean isExist(String name) {
		for (String s : profileList) {
			if (s != null && s.contentEquals(name))
				return true;
		}
		return false;
	}

	/**
	 * Strips the extension, so "abc.xml" becomes "abc". The name must contain ".xml", otherwise
	 * lastIndexOf returns -1 and substring throws.
	 */
	private static String getPreferenceFromFilename(String fileName) {
		int lastPos = fileName.lastIndexOf(".xml");
		return fileName.substring(0, lastPos);
	}

	private static String getPreferenceFileName(String name) {
		return getPreferenceName(name, true);
	}

	/**
	 * Maps a display name to a preference name, or to a file name when fileName is true. A null
	 * name or the default name maps to the "_0" names. "Night Drive" becomes
	 * "<package>_preferences_night_drive". Names that differ only in case, or in a space versus an
	 * underscore, map to the same file.
	 */
	private static String getPreferenceName(String name, boolean fileName) {
		
		if (name == null || name.contentEquals(mDefaultName))
			return (fileName ? defaultPreferencesFileName : defaultPreferencesName); 
		else {
			StringBuilder strBuff = new StringBuilder();
			strBuff.append(packageName);
			strBuff.append(prefSuffix);
			String fixedName = name.toLowerCase();
			fixedName = fixedName.replace(' ', '_');
			strBuff.append('_');
			strBuff.append(fixedName);
			if (fileName)
				strBuff.append(".xml");
			return strBuff.toString();
		}
	}
	
	
	/**
	 * Copies oldFile into the file of the named profile, placed in FileHelper.getPreferencesDir
	 * rather than in preferencesDirName.
	 */
	private static void makeNewPref(Context ctx, File oldFile, String newProfName) {
		String newFileName = getPreferenceFileName(newProfName);
		File toFile = new File(FileHelper.getPreferencesDir(ctx), newFileName);
		transactCopy(oldFile, toFile);
		return;
	}
	
	/**
	 * Index 0 returns the null default placeholder. An index past the end gives null, and a
	 * negative index throws.
	 */
	public static String getItem(int num) {
		if (num < profileList.size())
			return profileList.get(num);
		return null;
	}
	
	public static int getCount() {
		return profileList.size();
	}

	/**
	 * synchronized together with the mPrefs guard makes the setup run at most once, even when
	 * several callers race.
	 */
	public synchronized static void init(Context ctx) {
		
		if (mPrefs != null)
			return;
		
		mContext = ctx;
		providerUtils = SpeedometerProviderUtils.Factory.get(ctx);
		packageName = ctx.getPackageName();
		sharedPreferencesName = packageName + prefSuffix;				
		sharedPreferencesFileName = sharedPreferencesName + ".xml";
		defaultPreferencesName = sharedPreferencesName + "_0";
		defaultPreferencesFileName = defaultPreferencesName + ".xml"; 
		preferencesDirName = FileHelper.getPreferencesDirName(ctx);

		// resources
		mDefaultName = ctx.getResources().getString(R.string.profiles_default_name);
        
        // check existance of any preference file and the default one in particular.
		// If the standard "<package>_preferences.xml" exists but "<package>_preferences_0.xml" doesn't,
		// the default profile file is created out of it.
		mPrefs = FileHelper.getPreferencesList(ctx);
		// if there is no files - create them all
		if (mPrefs == null || mPrefs.length <= 1) {
			// Runs when at most one preference file exists. Each value is written back as its
			// current value, falling back to a default, so existing settings survive while the
			// commit makes sure the active file exists on disk.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("PREF_KEEP_MAX_SPEED", prefs.getBoolean("PREF_KEEP_MAX_SPEED", true));
				editor.putBoolean("PREF_USE_SPEED_LIMITS", prefs.getBoolean("PREF_USE_SPEED_LIMITS", true));
				editor.putBoolean("PREF_ALLOW_BACKGROUND", prefs.getBoolean("PREF_ALLOW_BACKGROUND", true));
				editor.putBoolean("PREF_BACKGROUND_ALRAM", prefs.getBoolean("PREF_BACKGROUND_ALRAM", true));
				editor.putBoolean("PREF_SHOW_STATUS_SPEED", prefs.getBoolean("PREF_SHOW_STATUS_SPEED", true));
				editor.putBoolean("PREF_SHOW_SPEED_OVERLAY", prefs.getBoolean("PREF_SHOW_SPEED_OVERLAY", false));
				editor.putBoolean("PREF_NONUNI_DIGITS", prefs.getBoolean("PREF_NONUNI_DIGITS", true));
				editor.putBoolean("PREF_MIN_HUD_MODE", prefs.getBoolean("PREF_MIN_HUD_MODE", true));
				editor.putBoolean("PREF_HANDLE_CARDOCK", prefs.getBoolean("PREF_HANDLE_CARDOCK", true));
				editor.putBoolean("PREF_UNDOCK_EXIT", prefs.getBoolean("PREF_UNDOCK_EXIT", true));
				editor.putBoolean("PREF_FULL_SCREEN", prefs.getBoolean("PREF_FULL_SCREEN", true));
				editor.putBoolean("PREF_HAPTIC_FEEDBACK", prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true));
				editor.putBoolean("PREF_AUTO_NIGHT", prefs.getBoolean("PREF_AUTO_NIGHT", true));
				editor.commit();
			}
			
			// Rescans the directory after the commit. If it still finds nothing, only the store is
			// set up and profileList stays empty without its null slot.
			mPrefs = FileHelper.getPreferencesList(ctx);
			if (mPrefs == null) {
				updateStore(ctx);
				return;
			}
		}
        // check if we have any standard preferences and if not - create them
		boolean needDefault = true;
		File oldPref = null;
		// Looks for the default profile file and the active file, and stops early once both are
		// found. needDefault ends up true only when no "_0" file exists.
		for (File f : mPrefs) {
			if (f.getName().contentEquals(defaultPreferencesFileName)) {
				if (oldPref != null) {
					needDefault = false;
					break;
				} else 
					needDefault = false;
				}
			if (f.getName().contentEquals(sharedPreferencesFileName)) {
				if (!needDefault) {
					oldPref = f;
					break;
				} else {
					oldPref = f;
				}
			}
		}
		// With no default profile file, the active file is copied into it. A first run on an
		// existing install therefore turns the current settings into the default profile.
		if (needDefault) {
			
			// copy old preferences to default preferences file
			File destPref = new File(FileHelper.getPreferencesDir(ctx), defaultPreferencesFileName);
			
			transactCopy(oldPref, destPref);
			
			// re-scan for new files
			mPrefs = FileHelper.getPreferencesList(ctx);
			
	        // The control file is written only on this path, with an empty PREF_PROFILE_NAME.
	        // Write errors are ignored.
	        File control = new File(FileHelper.getPreferencesDir(ctx), controlFileName);
			try {
				control.createNewFile();
				FileOutputStream fos = new FileOutputStream(control);
			    OutputStreamWriter osw = new OutputStreamWriter(fos);
			    osw.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\r\n");
			    osw.write("<map>\r\n");
			    osw.write("<string name=\"");
			    osw.write("PREF_PROFILE_NAME");			    
			    osw.write("\"></string>\r\n");
			    osw.write("</map>");
			    osw.flush();
			    osw.close();
				
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
			
		}
		
		// Reserves slot 0 for the default profile, so scanned profiles start at index 1.
		profileList.add(null);
		if (mPrefs != null) {
			// i follows the index of the entry added in each pass. The active file and the default
			// profile file are skipped without adding anything, so they do not advance it.
			int i = 1;
			for (File f : mPrefs) {
				String fName = f.getName();
				if (fName.contentEquals(sharedPreferencesFileName))
					continue;
				if (fName.contentEquals(defaultPreferencesFileName))
					continue;
				
				// check preferences
				SharedPreferences prefProf = ctx.getSharedPreferences(getPreferenceFromFilename(f.getName()),
																	 Context.MODE_PRIVATE);
				if (prefProf != null) {
					// Any other file, including non-profile files, is opened by its preference
					// name. If it holds no stored name, the sentinel is returned and the entry
					// becomes null.
					String profileName = prefProf.getString("PREF_PROFILE_NAME", emptyProfileName);
					profileList.add(profileName);
					if (emptyProfileName.contentEquals(profileList.get(i)))
						profileList.set(i, null);
				} else {
					profileList.set(i, null);
				}
				i++;
			}
		}

		SharedPreferences prefProf = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (prefProf != null) {
			// The current profile is read from the active preferences. With no stored name it is
			// the default profile.
			mCurrProfileName = prefProf.getString("PREF_PROFILE_NAME", emptyProfileName);
			if (emptyProfileName.contentEquals(mCurrProfileName))
				mCurrProfileName = mDefaultName;
			prefProf.registerOnSharedPreferenceChangeListener(mThis);
		}
		
		updateStore(ctx);
	}
	
	/**
	 * function sets the name of the preference file specified in prefName argument
	 * to the value, passed up as name argument
	 * @param name - value to set to an internal variable
	 * @param ctx - application context to get shared preferences by name
	 * @param prefName - name of the preference file, typically constructed by current package name + "_preferences_" + profile name in lower case
	 * @return true if the operation succeeded
	 */
	protected static boolean intSetProfileName(String name, Context ctx, String prefName) {
		// Writes name as PREF_PROFILE_NAME into the named preferences with a synchronous commit.
		// The result is true once the commit is issued, whatever commit itself returns.
		boolean res = false;
		SharedPreferences prefProf = ctx.getSharedPreferences(prefName,
				 Context.MODE_PRIVATE);
		if (prefProf != null) {
			SharedPreferences.Editor editor = prefProf.edit();
			if (editor != null) {
				editor.putString("PREF_PROFILE_NAME", name);
				editor.commit();
				res = true;
			}
		}
		return res;
	}

	
	/**
	 * The result of fileCopy is not passed back to callers.
	 */
	private static void transactCopy(File src, File dest) {
		FileHelper.fileCopy(src, dest);
		return;
	}
	
	/**
	 * Resolves both names inside preferencesDirName before copying.
	 */
	private static void transactCopy(String srcName, String destName) {
		File src = new File(preferencesDirName, srcName);
		File dest = new File(preferencesDirName, destName);
		transactCopy(src, dest);
		return;
	}
	
	/**
	 * Switches the active settings to another profile and returns false if that profile has no
	 * file.
	 */
	public static boolean setCurrentProfile(String name, Context ctx) {

		
		String newPrefFileName = getPreferenceFileName(name);

		// The file the active settings belong to; an empty current name means the default profile
		// file.
		String oldProfileFileName = (mCurrProfileName != null && mCurrProfileName.length() != 0 ? getPreferenceFileName(mCurrProfileName) : defaultPreferencesFileName);
		
		// first drop current preferences to old profile preferences file;
		transactCopy(sharedPreferencesFileName, oldProfileFileName);
		
		File newProf = new File(preferencesDirName, newPrefFileName);
		File currProf = new File(preferencesDirName, sharedPreferencesFileName);
		if (newProf.exists()) {
			transactCopy(newProf, currProf);
		} else {
			return false;
		}
		
		// For example, going from "Night" to the default copies the active file into
		// "..._night.xml", copies "..._0.xml" over the active file, and stores "" here.
		mCurrProfileName = (name.contentEquals(mDefaultName) ? "" : name); 
		
        updateStore(ctx);

		return true;
	}

	/**
	 * Rewrites the global preferences through the editor. Existing flag values are kept, but
	 * DEVICE_ID is replaced with a new session id on every call. PREF_DUMMY is set to false to
	 * mark the file as initialised.
	 */
	private static void  forceGlobalPrefs(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(globalPrefName, Context.MODE_PRIVATE);
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("DEVICE_ID", AppStateId.createSessionId());
			editor.putBoolean("FirstRun", prefs.getBoolean("FirstRun", true));
			editor.putBoolean("PREF_HANDLE_CARDOCK", prefs.getBoolean("PREF_HANDLE_CARDOCK", true));
			editor.putBoolean("PREF_START_POWER_ON", prefs.getBoolean("PREF_START_POWER_ON", false));
			editor.putBoolean("PREF_START_ON_BOOT", prefs.getBoolean("PREF_START_ON_BOOT", false));
			editor.putBoolean("PREF_START_ON_DOCK", prefs.getBoolean("PREF_START_ON_DOCK", false));
			editor.putBoolean("PREF_BT_ACTIVATE", prefs.getBoolean("PREF_BT_ACTIVATE", false));
			editor.putBoolean("PREF_UNDOCK_EXIT", prefs.getBoolean("PREF_UNDOCK_EXIT", true));
			editor.putBoolean("PREF_STOP_POWER_OFF", prefs.getBoolean("PREF_STOP_POWER_OFF", false));
			editor.putBoolean("PREF_BIKERS_MENU", prefs.getBoolean("PREF_BIKERS_MENU", false));
			editor.putBoolean("PREF_BT_DEACTIVATE", prefs.getBoolean("PREF_BT_DEACTIVATE", false));
			editor.putBoolean("PREF_DUMMY", false);
			editor.commit();
			
		}
        return;

	}

	
	private static void updateStore(Context ctx) {
		
		SharedPreferences prefs = ctx.getSharedPreferences(globalPrefName, Context.MODE_PRIVATE);
        // PREF_DUMMY reads as true when it is missing, so a global file that was never set up is
        // seeded with fixed values. Seeding overwrites any flags already present.
        if (prefs == null || prefs.getBoolean("PREF_DUMMY", true)) {
        	if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putString("DEVICE_ID", AppStateId.createSessionId());
    			editor.putBoolean("FirstRun", true);
    			editor.putBoolean("PREF_HANDLE_CARDOCK", true);
    			editor.putBoolean("PREF_START_POWER_ON", false);
    			editor.putBoolean("PREF_START_ON_BOOT", false);
    			editor.putBoolean("PREF_START_ON_DOCK", false);
    			editor.putBoolean("PREF_BT_ACTIVATE", false);
    			editor.putBoolean("PREF_UNDOCK_EXIT", true);
    			editor.putBoolean("PREF_STOP_POWER_OFF", false);
    			editor.putBoolean("PREF_BIKERS_MENU", false);
    			editor.putBoolean("PREF_BT_DEACTIVATE", false);
    			editor.putBoolean("PREF_DUMMY", false);
    			editor.commit();
            	

        	} else {
		        // This path only runs if getSharedPreferences returned null. The XML is then
		        // written by hand, and on failure it falls back to the editor path before reading
		        // the file again.
		        File control = new File(FileHelper.getPreferencesDir(ctx), globalPrefName + ".xml");
				try {
					control.createNewFile();
					FileOutputStream fos = new FileOutputStream(control);
				    OutputStreamWriter osw = new OutputStreamWriter(fos);
				    osw.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\r\n");
				    osw.write("<map>\r\n");
				    osw.write("<string name=\"");
				    osw.write("DEVICE_ID");			    
				    osw.write("\" value=\"" + AppStateId.createSessionId()+ "\" />\r\n");
				    
				    osw.write("<boolean name=\"");
				    osw.write("FirstRun");			    
				    osw.write("\" value=\"true\"");			    
				    osw.write(" />\r\n");

				    osw.write("<boolean name=\"");
				    osw.write("PREF_HANDLE_CARDOCK");			    
				    osw.write("\" value=\"true\"");			    
				    osw.write(" />\r\n");

				    osw.write("<boolean name=\"");
				    osw.write("PREF_START_POWER_ON");			    
				    osw.write("\" value=\"false\"");			    
				    osw.write(" />\r\n");

				    osw.write("<boolean name=\"");
				    osw.write("PREF_START_ON_BOOT");			    
				    osw.write("\" value=\"false\"");			    
				    osw.write(" />\r\n");

				    osw.write("<boolean name=\"");
				    osw.write("PREF_START_ON_DOCK");			    
				    osw.write("\" value=\"false\"");			    
				    osw.write(" />\r\n");

				    osw.write("<boolean name=\"");
				    osw.write("PREF_BT_ACTIVATE");			    
				    osw.write("\" value=\"false\"");			    
				    osw.write(" />\r\n");

				    osw.write("<boolean name=\"");
				    osw.write("PREF_UNDOCK_EXIT");			    
				    osw.write("\" value=\"true\"");			    
				    osw.write(" />\r\n");

				    osw.write("<boolean name=\"");
				    osw.write("PREF_STOP_POWER_OFF");			    
				    osw.write("\" value=\"false\"");			    
				    osw.write(" />\r\n");

				    osw.write("<boolean name=\"");
				    osw.write("PREF_BIKERS_MENU");			    
				    osw.write("\" value=\"false\"");			    
				    osw.write(" />\r\n");

				    osw.write("<boolean name=\"");
				    osw.write("PREF_BT_DEACTIVATE");			    
				    osw.write("\" value=\"false\"");			    
				    osw.write(" />\r\n");

				    osw.write("<boolean name=\"");
				    osw.write("PREF_DUMMY");			    
				    osw.write("\" value=\"false\"");			    
				    osw.write(" />\r\n");

				    osw.write("</map>");
				    osw.flush();
				    osw.close();
					
				} catch (FileNotFoundException e) {
					forceGlobalPrefs(ctx);
				} catch (IOException e) {
					forceGlobalPrefs(ctx);
				}
                
                prefs = ctx.getSharedPreferences(globalPrefName, Context.MODE_PRIVATE);
        	}
        }
        
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		// TODO do not remove following lines!
		if (defaultPrefs != null) {
			defaultPrefs.getString("PREF_PROFILE_NAME", "");
		}
		
		// The store changes only when both sides are available. Otherwise it keeps its old state,
		// and getCurrentSharedPreferences will try again.
		if (prefs != null && defaultPrefs != null) {
			mStore.setGlobalPref(prefs);
			mStore.setData(defaultPrefs);
		}
		return;
	}
	
	/**
	 * Set once the speed units preference was seen with value 0; a later
	 * change back to 1 is then logged.
	 */
	private boolean trigger = false;
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Runs for every key change and always checks PREF_SPEED_UNITS, which is stored as a
		// string. A non-numeric value makes parseInt throw.
		String ktriggerStr = sharedPreferences.getString("PREF_SPEED_UNITS", "1");
		int ktrigger = Integer.parseInt(ktriggerStr);
		// trigger is never reset. After units has once been 0, every later change made while units
		// is 1 logs.
		if (trigger && ktrigger == 1) {
			Log.d(TAG, "trigger");
		}
		if (ktrigger == 0)
			trigger = true;
		return;

	}
	
	
	/**
	 * Returns the default profile's preference name first, then one name for each non-null entry.
	 * For [null, "Night", null, "Rain"] this gives "..._0", "..._night", "..._rain".
	 */
	public static String[] getPreferencesNameList(Context ctx) {
		ProfileManagerStd.init(ctx);
		int maxi = 1;
		for (int i=1; i<profileList.size(); ++i) {
			if (profileList.get(i) != null)
				maxi++;
		}
		String[] prefList = new String[maxi];
		prefList[0] = defaultPreferencesName;
		int j = 1;
		for (int i=1; i<profileList.size(); ++i) {
			String prof = profileList.get(i);
			String p = (prof != null ? getPreferenceName(prof, false) : null);
			if (p != null)
				prefList[j++] = p;
		}
		return prefList;
	}
	
	
	public static String[] getBackupNameList(Context ctx) {
		ProfileManagerStd.init(ctx);
		
		// The list is empty only when init returned early, without the null slot, so only the four
		// fixed names are returned.
		if (profileList == null || profileList.size() == 0) {
			return new String[] {sharedPreferencesName, defaultPreferencesName, controlPrefName, globalPrefName};
		}

		int cnt = 0;
		for (int i=1; i<profileList.size(); ++i) {
			if (profileList.get(i) != null)
				cnt++;
		}		
		
		// Four fixed names (active, default, control, global), then one for each named profile.
		int maxi = 4 + cnt;
		String[] prefList = new String[maxi];
		prefList[0] = sharedPreferencesName;
		prefList[1] = defaultPreferencesName;
		prefList[2] = controlPrefName;
		prefList[3] = globalPrefName;
		int j = 4;
		// The j bound keeps the copy inside the array sized by the count above.
		for (int i=1; i<profileList.size() && j < prefList.length; ++i) {
			String prof = profileList.get(i);
			if (prof != null) {
				String p = getPreferenceName(prof, false);
				if (p != null)
					prefList[j++] = p;
			}
		}
		return prefList;
	}
	
	
	/**
	 * Display names for choosing a profile, with the default name first and null entries left out.
	 */
	public static String[] getProfileList(Context ctx) {
		ProfileManagerStd.init(ctx);
		int maxi = 1;
		for (int i=1; i<profileList.size(); ++i) {
			if (profileList.get(i) != null)
				maxi++;
		}
		String[] list = new String[maxi];
		list[0] = mDefaultName;
		int j = 1;
		for (int i=1; i<profileList.size(); ++i) {
			String prof = profileList.get(i);
			if (prof != null)
				list[j++] = prof;
		}
		return list;
	}
	
	/** resets the trip meters of the given profile and, for the current one, of the active preferences */
	public static void resetProfileMeters(String profile, Context ctx) {
        
        // The names are compared as preference names, so "Night Drive" and "night_drive" count as
        // the same current profile. In that case the active preferences are reset as well.
        String prefName = getPreferenceName(profile, false);
		// reset all meters
        TripComputer.resetMeters(prefName, ctx, Utils.isPro(ctx, Utils.speedoProPattern));
        if (prefName.contentEquals(getPreferenceName(getCurrentProfileName(), false)))
        	TripComputer.resetMeters(sharedPreferencesName, ctx, Utils.isPro(ctx, Utils.speedoProPattern));
		
	}

	/** renames the preferences file of a profile and stores the new profile name in it */
	public static boolean renameProfile(String oldProfile, String newProfile, Context ctx) {
		
		boolean res = false;
		int i;
		// Starting at 1 means the default profile cannot be renamed here.
		for (i=1; i<profileList.size(); ++i) {
			String prof = profileList.get(i);
			if (oldProfile.contentEquals(prof)) {
				String oldFileName = getPreferenceFileName(prof);
				String newFileName = getPreferenceFileName(newProfile);

				File oldFile = new File(preferencesDirName, oldFileName);
				File newFile = new File(preferencesDirName, newFileName);

				if (oldFile.exists()) {
					oldFile.renameTo(newFile);
					// The name is written by preference name, so it lands in the renamed file.
					res = intSetProfileName(newProfile, ctx, getPreferenceName(newProfile, false));
					if (res) {
						profileList.set(i, newProfile);
						// For the current profile, the active file gets the new name too, so the
						// next init reads it back correctly.
						if (oldProfile.contentEquals(mCurrProfileName)) {
							mCurrProfileName = newProfile;
							// set new name to default preferences
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
							if (prefs != null) {
								SharedPreferences.Editor editor = prefs.edit();
								if (editor != null) {
									editor.putString("PREF_PROFILE_NAME", newProfile);
									editor.commit();
								}
							}
						}
					}
				}
				break;
			}
		}
		return res;
	}
}
