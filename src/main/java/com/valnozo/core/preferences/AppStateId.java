package com.valnozo.core.preferences;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Keeps the installation id and the parameters file in the app files directory.
 */
public class AppStateId {

    public static final int ID_SIG_INDEX = 0;
	public static final int ID_VERSION_INDEX = 1;
	public static final int ID_UUID_INDEX = 2;
	public static final int ID_TIME_INDEX = 3;
	public static final int ID_DEVICEID_INDEX = 4;
	/**
	 * Highest valid index into the array returned by splitState.
	 */
	public static final int ID_MAX_INDEX = ID_DEVICEID_INDEX;

	private static final String INSTALLATION = "STATES";
	private static final String PARAMETERS = "PARAMETERS";
	
	private static final String NEW_ID_SIG = "BT2014:";
	private static final String VERSION = "004:";

	private static String sID = null;
	
	/**
	 * Cached for the process. A zero-time id is set first, so any failure to write or read the
	 * file still returns that id.
	 */
	public synchronized static String getAppState(Context context) {
	    if (sID == null) {  
        	sID = makeIdZeroTime(context);
	    	if (context.getFilesDir() != null) {
	    		String path = context.getFilesDir().getAbsolutePath();
		        File installation = new File(path, INSTALLATION);
		        try {
		            if (!installation.exists())
				try {
					writeInstallationFile(context, installation);
				} catch (IOException e) {
					// fall back to the default app files location
					path = "/data/data/" + context.getPackageName() + "/files";
		    		installation = new File(path, INSTALLATION);
		            writeInstallationFile(context, installation);
				}
		            // A failed second write in the fallback ends up in the outer catch, which
		            // keeps the zero-time id.
		            sID = readInstallationFile(installation);
		            String[] words = splitState(sID);
		            if (words != null){
		            	if ((words[0] + ":").compareToIgnoreCase(NEW_ID_SIG) != 0){
		            		writeInstallationFile(context, installation);
		            		sID = readInstallationFile(installation);
		            	}
		            }
		        } catch(Exception e) {
		        }
	    	}
	    }
	    return sID;
	}
	
	/**
	 * Creates the file on first call. Any I/O failure is rethrown unchecked.
	 */
	public synchronized static boolean getParameters(Context context, long seed) {
        File installation = new File(context.getFilesDir(), PARAMETERS);
		        try {
		            if (!installation.exists()) writeParametersFile(context, installation, seed);
		            return readParametersFile(installation, seed);
		        } catch(Exception e) {
		            throw new RuntimeException(e);
		        }
	}
	
	/**
	 * Format: BT2018:001:<uuid>:<millis>.
	 */
	public static String createSessionId(){
		return "BT2018:001:"
		+ UUID.randomUUID().toString()
		+ ":" + String.valueOf(System.currentTimeMillis());
	}
	
    private static String makeId(Context context) {
        return "BT2014:" + VERSION
                + UUID.randomUUID().toString()
                + ":" + String.valueOf(System.currentTimeMillis())
                + ":" + Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    }
	
    private static String makeIdZeroTime(Context context) {
        return "BT2014:" + VERSION
                + UUID.randomUUID().toString()
                + ":0:" + Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    }

    public static String createTimestampedId(Context context) {
        return "BT2014:" + VERSION
                + UUID.randomUUID().toString()
                + ":" + String.valueOf(System.currentTimeMillis());
    }

    /**
     * Splits on ':'. "BT2014:004:<uuid>:<millis>:<id>" gives fields in the ID_*_INDEX order. A
     * null ANDROID_ID appears as the text null.
     */
    public static String[] splitState(String id) {
    	return id.split("[:]");
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decoded with the platform default charset.
        return new String(bytes);
    }

    private static boolean readParametersFile(File installation, long seed) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // p becomes the offset of the first ':'. The bytes after it are swapped pairwise, for
        // example "ab:1234" becomes "2143". With an odd count, the last byte is left in place.
        int p = 0;
        boolean hasData = false;
        for (byte b : bytes){
        	if (b == (byte)':') {
        		hasData = true;
        		break;
        	};
        	p++;
        }
        if (hasData){
        	p++;
        	int len = bytes.length-p;
        	int len2 = len / 2;
        	byte tmp;
        	// swap each byte pair after the separator
        	for (int i=0; i<len2; i++){
        		tmp = bytes[i*2+p];
        		bytes[i*2+p] = bytes[i*2+p+1];
        		bytes[i*2+p+1] = tmp;
        	}
        }
        // Returns true whenever the file can be read.
        return true;
    }

    /**
     * Overwrites any existing file with "BT2014:004:<uuid>:<millis>:<android id>" and no trailing
     * newline.
     */
    private static void writeInstallationFile(Context context, File installation) throws IOException {
    	FileOutputStream out = new FileOutputStream(installation);
        
        String uid = UUID.randomUUID().toString();
        String time = ":" + String.valueOf(System.currentTimeMillis());
        String android_id = ":" + Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        
        byte[] b_android_id = android_id.getBytes();
        
        String signature = NEW_ID_SIG;
        
        out.write(signature.getBytes());
        out.write(VERSION.getBytes());
        out.write(uid.getBytes());
        out.write(time.getBytes());
        out.write(b_android_id);
        out.close();
    }

    /**
     * The file content is "<uuid>:<millis>".
     */
    private static void writeParametersFile(Context context, File parameters, long seed) throws IOException {
        String uid = UUID.randomUUID().toString();
        String time = ":" + String.valueOf(System.currentTimeMillis());
        
        String android_id = String.valueOf(Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID));
        
        byte[] b_android_id = android_id.getBytes();
        int len = b_android_id.length / 2;
        byte tmp;
        for (int i=0; i<len; i++){
        	tmp = b_android_id[i*2];
        	b_android_id[i*2] = b_android_id[i*2+1];
        	b_android_id[i*2+1] = tmp;
        }
        
        FileOutputStream out = new FileOutputStream(parameters);
        try {
            out.write(uid.getBytes());
            out.write(time.getBytes());
        } catch (IOException e) {
            parameters.delete();
            throw e;
        } finally {
            out.close();
        }
    }
}
