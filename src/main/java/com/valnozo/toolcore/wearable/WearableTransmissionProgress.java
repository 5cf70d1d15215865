/*
 * Callback receiving the prepared byte payload once data preparation completes.
 */
package com.valnozo.toolcore.wearable;

public interface WearableTransmissionProgress {
    void onDataPreparationFinished(byte[] data);
}
