/*
 * Converts Android Location objects to and from semicolon-separated text, and converts timestamps
 * to and from UTC text. fromString splits the text, and fillLocation assigns the parts by
 * position: provider, latitude, longitude, time, accuracy, altitude, speed, bearing.
 * toDelimitedString writes fields in that same order. It writes the time either as epoch
 * milliseconds or as UTC text from formatTime. fillLocation spots that text by its '-' and passes
 * it to timestampFromString. toString writes only latitude and longitude.
 */
package com.valnozo.core.location;

import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LocationCodec {

    /**
     * The trailing 'Z' is literal text, not a zone pattern, so the output means UTC only because
     * the static block below sets the zone to UTC.
     */
    private static final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$

    static {
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
    }

    public static String formatTime(final long t) {
        // t is boxed to a Long, which DateFormat.format reads as epoch milliseconds.
        return utcFormat.format(t);
    }

    public static Location fromString(final String s) {
        // The provider stays "none" unless at least three fields are present; with fewer, the
        // Location is returned exactly as created.
        Location l = new Location("none");

        // Whitespace around each ';' is dropped. The trailing ';' that toDelimitedString writes
        // adds no empty last field, because split discards trailing empty strings.
        String data[] = s.split("\\s*;\\s*");

        fillLocation(data, l);

        return l;
    }

    /**
     * Accepts ',' as well as '.', so decimals written with either separator take the
     * floating-point path in fillLocation.
     */
    private static boolean containsDecimalSeparator(final String s) {
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c == '.' || c == ',') return true;
        }
        return false;
    }

    /**
     * Expects ISO-style text with exactly three millisecond digits or none, followed by 'Z' or a
     * +hh:mm offset; text too short to cut throws ParseException.
     */
    public static long timestampFromString(String s) throws ParseException {
        String fromFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"; //$NON-NLS-1$
        String timestamp = s;

        // Turns 'Z' into an explicit offset so both forms go through the colon removal below;
        // every 'Z' in the text is replaced.
        timestamp = timestamp.replace("Z", "+00:00"); //$NON-NLS-1$//$NON-NLS-2$

        // The cut points assume the offset starts at index 23 with milliseconds or 19 without. The
        // colon at 26 or 22 is removed because the SimpleDateFormat Z pattern expects +hhmm.
        int millisend = 26;
        int timezendindex = 27;

        // A '.' anywhere in the text selects the millisecond layout.
        int subsend = timestamp.indexOf('.');
        if (subsend != -1) {
            // milliseconds available
        } else {
            millisend = 22;
            timezendindex = 23;
            fromFormat = "yyyy-MM-dd'T'HH:mm:ssZ"; //$NON-NLS-1$
        }

        try {
            // Example: text ending "00.123+00:00" keeps characters up to index 25 ("...00.123+00")
            // plus those from index 27 ("00"), giving "...00.123+0000".
            String end = timestamp.substring(timezendindex);
            String subFrom = timestamp.substring(0, millisend);
            timestamp = subFrom + end;
        } catch (IndexOutOfBoundsException ex) {
            throw new ParseException("Invalid length", 0); //$NON-NLS-1$
        }

        // The offset parsed from the text decides the instant, so the formatter's default zone
        // does not shift the result.
        Date d = new SimpleDateFormat(fromFormat).parse(timestamp);
        return d.getTime();
    }

    /**
     * Returns how many fields were applied: 0 with fewer than three parts, otherwise 3 plus one
     * each for time, accuracy, altitude, speed and bearing when present.
     */
    private static int fillLocation(final String[] data, final Location loc) {
        int fields = 0;
        // Non-numeric coordinates or optional values throw NumberFormatException to the caller.
        if (data.length > 2) {
            loc.setProvider(data[0]);
            // A coordinate with no separator is read as integer microdegrees, so 47123456 becomes
            // 47.123456; with a separator, ',' becomes '.' first, so 47,5 becomes 47.5.
            if (containsDecimalSeparator(data[1])) {
                loc.setLatitude(Double.parseDouble(data[1].replace(',', '.')));
            } else {
                loc.setLatitude(Long.parseLong(data[1]) / 1E6);
            }
            if (containsDecimalSeparator(data[2])) {
                loc.setLongitude(Double.parseDouble(data[2].replace(',', '.')));
            } else {
                loc.setLongitude(Long.parseLong(data[2]) / 1E6);
            }
            fields = 3;
            if (data.length > 3) {
                // A '-' marks text written by formatTime, and unparseable text sets time 0 instead
                // of throwing; plain digits are epoch milliseconds.
                if (data[3].contains("-")) { //$NON-NLS-1$
                    try {
                        loc.setTime(timestampFromString(data[3]));
                    } catch (ParseException e) {
                        loc.setTime(0L);
                    }
                } else {
                    loc.setTime(Long.parseLong(data[3]));
                }
                fields = 4;
            }
            if (data.length > 4) {
                loc.setAccuracy(Float.parseFloat(data[4]));
                ++fields;
            } else {
                // Absent optional fields are cleared explicitly, so has...() reports them as
                // missing.
                loc.removeAccuracy();
            }
            if (data.length > 5) {
                loc.setAltitude(Float.parseFloat(data[5]));
                ++fields;
            } else {
                loc.removeAltitude();
            }
            if (data.length > 6) {
                loc.setSpeed(Float.parseFloat(data[6]));
                ++fields;
            } else {
                loc.removeSpeed();
            }
            if (data.length > 7) {
                loc.setBearing(Float.parseFloat(data[7]));
                ++fields;
            } else {
                loc.removeBearing();
            }
        }
        return fields;
    }

    public static String toString(final Location loc) {
        StringBuilder sb = new StringBuilder();
        // Writes only "latitude;longitude", which fromString cannot read back because it needs at
        // least three fields.
        sb.append(loc.getLatitude()).append(";").append(loc.getLongitude());
        return sb.toString();
    }

    public static String toSimpleString(final Location l) {
        return toDelimitedString(l, false);
    }

    /**
     * withText writes the time as UTC text instead of epoch milliseconds; every field, the last
     * included, is followed by ';'.
     */
    public static String toDelimitedString(final Location l, final boolean withText) {
        StringBuilder sb = new StringBuilder();
        sb.append(l.getProvider());
        sb.append(";");
        sb.append(l.getLatitude());
        sb.append(";");
        sb.append(l.getLongitude());
        sb.append(";");
        if (withText) {
            sb.append(LocationCodec.formatTime(l.getTime()));
            sb.append(";");
        } else {
            sb.append(l.getTime());
            sb.append(";");
        }
        // The nesting writes each optional field only when every earlier one is present.
        // fillLocation reads by position, so a skipped middle field would shift later values into
        // the wrong slots.
        if (l.hasAccuracy()) {
            sb.append(l.getAccuracy());
            sb.append(";");
            if (l.hasAltitude()) {
                sb.append(l.getAltitude());
                sb.append(";");

                if (l.hasSpeed()) {
                    sb.append(l.getSpeed());
                    sb.append(";");
                    if (l.hasBearing()) {
                        sb.append(l.getBearing());
                        sb.append(";");
                }
                }
            }
        }
        return sb.toString();
    }
}
