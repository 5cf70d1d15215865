package com.valnozo.lib.storage;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.valnozo.lib.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileUtils  {

    /**
     * Attempts to delete recursively a directory
     */
    public static void deleteRecursive(File pathName) {

        // Children go first because File.delete only removes empty directories; the boolean
        // results are not checked.
        if (pathName.isDirectory()) {
            for (File temp: pathName.listFiles()) {
                deleteRecursive(temp);
            }
        }

        pathName.delete();
    }

    /**
     * @param context
     * @return path to system database - like "<app data dir>/databases"
     */
    public static String getDatabasesPath(Context context) {
        String retval = null;
        if (context.getFilesDir() != null) {
            String dir = context.getFilesDir().getAbsolutePath();
            // Replaces the last path segment of the files dir, e.g. "/data/data/pkg/files" becomes
            // "/data/data/pkg/databases"; null when getFilesDir is null.
            retval = dir.substring(0, dir.lastIndexOf('/')) + "/databases";
        }

        return retval;
    }

    /**
     * @param context
     * @return file object to system shared preferences - like "<app data dir>/shared_prefs"
     */
    public static File getSharedPrefsDir(Context context) {
        String path = getSharedPrefsPath(context);
        // A null path means no files dir, and it is passed on as null.
        return path != null ? new File(path) : null;
    }

    /**
     * @param context
     * @return path to system shared preferences - like "<app data dir>/shared_prefs"
     */
    public static String getSharedPrefsPath(Context context) {
        String retval = null;
        if (context.getFilesDir() != null) {
            String dir = context.getFilesDir().getAbsolutePath();
            retval = dir.substring(0, dir.lastIndexOf('/')) + "/shared_prefs";
        }

        return retval;
    }

    public static File[] listPreferenceFiles(Context context) {

        // Matches the default preferences file, package name plus "_preferences", with the ".xml"
        // suffix.
        final String prefs_prefix = context.getPackageName() + "_preferences";
        File[] retval = null;
        File dir = getSharedPrefsDir(context);
        if (dir != null) {
            retval = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    // The non-short-circuit & evaluates both tests but gives the same result as
                    // &&.
                    return filename.endsWith(".xml") & filename.startsWith(prefs_prefix);
                }
            });
        }

        // Null when there is no prefs dir or listFiles cannot read it; otherwise possibly empty.
        return retval;
    }

    /**
     * Opens internal file for reading
     *
     * @param fileName
     * @return opened input stream
     */
    public static SizedFileInputStream openInternalTrack(final String fileName, final Context context) {
        SizedFileInputStream fis = null;

        if (context.getFilesDir() != null) {
            String filePath = context.getFilesDir().getAbsolutePath();
            File trackFile = new File(filePath, fileName);
            try {
                fis = new SizedFileInputStream(trackFile);
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so a missing file also retries under
                // the fixed per-package files path.
                filePath = "/data/data/" + context.getPackageName() + "/files";
                trackFile = new File(filePath, fileName);
                try {
                    fis = new SizedFileInputStream(trackFile);
                } catch (FileNotFoundException e1) {
                    // Either file was not found or had wrong format
                }
            } catch (Exception e) {
                // Any other exception... ignore
            }
        }

        // Null on every failure, including a null files dir; callers must check before reading.
        return fis;
    }
    
    /**
     * Opens internal file for writing
     *
     * @param fileName
     * @return opened output stream
     */
    public static FileOutputStream openInternalOutput(String dir, String fileName, Context context) {
        return openInternalOutputAppend(dir, fileName, context, false);
    }
    
    /*
     * Opens internal file for writing, optionally in append mode
     */
    public static FileOutputStream openInternalOutputAppend(String dir, String fileName, Context context, boolean append) {
        FileOutputStream fos = null;
        
        if (context.getFilesDir() != null) {
            String filePath = context.getFilesDir().getAbsolutePath();
            File trackFile = new File(filePath, fileName);
            try {
                // With append false an existing file is truncated.
                fos = new FileOutputStream(trackFile, append);
            } catch (IOException e) {
                filePath = "/data/data/" + context.getPackageName() + "/files";
                if (dir != null)
                    filePath += "/" + dir;
                trackFile = new File(filePath, fileName);
                try {
                    fos = new FileOutputStream(trackFile, append);
                } catch (FileNotFoundException e1) {
                    // Either file was not found or had wrong format
                }
            } catch (Exception e) {
                // Any other exception... ignore
            }
        }
        
        // Null on any failure; exceptions are swallowed here, not rethrown.
        return fos;
    }
    
    /**
     * @param context
     * @param constPath - path relative to external storage root
     * @return storage directory File object or null
     */
    private static File getStorageDir(Context context, String constPath) {
    	// storage info
    	String state = Environment.getExternalStorageState();
    	// Each external method repeats this state check; only MEDIA_MOUNTED counts as usable for
    	// both reading and writing.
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
    	Resources res = null;
    	if (context != null){
    		res = context.getResources();
    	}
    	
    	File sharedDir = null;
    	
    	if (mExternalStorageAvailable) {
    	    if (mExternalStorageWriteable) {
    	        File parentDir = Environment.getExternalStorageDirectory();
    	        // The directory is not created here; callers must call mkdirs before writing into
    	        // it.
    	        sharedDir = new File(parentDir.getAbsolutePath() + "/" + constPath);
    	    } else if (res != null) {
    	    	// Toast.makeText needs a thread with a Looper, so pass a non-null context only
    	    	// from the UI thread.
    	    	Toast.makeText(context, res.getString(R.string.file_nonwritable_storage), Toast.LENGTH_SHORT).show();
    	    }
    	} else if (res != null) {
    	    Toast.makeText(context, res.getString(R.string.file_storage_not_avail), Toast.LENGTH_SHORT).show();
    	}    	
    	
    	// Null unless storage is mounted read-write, even though a read-only mount could still be
    	// read.
    	return sharedDir;
    }

    public static SizedFileInputStream openExternalTrack(String dir, String fileName) {
        return openExternalTrackWithContext(dir, fileName, null);
    }

    public static SizedFileInputStream openExternalTrackWithContext(String dir, String fileName, Context contextDbg) {
        SizedFileInputStream fis = null;

    	// storage info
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
    	Resources res = null;
    	if (contextDbg != null){
    		res = contextDbg.getResources();
    	}
        	
    	// Opening for reading still requires a writable mount; read-only media gives null.
    	if (mExternalStorageAvailable) {
    	    if (mExternalStorageWriteable) {
    	        File sharedDir = Environment.getExternalStorageDirectory();
    	        String path = "";
    	        // A null dir falls back to the fixed "valnozo/meters/" folder.
    	        if (dir != null)
    	        	path = sharedDir.getAbsolutePath() + "/" + dir;
    	        else
    	        	path = sharedDir.getAbsolutePath() + "/valnozo/meters/";

    	        File trackFile = new File(path, fileName);
    	        try {
    	            fis = new SizedFileInputStream(trackFile);
    	        } catch (IOException e) {
                    if (res !=null)
    	        	    Toast.makeText(contextDbg, res.getString(R.string.file_write_error), Toast.LENGTH_SHORT).show();
    	        }
    	    } else if (res != null) {
    	    	Toast.makeText(contextDbg, res.getString(R.string.file_nonwritable_storage), Toast.LENGTH_SHORT).show();
    	    }               	    	
    	} else if (res != null) {
    	    Toast.makeText(contextDbg, res.getString(R.string.file_storage_not_avail), Toast.LENGTH_SHORT).show();
    	}    	

    	// Null when storage is unusable or the file cannot be opened; with no context this happens
    	// silently.
    	return fis;
    }
    
    /**
     * Returns absolute path to external file
     * 
     * @param dir - the subdirectory inside external storage (e.g. a tracks folder) 
     * @param fileName - the name of file to be created
     * @param contextDbg - null for background write-in operations
     * @return full path to output file
     */
    public static String getExternalFilePath(String dir, String fileName, Context contextDbg) {
        String retval = null;
        
    	// storage info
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
    	Resources res = null;
    	if (contextDbg != null){
    		res = contextDbg.getResources();
    	}
        	
    	if (mExternalStorageAvailable) {
    	    if (mExternalStorageWriteable) {
    	        File sharedDir = Environment.getExternalStorageDirectory();

    	        // Unlike openExternalOutput, a null dir puts the file at the storage root, e.g.
    	        // "<root>/a.gpx", and an empty dir yields "<root>//a.gpx".
    	        if (dir != null)
    	        	retval = sharedDir.getAbsolutePath() + "/" + dir + "/" + fileName;
    	        else
    	        	retval = sharedDir.getAbsolutePath() + "/" + fileName;

    	    } else if (res != null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
    	    	Toast.makeText(contextDbg, res.getString(R.string.file_nonwritable_storage), Toast.LENGTH_SHORT).show();
    	    }               	    	
    	} else if (res != null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
    	    Toast.makeText(contextDbg, res.getString(R.string.file_storage_not_avail), Toast.LENGTH_SHORT).show();
    	}    	

    	// Only builds the path; nothing is created or checked on disk.
    	return retval;
    }  
    
    /**
     * Opens external (SDCard) file for writing
     * 
     * @param dir - the subdirectory inside external storage (e.g. a tracks folder) 
     * @param fileName - the name of file to be created
     * @param contextDbg - null for background write-in operations
     * @return opened output stream or null
     */
    public static FileOutputStream openExternalOutput(String dir, String fileName, Context contextDbg, boolean append) {
        FileOutputStream fos = null;
        
    	// storage info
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
    	Resources res = null;
    	if (contextDbg != null){
    		res = contextDbg.getResources();
    	}
        	
    	if (mExternalStorageAvailable) {
    	    if (mExternalStorageWriteable) {
    	        File parentDir = Environment.getExternalStorageDirectory();
    	        File sharedDir = null;
    	        
    	        // An empty dir is treated like null and uses the default folder.
    	        if (dir != null && dir.length() != 0)
    	        	sharedDir = new File(parentDir.getAbsolutePath() + "/" + dir);
    	        else 
    	        	sharedDir = new File(parentDir.getAbsolutePath() + "/valnozo/meters/");

    	        // The mkdirs result is ignored; if the folder is still missing, the stream
    	        // constructor fails and the write-error toast is shown.
    	        sharedDir.mkdirs();
    	        File targetFile = new File(sharedDir, fileName);

    	        try {
    	            fos = new FileOutputStream(targetFile, append);
				} catch (SecurityException e) {
					Toast.makeText(contextDbg, "Security Exceptiion" , Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
    	        	if (res != null){
    	        		Toast.makeText(contextDbg, res.getString(R.string.file_write_error), Toast.LENGTH_SHORT).show();
    	        		}
    	        }
    	    } else if (res != null) {
    	    	Toast.makeText(contextDbg, res.getString(R.string.file_nonwritable_storage), Toast.LENGTH_SHORT).show();
    	    }               	    	
    	} else if (res != null) {
    	    Toast.makeText(contextDbg, res.getString(R.string.file_storage_not_avail), Toast.LENGTH_SHORT).show();
    	}    	

    	return fos;
    }    
    
    public static FileOutputStream openExternalOutputNoContext(String dir, String fileName, boolean append) {    	
    	// With no context, failures return null without any toast from the IOException or
    	// unavailable-storage branches.
    	return openExternalOutput(dir, fileName, null, append);
    }
    
    /**
     * @param context
     * @return track storage directory File object
     */
    public static File getTracksDir(Context context) {
    	return getStorageDir(context, "valnozo/tracks/");
    }

    public static File getTrashDir(Context context) {
    	// Trash lives inside the tracks folder, so removing the tracks folder recursively also
    	// removes trash.
    	return getStorageDir(context, "valnozo/tracks/trash/");
    }
}
