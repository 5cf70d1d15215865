/*
 * Writes a track as KML to the stream passed to export, which must be called first because it sets
 * the track and the writer. All waypoints of a segment go into one coordinates list, and each
 * segment opens its own LineString inside the single Placemark.
 */
package com.valnozo.core.tracks;

import android.app.Activity;
import android.location.Location;
import android.text.TextUtils;

import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackExporter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * KML writer: the track as one placemark with a line string of its points.
 */
public class SimpleExporter implements TrackExporter {
	private Track track;
	private PrintWriter out;

	public SimpleExporter(Activity owner) {
	}

	@Override
	public void export(Track track, OutputStream oStream) {
		this.track = track;
		out = new PrintWriter(oStream);
	}

	@Override
	public String getFormatName() {
		return "kml";
	}

	@Override
	public void beginDocument() {
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\">");
	}

	@Override
	public void writeMetadata() {
		out.println("<Document><name>" + TextUtils.htmlEncode(track.getName()) + "</name>");
	}

	@Override
	public void beginTrack() {
		out.println("<Placemark><name>" + TextUtils.htmlEncode(track.getName()) + "</name>");
	}

	@Override
	public void startSegment() {
		out.println("<LineString><tessellate>1</tessellate><coordinates>");
	}

	@Override
	public void addWaypoint(Location pt) {
		// KML puts longitude before latitude and then altitude, one triple per line, e.g.
		// 12.3456789,45.6789012,100.0.
		out.println(String.format(Locale.US, "%.7f,%.7f,%.1f", pt.getLongitude(), pt.getLatitude(), pt.getAltitude()));
	}

	@Override
	public void endSegment() {
		out.println("</coordinates></LineString>");
	}

	@Override
	public void endDocument() {
		// Closes the Placemark opened in beginTrack and the Document opened in writeMetadata.
		out.println("</Placemark></Document>");
		out.println("</kml>");
	}

	@Override
	public void close() {
		// Closing flushes the buffered writer and closes the stream passed to export.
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
