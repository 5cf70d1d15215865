/*
 * A list adapter that shows points of interest as rows, with an extra access label and icon for
 * parking entries. setPoiInfo supplies the list. onLocation stores the device fix in a static
 * GpsLocation shared by every adapter instance, writes each item's distance into slot 0, sorts the
 * list by distance and refreshes it. setSelection stores a hash that getView compares with each
 * parking item to highlight the matching row. getView builds or reuses row views through a holder
 * kept in the view tag, then fills in distance, unit, bearing arrow, name and parking fields.
 */
package com.valnozo.core.parking;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnozo.core.R;
import com.valnozo.core.tools.DataConverter;
import com.valnozo.core.views.ArrowView;
import com.valnozo.toolcore.config.AppConfig;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.parking.Parking;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.poi.Poi;
import com.valnozo.toolcore.utils.FontUtils;
import com.valnozo.toolcore.utils.StringUtils;

import java.util.Collections;
import java.util.List;

public class PoiAdapter extends BaseAdapter {

    private final Context mContext;
    private LayoutInflater mInflater; // The layout inflater used by adapter

    /**
     * This is static, so every adapter instance shares one fix. It stays null until the first
     * onLocation call, and until then getView shows "--" and a zero arrow angle.
     */
    private static GpsLocation mLocation = null;
    private List<IPoi> mPoiList = null;

    /**
     * getView picks one of these labels from the parking item's paid flag and access code.
     * accessUnknown covers any code other than 0, 1 or 2.
     */
    private String accessUnknown = "";
    private String accessFree = "Free access";
    private String accessPaid = "Paid";
    private String accessPermissive = "Permissive";
    private String accessCustomers = "Customers";

    /**
     * These glyph strings pair with the labels above and are shown in parkAccessIcon, which has
     * the FontAwesome typeface.
     */
    private String accessUnknownIcon = "\uf128";
    private String accessFreeIcon = "\uf118";
    private String accessPaidIcon = "\uf0d6";
    private String accessPermissiveIcon = "\uf084";
    private String accessCustomersIcon = "\uf07a";

    /**
     * getView compares this with each parking item's getHash() to decide the highlighted row, and
     * setSelection changes it.
     */
    private long selectedItemHash = 0;

