/*
 * Runs the 4WD car control screen: it wires the buttons and joystick, connects to a car over
 * Bluetooth LE, and turns UI input into CarCommands messages. BleManager binds the service and
 * hands it to CarBleListener, which creates carCommands and starts a ControlLoop thread on each
 * GATT connect. That thread polls the joystick every 50 ms while connected, sends motor speeds
 * when the knob moves, and sends any LED or buzzer request left in the shared mMessage slot. Mode
 * switches send their mode directly from the UI thread, and voltage and distance readings from the
 * car are shown in text views.
 */
package com.belnelix.suhayl.belnelix.Arduino4WDCar;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;
import com.belnelix.suhayl.belnelix.Bluetooth.BleManager;
import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;
import com.belnelix.suhayl.belnelix.Stick.JoystickWithGravityView;
import app.led.ColorPickerDialog;
import app.util.MathUtils;
import app.util.ToastUtils;
import permission.PermissionHelper;
import dialog.DeviceDialog;
import config.DefaultConfigStore;
import ble.BaseBleProfile;

import java.text.DecimalFormat;

public class FourWdArduinoCar extends BaseActivity {
    public static final String CONFIG_FILE_NAME = "ARDUINO_4WD_CAR_CONFIG";
    private static final String LED_MODE_KEY = "LED_MODE";
    private String mCarName = "4WD";
    /**
     * Set when the service binds and cleared when it unbinds, so every reader, including the
     * ControlLoop thread, checks it for null first. It is static, so it is shared by all instances
     * of this activity.
     */
    public static BluetoothLeService mBluetoothLeService;
    private ImageButton mBtn_Connect;
    private ImageButton mBtn_Buzzer;
    private ImageButton btn_led_rgb;
    private JoystickWithGravityView mJoystickView;
    private ImageButton mBtn_GravitySwitch;
    private ImageButton mBtn_Obstacle_Avoidance_Mode_Switch;
    private ImageButton mBtn_LineTracking_Mode_Switch;

    private CarCommands carCommands;

    /*************************************************
     * Private Variables
     *************************************************/

    private TextView mText_ConnectStatus, mTextView_RobotVoltage, tv_Description, tv_Obstacle_Avoidance_Description, tv_LineTracking_Description;
    /**
     * This is a one-slot request. "C" means an LED update is pending and "D" means a buzzer
     * command is pending. ControlLoop sets "K" and then sends the request, so a request made
     * while it sends is kept for its next pass. A newer request overwrites one that was not yet
     * picked up, so only the latest is sent. Mode switches set "H", which the loop ignores;
     * ModeSwitchListener sends the mode itself.
     */
    private volatile String mMessage = "";
    /**
     * Length sent with the next "D" request: 2000 while the buzzer button is held and 0 once it is
     * released.
     */
    private volatile int mBuzzerTime = 0;
    private boolean mGravitySensorMode = false;
    /**
     * Colour and mode picked in the LED dialog; ControlLoop reads both when it handles a "C"
     * request, so it always sends the latest pair.
     */
    private int mLedColor = 0;
    private int mLedMode = 0;
    /**
     * Current car mode. It is the value passed to setCarMode, and ControlLoop sends drive commands
     * only while it is 0 or 1.
     */
    private int mSwitchTag = 0;
    BleManager bluetoothConnector;
    private BaseBleProfile config = new DefaultConfigStore();
    private DeviceDialog deviceDialog;
    private Context context = this;
    private Activity activity = this;
    /**
     * Index into the LED mode list; it defaults to 3, is restored in onCreate and is saved in
     * onDestroy.
     */
    private int savedLedMode = 3;

    /*************************************************
     * Private methods,Functions,Classes and Threads
     *************************************************/


