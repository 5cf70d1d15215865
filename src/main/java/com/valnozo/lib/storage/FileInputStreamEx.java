/*
 * Reads a file as a FileInputStream and records its byte length and absolute path when it is
 * opened; later changes to the file don't update them.
 */
package com.valnozo.lib.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileInputStreamEx extends FileInputStream {

	private final long fileSize;
	private final String mPath; 

	public FileInputStreamEx (File file) throws FileNotFoundException {
		super(file);
		fileSize = file.length();
		mPath = file.getAbsolutePath();
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public String getPath() {
		return mPath;
	}

}
