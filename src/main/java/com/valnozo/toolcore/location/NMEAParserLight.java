/*
 * Turns one raw NMEA 0183 line into a typed sentence object. parse checks the line ending and the
 * leading $. parseSentence then strips the *hh checksum, compares it with the XOR of the body,
 * splits the body on commas and reads the header into talker and type. Headers starting with P go
 * to a generic sentence. Any other header must name a known talker and is dispatched by type to
 * the GGA, GSA, GSV, RMC, GLL or VTG classes. Those classes call back into parseValue, which looks
 * up a converter by field-format key in a static table built at class load.
 */
package com.valnozo.toolcore.location;

import android.util.Log;

import com.valnozo.toolcore.utils.CalendarFields;
import com.valnozo.toolcore.utils.ConstGeo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class for parsing NMEA sentences.
 *
 */
public class NMEAParserLight {

    /**
     * Known two-letter talker IDs. parseSentence checks only the keys; the values are descriptive
     * text.
     */
    private static final HashMap<String, String> TALKER_NAMES;


    /**
     * Maps a field-format key, as used in the sentences' FIELD_TYPES arrays, to its converter.
     * Keys missing from the map, such as "a" or "M", make parseValue return the raw string.
     */
    private static HashMap<String, ValueParser> VALUE_PARSERS;

    /**
     * Converts one field's text into an Integer, Double, String, byte[] or CalendarFields,
     * depending on the key.
     */
    interface ValueParser {
        Object parse(String value);
    }

    static {
        TALKER_NAMES = new HashMap<String, String>();
        TALKER_NAMES.put("AG", "Autopilot - General");
        TALKER_NAMES.put("AP", "Autopilot - Magnetic");
        TALKER_NAMES.put("BD", "Beidou");
        TALKER_NAMES.put("CD", "Communications - " + "Digital Selective Calling (DSC)");
        TALKER_NAMES.put("CR", "Communications - " + "Receiver / Beacon Receiver");
        TALKER_NAMES.put("CS", "Communications - " + "Sattelite");
        TALKER_NAMES.put("CT", "Communications - " + "Radio-Telephone (MF/HF)");
        TALKER_NAMES.put("CV", "Communications - " + "Radio-Telephone (VHF)");
        TALKER_NAMES.put("CX", "Communications - " + "Scanning Receiver");
        TALKER_NAMES.put("DF", "Direction Finder");
        TALKER_NAMES.put("EC", "Electronic Chart Display & Information System (ECDIS)");
        TALKER_NAMES.put("EP", "Emergency Position Indicating Beacon (EPIRB)");
        TALKER_NAMES.put("ER", "Engine Room Monitoring Systems");
        TALKER_NAMES.put("GA", "Galileo");
        TALKER_NAMES.put("GP", "Global Positioning System (GPS)");
        TALKER_NAMES.put("GL", "GLONASS");
        TALKER_NAMES.put("GN", "GPS and Beidou/Glonass/Galileo");
        TALKER_NAMES.put("HC", "Heading - Magnetic Compass");
        TALKER_NAMES.put("HE", "Heading - North Seeking Gyro");
        TALKER_NAMES.put("HN", "Heading - Non North Seeking Gyro");
        TALKER_NAMES.put("II", "Integrated instrumentation");
        TALKER_NAMES.put("IN", "Integrated Navigation");
        TALKER_NAMES.put("LC", "Loran C");
        TALKER_NAMES.put("P",  "Proprietary Code");
        TALKER_NAMES.put("RA", "RADAR and/or ARPA");
        TALKER_NAMES.put("SD", "Sounder, Depth");
        TALKER_NAMES.put("SN", "Electronic Positioning System, other/general");
        TALKER_NAMES.put("SS", "Souder, Scanning");
        TALKER_NAMES.put("TI", "Turn Rate Indicator");
        TALKER_NAMES.put("VD", "Velocity Sensor, Doppler, other/general");
        TALKER_NAMES.put("VM", "Velocity Sensor, Speed Log, Water, Magnetic");
        TALKER_NAMES.put("VW", "Velocity Sensor, Speed Log, Water, Mechanical");
        TALKER_NAMES.put("WI", "Weather Instruments");
        TALKER_NAMES.put("YX", "Transduser");
        TALKER_NAMES.put("ZA", "Timekeeper - Atomic Clock");
        TALKER_NAMES.put("ZC", "Timekeeper - Chronometer");
        TALKER_NAMES.put("ZQ", "Timekeeper - Quartz");
        TALKER_NAMES.put("ZV", "Radio Update, WWV or WWVH");
    }