    private void initDeviceDialog() {
        // A new dialog and new listeners are created on every showDeviceChooser call.
        deviceDialog = new DeviceDialog(this);

        deviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // However the dialog closes, the scan started by ConnectClickListener is stopped.
                bluetoothConnector.cancelScan();
            }
        });

        deviceDialog.setOnDeviceSelectedListener(new DeviceDialog.OnDeviceSelectedListener() {
            @Override
            public void onDeviceSelected(BluetoothDevice device) {
                bluetoothConnector.cancelScan();
                String address = device.getAddress();
                boolean success = mBluetoothLeService.connect(address);
                // If connect reports failure the dialog stays open for another choice, although
                // the scan has already been cancelled.
                if (success) {
                    mText_ConnectStatus.setText(R.string.connecting);
                    deviceDialog.getDialog().dismiss();
                }
            }
        });
    }

    private void bindViews() {
        mBtn_Connect = findViewById(R.id.imgBtn_Connect);
        mText_ConnectStatus = findViewById(R.id.text_ConnectStatus);
        mTextView_RobotVoltage = findViewById(R.id.textView_RobotVoltage);
        // The voltage shows "0 V" until the first "I" reading arrives.
        mTextView_RobotVoltage.setText("0 V");
        mBtn_Connect.setOnClickListener(new ConnectClickListener());

        mJoystickView = findViewById(R.id.sfv_HXRobotCrawlSurfaceView);

        mBtn_Buzzer = findViewById(R.id.imgBtn_Buzzer);
        mBtn_Buzzer.setOnTouchListener(new BuzzerTouchListener());

        mBtn_GravitySwitch = findViewById(R.id.imgBtn_GravitySwitch);
        mBtn_Obstacle_Avoidance_Mode_Switch = findViewById(R.id.imgBtn_Obstacle_Avoidance_Mode_Switch);
        mBtn_LineTracking_Mode_Switch = findViewById(R.id.imgBtn_LineTracking_Mode_Switch);

        // The three switches share one listener class that dispatches on the clicked view, because
        // switching modes must also reset the previous mode's UI.
        mBtn_GravitySwitch.setOnClickListener(new ModeSwitchListener());
        mBtn_Obstacle_Avoidance_Mode_Switch.setOnClickListener(new ModeSwitchListener());
        mBtn_LineTracking_Mode_Switch.setOnClickListener(new ModeSwitchListener());

        tv_Description = findViewById(R.id.textView_Switch_Description);
        tv_Obstacle_Avoidance_Description = findViewById(R.id.textView_Obstacle_Avoidance_Mode_Switch_Description);
        tv_LineTracking_Description = findViewById(R.id.textView_LineTracking_Mode_Switch_Description);

        btn_led_rgb = findViewById(R.id.imgBtn_LED_RGB);
        btn_led_rgb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLedColorDialog();
            }
        });
    }

    private void requestLedUpdate() {
        // This only flags the request. Several colour changes made within one 50 ms loop pass
        // produce a single message with the latest values, and nothing is sent until a ControlLoop
        // is running after a GATT connect.
        mMessage = "C";
    }

    /**
     * Method to set the connection status
     *
     * @param status true if connected
     */
    private void updateConnectionStatus(boolean status) {
        if (status) {
            mText_ConnectStatus.setText(R.string.Connected);
        } else {
            mText_ConnectStatus.setText(R.string.Unconnected);
        }
    }

    private void showDeviceChooser() {
        initDeviceDialog();
        deviceDialog.show();
    }

    private void showLedColorDialog() {
        String[] modes = new String[]{"Rainbow", "Following", "Blink", "RGB"};

        ColorPickerDialog picker = new ColorPickerDialog(this, modes);
        // Preselects the mode last chosen, restored from preferences.
        picker.setMode(savedLedMode);

        picker.setListener(new ColorPickerDialog.ColorSelectionListener() {
            @Override
            public void onModeChanged(int nMode) {
                mLedMode = nMode;
                // This is copied into savedLedMode so that onDestroy persists it.
                savedLedMode = nMode;
                requestLedUpdate();
            }

            @Override
            public void onColorChanged(int nColor) {
                mLedColor = nColor;
                requestLedUpdate();
            }
        });
        picker.show();
    }

    private void showDisconnectDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_list_title, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(view);
        builder.setMessage("Do you want to disconect?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The status label is not changed here. It changes only when CarBleListener
                // receives ACTION_GATT_DISCONNECTED.
                mBluetoothLeService.disconnect();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private class BuzzerTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
                v.setAlpha(0.2f);
                // Both press and release write "D", and ControlLoop reads mBuzzerTime only when it
                // sends. A tap that ends within one loop pass therefore sends only "D#0#".
                if (v == mBtn_Buzzer) {//Touch Buzzer
                    mMessage = "D";
                    mBuzzerTime = 2000;
                }
            } else if (event.getAction() == (MotionEvent.ACTION_UP)) {
                v.setAlpha(1.0f);
                if (v == mBtn_Buzzer) {// Release Button
                    mMessage = "D";
                    mBuzzerTime = 0;// Release Button,Buzzer Stop.
                }
            }
            // Returning false leaves the event unconsumed, so the view's normal touch handling
            // still runs.
            return false;
        }
    }

    /**
     * Turns off only the on-screen state of the previous mode. It neither sends anything nor
     * changes mSwitchTag, so callers set the new tag and send the mode. Mode 0 and unknown values
     * need no reset.
     */
    private void resetModeSwitch(int oldmode) {
        switch (oldmode) {
            case 1:
                mGravitySensorMode = false;
                tv_Description.setText(getString(R.string.TouchControl));
                mBtn_GravitySwitch.setImageResource(R.drawable.switch_off);
                mJoystickView.stopSensors();
                mJoystickView.setGravityControl(false);
                break;
            case 2:
                mBtn_Obstacle_Avoidance_Mode_Switch.setImageResource(R.drawable.switch_off);
                break;
            case 3:
                tv_LineTracking_Description.setText(getString(R.string.OFF));
                mBtn_LineTracking_Mode_Switch.setImageResource(R.drawable.switch_off);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_four_wd_arduino_car);

        getSupportActionBar().hide();

        bindViews();

        // Without permissions the activity finishes and bluetoothConnector stays null, which is
        // why onDestroy checks it. The preference read below still runs, because finish() returns
        // normally.
        if (PermissionHelper.checkPermissions(activity)) {
            bluetoothConnector = new BleManager(this, config);
            bluetoothConnector.start();
            bluetoothConnector.setListener(new CarBleListener());
        } else {
            ToastUtils.enqueue(activity, activity.getString(R.string.no_permission));
            activity.finish();
        }

        SharedPreferences settings = getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        savedLedMode = settings.getInt(LED_MODE_KEY, 3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SharedPreferences.Editor editor = getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(LED_MODE_KEY, savedLedMode);
        // commit writes synchronously, so the LED mode is stored before teardown continues.
        editor.commit();

        if (bluetoothConnector != null) {
            bluetoothConnector.stop();
        }
    }

    /**
     * Handler events on button click.
     */
    private class ConnectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks do nothing until the service has been bound.
            if (v == mBtn_Connect && mBluetoothLeService != null) {
                int connectionState = mBluetoothLeService.connectionState;
                // 0: disconnected, 1: connecting, otherwise connected
                if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (PermissionHelper.hasPermissions(context)) {
                        // The chooser appears only if the scan actually started.
                        if (bluetoothConnector.startScan())
                            showDeviceChooser();
                    } else
                        ToastUtils.enqueue(context, context.getString(R.string.no_permission));
                } else if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                    ToastUtils.showResource(FourWdArduinoCar.this, R.string.TipsForConnecting);
                } else {
                    // Any state other than disconnected or connecting, such as connected, offers
                    // to disconnect.
                    showDisconnectDialog();
                }
            }
        }
    }

    private class CarBleListener implements BleManager.BleServiceListener {
        @Override
        public void onServiceConnected(ComponentName componentName, BluetoothLeService service) {
            mBluetoothLeService = service;
            // A new CarCommands is bound to each service instance. Until the first binding it is
            // null, and ModeSwitchListener reaches it only after checking the service.
            carCommands = new CarCommands(mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            //Handles various events fired by the Service.
            //ACTION_GATT_CONNECTED: connected to a GATT server.
            //ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
            //ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
            //ACTION_DATA_AVAILABLE: received data from the device.

            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                updateConnectionStatus(true);
                //If the blue tooth connection is successful, it will start the Car Control thread.
                Thread mBackgroundThread = new Thread(new ControlLoop());
                // A loop thread is started for each connection, and it ends by itself once
                // connectionState stops being STATE_CONNECTED.
                mBackgroundThread.start();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                updateConnectionStatus(false);
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                mBluetoothLeService.readData(true);
            } else if (BluetoothLeService.ACTION_OTHER_BLE.equals(action)) {
                ToastUtils.showResource(FourWdArduinoCar.this, R.string.Non_4wd_Arduino_Car_BLE);
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                String arduinoMsgSrc = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                // Messages from the car look like "<code>#<value>#", so "I#7400#" splits into
                // ["I", "7400"]. Input with fewer than two parts is ignored, and an unparsable
                // value leaves 0, which is still displayed.
                String[] arduinoMsg = arduinoMsgSrc.split("#");
                if (arduinoMsg.length < 2) {
                    return;
                }
                int arduinoMsgValue = 0;
                try {
                    arduinoMsgValue = Integer.parseInt(arduinoMsg[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The code is matched with contains, and "I" is tested before "E".
                if (arduinoMsg[0].contains("I")) {
                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    // The value is divided by 1000 and shown with two decimals, so 7400 displays
                    // as "7.40V".
                    mTextView_RobotVoltage.setText(decimalFormat.format(arduinoMsgValue / 1000f) + "V");
                } else if (arduinoMsg[0].contains("E")) {
                    // For example, "E#35#" shows "35 cm".
                    tv_Obstacle_Avoidance_Description.setText(arduinoMsgValue + " cm");
                }
            }
        }
    }

    class ModeSwitchListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Modes: 0 default, 1 gravity, 2 obstacle avoidance, 3 line tracking
            if (v == mBtn_GravitySwitch) {
                // Gravity is turned off only when it is the active mode. Otherwise it is turned
                // on, after the previous mode's switch has been reset.
                if (mGravitySensorMode && mSwitchTag == 1) {
                    mSwitchTag = 0;
                    mMessage = "H";
                    mGravitySensorMode = false;
                    tv_Description.setText(getString(R.string.TouchControl));
                    mBtn_GravitySwitch.setImageResource(R.drawable.switch_off);
                    mJoystickView.stopSensors();
                    mJoystickView.setGravityControl(false);
                } else {
                    resetModeSwitch(mSwitchTag);
                    mSwitchTag = 1;
                    // Each branch writes "H" into mMessage, which replaces any LED or buzzer
                    // request that ControlLoop has not yet picked up.
                    mMessage = "H";
                    mGravitySensorMode = true;
                    tv_Description.setText(getString(R.string.GravityControl));
                    mBtn_GravitySwitch.setImageResource(R.drawable.switch_on);
                    mJoystickView.startSensors();
                    mJoystickView.setGravityControl(true);
                }
            } else if (v == mBtn_Obstacle_Avoidance_Mode_Switch) {
                // Pressing the active mode's switch again returns to mode 0. Pressing another
                // mode's switch first resets the old one.
                if (mSwitchTag != 2) {
                    resetModeSwitch(mSwitchTag);
                    mSwitchTag = 2;
                    mMessage = "H";
                    mBtn_Obstacle_Avoidance_Mode_Switch.setImageResource(R.drawable.switch_on);
                } else {
                    mSwitchTag = 0;
                    mMessage = "H";
                    mBtn_Obstacle_Avoidance_Mode_Switch.setImageResource(R.drawable.switch_off);
                }
            } else if (v == mBtn_LineTracking_Mode_Switch) {
                if (mSwitchTag != 3) {
                    resetModeSwitch(mSwitchTag);
                    mSwitchTag = 3;
                    mMessage = "H";
                    tv_LineTracking_Description.setText(getString(R.string.ON));
                    mBtn_LineTracking_Mode_Switch.setImageResource(R.drawable.switch_on);
                } else {
                    mSwitchTag = 0;
                    mMessage = "H";
                    tv_LineTracking_Description.setText(getString(R.string.OFF));
                    mBtn_LineTracking_Mode_Switch.setImageResource(R.drawable.switch_off);
                }
            }

            // The mode is sent at once and only while connected. A change made while disconnected
            // is kept locally and is not resent on a later connection.
            if (mBluetoothLeService != null && mBluetoothLeService.connectionState == BluetoothProfile.STATE_CONNECTED)
                carCommands.setCarMode(mSwitchTag);
        }
    }

    private class ControlLoop implements Runnable {

        @Override
        public void run() {
            int oldX, oldY;
            // Starting at 0,0 means a centred knob sends nothing on the first pass, and the first
            // movement sends a drive command.
            oldX = oldY = 0;

            int motorSpeed1, motorSpeed2, Angle_de;

            // Wait for views to be initialised
            do
                try {
                    // Polls every 100 ms until the joystick has been laid out, because its
                    // gradient bounds are needed for the mapping below. An interrupt is printed
                    // and polling continues.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            while (!mJoystickView.laidOut);
            // The service may have been unbound during the wait.
            if (mBluetoothLeService == null)
                return;

            while (mBluetoothLeService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                // Each axis is mapped from the joystick's gradient bounds onto -255..255.
                int x = MathUtils.mapRange((int) mJoystickView.knobX, (int) mJoystickView.gradientStartX,
                        (int) mJoystickView.gradientEndX, -255, 255);
                int y = MathUtils.mapRange((int) mJoystickView.knobY, (int) mJoystickView.gradientStartY,
                        (int) mJoystickView.gradientEndY, -255, 255);

                // Drive commands are sent only when the mapped position changes, so a still knob
                // sends no repeats.
                if (x != oldX || y != oldY) {

                    //*********************** Control 4WD Car main codes ********************#
                    //## joystick to motorSpeed values   ##
                    Angle_de = y < 0 ? -x : x;
                    motorSpeed1 = -y - Angle_de;
                    motorSpeed2 = -y + Angle_de;

                    // In modes 2 and 3 no drive command is sent, but oldX and oldY still update,
                    // so returning to mode 0 or 1 sends nothing until the knob moves again.
                    if ((mSwitchTag == 0) || (mSwitchTag == 1)) {
                        carCommands.drive(motorSpeed1, motorSpeed2);
                    }

                    oldX = x;
                    oldY = y;
                }

                switch (mMessage) {
                    case "C":
                        mMessage = "K";
                        carCommands.setLedColor(mLedMode, mLedColor);
                        break;

                    case "D":
                        mMessage = "K";
                        carCommands.buzz(mBuzzerTime);
                        break;
                }

                try {
                    // This 50 ms pause limits the loop to about 20 drive or request messages per
                    // second.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Permission results are passed straight to PermissionHelper.
        PermissionHelper.handleResult(context, requestCode, permissions, grantResults);
    }
}
