package com.valnozo.core.location;

import android.location.GnssStatus;
import android.location.GpsSatellite;

/**
 * Counts of the satellites in view and of those used in the fix.
 */
public class SatsStatus {
	public int visible = 0;
	public int used = 0;

	public void init(GnssStatus status) {
		visible = status.getSatelliteCount();
		used = 0;
		for (int i = 0; i < visible; i++) {
			if (status.usedInFix(i)) used++;
		}
	}

	public void init(Iterable<GpsSatellite> satellites) {
		visible = 0;
		used = 0;
		for (GpsSatellite s : satellites) {
			visible++;
			if (s.usedInFix()) used++;
		}
	}
}
