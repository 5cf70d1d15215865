/*
 * Counts down a fixed number of days from a start time stored under prefKey in the current
 * profile's SharedPreferences; the first call to getRemainingDays records that start.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnozo.core.preferences.ProfileManager;

public class ExpiryTracker {
    private final Context context;
    private final int days;
    private final long periodMillis;
    private final String prefKey;

    public ExpiryTracker(final Context context, final int days, String prefKey) {
        this.context = context;
        this.days = days;
        // 24L makes the product long; 30 days is 2,592,000,000 ms, which is past the int limit.
        this.periodMillis = days*24L*60*60*1000L;
        this.prefKey = prefKey;
    }
    
    public int getRemainingDays() {
        final long now = System.currentTimeMillis();
        int remaining = 0;
        
        SharedPreferences mPreferences = ProfileManager.getCurrentSharedPreferences(context);
        if (mPreferences != null) {
            long start = mPreferences.getLong(prefKey, 0);
            if (start == 0) {
                SharedPreferences.Editor edit = mPreferences.edit();
                if (edit != null) {
                    edit.putLong(prefKey, now);
                    edit.commit();
                }
                
                remaining = days;
            } else {
                long elapsed = now - start;
                // Whole days left, truncated toward zero: with 30 days and 29.5 elapsed this is 0,
                // and after expiry it goes negative. A stored 0 counts as no start, and missing
                // preferences give 0.
                remaining = (int)((periodMillis - elapsed)/(1000L*24L*60L*60L));
            }
        }
        return remaining;
    }
}
