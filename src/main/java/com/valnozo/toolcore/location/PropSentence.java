/*
 * Proprietary NMEA sentence holding manufacturer and sentence ids. It reports itself as
 * proprietary, with id 0, type 0 and null talker and sentence-id strings.
 */
package com.valnozo.toolcore.location;

import java.util.List;

public class PropSentence extends NMEASentence {
	private final String manufacturerId;
	private final String sentenceId;
	
	public PropSentence(String manufacturerId, String sentenceId, List<String> params)
	{
		this.manufacturerId = manufacturerId;
		this.sentenceId = sentenceId;
	}

	public int getSentenceId() {
		return 0;
	}

	public String getSentenceIdString() {
		return null;
	}

	public String getTalkerId() {
		return null;
	}

	public boolean isProprietary() {
		return true;
	}

	@Override
	public int getType() {
		return 0;
	}
}
