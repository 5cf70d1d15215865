/*
 * Keeps a list of settings profiles stored through PreferencesDBHelper, with one global entry and
 * user profiles, each paired with an AppPreferences object at the same index. The profiles and
 * preferences lists are parallel, so every add or remove must touch both at the same index.
 * init(Context) must run first: it loads or creates the profiles, picks the global entry, links
 * every other profile to it through setGlobals, and restores the current profile index from the
 * "CURR_PREF" key. Global settings are also mirrored to and from separate SharedPreferences files
 * through copyGlobals.
 */
package com.valnozo.core.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import android.util.Log;

import com.valnozo.core.R;
import com.valnozo.core.preferences.db.DbProfile;
import com.valnozo.core.preferences.db.PreferencesDBHelper;
import com.valnozo.lib.Utils;
import com.valnozo.lib.storage.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ProfileManager implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "ProfileManager";
	/**
	 * Profile cap returned by getMaxProfilesNum when Utils.isPro is true; otherwise the cap is 2.
	 */
	private static int MAX_PROFILES = 20;

	public static final String globalPrefName = "profileGlobal";
	private static final String newGlobalPrefName = "globalProfile161";
	private static final String emptyProfileName = "_$empty$";
	private static final String prefSuffix = "_preferences";

	/**
	 * Build.VERSION.SDK is the API level as a string, parsed once when the class loads.
	 */
	public static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

	/**
	 * Single instance, needed because the change listener keeps per-instance state in the trigger
	 * field.
	 */
	private static final ProfileManager mThis = new ProfileManager();
	
	private static Context 					mContext;
	static String							mDefaultProfileName = "Default";

	private static String					packageName;

	/**
	 * Index into profiles and preferences, not a database id; 1 is the first entry after the
	 * global one when defaults are created.
	 */
	private static int mCurrentProfile = 1;
	private static int mEditedPreference = 1;
	private static String mCurrentProfileName = null;
	private static long mCurrentProfileId = 1;
	private static boolean				isInited = false;
	
	private static String dbDirName;
	private static String preferencesDirName;
	
	private static AppPreferences globalPref = null;
	private static PreferencesDBHelper db		= null;	
	private static final List<AppPreferences> preferences = new ArrayList<AppPreferences>();
	private static List<DbProfile> profiles;	
	
	private ProfileManager() {}

	/**
	 * The database sets the profile's id; an id of zero or less is treated as failure and yields
	 * null. Only profiles is extended here, so the caller must append the matching AppPreferences
	 * to keep both lists aligned.
	 */
	private static DbProfile addNewProfileLocked(String name) {
		DbProfile profile = new DbProfile(name, false); 
		db.addProfile(profile);
		if(profile.getId() <= 0) {
			Log.e(TAG, "error creating profile <" + name + ">");
			return null;
		}
		profiles.add(profile);
		return profile;
	}

	/**
	 * Data flows from the second argument into the first: each key is read from dst and written
	 * through src's editor. For example, initGlobalSharedPref passes (newFile, globalPref), so
	 * globalPref's values reach the new file. Missing keys get the listed defaults,
	 * PREF_STATBAR_COLOR defaults to true only below API 9, and PREF_DUMMY is always written as
	 * false.
	 */
	private static void copyGlobals(SharedPreferences src, SharedPreferences dst) {
		SharedPreferences.Editor editor = src.edit();
		editor.putBoolean("FirstRun", dst.getBoolean("FirstRun", false));
		editor.putBoolean("PREF_HANDLE_CARDOCK", dst.getBoolean("PREF_HANDLE_CARDOCK", true));
		editor.putBoolean("PREF_START_POWER_ON", dst.getBoolean("PREF_START_POWER_ON", false));
		editor.putBoolean("PREF_START_ON_BOOT", dst.getBoolean("PREF_START_ON_BOOT", false));
		editor.putBoolean("PREF_START_ON_DOCK", dst.getBoolean("PREF_START_ON_DOCK", false));
		editor.putBoolean("PREF_BT_ACTIVATE", dst.getBoolean("PREF_BT_ACTIVATE", false));
		editor.putBoolean("PREF_UNDOCK_EXIT", dst.getBoolean("PREF_UNDOCK_EXIT", true));
		editor.putBoolean("PREF_STOP_POWER_OFF", dst.getBoolean("PREF_STOP_POWER_OFF", false));
		editor.putBoolean("PREF_BIKERS_MENU", dst.getBoolean("PREF_BIKERS_MENU", false));
		editor.putBoolean("PREF_BT_DEACTIVATE", dst.getBoolean("PREF_BT_DEACTIVATE", false));
		editor.putBoolean("EULA_OK", dst.getBoolean("EULA_OK", false));
		editor.putBoolean("BURNIN_OK", dst.getBoolean("BURNIN_OK", false));
		editor.putBoolean("PREF_KEEP_MAX_SPEED", dst.getBoolean("PREF_KEEP_MAX_SPEED", true));
		editor.putBoolean("PREF_ALLOW_BACKGROUND", dst.getBoolean("PREF_ALLOW_BACKGROUND", true));
		editor.putBoolean("PREF_SHOW_STATUS_SPEED", dst.getBoolean("PREF_SHOW_STATUS_SPEED", true));
		editor.putBoolean("PREF_STATBAR_COLOR", dst.getBoolean("PREF_STATBAR_COLOR", (ANDROID_API_LEVEL < 9)));
		editor.putBoolean("PREF_SHOW_SPEED_OVERLAY", dst.getBoolean("PREF_SHOW_SPEED_OVERLAY", false));
		editor.putBoolean("PREF_NONUNI_DIGITS", dst.getBoolean("PREF_NONUNI_DIGITS", true));
		editor.putBoolean("PREF_MIN_HUD_MODE", dst.getBoolean("PREF_MIN_HUD_MODE", true));
		editor.putBoolean("PREF_FULL_SCREEN", dst.getBoolean("PREF_FULL_SCREEN", true));
		editor.putBoolean("PREF_AUTO_NIGHT", dst.getBoolean("PREF_AUTO_NIGHT", true));
		editor.putBoolean("PREF_HAPTIC_FEEDBACK", dst.getBoolean("PREF_HAPTIC_FEEDBACK", true));
		editor.putBoolean("PREF_STOP_POWER_OFF_TIMEOUT", dst.getBoolean("PREF_STOP_POWER_OFF_TIMEOUT", false));
		editor.putBoolean("PREF_MAXSPEED_SHOT", dst.getBoolean("PREF_MAXSPEED_SHOT", false));
		editor.putBoolean("PREF_MAXSPEED_SHOT_ENABLED", dst.getBoolean("PREF_MAXSPEED_SHOT_ENABLED", false));
		editor.putBoolean("PREF_DUMMY", false);

		editor.putInt("CURR_PREF", dst.getInt("CURR_PREF", 1));
		// A string set has no usable default here, so it is written only when dst holds one.
		Set<String> bt_devices = dst.getStringSet("PREF_STARTUP_BT_DEVICES", null);
		if(bt_devices != null)
			editor.putStringSet("PREF_STARTUP_BT_DEVICES", bt_devices);
		editor.putString("PREF_TRACKBOX", dst.getString("PREF_TRACKBOX", ""));
		
		editor.commit();
	}
	
	/**
	 * Builds one AppPreferences per loaded profile, in list order. The returned index starts as
	 * num and is replaced by the position of the last profile flagged global. When num is -1 and
	 * none is flagged, a default global entry is appended and its index is returned. Every other
	 * entry is then linked to that global entry.
	 */
	private static int createAndLoadPreferences(int num) {
		int p_g_num = num, i = 0;
		AppPreferences p;
		
		for(DbProfile pr : profiles) {
			p = new AppPreferences(db, (int)pr.getId());
			if(pr.isGlobal())
				p_g_num = i; 
			
			preferences.add(p);
			i++;
		}

		if(p_g_num < 0) {
			createDefGlobalPreference();
			p_g_num = preferences.size() - 1;
		}

		i = 0;
		for(AppPreferences pr : preferences) {
			if(i != p_g_num)
				pr.setGlobals(preferences.get(p_g_num));
			i++;
		}
		
		return p_g_num;
	}

	@NonNull
	private static AppPreferences createDefGlobalPreference() {
		DbProfile global = new DbProfile(0, "Global", true);
		AppPreferences pg = new AppPreferences(db, global.getId());
		pg.setDefGlobalValues();
		profiles.add(global);
		preferences.add(pg);
		return pg;
	}


	/**
	 * Clears the profile list and the database, then rebuilds them with the global entry first and
	 * the default profile second, which are the positions deleteProfile protects. The default
	 * profile imports the app's default shared preferences, and CURR_PREF is set by name through
	 * setCurrentProfile.
	 */
	private static void createDefaultProfiles() {
        profiles.clear();
        db.clearAll();

		AppPreferences pg = createDefGlobalPreference();

		DbProfile profile = addNewProfileLocked(mDefaultProfileName);
        AppPreferences p = new AppPreferences(db, profile.getId());
        p.setGlobals(pg);
        
        SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(mContext);
        if(def != null) {
        	p.importPreferences(def, true);
        }
        preferences.add(p);
		globalPref = preferences.get(0);
		setCurrentProfile(mDefaultProfileName);
	}
	
	
	public static boolean createNewProfile(Context context, String profileName, boolean makeFromCurrent) {
		DbProfile profile = addNewProfileLocked(profileName);
		if(profile == null)
			return false;
		
		// With makeFromCurrent, the current profile's preferences are passed to the three-argument
		// constructor as the base; otherwise the new profile starts from the plain constructor.
		AppPreferences p = makeFromCurrent ? 
				new AppPreferences(db, profile.getId(), preferences.get(mCurrentProfile)) : 
				new AppPreferences(db, profile.getId());
		p.setGlobals(globalPref);
		preferences.add(p);
		return true;
	}

	/**
	 * Matches names case-insensitively but only at index 2 or later, so the first two entries can
	 * never be deleted. The current and edited indexes are shifted to stay on the same profiles.
	 * For example, with current at 4, deleting index 2 moves current to 3; deleting the current
	 * profile falls back to index 1. The shifted index is saved before the entries are removed.
	 */
	public static boolean deleteProfile(String profile, Context context) {
		int i = 0;
		for (DbProfile p : profiles) {
			if(p.getName().equalsIgnoreCase(profile) && i > 1) {
				if (i == mCurrentProfile) {
					mCurrentProfile = 1;
					DbProfile dp = profiles.get(1);
					mCurrentProfileId = dp.getId();
					mCurrentProfileName = dp.getName();
				}
				else if (i < mCurrentProfile)
					mCurrentProfile--;
				
				if (i == mEditedPreference)
					mEditedPreference = 1;
				else if (i < mEditedPreference)
					mEditedPreference--;
				globalPref.edit().putInt("CURR_PREF", mCurrentProfile).commit();
				
				//delete all data and meters from db for this profile
				preferences.get(i).clearAllDataWithMeters();
				db.deleteProfile(p);
				preferences.remove(i);
				profiles.remove(i);
				return true;
			}
			i++;
		}
		return false;
	}


	/**
	 * Runs the one-time database repair only when the stored version code is in [3190, 3200) or
	 * [1191, 1200) and PREF_FIX_1963 is still unset. It then sets that flag and resets
	 * PREF_APP_OVERLAY_NUM. MUSIC_PACKAGE is read before the repair and written back only if it is
	 * longer than one character. A true result tells init to reload the preferences.
	 */
	private static boolean fixingBugs() {
		SharedPreferences sp = getGlobalSharedPreferences(mContext);
		if(sp != null) {
			int verCode = sp.getInt("PREF_VERSION_CODE", 0);
			boolean isFixed = sp.getBoolean("PREF_FIX_1963", false);
			if ((verCode >= 3190 && verCode < 3200 || verCode >= 1191 && verCode < 1200) && !isFixed) { // bug fixing
				String music = sp.getString("MUSIC_PACKAGE", "");
				db.fixDbError1_9_63();
				SharedPreferences.Editor editor = sp.edit();
				if(editor != null) {
					editor.putBoolean("PREF_FIX_1963", true);
					editor.putInt("PREF_APP_OVERLAY_NUM", 0);
					if (music.length() > 1)
						editor.putString("MUSIC_PACKAGE", music);
					editor.commit();
				}
				return true;
			}
		}
		
		return false;
	}
	
	public static String[] getBackupDatabasesNamesList(Context context) {
		String s[] = new String[1];
		s[0] = "../databases/" + PreferencesDBHelper.getDbName();
		return s;
	}
	
	/**
	 * packageName + "_preferences" is the file name that PreferenceManager uses for the default
	 * shared preferences.
	 */
	public static String[] getBackupPreferenceNamesList(Context context) {
		String s[] = new String[1];
		
		int i=0;
		s[i++] = context.getPackageName() + prefSuffix;
		
		return s;
	}
	
	public static int getCount() {
		return profiles.size();
	}
	
	public static long getCurrentProfileId() {
		return mCurrentProfileId;
	}
	
	public static String getCurrentProfileName() {
		return mCurrentProfileName;
	}
	
	/**
	 * The context is not used; the result is the AppPreferences at the current index.
	 */
	public static SharedPreferences getCurrentSharedPreferences(Context context) {
		return preferences.get(mCurrentProfile);
	}

	public static String getDbDirName() {
		return dbDirName;
	}
	
	/**
	 * Returns null when the edited index is past the end of the list, for example after profiles
	 * shrink.
	 */
	public static SharedPreferences getEditedPreference(Context context) {
		if(preferences.size() > mEditedPreference) {
			return preferences.get(mEditedPreference);
		}
		else
			return null;
	}

	public static String getEditedPreferenceName() {
		if(profiles.size() > mEditedPreference) {
			return profiles.get(mEditedPreference).getName();
		}
		else
			return null;
	}

	/**
	 * Returns null until init(Context) has stored a context, even though globalPref itself is
	 * static.
	 */
	public static SharedPreferences getGlobalSharedPreferences(Context context) {
		if(mContext != null)
			return globalPref;
		else
			return null;
	}

	public static int getMaxProfilesNum(Context context) {
		if(Utils.isPro(context, Utils.speedoProPattern))
			return MAX_PROFILES;
		else
			return 2;
	}
	
	public static String getPreferenceDirName() {
		return preferencesDirName;
	}
	
	// Strip the ".xml" extension from a preference file name
	private static String getPreferenceFromFilename(String name) {
		int end = name.lastIndexOf(".xml");
		return name.substring(0, end);
	}
	
	public static String[] getProfileList(Context context) {
		// The array is sized for exactly one global entry. A profile with a null name leaves a
		// trailing null slot.
		String s[] = new String[profiles.size() - 1];
		int i = 0, j = 0;
		for(i=0; i<profiles.size(); i++) {
			if(!profiles.get(i).isGlobal()) {
				String ppp = profiles.get(i).getName();
				if(ppp != null)
					s[j++] = ppp;
			}
		}
		return s;
	}
	
	public static ProfileManager getProfileManager() {
		return mThis;
	}
	
	// Get Global shared preference object
	public static SharedPreferences getStaticGlobalSharedPreferences(Context context) {
		if(mContext != null)
			return mContext.getSharedPreferences(newGlobalPrefName, Context.MODE_PRIVATE);
		else
			return null;
	}
	
	private static void importOldGlobals(Context context) {
		SharedPreferences vs = context.getSharedPreferences(globalPrefName, Context.MODE_PRIVATE);
		if(vs != null) {
			copyGlobals(globalPref, vs);
		}
	}
	
	/**
	 * Runs once: the PREF_IMPORTED_2DB flag on the global preferences short-circuits later calls.
	 * Each stored preference file other than the default one and its "_0" variant becomes a new
	 * profile, named by its PREF_PROFILE_NAME or the empty-name placeholder. Each one is built
	 * with the default profile at index 1 as its base. The returned count includes files whose
	 * profile could not be created.
	 */
	public static int importXmlProfiles(Activity activity) {
		
		SharedPreferences pg = getGlobalSharedPreferences(activity);
		if(pg != null && pg.getBoolean("PREF_IMPORTED_2DB", false)) {
			return 0;
		}
		
		importOldGlobals(activity);
		File fl[] = FileHelper.getPreferencesList(activity);
		int cnt = 0;
		String prefName 		= packageName + prefSuffix + ".xml";
		String defProfileName 	= packageName + prefSuffix  + "_0.xml";
		
		if(fl != null) {
			cnt = 0;
			SharedPreferences sp;
			for(File f : fl) {
				String fnm = f.getName();
				if(!fnm.contentEquals(prefName) && !fnm.contentEquals(defProfileName)) {
					sp = activity.getSharedPreferences(getPreferenceFromFilename(fnm), 0);
					if(sp != null) {
						DbProfile profile = addNewProfileLocked(sp.getString("PREF_PROFILE_NAME", emptyProfileName));
						if(profile != null) {
							AppPreferences p = new AppPreferences(db, (int)profile.getId(), preferences.get(1));
				        	p.importPreferences(sp, false);
				        	p.setGlobals(globalPref);
				            preferences.add(p);
						}
					}
					cnt++;
				}
			}
			
		}
		
		if(pg != null) {
			SharedPreferences.Editor editor = pg.edit();
			if(editor != null) {
				editor.putBoolean("PREF_IMPORTED_2DB", true);
				editor.commit();
			}
		}
		
		return cnt;
	}


	public static void init(final Context context) {
		init(context, false);
	}

	/**
	 * initialize manager; on backup restore the profiles database is cleared first
	 * @param context
	 * @param onBackupRestore
	 */
	public static void init(final Context context, boolean onBackupRestore) {
		// Locks on the class so that concurrent callers run the one-time setup only once.
		synchronized (ProfileManager.class) {
			mContext = context;
			init(onBackupRestore);
		}
	}
	
	/**
	 * Does nothing after the first run until initOnBackupRestore clears isInited. On backup
	 * restore the database is wiped first. Fewer than two stored profiles means there is no usable
	 * global plus user pair, so the defaults are rebuilt.
	 */
	private static void init (boolean onBackupRestore) {
		if(!isInited) {
			isInited = true;
			packageName = mContext.getPackageName();
			preferencesDirName = FileHelper.getPreferencesDirName(mContext);
			mDefaultProfileName = mContext.getResources().getString(R.string.profiles_default_name);
			dbDirName = FileHelper.getDbDirName(mContext);
			
			boolean firstRun = false;
			
			db = PreferencesDBHelper.getInstance(mContext);
			if(onBackupRestore) {
				db.clearAll();
			}
			profiles = db.getAllProfiles();
			int dcs = profiles.size();
			int globalNum;
			if((profiles.isEmpty()) || ((dcs < 2))) {
				createDefaultProfiles();
				globalNum = 0;
				firstRun = true;
			} else {
				globalNum = createAndLoadPreferences(-1);
			}

			globalPref = preferences.get(globalNum);
			initGlobalSharedPref(mContext);
					
			// The saved index is clamped. For example, CURR_PREF = 5 with only 3 profiles falls
			// back to 1.
			mCurrentProfile = globalPref.getInt("CURR_PREF", 1);
			if(mCurrentProfile >= profiles.size())
				mCurrentProfile = 1;
			
			mCurrentProfileId = profiles.get(mCurrentProfile).getId();
			mCurrentProfileName = profiles.get(mCurrentProfile).getName();
	
			if(!firstRun) {
				//fix DB bug for 1.9.63
				if (fixingBugs()) {
					// After the database repair, the preference objects are rebuilt from profiles.
					// Passing globalNum keeps the earlier global position unless a flagged global
					// entry is found.
					preferences.clear();
					globalPref = preferences.get(createAndLoadPreferences(globalNum));
				}
			}
			Log.d(TAG, "init OK");
		} 
	}

	private static void initGlobalSharedPref(Context context) {
		SharedPreferences vs = context.getSharedPreferences(newGlobalPrefName, Context.MODE_PRIVATE);
		if(vs != null) {
			copyGlobals(vs, globalPref);
		}
	}

	/**
	 * Resets all cached state and runs setup again with the context stored by an earlier
	 * init(Context). It does not clear the database, unlike init(context, true).
	 */
	public static void initOnBackupRestore() {
		globalPref = null;
		mCurrentProfileName = null;
		mCurrentProfileId = 0;
		preferences.clear();
		profiles.clear();
		isInited = false;
		init(false);
	}
	
	public static boolean isExist(String profile) {
		return false;
	}
	
	/**
	 * Renames the first case-insensitive match, which may be the global entry, and persists the
	 * change through db.putProfile.
	 */
	public static boolean renameProfile(String profile, String newName, Context context) {
		for(DbProfile p : profiles) {
			if(p.getName().equalsIgnoreCase(profile)) {
				p.setName(newName);
				db.putProfile(p);
				return true;
			}
		}
		return false;
	}

	public static void resetProfileMeters(String profile, Context context) {
	}

	/**
	 * Unlike deleteProfile, this calls clearAllData rather than clearAllDataWithMeters and keeps
	 * the profile and its list positions.
	 */
	public static void revertProfile(String profile, Context context) {
		int i = 0;
		for(DbProfile p : profiles) {
			if(p.getName().equalsIgnoreCase(profile)) {
				preferences.get(i).clearAllData();
				return;
			}
			i++;
		}
	}
	
	/**
	 * Skips the global entry and persists the matched index, not the id, as CURR_PREF in the
	 * global preferences.
	 */
	public static boolean setCurrentProfile(String profile) {
		int i = 0;
		for(DbProfile p : profiles) {
			if(!p.isGlobal() && p.getName().equalsIgnoreCase(profile)) {
				mCurrentProfile = i;
				mCurrentProfileId = p.getId();
				mCurrentProfileName = p.getName();
				SharedPreferences.Editor editor = globalPref.edit();
				if(editor != null) {
					editor.putInt("CURR_PREF", i);
					editor.commit();
				}
				return true;
			}
			i++;
		}
		return false;
	}
	
	/**
	 * The loop doesn't stop, so with duplicate names the last match wins; an unknown name leaves
	 * the edited index unchanged.
	 */
	public static void setEditedPreference(String profile) {
		int i = 0;
		for(DbProfile p : profiles) {
			if(!p.isGlobal() && p.getName().equalsIgnoreCase(profile)) {
				mEditedPreference = i;
			}
			i++;
		}
	}	

	
	/**
	 * Copies globalPref into the new global file until its UPDATED flag is set. That flag and the
	 * Bluetooth device set are written only when globalPref holds such a set.
	 */
	private static void setNewGlobalPreference(Context context) {
		if(context != null && globalPref != null) {
			SharedPreferences nvs = context.getSharedPreferences(newGlobalPrefName, Context.MODE_PRIVATE);
			if(nvs != null && !nvs.getBoolean("UPDATED", false)) {
				copyGlobals(nvs, globalPref);
				Set<String> bt_devices = globalPref.getStringSet("PREF_STARTUP_BT_DEVICES", null);
				if(bt_devices != null) {
					SharedPreferences.Editor editor = nvs.edit();
					if(editor != null) {
						editor.putStringSet("PREF_STARTUP_BT_DEVICES", bt_devices);
						editor.putBoolean("UPDATED", true);
						editor.commit();
					}
				}
			}
		}
	}
	
	//logs when the speed units return to 1 after having been set to 0
	private boolean trigger = false;
	@Override
	public void onSharedPreferenceChanged (SharedPreferences shp, String key) {

		// The speed-units value is stored as a string and parsed on every change; a non-numeric
		// value makes parseInt throw. trigger is never cleared, so once units have been 0, every
		// later change seen while they are 1 is logged.
		int u = Integer.parseInt(shp.getString("PREF_SPEED_UNITS", "1")); 
		if (trigger && u == 1) {
			Log.d(TAG, "trigger");
		}
		
		if (u == 0)
			trigger = true;
	}
		
	/**
	 * Writes globalPref's values back into the file named by globalPrefName, the one that
	 * importOldGlobals reads.
	 */
	void saveGlobals() {
		SharedPreferences vs = mContext.getSharedPreferences(globalPrefName, Context.MODE_PRIVATE);
		if(vs != null && globalPref != null) {
			copyGlobals(vs, globalPref);
		}
	}
}
