package com.valnozo.core.tracks.track2;

import com.valnozo.core.TracksTripsStatsActivity;

/**
 * The tracks screen of the main menu: the trips, tracks and statistics pages.
 */
public class Tracks2Activity extends TracksTripsStatsActivity {
}