    static {
        VALUE_PARSERS = new HashMap<String, ValueParser>() {
            {
                // Every x key parses a base-10 integer. The number of x letters does not limit the
                // digits, and an empty string throws NumberFormatException.
                put("x", new ValueParser() {
                    @Override
                    public Object parse(String value) {
                        return Integer.parseInt(value);
                    }
                });
                put("xx", new ValueParser() {
                    @Override
                    public Object parse(String value) {
                        return Integer.parseInt(value);
                    }
                });
                put("xxx", new ValueParser() {
                    @Override
                    public Object parse(String value) {
                        return Integer.parseInt(value);
                    }
                });
                put("xxxx", new ValueParser() {
                    @Override
                    public Object parse(String value) {
                        return Integer.parseInt(value);
                    }
                });
                put("xxxxx", new ValueParser() {
                    @Override
                    public Object parse(String value) {
                        return Integer.parseInt(value);
                    }
                });
                put("xxxxxx", new ValueParser() {
                    @Override
                    public Object parse(String value) {
                        return Integer.parseInt(value);
                    }
                });
                // The h keys parse base-16 integers, so "1F" gives 31, again without checking
                // length.
                put("hh", new ValueParser() {
                    @Override
                    public Object parse(String value) {
                        return Integer.parseInt(value, 16);
                    }
                });
                put("hhhh", new ValueParser() {
                    @Override
                    public Object parse(String value) {
                        return Integer.parseInt(value, 16);
                    }
                });
                put("hhhhhh", new ValueParser() {
                    @Override
                    public Object parse(String value) {
                        return Integer.parseInt(value, 16);
                    }
                });
                put("hhhhhhhh", new ValueParser() {
                    @Override
                    public Object parse(String value) {
                        return Integer.parseInt(value, 16);
                    }
                });
                // h--h requires a 0x prefix and yields a byte array.
                put("h--h", new ValueParser() {
                    @Override
                    public Object parse(String value) {
                        return parseHexBytes(value);
                    }
                });
                put("x.x", new ValueParser() {
                    @Override
                    public Object parse(String value) {
                        return Double.parseDouble(value);
                    }
                });
                // c--c keeps the text as is.
                put("c--c", new ValueParser() {

                    @Override
                    public Object parse(String value) {
                        return value;
                    }
                });
                // Degrees-and-minutes coordinates. The three DMM parsers compute the same value;
                // only the key differs.
                put("llll.ll", new ValueParser() {

                    @Override
                    public Object parse(String value) {
                        return parseDmmLatitude(value);
                    }
                });
                put("yyyyy.yy", new ValueParser() {

                    @Override
                    public Object parse(String value) {
                        return parseDmmCoordinate(value);
                    }
                });
                // Both time keys share parseTime, which also handles a fraction of a second when
                // one is present.
                put("hhmmss", new ValueParser() {

                    @Override
                    public Object parse(String value) {
                        return parseTime(value);
                    }
                });
                put("hhmmss.ss", new ValueParser() {

                    @Override
                    public Object parse(String value) {
                        return parseTime(value);
                    }
                });

                put("ddmmyy", new ValueParser() {

                    @Override
                    public Object parse(String value) {
                        return parseDate(value);
                    }
                });
                put("dddmm.mmm", new ValueParser() {

                    @Override
                    public Object parse(String value) {
                        return parseDmmLongitude(value);
                    }
                });
            }
        };
    }

    /**
     * Takes "0x" followed by hex pairs, so "0x1A2B" (length 6) yields 2 bytes, 0x1A and 0x2B. An
     * odd length or a missing prefix throws IllegalArgumentException, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] parseHexBytes(String value) {

        if (!value.startsWith("0x")) {
            throw new IllegalArgumentException(String.format("Specified string %1$s do not starts with %2$s", value, "0x"));
        }
        if (value.length() % 2 != 0) {
            throw new IllegalArgumentException("Specified string must has even length");
        }

        byte [] result = new byte[(value.length() - 2) / 2];

        // Starts at i = 1 to skip the two prefix characters. Pair i sits at characters 2i and 2i+1
        // and goes to slot i - 1.
        for (int i = 1; i < value.length() / 2; ++i) {
            result[i - 1] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }

        return result;
    }

    /**
     * Splits exactly six digits into day, month and two-digit year, so "230394" gives 23, 3 and
     * 94. No range check is done.
     */
    private static CalendarFields parseDate(String value) {
        if (value.length() != 6) {
            throw new IllegalArgumentException(String.format(
                    "Date format incorrect in %1$s (must be ddmmyy)",
                    value
            ));
        }
        int day = Integer.parseInt(value.substring(0,2));
        int month = Integer.parseInt(value.substring(2,4));
        int year = Integer.parseInt(value.substring(4,6));
        return new CalendarFields(day, month, year);
    }

