/*
 * Keeps a GPS track as an in-memory list of TrackPoint objects backed by a binary file with a
 * fixed layout: a header of ids and strings padded to 1024 bytes, then a statistics block padded
 * so a 4-byte signature ends at byte 4096, then a point-count long at 4096, then the points. The
 * file constructor and loadData read that layout and can leave the list empty; size() and the
 * overridden get methods then fall back to the stored count and load points on demand. saveData
 * and writeFileHeader write the whole layout, while incrementalSaveToFile, storePoints and
 * updateTrackFile append points and patch the count in place. Points added through addPoint pass
 * through processNewPoint, which maintains the running statistics in stats. Export drives a
 * TrackExporter in a fixed call order, and Parcelable and Gson metadata provide two further
 * serialized forms.
 */
package com.valnozo.lib.track;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.valnozo.lib.MovingAverage;
import com.valnozo.lib.storage.FileUtils;
import com.valnozo.lib.storage.SizedFileInputStream;
import android.os.AsyncTask;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Extends LinkedList so the track itself is the point list; get, getFirst, getLast and size are
 * overridden so a track loaded without its points still answers from the stored count and loads
 * points when first asked.
 */
public class Track extends LinkedList<TrackPoint> implements Parcelable {

    /**
     * Byte offset of the point-count long in a track file; the header, padding, statistics and
     * 4-byte signature all sit before it.
     */
    private final static int DEF_PADDING = 4096; // default padding filesize
    /**
     * Byte offset where the statistics block starts, so the header ids and strings must stay below
     * 1024 bytes for the statistics to land where loadData and updateTrackFile seek.
     */
    private final static int STAT_PADDING = 1024; // filesize for statistics storage
    private static final long serialVersionUID = 2;
    /**
     * Produces year-month-day-hhmmss names with two-digit fields; for example month 3, day 5 and
     * time 14:07:09 give a name ending in -03-05-140709.
     */
    private static final String filenameFormat = "%d-%02d-%02d-%02d%02d%02d";
    private static final String TAG = "Track";
    /**
     * Parcelable factory that Android looks up by this field name to rebuild a Track from a
     * Parcel.
     */
    public static final Track.Creator CREATOR = new Track.Creator();
    /**
     * Subdirectory used for internal-storage track files when no external directory is set.
     */
    private static final String mPrivateDir = "tracks";
    private static final String NEW_ID_SIG = "BT2014:";
    private static final String VERSION = "004:";
    /**
     * Shared filler copied into the padding regions; after init() a padding region of three or
     * more bytes begins with the #TP bytes followed by zeros.
     */
    private static final byte[] mPadBuffer = new byte[DEF_PADDING];
    /**
     * Four-byte marker written directly before the point count, so it occupies bytes 4092 to 4095
     * when the header and statistics fit.
     */
    private static final byte[] mSignature = {'#', 'T', 'P', 0};

    /**
     * Needed to build external file paths and to show toasts; updateTrackFile and flushTrack write
     * nothing when an external directory is set but this is null.
     */
    protected Context mContext = null;

    /**
     * Point count as stored in the file; it can exceed the list size when only the header was
     * loaded, and size() reports it in that case.
     */
    private long numberOfPoints = 0;

    /**
     * contains the track statistics like max, min altitudes, average, total distance etc.
     */
    private TrackParams stats = new TrackParams();

    private long id = -1;

    private String name = "";

    private String description = "";

    private long startId = -1;
    private long stopId = -1;

    private String category = "";

    private String trackId = "";
    private String customerId = "";
    private String deviceId = "";

    public boolean deleted = false;
    public boolean exporting = false;

    // indicates that track is in recording state
    protected boolean isRecording = false;

    // indicates file size of track. Will be updated during loading.
    protected long fileSize = 0;

    // indicates the file path of the track
    private String mFilePath = "";
    /**
     * Indicates that Track is in selected state.
     */
    protected boolean selected = false;

    /**
     * When null, track files go to internal storage under mPrivateDir; when set, to this external
     * directory.
     */
    protected String mDirName = null; // directory of the track file
    protected String mFileName = null; // track filename

    private final static int DEF_PTBUFFER_SIZE = 128;
    /**
     * Staging area for points passed to storePoints before updateTrackFile appends them; access is
     * synchronized on the array itself.
     */
    protected final TrackPoint mPtBuffer[] = new TrackPoint[DEF_PTBUFFER_SIZE];
    /**
     * Number of filled slots in mPtBuffer; it returns to zero only after updateTrackFile succeeds.
     */
    protected int mPtBufferLen = 0;

    /**
     * Set by loadData when points are wanted and either the first long exceeds 1000 or a header
     * string fails to decode; the file is then read as a bare point stream by loadBroken.
     */
    boolean isBroken = false;

    private long statSkip = 0;

    /**
     * Flush threshold for the point buffer: 128 / 2 - 4 = 60 entries.
     */
    private static final int MIN_PTBUFFER = DEF_PTBUFFER_SIZE/2-4;

