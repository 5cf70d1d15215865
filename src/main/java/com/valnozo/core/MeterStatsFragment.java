/*
 * Fills a plain text list from the meters table, one formatted line per row in the provider's
 * default sort order. The work runs once, when the activity is created. The cursor is read fully
 * into strings and closed before the adapter is set, so the list holds no open cursor.
 */
package com.valnozo.core;

import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import com.valnozo.core.database.MetersColumns;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Statistics page of the tracks screen: one line per trip meter stored in SpeedometerProvider
 * (name, distance in km, total time).
 */
public class MeterStatsFragment extends ListFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ArrayList<String> lines = new ArrayList<String>();
		// The projection order fixes the indexes read below: 0 is name, 1 is total_dist, 2 is
		// total_tm.
		Cursor c = getActivity().getContentResolver().query(MetersColumns.CONTENT_URI,
				new String[] {"name", "total_dist", "total_tm"}, null, null, MetersColumns.DEFAULT_SORT_ORDER);
		// A null cursor leaves the list empty instead of failing.
		if (c != null) {
			while (c.moveToNext()) {
				// Both stored numbers are divided by 1000, giving km with one decimal and whole
				// seconds. For example, 12345 and 3725000 print as "12.3 km" and "1:02:05".
				lines.add(String.format(Locale.US, "%s  %.1f km  %s", c.getString(0), c.getDouble(1) / 1000,
						DateUtils.formatElapsedTime(c.getLong(2) / 1000)));
			}
			c.close();
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, lines));
	}
}
