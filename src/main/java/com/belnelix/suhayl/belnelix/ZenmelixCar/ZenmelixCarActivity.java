/*
 * Drives a Bluetooth LE car from one screen. onCreate binds the views, checks permissions and
 * starts a BleManager with the car's UART profile. The manager's listener stores the bound service
 * in static fields and builds a ZenmelixCarCommander. The connect button scans and shows a device
 * dialog, and picking a device connects. On the GATT-connected broadcast, a background thread
 * starts polling the car with info requests, and their replies are parsed into a voltage reading.
 * Two tabs swap a joystick fragment and a sensor fragment inside one container.
 */
package com.belnelix.suhayl.belnelix.ZenmelixCar;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ble.BaseBleProfile;
import dialog.DeviceDialog;
import permission.PermissionHelper;
import app.zenmelix.sensor.SensorFragment;
import app.util.ToastUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;
import com.belnelix.suhayl.belnelix.Bluetooth.BleManager;
import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;

import java.text.DecimalFormat;

/**
 * Main activity for the micro:bit car.
 */
public class ZenmelixCarActivity extends BaseActivity {
    /**
     * Static so other classes can reach it; null until the service connects, and replaced by a new
     * commander on every service connection.
     */
    public static ZenmelixCarCommander commander;   // send commands
    /**
     * Set when the service connects and cleared when it disconnects; the click handler and the
     * poller both read it.
     */
    public static BluetoothLeService bleService;
    BleManager bleManager; // bluetooth manager

    /**
     * Handles disconnected, connected, services discovered
     */
    private class BleServiceListener implements BleManager.BleServiceListener {
        @Override
        public void onServiceConnected(ComponentName componentName, BluetoothLeService service) {
            // The commander is created here, so commander calls made before the service binds find
            // it null.
            bleService = service;
            commander = new ZenmelixCarCommander(bleService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                // Each connected broadcast starts its own poller thread, which ends by itself once
                // the state leaves connected.
                updateConnectionStatus(true);

                // poll the car's status while connected
                new Thread(new StatusPoller()).start();

            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                updateConnectionStatus(false);
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Prepare to communicate with the connected BLE device
                bleService.readData(true);
            } else if (BluetoothLeService.ACTION_OTHER_BLE.equals(action)) {
                ToastUtils.showResource(ZenmelixCarActivity.this, R.string.not_right_ble_device);
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Data received from the connected device
                String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                // Replies are '#'-separated; an info reply such as "I#3712" splits into ["I",
                // "3712"].
                String[] items = data.split("#");
                if (items.length >= 2) {
                    // Starts at 0 so an unparsable number shows as 0.00V instead of stopping the
                    // handler.
                    int value = 0;
                    try {
                        value = Integer.parseInt(items[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (items[0].contains("I")) {
                        DecimalFormat df =new DecimalFormat("0.00");
                        // Reads the value as thousandths of a volt: 3712 / 1000 = 3.712, formatted
                        // with two decimals as "3.71V".
                        voltageText.setText(df.format((float) value / 1000) + "V");
                    }
                }
            }
        }
    }

    /**
     * Requests the car's status every 3 seconds while connected.
     */
    class StatusPoller implements Runnable {
        @Override
        public void run() {
            // The state is checked only between sleeps, so one request goes out per 3000 ms and
            // the loop ends up to 3 s after leaving STATE_CONNECTED; an interrupt is printed and
            // does not end it.
            while (bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                commander.requestInfo();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Bluetooth profile with the car's service and characteristic UUIDs.
     */
    private BaseBleProfile bleProfile = new ZenmelixUartProfile();

    private DeviceDialog deviceDialog;

    /**
     * Both alias this activity, so they stay valid for its whole lifetime.
     */
    private Context context = this;
    private Activity activity = this;
    private String logTag = "INFO";
    private final int requestCode = 1;

    private ImageButton connectButton, joystickButton, sensorButton;
    private TextView connectStatus, voltageText;
    private TextView controlLabel, sensorLabel;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        PermissionHelper.handleResult(context, requestCode, permissions, grantResults);
    }


    // deviceDialog listener
    private DialogInterface.OnDismissListener dialogDismissed = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Every dismissal stops the scan started by the connect button.
            bleManager.cancelScan();
        }
    };

    /**
     * Creates the device dialog and its listeners.
     */
    private void showDeviceDialog() {
        // A new dialog is built for every connect attempt, so its listeners never carry over from
        // an earlier one.
        deviceDialog = new DeviceDialog(this);
        deviceDialog.setOnDismissListener(dialogDismissed);

        deviceDialog.setOnDeviceSelectedListener(new DeviceDialog.OnDeviceSelectedListener() {
            @Override
            public void onDeviceSelected(BluetoothDevice device) {
                // The scan stops before connecting; if connect returns false, the dialog stays
                // open but no longer scans.
                bleManager.cancelScan();

                String deviceAddress = device.getAddress();
                if (bleService.connect(deviceAddress)) {
                    connectStatus.setText(R.string.connecting);
                    deviceDialog.getDialog().dismiss();
                }
            }
        });
    }

    /**
     * Binds the views of the layout and sets their click listeners.
     */
    private void bindViews() {
        connectButton = findViewById(R.id.imgBtn_Connect);
        joystickButton = findViewById(R.id.imgBtn_RobotControl);
        connectStatus = findViewById(R.id.text_ConnectStatus);
        voltageText = findViewById(R.id.textView_RobotVoltage);
        controlLabel = findViewById(R.id.text_RobotControl);
        sensorLabel = findViewById(R.id.text_RobotSensor);
        sensorButton = findViewById(R.id.btn_RobotSensor);

        // Placeholder until the first info reply arrives.
        voltageText.setText("0 V");

        // Set listeners
        ControlClickListener controlClickListener = new ControlClickListener();

        connectButton.setOnClickListener(controlClickListener);
        joystickButton.setOnClickListener(controlClickListener);
        sensorButton.setOnClickListener(controlClickListener);
    }

    // menu tabs (joystick and sensor)
    private ZenmelixCarControlFragment joystickFragment;
    private SensorFragment sensorFragment;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zenmelix_car);
        getSupportActionBar().hide();

        bindViews();

        // check bluetooth permissions
        if (!PermissionHelper.checkPermissions(activity)) {
            ToastUtils.enqueue(activity, activity.getString(R.string.no_permission));
            activity.finish();
        } else {
            bleManager = new BleManager(this, bleProfile);
            bleManager.start();
            bleManager.setListener(new BleServiceListener());
        }


        fragmentManager = getSupportFragmentManager();
        // Opens on the joystick tab.
        showTab(0);
    }


