/*
 * Reads, writes and renames files in the app's private storage through the given Context. I/O
 * errors are printed and swallowed: readFile then returns null, writeFile returns silently, and
 * renameFile ignores the result of renameTo.
 */
package com.valnozo.core.appservices;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStore {
	private Context context = null;
	
	public FileStore(Context cnt) {
		context = cnt;
	}
	
	public byte[] readFile(String fileName) {
		int size = 1024;
		byte[] buffer = new byte[size];

		try {
			
			FileInputStream fis = context.openFileInput(fileName);
			try {
			ByteArrayOutputStream ostr = new ByteArrayOutputStream();

			// Copies in 1024-byte chunks until read returns -1, so a 2500-byte file takes reads of
			// 1024, 1024 and 452.
			int read = fis.read(buffer, 0, size);
			while (read != -1) {
				ostr.write(buffer, 0, read);
				read = fis.read(buffer, 0, size);
			}
			
			byte [] result = ostr.toByteArray();

			return result;
			} finally {
				fis.close();
			}
			
		} 
		
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public void renameFile(String oldName, String newName) {
		File oldFile = context.getFileStreamPath(oldName);
		File newFile = new File(oldFile.getParent(), newName);
		// An existing target is deleted first, so the rename replaces it.
		if (newFile.exists()) {
			context.deleteFile(newName);			
		}
		oldFile.renameTo(newFile);
	}
	
	public void writeFile(String fileName, byte[] data) {
		try {
			// MODE_PRIVATE overwrites any existing file rather than appending.
			FileOutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				os.write(data);
			} finally {
				os.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
