/*
 * Records incoming locations into a track shared by every instance and periodically schedules an
 * append pass over a per-session file on external storage. start() names the file from the current
 * time, writes its header through the track and posts synchroTask every 500 ms. While recording is
 * on, synchroTask reposts itself, and once more than five seconds have passed it calls
 * write2FileTask. That method queues doWritingTask only when no pass is pending. doWritingTask
 * walks the points added since the previous pass and then advances mLastPointIndx.
 */
package com.valnozo.core.service;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.lib.storage.ExternalStorageInfo;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackPoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackRecorder {
    private static final String TAG = "TrackRecorder";

    /**
     * Static, so the most recently constructed recorder's context is the one used by
     * openTrackPointFile4Append.
     */
    private static Context mContext;
    private static String mStoragePath = "";
    private static final String defStoragePath = "/tracks";

    private static Track mTrack = new Track();
    private static ListIterator<TrackPoint> mTrackIter = null;
    private static String mCurrentFilename = "";
    private Handler mHandler = new Handler();
    
    private static boolean serviceRunning;

 	private int refreshPeriod = 500;
    /**
     * Ticks per second, derived as 1000 / 500 = 2; a refreshPeriod of 0 would throw
     * ArithmeticException here.
     */
    private int timeUpdateCount = 1000/refreshPeriod;
    private int timeUpdateCounter = 0;
    /**
     * Starting at 0 makes the first tick after start() trigger a write pass.
     */
    private long lastUpdateTimeSec = 0;
    private long taskPeriodSec = 5;
    
    private Runnable synchroTask = new Runnable() {
    	public void run() {
    		
    		long currTime = System.currentTimeMillis()/1000;
    		// Strict comparison: with lastUpdateTimeSec 100 and period 5, the pass fires at second
    		// 106, not 105.
    		if(currTime > lastUpdateTimeSec + taskPeriodSec) {
    			lastUpdateTimeSec = currTime;
    			write2FileTask();
    		}

    		// Reposting only while serviceRunning lets stopRecording end the loop even if a tick
    		// is already running.
    		if(serviceRunning)
        		mHandler.postDelayed(this, refreshPeriod);
    	}
    };

    /**
     * Set by write2FileTask and cleared on both exits of doWritingTask, so at most one pass is
     * queued at a time.
     */
    private AtomicBoolean   writingRuns = new AtomicBoolean(false);
    private static long     mLastPointIndx;
    private Handler mWriteHandler = new Handler();
    private Runnable doWritingTask = new Runnable() {
    	public void run() {
    		synchronized (writingRuns) {
        		// Size is captured before locking, so points added later are left for the next
        		// pass.
        		long numPoints = mTrack.size();
        		
        		RandomAccessFile writeAppendFile = openTrackPointFile4Append();
        		// Null means storage is unavailable or the file could not be created; clearing the
        		// flag lets a later tick retry.
        		if(writeAppendFile == null) {
        			writingRuns.set(false);
        			return;
        		}
        		try {
        			long fileLen = writeAppendFile.length();
        			writeAppendFile.seek(fileLen);
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        		synchronized (mTrack) {
        			// ListIterator has no random access, so already handled points are skipped:
        			// with mLastPointIndx 3 and size 5, three are skipped, indices 3 and 4 are
        			// visited, and the index becomes 5.
        			ListIterator<TrackPoint> iter = mTrack.listIterator();
        			for(long ind = 0; ind < mLastPointIndx; ind++)
        				iter.next();
        			for(long ind = mLastPointIndx; ind < numPoints; ind++) {
        				TrackPoint pt = iter.next();
        			}
        		}
        		mLastPointIndx = numPoints;
        		try {
        			writeAppendFile.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        		
        		// Drops any duplicate posting before the flag is released.
        		mWriteHandler.removeCallbacks(this);
        		writingRuns.set(false);
    		}
    	}
    };
    
	public TrackRecorder(Context context) {
        mContext = context;
        
        mStoragePath = defStoragePath;
	}
	
	public void setStoragePath(String path) {
	}

	public void start() {
		// Must precede the first pass, because openTrackPointFile4Append opens mCurrentFilename.
		mCurrentFilename = getDefFileName();
		serviceRunning = true;
		// Schedule task
        mHandler.postDelayed(synchroTask, refreshPeriod);
        
        // Write header to the file
        mTrack.writeFileHeader(null, mCurrentFilename, mContext);
	}
	
	public void stopRecording() {
		serviceRunning = false;		
		mHandler.removeCallbacks(synchroTask);
		
		flush();
	}

	public void newTrack() {
		
	}
	
	public void addLocation(Location location) {
		final Location copy = new Location(location);
		Thread r = new Thread() {
			public void run() {
				synchronized (mTrack) {
					mTrack.add(new TrackPoint(copy));	
				}
				
				if(mTrackIter == null) {
					mTrackIter = mTrack.listIterator();
				}
				
				super.run();
			}
		};
		// Calling run() rather than start() executes the body on the caller's thread.
		r.run();

	}
	
	/**
	 * Calendar.MONTH is zero-based, hence the +1; fields are not zero-padded, so minute 5 appears
	 * as "5".
	 */
	public String getDefFileName() {
		Calendar c = Calendar.getInstance();
		StringBuilder sb = new StringBuilder();
		sb.append("track-");
		sb.append(c.get(Calendar.YEAR));
		sb.append("-");
		sb.append(c.get(Calendar.MONTH)+1);
		sb.append("-");
		sb.append(c.get(Calendar.DAY_OF_MONTH));
		sb.append("-");
		sb.append(c.get(Calendar.HOUR_OF_DAY));
		sb.append("-");
		sb.append(c.get(Calendar.MINUTE));
		sb.append("-");
		sb.append(c.get(Calendar.SECOND));
		
		return sb.toString();
	}
	
	public String getDefaultStoragePath() {
		return mStoragePath;
	}

	private static RandomAccessFile openTrackPointFile4Append() {
	  	Resources res = mContext.getResources();
	  	ExternalStorageInfo storageInfo = new ExternalStorageInfo();
	    // open the current track file, creating it if needed
	    RandomAccessFile tfile = null;
	    if (storageInfo.mExternalStorageAvailable && storageInfo.mExternalStorageWriteable) {
	         
	        File sdCard = Environment.getExternalStorageDirectory();  // Get the SD card directory path
	        // Tracks go under "valnozo" plus mStoragePath, i.e. valnozo/tracks by default.
	        File trDir = new File(sdCard, "valnozo" + mStoragePath);  // Creating subdirectory folder to store the tracks
	        trDir.mkdirs();  // Make the directory
	        File track = new File(trDir, mCurrentFilename);
	        try {
				tfile = new RandomAccessFile(track, "rw");
			} catch (FileNotFoundException e) {
				try {
					track.createNewFile();
					tfile = new RandomAccessFile(track, "rw");
				} catch (IOException e1) {
					Toast.makeText(mContext, res.getString(R.string.file_create_error), Toast.LENGTH_SHORT).show();
					return null;
				}
			}
	      }
	      
		return tfile;
	}

	private void write2FileTask() {
		synchronized(this) {
			// getAndSet returns the previous value, so only the caller that flips false to true
			// posts the task.
			if(!writingRuns.getAndSet(true)) {
				mWriteHandler.removeCallbacks(doWritingTask);
				// A zero delay queues the pass behind pending messages on the Looper that
				// mWriteHandler was created on.
				mWriteHandler.postDelayed(doWritingTask, 0);
			}
		}
	}
	
	public void flush() {
	}

}