    /**
     * Handles click events from the buttons and other UI elements.
     */
    private class ControlClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Taps on connect do nothing until the service is bound and bleService is set.
            if (view == connectButton && bleService != null) {    // connect/disconnect
                switch (bleService.connectionState) {
                    case BluetoothProfile.STATE_DISCONNECTED:
                        if (PermissionHelper.hasPermissions(context)) {
                            // The dialog appears only when startScan reports that the scan began.
                            if (bleManager.startScan()) {
                                showConnectDialog();
                            } // if permissions ok
                        } else {
                            ToastUtils.enqueue(context, context.getString(R.string.no_permission));
                        }
                        break;

                    case BluetoothProfile.STATE_CONNECTING:
                        ToastUtils.showResource(ZenmelixCarActivity.this, R.string.TipsForConnecting);
                        break;

                    // Any other state, including disconnecting, offers the disconnect dialog.
                    default:        // should be BluetoothProfile.STATE_CONNECTED
                        showDisconnectDialog();
                }
            } else if (view == joystickButton) {
                showTab(0);
            } else if (view == sensorButton) {
                showTab(1);
            }
        }
    }


    /**
     * Displays the device selection dialog.
     */
    private void showConnectDialog() {
        showDeviceDialog();
        deviceDialog.show();
    }

    /**
     * Displays disconnect dialog.
     */
    private void showDisconnectDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View alertView = inflater.inflate(R.layout.layout_dialog_list_title, null);
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ZenmelixCarActivity.this);
        dlgAlert.setCustomTitle(alertView);
        dlgAlert.setMessage("Do you want to disconect?");

        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The status text changes only when the disconnected broadcast arrives, not here.
                bleService.disconnect();
            }
        });

        dlgAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dlgAlert.show();
    }


    /**
     * Updates the connection status text.
     */
    private void updateConnectionStatus(boolean connected) {
        connectStatus.setText(connected ? R.string.Connected : R.string.Unconnected);
    }

    @Override
    protected void onDestroy() {
         super.onDestroy();

        if (bleManager != null) {
            // The horn-off command is written before bleManager.stop(), while the service is still
            // in use.
            commander.sendHorn(0);
            bleManager.stop();
        }
    }

    private void showTab(int index) {
        // Highlighting runs first, even for an index that the switch below rejects.
        highlightTab(index);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // hide active fragments
        if (joystickFragment != null)
            transaction.hide(joystickFragment);
        if (sensorFragment != null)
            transaction.hide(sensorFragment);

        // show requested tab fragment
        switch (index) {
            case 0: // joystick tab
                // Fragments are added once and then only hidden or shown, so each keeps its views
                // and state across tab switches.
                if (joystickFragment != null)
                    transaction.show(joystickFragment);
                else {
                    joystickFragment = new ZenmelixCarControlFragment();
                    transaction.add(R.id.fragment_content, joystickFragment);
                }
                break;

            case 1: // sensor tab
                if (sensorFragment != null)
                    transaction.show(sensorFragment);
                else {
                    sensorFragment = new SensorFragment();
                    transaction.add(R.id.fragment_content, sensorFragment);
                }
                break;
            default:
                // Returns without commit, so the transaction is dropped and no fragment changes.
                return;
        }

        transaction.commit();        // show the fragment
    }

    /**
     * Sets the active tab highlighting for the tab index in <code>tab</code>, and
     * greys out the others.
     *
     * @param tab tab index
     */
    private void highlightTab(int tab) {
        // Greys out both tabs first, so only the chosen one ends up highlighted; an unknown index
        // leaves both grey.
        resetTabColors();
        switch (tab) {
            case 0: // joystick tab
                joystickButton.setImageResource(R.drawable.ico_joystick_active);
                controlLabel.setTextColor(0xFFE3760C);
                break;

            case 1: // sensor tab
                sensorButton.setImageResource(R.drawable.ico_sensor_active);
                sensorLabel.setTextColor(0xFFE3760C);
                break;
            default:
                return;
        }
    }

    private void resetTabColors() {
        joystickButton.setImageResource(R.drawable.ico_joystick_inactive);
        controlLabel.setTextColor(0xFF888888);
        sensorButton.setImageResource(R.drawable.ico_sensor_inactive);
        sensorLabel.setTextColor(0xFF888888);
    }
}
