/*
 * Shows trips, tracks and statistics pages in a ViewPager whose pages stay in step with action bar
 * tabs both ways: a swipe selects the matching tab, and a tab selection moves the pager. onCreate
 * builds the pager adapter, takes over a restored tracks fragment when the fragment manager
 * already holds one, and fills the titles. It then applies the fullscreen and keep-screen-on flags
 * and adds one tab per page. openExport starts an export screen for a result, and the return from
 * that screen reloads the tracks list. Back finishes the activity with a zoom transition.
 */
package com.valnozo.core;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;

public class TracksTripsStatsActivity extends FragmentActivity implements ActionBar.TabListener {
    @SuppressWarnings("unused")
	private static String tag = "TracksTripsStatsActivity";
    /**
     * Read once when the class loads, and compared against API levels in onCreate and onKeyDown.
     */
    final static int sdkVersion = Build.VERSION.SDK_INT;
    
    boolean ready = false;

    TracksTripsPagerAdapter pagerAdapter;

    ViewPager viewPager;
    
    private boolean fullScreen = true;

    /**
     * Without stored preferences the field default keeps the window fullscreen.
     */
    public void applyWindowFlags() {
        getResources();
        SharedPreferences p = ProfileManager.getCurrentSharedPreferences(TracksTripsStatsActivity.this);
    	if(p != null) {
    		fullScreen = p.getBoolean("PREF_FULL_SCREEN", true);
    	}
        
    	if(fullScreen) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	} else {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    }
    
    public void openExport() {
    	// Request code 1 is the value onActivityResult matches to reload the tracks list.
    	Intent exportIntent = new Intent(TracksTripsStatsActivity.this, BaseTrackExportActivity.class);
    	startActivityForResult(exportIntent, 1);
        ApiFeatures.getInstance().getAdapter()
		.overridePendingTransition(this, 
		   R.anim.zoom_enter, R.anim.zoom_exit);
    	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 (openExport) is handled. The list is reloaded for any result code,
        // including a cancel, and once more on RESULT_OK.
        if(requestCode == 1) {
        	if(resultCode == RESULT_OK) {
        		pagerAdapter.tracks.refreshAdapter(); 
        	}
        	pagerAdapter.tracks.refreshAdapter();
           
        }
    }
    
    @Override
    public void onBackPressed() {
    	// finish comes first so the zoom transition set right after applies to this exit.
    	finish();
        ApiFeatures.getInstance().getAdapter()
		.overridePendingTransition(this, 
		   R.anim.zoom_enter, R.anim.zoom_exit);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getResources();
        setContentView(R.layout.tracks_trips_stats_activity);
        
        // The title bar is removed only below API 14; from 14 up it is kept, because the tabs set
        // up below live in the action bar.
        if(sdkVersion < 14) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
    	// Picks the title by whether the running process has the name UtilityHelpers.appPackage.
    	if(UtilityHelpers.isProcessNamed(this, UtilityHelpers.appPackage)) {
    		this.setTitle(R.string.app_name_pro);
        } else {
    		this.setTitle(R.string.app_name);
        }
        
        // Titles must be filled before the tab loop below, which reads each tab's text through
        // getPageTitle(i).
        pagerAdapter = new TracksTripsPagerAdapter(getSupportFragmentManager());
        // FragmentPagerAdapter tags each fragment it adds as "android:switcher:" + pager id + ":"
        // + position, so position 1 is the tracks page. After a restore, that existing fragment
        // replaces the adapter's fresh one in the tracks field, so onActivityResult refreshes the
        // list that is actually attached.
        Fragment restoredTracks = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        if(restoredTracks instanceof TracksListFragment) {
            pagerAdapter.tracks = (TracksListFragment) restoredTracks;
        }
        // The second argument fills a format placeholder in the string resource, if the resource
        // has one.
        pagerAdapter.titles[0] = getString(R.string.title_trips_list, "TRIPS");
        pagerAdapter.titles[1] = getString(R.string.title_tracks_list, "TRACKS");
        pagerAdapter.titles[2] = getString(R.string.title_meters_stats_list, "STATISTICS");
        
        applyWindowFlags();

        ApiFeatures.getInstance().getAdapter()
		.overridePendingTransition(this, 
		   R.anim.zoom_enter, R.anim.zoom_exit);

        // Keeps the display on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
        
        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // This covers the page-to-tab direction; onTabSelected covers the tab-to-page direction.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter. Also specify this Activity object, which implements
            // the TabListener interface, as the callback (listener) for when
            // this tab is selected.
            actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

    }

    /**
     * Below API 5 the platform does not call onBackPressed, so a first, unrepeated back press is
     * routed to it by hand; on later levels the default key handling calls it.
     */
    @TargetApi(5)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if ((sdkVersion < 5) && (keyCode == KeyEvent.KEYCODE_BACK)
	            && (event.getRepeatCount() == 0)) {
            onBackPressed();
            return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();

        // Paired with setAppActive(this, true) in onResume.
        AppHelper.setAppActive(this, false);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        AppHelper.setAppActive(this, true);
    }


	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        // Moves the pager to the tapped tab's position, the reverse of the page listener set in
        // onCreate.
        viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	
	/**
	 * Fixed three-page adapter that keeps its fragments in public fields so the activity can reach
	 * them, for example to refresh the tracks list; the activity fills titles after construction.
	 */
	public static class TracksTripsPagerAdapter extends FragmentPagerAdapter {

		public TripsListFragment trips = null; 
		public TracksListFragment tracks = null;
		public MeterStatsFragment stats = null;
		public String[] titles = new String[3];

		/**
		 * The three fragments are created eagerly here, so getItem for positions 0 to 2 returns
		 * these same objects each time.
		 */
		public TracksTripsPagerAdapter(FragmentManager fm) {
			super(fm);
			trips = new TripsListFragment();
			tracks = new TracksListFragment(); 
			stats = new MeterStatsFragment();
			
		}

		@Override
		public Fragment getItem(int position) {
			// Any other position gets a new fragment whose section_number is position + 1, so
			// position 3 gives 4. This is not reached while getCount() returns 3.
			switch(position) {
			case 0: return trips;
			case 1: return tracks;
			case 2: return stats;
			}
			// default
			Fragment fragment = new TracksListFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", position + 1);
            fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
        public CharSequence getPageTitle(int position) {
            // A title that was never set comes back as null, and a position past the array gets a
            // generated name; for example, position 3 gives "Section 4".
            if(position < titles.length)
            	return titles[position];
            else
            	return "Section " + (position + 1);
		}
		
	}

}