    /**
     * Input is dddmm.mmm, so "01131.000" gives 11 degrees and 31 minutes, or 11 + 31/60 = 11.5167.
     * The fractional minutes are added as frac*60/3600, which equals frac/60.
     */
    private static double parseDmmLongitude(String value) {
        double x = Double.parseDouble(value);
        double deg = (int)x;
        deg = (int)(deg / 100);
        double min = (int)x - 100 * deg;

        return deg + min / 60d + (x - (int)x) * 60d / 3600d;
    }

    /**
     * Reads hhmmss with an optional fraction by integer division. For "123519.25", 123519/10000
     * gives hour 12, 3519/100 gives minute 35, and 123519 - 120000 - 3500 gives second 19.
     */
    private static CalendarFields parseTime(String value) {
        double x = Double.parseDouble(value);
        double ltmp = (int)x;
        ltmp /= 10000d ;
        double hour = (int)ltmp;
        ltmp = (int)x - hour * 10000d;
        ltmp /= 100d;
        double minute = (int)ltmp;
        double second = (int)x - hour * 10000d - minute * 100d;
        // Milliseconds come from the fractional part: 123519250 - 123519000 = 250.
        int millisecond = (int)(x * 1000d - 1000d * (int)x);
        return new CalendarFields((int)hour, (int)minute, (int)second, millisecond);
    }

    /**
     * Same DMM arithmetic for latitude: "4807.038" gives 48 + 7/60 + 0.038/60, about 48.1173
     * degrees. The caller applies the sign.
     */
    private static double parseDmmLatitude(String value) {
        double x = Double.parseDouble(value);
        double deg = (int)x;
        deg = (int)(deg / 100);
        double min = (int)x - 100 * deg;

        return deg + min / 60d + (x - (int)x) * 60d / 3600d;
    }

    /**
     * Serves the yyyyy.yy key with the same arithmetic as the two parsers above.
     */
    private static double parseDmmCoordinate(String value) {
        double x = Double.parseDouble(value);
        double deg = (int)x;
        deg = (int)(deg / 100);
        double min = (int)x - 100 * deg;
        return deg + min / 60d + (x - (int)x) * 60d / 3600d;
    }

    /**
     * The talker and type already come split from the header, and params are passed on unchanged.
     */
    private static NMEASentence createProprietarySentence(String talker, String type,
                                                          List<String> params) {


        return new NmeaUnknownSentence(talker, type, params);
    }


    /**
     * Picks the sentence class by case-insensitive type. Field-count and number-parse failures
     * arrive as IllegalArgumentException, including NumberFormatException. They are logged and
     * turned into null, as is any type not listed. Other exceptions pass through.
     */
    private static NMEASentence createSentence(String talker, String type, List<String> params) {
        try {
            // GGA
            if (type.equalsIgnoreCase("GGA")) {
                return new GgaSentence(talker, params);
            }
            // GSA
            if (type.equalsIgnoreCase("GSA")) {
                return new GsaSentence(talker, params);
            }
            // GSV
            if (type.equalsIgnoreCase("GSV")) {
                return new GsvSentence(talker, params);
            }
            // RMC
            if (type.equalsIgnoreCase("RMC")) {
                return new NmeaRmcSentence(talker, params);
            }
            // GLL
            if (type.equalsIgnoreCase("GLL")) {
                return new GllSentence(talker, params);
            }
            // VTG
            if (type.equalsIgnoreCase("VTG")) {
                return new NmeaVtgSentence(talker, params);
            }
        }
        catch(IllegalArgumentException ex){
            Log.e("NMEAParserLight", ex.getMessage());
        }
        return null;
    }

    /**
     * XORs every ASCII byte of the text between $ and *, so "AB" gives 0x41 ^ 0x42 = 0x03. Since
     * ASCII bytes are below 0x80, the result is never negative.
     */
    public static byte checksum(String str) throws UnsupportedEncodingException {
        byte[] data = str.getBytes("ASCII");
        byte cs = 0;
        for (int i = 0; i < data.length; i++) {
            cs ^= data[i];
        }
        return cs;
    }

    /**
     * Only the exact lowercase unit "f" is scaled by ConstGeo.FEET_SCALE. "M" and any other unit
     * return the value unchanged.
     */
    static double convertUnits(double val, String toUnits) {
        if (toUnits.equals("f")) {
            return val * ConstGeo.FEET_SCALE;
        }
        return val;
    }

    /**
     * Parses strings containing NMEA 0183 2.0 messages
     *
     * @param nmeaString
     *            String to parse
     * @return Instances of {@link NMEASentence}
     * @throws UnsupportedEncodingException
     */
    public static NMEASentence parse(String nmeaString) throws UnsupportedEncodingException {

        // The line must end in CR LF or a lone CR, and the count of delimiter characters tells
        // parseSentence how much to strip. A line ending only in LF is rejected.
        int delimiterLength = 0;
        if (nmeaString.endsWith("\r\n"))
            delimiterLength = 2;
        else if (nmeaString.endsWith("\r"))
            delimiterLength = 1;
        else
            throw new IllegalArgumentException(String.format(
                    "%1$s sentence does not end with valid delimiter",
                    "NMEA 0183 2.0"
            ));

        String startDelim = "$";
        if (!nmeaString.startsWith(startDelim))
            throw new IllegalArgumentException(String.format(
                    "%1$s sentence must starts with valid sentence start delimiter %2$s",
                    "NMEA 0183 2.0",
                    startDelim
            ));

        return parseSentence(nmeaString, delimiterLength);
    }


