/*
 * Backs up and restores the profile preferences, the profile database files and a fixed set of
 * cached XML files through Android's backup helpers. onCreate registers three helpers under fixed
 * keys; onBackup and onRestore run the helper pass while holding AppListCache.LOCK, and after a
 * restore ProfileManager is reinitialized so it picks up the restored data.
 */
package com.valnozo.speedometerpro;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.valnozo.core.applauncher.AppListCache;
import com.valnozo.core.preferences.ProfileManager;

import java.io.IOException;

public class UlysseBackupAgentPro extends BackupAgentHelper {
	public void onBackup(ParcelFileDescriptor oldParcelFileDescriptor, BackupDataOutput data, ParcelFileDescriptor newParcelFileDescriptor) throws IOException {
		// Code synchronizing on the same lock cannot write the cached files while they are copied.
		synchronized (AppListCache.LOCK) {
			super.onBackup(oldParcelFileDescriptor, data, newParcelFileDescriptor);
			Log.d("UlysseBackupAgentPro", "BackupAgent.onBackup() called");
		}
	}

	public void onCreate() {
		String[] prefNames = ProfileManager.getBackupPreferenceNamesList(this);		
		SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, prefNames);
		// Restore matches stored entries to helpers by key, so these keys must not change between
		// versions.
		addHelper("speedo_def_prefs", prefs);

		String[] databaseNames = ProfileManager.getBackupDatabasesNamesList(this);
		// FileBackupHelper names are taken relative to the app's files directory.
		FileBackupHelper dbHelper = new FileBackupHelper(this, databaseNames);
		addHelper("speedo_databases", dbHelper);

		FileBackupHelper configHelper = new FileBackupHelper(this, "app_cache.xml", "navi_cache.xml", "comm_cache.xml",
				"speed_apps.xml", "speed_apps_cache.xml", "media_apps.xml", "media_apps_cache.xml");
		addHelper("speedo_files", configHelper);
	}

	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newParcelFileDescriptor) throws IOException {
		synchronized (AppListCache.LOCK) {
			super.onRestore(data, appVersionCode, newParcelFileDescriptor);
			// Called after the helpers finish, so ProfileManager reads the already restored
			// preferences and files.
			ProfileManager.initOnBackupRestore();
			Log.d("UlysseBackupAgentPro", "BackupAgent.onRestore() called");
		}
	}
}
