package com.valnozo.core;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import com.valnozo.core.content.SpeedometerProviderUtils;
import com.valnozo.core.content.TripStatus;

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
		for (TripStatus meter : SpeedometerProviderUtils.Factory.get(getActivity()).getAllMeters()) {
			lines.add(String.format(Locale.US, "%s  %.1f km  %s", meter.getName(), meter.getTotalDistance() / 1000,
					DateUtils.formatElapsedTime(meter.getTotalTime() / 1000)));
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, lines));
	}
}
