package com.valnozo.toolcore.location;

import com.valnozo.toolcore.utils.FormatUtils;

import java.util.List;

//$GPVTG,221.67,T,211.67,M,0.17,N,0.32,K,A*2A

//Talker
//Sentence type
//  Course/Date
//   T = True      MODE = [A,D,E,M,S,N]
//   |        KV   |
//   | KH      |   M = Manual
//   |   |     |   |
//   |   |     |   |
// 221.67,T,207.67,M,0.05,N,0.10,K,A*38
//          |          |       |    |
//          |          |       |    M = Magnetic
//          |          |       KC
//          |          |       |
//          |          |      K = Km/h
//          |          KT
//          |          |
//          |          N = Knots
//   Course/Speed
//      M = Magnetic
public class NmeaVtgSentence extends NMEASentence {
    /**
     * Entry i is the format for fields.get(i).
     */
    private static final String[] FIELD_FORMATS = {
		"x.x", "T", "x.x", "M", "x.x", "a", "x.x", "a",	// 0-7
		"a"													// 8
        };

	public final Mode23 mode;

	/**
     * Constructor.
     * 
     * @param talker talker prefix
     * @param fields nmea sentence fields before checksum
     */
    public NmeaVtgSentence( String talker, List<String> fields ) {
        // Determine true course
        Double cogTrue = null;
		// Fields 0, 2, 4 and 6 are read without size checks, so the list must hold at least seven
		// entries. Empty fields stay null.
		if(FormatUtils.isNotEmpty(fields.get(0)))
			 cogTrue = (Double)NMEAParserLight.parseValue(fields.get(0), FIELD_FORMATS[0]);

        // Determine magnetic course
        Double cogMag = null;
		if(FormatUtils.isNotEmpty(fields.get(2)))
			cogMag = (Double)NMEAParserLight.parseValue(fields.get(2), FIELD_FORMATS[2]);

        // Nautical mile/hr
		boolean spdIsSet = false;
        Double spdKt = null;
	    // A knots speed is handed to parseSpeed only when its unit letter is present; that sets
	    // spdIsSet.
	    if(FormatUtils.isNotEmpty(fields.get(4))) {
	    	spdKt = (Double)NMEAParserLight.parseValue(fields.get(4), FIELD_FORMATS[4]);
	    	String units = fields.get(5);
			if(FormatUtils.isNotEmpty(units)){
				parseSpeed(fields.get(4), FIELD_FORMATS[4], units);
				spdIsSet = true;
			}
        }

        // km/hr
        Double spdKmh = null;
	    if(FormatUtils.isNotEmpty(fields.get(6))) {
        	spdKmh = (Double)NMEAParserLight.parseValue(fields.get(6), FIELD_FORMATS[6]);
        	String units = fields.get(7);
			// Knots take priority: km/h goes to parseSpeed only when no knots speed with a unit
			// was found.
			if(FormatUtils.isNotEmpty(units) && !spdIsSet)
				parseSpeed(fields.get(6), FIELD_FORMATS[6], units);
        }

        // Sentences without a ninth field get mode unknown.
        if( fields.size() >= 9 )
        	mode = parseMode(fields.get(8));
        else
        	mode = Mode23.unknown;
    }

    @Override
	public int getType() {
		return 5;
	}
}
