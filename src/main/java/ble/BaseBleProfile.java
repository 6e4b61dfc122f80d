package ble;

import java.util.UUID;

/**
 * A BLE robot's profile: the service the app talks to, the characteristic the robot notifies on
 * (tx) and the one the app writes (rx). BluetoothLeService takes the service and notify UUIDs
 * from it when initialized.
 */
public class BaseBleProfile {
    private UUID serviceUuid;
    private UUID txUuid;
    private UUID rxUuid;

    public void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public void setTxUuid(UUID txUuid) {
        this.txUuid = txUuid;
    }

    public void setRxUuid(UUID rxUuid) {
        this.rxUuid = rxUuid;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getCharacteristicUuid() {
        return txUuid;
    }

    /** Called when the service takes this profile; a profile may override it. */
    public void onInitialize() {
    }
}
