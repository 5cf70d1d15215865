/*
 * Builds list rows and their two sub-views for a list-type constant. A row holds a main sub-view
 * (type 0) and a control sub-view (type 1).
 */
package com.valnozo.core.widget;

import android.content.Context;

import com.valnozo.core.screenshot.ShotListControlView;
import com.valnozo.core.screenshot.ShotListView2;
import com.valnozo.core.tracks.track.TrackListControlView;
import com.valnozo.core.tracks.track.TrackListView2;
import com.valnozo.core.tracks.trip.TripListControlView;
import com.valnozo.core.tracks.trip.TripListView2;

public class ListViewFactory {
	public static final int TRACKS_LIST = 0;
	public static final int TRIPS_LIST  = 1;
	public static final int STATS_LIST  = 2;
	public static final int SHOTS_LIST  = 3;
	
	/**
	 * Only the track and trip lists get rows; other types return null.
	 */
	public static TwoStateRowView newItemView(int listType, Context context, int listID, IItemMarkListener markListener) {
		switch (listType) {
			case TRACKS_LIST:
			case TRIPS_LIST: {
				return new TwoStateRowView(listType, context, listID, markListener);
			}
		}
		return null;
	}
	
	public static IListSubviewBase newSubItemView(int listType, Context context, int listID, int subviewType) {
		switch (listType) {
			case TRACKS_LIST: {
				// For any subviewType other than 0 or 1, control falls through the following cases
				// and reaches the final null.
				if(subviewType == 0) return new TrackListView2(context, listID);
				else if(subviewType == 1) return new TrackListControlView(context, listID);
			}
			case TRIPS_LIST: {
				if(subviewType == 0) return new TripListView2(context, listID);
				else if(subviewType == 1) return new TripListControlView(context, listID);
			}
			// The shots list breaks out of the switch, so its views are built after it.
			case SHOTS_LIST:
				break;
			default:
				return null;
		}
		
		if(subviewType == 0) return new ShotListView2(context, listID);
		else if(subviewType == 1) return new ShotListControlView(context, listID);

		return null;
	}
}
