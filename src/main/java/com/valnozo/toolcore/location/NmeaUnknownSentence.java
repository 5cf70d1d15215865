/*
 * Stands in for a sentence type with no own parser; it stores nothing and reports type 0.
 */
package com.valnozo.toolcore.location;

import java.util.List;

public class NmeaUnknownSentence extends NMEASentence {

	public NmeaUnknownSentence( String talker, String type, List<String> values) {
	}

	@Override
	public int getType() {
		return 0;
	}
}
