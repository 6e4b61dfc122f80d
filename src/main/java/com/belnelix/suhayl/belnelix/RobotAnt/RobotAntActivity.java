/*
 * Runs the robot control screen: a ViewPager of fragments with a row of tab buttons, a connect
 * button that drives a Bluetooth LE scan-and-connect flow, and text views for connection status
 * and battery voltage. onCreate checks permissions, starts a BleManager and registers
 * BleEventHandler. When the service binds, it fills the static bleService and dataRequester
 * fields. Service discovery turns on reading and starts a background loop that sends an inquiry
 * every three seconds while connected. Replies arrive as broadcasts, and those tagged with an "I"
 * are shown as volts.
 */
package com.belnelix.suhayl.belnelix.RobotAnt;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import adapter.MainPagerAdapter;
import config.DefaultConfigStore;
import app.control.ControlFragment;
import app.control.RobotCommander;
import dialog.DeviceDialog;
import permission.PermissionHelper;
import ble.BaseBleProfile;
import app.util.ToastUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;
import com.belnelix.suhayl.belnelix.Bluetooth.BleManager;
import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RobotAntActivity extends BaseActivity {
    private final int initialMode = 1;
    /**
     * Public and static, set in onServiceConnected and cleared in onServiceDisconnected; it is
     * null until the service binds, and the connect button does nothing while it is null.
     */
    public static BluetoothLeService bleService;
    /**
     * Built around the bound service in onServiceConnected; ConnectionPollTask uses it to send the
     * periodic inquiries.
     */
    public static RobotCommander dataRequester;
    private Context context = this;
    private Activity activity = this;
    BleManager bleManager;
    /**
     * Handed to BleManager at construction; onItemClicked later calls selectProfile with the first
     * advertised service UUID.
     */
    private BaseBleProfile bleProfile = new DefaultConfigStore();
    private DeviceDialog scanDialog;
    private ImageButton connectButton;
    private ImageButton controlButton;
    private ImageButton moveButton;
    private ImageButton rotateButton;
    private TextView controlLabel;
    private TextView colorLabel;
    private TextView faceLabel;
    private TextView connectStatusText;
    private TextView voltageText;
    private ViewPager pager;
    private MainPagerAdapter pagerAdapter;
    private List<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_robot_ant);
        // Must run before the pager is used below, because the pager field is only assigned in
        // bindViews.
        bindViews();
        // check permissions
        if (PermissionHelper.checkPermissions(activity)) {
            // If permissions are refused, finish() does not end onCreate, so the pager is still
            // set up, but bleManager stays null; onDestroy checks for that.
            bleManager = new BleManager(this, bleProfile);
            bleManager.start();
            // This will let us react to disconnect, data received etc
            bleManager.setListener(new BleEventHandler());
        } else {
            ToastUtils.enqueue(activity, activity.getString(R.string.no_permission));
            activity.finish();
        }
        // page changes
        pager.addOnPageChangeListener(new PageChangeListener());
        // placeholders for the fragments
        fragments = new ArrayList<>();
        // The adapter pages come from this list, so its order decides which fragment each tab
        // index shows.
        fragments.add(new ControlFragment());
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        // Highlights the first tab and moves the pager to page 0, so the tab bar matches the pager
        // from the start.
        selectTab(0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bleManager is null when onCreate found permissions missing.
        if (bleManager != null) {
            bleManager.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] result) {
        PermissionHelper.handleResult(context, reqCode, permissions, result);
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The connection state picks the action: disconnected starts a scan, connecting shows
            // a hint, and any other state asks whether to disconnect.
            if (v == connectButton && bleService != null) {
                int state = bleService.connectionState;
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    if (PermissionHelper.hasPermissions(context)) {
                        // The scan dialog opens only if the scan actually started.
                        if (bleManager.startScan())
                            showScanDialog();
                    } else {
                        ToastUtils.enqueue(context, context.getString(R.string.no_permission));
                    }
                } else if (state == BluetoothProfile.STATE_CONNECTING) {
                    ToastUtils.showResource(RobotAntActivity.this, R.string.TipsForConnecting);
                } else {
                    confirmDisconnect();
                }
            } else if (v == controlButton) {
                // Tab buttons only move the pager; onPageSelected then recolours the tabs through
                // selectTab.
                pager.setCurrentItem(0);
            } else if (v == moveButton) {
                pager.setCurrentItem(1);
            } else if (v == rotateButton) {
                pager.setCurrentItem(2);
            }
        }
    }

    private class BleEventHandler implements BleManager.BleServiceListener {
        @Override
        public void onServiceConnected(ComponentName name, BluetoothLeService service) {
            bleService = service;
            dataRequester = new RobotCommander(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                setConnectedStatus(true);
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                setConnectedStatus(false);
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Reading is enabled before the poll thread starts, so the first inquiry's reply
                // can be received.
                bleService.readData(true);

                // A new thread is started on each services-discovered broadcast; each one stops
                // once the connection state is no longer connected.
                Thread inquiryTask = new Thread(new ConnectionPollTask());
                inquiryTask.start();

            } else if (BluetoothLeService.ACTION_OTHER_BLE.equals(action)) {
                ToastUtils.showResource(RobotAntActivity.this, R.string.not_right_ble_device);
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                String response = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                Log.d("ANT-A", "ACTION_DATA_AVAILABLE: " + response);
                // Each line has the form tag#number. For example "I#3700" splits into "I" and
                // "3700", and 3700 / 1000 is shown as "3.70V". A line with fewer than two fields
                // returns from onReceive, so the lines after it are skipped.
                String[] lines = response.split("\n");
                for (String line : lines) {
                    String[] subData = line.split("#");
                    if (subData.length < 2) {
                        return;
                    }
                    int voltage = 0;
                    try {
                        // An unparsable number leaves voltage at 0, so a matching tag then shows
                        // "0.00V".
                        voltage = Integer.parseInt(subData[1].trim());
                    } catch (NumberFormatException e) {

                        e.printStackTrace();
                    }
                    // Matches any tag that contains an I, not only a tag equal to "I".
                    if (subData[0].contains("I")) {
                        DecimalFormat df = new DecimalFormat("0.00");
                        voltageText.setText(df.format((float) voltage / 1000) + "V");
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the service gone, the connect button becomes inert until onServiceConnected
            // runs again.
            bleService = null;
        }
    }

    private void bindViews() {
        connectButton = findViewById(R.id.btn_RobotConnect);
        controlButton = findViewById(R.id.imgBtn_RobotControl);
        moveButton = findViewById(R.id.btn_RobotColor);
        rotateButton = findViewById(R.id.btn_RobotFace);
        controlLabel = findViewById(R.id.text_RobotControl);
        colorLabel = findViewById(R.id.text_RobotColor);
        faceLabel = findViewById(R.id.text_RobotFace);
        connectStatusText = findViewById(R.id.text_RobotConnectStatus);
        voltageText = findViewById(R.id.textView_RobotVoltage);

        pager = findViewById(R.id.viewPager_Main);

        // Each button gets its own listener instance; onClick tells the buttons apart by view
        // identity.
        connectButton.setOnClickListener(new ButtonClickListener());
        controlButton.setOnClickListener(new ButtonClickListener());
        moveButton.setOnClickListener(new ButtonClickListener());
        rotateButton.setOnClickListener(new ButtonClickListener());
    }


    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the tab highlight in step with swipes as well as with tab clicks.
            selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private void selectTab(int index) {
        // All tabs are greyed first and only the chosen one is lit again; an index outside 0–2
        // leaves every tab grey.
        resetTabColors();
        pager.setCurrentItem(index);
        switch (index) {
            case 0:
                controlButton.setImageResource(R.drawable.ico_joystick_active);
                controlLabel.setTextColor(Color.parseColor("#e3760c"));

                break;
            case 1:
                moveButton.setImageResource(R.drawable.ico_move_active);
                colorLabel.setTextColor(Color.parseColor("#E3760C"));

                break;
            case 2:
                rotateButton.setImageResource(R.drawable.ico_rotate_active);
                faceLabel.setTextColor(Color.parseColor("#E3760C"));

                break;
        }
    }

    private void setConnectedStatus(boolean status) {
        if (status)
            connectStatusText.setText(R.string.Connected);
        else
            connectStatusText.setText(R.string.Unconnected);

    }

    private void resetTabColors() {
        controlButton.setImageResource(R.drawable.ico_joystick_inactive);
        controlLabel.setTextColor(Color.GRAY);
        moveButton.setImageResource(R.drawable.ico_move_inactive);
        colorLabel.setTextColor(Color.GRAY);
        rotateButton.setImageResource(R.drawable.ico_rotate_inactive);
        faceLabel.setTextColor(Color.GRAY);
    }

    private void buildScanDialog() {
        // A fresh dialog with fresh listeners is built on every scan.
        scanDialog = new DeviceDialog(this);
        // add listeners
        scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any way of closing the dialog, including the dismiss after a successful connect,
                // stops the scan.
                bleManager.cancelScan();
            }
        });
        scanDialog.setScanResultListener(new DeviceDialog.ScanResultListener() {
            @Override
            public void onItemClicked(ScanResult result) {
                ScanRecord scanRecord = result.getScanRecord();
                BluetoothDevice device = result.getDevice();
                // The first advertised service UUID chooses the profile. The scan is stopped and
                // the profile selected before connect is called. A device that advertises none has
                // no profile, so the dialog stays open for another pick.
                if (scanRecord.getServiceUuids() == null || scanRecord.getServiceUuids().isEmpty())
                    return;
                ParcelUuid pUuid = scanRecord.getServiceUuids().get(0);
                UUID uuid = pUuid.getUuid();
                bleManager.cancelScan();
                bleManager.selectProfile(uuid);
                Log.d("ANT-A", "onItemClicked: " + result.getDevice().getName() + " " + uuid);
                String address = device.getAddress();
                // If connect returns false, the dialog stays open and the status text is
                // unchanged, so the user can pick again.
                boolean connected = bleService.connect(address);
                if (connected) {
                    connectStatusText.setText(R.string.connecting);
                    scanDialog.getDialog().dismiss();
                }
            }
        });
    }

    private void showScanDialog() {
        buildScanDialog();
        scanDialog.show();
    }

    /**
     * Ask the user about disconnect
     */
    private void confirmDisconnect() {
        // Inflated with no parent because the dialog builder attaches it as the title.
        View titleView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_list_title, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCustomTitle(titleView);
        alertDialog.setMessage("Do you want to disconect?");

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The status text is not changed here; it changes in onReceive when the
                // disconnected broadcast arrives.
                bleService.disconnect();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Sends one inquiry every three seconds for as long as the bound service reports a connected
     * state.
     */
    class ConnectionPollTask implements Runnable {
        @Override
        public void run() {
            // The state is checked before each inquiry, so at most one more inquiry is sent after
            // the connection drops.
            while (bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                dataRequester.sendInquiry();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