    /**
     * Returns the converter's result or, for a key with no converter, the unchanged string.
     * Callers cast the result, so a mismatched key causes a ClassCastException.
     */
    static Object parseValue(String value, String valueType) {
        return VALUE_PARSERS.containsKey(valueType) ? VALUE_PARSERS.get(valueType).parse(value)
                                                    : value;
    }

    /**
     * The line ending is removed first so that length - 3 lands on the * of *hh. The $ is removed
     * last.
     */
    private static NMEASentence parseSentence(String nmeaString, int delimiterLength) {

        // remove delimiters
        StringBuffer sb = new StringBuffer(nmeaString);
        sb.delete(sb.length() - delimiterLength, sb.length());

        // integrity control
        if (sb.charAt(sb.length() - 3) != '*')
            throw new IllegalArgumentException(String.format(
                    "Unable parse chesksum field from %1$s", nmeaString));

        // The two characters after * are the declared checksum in hex.
        String chksumStr = sb.substring(sb.length() - 2, sb.length());
        sb.delete(sb.length() - 3, sb.length());
        // remove sentence start delimiter
        sb.deleteCharAt(0);
        byte chksum = 0;
        byte chksumCalculated = 0;
        try {
            // Byte.parseByte with radix 16 reads "4A" as 74. Text that is not hex throws
            // NumberFormatException, which passes this catch because it is an
            // IllegalArgumentException.
            chksum = Byte.parseByte(chksumStr, 16);
            chksumCalculated = checksum(sb.toString());
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(String.format("Error in parsing chesksum %1$s",
                                                             chksumStr));
        }

        if (chksumCalculated != chksum)
            throw new IllegalArgumentException(String.format(
                    "Integrity error in sentese %1$s (declared: %2$s, real: %3$s)",
                    nmeaString,
                    chksum,
                    chksumCalculated
            ));

        // Field 0 is the header, such as GPGGA. Removing it leaves the data fields indexed from 0,
        // which is how every sentence class reads them.
        List<String> fields = split(sb, ',');
        String sentenceId = fields.get(0);
        fields.remove(0);

        if (sentenceId.length() < 4) {
            throw new IllegalArgumentException(String.format("Wrong sentence header: %1$s",
                                                             sentenceId));
        }

        // special case for proprietary talkers
        if (sentenceId.startsWith("P")) {
            // In a proprietary header the three letters after P are the talker, so PGRME gives
            // talker GRM and type E. A bare four-letter header takes its type from the next field,
            // joined with the text [,]. So PGRM followed by X gives type [,]X.
            String talkerId = sentenceId.substring(1, 4);
            if (sentenceId.length() == 4) {
                sentenceId += "[,]" + fields.get(0);
                fields.remove(0);
            }
            return createProprietarySentence(talkerId, sentenceId.substring(4), fields);
        }

        // A standard header is a two-letter talker then a three-letter type, so GPGGA gives GP and
        // GGA.
        String talkerId = sentenceId.substring(0, 2);
        String type = sentenceId.substring(2, 5);

        // Only talkers listed in TALKER_NAMES pass; others throw before dispatch.
        if (!TALKER_NAMES.containsKey(talkerId)) {
            throw new IllegalArgumentException(String.format("Undefined takler ID %1$s", talkerId));
        }



        return createSentence(talkerId, type, fields);
    }

    /**
     * Splits on every delimiter, trims each piece and keeps empty pieces as "". So "a,,b," gives
     * a, empty, b, empty, and the sentence classes' positional indices depend on this.
     */
    private static List<String> split(StringBuffer string, char delimiter) {
        int strLen = string.length();
        int fromIdx = 0;
        ArrayList<String> list = new ArrayList<String>();

        for (int i = 0; i < strLen; i++) {
            if (string.charAt(i) == delimiter) {
                list.add((i - fromIdx < 1) ? "" : string.substring(fromIdx, i).trim());
                fromIdx = i + 1;
            }
        }

        // After the loop, either the text after the last delimiter is added or, if the input ended
        // with a delimiter, one trailing empty field is added.
        if (strLen != fromIdx)
            list.add(string.substring(fromIdx, strLen).trim());
        else if (string.charAt(fromIdx - 1) == delimiter)
            list.add("");

        return list;
    }

}
