/*
 * Drives a two-legged robot over Bluetooth Low Energy from a single screen. Touch and click
 * listeners turn arrow presses, mode switches, speed tabs, greeting buttons and calibration taps
 * into calls on a shared BipedalRobotCommander, which exists only after the BleManager reports the
 * bound BluetoothLeService. Data comes back through BluetoothEventHandler, which splits
 * newline-separated "key#value" reports into voltage, sonar and joint-angle fields and refreshes
 * the matching views. The speed tab index is loaded from preferences before the views are bound
 * and written back when the activity is destroyed. The calibration and greeting dialogs re-inflate
 * and rebind their views each time they open.
 */
package com.belnelix.suhayl.belnelix.PicoBipedalRobot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;
import com.belnelix.suhayl.belnelix.Bluetooth.BleManager;
import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;
import com.google.android.material.tabs.TabLayout;

import dialog.DeviceDialog;
import app.led.ColorPickerDialog;
import permission.PermissionHelper;
import dialog.DisconnectDialog;
import app.ui.expression.FacePickerDialog;
import app.util.MathUtils;
import app.util.ToastUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import androidx.core.content.res.ResourcesCompat;

public class PicoBipedalRobotActivity extends BaseActivity {
    /**
     * Shared commander, rebuilt around the service each time onServiceConnected runs; it stays
     * null until the first bind.
     */
    public static BipedalRobotCommander robotController;

    /**
     * Remembers the last pressed direction button and whether it shows move or rotate artwork, so
     * refreshArrowBackground can restore its normal look. The three type tags are fixed at 0, 1
     * and 2. activeType starts at -1, which matches no tag, so before any press a restore changes
     * nothing.
     */
    private class ArrowState {
        private ImageButton  pressedButton;
        private       int  moveType   = 0;
        private       int    rotateType = 1;
        private       int    idleType   = 2;
        private       int    activeType = -1;
    }

