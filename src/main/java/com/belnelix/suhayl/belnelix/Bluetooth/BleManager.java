/*
 * start() binds BluetoothLeService and registers a receiver for its five actions, and stop() ends
 * any scan and undoes both, so the two calls must be paired in the activity's lifecycle. The
 * profile comes from the constructor or later from selectProfile(). Whichever is set when the
 * binding completes goes to service.initialize(), and selectProfile() re-initializes a service
 * that is already bound. Scan finds go to DeviceDialog.addResult on the main thread, not to the
 * listener.
 */
package com.belnelix.suhayl.belnelix.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.belnelix.suhayl.belnelix.ZenmelixCar.ZenmelixUartProfile;

import java.util.UUID;

import ble.BaseBleProfile;
import config.DefaultConfigStore;
import dialog.DeviceDialog;

/**
 * Binds an activity to BluetoothLeService, hands the service the robot's profile, passes the
 * service's broadcasts to the listener, and scans for robots: each device found goes to the
 * device list that is showing.
 */
public class BleManager {
    /**
     * The first two callbacks mirror the binding's ServiceConnection, and the third gets each
     * broadcast the receiver takes.
     */
    public interface BleServiceListener {
        void onServiceConnected(ComponentName componentName, BluetoothLeService service);

        void onServiceDisconnected(ComponentName componentName);

        void onReceive(Context context, Intent intent);
    }

    private final Activity activity;
    private BaseBleProfile profile;
    private BleServiceListener listener;
    /**
     * Null until the binding completes, and again after onServiceDisconnected.
     */
    private BluetoothLeService service;
    /**
     * Non-null only while a scan started here runs; cancelScan checks it to know whether there is
     * a scan to stop.
     */
    private BluetoothLeScanner scanner;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BluetoothLeService.LocalBinder) binder).getService();
            // With no profile yet, the service stays uninitialized until selectProfile finds one.
            if (profile != null) {
                // Initialization comes before the listener hears of the service, so the listener
                // gets a service already set up with the profile.
                service.initialize(profile);
            }
            if (listener != null) {
                listener.onServiceConnected(name, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that selectProfile no longer initializes a service that has gone.
            service = null;
            if (listener != null) {
                listener.onServiceDisconnected(name);
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                listener.onReceive(context, intent);
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Posted, so a list shown right after startScan() returns still gets the first finds.
            handler.post(() -> DeviceDialog.addResult(result));
        }
    };

    public BleManager(Activity activity, BaseBleProfile profile) {
        this.activity = activity;
        this.profile = profile;
    }

    /** Without a profile, selectProfile picks one by the robot's advertised service. */
    public BleManager(Activity activity) {
        this(activity, null);
    }

    public void setListener(BleServiceListener listener) {
        this.listener = listener;
    }

    public void start() {
        // BIND_AUTO_CREATE creates the service if it is not already running.
        activity.bindService(new Intent(activity, BluetoothLeService.class), connection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_OTHER_BLE);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        activity.registerReceiver(receiver, filter);
    }

    public void stop() {
        cancelScan();
        // stop() must follow start(), because unregistering a receiver that is not registered
        // throws.
        activity.unregisterReceiver(receiver);
        activity.unbindService(connection);
    }

    /** Starts a scan; false when Bluetooth is off or cannot scan. */
    public boolean startScan() {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Each of these cases returns false without touching scanner, so a failed start leaves any
        // earlier scan state as it was.
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return false;
        }
        // Kept so that cancelScan stops this same scanner with the same callback.
        scanner = adapter.getBluetoothLeScanner();
        // No filters are given, so every advertising device is reported, and addResult weeds out
        // repeats by address.
        scanner.startScan(scanCallback);
        return true;
    }

    public void cancelScan() {
        if (scanner != null) {
            // stopScan must get the same callback instance that startScan got, or the scan keeps
            // running.
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    /** Chooses the known profile whose service is serviceUuid and hands it to the service. */
    public void selectProfile(UUID serviceUuid) {
        // The loop does not break, so if both profiles matched, the later one would win. If
        // neither matches, profile keeps its earlier value, which may be null or a profile chosen
        // before.
        for (BaseBleProfile known : new BaseBleProfile[]{new DefaultConfigStore(), new ZenmelixUartProfile()}) {
            if (known.getServiceUuid().equals(serviceUuid)) {
                profile = known;
            }
        }
        // Without a bound service, the chosen profile waits and is applied in onServiceConnected.
        if (service != null && profile != null) {
            service.initialize(profile);
        }
    }
}
