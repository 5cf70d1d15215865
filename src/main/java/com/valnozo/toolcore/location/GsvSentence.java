/*
 * Reads one GSV sentence of a satellites-in-view sequence. It takes the sentence count, this
 * sentence's number and the total satellites in view, then up to four per-satellite blocks of four
 * integers each. The block count is derived before the size check, so a short final sentence is
 * accepted.
 */
package com.valnozo.toolcore.location;

import java.util.List;

public class GsvSentence extends NMEASentence {

    public static class SatelliteEntry {

    }


    private static final String[] FIELD_TYPES = {"x", "x", "xx" };
    private static final String[] SATELLITE_FIELD_TYPES = {"xx", "xx", "xxx", "xx" };

    public final int satelliteCount;
    private final SatelliteEntry[] satellites = new SatelliteEntry[4];

    public GsvSentence(String talkerId, List<String> fields) {
        int index = 0;
        // fields.get(index++) is evaluated before FIELD_TYPES[index - 1], so both refer to the
        // same position.
        int field = (Integer)NMEAParserLight.parseValue(fields.get(index++), FIELD_TYPES[index - 1]);

        int sentenceNumber = (Integer)NMEAParserLight.parseValue(fields.get(index++), FIELD_TYPES[index - 1]);

        satelliteCount = (Integer)NMEAParserLight.parseValue(fields.get(index++), FIELD_TYPES[index - 1]);

        // satelliteCount is the number in view over the whole sequence: each sentence holds four
        // blocks, the last one the rest.
        int blockCount = Math.max(0, Math.min(4, satelliteCount - 4 * (sentenceNumber - 1)));
        // With 11 satellites, sentence 1 holds 4 blocks and needs 3 + 16 = 19 fields. Sentence 3
        // holds 11 - 8 = 3 blocks and needs 15 fields.
        int minSize = 3 + 4 * blockCount;
        if (fields.size() < minSize) {
            throw new IllegalArgumentException(String.format(
                    "Incorrect parameters set. Need %d, received %d",
                    minSize,
                    fields.size()));
        }

        // Reads the blocks this sentence holds. Block i starts at field 3 + 4i, so block 2 uses
        // fields 11 to 14.
        for (int i = 0; i < blockCount; i++) {
            SatelliteEntry entry = new SatelliteEntry();
            int idx = 3 + i * 4;
            // Every satellite field goes through Integer.parseInt, so an empty block field throws
            // NumberFormatException.
            field = (Integer)NMEAParserLight.parseValue(fields.get(idx++), SATELLITE_FIELD_TYPES[0]);

            field = (Integer)NMEAParserLight.parseValue(fields.get(idx++), SATELLITE_FIELD_TYPES[1]);

            field = (Integer)NMEAParserLight.parseValue(fields.get(idx++), SATELLITE_FIELD_TYPES[2]);

            field = (Integer)NMEAParserLight.parseValue(fields.get(idx++), SATELLITE_FIELD_TYPES[3]);

            satellites[i] = entry;
        }
    }

    @Override
    public int getType() {
        return 3;
    }
}
