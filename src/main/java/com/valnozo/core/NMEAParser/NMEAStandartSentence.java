/*
 * Adds a sentence identifier and a talker identifier to NMEASentence as getter and setter pairs.
 * Each starts at the value its type's forValue(0) returns until a setter replaces it.
 */
package com.valnozo.core.NMEAParser;

public final class NMEAStandartSentence extends NMEASentence {
    public SentenceIdentifiers getSentenceID() {
        return privateSentenceID;
    }

    private SentenceIdentifiers privateSentenceID = com.valnozo.core.NMEAParser.SentenceIdentifiers.forValue(0);

    public void setSentenceID(SentenceIdentifiers value) {
        privateSentenceID = value;
    }

    public TalkerIdentifiers getTalkerID() {
        return privateTalkerID;
    }

    private TalkerIdentifiers privateTalkerID = com.valnozo.core.NMEAParser.TalkerIdentifiers.forValue(0);

    public void setTalkerID(TalkerIdentifiers value) {
        privateTalkerID = value;
    }
}
