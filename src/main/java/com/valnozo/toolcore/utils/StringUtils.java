/*
 * Static helpers for text: a null-or-empty check, decoding bytes or streams into strings,
 * formatting millisecond timestamps and durations as clock strings, fitting and drawing text on an
 * Android Canvas, hex encoding, and SHA-1 hashing. The clock formatters shift the timestamp by the
 * default zone's offset and then take remainders of second counts. The span formatters use the raw
 * value. timeToDateString goes through TimeUtils.getCalendar. drawMultilineText relies on
 * findFontSize, which shares one synchronized Rect and resets the paint's size before each
 * measurement.
 */
package com.valnozo.toolcore.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class StringUtils {

    /**
     * Returns false for null or zero-length strings; a string of only spaces counts as non-empty.
     */
    public static boolean isNonEmpty(String str) {

        if( str == null || str.isEmpty()) return false;
        return true;
    }

    /**
     * Copies the whole array into a byte stream and decodes it with the named charset. An unknown
     * charset name raises UnsupportedEncodingException, and a null array fails when its length is
     * read.
     */
    public static String getFromByteBuffer(byte[] receivedData, String encoding) throws UnsupportedEncodingException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(receivedData, 0, receivedData.length);
        return baos.toString(encoding);
    }

    public static String getFromInputStream(InputStream inputStream, String encoding) throws IOException {
        // Decodes the stream in chunks of up to 416 characters until read returns -1, so the whole
        // stream is consumed; a null encoding means UTF-8.
        char[] buffer = new char[416];
        if (encoding == null) {
            encoding = "UTF-8";
        }

        Reader in = new InputStreamReader(inputStream, encoding);

        StringWriter sw = new StringWriter();

        int read;
        while (-1 != (read = in.read(buffer))) {
            sw.write(buffer, 0, read);
        }
        return sw.toString();
    }

    /**
     * Shifts the UTC millis by the default zone's offset at that instant, then takes whole hours
     * modulo 24. Hours 12 to 23 give "pm" and 0 to 11 give "am".
     */
    public static String getPmAm(long time) {
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(time);
        time += offset;

        final long hour = time / 1000 / 3600 % 24;
        String pmam;

        if (hour >= 12) {
            pmam = "pm";
        } else {
            pmam = "am";
        }
        return pmam;
    }

    /**
     * Formats the local time of day as H:MM:SS, adding am/pm in 12-hour mode; the modulo 24
     * discards the date. For example, 0 ms in a zone at +2 h becomes 7,200,000 ms, which is hour
     * 2.
     */
    public static String timeToString(long time, boolean hrs24) {
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(time);
        time += offset;

        final long second = time / 1000;
        final long sec = second % 60;
        final long min = second / 60 % 60;
        final long hour = second / 3600 % 24;
        String pmam;
        long hour1 = hour;
        if (!hrs24) {
            if (hour >= 12) {
                pmam = "pm";
            } else {
                pmam = "am";
            }
            // 12-hour mode maps hour 0 to 12 and hours 13–23 to 1–11, so 13:05:09 gives "1:05:09
            // pm" and 00:30:00 gives "12:30:00 am".
            if (hour1 < 1) {
                hour1 = 12;
            } else if (hour1 > 12) {
                hour1 = hour1 - 12;
            }
        } else {
            pmam = "";
        }


        String retval;
        if (hrs24) {
            retval = String.format(Locale.US,"%d:%02d:%02d", hour1, min, sec);
        } else {
            retval = String.format(Locale.US,"%d:%02d:%02d %s", hour1, min, sec, pmam);
        }
        return retval;
    }

    public static String timeToDateString(long time) {
        Calendar cal = TimeUtils.getCalendar(time);

        // Calendar months count from 0, hence the +1; the fields are in the default zone that
        // getCalendar applies.
        return String.format("%d.%02d.%02d",  cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Formats a duration with no zone shift. Hours wrap at 24, so 90,061,000 ms gives "1:01:01".
     */
    public static String timeSpanToString(long time) {
        final long second = time / 1000;
        final long sec = second % 60;
        final long min = second / 60 % 60;
        final long hour = second / 60 / 60 % 24;
        return String.format(Locale.US, "%d:%02d:%02d", hour, min, sec);
    }

    /**
     * Same as timeSpanToString but without seconds, truncating rather than rounding: 119,000 ms
     * gives "0:01".
     */
    public static String timeSpanToStringNoSec(long time) {
        final long second = time / 1000;
        final long min = second / 60 % 60;
        final long hour = second / 60 / 60 % 24;
        return String.format(Locale.US, "%d:%02d", hour, min);
    }

    /**
     * Only the seconds field, with a leading colon and no zone shift; 65,000 ms gives ":05".
     */
    public static String timeToStringSec(long time) {
        final long second = time / 1000;
        final long sec = second % 60;
        return String.format(Locale.US, ":%02d", sec);
    }

    /**
     * Like timeToString but without seconds: the time is shifted to local, shown as H:MM, with
     * am/pm in 12-hour mode.
     */
    public static String timeToStringNoSec(long time, boolean hrs24) {
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(time);
        time += offset;

        final long second = time / 1000;
        final long min = second / 60 % 60;
        final long hour = second / 3600 % 24;
        String pmam;
        long hour1 = hour;
        if (!hrs24) {
            if (hour >= 12) {
                pmam = "pm";
            } else {
                pmam = "am";
            }
            if (hour1 < 1) {
                hour1 = 12;
            } else if (hour1 > 12) {
                hour1 = hour1 - 12;
            }
        } else {
            pmam = "";
        }

        String retval;
        if (hrs24) {
            retval = String.format(Locale.US,"%d:%02d", hour1, min);
        } else {
            retval = String.format(Locale.US,"%d:%02d %s", hour1, min, pmam);
        }
        return retval;
    }

    /**
     * Uses the same hour mapping as timeToStringNoSec but never appends am/pm, so in 12-hour mode
     * 1:00 and 13:00 print alike.
     */
    public static String timeToStringNoPm(long time, boolean hrs24) {
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(time);
        time += offset;

        final long second = time / 1000;
        final long min = second / 60 % 60;
        final long hour = second / 3600 % 24;
        final long hour1;
        if (!hrs24) {
            if (hour < 1)
                hour1 = 12;
            else {
                if (hour > 12)
                    hour1 = hour - 12;
                else
                    hour1 = hour;
            }
        } else {
            hour1 = hour;
        }

        return String.format(Locale.US, "%d:%02d", hour1, min);
    }

    /**
     * Shared scratch rectangle for findFontSize; each use holds its monitor so concurrent
     * measurements do not overwrite each other's bounds.
     */
    final static Rect rcWork = new Rect();

    /**
     * Returns the text size, at most targetSize, at which the whole text fits into targetWidth.
     * Leaves the paint set to targetSize.
     */
    public static float findFontSize(String txt, float targetSize, int targetWidth, Paint p) {
        return findFontSize(txt, targetSize, targetWidth, p, 0, txt.length());
    }

    /**
     * Returns the text size, at most targetSize, at which the characters from off to len
     * (exclusive) fit into targetWidth. Leaves the paint set to targetSize.
     */
    public static float findFontSize(String txt, float targetSize, int targetWidth, Paint p, int off, int len) {
        synchronized (rcWork) {
            rcWork.set(0, 0, 1, 1);
            p.setTextSize(targetSize);
            p.getTextBounds(txt, off, len, rcWork);
            // Scales linearly with the measured width. At size 40, a range measuring 400 px
            // against a 300 px target gives 40 * 300 / 400 = 30.
            if (targetWidth >= rcWork.width()) return targetSize;
            return targetSize * targetWidth / rcWork.width();
        }
    }

    /**
     * Draws text centered horizontally at x, one line per newline, shrinking each line only as far
     * as needed to fit maxWidth. For single-line text, y is the baseline. The paint is left
     * center-aligned with its starting size.
     */
    public static void drawMultilineText(Canvas canvas, int x, int y, int maxWidth, String txt, Paint p) {
        if (txt == null) return;
        if (txt.length() == 0) return;
        p.setTextAlign(Paint.Align.CENTER);
        final float defFontSize = p.getTextSize();
        int yPos = y;

        int start = 0;
        // The search starts at index 1, so a newline at position 0 does not count as a break in
        // this check.
        int end = txt.indexOf('\n', 1);
        // check for one line text

        if (end == -1) {
            // findFontSize has already reset the paint to defFontSize, so the paint only needs
            // changing when the line must shrink.
            float fontSize = findFontSize(txt, defFontSize, maxWidth, p);
            if (fontSize < defFontSize) {
                p.setTextSize(fontSize);
            }
            canvas.drawText(txt, 0, txt.length(), x, yPos, p);
            if (fontSize < defFontSize) {
                p.setTextSize(defFontSize);
            }
            return;
        }

        // Counts the newlines; n newlines mean n + 1 lines. With two newlines at size 20, the
        // first baseline starts 20 px above y.
        int numLines = 0;
        end = txt.indexOf('\n');
        while (end != -1) {
            numLines++;
            end = txt.indexOf('\n', end + 1);
        }
        // center the block of lines vertically around y
        yPos = (int) (yPos - numLines * defFontSize / 2.0);
        end = txt.indexOf('\n', 1);
        while (end != -1) {
            // findFontSize resets the size before measuring, so a shrink applied to one line never
            // carries over to the next.
            float fontSize = findFontSize(txt, defFontSize, maxWidth, p, start, end);
            if (fontSize < defFontSize) {
                p.setTextSize(fontSize);
            }
            canvas.drawText(txt, start, end, x, yPos, p);
            // Steps past the newline. Baselines advance by defFontSize even when a line was
            // shrunk.
            start = end + 1;
            end = txt.indexOf('\n', start);
            yPos = (int) (yPos + defFontSize);
        }

        // The text after the last newline is drawn here because the loop only draws lines that end
        // in a newline.
        float fontSize = findFontSize(txt, defFontSize, maxWidth, p, start, txt.length());
        if (fontSize < defFontSize) {
            p.setTextSize(fontSize);
        }
        canvas.drawText(txt, start, txt.length(), x, yPos, p);

        p.setTextSize(defFontSize);
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Emits two uppercase hex digits per byte, high nibble first. Masking with 0xFF turns a signed
     * byte such as -81 into 175, so the indices stay in 0–15 and the byte prints as "AF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Hashes the UTF-8 bytes with SHA-1 and returns 40 uppercase hex characters. If the algorithm
     * or charset is unavailable, the exception is printed and null is returned.
     */
    public static String sha1Hash( String toHash ) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance( "SHA-1" );

            byte[] bytes = toHash.getBytes("UTF-8");

            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            hash = bytesToHex( bytes );
        }
        catch( NoSuchAlgorithmException e ) {
            e.printStackTrace();
        }
        catch( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }
        return hash;
    }
}
