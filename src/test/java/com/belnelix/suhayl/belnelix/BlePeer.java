package com.belnelix.suhayl.belnelix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;

import ble.BaseBleProfile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A BLE robot played with Robolectric's Bluetooth shadows: it grants the app's permissions, binds
 * the real BluetoothLeService as the system would, advertises in the scan, serves its GATT
 * service, records every write and notifies text.
 */
public class BlePeer {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public final List<String> written = new CopyOnWriteArrayList<>();
    public BluetoothLeService service;
    public BluetoothGatt gatt;
    private final UUID serviceUuid;
    private final BluetoothGattCharacteristic notifier;
    private final BluetoothGattCharacteristic writer;

    /** A robot whose service serviceUuid notifies on txUuid and takes writes on rxUuid. */
    public BlePeer(String serviceUuid, String txUuid, String rxUuid) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        this.serviceUuid = UUID.fromString(serviceUuid);
        notifier = new BluetoothGattCharacteristic(UUID.fromString(txUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                        | (txUuid.equals(rxUuid) ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : 0), 0);
        notifier.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        writer = txUuid.equals(rxUuid) ? notifier : new BluetoothGattCharacteristic(UUID.fromString(rxUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Advertises the robot, so the next scan finds it. */
    public void advertise() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        byte[] uuid = new byte[16];
        long msb = serviceUuid.getMostSignificantBits(), lsb = serviceUuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            uuid[i] = (byte) (lsb >> (8 * i));
            uuid[i + 8] = (byte) (msb >> (8 * i));
        }
        byte[] advert = new byte[18];
        advert[0] = 17;
        advert[1] = 0x07;
        System.arraycopy(uuid, 0, advert, 2, 16);
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, advert);
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
    }

    /** Picks the robot in the device list that the scan shows. */
    public void pickInDeviceList(boolean withService) {
        idle();
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        serve(withService);
    }

    /** Links the service to the robot directly, as a screen that found it earlier would. */
    public void linkDirectly(BaseBleProfile profile) {
        service.initialize(profile);
        service.connect(ADDRESS);
        serve(true);
        accept();
    }

    /** The robot offers its GATT service (or an unrelated one) on the link the app opened. */
    private void serve(boolean withService) {
        gatt = service.getBluetoothGatt();
        BluetoothGattService gattService = new BluetoothGattService(withService ? serviceUuid
                : UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(notifier);
        if (writer != notifier) {
            gattService.addCharacteristic(writer);
        }
        shadowOf(gatt).addDiscoverableService(gattService);
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getStringValue(0));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }
        });
    }

    /** The robot accepts the link; the app then discovers its services. */
    public void accept() {
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
    }

    /** The robot drops the link, which also ends the screen's sender threads. */
    public void release() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(ADDRESS);
            idle();
        }
    }

    /** The robot notifies text, as its firmware does. */
    public void notifyText(String text) {
        notifier.setValue(text);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifier);
        idle();
    }

    /**
     * Waits up to five seconds for the robot to be written text matching regex; true when it was.
     * It then lets the screen's sender finish its tick, so the next request is not overwritten.
     */
    public boolean received(String regex) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (String text : written) {
                if (text.matches(regex)) {
                    Thread.sleep(100);
                    return true;
                }
            }
            Thread.sleep(10);
            idle();
        }
        return false;
    }

    /** The window shows the surface, as the platform does once the screen is up. */
    public static void showSurface(View view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, view.getWidth(), view.getHeight());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
