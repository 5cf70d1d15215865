/*
 * Maps a ListViewFactory list constant and a view type to a concrete ListSubview for the tracks,
 * trips or shots list. The context and item index are passed straight to that view's constructor.
 * The returned view has no listeners attached yet.
 */
package com.valnozo.core.widget;

import android.content.Context;

import com.valnozo.core.screenshot.ShotActionView;
import com.valnozo.core.screenshot.ShotListItemView;
import com.valnozo.core.tracks.track.TrackItemView;
import com.valnozo.core.tracks.track.TrackView;
import com.valnozo.core.tracks.controls.TripListControlView;
import com.valnozo.core.tracks.controls.TripListView;

public class SubviewFactory {

	// viewType 0 creates the list item view, 1 the control view; unknown combinations give null
	public static ListSubview create(int listType, Context context, int itemIndex, int viewType) {
		ListSubview subview = null;
		
		switch (listType) {
		case ListViewFactory.TRACKS_LIST:
			// e.g. TRACKS_LIST with viewType 1 yields a TrackView for that item index, and
			// viewType 0 yields a TrackItemView.
			if (viewType == 0)
				subview = new TrackItemView(context, itemIndex);
			else if (viewType == 1)
				subview = new TrackView(context, itemIndex);			
			break;
		case ListViewFactory.TRIPS_LIST:
            if (viewType == 0) {
                subview = new TripListView(context, itemIndex);
            } else if (viewType == 1) {
                subview = new TripListControlView(context, itemIndex);
            }
			break;
		case ListViewFactory.SHOTS_LIST:
			if (viewType == 0) {
				subview = new ShotListItemView(context, itemIndex);
			} else if (viewType == 1) {
				subview = new ShotActionView(context, itemIndex);
			}
			break;
		}
		
		return subview;
	}
}
