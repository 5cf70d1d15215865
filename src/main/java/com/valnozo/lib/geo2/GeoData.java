package com.valnozo.lib.geo2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

/**
 * The geodetic part of a track point record. Nothing in the app gives a point geodetic data beyond
 * its Location fields, so this part is empty: it writes and reads no bytes.
 */
public class GeoData {

	public GeoData() {
	}

	public GeoData(DataInputStream dis) {
	}

	public GeoData(ObjectInputStream ois) {
	}

	public static void writeToFile(RandomAccessFile raf) {
	}

	public static void writeToStream(DataOutputStream dos) {
	}

	public static void writeToObjectStream(ObjectOutputStream oos) {
	}
}
