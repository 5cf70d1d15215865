/*
 * Reads a GSA sentence from at least 17 comma-split fields: the manual or automatic selection
 * mode, the 2D/3D fix mode, up to twelve satellite IDs and the three dilution-of-precision values.
 */
package com.valnozo.toolcore.location;

import java.util.List;

public class GsaSentence extends NMEASentence {

    private static final String[] FIELD_TYPES = {
            "a", "x",
            "xx", "xx", "xx", "xx", "xx",
            "xx", "xx", "xx", "xx", "xx", "xx", "xx",
            "x.x", "x.x", "x.x" };
    
    /**
     * Filled by the constructor with IDs packed to the front and unused slots set to -1.
     */
    private final int[] satelliteIds = new int[12];

    public GsaSentence(String talkerId, List<String> fields) {
        int provided = fields.size();
        if (provided < 17) {
            throw new IllegalArgumentException(String.format(
                    "Incorrect parameters set. Need %d, received %d",
                    17,
                    provided));
        }

        String value = fields.get(0);
        Mode1 m1;
        if (value.equalsIgnoreCase("M"))
            m1 = Mode1.manual;
        else if (value.equalsIgnoreCase("A"))
            m1 = Mode1.auto;
        else
            m1 = Mode1.unknown;

        // Integer.parseInt rejects an empty or non-numeric mode field with NumberFormatException,
        // which is an IllegalArgumentException.
        int mode = (Integer)NMEAParserLight.parseValue(fields.get(1), FIELD_TYPES[1]);
        Mode2 m2;
        // Any mode value other than 1, 2 or 3 maps to unknown.
        switch (mode) {
            case 1:
                m2 = Mode2.none;
                break;
            case 2:
                m2 = Mode2.t2d;
                break;
            case 3:
                m2 = Mode2.t3d;
                break;
            default: m2 = Mode2.unknown;
                break;
        }

        int satLoaded = 0;
        // Empty ID fields are skipped rather than stored, so IDs shift toward index 0. Fields
        // "05", "", "12" and nine empty ones give 5, 12, then ten -1 entries.
        for (int i = 0; i < 12; i++) {
            int idx = i + 2;
            String item = fields.get(idx);
            if (!item.isEmpty())
                satelliteIds[satLoaded++] = (Integer)NMEAParserLight.parseValue(item,
                        FIELD_TYPES[idx]);
        }
        while (satLoaded < 12) {
            satelliteIds[satLoaded++] = -1;
        }

        value = fields.get(14);
        // An empty DOP field becomes 0 instead of failing.
        double pdop = value.isEmpty() ?
                0
                : (Double)NMEAParserLight.parseValue(value, FIELD_TYPES[14]);
        value = fields.get(15);
        double hdop = value.isEmpty() ?
                0
                : (Double)NMEAParserLight.parseValue(value, FIELD_TYPES[15]);
        value = fields.get(16);
        double vdop = value.isEmpty() ?
                0
                : (Double)NMEAParserLight.parseValue(value, FIELD_TYPES[16]);

    }

    @Override
    public int getType() {
        return 2;
    }
}
