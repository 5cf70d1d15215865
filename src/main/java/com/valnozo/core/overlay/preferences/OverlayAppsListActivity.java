package com.valnozo.core.overlay.preferences;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.MenuResourceIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The overlay app list screen, host of OverlayAppsAdapter: Add picks a launcher activity, the menu
 * removes the checked rows, a row's reset button restores the app's default layout and a tap on a
 * row starts the app with the layout editor.
 */
public class OverlayAppsListActivity extends ListActivity implements View.OnClickListener {

	private static final int REQUEST_PICK_APPLICATION = 6;

	private final ConcurrentHashMap<Long, Long> selectedItems = new ConcurrentHashMap<Long, Long>();
	private OverlayAppsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overlay_apps_list);
		adapter = new OverlayAppsAdapter(this, getListView(), selectedItems, 0);
		setListAdapter(adapter);
		findViewById(ViewIds.btnAdd).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.onResume();
	}

	@Override
	protected void onPause() {
		adapter.onPause();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
		pickIntent.putExtra(Intent.EXTRA_TITLE, getText(ResourceIds.title_select_application));
		startActivityForResult(pickIntent, REQUEST_PICK_APPLICATION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PICK_APPLICATION && resultCode == RESULT_OK && data != null)
			adapter.addOverlayApp(data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuResourceIds.menu_overlay2_apps_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ViewIds.delete) {
			adapter.deleteSelectedApps();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
