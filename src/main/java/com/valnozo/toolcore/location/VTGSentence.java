/*
 * Turns the split fields of a VTG sentence (course and speed over ground) into final public
 * fields, each paired with a flag telling whether the field was present. An empty field is stored
 * as 0.0 with its flag false. One speed value is taken from the knots pair if it has a unit,
 * otherwise from the km/h pair, and validity follows the mode field at index 8.
 */
package com.valnozo.toolcore.location;

import com.valnozo.toolcore.utils.StringUtils;

import java.util.List;

public class VTGSentence extends NMEASentence {

	private final static String sentenceId = "VTG";

	/**
	 * Format of each position in values, indexed the same way; only entries 0, 2, 4 and 6 are
	 * passed to the parser here.
	 */
	private final static String[] format = { "x.x", "T", "x.x", "M", "x.x", "a", "x.x", "a", "a"};

	private final String talkerId;
	public final Double trueCourse;
	public final boolean isTrueCourse;
	public final Double magCourse;
	public final boolean isMagCourse;
	public final Double kmhSpeed;
	public final boolean isKmhSpeed;
	public final Double knotsSpeed;
	public final boolean isKnotsSpeed;
	public final Double speed;
	public final boolean isSpeed;
	public final Mode23 mode;
	public final boolean isValid;
	
	/**
	 * Indexes 0 to 7 are read without a size check, so values must hold at least eight entries;
	 * index 8 is optional.
	 */
	public VTGSentence(String talker, List<String> values) {
		talkerId = talker;
		
		// course over ground
		if(StringUtils.isNonEmpty(values.get(0))) {
			trueCourse = (Double)NMEAParserLight.parseParameter(values.get(0), format[0]);
			isTrueCourse = true;
		} else {
			trueCourse = 0.0;
			isTrueCourse = false;
		}
		
		// magnetic course over ground
		if(StringUtils.isNonEmpty(values.get(2))) {
			magCourse = (Double)NMEAParserLight.parseParameter(values.get(2), format[2]);
			isMagCourse = true;
		} else {
			magCourse = 0.0;
			isMagCourse = false;
		}
		
		// speed over ground in knots
		double valSpeed = 0;
		boolean isValSpeed = false;
		
		if(StringUtils.isNonEmpty(values.get(4))) {
			knotsSpeed = (Double)NMEAParserLight.parseParameter(values.get(4), format[4]);
			isKnotsSpeed = true;
			if(StringUtils.isNonEmpty(values.get(5))) {
				valSpeed = parseSpeed(values.get(4), format[4], values.get(5));
				isValSpeed = true;
			}
		} else {
			knotsSpeed = 0.0;
			isKnotsSpeed = false;
		}
		
		// km/h
		if(StringUtils.isNonEmpty(values.get(6))) {
			kmhSpeed = (Double)NMEAParserLight.parseParameter(values.get(6), format[6]);
			isKmhSpeed = true;
			// The !isValSpeed check makes the knots pair win when both pairs carry a unit; km/h is
			// used only as a fallback.
			if(StringUtils.isNonEmpty(values.get(7)) && !isValSpeed) {
				valSpeed = parseSpeed(values.get(6), format[6], values.get(7));
				isValSpeed = true;
			}
		} else {
			kmhSpeed = 0.0;
			isKmhSpeed = false;
		}
		
		speed = valSpeed;
		isSpeed = isValSpeed;
		
		//mode
		if(values.size() >= 9)
			mode = getMode23 (values.get(8));
		else
			mode = Mode23.unknown;
				
		// Fewer than nine values give Mode23.unknown, so such a sentence is never valid.
		if(mode == Mode23.unknown || mode == Mode23.invalid)
			isValid = false;
		else isValid = true;
	}

	@Override
	public int getSentenceId() {
		return 5;
	}

	@Override
	public String getSentenceIdString() {
		return sentenceId;
	}

	@Override
	public String getTalkerId() {
		return talkerId;
	}

	@Override
	public boolean isProprietary() {
		return false;
	}
}
