/*
 * Static helpers that turn a Location into readable text, format coordinates and times, size and
 * draw text on a Canvas, adjust colors, query device, storage, network and package state, and
 * parse numbers with a fallback. drawFittedText relies on fitTextSize and fitTextSizeInRange,
 * which share the textBounds scratch rectangle under its own lock. The location text builders
 * share formatCoordinate and appendAccuracy. detectTablet stores its result in a static flag that
 * isTablet later reads, so it must run first with an Activity.
 */
package com.valnozo.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

//**************************** UtilityHelpers **************************************
public class UtilityHelpers implements ColorDefaults {   

	/**
	 * Scratch rectangle reused by fitTextSizeInRange; callers hold its monitor while measuring so
	 * concurrent calls do not overwrite each other's bounds.
	 */
	static final Rect textBounds = new Rect();
	public static String appPackage = "com.valnozo.speedometerpro";
    
	static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
    
    /**
     * Rounds to whole meters and converts to feet with 3.281 ft per meter, e.g. accuracy 12.4
     * gives "12.0 m / 39 ft" since 12 × 3.281 = 39.372 rounds to 39.
     */
    public static void appendAccuracy(final StringBuilder sb, final Location location) {
        float accuracy = (float) Math.round(location.getAccuracy());
        sb.append(accuracy);
        sb.append(" m / ");
        sb.append(Math.round(accuracy * 3.281));
        sb.append(" ft");
    }

    /**
     * Builds a multi-line report: date, time with zone name and offset, DMS latitude and
     * longitude, the accuracy range only when the fix has one, the supplied address text and a map
     * query link built from the raw decimal degrees.
     */
    public static void appendLocationDetails(final StringBuilder sb, final Location location, String geocodeContext) {
    	long time = location.getTime();
    	Date date = new Date(time);
    	// The single long value is repeated once per conversion because each %t specifier consumes
    	// its own argument; %tk gives the hour 0 to 23 without padding.
    	sb.append(String.format("%td %tB %tY", time, time, time));
    	sb.append(String.format(", %tk:%tM:%tS %tZ %tz", time, time, time, time, time));
        sb.append("\nlat: ");
        sb.append(formatCoordinate(location.getLatitude(), true));
        sb.append("\nlon: ");
        sb.append(formatCoordinate(location.getLongitude(), false));
        if (location.hasAccuracy()) {
            sb.append("\nrange: ");
            appendAccuracy(sb, location);
        }
        sb.append("\naddress: ");
        sb.append(geocodeContext);
        sb.append("\nurl: ");
        sb.append("http://maps.google.com/maps?q=loc:");
        sb.append(Double.toString(location.getLatitude()));
        sb.append(',');
        sb.append(Double.toString(location.getLongitude()));
    }

    /**
     * Single-line variant of appendLocationDetails that leads with the context text, uses the
     * short %tD date and leaves out accuracy.
     */
    public static void appendLocationSummary(final StringBuilder sb, final Location location, String geocodeContext) {
    	long time = location.getTime();
    	Date date = new Date(time);

    	sb.append(geocodeContext);
        sb.append(": ");
    	sb.append(String.format("%tD", time));
    	sb.append(String.format(", %tk:%tM:%tS %tZ %tz", time, time, time, time, time));
    
    	sb.append("; lat: ");
        sb.append(formatCoordinate(location.getLatitude(), true));
        sb.append("; lon: ");
        sb.append(formatCoordinate(location.getLongitude(), false));
        sb.append("; url: ");
        sb.append("http://maps.google.com/maps?q=loc:");
        sb.append(Double.toString(location.getLatitude()));
        sb.append(',');
        sb.append(Double.toString(location.getLongitude()));
    }
    
    /**
     * The instant is set while the zone is UTC, then the zone switches to the device default, so
     * the millisecond time is kept and only the calendar fields are recomputed in local time.
     */
    public static void setCalendarUtc(Calendar cal, long timeInMillis) {
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(timeInMillis);
        cal.setTimeZone(TimeZone.getDefault());
    }
    
    // breaks the text into lines at the last space once a line reaches maxLineLength
	public static String wrapText(String text, int maxLineLength) {
		StringBuilder result = new StringBuilder();
		int lineStart = 0;
		int lastSpace = -1;
		int i;
        for (i = 0; i < text.length();  i++) {
            if (text.charAt(i) == ' ') {
                // lastSpace holds the most recent space at or before i, so an emitted line ends
                // with that space when one lies inside the line.
                lastSpace = i;
            }
            // A line is cut once it reaches maxLineLength characters; it ends after the last space
            // inside it, or after the maxLineLength characters when it has no space. Example with
            // "ab cd ef" and 4: the cuts happen at i = 4 and i = 7, giving "ab \ncd \nef".
            if (i - lineStart >= maxLineLength) {
                if (lastSpace < lineStart) lastSpace = i - 1;
                result.append(text.subSequence(lineStart, lastSpace + 1));
                result.append('\n');
                lineStart = lastSpace + 1;
            }
        }
        // Whatever follows the last cut becomes the final line; empty text yields an empty string.
        result.append(text.subSequence(lineStart, i));
        
        return result.toString();
	}
    
