package com.valnozo.lib.geo2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

/**
 * Geodesic part of a stored track point (TrackPoint writes it after the location fields). Points are
 * recorded in WGS84, which needs no further data, so the record is empty: the three writers and the
 * two readers agree on a length of zero bytes.
 */
public class GeoData {

	public GeoData() {
	}

	public GeoData(DataInputStream dis) throws IOException {
	}

	public GeoData(ObjectInputStream ois) throws IOException {
	}

	public void writeToFile(RandomAccessFile raf) throws IOException {
	}

	public void writeToStream(DataOutputStream dos) throws IOException {
	}

	public void writeToObjectStream(ObjectOutputStream oos) throws IOException {
	}
}
