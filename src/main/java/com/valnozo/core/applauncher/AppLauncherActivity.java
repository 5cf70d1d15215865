package com.valnozo.core.applauncher;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valnozo.core.CoreUtils;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.appservices.Cell;
import com.valnozo.core.appservices.FolderCell;
import com.valnozo.core.appservices.ShortcutCell;
import com.valnozo.core.preferences.ProfileManager;

/**
 * The launcher screen that SpeedometerBaseActivity.applyHudCommand opens (request 11): the
 * DashboardWorkspace grid over the three lists of AppListCache (apps, navi, comm). It builds the
 * cells the workspace, the lists and AppLauncherDialogs ask for, and runs the pickers that add
 * apps and shortcuts.
 */
public class AppLauncherActivity extends AppCompatActivity {
	private static final int REQUEST_PICK_APPLICATION = 1;
	private static final int REQUEST_PICK_SHORTCUT = 2;
	private static final int REQUEST_CREATE_SHORTCUT = 3;

	/** A folder holds as many cells as a list of AppListCache. */
	private static final int FOLDER_SIZE = 36;

	boolean immersiveMode = true;

	private AppIconCache iconCache;
	private DashboardWorkspace workspace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this);
		if (prefs != null) {
			immersiveMode = prefs.getBoolean("PREF_FULL_SCREEN", true);
		}
		if (immersiveMode) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		iconCache = new AppIconCache(this);
		AppListCache store = new AppListCache(this, iconCache, getPackageManager());
		// 0 apps, 1 navi, 2 comm; navi and comm get their default shortcuts on the first run
		for (int category = 0; category < 3; category++) {
			store.loadCache(category);
		}

		workspace = new DashboardWorkspace(this, store);
		setContentView(workspace);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CoreUtils.inApp(this, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CoreUtils.inApp(this, false);
	}

	@Override
	public void onBackPressed() {
		// back leaves a folder first, and closes the launcher at the top of a list
		if (!workspace.navigateUp()) {
			workspace.exitWorkspace();
		}
	}

	/**
	 * A cell for an installed activity, or null when the package manager resolves none.
	 */
	public ShortcutCell createPhoneShortcut(Intent data, int flags) {
		PackageManager pm = getPackageManager();
		ResolveInfo info = pm.resolveActivity(data, flags);
		if (info == null) {
			return null;
		}
		Bitmap icon = iconCache.getIcon(data.getComponent(), info);
		return new ShortcutCell(pm, info, icon, data);
	}

	public ShortcutCell createMapShortcut(Intent data) {
		return createPhoneShortcut(data, 0);
	}

	/**
	 * The app picked in addApplication.
	 */
	public ShortcutCell shortcutFromAppIntent(Intent intent) {
		if (intent.getComponent() == null) {
			return null;
		}
		return createPhoneShortcut(intent, PackageManager.MATCH_DEFAULT_ONLY);
	}

	/**
	 * The shortcut an app made for addShortcut: its intent, name and icon (a bitmap or an icon
	 * resource of the app).
	 */
	public ShortcutCell shortcutFromPackageIntent(Intent data) {
		Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		if (intent == null || name == null) {
			return null;
		}

		Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		Intent.ShortcutIconResource iconResource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		if (icon == null && iconResource != null) {
			try {
				Resources res = getPackageManager().getResourcesForApplication(iconResource.packageName);
				icon = IconRenderer.createIcon(res.getDrawable(res.getIdentifier(iconResource.resourceName, null, null)), this);
			} catch (Exception e) {
				// no icon: the dial draws the shortcut image
			}
		}
		return new ShortcutCell(name, icon, intent);
	}

	public void createFolder(String name) {
		workspace.addCell(new FolderCell(name, FOLDER_SIZE));
	}

	/**
	 * The first row of the item menu: remove the item.
	 */
	public void handleItemAction(Cell item) {
		if (item != null) {
			workspace.commitItem(item);
		}
	}

	public void addApplication() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		pick(mainIntent, ResourceIds.title_select_application, REQUEST_PICK_APPLICATION);
	}

	public void addShortcut() {
		pick(new Intent(Intent.ACTION_CREATE_SHORTCUT), ResourceIds.title_select_shortcut, REQUEST_PICK_SHORTCUT);
	}

	private void pick(Intent what, int titleRes, int requestCode) {
		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_INTENT, what);
		pickIntent.putExtra(Intent.EXTRA_TITLE, getText(titleRes));
		start(pickIntent, requestCode);
	}

	private void start(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, ResourceIds.unable_to_launch_act, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_PICK_APPLICATION:
			workspace.addAppFromIntent(data);
			break;
		case REQUEST_PICK_SHORTCUT:
			// the picked activity makes the shortcut
			start(data, REQUEST_CREATE_SHORTCUT);
			break;
		case REQUEST_CREATE_SHORTCUT:
			workspace.addPackageFromIntent(data);
			break;
		}
	}
}
