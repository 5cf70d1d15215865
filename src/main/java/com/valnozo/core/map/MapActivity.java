/*
 * Hosts a MapFragment on a screen kept awake, passing the launching intent's extras to the
 * fragment as its arguments. A "track" extra, -1 when absent, selects a track. Its name becomes
 * the title on every resume, and it is handed to the fragment if the fragment has none set. Pause
 * and resume mark the app active or inactive through AppHelper.
 */
package com.valnozo.core.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.valnozo.core.AppHelper;
import com.valnozo.core.LayoutIds;
import com.valnozo.core.ViewIds;
import com.valnozo.core.tracks.track.TrackStore;

public class MapActivity extends androidx.appcompat.app.AppCompatActivity {
  MapFragment mapFragment = null;

  private int trackId = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(LayoutIds.map_activity);

    Intent intent = getIntent();
    if (null != intent) {
      trackId = intent.getIntExtra("track", -1);
    }

    // The fragment is added only when the layout contains the container.
    if (findViewById(ViewIds.fragment_container) != null) {

      // On recreation the fragment manager restores the fragment itself, so adding another would
      // duplicate it. mapFragment stays null here, so onResume skips the track hand-off.
      if (savedInstanceState != null) {
        return;
      }

      mapFragment = new MapFragment();

      mapFragment.setArguments(getIntent().getExtras());

      androidx.fragment.app.FragmentTransaction fmanager = getSupportFragmentManager()
        .beginTransaction();
      fmanager.add(ViewIds.fragment_container,
        mapFragment);
      fmanager.commit();
    }
  }


  @Override
  protected void onPause() {
    super.onPause();
    AppHelper.setAppActive(this, false);
  }

  @Override
  protected void onResume() {
    AppHelper.setAppActive(this, true);
    if (mapFragment != null && trackId != -1) {
      mapFragment.setTrackIndexIfUnset(trackId);
    }
    if (trackId != -1) {
      // Runs whenever a track id was supplied, even when no fragment was created in this instance.
      setTitle(TrackStore.getTrack(trackId).getName());
    }
    super.onResume();
  }
}
