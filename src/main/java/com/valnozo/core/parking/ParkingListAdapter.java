/*
 * List adapter that turns parking POIs into rows. Items of type IPoi.POI_PARKING use the
 * parking_slot layout, which shows an access icon, an access label and an age. All other items use
 * car_parking_item. updateLocation stores the position in a static GpsLocation, recomputes every
 * POI's distance, sorts the list by distance and refreshes. setPois and setSelectedHash also
 * refresh the list. getView then fills each row with distance, a bearing arrow, the name and, for
 * parking rows, access details and selection colors.
 */
package com.valnozo.core.parking;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnozo.core.LayoutIds;
import com.valnozo.core.ViewIds;
import com.valnozo.core.tools.DistanceUnits;
import com.valnozo.core.views.ArrowView;
import com.valnozo.toolcore.config.ThemeConfig;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.parking.Parking;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.poi.Poi;
import com.valnozo.toolcore.utils.FontAwesome;
import com.valnozo.toolcore.utils.FormatUtils;

import java.util.Collections;
import java.util.List;

/**
 * Rows for parking POIs. Type 100 items are treated as Parking and get access and fee details.
 */
public class ParkingListAdapter extends BaseAdapter {

    private final Context context;
    private List<IPoi> pois = null;

    private String unknownLabel = "";
    private String freeAccessLabel = "Free access";
    private String paidLabel = "Paid";
    private String permissiveLabel = "Permissive";
    private String customersLabel = "Customers";

    /**
     * Glyph codes that are drawn with the FontAwesome typeface getView sets on accessIcon.
     */
    private String unknownIcon = "\uf128";
    private String freeIcon = "\uf118";
    private String paidIcon = "\uf0d6";
    private String permissiveIcon = "\uf084";
    private String customersIcon = "\uf07a";

    /**
     * Static, so a location given to any adapter is seen by every adapter. Until the first
     * updateLocation call it is null, and rows show "--" with an unturned arrow.
     */
    private static GpsLocation gpsLocation = null;
    private LayoutInflater inflater;
    /**
     * Hash of the highlighted POI. PoiList passes 0 when nothing is selected.
     */
    private long selectedHash = 0;

    public ParkingListAdapter(Context context) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void updateLocation(Location location){
        if (gpsLocation == null)
            gpsLocation = new GpsLocation("gps");
        gpsLocation.set(location);
        // Without a list, the location is only stored. POIs set later keep their old distances
        // until the next call.
        if (pois != null){

            double lat = gpsLocation.getLatitude();
            double lon = gpsLocation.getLongitude();

            for (IPoi poi: pois){
                // Distance goes into slot 0, which is the slot getView reads back with
                // getDistance(0).
                poi.setDistance(0, poi.distanceTo(lat, lon));
            }

            // The list given to setPois is sorted in place. PoiList holds the same list object, so
            // its position indexing stays aligned with the rows.
            Collections.sort(pois, Poi.Comparators.distanceComparator);
            notifyDataSetChanged();
        }
    }

    public void setPois(List<IPoi> pois){
        this.pois = pois;
        notifyDataSetChanged();
    }

    public void setSelectedHash(long hash){
        this.selectedHash = hash;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pois != null?pois.size():0;
    }

