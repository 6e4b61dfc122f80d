package config;

import ble.BaseBleProfile;

import java.util.UUID;

/**
 * The profile of the robots on the common BLE serial module (the Arduino car, the ant): one
 * characteristic both notifies and takes writes.
 */
public class DefaultConfigStore extends BaseBleProfile {
    public DefaultConfigStore() {
        setServiceUuid(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        setTxUuid(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        setRxUuid(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
    }
}
