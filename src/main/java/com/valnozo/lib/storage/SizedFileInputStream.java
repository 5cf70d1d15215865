/*
 * Opens a file for reading and keeps the file's size and absolute path as they were when it was
 * opened.
 */
package com.valnozo.lib.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SizedFileInputStream extends FileInputStream {

	private final long length;
	private final String path;
	
	public SizedFileInputStream(File file) throws FileNotFoundException {
		super(file);
		// The length is read once here, so a later change to the file's size does not change
		// getLength.
		length = file.length();
		path = file.getAbsolutePath();
	}
	
	public long getLength() {
		return length;
	}
	
	public String getPath() {
		return path;
	}
}