    public PoiAdapter(Context appContext) {
        mContext = appContext;
        mInflater = LayoutInflater.from(appContext);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the list shows nothing until setPoiInfo is called.
        if (mPoiList != null)
            return mPoiList.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        if (mPoiList != null)
            return mPoiList.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever onLocation re-sorts the list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // There are two row layouts: type 1 is parking_slot for parking items and type 0 is
        // car_parking_item for the rest. The list then only passes back a recycled view of the
        // same type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        IPoi poi = (IPoi) getItem(position);
        // A null item, for example when no list is set, counts as type 0.
        return (poi != null && poi.getType() == IPoi.POI_PARKING) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PoiViewHolderBase holder;
        IPoi poi = null;
        if (mPoiList != null)
            poi = mPoiList.get(position);

        // A new row is inflated without a parent; the layout depends on whether the item is a
        // parking entry.
        if (convertView == null) {
            if (poi != null) {
                if (poi.getType() == IPoi.POI_PARKING) { // parking
                    convertView = mInflater.inflate(R.layout.parking_slot, null);
                    holder = new ViewHolder();
                } else {
                    convertView = mInflater.inflate(R.layout.car_parking_item, null);
                    holder = new PoiViewHolderBase();
                }
            } else { // default:
                convertView = mInflater.inflate(R.layout.car_parking_item, null);
                holder = new PoiViewHolderBase();
            }
            holder = new ViewHolder();
            // A lookup returns null for a view the chosen layout lacks. Further down, arrow,
            // distanceUnit and name are checked for null before use.
            holder.distance = (TextView) convertView.findViewById(R.id.parkDist);
            holder.distanceUnit = (TextView) convertView.findViewById(R.id.distUnit);
            holder.age = (TextView) convertView.findViewById(R.id.parkAge);
            holder.arrow = (ArrowView) convertView.findViewById(R.id.arrow);
            holder.name = (TextView) convertView.findViewById(R.id.parkName);


            if (poi != null) {
                // The access views are looked up only for parking rows, which are the only rows
                // the parking branch below writes to.
                if (poi.getType() == IPoi.POI_PARKING) {
                    ((ViewHolder) holder).parkAccess = (TextView) convertView.findViewById(R.id.parkAllowed);
                    ((ViewHolder) holder).parkAccessIcon = (TextView) convertView.findViewById(R.id.accessIcon);
                    ((ViewHolder) holder).parkAccessIcon.setTypeface(FontUtils.FontAwesome.get(mContext));
                }
            }

            // The holder is stored in the tag so a recycled row skips the findViewById calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (poi != null) {
            // Selection is decided by hash equality, not by position, so it survives re-sorting.
            boolean selected = selectedItemHash == poi.getHash();

            if (mLocation != null) {
                // Uses the distance stored in slot 0 by onLocation.
                String dstr = DataConverter.getInstance(null).getDistanceString(poi.getDistance(0), 2);
                holder.distance.setText(dstr);

                // The arrow angle is the bearing to the item minus the device heading. For
                // example, item at 90° and heading 30° gives 60°; item at 10° and heading 350°
                // gives -340°, passed unnormalised.
                double relBearing = mLocation.bearingToLatLon(poi.getLatitude(), poi.getLongitude()) - mLocation.getBearing();
                if (holder.arrow != null)
                    holder.arrow.setAngle((float) (relBearing));
            } else {
                holder.distance.setText("--");
                if (holder.arrow != null)
                    holder.arrow.setAngle(0);
            }

            if (holder.distanceUnit != null) {
                String unit = DataConverter.getInstance(null).getDistanceUnits();
                holder.distanceUnit.setText(unit);
            }
            // noName stays true when the item has no name or the row has no name view. It later
            // decides whether the access label is shown.
            boolean noName = true;
            if (holder.name != null) {
                String name = poi.getName();
                if (name != null && name.length() > 0) {
                    holder.name.setText(name);
                    noName = false;
                } else
                    holder.name.setText("");
            }
            if (poi.getType() == IPoi.POI_PARKING) {
                Parking p = (Parking) poi;
                String access;
                // A paid flag above zero overrides the access code.
                if (p.isPaid() > 0) {
                    access = accessPaid;
                    ((ViewHolder) holder).parkAccessIcon.setText(accessPaidIcon);
                } else {
                    // Access code 0 is free, 1 permissive and 2 customers; any other value falls
                    // to unknown.
                    switch (p.getAccess()) {
                        case 0:
                            access = accessFree;
                            ((ViewHolder) holder).parkAccessIcon.setText(accessFreeIcon);
                            break;
                        case 1:
                            access = accessPermissive;
                            ((ViewHolder) holder).parkAccessIcon.setText(accessPermissiveIcon);
                            break;
                        case 2:
                            access = accessCustomers;
                            ((ViewHolder) holder).parkAccessIcon.setText(accessCustomersIcon);
                            break;
                        default:
                            access = accessUnknown;
                            ((ViewHolder) holder).parkAccessIcon.setText(accessUnknownIcon);
                            break;
                    }
                }
                // The access text appears only on rows without a name and is cleared otherwise,
                // because recycled rows keep old text.
                if (noName)
                    ((ViewHolder) holder).parkAccess.setText(access);
                else
                    ((ViewHolder) holder).parkAccess.setText("");
                holder.age.setText(StringUtils.timeSpanToString(p.getAge()));
                // Colours are set in both branches because a recycled row may carry the other
                // state. Selected rows get a primary-colour background with contrasting text;
                // others get a transparent background with primary-colour text.
                if (selected) {
                    convertView.setBackgroundColor(AppConfig.getInstance(null).getPrimaryColor());
                    ((ViewHolder) holder).parkAccessIcon.setTextColor(AppConfig.getInstance(null).getBaseContrastMonoColor());
                    ((ViewHolder) holder).parkAccess.setTextColor(AppConfig.getInstance(null).getBaseContrastMonoColor());
                } else {
                    convertView.setBackgroundColor(0x00000000);
                    ((ViewHolder) holder).parkAccessIcon.setTextColor(AppConfig.getInstance(null).getPrimaryColor());
                    ((ViewHolder) holder).parkAccess.setTextColor(AppConfig.getInstance(null).getPrimaryColor());
                }
            }
        }

        return convertView;
    }

    /**
     * Creates the shared location lazily on the first fix. The sort reorders the list passed to
     * setPoiInfo in place, since the adapter holds that same reference.
     */
    public void onLocation(Location loc) {
        if (mLocation == null)
            mLocation = new GpsLocation("gps");
        mLocation.set(loc);

        if (mPoiList != null) {
            double pLatitude = mLocation.getLatitude();
            double pLongitude = mLocation.getLongitude();
            double distance;

            for (IPoi poi : mPoiList) {
                // Slot 0 holds the distance from the device, which getView and the distance
                // comparator read.
                distance = poi.distanceTo(pLatitude, pLongitude);
                poi.setDistance(0, distance);
            }
            Collections.sort(mPoiList, Poi.Comparators.distanceComparator);

            notifyDataSetChanged();
        }
    }

    static class ViewHolder extends PoiViewHolderBase {
        TextView parkAccess, parkAccessIcon;
    }

    /**
     * Keeps the caller's list itself, so later onLocation calls reorder it for the caller too.
     */
    public void setPoiInfo(List<IPoi> pkl) {
        mPoiList = pkl;

        notifyDataSetChanged();
    }

    /**
     * Only rows whose item hash equals this value are drawn highlighted.
     */
    public void setSelection(long hash) {
        selectedItemHash = hash;
        notifyDataSetChanged();
    }
}
