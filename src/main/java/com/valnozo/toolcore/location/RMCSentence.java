/*
 * Turns the already split fields of an NMEA RMC sentence into public final values, parsing each
 * through NMEAParserLight with the matching format entry. The first six fields (time, status,
 * latitude and longitude) are read unconditionally. Each later field has an is-flag that is false,
 * with a default value, when the field is absent or empty. The sentence reports id 4 and type 4.
 */
package com.valnozo.toolcore.location;

import com.valnozo.toolcore.utils.StringUtils;
import com.valnozo.toolcore.utils.UtcTime;

import java.util.List;

public class RMCSentence extends NMEASentence {
	private final static String sentenceId = "RMC";
	/**
	 * Indexed by field position: format[i] describes params.get(i).
	 */
	private final static String[] format = 
		{ "hhmmss.ss", "A", "llll.ll", "a", "yyyyy.yy", "a", "x.x", "x.x", "ddmmyy", "x.x", "a", "a" };

	final private String talkerId;

	final public UtcTime time;
	final public boolean isValid;
	final public Double latitude;
	final public Double longitude;
	final public boolean isSpeed;
	final public Double speed;
	final public boolean isCourse;
	final public Double course;
	final public boolean isDate;
	final public UtcTime date;
	final public boolean isMagVariation;
	final public Double magVariation;
	final public Mode23 mode;

	public RMCSentence(String talkerId, List<String> params)
	{
		this.talkerId = talkerId;
		// Fewer than six params makes one of the first six get calls throw.
		time = (UtcTime)NMEAParserLight.parseParameter(params.get(0), format[0]);
		// Status "A", in any case, marks the fix valid. Any other value marks it invalid.
		if (params.get(1).equalsIgnoreCase("A"))
			isValid = true;
		else 
			isValid = false;
		latitude = parseLatitude(params.get(2), format[2], params.get(3));
		
		longitude = parseLongitude(params.get(4), format[4], params.get(5));
		
		if (params.size() >= 7 && StringUtils.isNonEmpty(params.get(6))) {
			isSpeed = true;			
			// Divides knots by 1.943844 to give metres per second: 10 knots gives about 5.14.
			speed = (Double)NMEAParserLight.parseParameter(params.get(6), format[6]) / 1.943844;
		}
		else {
			isSpeed = false;
			speed = Double.valueOf(0);
		}
		
		if (params.size() >= 8 && StringUtils.isNonEmpty(params.get(7))) {
			isCourse = true;
			course =  (Double)NMEAParserLight.parseParameter(params.get(7), format[7]);
		}
		else {
			isCourse = false;
			course = Double.valueOf(0);
		}
		
		if (params.size() >= 9 && StringUtils.isNonEmpty(params.get(8))) {
			isDate = true;
			date = (UtcTime)NMEAParserLight.parseParameter(params.get(8), format[8]);
		}
		else {
			isDate = false;
			// Without a date field, the current system time is used.
			date = new UtcTime(System.currentTimeMillis());
		}
			
		// Needs both the value and its direction letter. "E" negates the value, so "3.1","E" gives
		// -3.1, and any other letter keeps it positive.
		if (params.size() >= 11 && StringUtils.isNonEmpty(params.get(9)) && StringUtils.isNonEmpty(params.get(10))) {
			isMagVariation = true;
			double mv = (Double)NMEAParserLight.parseParameter(params.get(9), format[9]);
			if (params.get(10).equalsIgnoreCase("E"))
				magVariation = -mv;
			else 
				magVariation = mv;
		}
		else {
			isMagVariation = false;
			magVariation = Double.valueOf(0);
		}
		
		// With fewer than twelve fields, the mode falls back to Mode23.unknown.
		if (params.size() >= 12)
			mode = parseMode(params.get(11));
		else
			mode = Mode23.unknown;
	}
	
	public int getSentenceId() {
		return 4;
	}

	public String getSentenceIdString() {
		return sentenceId;
	}

	public String getTalkerId() {
		return talkerId;
	}

	public boolean isProprietary() {
		return false;
	}	

	@Override
	public int getType() {
		return 4;
	}
}
