package com.valnozo.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Global support access
 */
public class Utils implements UlysseConstants {

	private final static String TAG = "Utils";

	public static String vodafonePattern = "UlysseSpeedometerVf";
	public static String speedoProPattern = "com.valnozo.speedometerpro";
	
	static final int MAX_FAT32_PATH_LENGTH = 260;
	
	private static final float coeffF = 1.8f;
	private static String m_strCountryCode = "";
	
	private static boolean isTablet = false;

	private Utils(){
		
	}

	//  add informational part of address
	public static void addRangeInString(StringBuilder email, Location loc) {
		// Accuracy is rounded to whole metres but still appended as a float, and feet use 3.281
		// per metre. For example, 12 m gives "12.0 m / 39 ft".
		float accuracy = Math.round(loc.getAccuracy());
		email.append(accuracy)
		.append(" m / ")
		.append(Math.round( accuracy * 3.281))
		.append(" ft");
	}
	
	/**
	 * For points off the axes, the angle is in degrees from atan of lat/long difference, moved
	 * into 0..360 by quadrant. For example, (1,1) gives 45, (-1,1) gives 135 and (1,-1) gives 315.
	 * Equal points fall into the first branch and give 90.
	 */
	public static double angleFromLine(float long_a, float lat_a, float long_b, float lat_b) {
		double slope;
		double angle_dec = 0;

		double lat_diff = lat_b - lat_a;
		double long_diff = long_b - long_a;

		if (long_diff == 0) {
			if (lat_diff < 0)
				angle_dec = 270;
			else
				angle_dec = 90;
		} else if (lat_diff == 0) {
			if (long_diff > 0)
				angle_dec = 0;
			else
				angle_dec = 180;
		} else {
			slope = lat_diff / long_diff;

			if (long_diff > 0 && lat_diff > 0)
				angle_dec = Math.atan(slope) * 180 / Math.PI;
			if (long_diff < 0 && lat_diff > 0)
				angle_dec = Math.atan(slope) * 180 / Math.PI + 180;
			if (long_diff < 0 && lat_diff < 0)
				angle_dec = Math.atan(slope) * 180 / Math.PI + 180;
			if (long_diff > 0 && lat_diff < 0)
				angle_dec = Math.atan(slope) * 180 / Math.PI + 360;
		}

		return angle_dec;
	}
	
	// Angle value we put in degree
	public static synchronized double angleFromLine(PointF A, PointF B) {
		// x is passed as longitude and y as latitude.
		return angleFromLine(A.x, A.y, B.x, B.y);
	}
	
