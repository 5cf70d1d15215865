/*
 * Fragment offering an onLocation(Location) entry point for location updates.
 */
package com.valnozo.core.parking;

import android.location.Location;
import androidx.fragment.app.Fragment;

public class ParkingListAndMapFragment extends Fragment {

	public void onLocation(Location location) {
	}

}
