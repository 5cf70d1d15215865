/*
 * Static logging facade that sends messages to Android's Log and also keeps them, with tag and
 * timestamp, in a shared in-memory RingArray of capacity 1024 that can be read back by index.
 * Every level records the message, whatever Log would print. addRecord and clear change the buffer
 * and mLastUpdateTime under the class lock, so a reader can poll getLastUpdateTime to notice new
 * or cleared records.
 */
package com.valnozo.toolcore.log;

import android.util.Log;

import com.valnozo.toolcore.utils.RingArray;

public class LoggerEx {

    private static final int DEF_ARRAY_SIZE = 1024;

    public static class LogRecord {
        public final long time;
        public final String tag;
        public final String msg;
        public LogRecord (long _time, String _tag, String _msg) {
            time = _time;
            tag = _tag;
            msg = _msg;
        }
    }

    private static boolean store = false;
    private static RingArray<LogRecord> mRecords = new RingArray<LogRecord> (DEF_ARRAY_SIZE);

    // time of last new logger record in milliseconds
    private static long mLastUpdateTime = 0;
    
    /**
     * The record is kept even when Log.isLoggable filters out DEBUG output for this tag.
     */
    public static void D(String tag, String msg) {
    	addRecord(tag, msg);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, msg);
        }

    }

    /**
     * Only the message is stored; the throwable reaches Log alone.
     */
    public static void D(String tag, String msg, Throwable tr) {
    	addRecord(tag, msg);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, msg, tr);
        }
    }

    public static void E(String tag, String msg) {
    	addRecord(tag, msg);
        Log.e(tag, msg);
    }

    public static void E(String tag, String msg, Throwable tr) {
    	addRecord(tag, msg);
        Log.e(tag, msg, tr);
    }

    public static void I(String tag, String msg) {
    	addRecord(tag, msg);
        Log.i(tag, msg);
    }

    public static void I(String tag, String msg, Throwable tr) {
    	addRecord(tag, msg);
        Log.i(tag, msg, tr);
    }

    /**
     * Verbose messages are only stored in the buffer and never passed to Log.
     */
    public static void V(String tag, String msg) {
    	addRecord(tag, msg);
    }

    public static void V(String tag, String msg, Throwable tr) {
    	addRecord(tag, msg);
    }

    public static void W(String tag, String msg) {
    	addRecord(tag, msg);
        Log.w(tag, msg);
    }

    public static void W(String tag, String msg, Throwable tr) {
    	addRecord(tag, msg);
        Log.w(tag, msg, tr);
    }

    /**
     * One timestamp serves both the record and mLastUpdateTime, so after an add getLastUpdateTime
     * equals the newest record's time.
     */
    private static void addRecord (String _tag, String _msg) {
    	synchronized (LoggerEx.class) {
    		mLastUpdateTime = System.currentTimeMillis();
    		mRecords.add(new LogRecord(mLastUpdateTime, _tag, _msg));
    	}
    }
    
    /**
     * Clearing also stamps the time so pollers see that the buffer changed.
     */
    public static void clear () {
    	synchronized (LoggerEx.class) {
    		mLastUpdateTime = System.currentTimeMillis();
    		mRecords.clear();
	    }	
    }
    
    public static final LogRecord get(int index) {
        return mRecords.get(index);
    }

    public static final LogRecord getFirstRecord() {
        return mRecords.getFirst();
    }

    public static final LogRecord getLastRecord() {
        return mRecords.getLast();
    }

    public static final long getLastUpdateTime() {
    	return mLastUpdateTime;
    }

    public static int getRecordsNum() {
    	return mRecords.size();
    }
}
