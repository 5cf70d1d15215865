/*
 * Writes a track as GPX text to the stream passed to export. export must be called before any
 * write method, since it sets the track and the writer. The nesting of the tags needs the order
 * beginDocument, writeMetadata, beginTrack, then segments of waypoints, then endDocument and
 * close. All times are formatted in UTC.
 */
package com.valnozo.core.tracks;

import android.app.Activity;
import android.location.Location;
import android.text.TextUtils;

import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackExporter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * GPX 1.1 writer; speed, accuracy and bearing of each point go into its extensions when asked for
 * (the three options of the GPX export page).
 */
public class OptionsExporter implements TrackExporter {
	private final boolean addSpeed;
	private final boolean addAccuracy;
	private final boolean addBearing;
	/**
	 * The constructor sets this format to UTC, so the literal Z suffix is true.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	private Track track;
	private PrintWriter out;

	public OptionsExporter(Activity owner, boolean addSpeed, boolean addAccuracy, boolean addBearing) {
		this.addSpeed = addSpeed;
		this.addAccuracy = addAccuracy;
		this.addBearing = addBearing;
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void export(Track track, OutputStream oStream) {
		this.track = track;
		out = new PrintWriter(oStream);
	}

	@Override
	public String getFormatName() {
		return "gpx";
	}

	@Override
	public void beginDocument() {
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<gpx version=\"1.1\" creator=\"Ulysse Speedometer\" xmlns=\"http://www.topografix.com/GPX/1/1\">");
	}

	@Override
	public void writeMetadata() {
		out.println("<metadata><name>" + TextUtils.htmlEncode(track.getName()) + "</name><time>"
				+ timeFormat.format(track.getStat().getStartTime()) + "</time></metadata>");
	}

	@Override
	public void beginTrack() {
		out.println("<trk><name>" + TextUtils.htmlEncode(track.getName()) + "</name>");
	}

	@Override
	public void startSegment() {
		out.println("<trkseg>");
	}

	@Override
	public void addWaypoint(Location pt) {
		// Locale.US keeps a dot as the decimal separator whatever the device locale; latitude and
		// longitude get seven decimals, e.g. 12.3456789, elevation one.
		out.print(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\"><ele>%.1f</ele><time>%s</time>",
				pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), timeFormat.format(pt.getTime())));
		// The extensions element is written only when at least one option is on, so an export with
		// all three off has none.
		if (addSpeed || addAccuracy || addBearing) {
			out.print("<extensions>");
			if (addSpeed) out.print(String.format(Locale.US, "<speed>%.2f</speed>", pt.getSpeed()));
			if (addAccuracy) out.print(String.format(Locale.US, "<accuracy>%.1f</accuracy>", pt.getAccuracy()));
			if (addBearing) out.print(String.format(Locale.US, "<bearing>%.1f</bearing>", pt.getBearing()));
			out.print("</extensions>");
		}
		out.println("</trkpt>");
	}

	@Override
	public void endSegment() {
		out.println("</trkseg>");
	}

	@Override
	public void endDocument() {
		// The trk opened in beginTrack is closed here together with gpx.
		out.println("</trk>");
		out.println("</gpx>");
	}

	@Override
	public void close() {
		// Closing the PrintWriter flushes its buffer and closes the stream passed to export.
		out.close();
	}

	// Track passes null here: no separate points or markers are written.
	@Override
	public void addPoint(Location pt) {
	}

	@Override
	public void addMarker(Location pt) {
	}

	@Override
	public void beginMarkers() {
	}

	@Override
	public void endMarkers() {
	}
}