	public static String buildExternalDirectoryPath(String... nodes) {
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory());
		sb.append(File.separatorChar);
		sb.append("valnozo");
		// No trailing separator is added; with no nodes the path ends at "valnozo".
		for (String node : nodes) {
			sb.append(File.separatorChar);
			sb.append(node);
		}
		return sb.toString();
	}
	
	//  build string for sharing intent - EMail case (long)
	public static void buildSharingString(StringBuilder email, Location loc, String addressText) {
		long lTime = loc.getTime();
		Date dt = new Date(lTime);
		// time
		email.append(String.format("%td %tB %tY", lTime, lTime, lTime));
		email.append(String.format(", %tk:%tM:%tS %tZ %tz", lTime, lTime, lTime, lTime, lTime));
		email.append("\nlat: ")
		.append(Utils.coordConvertor(loc.getLatitude(), true))
		.append("\nlon: ")
		.append(Utils.coordConvertor(loc.getLongitude(), false));
		// add range info
		if(loc.hasAccuracy()){
			email.append("\nrange: ");
			addRangeInString(email, loc);
		}
		email.append("\naddress: ").append(addressText)
		     .append("\nurl: ")
		     .append("http://maps.google.com/maps?q=loc:" + Double.toString(loc.getLatitude()) + "," + Double.toString(loc.getLongitude()));
	}
	
	//  build string for sharing intent - SMS case
	public static void buildSmsSharingString(StringBuilder sb, Location loc, String addressText) {
		long lTime = loc.getTime();
		Date dt = new Date(lTime);
		// time
		sb.append(addressText).append(": ");
		// %tD gives month/day/two-digit year.
		sb.append(String.format("%tD", lTime));
		sb.append(String.format(", %tk:%tM:%tS %tZ %tz", lTime, lTime, lTime, lTime, lTime));
		sb.append("; lat: ")
		.append(Utils.coordConvertor(loc.getLatitude(), true))
		.append("; lon: ")
		.append(Utils.coordConvertor(loc.getLongitude(), false));
		sb.append("; url: ")
		.append("http://maps.google.com/maps?q=loc:" + Double.toString(loc.getLatitude()) + "," + Double.toString(loc.getLongitude()));
	}
	
	/**
	 * Build unique name for file 
	 * @param path destination directory
	 * @param name basic name 
	 * @param ext extension of file
	 * @return name of a file not existing in the destination directory
	 */
	public static synchronized String buildUniqueFileName(File path, String name, String ext){
		return buildUniqueFileName(path, name, ext, 0);
	}
	
	/**
	 * Each round rebuilds the name with a longer suffix, so sanitizing and truncating are redone
	 * every time: "name.ext", then "name(1).ext", "name(2).ext", one recursion per existing file.
	 * The name is only checked here, not created.
	 */
	private static String buildUniqueFileName(File path, String name, String ext, int inc){
		String suffix = (inc > 0 ? ("(" + Integer.toString(inc) + ")") : "") + "." + ext;
		String truncName = Utils.truncateFileName(path, Utils.sanitizeFileName(name), suffix);
		String result = truncName + suffix;
		File testFile = new File(path, result);
		
		if(testFile.exists()){
			return buildUniqueFileName(path, name, ext, inc+1);
		}
		return result;
	}
	
	public static void changeTime(Calendar calDst, long lTimeMs){
		// The instant is set while the zone is UTC. Switching to the default zone afterwards
		// changes only how the fields are read, not the time.
		calDst.setTimeZone(TimeZone.getTimeZone("UTC"));
		calDst.setTimeInMillis(lTimeMs);
		// apply local time zone
		calDst.setTimeZone(TimeZone.getDefault());
	}
	
	// Method to convert single-line text to multiline
	public static String convert2Multiline(String src, int width) {
		int length = src.length();
		StringBuilder buf = new StringBuilder();
		
		int lastSpaceOffset = -1;
		int start = 0;
		for (int j = 0; j < length; j++) {
			if (src.charAt(j) == ' ') {
				lastSpaceOffset = j;
			}

			if (j - start >= width) {
				// we have to break it
				if (lastSpaceOffset < start)
					lastSpaceOffset = j - 1;
				buf.append(src.subSequence(start, lastSpaceOffset + 1)).append('\n');
				start = lastSpaceOffset + 1;
			}
		}
		buf.append(src.subSequence(start, src.length()));
		
		return buf.toString();
	}
	
	public static String coordConvertor(double aCoordinate, boolean lat) {
		double P;
		int Grad;
		int Minuten;
		double Sekunden;
		char Vorzeichen;

		if(aCoordinate < 0) {
			Vorzeichen = (lat ? 'S' : 'W');
		} else {
			Vorzeichen = (lat ? 'N' : 'E');
		}

		// Worked example: 48.8584 gives 48°, then 0.8584*60 = 51.504 gives 51', then 0.504*60 =
		// 30.24". Zero counts as N or E.
		P = Math.abs(aCoordinate);
		Grad = (int) Math.floor(P);
		P = (P - Grad) * 60;
		Minuten = (int) Math.floor(P);
		Sekunden = (float) (P - Minuten) * 60;
		// The %.2f seconds follow the default locale, so the decimal separator may be a comma.
		return String.format("%d° %d' %.2f\" %c", Grad, Minuten, (float) Sekunden, Vorzeichen);
	}

	public static double cosCubed(double angle) {
		return cosSquared(angle) * Math.cos(angle);
	}

	public static double cosSquared(double angle) {
		return Math.cos(angle) * Math.cos(angle);
	}
	
	public static boolean defineTabletDevice(Context ctx){
		boolean xlarge = ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    if (xlarge) {
	    	DisplayMetrics metrics = new DisplayMetrics();    
	        // On an xlarge layout ctx must be an Activity, or this cast throws. isTablet is only
	        // ever set to true here, never reset.
	        Activity act = (Activity) ctx;
	        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        if(metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
	                || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
	                || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
	                || metrics.densityDpi == DisplayMetrics.DENSITY_TV
	                || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH){
	                // On a mdpi tablet densityDpi=160, DENSITY_LOW =120, DENSITY_MEDIUM=160, and DENSITY_TV=213, DENSITY_HigH=240
	                isTablet = true;
	                return true;
	        }
	    }
	    return false;
	}

	/**
	 * Draws text centered at centerX, split in two lines at the first line break
	 * and shrunk to fit into width.
	 * @param canvas
	 * @param centerX
	 * @param baseY
	 * @param width
	 * @param src
	 * @param paint
	 */
	public static void drawMultilineText(Canvas canvas, int centerX, int baseY, int width, String src, Paint paint){
		
		if(src == null || src.length() == 0)
			return;
		paint.setTextAlign(Paint.Align.CENTER);
        float oldTextSize = paint.getTextSize();
		// The search starts at index 1, so a leading line break is never taken as the split point.
		int eol = src.indexOf('\n', 1);

		if(eol == -1){
			// no multiline
			float textSize = findFontSize(src, oldTextSize, width, paint);
			if(textSize < oldTextSize)
				paint.setTextSize(textSize) ;
			canvas.drawText(src, 0, src.length(), centerX, baseY, paint);
			if(textSize < oldTextSize)
				paint.setTextSize(oldTextSize) ;
		} else {
			// multiline
			float textSize = findFontSize(src, oldTextSize, width, paint, 0, eol);
 			if(textSize < oldTextSize)
				paint.setTextSize(textSize);
			canvas.drawText(src, 0, eol, centerX, baseY - paint.getTextSize()/2, paint);
			// The second line starts from the size already chosen for the first line, so it is
			// never drawn larger than the first.
			textSize = findFontSize(src, paint.getTextSize(), width, paint, eol + 1, src.length());
			if(textSize < paint.getTextSize())
				paint.setTextSize(textSize);
			canvas.drawText(src, eol + 1, src.length(), centerX, baseY + paint.getTextSize()/2, paint);
			// The caller's paint size is always restored, because findFontSize changes it while
			// measuring.
			paint.setTextSize(oldTextSize);
		}		
	}

	/**
	 * ensure existing of directory
	 * @param outputDir
	 * @return <code>true</code> if the directory exists or was created
	 */
	public static boolean ensureDirectoryExists(File outputDir) {
		if (outputDir.exists() && outputDir.isDirectory())
			return true;
		// If a plain file already has this name, mkdirs fails and false is returned.
		if (outputDir.mkdirs())
			return true;
		return false;
	}
	
	static final Rect rcWork = new Rect();
	
	public static float findFontSize(String str, float textSize, int width, Paint paint){
		return findFontSize(str, textSize, width, paint, 0, str.length());
	}
	
    public static float findFontSize(String str, float textSize, int width, Paint paint, int start, int end){
        // rcWork is one shared static Rect, so measuring is serialized on it. The paint is left at
        // the passed-in textSize, not at the returned size.
        synchronized (rcWork) {
	        paint.setTextSize(textSize);
	        paint.getTextBounds(str, start, end, rcWork);
	        if(width >= rcWork.width())
	        	return textSize;
			// The size is scaled in proportion to the overflow, e.g. size 20, bounds 200 px, width
			// 100 gives 10.
			return (textSize*((float)width/rcWork.width()));
		}
    }
    
    /**
     * 360 is returned unchanged, so the range is [0,360]. Values further out recurse, e.g. 725
     * becomes 365 and then 5.
     */
    public static float getAngle0to360(float angle) {
		if (angle < 0)
			angle += 360;

		if (angle > 360)
			angle -= 360;

		if (angle < 0)
			return getAngle0to360(angle);
		else if (angle > 360)
			return getAngle0to360(angle);
		return angle;
	}
    
    public static Calendar getCalendar(long lTimeMs){
		Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cl.setTimeInMillis(lTimeMs);
		// apply local time zone
		cl.setTimeZone(TimeZone.getDefault());
		return cl;
	}
 
	public static String getCountryBySim(Context context) {
		TelephonyManager teleMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// "us" is returned only when there is no telephony service; a missing SIM can still give
		// an empty string.
		if (teleMgr != null) {
			return teleMgr.getSimCountryIso();
		}
		return "us";
	}
	
	public static String getCountryCode() {
		return m_strCountryCode;
	}
	
	public static String getDefaultSharedPreferencesName(Context context) {
		// Same as the name used for the default shared preferences file.
		return context.getPackageName() + "_preferences";
	}
	
	public static float getDiff(float angle, float vector) {
		return Math.abs(getDiffSigned(angle, vector));
	}

	public static float getDiffSigned(float angle, float vector) {
		angle = Utils.getAngle0to360(angle);
		vector = Utils.getAngle0to360(vector);
		
		// Both angles are moved into (180,540], and the difference is brought back into
		// -180..180. For example, angle 10 and vector 350 give 370-350 = 20, and swapped they
		// give -20; 170 and 200 give -30.
		if (angle <= 180) // expand to 180-540
			angle += 360;
		if (vector <= 180) // exapnd to 180-540
			vector += 360;

		float diff = angle - vector;
		if (diff > 180)
			diff -= 360;
		else if (diff < -180)
			diff += 360;
		return diff;
	}
	
	public static float getDistance(Point one, Point another) {
		double x = (one.x - another.x);
		double y = (one.y - another.y);
		return (float) Math.sqrt(x * x + y * y);
	}

	// distance between points
	public static float getDistance(PointF one, PointF another) {
		return Math.abs(PointF.length(one.x - another.x, one.y - another.y));
	}
	
	/**
	 * Path of the exchange directory. External storage is used.
	 * Returns null if external storage is not writable.
	 * @return path of the directory or null
	 */
	public static String getExchangePath(Context ctx, String strSdRoMsg, String strSdOffMsg){
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We have read/write access to external storage.
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We have read access to external storage, but can't write to it.
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		} else {
		    // If we can't access external storage.
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		// Read-only and unmounted storage show different messages; a null message shows no toast.
		// Toast must be shown from a thread with a Looper. The returned path ends with a
		// separator.
		if(mExternalStorageAvailable ){
			if(mExternalStorageWriteable){
				return Environment.getExternalStorageDirectory().getAbsolutePath() + "/valnozo/meters/";
			} else {
				if(strSdRoMsg != null)
					Toast.makeText(ctx, strSdRoMsg, Toast.LENGTH_LONG).show();
			}
		} else {
			if(strSdOffMsg != null)
				Toast.makeText(ctx, strSdOffMsg, Toast.LENGTH_LONG).show();
		}
		return null;
	}
	
	/**    
	 * Method return size of one pixel
	 * @param defaultValue default value which one pixel
	 * @return the default value
	 */
	public static float getOnePixel(float defaultValue) {
		return defaultValue;
	}
	
	public static Point getPoint(Point current, float angle, float dist) {
		Point result = new Point();

		// Angle is in degrees, 0 along +x and 90 along +y. Results are truncated toward zero, e.g.
		// (10,10) at 90 degrees and distance 5 gives (10,15).
		result.x = (int) (current.x + (dist * Math.cos(Math.toRadians(angle))));
		result.y = (int) (current.y + (dist * Math.sin(Math.toRadians(angle))));
		return result;
	}
	
	/**
	 * Is activity on top of screen
	 * @param aContext
	 * @param aActivityName
	 * @return <code>true</code> if the class name of the top activity contains aActivityName
	 */
	public static boolean isActivityName(Context aContext, String aActivityName){
		ActivityManager am = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
		if(am != null) {
			try {
				// Only the single topmost task is asked for, and its class name is matched as a
				// substring.
				String runningActivityPath = am.getRunningTasks(1).get(0).topActivity.getClassName();
				if(runningActivityPath != null)
					return runningActivityPath.contains(aActivityName);
				else 
					return false;
			} catch (NullPointerException npE){
				return false;
			}
		}
		return false;
	}
	
	//**************************************************************************************************
	//    Returns true if the application info of this package is available.
	//    The installer is queried but not compared.
	//**************************************************************************************************
	protected static boolean isCorrectSource(final Context context) {
	  final PackageManager pManager = context.getPackageManager();
	  boolean isPackage = false;
	  try {
	    final ApplicationInfo aInfo = pManager.getApplicationInfo(context.getPackageName(), 0);
	    pManager.getInstallerPackageName(aInfo.packageName);
	    if ("com.android.vending".equals("com.android.vending")) {
	      isPackage = true;
	    }
	  } catch (final PackageManager.NameNotFoundException ignored) {
	  }
	  return isPackage;
	}
	
	public static boolean isEmpty(Object obj){
		if(obj == null)
			return true;
		// Only strings are checked for content; any other non-null object counts as not empty.
		if(obj instanceof String)
			return ((String) obj).length() == 0;
		return false;
	}
	
	/**
	 * Network connected?
	 * @return <code>true</code> if the active network is connected or connecting
	 */
	public static boolean isNetworkConnected(Context ctx) {
		NetworkInfo info = ((ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return (info != null && info.isConnectedOrConnecting());
	}
	
	/**
	 * Does a package of specified name exist
	 * @param sPackage specified name of package
	 * @return <code>true</code> if specified package exist, and <code>false</code> in another case
	 */
	public static boolean isPackageExists(Context aContext, String sPackage){
		boolean bProPack = false;
		PackageManager pkkmanager = aContext.getPackageManager();
		try {
			pkkmanager.getPackageInfo(sPackage, PackageManager.GET_META_DATA);
			bProPack = true;
		} catch (PackageManager.NameNotFoundException e) {
			bProPack = false;
		}
		return bProPack;
	}

	// detect Pro version
    public static boolean isPro(Context ctx, String mask) {
        ApplicationInfo info = ctx.getApplicationInfo();
        if(info.processName != null && isCorrectSource(ctx)) {
	        // A substring match on the process name, e.g. against vodafonePattern or
	        // speedoProPattern.
	        return info.processName.contains(mask);
        }
        return false;
    }
    
	public static boolean isPureAscii(String text){
		// The encoder is a shared static, and CharsetEncoder instances are meant for one thread at
		// a time.
		return asciiEncoder.canEncode(text);
	}
	
	public static boolean isSameDay(long time1, long time2) {
		// -1 stands for the current time. Day, month and week are taken in the default time zone
		// and locale.
		if (time1 == -1) {
			time1 = System.currentTimeMillis();
		}
		if (time2 == -1) {
			time2 = System.currentTimeMillis();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time1);
		int year1 = calendar.get(Calendar.YEAR);
		int day1 = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.setTimeInMillis(time2);
		return (year1 == calendar.get(Calendar.YEAR) && day1 == calendar.get(Calendar.DAY_OF_YEAR));
	}
	
	public static boolean isSameMonth(long time1, long time2) {
		if (time1 == -1) {
			time1 = System.currentTimeMillis();
		}
		if (time2 == -1) {
			time2 = System.currentTimeMillis();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time1);
		int year1 = calendar.get(Calendar.YEAR);
		int month1 = calendar.get(Calendar.MONTH);
		calendar.setTimeInMillis(time2);		
		return (year1 == calendar.get(Calendar.YEAR) && month1 == calendar.get(Calendar.MONTH));
	}
	
	public static boolean isSameWeek(long time1, long time2) {
		if (time1 == -1) {
			time1 = System.currentTimeMillis();
		}
		if (time2 == -1) {
			time2 = System.currentTimeMillis();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time1);
		int week1 = weekBegin(calendar);
		calendar.setTimeInMillis(time2);		
		return week1 == weekBegin(calendar);
	}

	/**
	 * The first day of the calendar's week, by its first day of week, as year * 1000 + day of
	 * year, so two days of one week across New Year give the same value.
	 */
	public static int weekBegin(Calendar cal) {
		Calendar c = (Calendar) cal.clone();
		c.add(Calendar.DAY_OF_YEAR, -((c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7));
		return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isSdCardAvailable() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));        
	}

	public static boolean isServiceRunning(Context context, String name) {
		List<ActivityManager.RunningServiceInfo> services = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);

		for(ActivityManager.RunningServiceInfo service: services) {
			// The class name must match exactly.
			if(name.equals(service.service.getClassName()))
				return true;
		}
		return false;
	}

	private static boolean isSpecialFat32(char c) {
	    switch(c) {
	    case ';':
	    case '=':
	    case '@':
	    case '[':
	    case '{':
	    case '+':
	    case ',':
	    case ' ':
	    case '!':
	    case '#':
	    case '$':
	    case '(':
	    case ')':
	    case '%':
	    case '-':    
	    case '&':
	    case '\'':
	    case ']':
	    case '^':
	    case '_':
	    case '`':
	    case '}':
	    case '~':
            return true;
	    }
	    return false;
	}
	
	public static boolean isTabletDevice() {
		return isTablet;
	}
	
	public static int reduceColorVal(int color, float coeffV) {
		float[] hsv = new float[3];
		int alpha = Color.alpha(color);

		Color.colorToHSV(color, hsv);
		// A coefficient of 1 or more is treated as 0 and leaves the colour unchanged. 0.25 keeps
		// 75% of the brightness value; alpha is kept separately.
		if (coeffV >= 1)
			coeffV = 0;

		hsv[2] *= (1 - coeffV);
		color = Color.HSVToColor(alpha, hsv);
		return color;
	}

	// weighted sum of the color channels, alpha is kept
	public static int rgb2Gray(int rgb) {
		int R = Color.red(rgb);
		int G = Color.green(rgb);
		int B = Color.blue(rgb);

		// The weights add up to 0.9999 and the result is truncated, so pure white gives 254.97,
		// which becomes 254.
		int Y = (int) ((((float) R / 255.0f) * 0.2989f
				+ ((float) G / 255.0f) * 0.5870f + (((float) B / 255.0f) * 0.114)) * 255.0);

		int a = Color.alpha(rgb);

		return Color.argb(a, Y, Y, Y);
	}
	
	public static float safeParseFloat(String num, float fDefault){
		try{
			// Float.parseFloat(null) throws NullPointerException, which is not caught here. The
			// int and long variants get NumberFormatException for null and return the default.
			return Float.parseFloat(num);
		} catch(NumberFormatException nfE){}
		return fDefault;
	} 
	
	public static int safeParseInt(String num, int nDefault) {
		try {
		 	return Integer.parseInt(num);
		} catch(NumberFormatException nfE) {}
		return nDefault;
	}
	
	public static long safeParseLong(String num, long nDefault) {
		try {
		 	return Long.parseLong(num);
		} catch(NumberFormatException nfE) {}
		return nDefault;
	}
	
	public synchronized double angleFromLine(Point A, Point B) {
		// This one is an instance method; the int coordinates are widened to float.
		return angleFromLine(A.x, A.y, B.x, B.y);
	}
	
	public static void setCountryCode(String countryCode) {
		// Null or empty falls back to "us"; before any call the code is "".
		if (countryCode != null && countryCode.length()!=0) {
			m_strCountryCode = countryCode;
		} else {
			m_strCountryCode = "us";
		}
	}

	public static double sinCubed(double angle) {
		return sinSquared(angle) * Math.sin(angle);
	}

	public static double sinSquared(double angle) {
		return Math.sin(angle) * Math.sin(angle);
	}

	public static double sec(double angle) {
		return 1 / Math.cos(angle);
	}

	public static double tanSquared(double angle) {
		return Math.tan(angle) * Math.tan(angle);
	}
	
	/**
	 * Convert temperature to Celsius
	 * @param f in Fahrenheit
	 * @return c in Celsius
	 */
	public static float toCelsius(float f){
		// For example, 212 F gives (212-32)/1.8 = 100 C.
		return (f - 32) / coeffF;
	}
	
	/**
	 * Convert temperature to Fahrenheit
	 * @param c in Celsius
	 * @return f in Fahrenheit
	 */
	public static float toFahrengeit(float c){
		return c * coeffF + 32;
	}
	
	static CharsetEncoder asciiEncoder =
			Charset.forName("US-ASCII").newEncoder(); // or "ISO-8859-1" for ISO Latin 1
	
	/**
	 * Truncate name of file so the full path fits into MAX_FAT32_PATH_LENGTH characters
	 * @param path destination directory at file system
	 * @param name  original name of file
	 * @param ext suffix name of file 
	 * @return truncated variant
	 */
	static String truncateFileName(File path, String name, String ext){
		// The +1 counts the separator between directory and name. For example, path "/sdcard/x"
		// (9) and suffix ".txt" (4) give 14, so at most 246 name characters are kept. Directory
		// plus suffix must stay under 260 characters, or substring gets a negative end and throws.
		int lenPath = path.getPath().length() + ext.length() + 1; 
		if(name.length() + lenPath > MAX_FAT32_PATH_LENGTH)
			return name.substring(0, MAX_FAT32_PATH_LENGTH - lenPath);
		return name;
	}
	
	/**
	 * Replacement of invalid character by '_'<br>
	 * ASCII characters that are neither letters, digits nor special characters of FAT-32
	 * (; = @ [ { + , SPACE ! # $ ( ) % - & ' ] ^ _ ` } ~) are replaced.<br>
	 * Runs of '_' are collapsed to one.<br>
	 * @param name
	 * @return sanitized name
	 */
	static String sanitizeFileName(String name){
		StringBuffer suffix = new StringBuffer(name.length());
		for (int offset = 0; offset < name.length();) {
			int codePoint = name.codePointAt(offset);
			char ch = name.charAt(offset);
			// Only code points up to 127 can be replaced, so non-ASCII letters and supplementary
			// characters are copied whole.
			if(!Character.isLetterOrDigit(ch) && codePoint <= 127 && !isSpecialFat32(ch)){
				suffix.append("_");
			} else {
				suffix.appendCodePoint(codePoint);
			}
			offset += Character.charCount(codePoint);
		}
		// Collapsing also merges underscores that were already in the name, e.g. "a//b" becomes
		// "a__b" and then "a_b".
		return suffix.toString().replaceAll("_+", "_");
	}
}
