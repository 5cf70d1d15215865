package com.valnozo.lib.track;

import android.location.Location;

import java.io.OutputStream;

/**
 * One output format for tracks; export writes a whole Track to the caller's stream, while the
 * other methods emit it piece by piece.
 */
public interface TrackExporter {
	// Export track to output stream
	public void export(Track track, OutputStream oStream);

	public String getFormatName();
	
	public void addPoint(Location pt);
    
    // segment finished
	public void endSegment();
	
	// segment started
	public void startSegment();
	
	// begin document
	public void beginDocument();
    
	// end document
	public void endDocument();
	
	// document metadata, after the header
	public void writeMetadata();
	
	// track started, before its first segment
	public void beginTrack();
	
	// begin markers
	public void beginMarkers();
	
	// end markers
	public void endMarkers();
	
	public void addWaypoint(Location pt);
	
	public void addMarker(Location pt);
	
	public void close();
}
