/*
 * Lets the user export the tracks queued in TrackStore as GPX or KML, with action-bar tabs over a
 * ViewPager whose pages come from SectionsPagerAdapter. Each export fragment loads its option
 * flags from the current profile's SharedPreferences when its view is built. Either of its two
 * buttons saves the flags, asks TrackStore to write or share the marked tracks, and sets the
 * activity result to RESULT_OK. The result stays RESULT_CANCELED if no button is pressed. The KML
 * page is offered only when the process check in UtilityHelpers passes.
 */
package com.valnozo.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.lib.UtilityHelpers;

import java.util.Iterator;
import java.util.List;

public class BaseTrackExportActivity extends androidx.appcompat.app.AppCompatActivity implements ActionBar.TabListener {
   SectionsPagerAdapter pagerAdapter;
   ViewPager viewPager;

   static {
      Integer.parseInt(Build.VERSION.SDK);
   }

   public void initViews() {
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // initViews runs before setContentView, so an override cannot find views from this layout
      // yet.
      this.initViews();
      this.setContentView(LayoutIds.tracks_trips_stats_activity);
      this.pagerAdapter = new SectionsPagerAdapter(this.getSupportFragmentManager(), this);
      ActionBar actionBar = this.getSupportActionBar();
      actionBar.setHomeButtonEnabled(false);
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
      ViewPager pager = (ViewPager)this.findViewById(ViewIds.pager);
      this.viewPager = pager;
      pager.setAdapter(this.pagerAdapter);
      // Swiping selects the matching tab, and selecting a tab moves the pager in onTabSelected().
      this.viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
         @Override
         public void onPageSelected(int position) {
            actionBar.setSelectedNavigationItem(position);
         }
      });

      // getCount() returns 2 or 1, so this adds only the GPX tab, or the GPX and KML tabs.
      for(int index = 0; index < this.pagerAdapter.getCount(); ++index) {
         actionBar.addTab(actionBar.newTab().setText(this.pagerAdapter.getPageTitle(index)).setTabListener(this));
      }

      // Default result, which either export button in a fragment overwrites with RESULT_OK.
      this.setResult(RESULT_CANCELED);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Paired with onResume: every pause reports this activity inactive and every resume reports
      // it active.
      AppHelper.setAppActive(this, false);
   }

   @Override
   protected void onResume() {
      super.onResume();
      AppHelper.setAppActive(this, true);
   }

   @Override
   public void onTabReselected(ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction transaction) {
   }

   @Override
   public void onTabSelected(ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction transaction) {
      this.viewPager.setCurrentItem(tab.getPosition());
   }

   @Override
   public void onTabUnselected(ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction transaction) {
   }

   /**
    * GPX page: three check boxes for speed, accuracy and bearing feed the three flags that are
    * loaded from preferences, saved back and passed to TrackStore.
    */
   public static class GpxExportFragment extends Fragment {
      CheckBox accuracyCheckBox;
      boolean exportAccuracy = false;
      boolean exportBearing = false;
      boolean exportSpeed = false;
      CheckBox bearingCheckBox;
      TextView filesListView;
      /**
       * Fallback texts, replaced by string resources in loadPreferences before the label is set.
       */
      private String manyTracksLabel = "Export %d tracks";
      TextView exportLabelView;
      private String singleTrackLabel = "Export track";
      CheckBox speedCheckBox;
      private String someTracksLabel = "Export %d tracks";

      /**
       * commit writes synchronously, so the flags are stored before the export call that follows;
       * a null preferences object or editor skips saving without error.
       */
      private void savePreferences() {
         SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this.getActivity());
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putBoolean("PREF_EXPORT_SPEED", this.exportSpeed);
               editor.putBoolean("PREF_EXPORT_ACCURACY", this.exportAccuracy);
               // the bearing flag is stored under its own key
               editor.putBoolean("PREF_EXPORT_BEARING", this.exportBearing);
               editor.commit();
            }
         }

      }

      /**
       * Runs from onCreateView, so the fragment must already be attached for getResources and
       * getActivity. Missing keys leave every flag false.
       */
      public void loadPreferences() {
         Resources resources = this.getResources();
         this.singleTrackLabel = resources.getString(ResourceIds.export_1_track);
         this.someTracksLabel = resources.getString(ResourceIds.export_some_tracks);
         this.manyTracksLabel = resources.getString(ResourceIds.export_many_tracks);
         SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this.getActivity());
         if (preferences != null) {
            this.exportSpeed = preferences.getBoolean("PREF_EXPORT_SPEED", false);
            this.exportAccuracy = preferences.getBoolean("PREF_EXPORT_ACCURACY", false);
            // Reads the bearing key, separate from exportSpeed.
            this.exportBearing = preferences.getBoolean("PREF_EXPORT_BEARING", false);
         }

      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View view = inflater.inflate(LayoutIds.export_2gpx_fragment, container, false);
         this.loadPreferences();
         this.exportLabelView = (TextView)view.findViewById(ViewIds.parkDist);
         this.speedCheckBox = (CheckBox)view.findViewById(ViewIds.addSpeed);
         this.accuracyCheckBox = (CheckBox)view.findViewById(ViewIds.addAccuracy);
         this.bearingCheckBox = (CheckBox)view.findViewById(ViewIds.addBearing);
         this.filesListView = (TextView)view.findViewById(ViewIds.filesList);
         // The count picks the label: 1 uses the single label, 2 to 4 the 'some' label, and 0,
         // negatives or 5 and up the 'many' label. For example, 3 formats someTracksLabel with 3,
         // and 7 formats manyTracksLabel with 7.
         int trackCount = TrackStore.getExportingCount();
         if (trackCount == 1) {
            this.exportLabelView.setText(this.singleTrackLabel);
         } else if (trackCount <= 1 || trackCount > 4) {
            this.exportLabelView.setText(String.format(this.manyTracksLabel, trackCount));
         } else {
            String label = String.format(this.someTracksLabel, trackCount);
            this.exportLabelView.setText(label);
         }

         // When the process check fails, the email button shows another string, but its click
         // handler is still set below.
         if (!UtilityHelpers.isProcessNamed(this.getActivity(), UtilityHelpers.appPackage)) {
            ((Button)view.findViewById(ViewIds.toEmail)).setText(ResourceIds.export_2_email_free);
         }

         // Every name is followed by a newline, including the last; a null list leaves the files
         // list text as inflated.
         List<String> names = TrackStore.getExportingNames();
         if (names != null) {
            StringBuilder builder = new StringBuilder();
            Iterator<String> iterator = names.iterator();

            while(iterator.hasNext()) {
               String name = iterator.next();
               builder.append(name);
               builder.append('\n');
            }

            TextView filesList = this.filesListView;
            if (filesList != null) {
               filesList.setText(builder.toString());
            }
         }

         // Each check box may be absent from the layout; then its flag keeps the value loaded from
         // preferences.
         CheckBox checkBox = this.speedCheckBox;
         if (checkBox != null) {
            checkBox.setChecked(this.exportSpeed);
            this.speedCheckBox.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View clicked) {
                  // Only the field changes here; nothing is stored until an export button is
                  // pressed.
                  GpxExportFragment.this.exportSpeed = ((CheckBox)clicked).isChecked();
               }
            });
         }

         checkBox = this.accuracyCheckBox;
         if (checkBox != null) {
            checkBox.setChecked(this.exportAccuracy);
            this.accuracyCheckBox.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View clicked) {
                  GpxExportFragment.this.exportAccuracy = ((CheckBox)clicked).isChecked();
               }
            });
         }

         checkBox = this.bearingCheckBox;
         if (checkBox != null) {
            checkBox.setChecked(this.exportBearing);
            this.bearingCheckBox.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View clicked) {
                  GpxExportFragment.this.exportBearing = ((CheckBox)clicked).isChecked();
               }
            });
         }

         // Saving comes first, so the chosen flags become the defaults next time whatever the
         // export call does.
         view.findViewById(ViewIds.toSD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
               GpxExportFragment.this.savePreferences();
               TrackStore.exportMarked(GpxExportFragment.this.getActivity(), GpxExportFragment.this.exportSpeed, GpxExportFragment.this.exportAccuracy, GpxExportFragment.this.exportBearing);
               GpxExportFragment.this.getActivity().setResult(Activity.RESULT_OK);
            }
         });
         view.findViewById(ViewIds.toEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
               GpxExportFragment.this.savePreferences();
               TrackStore.shareMarked(GpxExportFragment.this.getActivity(), GpxExportFragment.this.exportSpeed, GpxExportFragment.this.exportAccuracy, GpxExportFragment.this.exportBearing);
               GpxExportFragment.this.getActivity().setResult(Activity.RESULT_OK);
            }
         });
         return view;
      }
   }

   /**
    * KML page: it has no option check boxes, so its flags keep the values loaded from preferences
    * and are passed as they are to the simple export calls.
    */
   public static class KmlExportFragment extends Fragment {
      boolean exportAccuracy = false;
      boolean exportSpeed = false;
      boolean exportSpeedFlag = false;
      TextView filesListView;
      private String manyTracksLabel = "Export %d tracks";
      TextView exportLabelView;
      private String singleTrackLabel = "Export track";
      private String someTracksLabel = "Export %d tracks";

      /**
       * Writes back the values loadPreferences read, since nothing on this page changes them.
       */
      private void savePreferences() {
         SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this.getActivity());
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putBoolean("PREF_EXPORT_SPEED", this.exportSpeed);
               editor.putBoolean("PREF_EXPORT_ACCURACY", this.exportAccuracy);
               editor.putBoolean("PREF_EXPORT_SPEED", this.exportSpeedFlag);
               editor.commit();
            }
         }

      }

      public void loadPreferences() {
         Resources resources = this.getResources();
         this.singleTrackLabel = resources.getString(ResourceIds.export_1_track);
         this.someTracksLabel = resources.getString(ResourceIds.export_some_tracks);
         this.manyTracksLabel = resources.getString(ResourceIds.export_many_tracks);
         SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this.getActivity());
         if (preferences != null) {
            this.exportSpeed = preferences.getBoolean("PREF_EXPORT_SPEED", false);
            this.exportAccuracy = preferences.getBoolean("PREF_EXPORT_ACCURACY", false);
            this.exportSpeedFlag = preferences.getBoolean("PREF_EXPORT_SPEED", false);
         }

      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View view = inflater.inflate(LayoutIds.export_2kml_fragment, container, false);
         this.loadPreferences();
         this.exportLabelView = (TextView)view.findViewById(ViewIds.parkDist);
         this.filesListView = (TextView)view.findViewById(ViewIds.filesList);
         // Same count-to-label rule as the GPX page: 1 single, 2 to 4 'some', anything else
         // 'many'.
         int trackCount = TrackStore.getExportingCount();
         if (trackCount == 1) {
            this.exportLabelView.setText(this.singleTrackLabel);
         } else if (trackCount <= 1 || trackCount > 4) {
            this.exportLabelView.setText(String.format(this.manyTracksLabel, trackCount));
         } else {
            String label = String.format(this.someTracksLabel, trackCount);
            this.exportLabelView.setText(label);
         }

         if (!UtilityHelpers.isProcessNamed(this.getActivity(), UtilityHelpers.appPackage)) {
            ((Button)view.findViewById(ViewIds.toEmail)).setText(ResourceIds.export_2_email_free);
         }

         List<String> names = TrackStore.getExportingNames();
         if (names != null) {
            StringBuilder builder = new StringBuilder();
            Iterator<String> iterator = names.iterator();

            while(iterator.hasNext()) {
               String name = iterator.next();
               builder.append(name);
               builder.append('\n');
            }

            TextView filesList = this.filesListView;
            if (filesList != null) {
               filesList.setText(builder.toString());
            }
         }

         // Uses the exportMarkedSimple and shareMarkedSimple calls; the order of saving, exporting
         // and setting RESULT_OK matches the GPX page.
         view.findViewById(ViewIds.toSD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
               KmlExportFragment.this.savePreferences();
               TrackStore.exportMarkedSimple(KmlExportFragment.this.getActivity(), KmlExportFragment.this.exportSpeed, KmlExportFragment.this.exportAccuracy, KmlExportFragment.this.exportSpeedFlag);
               KmlExportFragment.this.getActivity().setResult(Activity.RESULT_OK);
            }
         });
         view.findViewById(ViewIds.toEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
               KmlExportFragment.this.savePreferences();
               TrackStore.shareMarkedSimple(KmlExportFragment.this.getActivity(), KmlExportFragment.this.exportSpeed, KmlExportFragment.this.exportAccuracy, KmlExportFragment.this.exportSpeedFlag);
               KmlExportFragment.this.getActivity().setResult(Activity.RESULT_OK);
            }
         });
         return view;
      }
   }

   public static class SectionFragment extends Fragment {
      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // The arguments carry the section_number set in SectionsPagerAdapter.getItem.
         View view = inflater.inflate(LayoutIds.fragment_section_dummy, container, false);
         this.getArguments();
         return view;
      }
   }

   /**
    * Maps pager positions to pages: 0 is always GPX, 1 is KML only when the process check passes,
    * and any other position gets a placeholder SectionFragment.
    */
   public static class SectionsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
      Context context;

      public SectionsPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager, Context context) {
         super(fragmentManager);
         this.context = context;
      }

      @Override
      public int getCount() {
         // Uses the same process check as getItem(), so a count of 2 always means position 1 returns the
         // KML page.
         return UtilityHelpers.isProcessNamed(this.context, UtilityHelpers.appPackage) ? 2 : 1;
      }

      @Override
      public Fragment getItem(int position) {
         if (position != 0) {
            Fragment fragment;
            if (position != 1) {
               fragment = new BaseTrackExportActivity.SectionFragment();
               Bundle arguments = new Bundle();
               // The placeholder gets a 1-based section number, so position 2 carries 3.
               arguments.putInt("section_number", position + 1);
               fragment.setArguments(arguments);
               return fragment;
            } else if (UtilityHelpers.isProcessNamed(this.context, UtilityHelpers.appPackage)) {
               return new BaseTrackExportActivity.KmlExportFragment();
            } else {
               // Position 1 with a failed process check gets a placeholder carrying section_number
               // 2 instead of the KML page.
               fragment = new BaseTrackExportActivity.SectionFragment();
               Bundle arguments = new Bundle();
               arguments.putInt("section_number", position + 1);
               fragment.setArguments(arguments);
               return fragment;
            }
         } else {
            return new BaseTrackExportActivity.GpxExportFragment();
         }
      }

      /**
       * Titles do not consult getCount(). Position 1 is titled KML even when that page is not offered,
       * but onCreate asks only for positions below getCount().
       */
      public CharSequence getPageTitle(int position) {
         if (position != 0) {
            return position != 1 ? "New" : "KML";
         } else {
            return "GPX";
         }
      }
   }
}
