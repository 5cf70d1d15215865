/*
 * Static helpers for app file storage: recursive delete, byte copy, finding the app's databases
 * and shared_prefs folders next to its files directory, opening streams in private storage with a
 * fixed-path fallback, and resolving or opening paths on external storage. Each external-storage
 * method checks the media state first and yields a path or stream only when storage is mounted
 * read-write. Otherwise it returns null and, if given a Context, shows a Toast. No state is shared
 * between calls, and getSdOutputStream is the only method that creates folders. Open and copy
 * failures come back as null or false rather than as thrown I/O exceptions.
 */
package com.valnozo.lib.storage;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.valnozo.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

	/**
	 * Depth-first: children are removed before their directory because File.delete fails on a
	 * non-empty directory. The boolean results of delete are not checked, so a failed delete
	 * leaves entries behind without any report.
	 */
	public static void deleteRecursive(File absolutePath) {
	    if (absolutePath.isDirectory())
	        for (File child : absolutePath.listFiles())
	            deleteRecursive(child);
	
	    absolutePath.delete();
	}

    /**
     * Returns true only when every read, every write and both closes finish without an
     * IOException. A missing source or any other IOException yields false and may leave a partial
     * destination file.
     */
    public static boolean fileCopy(File fromFile, File toFile) {
    	boolean res = false;
		try {

		    InputStream inStream = new FileInputStream(fromFile);
		    try {
		    // Opened inside the outer try so that the outer finally still closes inStream if the
		    // destination can't be created; FileOutputStream creates or truncates toFile.
		    OutputStream outStream = new FileOutputStream(toFile);
		    try {

		    byte[] buffer = new byte[2048];

		    int length;
		    //copy the file content in bytes 
		    while ((length = inStream.read(buffer)) > 0){

		    	// Only the first length bytes are written because the last read usually fills the
		    	// buffer only partly; a 5000-byte file goes out in chunks such as 2048, 2048 and
		    	// 904 bytes.
		    	outStream.write(buffer, 0, length);

		    }

		    } finally {
		    	outStream.close();
		    }
		    } finally {
		    	inStream.close();
		    }
		    // Reached only after both streams have closed without error, so a failing close also
		    // yields false.
		    res = true;
		}catch(IOException e){
		}
		return res;
    }

	public static String getDbDirName(Context context) {
		String dbDir = null;
		if (context.getFilesDir() != null) {
			String raw = context.getFilesDir().getAbsolutePath();
			// Cuts the files directory back to its parent and appends databases, so
			// /data/user/0/pkg/files becomes /data/user/0/pkg/databases. The result is null when
			// getFilesDir returns null.
			dbDir = raw.substring(0, raw.lastIndexOf('/')) + "/databases";
		}
		return dbDir;
	}
	
	
	public static File getPreferencesDir(Context context) {
		File Dir = null;
		// Gives null when the name can't be built; the directory is not checked for existence.
		String dirStr = getPreferencesDirName(context);
		if (dirStr != null)
			Dir = new File(dirStr);
		return Dir;
	}

	public static String getPreferencesDirName(Context context) {
		String prefsDir = null;
		if (context.getFilesDir() != null) {
			String raw = context.getFilesDir().getAbsolutePath();
			// Uses the same parent cut as getDbDirName, so /data/user/0/pkg/files gives
			// /data/user/0/pkg/shared_prefs.
			prefsDir = raw.substring(0, raw.lastIndexOf('/')) + "/shared_prefs";
		}
		return prefsDir;
	}
	
	public static File[] getPreferencesList(Context context) {
		File sharedPrefdir = getPreferencesDir(context);
		File[] list = null;
		if (sharedPrefdir != null) {
			final String packName = context.getPackageName()+"_preferences";
			list = sharedPrefdir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Keeps only XML files whose name starts with the package name plus
					// _preferences, such as pkg_preferences.xml for package pkg. The
					// non-short-circuit & evaluates both tests and gives the same result as &&.
					return (name.endsWith(".xml")) & (name.startsWith(packName));
				}
			});
		}
		// This is null when the folder path is unknown or listFiles fails, as it does for a
		// missing folder. It is an empty array when the folder exists but nothing matches.
		return list;
	}

	
	public static FileInputStreamEx getPrivateInputStream(String filename, Context context) {
		FileInputStreamEx inputstream = null;
		File file = null;
		if (context.getFilesDir() != null) {
			String baseDir= context.getFilesDir().getAbsolutePath();
			file = new File(baseDir, filename);
			// Tries filename under the files directory first, then under
			// /data/data/<package>/files. It returns null if getFilesDir is null or both opens
			// fail, since both failures are swallowed.
			try {
	            inputstream = new FileInputStreamEx(file);
	        } catch (IOException e) {
	        	// fall back to the fixed app data path
	        	baseDir = "/data/data/" + context.getPackageName() + "/files";
	        	file = new File(baseDir, filename);
	            try {
	            	inputstream = new FileInputStreamEx(file);
	            }
	            catch (FileNotFoundException e1) {}
	        } catch (Exception e) {
	           
	        }
		}
		return inputstream ;
	}

	public static FileOutputStream getPrivateOutputStream(String dir, String filename, Context context) {
		// append false truncates an existing file.
		return getPrivateOutputStream(dir, filename, context, false);
	}
	
	public static FileOutputStream getPrivateOutputStream(String dir, String filename, Context context, boolean append) {
		FileOutputStream outputstream = null;
		File file = null;
		if (context.getFilesDir() != null) {
			String baseDir= context.getFilesDir().getAbsolutePath();
			// The dir argument is used only on the fallback path; this first attempt puts filename
			// directly in the files directory.
			file = new File(baseDir, filename);
			try {
	            outputstream = new FileOutputStream(file, append);
	           
	        } catch (IOException e) {
	        	// fall back to the fixed app data path
	        	baseDir = "/data/data/" + context.getPackageName() + "/files";
	        	// For dir "logs" the fallback path is /data/data/<package>/files/logs. That folder
	        	// is not created, so if it is missing the open fails and null is returned.
	        	if (dir != null) baseDir = baseDir + "/" + dir;
	        	file = new File(baseDir, filename);
	            try {
	            	outputstream = new FileOutputStream(file, append);
	            }
	            catch (FileNotFoundException e1) {}
	        } catch (Exception e) {
	           
	        }
		}
		return outputstream ;
	}
	
	public static File getRacesRoot(Context context) {	
    	// Resolves <external root>/valnozo/races/ without creating it; the result is null unless
    	// storage is mounted read-write.
    	return getRootFolder(context, "valnozo/races/");
	}
	
	
	private static File getRootFolder(Context context, String subdir) {
    	String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    // The same three-way state check is repeated in each external-storage method below.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
	    
	    Resources res = null;
	    // A null context suppresses the Toasts below, but the path is still returned when storage
	    // is writable.
	    if (context != null)
	    	res = context.getResources();
	    
	    File root = null;
	    if (mExternalStorageAvailable) {
	    	if (mExternalStorageWriteable) {
	    		// subdir ends in a slash, so valnozo/races/ yields <root>/valnozo/races/. The
	    		// folder may not exist yet.
	    		String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + subdir;
	    		root = new File(fullPath);
	    	}
	    	else { // !mExternalStorageWriteable
	    		if (res != null) {
	    			// Read-only media yields null, so callers get a folder only when they could
	    			// write to it.
	    			Toast.makeText(context, res.getString(R.string.file_nonwritable_storage), Toast.LENGTH_SHORT).show();
	    		}
	    	}		    		
	    }
	    else {
	    	if (res != null) {
    			Toast.makeText(context, res.getString(R.string.file_storage_not_avail), Toast.LENGTH_SHORT).show();
    		}
	    }

		return root;
	}
	
	
	public static FileInputStreamEx getSdInputStream(String directory, String filename) {
		// Without a Context, failures return null with no Toast.
		return getSdInputStream(directory, filename, null);
	}
	
	/**
	 * Opening requires read-write media even though it only reads; read-only media gives null.
	 * Only a null directory selects valnozo/meters/. An empty string gives the storage root
	 * plus "/".
	 */
	public static FileInputStreamEx getSdInputStream(String directory, String filename, Context context) {
    	String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
		
	    File file = null;
	    FileInputStreamEx inputstream = null;
	    Resources res = null;
	    if (context != null)
	    	res = context.getResources();
	    
	    if (mExternalStorageAvailable) {
	    	if (mExternalStorageWriteable) {
		    	File root = Environment.getExternalStorageDirectory();
		    	String fullPath;
		    	if (directory != null)
		    		fullPath = root.getAbsolutePath() + "/" + directory;
		    	else
		    		fullPath = root.getAbsolutePath() + "/valnozo/meters/";
		    		    	
		    	// Directory "data" and filename "a.txt" open <root>/data/a.txt. If the file is
		    	// missing, file_open_error is shown and null is returned.
		    	file = new File(fullPath, filename);
		        try {
		            inputstream = new FileInputStreamEx(file);
		           	} catch (FileNotFoundException e) {
		           		if (res != null)
		           			Toast.makeText(context, res.getString(R.string.file_open_error), Toast.LENGTH_SHORT).show();
		    	} catch (IOException e) {
		           		if (res != null)
		           			Toast.makeText(context, res.getString(R.string.file_write_error), Toast.LENGTH_SHORT).show();
		    	}		        
	    	} else {
	    		if (res != null)
	    			Toast.makeText(context, res.getString(R.string.file_nonwritable_storage), Toast.LENGTH_SHORT).show();
	    	}	
	    }
	    else {
	    	if (res != null)
                Toast.makeText(context, res.getString(R.string.file_storage_not_avail), Toast.LENGTH_SHORT).show();
	    }
		return inputstream;
	}
	
	
	
	/**
	 * Builds the path string only; nothing is opened or created. A null directory puts the file
	 * straight in the storage root, unlike the valnozo/meters/ default used by the stream methods.
	 */
	public static String getSdOutputPath(String directory, String filename, Context context) {
		
	// obtain sdcard path
    	String state = Environment.getExternalStorageState();
    	
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
		    
	    String path = null;
	    String fullPath;
	    Resources res = null;
	    if (context != null)
	    	res = context.getResources();
	    
	    if (mExternalStorageAvailable) {
	    	if (mExternalStorageWriteable) {
		    	File root = Environment.getExternalStorageDirectory();
		        
		        if (directory != null) {
		        	// Directory "logs" and filename "a.txt" give <root>/logs/a.txt, while an empty
		        	// directory gives a double slash before the filename.
		        	fullPath = root.getAbsolutePath() + "/" + directory + "/" + filename;
		        } else {
		        	fullPath = root.getAbsolutePath() + "/" + filename;
		        }
		        path = fullPath;
	    	} else {
	    		// The main-thread check skips the Toast when this is called from another thread;
	    		// null is still returned.
	    		if (res != null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
	    			Toast.makeText(context, res.getString(R.string.file_nonwritable_storage), Toast.LENGTH_SHORT).show();
	    		}
	    	}	
	    }
	    else {
	    	if (res != null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
	    		Toast.makeText(context, res.getString(R.string.file_storage_not_avail), Toast.LENGTH_SHORT).show();	
	    	}
	    }
		
	    return path;
	}
	
	
	public static FileOutputStream getSdOutputStream(String directory, String filename, boolean append) {
		// Without a Context, no resource-based Toast is shown on failure.
		return getSdOutputStream(directory, filename, null, append);
	}
	
	/**
	 * Null or empty directory selects valnozo/meters/. Missing directories are created before
	 * opening. The append flag keeps existing content.
	 */
	public static FileOutputStream getSdOutputStream(String directory, String filename, Context context, boolean append) {
    	String state = Environment.getExternalStorageState();
    	
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
		    
	    File file = null;
	    FileOutputStream outputstream = null;
	    Resources res = null;
	    if (context != null)
	    	res = context.getResources();
	    
	    if (mExternalStorageAvailable) {
	    	if (mExternalStorageWriteable) {
		    	File root = Environment.getExternalStorageDirectory();
		    	File dir;
		    	if (directory != null && directory.length() != 0)
		    		dir = new File(root.getAbsolutePath() + "/" + directory);
		    	else
		    		dir = new File(root.getAbsolutePath() + "/valnozo/meters/");
		    		    	
		    	// The mkdirs result is ignored. If the folders can't be made, the open below
		    	// throws FileNotFoundException and file_create_error is shown.
		    	dir.mkdirs();
		    	file = new File(dir, filename);
		        try {
		            outputstream = new FileOutputStream(file, append);
		        } catch (SecurityException e) {
		        	Toast.makeText(context, "Security Exceptiion", Toast.LENGTH_SHORT).show();
		        } catch (FileNotFoundException e) {
		        	if (res != null) {
			           	Toast.makeText(context, res.getString(R.string.file_create_error), Toast.LENGTH_SHORT).show();
		        	}
		        } catch (IOException e) {
		           	if (res != null) {
			           	Toast.makeText(context, res.getString(R.string.file_write_error), Toast.LENGTH_SHORT).show();
		        	}
		        }
	    	} else {
	    		if (res != null) {
	    			Toast.makeText(context, res.getString(R.string.file_nonwritable_storage), Toast.LENGTH_SHORT).show();
	    		}
	    	}	
	    }
	    else {
	    	if (res != null) {
	    		Toast.makeText(context, res.getString(R.string.file_storage_not_avail), Toast.LENGTH_SHORT).show();
	    	}
	    }
		
	    return outputstream;
	}
	
	public static File getTracksRoot(Context context) {	
    	return getRootFolder(context, "valnozo/tracks/");
	}

	public static File getTracksTrashRoot(Context context) {	
    	// The trash folder sits inside the tracks folder, and it follows the same null and Toast
    	// rules through getRootFolder.
    	return getRootFolder(context, "valnozo/tracks/trash/");
	}

}
