package com.valnozo.toolcore.external;

/**
 * A Bluetooth device made by BTDeviceFactory.
 */
public interface IBTDevice {
}