    /**
     * Uses the current local time from the default Calendar.
     */
    public static String getDefFilename() {
        Calendar c = Calendar.getInstance();
        return String.format(filenameFormat,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
    }

    // generate default filename using specified Calendar object
    public static String getDefFilename(final Calendar c) {
        // Same layout as the no-argument version but for a supplied time, used by the JSON
        // constructor so the file name follows the recorded start.
        return String.format(filenameFormat,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
    }

    /**
     * On the first call mPadBuffer is all zero, so each of the three comparisons differs and the
     * buffer is cleared and given the #TP prefix; later calls find the prefix in place and change
     * nothing. Every constructor calls this.
     */
    private static void init() {
        if ((mSignature[0] != mPadBuffer[0]) && (mSignature[1] != mPadBuffer[1]) && (mSignature[2] != mPadBuffer[2])) {
            for (int i = 0; i < DEF_PADDING; i++)
                mPadBuffer[i] = 0;
            mPadBuffer[0] = mSignature[0];
            mPadBuffer[1] = mSignature[1];
            mPadBuffer[2] = mSignature[2];
        }
    }

    /**
     * processNewPoint runs before add so that getLast() inside it still returns the previous point
     * rather than the new one.
     */
    private void addPoint(final TrackPoint tp) {
        processNewPoint(tp);
        add(tp);
    }

    /**
     * Create track with default file name.
     */
    public Track() {
        init();
        mFileName = getDefFilename();
        // No file is read here, so loading counts as successful.
        loadOK = true;
    }

    // Statistical data
    private final MovingAverage elevations = new MovingAverage(25);
    /**
     * Smoothing windows of 25 elevations, 25 step distances and 5 grades; recalculateStatistic
     * resets them before replaying the points.
     */
    private final MovingAverage distances = new MovingAverage(25);
    private final MovingAverage grade = new MovingAverage(5);
    /**
     * Assigned once by each constructor; false only when the file constructor cannot read its
     * stream.
     */
    public final boolean loadOK;

    /**
     * Folds one incoming point into stats. End time and duration are updated for every point, the
     * first included; distance, speed, coordinate and elevation updates need a previous point.
     */
    private void processNewPoint(final TrackPoint tp) {
        long time = tp.getTime();
        long deltaTime = 0;
        // update end time and duration
        stats.setEndTime(time);
        deltaTime = time - stats.getStartTime();
        stats.setDuration(deltaTime);

        // size() is overridden, so this is also non-zero when only the stored count is known;
        // getLast() then loads the points from file.
        if (size() == 0)
            return;

        // get distance from prev point
        float tmpDistance = tp.distanceTo(getLast());
        double deltaAlt = 0;

        double dDistance = tmpDistance;
        stats.setDistance( stats.getDistance() + dDistance);

        float tmpSpeed = tp.getSpeed();
        if (stats.getMaxSpeed() < (double) tmpSpeed)
            stats.setMaxSpeed(tmpSpeed);

        stats.addLongitude(tp.getLongitude());
        stats.addLatitude(tp.getLatitude());

        double dAlt = tp.getAltitude();

        // total ascent statistic, elevation gain
        double avg = elevations.getAverage(); // get average elevation
        // Elevation change is taken on the smoothed series: the value push returns minus the
        // average before the push. If the average was 100 and push returns 100.4, deltaAlt is 0.4
        // and counts as gain.
        deltaAlt = elevations.push(dAlt) - avg; // add new value and calculate average

        if (deltaAlt > 0) {
            stats.addElevationGain(deltaAlt);
        }
        // Both signs go to addElevationDelta, while only rises went to addElevationGain above.
        stats.addElevationDelta(deltaAlt);

        // Grade is smoothed rise over smoothed step length: with deltaAlt 0.5 and a returned
        // distance average of 10, 0.05 goes into the 5-sample grade window. A zero distance
        // average is skipped so nothing is divided by zero.
        avg = distances.push(dDistance);
        if (avg != 0) {
            avg = grade.push(deltaAlt / avg);
            stats.setGrade(avg);
        }
    }

    /**
     * Appends the buffered points at the end of the .utrack file, rewrites the statistics block at
     * STAT_PADDING, then adds mPtBufferLen to the count at DEF_PADDING, so a stored 100 with 60
     * buffered becomes 160. It expects a header already written by writeFileHeader. On an I/O
     * error it returns false and keeps the buffer for a later attempt.
     */
    private boolean updateTrackFile() {
        String filename = null;
        boolean res = true;
        if (mDirName != null) {
            // Without a context the external path cannot be built, so nothing is written and
            // success is reported.
            if (mContext == null)
                return true;
            filename = FileUtils.getExternalFilePath(mDirName, mFileName + ".utrack", mContext);
        } else
            filename = mPrivateDir + '/' + mFileName + ".utrack";
        if (filename != null) {
            RandomAccessFile fObj = null;

            try {
                fObj = new RandomAccessFile(filename, "rw");
                // Points go after everything already in the file.
                fObj.seek(fObj.length());

                synchronized (mPtBuffer) {
                    for (int i = 0; i < mPtBufferLen; i++) {
                        mPtBuffer[i].writeToFile(fObj);
                    }
                }

                fObj.seek(STAT_PADDING);
                stats.writeToFile(fObj);

                // The count is read and rewritten in place so loaders know how many points follow
                // the signature.
                fObj.seek(DEF_PADDING);
                long lval = fObj.readLong() + mPtBufferLen;
                fObj.seek(DEF_PADDING);
                fObj.writeLong(lval);

                fObj.close();
                mPtBufferLen = 0;
            } catch (IOException e) {
                res = false;
                if (fObj != null) {
                    try {
                        fObj.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return res;
    }

    /**
     * Opening in rw mode creates the file if it does not exist, then any staged points are
     * appended through updateTrackFile. Reports true whatever happens.
     */
    public boolean flushTrack() {
        String filename = null;
        if (mDirName != null) {
            if (mContext == null)
                return true;
            filename = FileUtils.getExternalFilePath(mDirName, mFileName + ".utrack", mContext);
        } else
            filename = mPrivateDir + '/' + mFileName + ".utrack";
        if (filename != null) {
            RandomAccessFile fObj = null;

            try {
                fObj = new RandomAccessFile(filename, "rw");
                fObj.close();
            } catch (IOException e) {
                // do nothing
            }

            if (mPtBufferLen != 0) {
                updateTrackFile();
            }
        }
        return true;
    }

    /**
     * @return the category
     */
    public String getCategory() {
        return category;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    public String getDirName() {
        return mDirName;
    }

    /**
     * @return Filename of the track
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * @return Filename without extension of the track
     */
    public String getFileNameOnly() {
        // Strips only the last extension: a.b.utrack gives a.b, while a name with no dot, or null,
        // is returned unchanged.
        String filename = mFileName;
        if (mFileName != null) {
            int dot = mFileName.lastIndexOf('.');
            if (dot != -1) {
                filename = filename.substring(0, dot);
            }
        }
        return filename;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getId() {
        return id;
    }

    public String getJsonBody() {
        return null;
    }

    /**
     * Serializes a fresh TrackMetadata snapshot with Gson; the String constructor reads the same
     * shape back.
     */
    public String getJsonMetadata() {
        Gson g = new Gson();
        TrackMetadata meta = new TrackMetadata(this);
        return  g.toJson(meta);
    }

    public TrackMetadata getMetadata() {
        return new TrackMetadata(this);
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    public long getStartId() {
        return startId;
    }

    public TrackParams getStat() {
        return stats;
    }

    public long getStopId() {
        return stopId;
    }

    /**
     * Saves newly added points of the track to the current file
     */
    public boolean incrementalSaveToFile() {
        FileOutputStream fileStream = null;

        // Walks back from the last point in the list to the newest one already flagged written,
        // stopping at the points the file already counts, and only points after it are appended.
        // If the last point is already flagged, nothing is written and true is returned.
        long startPoint = super.size() - 1;

        // With 10 points, a stored count of 6 and points 0 to 7 flagged, the walk stops at 7 and
        // points 8 and 9 are written; with none of 6 to 9 flagged it stops at 5 and writes 6 to 9.
        while (startPoint >= numberOfPoints) {
            TrackPoint tp = get((int) startPoint);
            if (!tp.written)
                startPoint--;
            else
                break;
        }

        if (startPoint == super.size() - 1)
            return true;

        if (mDirName != null)
            fileStream = FileUtils.openExternalOutputNoContext(mDirName, mFileName, true);
        else if (mContext != null) {
            fileStream = FileUtils.openInternalOutputAppend(mPrivateDir, mFileName, mContext, true);
        }

        if (fileStream != null) {

            BufferedOutputStream bStream = new BufferedOutputStream(fileStream);

            try {
                DataOutputStream outFile = new DataOutputStream(bStream);

                // writing track points
                for (long i = startPoint + 1; i < super.size(); i++) {
                    TrackPoint tp = get((int) i);
                    tp.writeToStream(outFile);
                    tp.written = true;
                }

                // Closing flushes the buffered bytes before the count is patched through a
                // separate file handle.
                outFile.close();

                // The point count long at offset DEF_PADDING is raised to the points now in the
                // file, so loaders read the appended points too.
                RandomAccessFile fObj = new RandomAccessFile(mDirName != null
                        ? FileUtils.getExternalFilePath(mDirName, mFileName, mContext)
                        : new File(mContext.getFilesDir(), mFileName).getPath(), "rw");
                fObj.seek(DEF_PADDING);
                // numberOfPoints is raised in the same step, so the next call's backward walk
                // stops at the new count.
                fObj.writeLong(numberOfPoints = super.size());
                fObj.close();
                return true;
            } catch (IOException e) {
                try {
                    bStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * @return the isRecording
     */
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * @return Indicates whether Track is in selected state.
     */
    public boolean isSelected() {
        return selected;
    }

	/*
     * method to load the track header, statistics and optionally points from a file stream
	 */

    protected boolean loadData(FileInputStream fileStream, boolean loadPoints, boolean constructor) {
        boolean result = false;

        if (fileStream != null) {
            BufferedInputStream bStream = new BufferedInputStream(fileStream);

            try {
                DataInputStream inFile = new DataInputStream(bStream);
                long curPos = 0;
                long fileVersion;

                // Marks offset 0 so the resets below can return there; BufferedInputStream
                // guarantees the mark only while at most DEF_PADDING bytes are read past it.
                inFile.mark(DEF_PADDING);

                fileVersion = inFile.readLong();
                // A leading long above 1000 is taken as a file without this header layout when
                // points are requested.
                if (fileVersion > 1000 && loadPoints) {
                    isBroken = true;
                }

                if (!constructor) {
                    try {
                        id = inFile.readLong();
                        name = inFile.readUTF();
                        description = inFile.readUTF();
                        category = inFile.readUTF();
                        startId = inFile.readLong();
                        stopId = inFile.readLong();
                        // Empty strings are stored as a single space by saveData, so a lone space
                        // is mapped back to empty.
                        if (name.contentEquals(" ")) name = "";
                        if (description.contentEquals(" ")) description = "";
                        if (category.contentEquals(" ")) category = "";

                        // Version 1 files lack the three id strings, so these fields keep their
                        // current values.
                        if (fileVersion > 1) {
                            trackId = inFile.readUTF();
                            deviceId = inFile.readUTF();
                            customerId = inFile.readUTF();
                        }
                        if (trackId.contentEquals(" ")) trackId = "";
                        if (deviceId.contentEquals(" ")) deviceId = "";
                        if (customerId.contentEquals(" ")) customerId = "";
                    } catch (UTFDataFormatException e) {
                        name = "";
                        description = "";
                        category = "";
                        trackId = "";
                        deviceId = "";
                        customerId = "";
                        if (loadPoints)
                            isBroken = true;
                    }
                }

                // Back to offset 0: the sections below are found by fixed offsets, not by where
                // the header happened to end.
                inFile.reset();

                if (isBroken) {
                    return loadBroken(inFile);
                }

                inFile.skipBytes(STAT_PADDING);
                stats.readFromStream(inFile);

                inFile.reset();
                inFile.skipBytes(DEF_PADDING);
                // Read at DEF_PADDING; the points follow immediately after it.
                numberOfPoints = inFile.readLong();

                if (loadPoints) {
                    // A short file stops at EOF and the stored count drops to the points actually
                    // read: a count of 500 with 480 readable points leaves 480.
                    for (long i = 0; i < numberOfPoints; i++) {
                        try {
                            TrackPoint tp = new TrackPoint(inFile);
                            curPos++;
                            add(tp); // adding link to the track (parent class method)
                        } catch (EOFException ex) {
                            numberOfPoints = curPos;
                            Log.e(TAG, "Loading error:" + ex.getMessage());
                            break;
                        }
                    }
                }

                inFile.close();

                result = true;

            } catch (IOException e) {
                try {
                    bStream.close();
                } catch (IOException ignored) {
                }
                final String message = String.format("Track \"%s\" loading failed. Please check track files "
                        + "accessibility on SD storage.", mFileName);
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                Log.e(TAG, message);
            }
        }
        return result;
    }

    /**
     * Force loading the points of the track, in case track has been previously loaded without points data
     *
     * @return TRUE if the track points are already loaded or have been loaded successfully
     */
    protected boolean loadPoints() {
        // Equality means either every point is in the list or there is nothing to load; a
        // header-only track has an empty list and a non-zero count.
        if (numberOfPoints != super.size()) {
            SizedFileInputStream fileStream = null;

            if (mDirName != null)
                fileStream = FileUtils.openExternalTrack(mDirName, mFileName);
            else if (mContext != null) {
                fileStream = FileUtils.openInternalTrack(mFileName, mContext);
            }

            // constructor=true keeps the in-memory header, so edits made since the header was read
            // are not overwritten; a null stream makes loadData return false.
            return loadData(fileStream, true, true);
        } else
            return true;
    }

    /**
     * Recalculates the track stat parameters
     */
    public void recalculateStatistic() {
        // Reset so smoothing starts fresh instead of blending with points seen before the replay.
        elevations.reset();
        distances.reset();
        grade.reset();

        // Points are replayed into an emptied list so getLast() always gives the previous point.
        TrackPoint[] points = super.toArray(new TrackPoint[super.size()]);
        if (points.length == 0)
            return;
        long storedPoints = numberOfPoints;
        // processNewPoint never sets start time or moving time, so both are carried into the new
        // TrackParams; everything else is rebuilt from the points.
        long startTime = stats.getStartTime();
        long movingTime = stats.getMovingTime();
        // Zeroing the count makes the overridden size() report 0 for the first replayed point, so
        // processNewPoint returns early instead of calling getLast on an empty list, which would
        // reload from file.
        numberOfPoints = 0;
        super.clear();
        stats = new TrackParams();
        stats.setStartTime(startTime);
        stats.setMovingTime(movingTime);

        Iterator<TrackPoint> ii = Arrays.asList(points).iterator();

        while(ii.hasNext()) {
            TrackPoint tp = ii.next();
            addPoint(tp);
        }
        // The stored file count is restored once the replay is done.
        numberOfPoints = storedPoints;
    }

    /**
     * Method saves track points to the disk. Track name and number of points are stored in file also.
     *
     * @param context Application/Activity context
     */
    public void save(final Context context) {
        // Loads any missing points first so the rewrite holds the whole track and not just the
        // list's current contents, then writes the full layout through saveData.
        FileOutputStream fileStream = null;

        loadPoints();

        if (mDirName != null)
            fileStream = FileUtils.openExternalOutputNoContext(mDirName, mFileName, false);
        else if (context != null) {
            fileStream = FileUtils.openInternalOutput(mPrivateDir, mFileName, context);
        }
        if (fileStream != null)
            saveData(fileStream);
    }

    /**
     * Runs the export on an AsyncTask with a progress dialog, so it must be called on the UI
     * thread; it returns before the export finishes.
     */
    public void saveAs(TrackExporter writer, Context context) {
        exportTrackTask exporter = new exportTrackTask(this, writer, context);
        exporter.execute();
    }

    /**
     * Writes the track synchronously into tmpDirectory and returns the written path, or null when
     * tmpDirectory is null, the file cannot be opened or any exception is thrown.
     */
    public String saveAsTmp(TrackExporter writer, Context context, String tmpDirectory) {
        String res = null;
        exportTrackTask exporter = new exportTrackTask(this, writer, context);
        try {
            String strippedFileName;
            FileOutputStream fileStream = null;

            loadPoints();
            final TrackExporter mWriter = writer;
            final Track mTrack = this;

            // The extension is replaced by the writer's format name: a.utrack with format F
            // becomes a.F, and a name without a dot gets .F appended.
            int indexOfDot = mFileName.lastIndexOf('.');
            if (indexOfDot == -1)
                strippedFileName = mFileName + "." + mWriter.getFormatName();
            else
                strippedFileName = mFileName.substring(0, indexOfDot + 1) + mWriter.getFormatName();

            if (tmpDirectory != null) {
                fileStream = FileUtils.openExternalOutputNoContext(tmpDirectory, strippedFileName,
                        false);

                if (fileStream != null) {
                    // Writer calls follow a fixed order, shared with exportTrackTask and
                    // saveWithProgress: bind track and stream, open document, metadata, track and
                    // segment, one addWaypoint per point, then end segment, marker, document, and
                    // close the writer.
                    mWriter.export(mTrack, fileStream);
                    mWriter.beginDocument();
                    mWriter.writeMetadata();
                    mWriter.beginTrack();
                    mWriter.addPoint(null);
                    mWriter.startSegment();
                    final int trackSize = super.size();
                    for (int i = 0; i < trackSize; i++) {
                        final TrackPoint tp = mTrack.get(i);
                        mWriter.addWaypoint(tp);
                        tp.written = true;
                    }
                    mWriter.endSegment();
                    mWriter.addMarker(null);
                    mWriter.endDocument();
                    mWriter.close();
                    res = tmpDirectory + '/' + strippedFileName;
                }
            }
        } catch (Exception e) {
            Log.e("tag", "error", e);
        }
        return res;
    }

    /**
     * Writes the whole layout in one pass: version, header, padding up to STAT_PADDING,
     * statistics, padding up to DEF_PADDING minus the signature length, signature, count and every
     * point in the list. I/O errors are logged and shown as a toast rather than thrown.
     */
    protected void saveData(FileOutputStream fileStream) {
        Log.d(TAG, "saving track:" + mFileName);
        BufferedOutputStream bStream = new BufferedOutputStream(fileStream);

        try {
            DataOutputStream outFile = new DataOutputStream(bStream);

            // writing file version
            outFile.writeLong(002);

            // writing track info (aka header)
            outFile.writeLong(id);
            // A single space stands for an empty string; loadData converts it back.
            if (name.isEmpty()) {
                outFile.writeUTF(" ");
            } else {
                outFile.writeUTF(name);
            }

            if (description.isEmpty()) {
                outFile.writeUTF(" ");
            } else {
                outFile.writeUTF(description);
            }
            if (category.isEmpty()) {
                outFile.writeUTF(" ");
            } else {
                outFile.writeUTF(category);
            }
            outFile.writeLong(startId);
            outFile.writeLong(stopId);
            if (trackId.isEmpty()) {
                outFile.writeUTF(" ");
            } else {
                outFile.writeUTF(trackId);
            }
            if (deviceId.isEmpty()) {
                outFile.writeUTF(" ");
            } else {
                outFile.writeUTF(deviceId);
            }
            if (customerId.isEmpty()) {
                outFile.writeUTF(" ");
            } else {
                outFile.writeUTF(customerId);
            }

            // Example: a 60-byte header gets 964 pad bytes so the statistics start at 1024.
            int padding = STAT_PADDING - outFile.size();
            if (padding > 0) {
                outFile.write(mPadBuffer, 0, padding);
            }

            stats.writeToStream(outFile);

            // writing pad bytes for statistics
            padding = (DEF_PADDING - outFile.size()) - mSignature.length;
            if (padding > 0) {
                outFile.write(mPadBuffer, 0, padding);
            }
            outFile.write(mSignature);
            // writing points size
            int numberOfP = super.size();
            // The stored count is set to the number of points written. Every point is flagged
            // written, so incrementalSaveToFile later appends only newer points.
            outFile.writeLong(numberOfPoints = numberOfP);

            for (int i = 0; i < numberOfP; i++) {
                final TrackPoint tp = get(i);
                tp.writeToStream(outFile);
                tp.written = true;
            }

            outFile.close();

        } catch (IOException e) {
            try {
                bStream.close();
            } catch (IOException ignored) {
            }
            final String message = String.format("Track \"%s\" saving failed. Please check track files "
                    + "accessibility on SD storage.", mFileName);
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            Log.e(TAG, message);
        }
    }

    /**
     * Save track to file
     *
     * @param dirName  Name of the directory where save is required. If NULL internal application memory is used.
     * @param fileName Name of the file.
     * @param context  Context for internal storage
     */
    public void saveToFile(final String dirName, final String fileName, final Context context) {
        // Remembers directory and name before writing, so later saves and incremental appends use
        // the same file. Unlike save, it writes only the points already in the list.
        FileOutputStream fileStream = null;
        mDirName = dirName;
        mFileName = fileName;
        if (dirName != null)
            fileStream = FileUtils.openExternalOutputNoContext(dirName, fileName, false);
        else if (context != null) {
            fileStream = FileUtils.openInternalOutput(mPrivateDir, fileName, context);
        }
        if (fileStream != null)
            saveData(fileStream);
    }

    /**
     * Background export into mDirName/<format name>/ with a horizontal progress dialog. As a
     * non-static inner class it reads the outer track's mFileName and mDirName directly.
     */
    private class exportTrackTask extends AsyncTask<Void, Integer, Boolean> {
        private ProgressDialog dialog;
        private Track mTrack;
        private TrackExporter mWriter;
        private final Context mContext;

        public exportTrackTask(Track track, TrackExporter writer, Context context) {
            this.mTrack = track;
            this.mWriter = writer;
            this.mContext = context;
            this.dialog = new ProgressDialog(this.mContext);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Exporting " + mFileName);
            this.dialog.show();
        }

        @Override
        protected Boolean doInBackground(final Void... args) {
            try {
                String strippedFileName;
                FileOutputStream fileStream = null;

                loadPoints();
                final TrackExporter mWriter = this.mWriter;
                final Track mTrack = this.mTrack;

                int indexOfDot = mFileName.lastIndexOf('.');
                if (indexOfDot == -1)
                    strippedFileName = mFileName + "." + mWriter.getFormatName();
                else
                    strippedFileName = mFileName.substring(0, indexOfDot + 1) + mWriter.getFormatName();

                if (mDirName != null) {
                    fileStream = FileUtils.openExternalOutputNoContext(mDirName + "/" + mWriter.getFormatName(),
                            strippedFileName, false);
                    if (fileStream != null) {
                        this.dialog.setMax(mTrack.size());
                        mWriter.export(mTrack, fileStream);
                        mWriter.beginDocument();
                        mWriter.writeMetadata();
                        mWriter.beginTrack();
                        mWriter.addPoint(null);
                        mWriter.startSegment();
                        final int trackSize = mTrack.size();
                        int prevSent = 0;
                        for (int i = 0; i < trackSize; i++) {
                            final TrackPoint tp = mTrack.get(i);
                            mWriter.addWaypoint(tp);
                            tp.written = true;
                            // Progress is sent at intervals of at least 10 points: i = 10, 20, 30
                            // and so on.
                            if (i - prevSent >= 10) {
                                this.dialog.setProgress(i);
                                prevSent = i;
                            }
                        }
                        mWriter.endSegment();
                        mWriter.addMarker(null);
                        mWriter.endDocument();
                        mWriter.close();
                    }
                }
            } catch (Exception e) {
                Log.e("tag", "error", e);
                return false;
            }
            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            if (success) {
                Toast.makeText(mContext, "Track exported successfully", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "Track [" + mTrack.name + "] export failed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Drops all points and takes over only id and name; the stored count, statistics and other
     * fields stay as they were.
     */
    public void set(Track track) {
        clear();
        id = track.id;
        name = track.name;
    }

    /**
     * @param category the category to set
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDirName(String dirName) {
        mDirName = dirName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @param isRecording the isRecording to set
     */
    public void setRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    /**
     * Set Selected state to the Track.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setStartId(long startId) {
        this.startId = startId;
    }

    public void setStat(final TrackParams st) {
        this.stats = st;
    }

    public void setStopId(long stopId) {
        this.stopId = stopId;
    }

    /**
     * @see java.util.AbstractCollection#size()
     */
    @Override
    public int size() {
        // A header-only track has an empty list, so the stored count is reported instead: a count
        // of 300 with nothing loaded reports 300, and once points are loaded the list size is
        // used.
        int trackPoints = super.size();
        if (trackPoints == 0)
            return (int) numberOfPoints;
        else
            return trackPoints;
    }

    /**
     * Reads points straight from offset 0 with no header, capped at 20000; on EOF the count
     * becomes the number read. Any other I/O error zeroes the count and returns false.
     */
    private boolean loadBroken(final DataInputStream inFile) {
        boolean result = false;
        try {
            inFile.reset();
            int i;
            for (i = 0; i < 20000; i++) {
                try {
                    TrackPoint tp = new TrackPoint(inFile);

                    add(tp);

                } catch (EOFException ex) {
                    numberOfPoints = i;
                    Log.e(TAG, "Loading error:" + ex.getMessage());
                    break;
                }
            }

            inFile.close();
            result = true;

        } catch (IOException e) {
            numberOfPoints = 0;
            try {
                inFile.close();
            } catch (IOException ignored) {
            }
            Log.e(TAG, "Loading error:" + e.getMessage());
        }
        return result;
    }

    /**
     * Adds new points to the existing list and to the temporary file where track was previously saved. This function
     * should be used during track recoding only.
     *
     * @param pp Points to be added
     */
    public boolean storePoints(TrackPoint[] pp) {
        // Adds the points to the list and statistics at once under this lock, then stages them in
        // mPtBuffer and appends through updateTrackFile once it reaches MIN_PTBUFFER. Returns
        // false only when the buffer fills to DEF_PTBUFFER_SIZE; the points are in the list either
        // way.
        synchronized (this) {
            for (int i = 0; i < pp.length; i++) {
                addPoint(pp[i]);
            }
        }

        // One-element array so the anonymous class can write the result back.
        final boolean[] buffered = {true};
        // run() is called directly rather than start(), so the body executes on the calling thread
        // and finishes before buffered[0] is read.
        new Thread() {
            @Override
            public void run() {
                synchronized (mPtBuffer) {
                    // Flushes first when the batch would not fit beside what is already staged.
                    if ((mPtBufferLen + pp.length) >= DEF_PTBUFFER_SIZE)
                        updateTrackFile();

                    int pos = 0;

                    // partition update about half of the buffer

                    while (pos < pp.length) {
                        // Trace with an empty buffer and 70 points: 60 are staged, at the 61st the
                        // buffer holds 60 and is flushed, and the last 10 remain staged for the
                        // next call.
                        if (mPtBufferLen < DEF_PTBUFFER_SIZE) {
                            if (mPtBufferLen >= MIN_PTBUFFER)
                                updateTrackFile();
                            mPtBuffer[mPtBufferLen] = pp[pos];
                            pos++;
                            mPtBufferLen++;
                        } else {
                            // Reached only when the buffer is full because updateTrackFile kept
                            // failing; the remaining points are not staged.
                            buffered[0] = false;
                            break;
                        }
                    }
                    if (mPtBufferLen >= MIN_PTBUFFER)
                        updateTrackFile();
                }
            }
        }.run();
        return buffered[0];

    }

    /**
     * create the track file and write the track header and statistics into it
     *
     * @param dirName  parent Dir Name for the file
     * @param fileName Filename desired without extension
     * @param context  Context for internal storage
     * @return true if file is saved successfully
     */
    public boolean writeFileHeader(final String dirName, final String fileName, final Context context) {
        // Creates <fileName>.utrack with the saveData layout but a count of 0 and no points, ready
        // for updateTrackFile to append. It also stores directory, name and context, which
        // updateTrackFile and flushTrack need to find the file. Name, description and category are
        // written as they are, without the single-space replacement.
        FileOutputStream fileStream = null;
        boolean result = false;
        mDirName = dirName;
        mFileName = fileName;
        mContext = context;
        if (dirName != null)
            fileStream = FileUtils.openExternalOutputNoContext(dirName, mFileName + ".utrack",
                    false);
        else if (context != null) {
            fileStream = FileUtils.openInternalOutput(mPrivateDir, mFileName + ".utrack", mContext);
        }


        if (fileStream != null) {
            BufferedOutputStream bStream = new BufferedOutputStream(fileStream);
            try {
                DataOutputStream outFile = new DataOutputStream(bStream);

                // writing track info (aka header)
                outFile.writeLong(002);

                outFile.writeLong(id);
                outFile.writeUTF(name);
                outFile.writeUTF(description);
                outFile.writeUTF(category);
                outFile.writeLong(startId);
                outFile.writeLong(stopId);
                if (trackId.isEmpty()) {
                    outFile.writeUTF(" ");
                } else {
                    outFile.writeUTF(trackId);
                }
                if (deviceId.isEmpty()) {
                    outFile.writeUTF(" ");
                } else {
                    outFile.writeUTF(deviceId);
                }
                if (customerId.isEmpty()) {
                    outFile.writeUTF(" ");
                } else {
                    outFile.writeUTF(customerId);
                }

                int padding = STAT_PADDING - outFile.size();
                if (padding > 0) {
                    outFile.write(mPadBuffer, 0, padding);
                }

                statSkip = outFile.size();

                stats.writeToStream(outFile);

                // writing pad bytes for statistics
                padding = (DEF_PADDING - outFile.size()) - mSignature.length;
                if (padding > 0)
                    outFile.write(mPadBuffer, 0, padding);

                outFile.write(mSignature);

                // writing points size
                outFile.writeLong(0);

                outFile.close();
                result = true;

            } catch (IOException e) {
                e.printStackTrace();
                try {
                    bStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Describes the kinds of special objects contained in this {@code Parcelable}.
     *
     * @return {@code 0}
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Stores the {@code Track} instance in the specified {@code Parcel}.
     *
     * @param dest  The destination {@code Parcel}
     * @param flags Additional flags for how the {@code Track} instance should be written
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    public void writeToParcel(final Parcel dest, final int flags) {
        // Field order must match createFromParcel exactly. trackId, deviceId and customerId are
        // not written, so a parcelled copy has them empty. Only points held in the list are sent,
        // and their count is written before them.
        dest.writeLong(002);
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(category);
        dest.writeLong(startId);
        dest.writeLong(stopId);
        dest.writeParcelable(stats, 0);

        int numberOfP = super.size();
        dest.writeLong(numberOfP);
        for (int i = 0; i < numberOfP; i++)
            dest.writeParcelable(get(i), 0);
    }

    @Override
    public TrackPoint get(int i) {
        if (super.size() == 0)
            loadPoints();
        if (super.size() > i)
            return super.get(i);
        else
            return null;
    }

    @Override
    public TrackPoint getFirst() {
        // Loads points if the list is empty; LinkedList still throws NoSuchElementException when
        // there are none at all.
        if (super.size() == 0)
            loadPoints();
        return super.getFirst();
    }

    @Override
    public TrackPoint getLast() {
        // Same lazy load as getFirst; processNewPoint relies on this for the previous point.
        if (super.size() == 0)
            loadPoints();
        return super.getLast();
    }

    /**
     * Same as the no-argument constructor but keeps the context, which external path lookups and
     * toasts need.
     */
    public Track(final Context context) {
        init();
        mContext = context;
        mFileName = getDefFilename();
        loadOK = true;
    }

    /**
     * Opens the track from dirName, or from internal storage when it is null, and reads header and
     * statistics; points are read only when loadAllPoints is true, otherwise size() reports the
     * stored count and the list fills on first access. File path and size are set only after a
     * successful load.
     */
    public Track(final String dirName, final String fileName, final Context context, boolean loadAllPoints) {

        SizedFileInputStream fileStream = null;
        mDirName = dirName;
        mFileName = fileName;
        mContext = context;

        init();

        if (dirName != null)
            fileStream = FileUtils.openExternalTrack(dirName, fileName);
        else if (context != null) {
            fileStream = FileUtils.openInternalTrack(fileName, context);
        }

        loadOK = loadData(fileStream, loadAllPoints, false);

        if (loadOK) {
            mFilePath = fileStream.getPath();
            fileSize = fileStream.getLength();
        }

        // A track with no stored name takes the file name without .utrack: ride.utrack gives ride.
        if (name.length() == 0) {
            int ext = mFileName.lastIndexOf(".utrack");
            name = ext == -1 ? mFileName : mFileName.substring(0, ext);
        }
    }


    /**
     * Builds a header-only track from JSON in the getJsonMetadata shape: ids, name and statistics
     * are copied, no points are loaded, and the file name comes from the recorded start time.
     */
    public Track(String jsonObj) {
        init();
        loadOK = true;
        Gson g = new Gson();
        TrackMetadata meta =  g.fromJson(jsonObj, TrackMetadata.class);

        this.trackId = meta.trackId;
        this.customerId = meta.customerId;
        this.deviceId = meta.deviceId;
        this.name = meta.name;

        TrackParams stats = this.getStat();

        stats.setStartTime(meta.startTime.getTime());
        stats.setEndTime(meta.endTime.getTime());
        stats.setDuration(meta.duration);
        stats.setMovingTime(meta.movingTime);
        stats.setDistance(meta.distance);
        stats.setAverageSpeed(meta.averageSpeed);
        stats.setMaxSpeed(meta.maxSpeed);
        // Degrees become integer micro-degrees: 45.5 becomes 45500000, with any further fraction
        // cut off by the int cast.
        stats.setBounds((int)(meta.minLatitude*1E6), (int)(meta.maxLongitude*1E6), (int)(meta.minLongitude*1E6), (int)(meta.maxLatitude*1E6));
        stats.setMaxAltitude(meta.maxAltitude);
        stats.setMinAltitude(meta.minAltitude);
        stats.setTotalAscent(meta.totalAscent);
        stats.setTotalDescent(meta.totalDescent);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(meta.startTime.getTime());
        mFileName = getDefFilename(c);
    }


    public static class Creator implements Parcelable.Creator<Track> {
        /**
         * Create a new {@code Track} instance from the specified {@code Parcel}.
         *
         * @param source The source {@code Parcel} holding the new {@code Track} object
         * @return The newly created {@code Track} object
         */
        public Track createFromParcel(final Parcel source) {

            final ClassLoader cl = Track.Creator.class.getClassLoader();
            // Starts from a fresh default track, so mFileName is a new default name from the
            // current time and the three id strings stay empty.
            final Track tr = new Track();

            // The version long is read and discarded.
            source.readLong();
            tr.id = source.readLong();
            tr.name = source.readString();
            tr.description = source.readString();
            tr.category = source.readString();
            tr.startId = source.readLong();
            tr.stopId = source.readLong();
            // This class loader lets the Parcel instantiate TrackParams and TrackPoint.
            tr.stats = source.readParcelable(cl);

            // The count goes straight into numberOfPoints and exactly that many points are read
            // after it.
            tr.numberOfPoints = source.readLong();
            for (int i = 0; i < tr.numberOfPoints; i++)
                tr.add((TrackPoint) source.readParcelable(cl));

            return tr;
        }

        /**
         * Create a new array of {@code Track} objects with the specified size.
         *
         * @param size The number of entries in the new array
         * @return The newly created array
         */
        public Track[] newArray(final int size) {
            return new Track[size];
        }


    }

    /**
     * Flat snapshot of a track's ids, name and statistics for Gson; coordinates are held in
     * degrees rather than the E6 integers TrackParams uses.
     */
    public static class TrackMetadata  {
        public String trackId;
        public String customerId;
        public String deviceId;
        public String name;
        public Date startTime;
        public Date endTime;
        public long duration;
        public long movingTime;
        public double distance;
        public double averageSpeed;
        public double maxSpeed;
        public double maxLatitude;
        public double maxLongitude;
        public double minLatitude;
        public double minLongitude;
        public double maxAltitude;
        public double minAltitude;
        public double totalAscent;
        public double totalDescent;


        public TrackMetadata(Track track) {
            this.trackId = track.trackId;
            this.customerId = track.customerId;
            this.deviceId = track.deviceId;
            this.name = track.name;

            TrackParams stats = track.getStat();

            this.startTime = new Date(stats.getStartTime());
            this.endTime = new Date(stats.getEndTime());
            this.duration = stats.getDuration();
            this.movingTime = stats.getMovingTime();
            this.distance = stats.getDistance();
            this.averageSpeed = stats.getAverageSpeed();
            this.maxSpeed = stats.getMaxSpeed();
            stats.getLatitudeSpan();
            stats.getLongitudeSpan();
            // E6 integers back to degrees: 45500000 becomes 45.5.
            this.maxLatitude = ((double)stats.getMaxLatitudeE6())/1E6;
            this.maxLongitude = ((double)stats.getMaxLongitudeE6())/1E6;
            this.minLatitude = ((double)stats.getMinLatitudeE6())/1E6;
            this.minLongitude = ((double)stats.getMinLongitudeE6())/1E6;
            this.maxAltitude = stats.getMaxAltitude();
            this.minAltitude = stats.getMinAltitude();
            this.totalAscent = stats.getTotalAscent();
            this.totalDescent = stats.getTotalDescent();
        }
    }

    /**
     * Receives progress from saveWithProgress: setMax once with the point count, then setProgress
     * as points are written.
     */
    public interface ProgressCallback {
        void setProgress(int pos);
        void setMax(int max);
    }

    /**
     * Synchronous form of exportTrackTask that reports to a callback and returns the outcome:
     * false on any exception, true otherwise, also when mDirName is null and nothing is written.
     */
    public boolean saveWithProgress(TrackExporter writer, ProgressCallback pc) {
        try {
            String strippedFileName;
            FileOutputStream fileStream = null;

            loadPoints();

            final TrackExporter mWriter = writer;
            final Track mTrack = this;

            int indexOfDot = mFileName.lastIndexOf('.');
            if (indexOfDot == -1)
                strippedFileName = mFileName + "." + mWriter.getFormatName();
            else
                strippedFileName = mFileName.substring(0, indexOfDot + 1) + mWriter.getFormatName();

            if (mDirName != null) {
                fileStream = FileUtils.openExternalOutputNoContext(mDirName + "/" + mWriter.getFormatName(),
                        strippedFileName, false);
                if (fileStream != null) {
                    pc.setMax(mTrack.size());
                    mWriter.export(mTrack, fileStream);
                    mWriter.beginDocument();
                    mWriter.writeMetadata();
                    mWriter.beginTrack();
                    mWriter.addPoint(null);
                    mWriter.startSegment();
                    final int trackSize = mTrack.size();
                    int prevSent = 0;
                    for (int i = 0; i < trackSize; i++) {
                        final TrackPoint tp = mTrack.get(i);
                        mWriter.addWaypoint(tp);
                        tp.written = true;
                        // Progress is sent at intervals of at least 100 points: i = 100, 200 and
                        // so on.
                        if (i - prevSent >= 100) {
                           pc.setProgress(i);
                            prevSent = i;
                        }
                    }
                    mWriter.endSegment();
                    mWriter.addMarker(null);
                    mWriter.endDocument();
                    mWriter.close();
                }
            }
        } catch (Exception e) {
            Log.e("tag", "error", e);
            return false;
        }
        return true;
    }
}
