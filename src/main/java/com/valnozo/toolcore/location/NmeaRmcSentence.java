package com.valnozo.toolcore.location;

import com.valnozo.toolcore.utils.CalendarFields;
import com.valnozo.toolcore.utils.FormatUtils;

import java.util.List;

//|  Dollar sign, starts sentence
//| |  Talker ID                            $GPRMC,123651.000,A,5542.4810,N,03743.4271,E,0.09,211.67,100710,,,A*7F
//| |  |   RMC Recommended Minimum GNSS Data
//| |  |  |            UTC of position (123651.000, 12 hours 36 minutes 51.000 seconds)
//| |  |  |           |  Status, V=void, A=active
//| |  |  |           |           Latitude 55 degrees 42.4810 minutes North
//| |  |  |           |           |            Longitude 37 degrees 43.4271 minutes East
//| |  |  |           |           |            |            Speed over ground 0.09 knots (0.16 km/h)
//| |  |  |           |           |            |            |     Course over ground 211.67 degrees (true north)
//| |  |  |           |           |            |            |     |      Date (100710, day 10, month 07, year 2010)
//| |  |  |           |           |            |            |     |      |      Magnetic variation missed (deg E/W) 
//| |  |  |           |           |            |            |     |      |      |  Mode (A: autonomous, D: DGPS, E: DR, N: Data Not Valid)
//| |  |  |           |           |            |            |     |      |      | |
//$--RMC, hhmmss.dd, a,  llll.ll,a,yyyyy.yy,a, x.x, x.x, xxxxxxx,  x.x,a, a*hh
public class NmeaRmcSentence extends NMEASentence {

    /**
     * Entry i is the format for fields.get(i); the list starts after the talker and type.
     */
    private static final String[] FIELD_FORMATS = {		
		"hhmmss.ss", "A", "llll.ll", "a", "yyyyy.yy", "a", // 0-5
		"x.x", "x.x", "ddmmyy", "x.x", "a", "a"			   // 6-11
	};

    /**
     * Fields 0 to 5 are read without size checks, so the list must hold at least six entries.
     * Later fields are optional.
     */
    public NmeaRmcSentence( String talker, List<String> fields) {
        // UTC
        CalendarFields utcTime = (CalendarFields)NMEAParserLight.parseValue(fields.get(0), FIELD_FORMATS[0]);

        // Only "A" counts as an active fix. "V" or anything else is void.
        boolean activePosition = fields.get(1).equalsIgnoreCase("A");
        double latitude = parseLatitude(fields.get(2), FIELD_FORMATS[2], fields.get(3));
        double longitude = parseLongitude(fields.get(4), FIELD_FORMATS[4], fields.get(5));
        Double velKnots = null;
        if(fields.size() >= 7 && FormatUtils.isNotEmpty(fields.get(6)))
            velKnots = (Double)NMEAParserLight.parseValue(fields.get(6), FIELD_FORMATS[6]);

        Double trueCourse = null;
        if(fields.size() >= 8 && FormatUtils.isNotEmpty(fields.get(7)))
            trueCourse = (Double)NMEAParserLight.parseValue(fields.get(7), FIELD_FORMATS[7]);
        CalendarFields utcDate = null;
		// A missing or empty date falls back to the device clock, so time and date can come from
		// different sources.
		if(fields.size() >= 9 && FormatUtils.isNotEmpty(fields.get(8)))
			utcDate = (CalendarFields)NMEAParserLight.parseValue(fields.get(8), FIELD_FORMATS[8]);
		else
			utcDate = new CalendarFields(System.currentTimeMillis());	
        double magVarDeg = 0.0d;
        boolean magVarE = true;
        // Variation is used only when both the value and its E/W letter are present. Otherwise it
        // is 0 degrees, east.
        if(fields.size() >= 11) {
        	if(FormatUtils.isNotEmpty(fields.get(9)) && FormatUtils.isNotEmpty(fields.get(10))){
        		magVarDeg = (Double)NMEAParserLight.parseValue(fields.get(9), FIELD_FORMATS[9]);
        		magVarE = fields.get(10).equalsIgnoreCase("E");
        	}
        }
        Mode23 mode = Mode23.unknown;
        // Shorter sentences end before the mode field, leaving it unknown.
        if( fields.size() >= 12 )
        	mode = parseMode(fields.get(11));
    }
   
	@Override
	public int getType() {
		// Type codes 4 (RMC), 5 (VTG) and 0 (unknown) must stay distinct for callers that switch
		// on getType.
		return 4;
	}
}
