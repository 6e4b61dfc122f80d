/*
 * Supplies the service, tx and rx UUIDs for the car's UART link by passing them to the base
 * profile on construction.
 */
package com.belnelix.suhayl.belnelix.ZenmelixCar;

import ble.BaseBleProfile;

import java.util.UUID;

/**
 * Service and characteristic UUIDs for the micro:bit car.
 */
public class ZenmelixUartProfile extends BaseBleProfile {
    public UUID txUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public UUID rxUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Field initializers run before this body, so all three UUIDs are already set when they reach
     * the setters.
     */
    public ZenmelixUartProfile() {
        super.setTxUuid(txUuid);
        super.setRxUuid(rxUuid);
        super.setServiceUuid(serviceUuid);
    }
}
