package com.valnozo.toolcore.external;

/**
 * Factory for Bluetooth devices; currently creates none.
 */
public class BTDeviceFactory {
    /**
     * Always returns null, so callers must handle a missing device.
     */
    public static IBTDevice select() {
        return null;
    }

    public static IBTDevice create(String name) {
        return null;
    }
}
