/*
 * Adds a manufacturer code and a sentence ID string to NMEASentence as plain getter and setter
 * pairs. The code starts as ManufacturerCodes.forValue(0) and the ID string as null.
 */
package com.valnozo.core.NMEAParser;

public final class NMEAProprietarySentence extends NMEASentence {
    public ManufacturerCodes getManufacturer() {
        return privateManufacturer;
    }

    private ManufacturerCodes privateManufacturer = ManufacturerCodes.forValue(0);

    public void setManufacturer(ManufacturerCodes value) {
        privateManufacturer = value;
    }

    public String getSentenceIDString() {
        return privateSentenceIDString;
    }

    private String privateSentenceIDString;

    public void setSentenceIDString(String value) {
        privateSentenceIDString = value;
    }
}
