/*
 * Lists the activities that can take an intent as adapter rows, with one chosen row marked
 * selected. The constructor first resolves each initial intent to at most one activity, then adds
 * every activity that matches the main intent with the default category. Each entry keeps a copy
 * of its intent aimed at that activity's component. getView fills a recycled or newly built row
 * from the entry at its position, and getIntentAt hands back a copy of the stored intent for
 * launching.
 */
package com.valnozo.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that can handle an intent, after the given initial intents, each row showing the
 * label, the package and the icon in the views with the given ids. The row is built in code; the
 * one caller passes layout id 0.
 */
public class ProviderListAdapter extends BaseAdapter {
    private final Context context;
    private final PackageManager packageManager;
    /**
     * Same length and order as infos, so index i of both lists belongs to the same row.
     */
    private final List<Intent> intents = new ArrayList<Intent>();
    private final List<ResolveInfo> infos = new ArrayList<ResolveInfo>();
    private final int text1Id, text2Id, iconId;
    /**
     * -1 marks no row; any value matching no position leaves every row unselected.
     */
    private int selectedIndex = -1;

    public ProviderListAdapter(Context context, Intent intent, Intent[] initialIntents, int text1Id, int text2Id,
            int iconId, int layoutId) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.text1Id = text1Id;
        this.text2Id = text2Id;
        this.iconId = iconId;
        if (initialIntents != null) {
            for (Intent initial : initialIntents) {
                // A null or unresolvable initial intent is skipped, so there can be fewer rows
                // than initial intents.
                ResolveInfo info = initial != null ? packageManager.resolveActivity(initial, 0) : null;
                if (info != null) add(new Intent(initial), info);
            }
        }
        if (intent != null) {
            // These entries are not checked against the initial ones, so one activity can appear
            // twice.
            for (ResolveInfo info : packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                add(new Intent(intent), info);
            }
        }
    }

    private void add(Intent intent, ResolveInfo info) {
        // Naming the component sends the intent to exactly this activity rather than letting the
        // system choose again.
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        intents.add(intent);
        infos.add(info);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    /** A copy of the intent of that row, aimed at its activity; null out of range. */
    public Intent getIntentAt(int position) {
        // Returning a copy means a caller's changes never reach the stored intent.
        return position >= 0 && position < intents.size() ? new Intent(intents.get(position)) : null;
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public Object getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old texts, icon and selection, so every one of them is set
        // again below.
        View row = convertView != null ? convertView : createRow();
        ResolveInfo info = infos.get(position);
        ((TextView) row.findViewById(text1Id)).setText(info.loadLabel(packageManager));
        ((TextView) row.findViewById(text2Id)).setText(info.activityInfo.packageName);
        ((ImageView) row.findViewById(iconId)).setImageDrawable(info.loadIcon(packageManager));
        row.setSelected(position == selectedIndex);
        return row;
    }

    private View createRow() {
        LinearLayout row = new LinearLayout(context);
        ImageView icon = new ImageView(context);
        icon.setId(iconId);
        // The sizes are raw pixels, because LayoutParams take pixels.
        row.addView(icon, new LinearLayout.LayoutParams(96, 96));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView text1 = new TextView(context);
        text1.setId(text1Id);
        texts.addView(text1);
        TextView text2 = new TextView(context);
        text2.setId(text2Id);
        texts.addView(text2);
        row.addView(texts);
        return row;
    }
}
