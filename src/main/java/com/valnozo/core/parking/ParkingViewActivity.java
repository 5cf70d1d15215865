/*
 * Shows places (request 101 from ItemRepository) on map, list and combined pages in a ViewPager
 * tied to action bar tabs. onCreate looks up the last known GPS or network fix. Only when a fix
 * exists does it request items or reuse the static cache, and then it passes the fix to the pages.
 * Items arrive in onItemsReady, which fills the cache and hands them to the list and map pages,
 * while DataEvents from EventBus go to all three pages. onPause unregisters both listeners and
 * removes the page fragments, and onResume registers them again and recreates the activity so the
 * pages are rebuilt.
 */
package com.valnozo.core.parking;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valnozo.core.R;
import com.valnozo.core.AppHelper;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.events.DataEvent;
import com.valnozo.toolcore.geo.GeoLocation;
import com.valnozo.toolcore.items.Item;
import com.valnozo.toolcore.items.ItemRepository;
import com.valnozo.toolcore.places.Place;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ParkingViewActivity extends AppCompatActivity implements ActionBar.TabListener, ItemRepository.Listener {
	/**
	 * Used as the log tag in destroyItem.
	 */
	private static String tag = "ParkingViewActivity";
    final static int sdkVersion = Build.VERSION.SDK_INT;
    
    ViewPager viewPager;
    // cached items here
    private static Collection<Item> cachedItems = null;
    
    boolean ready = false;
    /**
     * One GeoLocation serves both the repository request and the pages, and onCreate gives it the
     * last known fix.
     */
    private GeoLocation locationSource = new GeoLocation(LocationManager.GPS_PROVIDER);
    ParkingPagerAdapter pagerAdapter = null;
    
    private boolean fullScreen = true;

    /**
     * The adapter and its titles must exist before the tab loop, because tab text is read through
     * getPageTitle(i).
     */
    private void setupTabs() {

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        
        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        
        // Titles must be set before the tab loop below, which reads them through getPageTitle.
        pagerAdapter = new ParkingPagerAdapter(getSupportFragmentManager());
        pagerAdapter.titles[0] = getString(R.string.title_parking_map, "MAP");
        pagerAdapter.titles[1] = getString(R.string.title_parking_list, "LIST");
        pagerAdapter.titles[2] = getString(R.string.title_parking_combined, "COMBINED");
        
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Page-to-tab direction; onTabSelected moves the pager when a tab is chosen.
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
     * Called in onCreate before setContentView; with no stored preferences the window stays
     * fullscreen.
     */
    public void applyFullScreen() {
        SharedPreferences p = ProfileManager.getCurrentSharedPreferences(ParkingViewActivity.this);
    	if(p != null)
    		fullScreen = p.getBoolean("PREF_FULL_SCREEN", true);
        
    	if(fullScreen) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	} else {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyFullScreen();
        
        // last known position, GPS first, then network
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Location lastKnown = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // If neither provider has a fix, no items are requested and no page receives a location in
        // onCreate.
        if(lastKnown == null)
        	lastKnown = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        getResources();
        setContentView(R.layout.tracks_trips_stats_activity);

        if(sdkVersion < 14) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

    	if(UtilityHelpers.isProcessNamed(this, UtilityHelpers.appPackage)) {
    		this.setTitle(R.string.app_name_pro);
        } else {
    		this.setTitle(R.string.app_name);
        }
        
        ApiFeatures.getInstance().getAdapter()
	   .overridePendingTransition(this, 
		   R.anim.zoom_enter, R.anim.zoom_exit);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Must run before the block below, which uses pagerAdapter and its fragments.
        setupTabs();
        
        if(lastKnown != null) {
            // Three cases: a fresh start clears the cache and requests items; a restore with an
            // empty cache requests again; a restore with a cache copies it into the list page
            // without a new request.
            if(savedInstanceState == null) {
                cachedItems = null;
                // Id 101 ties this request to addListener, removeListener and getItems elsewhere
                // in this class.
                ItemRepository.get(this.getApplicationContext()).request(101, locationSource, 0.0);
            } else {
                if(cachedItems == null)
                    ItemRepository.get(this.getApplicationContext()).request(101, locationSource, 0.0);
                else {
                    // A new ArrayList is built from the cached collection, so the page receives
                    // its own list object.
                    ArrayList<Item> temp = new ArrayList<>(ParkingViewActivity.cachedItems);
                    if(pagerAdapter != null) {
                        pagerAdapter.listFragment.setItems(temp, this);
                    }
                }
            }
            locationSource.set(lastKnown);
            // Pushes the fix to every page that is still non-null.
            pagerAdapter.setLocation(locationSource);
        }
    }

    @SuppressWarnings("WeakerAccess")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataEvent event) {
        if(pagerAdapter.listFragment != null)
            pagerAdapter.listFragment.update(event.data);
        if(pagerAdapter.combinedFragment != null)
            pagerAdapter.combinedFragment.update(event.data);
        if(pagerAdapter.mapFragment != null)
            pagerAdapter.mapFragment.update(event.data);
    }

    @Override
    public View onCreateView(String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onPause() {
        // Stops repository callbacks and event delivery first, then removes each page in its own
        // transaction and nulls the references; onResume reads a null listFragment as the sign
        // that the pages must be rebuilt.
        AppHelper.setAppActive(this, false);

        ItemRepository.get(this.getApplicationContext()).removeListener(101, this);

        EventBus.getDefault().unregister(this);

        FragmentManager fm = getSupportFragmentManager();
        // deinitialize fragments
        if(pagerAdapter.listFragment != null)
            fm.beginTransaction().remove(pagerAdapter.listFragment).commit();

        if(pagerAdapter.combinedFragment != null)
            fm.beginTransaction().remove(pagerAdapter.combinedFragment).commit();

        if(pagerAdapter.mapFragment != null)
            fm.beginTransaction().remove(pagerAdapter.mapFragment).commit();
        
        pagerAdapter.listFragment = null;
        pagerAdapter.combinedFragment = null;
        pagerAdapter.mapFragment = null;
    	super.onPause();
    }


    @Override
    protected void onResume()
    {
        // The listeners are registered before the possible recreate below, and the next onPause
        // unregisters them again.
        AppHelper.setAppActive(this, true);

        EventBus.getDefault().register(this);

        ItemRepository.get(this.getApplicationContext()).addListener(101, this);

    	super.onResume();

        // The pages that onPause removed are built again by recreating the activity, which
        // reuses the cached items.
        if(pagerAdapter.listFragment == null)
            recreate();
    }

    /**
     * Placeholder page showing "Empty Page: " plus its section number; getItem builds one for any
     * position past 2.
     */
    public static class DummySectionFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Show the section number passed in the fragment's arguments.
            View rootView = inflater.inflate(R.layout.fragment_section_dummy, container, false);
            // The arguments must carry section_number; getItem sets it to position + 1.
            Bundle args = getArguments();
            ((TextView) rootView.findViewById(android.R.id.text1)).setText("Empty Page: " + args.getInt("section_number"));
            return rootView;
        }
    }

    /**
     * An inner class, so destroyItem can use the activity's tag. The fragments are created in the
     * constructor, and onPause clears the fields.
     */
    public class ParkingPagerAdapter extends FragmentPagerAdapter {

        public String[] titles = new String[3];
        public ParkingListFragment listFragment = null;
        public ParkingMapFragment mapFragment = null;
        public ParkingCombinedFragment combinedFragment = null;

        public ParkingPagerAdapter(FragmentManager fm) {
            super(fm);
            listFragment = ParkingListFragment.newInstance();
            mapFragment = new ParkingMapFragment();
            combinedFragment = new ParkingCombinedFragment();
        }

        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0:
                    return mapFragment;
                case 1:
                    return listFragment;
                case 2:
                    return combinedFragment;
            }
            Fragment fragment = new DummySectionFragment();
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
            if(position < titles.length)
                return titles[position];
            else
                return "Section " + (position + 1);
        }

        /**
         * The null checks skip pages that onPause has already cleared.
         */
        public void setLocation(Location location) {
            if(listFragment != null)
                listFragment.setLocation(location);
            if(mapFragment != null)
                mapFragment.setLocation(location);
            if(combinedFragment != null)
                combinedFragment.setLocation(location);
        }

        /**
         * Removes the dropped page in its own transaction and does not call the base method, so
         * the fragment leaves the fragment manager instead of being kept detached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if(object != null) {
                Log.d(tag, "destroyItem");
                Fragment fragment = (Fragment) object;
                FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        }
    }

    /**
     * requestId is not checked; items are always read for id 101, and every item must be a Place
     * because each one is cast. The combined page gets no items here, only the location and
     * DataEvents.
     */
    @Override
    public void onItemsReady(int requestId) {
        // The cache is set before the pages are updated, so a later recreate can reuse it.
        cachedItems = ItemRepository.get(this.getApplicationContext()).getItems(101);
        List<Item> temp = new ArrayList<>();

        for(Item val : cachedItems) {
            temp.add((Place)val);
        }
        if(pagerAdapter.listFragment != null) {
            pagerAdapter.listFragment.setItems(temp, this);
        }

        if(pagerAdapter.mapFragment != null) {
            pagerAdapter.mapFragment.setItems(temp, this);
        }
    }

    /**
     * A failed request leaves the cache and the pages unchanged.
     */
    @Override
    public void onRequestFailed(int requestId) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        // Moves the pager to the chosen tab, the reverse of the page listener in setupTabs.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }
}