    /**
     * One instance is attached to each of the seven direction buttons and to the buzzer.
     * ACTION_MOVE is ignored, so holding a finger down never resends a command.
     */
    private class ArrowTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_DOWN:
                    // The view is dimmed as press feedback and set back to full alpha on release
                    // or cancel.
                    view.setAlpha(0.1f);
                    if (view == buzzerButton) {
                        if (bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                            // The buzzer is started with 2000 on press and stopped with 0 on
                            // release, so the tone lasts exactly as long as the finger is held.
                            robotController.setBuzzer(2000);
                        }
                    } else {
                        // A direction press first turns off both auto-mode switches. If one was
                        // on, unchecking it goes through ModeSwitchListener, which sends
                        // setAutoMode(0). Example: obstacle on (modeState 1, last 1), arrow
                        // pressed, the switch clears, 1 == 1, so modeState becomes 0 and 0 is
                        // sent. The previous arrow then gets its normal artwork back before this
                        // one turns red.
                        setModeSwitches(0);
                        refreshArrowBackground();
                        clearArrowSelection();
                        if (view.getId() == R.id.imageButton_PageUp ||
                                view.getId() == R.id.imageButton_PageDown ||
                                view.getId() == R.id.imageButton_PageLeft ||
                                view.getId() == R.id.imageButton_PageRight) {
                            // The four straight arrows share one red drawable and are tagged as
                            // move buttons, so a later refresh restores the plain arrow art.
                            view.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_red, null));
                            arrowState.activeType = arrowState.moveType;
                        } else if (view.getId() == R.id.imageButton_PageCCW ||
                                view.getId() == R.id.imageButton_PageCW) {
                            view.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_cw_red_ico, null));
                            arrowState.activeType = arrowState.rotateType;
                        } else {
                            // The center button gets no red artwork and is tagged idle, which
                            // refreshArrowBackground skips.
                            arrowState.activeType = arrowState.idleType;

                        }
                        arrowState.pressedButton = (ImageButton) view;
                        // Direction codes sent to the robot: up 1, down 2, left 3, right 4, CCW 5,
                        // CW 6, center 0. Releasing a direction button sends nothing, so the
                        // chosen code stays in effect until another button (for example center,
                        // code 0) is pressed.
                        switch (view.getId()) {
                            case R.id.imageButton_PageUp:
                                pageMode = 1;
                                break;
                            case R.id.imageButton_PageDown:
                                pageMode = 2;
                                break;
                            case R.id.imageButton_PageLeft:
                                pageMode = 3;
                                break;
                            case R.id.imageButton_PageRight:
                                pageMode = 4;
                                break;
                            case R.id.imageButton_PageCCW:
                                pageMode = 5;
                                break;
                            case R.id.imageButton_PageCW:
                                pageMode = 6;
                                break;
                            case R.id.imageButton_PageCenter:
                                pageMode = 0;
                                break;
                        }
                        // The pair is sent only on press. SpeedTabListener later resends the same
                        // pageMode with a new speed.
                        if (bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                            robotController.setMovement(pageMode, speed);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    view.setAlpha(1f);
                    // On release only the buzzer sends a command; direction buttons only restore
                    // their alpha.
                    if (bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                        if (view == buzzerButton) {
                            robotController.setBuzzer(0);
                        }
                    }
                    break;
            }
            // Returning true consumes the whole gesture, so the UP and CANCEL events for the same
            // press also arrive here.
            return true;
        }
    }

    /**
     * Routes clicks on the hello, connect, LED, calibration and face buttons to their dialogs or
     * to the connect flow.
     */
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imageButton_Hello:
                    showSayHelloDialog();
                    break;
                case R.id.btn_RobotConnect:
                    // connection state: 0 = disconnected, 1 = connecting, 2 = connected; a tap
                    // before the service is bound does nothing
                    if (bleService == null) break;
                    // When disconnected, the device list opens only if permissions are granted and
                    // startScan returns true; otherwise nothing is shown, or a toast explains the
                    // missing permission.
                    if (bleService.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (PermissionHelper.hasPermissions(context)) {
                            if (bluetoothHelper.startScan()) {
                                showScanDialog();
                            }
                        } else {
                            ToastUtils.enqueue(context, context.getString(R.string.no_permission));
                        }
                    } else if (bleService.connectionState == BluetoothProfile.STATE_CONNECTING) {
                        ToastUtils.showResource(context, R.string.TipsForConnecting);
                    } else {
                        showDisconnectDialog();
                    }
                    break;
                case R.id.imgBtn_LED_RGB:
                    showRgbDialog();
                    break;
                case R.id.imgBtn_Calibration:
                    showCalibrationDialog();
                    break;
                case R.id.imgBtn_Face:
                    showFaceDialog();
                    break;
            }
        }
    }

    /**
     * Adjusts the selected joint by -5, -1, +1 or +5 degrees, or resets it to 90, and previews the
     * result on the robot. The save button instead sends the current angles with flag 1.
     */
    class AngleButtonListener implements Button.OnClickListener {
        @Override
        public void onClick(View v) {
            // Stays 0 for any view not listed. With selectedLegId 0 (no radio checked yet), no
            // joint case matches, so the angles stay unchanged but are still redisplayed and
            // resent.
            int offset = 0;

            // 90 marks the center button and resets the angle instead of adding to it
            switch (v.getId()) {
                case R.id.button_m5:        offset = -5;    break;
                case R.id.button_m1:        offset = -1;    break;
                case R.id.button_center:    offset = 90;    break;
                case R.id.button_p1:        offset = 1;     break;
                case R.id.button_p5:        offset = 5;     break;
                case R.id.button_save:
                    if (bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                        // Argument order is left leg, right leg, left foot, right foot. The final
                        // 1 marks a save, versus 0 for the live preview at the end of this method.
                        // The return skips the adjust path.
                        robotController.setLegPositions(leftLegAngle, rightLegAngle, leftFootAngle, rightFootAngle, 1);
                    }

                    return;
            }

            switch (selectedLegId) {
                case R.id.radioButton_right_leg:
                    if (offset == 90) {
                        rightLegAngle  = 90;
                    } else {
                        rightLegAngle += offset;
                    }
                    // Every joint is held to 50..140 degrees. Example: 138 + 5 = 143 becomes 140,
                    // and 52 - 5 = 47 becomes 50.
                    rightLegAngle  = MathUtils.clamp( rightLegAngle, 50, 140 );

                    break;
                case R.id.radioButton_right_foot:
                    if (offset == 90) {
                        rightFootAngle  = 90;
                    } else {
                        rightFootAngle += offset;
                    }
                    rightFootAngle  = MathUtils.clamp( rightFootAngle, 50, 140 );

                    break;
                case R.id.radioButton_left_leg:
                    if (offset == 90) {
                        leftLegAngle    = 90;
                    } else {
                        leftLegAngle   += offset;
                    }
                    leftLegAngle   = MathUtils.clamp( leftLegAngle, 50, 140 );

                    break;
                case R.id.radioButton_left_foot:
                    if (offset == 90) {
                        leftFootAngle   = 90;
                    } else {
                        leftFootAngle  += offset;
                    }
                    leftFootAngle  = MathUtils.clamp( leftFootAngle, 50, 140 );

                    break;
            }

            updateAngleTexts();

            if (bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                robotController.setLegPositions(leftLegAngle, rightLegAngle, leftFootAngle, rightFootAngle, 0);
            }
        }
    }

    /**
     * Acts only on check events. The unchecks made by selectLegById come back here with isChecked
     * false and are ignored, so selection never loops.
     */
    class LegRadioListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                selectLegById( buttonView.getId() );
            }
        }
    }

    /**
     * Keeps at most one of the two auto-mode switches on and sends the resulting mode to the
     * robot.
     */
    private class ModeSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // Turning a mode on restores the last pressed arrow's normal artwork, since the
                // robot is no longer in manual movement.
                refreshArrowBackground();
                clearArrowSelection();

                switch (buttonView.getId()) {
                    // Switch codes: obstacle avoidance 1, dancing 2, any other switch 0.
                    case R.id.switch_Obstacle_Avoidance_Mode: modeState = 1; break;
                    case R.id.switch_Dancing_Mode:            modeState = 2; break;

                    default:
                        modeState = 0;
                }

                // This turns the other switch off, which re-enters this listener with isChecked
                // false and is handled below. Re-checking the switch that is already on changes
                // nothing.
                setModeSwitches(modeState);
                lastModeState = modeState;
            } else {
                // Reached when a switch is cleared by setModeSwitches because the other switch was
                // just turned on: modeState already holds the new mode, so returning here keeps a
                // stray setAutoMode(0) from following the new mode. Example: obstacle on (1, last
                // 1), then dance on sets modeState 2 and clears obstacle, and this check sees 1 !=
                // 2.
                if (lastModeState != modeState) {
                    return;
                }
                // The user turned off the active switch, so the robot is sent 0 to leave auto
                // mode.
                modeState = 0;
            }

            robotController.setAutoMode(modeState);
        }
    }

    /**
     * Each greeting button, on press, cancels auto modes and restores the arrow artwork, then
     * sends greeting mode 1, 2 or 3; any other view sends 0.
     */
    private class SayHelloTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.2f);
                setModeSwitches(0);
                refreshArrowBackground();
                clearArrowSelection();

                int mode = 0;
                switch (view.getId()) {
                    case R.id.imgBtn_SayHello: mode = 1; break;
                    case R.id.imgBtn_MeetYou:  mode = 2; break;
                    case R.id.imgBtn_GoodBye:  mode = 3; break;
                }

                // When not connected, a toast is shown instead of sending.
                if (isRobotConnected(true)) {
                    robotController.setMode(mode);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1f);
            }
            // Returning false leaves later events to the view's own handling.
            return false;
        }
    }

    private class SpeedTabListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {}

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // speed is the 0-based tab position and is saved in onDestroy.
            speed = tab.getPosition();
            // While in manual mode (modeState 0), the last direction is resent with the new speed,
            // so a speed change applies at once. Example: walking up (pageMode 1) and choosing tab
            // 2 sends setMovement(1, 2).
            if (modeState == 0 && bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                robotController.setMovement( pageMode, speed );
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {}
    }

    /**
     * Mode 1 leaves only obstacle on, mode 2 only dance, and any other value turns both off. Each
     * setChecked that changes a switch fires ModeSwitchListener.
     */
    private void setModeSwitches(int modeState) {
        if (modeState != 1) {
            if (modeState == 2) {
                obstacleSwitch.setChecked(false);
                danceSwitch.setChecked(true);
            } else {
                obstacleSwitch.setChecked(false);
                danceSwitch.setChecked(false);
            }
        } else {
            obstacleSwitch.setChecked(true);
            danceSwitch.setChecked(false);
        }
    }

    /**
     * Connects BleManager callbacks to the activity: binding stores the service, and broadcasts
     * update the status label, start reads and parse robot reports.
     */
    private class BluetoothEventHandler implements BleManager.BleServiceListener {
        @Override
        public void onServiceConnected(ComponentName componentName, BluetoothLeService service) {
            // Both statics are replaced on every bind, so the commander always wraps the newest
            // service.
            PicoBipedalRobotActivity.bleService = service;
            PicoBipedalRobotActivity.robotController = new BipedalRobotCommander(bleService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The commander is kept, still wrapping the old service.
            bleService = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                setConnectionStatus(true);
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                setConnectionStatus(false);
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Once GATT services are found, the service is asked to start reading, which later
                // produces ACTION_DATA_AVAILABLE broadcasts.
                bleService.readData(true);

            } else if (BluetoothLeService.ACTION_OTHER_BLE.equals(action)) {
                ToastUtils.showResource(context, R.string.not_right_ble_device);

            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // One broadcast can carry several report lines, so each line is parsed on its own.
                String[] receiveDataString = intent.getStringExtra(BluetoothLeService.EXTRA_DATA).split("\n");
                String[] dataCmd;

                // each line is "<command>#<value>#..."
                for(String cmd : receiveDataString) {
                    dataCmd = cmd.split("#");
                    // Lines with no '#' separator are skipped.
                    if (dataCmd.length < 2) continue;
                    switch (dataCmd[0]) {
                        case "P":
                            DecimalFormat decimalFormat = new DecimalFormat("0.00");
                            // The value is divided by 1000 and shown with two decimals. Example:
                            // "7400" shows "7.40V"; unparsable text shows "0.00V".
                            float voltage = parseIntOrZero( dataCmd[1].trim() ) / 1000.0f;
                            voltageText.setText(decimalFormat.format(voltage) + "V");
                            break;
                        case "E":
                            // The sonar field is shown as received, with "cm" appended.
                            sonarText.setText(dataCmd[1]+"cm");
                            break;
                        case "F":
                            // An angle report needs five fields. Fields 1 to 4 are left leg, right
                            // leg, left foot and right foot, the same order setLegPositions sends.
                            if (dataCmd.length < 5) break;
                            rightLegAngle  = parseIntOrZero(dataCmd[2]);
                            rightFootAngle = parseIntOrZero(dataCmd[4]);
                            leftLegAngle   = parseIntOrZero(dataCmd[1]);
                            leftFootAngle  = parseIntOrZero(dataCmd[3]);
                            // The texts change only while the calibration dialog is showing; the
                            // fields are updated either way.
                            updateAngleTexts();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set when the service binds and cleared when it unbinds; read by the static disconnect
     * handler.
     */
    public static BluetoothLeService bleService;
    private BleManager bluetoothHelper;

    private ImageButton connectButton;
    private TextView connectStatusText;
    private TextView voltageText;

    private ImageButton rgbButton;
    private ImageButton faceButton;
    private ImageButton pageUpButton;
    private ImageButton pageDownButton;
    private ImageButton pageLeftButton;
    private ImageButton pageRightButton;
    private ImageButton pageCcwButton;
    private ImageButton pageCwButton;
    private ImageButton pageCenterButton;

    private ImageButton calibrationButton;
    private ImageButton buzzerButton;
    private TextView sonarText;

    private TabLayout speedTabs;
    private Switch obstacleSwitch;
    private Switch danceSwitch;

    private DeviceDialog scanDialog;
    DisconnectDialog disconnectDialog;

    /**
     * Selected speed tab index, restored by loadSpeed.
     */
    private int speed = 0;
    /**
     * Last direction code sent, reused when the speed changes.
     */
    private int pageMode = 0;
    /**
     * Last LED mode chosen in the color dialog.
     */
    private int rgbMode = 1;
    /**
     * Current auto mode (0 none, 1 obstacle, 2 dance), plus the last mode turned on, used by
     * ModeSwitchListener to tell user unchecks from programmatic ones.
     */
    private int modeState = 0, lastModeState = 0;
    private FacePickerDialog faceDialog;
    private ColorPickerDialog colorDialog;
    Button      plus1Button;
    private ImageButton helloButton;
    private Context     context = this;
    private Activity    activity = this;
    private ArrowState  arrowState = new ArrowState();

    /**
     * Joint angles start at the 90-degree center and are overwritten by angle reports and
     * calibration taps.
     */
    private int rightLegAngle = 90, rightFootAngle = 90, leftLegAngle = 90, leftFootAngle = 90;
    RadioGroup legsRadioGroup;
    RadioButton rightLegRadio;
    RadioButton rightFootRadio;
    RadioButton leftLegRadio;
    RadioButton leftFootRadio;
    TextView rightLegText;
    TextView rightFootText;
    TextView leftLegText;
    TextView leftFootText;
    Button minus5Button;
    Button minus1Button;
    Button centerAngleButton;
    Button plus5Button;
    Button saveAngleButton;

    Dialog        calibrationDialog;
    /**
     * Radio id of the joint under calibration, or 0 when none is chosen; reset each time the
     * calibration views are rebound.
     */
    int selectedLegId = 0;
    ImageButton sayHelloButton;
    ImageButton meetYouButton;
    ImageButton goodByeButton;

    /**
     * Only the label changes; connection state itself is read from the service.
     */
    private void setConnectionStatus(boolean isConnected) {
        connectStatusText.setText((isConnected) ? R.string.Connected : R.string.Unconnected);
    }

    private void showScanDialog() {
        initScanDialog();
        scanDialog.show();
    }

    /**
     * A new dialog is built on each call. OK dismisses it and then calls disconnect; the label
     * updates later when ACTION_GATT_DISCONNECTED arrives.
     */
    private void showDisconnectDialog() {
        disconnectDialog  = new DisconnectDialog(context);
        disconnectDialog.setPositiveButton("OK",     PicoBipedalRobotActivity::onDisconnectConfirmed);
        disconnectDialog.setNegativeButton("Cancel", PicoBipedalRobotActivity::onDisconnectCancelled);
        disconnectDialog.show();
    }

    /**
     * Each face picked in the dialog is forwarded to the robot immediately.
     */
    private void showFaceDialog() {
        faceDialog = new FacePickerDialog(context, 1);
        faceDialog.setOnModeChangedListener (new FacePickerDialog.OnModeChangedListener() {
            @Override
            public void onModeChanged(int mode) {
                robotController.setFace(mode);
            }
        });

        faceDialog.show();
    }

    /**
     * A new list dialog is built for every scan. Dismissing it by any means cancels the scan.
     */
    private void initScanDialog() {
        scanDialog = new DeviceDialog(context);
        scanDialog.setOnDismissListener (new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bluetoothHelper.cancelScan();
            }
        });
        scanDialog.setScanResultListener(new DeviceDialog.ScanResultListener() {
            @Override
            public void onItemClicked(ScanResult result) {
                BluetoothDevice device   = result.getDevice();
                List<ParcelUuid> uuids   = result.getScanRecord().getServiceUuids();
                // The profile is chosen from the first service UUID the device advertises. A device
                // that advertises none has no profile, so the dialog stays open for another pick.
                if (uuids == null || uuids.isEmpty())
                    return;
                UUID selectedProfileUuid = uuids.get(0).getUuid();
                boolean connected        = false;

                // The scan is stopped and the profile is chosen from the advertised UUID before
                // connecting.
                bluetoothHelper.cancelScan();
                bluetoothHelper.selectProfile( selectedProfileUuid );
                String address      = device.getAddress();
                connected = bleService.connect(address);

                // The list closes only when connect returns true; otherwise it stays open for
                // another pick. The status label changes later, on ACTION_GATT_CONNECTED.
                if (connected) {
                    scanDialog.getDialog().dismiss();
                }
            }
        });
    }

    /**
     * Static so it can be passed as a method reference; it reaches the service through the static
     * field.
     */
    private static void onDisconnectConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        bleService.disconnect();
    }

    private static void onDisconnectCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_pico_bipedal_robot);
        // The saved speed must be loaded before bindViews, which selects the matching tab.
        loadSpeed();
        bindViews();

        // Without permissions, the activity shows a toast and finishes, and no BleManager is
        // created.
        if (PermissionHelper.checkPermissions(activity)) {
            bluetoothHelper = new BleManager(activity);
            bluetoothHelper.start();
            bluetoothHelper.setListener(new BluetoothEventHandler());
        } else {
            ToastUtils.enqueue(activity, activity.getString(R.string.no_permission));
            activity.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Same file and key that loadSpeed reads. commit writes synchronously before the activity
        // goes away.
        SharedPreferences sp = getSharedPreferences("BOT_BPD", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("SPEED", speed);
        editor.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the permission result on for the helper to handle.
        PermissionHelper.handleResult(context, requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    void bindViews() {
        connectButton           = findViewById(R.id.btn_RobotConnect);
        connectStatusText       = findViewById(R.id.text_RobotConnectStatus);
        voltageText             = findViewById(R.id.textView_RobotVoltage);
        rgbButton               = findViewById(R.id.imgBtn_LED_RGB);
        faceButton              = findViewById(R.id.imgBtn_Face);
        pageUpButton            = findViewById(R.id.imageButton_PageUp);
        pageDownButton          = findViewById(R.id.imageButton_PageDown);
        pageLeftButton          = findViewById(R.id.imageButton_PageLeft);
        pageRightButton         = findViewById(R.id.imageButton_PageRight);
        pageCcwButton           = findViewById(R.id.imageButton_PageCCW);
        pageCwButton            = findViewById(R.id.imageButton_PageCW);
        pageCenterButton        = findViewById(R.id.imageButton_PageCenter);
        calibrationButton       = findViewById(R.id.imgBtn_Calibration);
        buzzerButton            = findViewById(R.id.imgBtn_Buzzer);
        sonarText               = findViewById(R.id.textView_SonarValue);
        speedTabs               = findViewById(R.id.tabLayout_Speed);
        helloButton             = findViewById(R.id.imageButton_Hello);

        // Each view gets its own listener instance; the listeners keep their state in the
        // activity's fields.
        connectButton.setOnClickListener  ( new ButtonClickListener());
        rgbButton.setOnClickListener      ( new ButtonClickListener());
        faceButton.setOnClickListener     ( new ButtonClickListener());
        calibrationButton.setOnClickListener( new ButtonClickListener());

        pageUpButton.setOnTouchListener   ( new ArrowTouchListener());
        pageDownButton.setOnTouchListener ( new ArrowTouchListener());
        pageLeftButton.setOnTouchListener ( new ArrowTouchListener());
        pageRightButton.setOnTouchListener( new ArrowTouchListener());
        pageCcwButton.setOnTouchListener  ( new ArrowTouchListener());
        pageCwButton.setOnTouchListener   ( new ArrowTouchListener());
        pageCenterButton.setOnTouchListener (new ArrowTouchListener());
        buzzerButton.setOnTouchListener     (new ArrowTouchListener());

        obstacleSwitch = this.findViewById(R.id.switch_Obstacle_Avoidance_Mode);
        obstacleSwitch.setOnCheckedChangeListener(new ModeSwitchListener());
        danceSwitch = this.findViewById(R.id.switch_Dancing_Mode);
        danceSwitch.setOnCheckedChangeListener(new ModeSwitchListener());
        // The saved tab is selected before the listener is added, so startup does not send a
        // movement command.
        speedTabs.selectTab(speedTabs.getTabAt(speed));
        speedTabs.addOnTabSelectedListener( new SpeedTabListener());
        helloButton.setOnClickListener( new ButtonClickListener() );
    }

    /**
     * Called each time the calibration dialog opens, with a freshly inflated layout, so these
     * fields always point at the newest dialog's views.
     */
    void bindCalibrationViews(View view) {
        legsRadioGroup            = view.findViewById(R.id.radioGroup_legs);
        rightLegRadio             = view.findViewById(R.id.radioButton_right_leg);
        rightFootRadio            = view.findViewById(R.id.radioButton_right_foot);
        leftLegRadio              = view.findViewById(R.id.radioButton_left_leg);
        leftFootRadio             = view.findViewById(R.id.radioButton_left_foot);
        rightLegText              = view.findViewById(R.id.textView_right_leg);
        rightFootText             = view.findViewById(R.id.textView_right_foot);
        leftLegText               = view.findViewById(R.id.textView_left_leg);
        leftFootText              = view.findViewById(R.id.textView_left_foot);
        minus5Button              = view.findViewById(R.id.button_m5);
        minus1Button              = view.findViewById(R.id.button_m1);
        centerAngleButton         = view.findViewById(R.id.button_center);
        plus1Button               = view.findViewById(R.id.button_p1);
        plus5Button               = view.findViewById(R.id.button_p5);
        saveAngleButton           = view.findViewById(R.id.button_save);

        rightLegRadio.setOnCheckedChangeListener    (new LegRadioListener());
        rightFootRadio.setOnCheckedChangeListener   (new LegRadioListener());
        leftLegRadio.setOnCheckedChangeListener     (new LegRadioListener());
        leftFootRadio.setOnCheckedChangeListener    (new LegRadioListener());
        minus5Button.setOnClickListener             (new AngleButtonListener());
        minus1Button.setOnClickListener             (new AngleButtonListener());
        centerAngleButton.setOnClickListener        (new AngleButtonListener());
        plus1Button.setOnClickListener              (new AngleButtonListener());
        plus5Button.setOnClickListener              (new AngleButtonListener());
        saveAngleButton.setOnClickListener          (new AngleButtonListener());
        // No joint is selected until the user checks a radio button.
        selectedLegId = 0;
    }

    /**
     * Rebinds the three greeting buttons of a freshly inflated greeting layout.
     */
    void bindSayHelloViews(View view) {
        sayHelloButton            = view.findViewById(R.id.imgBtn_SayHello);
        meetYouButton             = view.findViewById(R.id.imgBtn_MeetYou);
        goodByeButton             = view.findViewById(R.id.imgBtn_GoodBye);

        sayHelloButton.setOnTouchListener(new SayHelloTouchListener());
        meetYouButton.setOnTouchListener (new SayHelloTouchListener());
        goodByeButton.setOnTouchListener (new SayHelloTouchListener());
    }

    void loadSpeed() {
        SharedPreferences sp  = this.getSharedPreferences("BOT_BPD", Context.MODE_PRIVATE);
        // Defaults to the first tab when nothing has been saved.
        speed = sp.getInt("SPEED", 0);
    }

    /**
     * Returns true only for STATE_CONNECTED, so a link that is still connecting counts as not
     * connected. A toast is shown only when alertUser is true.
     */
    boolean isRobotConnected( boolean alertUser ) {
        if (bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
            return true;
        }

        if (alertUser) {
            ToastUtils.enqueue(context, getString(R.string.bluetooth_is_not_connected));
        }

        return false;
    }

    /**
     * Puts the normal drawable back on the last pressed direction button, chosen by its tag. The
     * idle center button matches neither tag and is left as it is.
     */
    void refreshArrowBackground() {
        if (arrowState.pressedButton == null) {
            return;
        }

        if (arrowState.activeType == arrowState.moveType) {
            arrowState.pressedButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.qdrobot_arrow, null));
        } else if (arrowState.activeType == arrowState.rotateType) {
            arrowState.pressedButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_cw_ico, null));
        }
    }

    void clearArrowSelection() {

    }

    /**
     * Checks the radio whose id matches, unchecks the other three, and stores the id. An id
     * matching none of them unchecks all four and leaves selectedLegId unchanged.
     */
    void selectLegById( int legId ) {
        ArrayList<View> legs = new ArrayList<View>(Arrays.asList(rightLegRadio, rightFootRadio, leftLegRadio, leftFootRadio));
        for(View leg : legs) {
            if (leg.getId() != legId) {
                ((RadioButton)leg).setChecked(false);
            } else {
                ((RadioButton)leg).setChecked(true);
                selectedLegId = leg.getId();
            }
        }
    }

    void updateAngleTexts() {
        // Does nothing unless the calibration dialog is open, since the text views belong to it.
        if (calibrationDialog != null && calibrationDialog.isShowing()) {
            // runOnUiThread runs the block at once on the UI thread and posts it from any other
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rightLegText.setText ("" + rightLegAngle);
                    rightFootText.setText("" + rightFootAngle);
                    leftLegText.setText  ("" + leftLegAngle);
                    leftFootText.setText ("" + leftFootAngle);
                }
            });
        }
    }

    /**
     * Trims the text and returns 0 for anything Integer.parseInt rejects. Example: " 95 " gives
     * 95, "9x" gives 0.
     */
    int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Builds, but does not show, a color dialog with six LED mode names; the index of each name is
     * the mode number passed back. A mode change sends the dialog's current color, and a color
     * change sends its current mode.
     */
    void showRgbMenu() {
        String[] rgbModeNames = {
                getString(R.string.string_off),
                getString(R.string.string_rgb),
                getString(R.string.string_following),
                getString(R.string.string_blink),
                getString(R.string.string_breathing),
                getString(R.string.string_rainbow)
        };

        colorDialog     = new ColorPickerDialog(context, rgbModeNames);
        colorDialog.setListener(new ColorPickerDialog.ColorSelectionListener() {

            @Override
            public void onModeChanged(int mode) {
                rgbMode = mode;
                robotController.setLedColor(rgbMode, colorDialog.getColor());
            }

            @Override
            public void onColorChanged(int color) {
                int mode = colorDialog.getMode();
                robotController.setLedColor(mode, color);
            }
        });
    }

    /**
     * Builds a new dialog each time and binds its views before creation. The show listener fills
     * the angle texts, because updateAngleTexts writes them only once the dialog is showing.
     * Calibration starts on the robot only if connected.
     */
    void showCalibrationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_bipedal_robot_calibration, null);
        builder.setView(view);
        bindCalibrationViews( view );

        calibrationDialog = builder.create();

        calibrationDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                updateAngleTexts();
            }
        });

        calibrationDialog.show();

        if (bleService.connectionState == BluetoothProfile.STATE_CONNECTED) {
            robotController.startCalibration();
        }
    }

    void showRgbDialog() {
        // A new picker is built on each call before it is shown.
        showRgbMenu();
        colorDialog.show();
    }

    void showSayHelloDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_bipedal_robot_say_hello, null);
        builder.setView(view);
        bindSayHelloViews(view);
        // builder.show creates and displays the dialog; it is not stored, unlike the calibration
        // dialog.
        builder.show();
    }
}