    /**
     * Works on the absolute value and puts the sign into the hemisphere letter. Example: -33.5125
     * as latitude gives 33 degrees, 0.5125 × 60 = 30.75 so 30 minutes, 0.75 × 60 = 45.00 seconds,
     * and 'S'.
     */
    public static String formatCoordinate(final double coordinate, final boolean islatitude) {
        double absCoord = Math.abs(coordinate);
        int degrees = (int) Math.floor(absCoord);
        double minutesf = (absCoord - degrees) * 60.0;
        int minutes = (int) Math.floor(minutesf);
        float secondsf = (float) (minutesf - minutes) * 60.0f;
        
        return String.format("%d\u00b0 %d' %.2f\" %c", degrees,
                minutes, secondsf, islatitude ? (coordinate < 0.0 ? 'S' : 'N')
                        : (coordinate < 0.0 ? 'W' : 'E'));
    }
    
    /**
     * Set to true only by detectTablet and never reset to false, so isTablet reports the first
     * tablet detection for the rest of the process.
     */
    private static boolean tabletLayout = false;
    public static boolean detectTablet(Context ctx) {
    	
    	boolean tablet =  (ctx.getResources().getConfiguration().screenLayout
    	        & Configuration.SCREENLAYOUT_SIZE_MASK)
    	        == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    	
    	// additionally check density
    	if (tablet) {
    		DisplayMetrics displayMetrics = new DisplayMetrics();
    		((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    		int density = displayMetrics.densityDpi;
    		
            // Only high, medium, TV and extra-high densities count as a tablet; any other density
            // on an extra-large screen returns false.
            switch(density){
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_TV:
            case DisplayMetrics.DENSITY_XHIGH:
            	tabletLayout = true;
                return true;
            }
    	}
    	
    	return false;
    }
    
    public static void drawFittedText(Canvas canvas, int x, int y, int fitWidth, String text, Paint paint) {
    	if (text != null  &&  text.length() != 0) {
    		paint.setTextAlign(Paint.Align.CENTER);
    		float initialSize = paint.getTextSize();
    		
	    	// The search starts at index 1, so a newline in the first position never splits the
	    	// text into two lines.
	    	int hypenIdx = text.indexOf('\n', 1);
	    	if (hypenIdx == -1) {
	    		float fittedSize = fitTextSize(text, initialSize, fitWidth, paint);
	    		if (fittedSize < initialSize)  paint.setTextSize(fittedSize);
	    		canvas.drawText(text, 0, text.length(), x, y, paint); 
	    		if (fittedSize < initialSize)  paint.setTextSize(initialSize);
	    	} else {
	    		float fittedSize = fitTextSizeInRange(text, initialSize, fitWidth, paint, 0, hypenIdx);
	    		if (fittedSize < initialSize)  paint.setTextSize(fittedSize);
	    		// The two lines sit half a text height above and below y so that together they
	    		// stay centred on it.
	    		canvas.drawText(text, 0, hypenIdx, x, y - paint.getTextSize() / 2, paint);  
	    		// The second line is fitted starting from the first line's size, so it is never
	    		// drawn larger than the first.
	    		fittedSize = fitTextSizeInRange(text, paint.getTextSize(), fitWidth, paint, hypenIdx + 1, text.length());
	    		if (fittedSize < paint.getTextSize())  paint.setTextSize(fittedSize);
	    		canvas.drawText(text, hypenIdx + 1, text.length(), x, y + paint.getTextSize() / 2, paint); 
	    		// Always restores the caller's size, since the fitting calls leave the paint at
	    		// whatever size they last set.
	    		paint.setTextSize(initialSize);
	    	}
    	}
    }
    
    public static float fitTextSize(final String text, final float fontSize, 
    		final int fitWidth, final Paint paint) {
    	return fitTextSizeInRange(text, fontSize, fitWidth, paint, 0, text.length());
    }
    
    public static float fitTextSizeInRange(final String text, final float fontSize, 
    		final int fitWidth, final Paint paint, final int startOffset, final int endOffset) {

    	// Sets the paint to fontSize as a side effect and leaves it there. Shrinks in proportion
    	// to the measured width: bounds 200 px wide at size 40 with fitWidth 150 gives 40 × 150 /
    	// 200 = 30.
    	synchronized(textBounds) {
	    	paint.setTextSize(fontSize);
	    	paint.getTextBounds(text, startOffset, endOffset, textBounds);
	    	
	    	if (fitWidth >= textBounds.width())  return fontSize;
	    	else {
	    		return   fontSize * ((float) fitWidth / (float)textBounds.width());
	    	}
    	}
    }
    
    public static Calendar getUtcCalendar(long time) {
    	// Same effect as setCalendarUtc on a new instance: the instant is fixed in UTC, and the
    	// fields are then shown in the default zone.
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	cal.setTimeInMillis(time);
    	cal.setTimeZone(TimeZone.getDefault());
        return cal;
    }
    
    /********************************************************************
     * GetSimCountry  - returns Country Code based on SIM network
     ********************************************************************/    
    public static String getSimCountry(final Context ctx) {
        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The fallback "us" is used only when no telephony service is returned; otherwise the
            // SIM's ISO code is passed through unchanged.
            return tm.getSimCountryIso();
        }
        else return "us";
    }

    /**
     * Returns the app folder under external storage, ending in a slash, only when the media is
     * mounted writable; otherwise shows the matching message as a long toast when it is non-null
     * and returns null.
     */
    public static String getStorageDirectory(final Context ctx, String roMessage, String message) {
        String state = Environment.getExternalStorageState();

        boolean bExternalMounted = false;
        boolean bExternalWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            bExternalMounted = true;
            bExternalWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            bExternalMounted = true;
            bExternalWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need to know is we can neither read nor write
            bExternalMounted = false;
            bExternalWriteable = false;
        }

        if (bExternalMounted) {
            if (bExternalWriteable) {
                // create full path name for the file
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                path += "/valnozo/meters/";
                return path;
            } else {
                // external storage mounted read-only
                if (roMessage != null) {
                    Toast.makeText(ctx, roMessage, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // external storage not mounted
            if (message != null) {
                Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
            }
        }

        return null;
    }
    
    protected static boolean isInstalledFromMarket(Context ctx) {
    	PackageManager pm = ctx.getPackageManager();
    	
    	try { 
    		String installerPackageName = pm.getInstallerPackageName(
    			pm.getApplicationInfo(ctx.getPackageName(), 0).packageName);
    		if("com.android.vending".equals(installerPackageName))
    			return true;
    	}
    	catch(PackageManager.NameNotFoundException e) {}
    	return true; //always true!!!
    }
    
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = 
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    public static boolean isPackageInstalled(Context ctx, String pname) {
        PackageManager pm = ctx.getPackageManager();
        boolean installed = false;
        try {
            // Only used as an existence probe; NameNotFoundException is what marks the package as
            // missing.
            pm.getPackageInfo(pname, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
    
    
    /**
     * Returns false when the application has no process name; otherwise checks whether that name
     * contains subtext after consulting isInstalledFromMarket.
     */
    public static boolean isProcessNamed(Context ctx, String subtext) {
    	ApplicationInfo info = ctx.getApplicationInfo();
    	
    	if (info.processName != null) {
    		if (isInstalledFromMarket(ctx)) {
    			return info.processName.contains(subtext);
    		} else {
    			return false;
    		}
    	} else {
    		return false;
    	}
    }
    
    public static boolean canEncodeAscii(String str) {
    	// True only when every character maps to US-ASCII, so an empty string passes.
    	return asciiEncoder.canEncode(str);
    }
    
    public static boolean isTablet() {
    	return tabletLayout;
    }
    
	public static int darken(final int color, final float factor) {
		final float hsv[] = new float[3];
		final int alpha = Color.alpha( color );
		Color.colorToHSV( color, hsv );
		// Scales the HSV value channel by 1 − factor, e.g. factor 0.25 turns value 0.8 into 0.6; a
		// factor of 1 or more is treated as 0 and leaves the color as it was.
		hsv[ 2 ] *= ( 1.0f - (factor >= 1.0f ? 0.0f : factor) );
		return Color.HSVToColor( alpha, hsv );
	}
	
	public static int toGrayscale(final int color) {
		// Weighted sum of the channels with green weighted most and blue least, scaled back to 0
		// to 255 and truncated; alpha is kept.
		final int gray = (int) 
			( ( (float)Color.red( color ) / 255.0f * 0.2989f 
					+ (float)Color.green( color ) / 255.0f * 0.587f 
					+ (float)Color.blue( color ) / 255.0f * 0.114 ) * 255.0 );
		return Color.argb( Color.alpha( color ), gray, gray, gray );		
	}
	
	/**
	 * Any text Float.parseFloat rejects with NumberFormatException yields defaultValue.
	 */
	public static float parseFloatOr(String string, float defaultValue) {
		float res = defaultValue;
		
		try {
			res = Float.parseFloat(string);
		} catch (NumberFormatException e) {
		}
		
		return res;
	}
	
	/**
	 * Malformed or null input, such as "12a", yields defaultValue, because Integer.parseInt
	 * reports both with NumberFormatException.
	 */
	public static int parseIntOr(String string, int defaultValue) {
		int res = defaultValue;
		
		try {
			res = Integer.parseInt(string);
		} catch (NumberFormatException e) {
		}
		
		return res;
	}
	
	/**
	 * Values outside the long range also throw NumberFormatException and so return defaultValue.
	 */
	public static long parseLongOr(String string, long defaultValue) {
		long res = defaultValue;
		
		try {
			res = Long.parseLong(string);
		} catch (NumberFormatException e) {
		}
		
		return res;
	}
}