    @Override
    public Object getItem(int position) {
        return pois != null?pois.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever a location update re-sorts the list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let ListView recycle parking_slot rows only into parking rows. This keeps
        // accessIcon and allowedText bound whenever a parking POI is drawn.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        IPoi poi = pois != null?pois.get(position):null;
        // A null POI counts as the non-parking type, matching the layout getView inflates for it.
        return poi != null && poi.getType() == IPoi.POI_PARKING ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;

        IPoi poi = pois != null?pois.get(position):null;

        // creating views ---
        if (convertView == null) {
            if (poi != null){
                if (poi.getType() == IPoi.POI_PARKING) {
                    convertView = inflater.inflate(LayoutIds.parking_slot, null);
                } else {
                    convertView = inflater.inflate(LayoutIds.car_parking_item, null);
                }
            } else {
                convertView = inflater.inflate(LayoutIds.car_parking_item, null);
            }

            // binding views
            holder = new ItemViewHolder();
            holder.distanceText = (TextView) convertView.findViewById(ViewIds.parkDist);
            holder.unitText = (TextView) convertView.findViewById(ViewIds.distUnit);
            holder.ageText = (TextView) convertView.findViewById(ViewIds.parkAge);
            holder.arrow = (ArrowView) convertView.findViewById(ViewIds.arrow);
            holder.nameText = (TextView) convertView.findViewById(ViewIds.parkName);

            if (poi != null){
                if (poi.getType() == IPoi.POI_PARKING) {
                    // These two views are bound only for parking rows. Later code touches them
                    // only under the same type check.
                    holder.allowedText = (TextView) convertView.findViewById(ViewIds.parkAllowed);

                    holder.accessIcon = (TextView) convertView.findViewById(ViewIds.accessIcon);
                    holder.accessIcon.setTypeface(FontAwesome.getTypeface(context));
                }
           }
            // add to view
            convertView.setTag(holder);
        }
        else{
            holder = (ItemViewHolder) convertView.getTag();
        }

        if (poi != null){
            boolean selected = selectedHash == poi.getHash();

            // location and distance
            if (gpsLocation != null) {
                String d = DistanceUnits.getInstance(null).format(poi.getDistance(0), 2);
                holder.distanceText.setText(d);
                // The arrow angle is the bearing to the POI minus the device's own bearing. For
                // example, a POI at 90° seen while heading 30° gives 60°.
                double bearing = gpsLocation.bearingToLatLon(poi.getLatitude(), poi.getLongitude()) - gpsLocation.getBearing();
                if (holder.arrow != null)
                    holder.arrow.setAngle((float) (bearing));
            } else {
                holder.distanceText.setText("--");
                if (holder.arrow != null)
                    holder.arrow.setAngle(0);
            }

            // unit
            if (holder.unitText != null) {
                holder.unitText.setText(DistanceUnits.getInstance(null).getUnitLabel());
            }

            // name
            boolean noName = true;
            if (holder.nameText != null){
                String name = poi.getName();
                if (name != null && name.length() > 0){
                    noName = false;
                    holder.nameText.setText(name);
                } else {
                    holder.nameText.setText("");
                }
            }

            // access
            if (poi.getType() == IPoi.POI_PARKING) {
                // The cast assumes every POI_PARKING item is a Parking instance.
                Parking lot = (Parking) poi;
                String access = unknownLabel;
                // A paid lot always shows the paid label and icon, whatever its access code is.
                if (lot.isPaid() > 0){
                    access = paidLabel;
                    holder.accessIcon.setText(paidIcon);
                } else{
                    // Access codes 0, 1 and 2 map to free, permissive and customers. Any other
                    // code keeps the unknown label and gets the unknown icon.
                    switch (lot.getAccess()){
                        case 0:
                            access = freeAccessLabel;
                            holder.accessIcon.setText(freeIcon);
                            break;
                        case 1:
                            access = permissiveLabel;
                            holder.accessIcon.setText(permissiveIcon);
                            break;
                        case 2:
                            access = customersLabel;
                            holder.accessIcon.setText(customersIcon);
                            break;
                        default:
                            holder.accessIcon.setText(unknownIcon);
                            break;
                    }
                }

                // The access text is shown only when no name is displayed, so the row never shows
                // both.
                if (noName){
                    holder.allowedText.setText(access);
                } else{
                    holder.allowedText.setText("");
                }

                // age
                holder.ageText.setText(FormatUtils.formatDuration(lot.getAge()));

                // selection colors
                if (selected) {
                    convertView.setBackgroundColor(ThemeConfig.getInstance(null).getPrimaryColor());
                    holder.accessIcon.setTextColor(ThemeConfig.getInstance(null).getContrastColor());
                    holder.allowedText.setTextColor(ThemeConfig.getInstance(null).getContrastColor());
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                    holder.accessIcon.setTextColor(ThemeConfig.getInstance(null).getPrimaryColor());
                    holder.allowedText.setTextColor(ThemeConfig.getInstance(null).getPrimaryColor());
                }
            }
        }

        return convertView;
    }

    static class ItemViewHolder extends BaseViewHolder {
        TextView allowedText;
        TextView accessIcon;
    }
}
