/*
 * Android screen that remote-controls a four-motor car over two TCP sockets: a command channel on
 * port 5000 and a camera stream on port 8000. Turning on the connect toggle creates the command
 * SocketClient, and ClientEventListener reacts to its status events. On success it starts the
 * reader, saves the IP and opens the camera socket, whose stream goes to cameraView. Incoming
 * "CMD_MODE#..." and "CMD_POWER#..." lines are parsed and shown on the UI thread. Joysticks,
 * buttons and mode switches send commands through carController, sharing activeMode/lastMode,
 * pan/tilt angles and speedPercent as fields.
 */
package com.belnelix.suhayl.belnelix.Pi4MWDCar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;
import com.belnelix.suhayl.belnelix.Stick.JoystickWithGravityView;
import com.belnelix.suhayl.belnelix.Widgets.SocketVideoView.SocketVideoView;
import app.util.MathUtils;
import app.util.MediaSaver;
import app.util.SocketClient;
import app.util.ToastUtils;
import app.led.ColorPickerDialog;
import settings.SettingsDialog;

import java.text.DecimalFormat;

public class Pi4MWDCarMainActivity extends BaseActivity {

    private final String logTag = "FWDPiCar::Activity";

    /**
     * Port of the camera stream socket; the command socket's port 5000 is written inline in
     * ConnectToggleListener.
     */
    private final int cameraPort = 8000;

    /**
     * Stays null until the connect toggle is first turned on; carController is rebuilt around each
     * new client so commands go to the current socket.
     */
    private SocketClient commandClient;
    private CarController carController;

    private EditText serverIpEdit;
    private ToggleButton connectToggle;
    private ImageView cameraImage;
    private ImageButton wifiSettingsButton, buzzerButton, rgbLedButton, takePhotoButton;
    private ImageButton pageUpButton, pageDownButton, pageLeftButton, pageRightButton, pageCenterButton;
    private JoystickWithGravityView joystick1, joystick2;
    private Switch spinModeSwitch, obstacleAvoidanceSwitch, lightTracingSwitch, lineTrackingSwitch;
    private TextView batteryVoltageView, frameRateView;
    private TextView sonarValueView, lightTracingValueView, lineTrackingValueView;
    private SocketVideoView cameraView;

    /**
     * Latest angle and speed of each stick, stored so that a change on either stick can resend
     * both sticks' values together.
     */
    int joystick1Angle, joystick1Speed;
    int joystick2Angle, joystick2Speed;
    /**
     * Mode codes follow updateModeSwitches: 0 none, 1 light tracing, 2 line tracking, 3 obstacle
     * avoidance. lastMode holds the mode most recently set by a user check, which lets
     * ModeSwitchListener tell a switch the user unchecked from one unchecked by
     * updateModeSwitches.
     */
    private int activeMode = 0, lastMode = 0;
    private boolean spinMode = false;

    /**
     * Given to both joysticks as their output range; its first element, -4095, is also used in
     * JoystickListener's speed formula.
     */
    private final int[] joystickOutputRange = new int[]{-4095, 4095, 4095, -4095};

    private String serverIp = "";

    /**
     * Camera servo angles in degrees, starting at the 90 center; each button press moves one by
     * angleStep and MoveTouchListener clamps it to 0..180.
     */
    private int panAngle = 90, tiltAngle = 90, angleStep = 5;

    /**
     * Percentage applied to every joystick speed; prepareSettingsDialog overwrites this default
     * with the seek bar's progress, which the panel limits to 30..100.
     */
    private int speedPercent = 70;

    private SocketClient cameraClient;
    private Context context = this;
    private ColorPickerDialog ledModeDialog;
    /**
     * Index into the mode names in showLedModeDialog; restored by loadPreferences and written back
     * in onDestroy.
     */
    private int ledMode = 0;

    /**
     * Builds a new picker each time, preselects the stored mode, and forwards each pick to the car
     * at once; a mode pick is also kept in ledMode so the dialog opens on it next time.
     */
    private void showLedModeDialog() {
        String[] modes = new String[] {"OFF","RGB","Following","Blink","Breathing","Rainbow"};
        ledModeDialog = new ColorPickerDialog(this, modes);
        ledModeDialog.setMode(ledMode);
        ledModeDialog.setListener(new ColorPickerDialog.ColorSelectionListener() {
            @Override
            public void onModeChanged(int mode) {
                ledMode = mode;
                carController.setLedMode(mode);
            }
            @Override
            public void onColorChanged(int color) {
                carController.setLedColor(255, color);
            }
        });
        ledModeDialog.show();
    }
    /**
     * All three switches are unchecked first and then only the target is checked. Unchecking fires
     * ModeSwitchListener with isChecked false, and its lastMode guard decides whether that becomes
     * a mode-0 command.
     */
    private void updateModeSwitches(int activeMode) {
        obstacleAvoidanceSwitch.setChecked(false);
        lightTracingSwitch.setChecked(false);
        lineTrackingSwitch.setChecked(false);

        Switch targetSwitch;

        switch (activeMode) {
            default:
            case 0:  // Inactive
                obstacleAvoidanceSwitch.setChecked(false);
                lightTracingSwitch.setChecked(false);
                lineTrackingSwitch.setChecked(false);
                return;
            case 1:  // Light Tracing
                targetSwitch = lightTracingSwitch;
                break;
            case 2:  // Line Tracking
                targetSwitch = lineTrackingSwitch;
                break;
            case 3: // Obstacle Avoidance
                targetSwitch = obstacleAvoidanceSwitch;
                break;
            // Mode 4 has no switch, so it leaves all three unchecked, the same as mode 0.
            case 4:
                return;
        }
        targetSwitch.setChecked(true);
    }

    /**
     * Socket callbacks may arrive off the UI thread, so view changes are posted with
     * runOnUiThread. Codes: 1 connecting, 0 connected, 2 disconnected, 4 failed; other values do
     * nothing.
     */
    void showConnectionState(int state)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state)
                {
                    case 1: // connecting
                        serverIpEdit.setEnabled(false);
                        connectToggle.setEnabled(false);
                        connectToggle.setBackgroundResource(R.drawable.connecting_ico);
                        ToastUtils.enqueue(context, getString(R.string.connecting));
                        break;
                    // serverIpEdit is not re-enabled here, so the IP cannot be edited while
                    // connected.
                    case 0: // connected
                        connectToggle.setEnabled(true);
                        connectToggle.setChecked(true);
                        connectToggle.setBackgroundResource(R.drawable.connected_ico);
                        ToastUtils.enqueue(context, getString(R.string.connecting_succeed));
                        break;
                    // If the toggle is still checked, setChecked(false) also runs
                    // ConnectToggleListener's unchecked branch, which calls disconnect on the
                    // command client.
                    case 2: // disconnected
                        serverIpEdit.setEnabled(true);
                        connectToggle.setEnabled(true);
                        connectToggle.setChecked(false);
                        connectToggle.setBackgroundResource(R.drawable.disconnected_ico);
                        ToastUtils.enqueue(context, getString(R.string.disconnect));
                        break;
                    case 4: // failed
                        serverIpEdit.setEnabled(true);
                        connectToggle.setEnabled(true);
                        connectToggle.setChecked(false);
                        connectToggle.setBackgroundResource(R.drawable.disconnected_ico);
                        ToastUtils.enqueue(context, getString(R.string.connecting_failed));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Only posts a toast for each camera state; code 3 means video was requested before the
     * command channel was connected.
     */
    void showCameraState(int state)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state)
                {
                    case 1: // connecting
                        ToastUtils.enqueue(context, getString(R.string.connecting));
                        break;
                    case 0: // connected
                        ToastUtils.enqueue(context, getString(R.string.connected));
                        break;
                    case 2: // disconnected
                        ToastUtils.enqueue(context, getString(R.string.disconnect));
                        break;
                    case 4: // failed
                        ToastUtils.enqueue(context, getString(R.string.connecting_failed));
                        break;
                    case 3: // no command connection
                        ToastUtils.enqueue(context, getString(R.string.please_connect_cmd_channel_first));
                        break;
                    default:
                        break;
                }
            }
        });
    }
    /** ---------------------------------------------------------------------------------------------
     * Settings Panel
     * --------------------------------------------------------------------------------------------*/
    boolean cameraMirrored = false;
    /**
     * Current camera display settings, updated by the settings panel's callbacks and applied to
     * cameraView at once.
     */
    int cameraRotation = 0;
    boolean cameraCenterCrop = false;

    SettingsDialog settingsPanel;
    AlertDialog settingsDialog;


    /**
     * Builds a fresh settings panel and wires its callbacks to the camera view and speedPercent.
     * Reading the seek bar's progress after setting its range keeps speedPercent equal to the
     * value the panel shows.
     */
    void prepareSettingsDialog() {

        settingsPanel = new SettingsDialog(context);

        // SeekBar.setMin exists only from API 26, so older devices use the panel's own
        // setMinSpeed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settingsPanel.getSpeedSeekBar().setMin(30);
        } else {
            settingsPanel.setMinSpeed(30);
        }
        // Set maximum speed to 100
        settingsPanel.getSpeedSeekBar().setMax(100);
        // Read the speed and set our speed value to match the displayed value with progress
        speedPercent = settingsPanel.getSpeedSeekBar().getProgress();

        settingsPanel.setListener(new SettingsDialog.SettingsListener() {
            @Override
            public void onSpeedChanged(int speed) {
                speedPercent = speed;
            }

            @Override
            public void onRotationChanged(int degrees) {
                cameraRotation = degrees;
                cameraView.setBmpRotation(cameraRotation);
            }

            @Override
            public void onMirrorChanged(boolean mirrored) {
                cameraMirrored = mirrored;
                cameraView.setScaleX(cameraMirrored ? -1 : 1);
            }

            @Override
            public void onCenterCropChanged(boolean enabled) {
                cameraCenterCrop = enabled;
                cameraView.setScaleType(enabled ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            }

        });
        // Build the Panel
        settingsPanel.create();
    }

    /**
     * prepareSettingsDialog runs on every call, rebuilding settingsPanel and re-reading
     * speedPercent. The AlertDialog returned by the first settingsPanel.show() is kept and shown
     * again on later calls.
     */
    void showSettingsDialog() {
        prepareSettingsDialog();
        if (settingsDialog != null){
            settingsDialog.show();
        }
        else
            settingsDialog = settingsPanel.show();
    }

    /** ---------------------------------------------------------------------------------------------
     * Lifecycle Management
     * --------------------------------------------------------------------------------------------*/
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // On each press, hide the soft keyboard if an EditText has focus and the touch lies
        // outside it; the press is then dispatched as usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            //获取当前获得焦点的View
            View v = getCurrentFocus();
            if (shouldHideKeyboard(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        // Reached only when no view in the window consumed the event.
        return onTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_4mwd_pi_car_main);

        // commandClient is still null here; ConnectToggleListener replaces this controller once a
        // socket exists.
        carController = new CarController(commandClient);

        // Views must be bound before loadPreferences, which writes the saved IP into serverIpEdit.
        bindViews();
        loadPreferences();

        prepareSettingsDialog();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the command socket and stops the video stream, then saves the LED mode with a
        // synchronous commit so loadPreferences can restore it on the next launch.
        if (commandClient != null)
            commandClient.disconnect();
        cameraView.stop();
        SharedPreferences settings = getSharedPreferences("PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("LED_MODE", ledMode);
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Opens or closes the camera stream and reports the new state through showCameraState.
     */
    void enableVideo(boolean enable) {
        Log.d(logTag, "enableVideo();");
        int targetState;
        // Refuses only when neither socket is connected. In that case a disable request also
        // returns after the toast without stopping cameraView.
        if (cameraClient == null || !cameraClient.isConnected()) //socket失活
        {
            if (commandClient == null || !commandClient.isConnected()) { // 未连接 先连接
                targetState = 3;
                showCameraState(targetState);
                return;
            }
        }
        Log.d(logTag, "enableVideo2();");
        // Each enable creates a new camera client; its connect result arrives in
        // ClientEventListener, which starts streaming on success.
        if (enable) {
            if (cameraClient != null)
                cameraClient = null;
            cameraClient = new SocketClient(serverIp, cameraPort);
            cameraClient.setListener(new ClientEventListener());
            cameraClient.connect();
            Log.d(logTag, "mTcpCamera.connect();");
            targetState = 1;
        } else {
            cameraView.stop();
            targetState = 2;
        }
        showCameraState(targetState);
    }

    /**
     * KEY_IP is written only after a successful command connection, so the built-in default
     * appears until the first one.
     */
    void loadPreferences()
    {
        SharedPreferences settings = getSharedPreferences("PREFS", MODE_PRIVATE);
        serverIp = settings.getString("KEY_IP", "192.168.1.11");
        serverIpEdit.setText(serverIp);
        ledMode = settings.getInt("LED_MODE", 0);
    }

    /**
     * Finds every control and attaches listeners. Each joystick and each button gets its own
     * listener instance, but all of them act on this activity's shared fields.
     */
    void bindViews()
    {
        serverIpEdit = findViewById(R.id.editText_ServerIP);
        connectToggle = findViewById(R.id.toggleButton_Connect);
        cameraImage = findViewById(R.id.imageView_Camera);

        wifiSettingsButton = findViewById(R.id.imageButton_WifiSettings);
        buzzerButton = findViewById(R.id.imageButton_Buzzer);
        rgbLedButton = findViewById(R.id.imageButton_RGBLED);
        takePhotoButton = findViewById(R.id.imageButton_TakePhoto);

        pageUpButton = findViewById(R.id.imageButton_PageUp);
        pageDownButton = findViewById(R.id.imageButton_PageDown);
        pageLeftButton = findViewById(R.id.imageButton_PageLeft);
        pageRightButton = findViewById(R.id.imageButton_PageRight);
        pageCenterButton = findViewById(R.id.imageButton_PageCenter);

        batteryVoltageView = findViewById(R.id.textView_LoadBatteryVoltage);
        frameRateView = findViewById(R.id.textView_FrameRate);

        // A stick near its center (0.2 of its radius) is presumably treated as neutral by the
        // view; both sticks share the same output range.
        joystick1 = findViewById(R.id.joyStick1);
        joystick1.setOnChangeListener(new JoystickListener());
        joystick1.setOriginRadiusRate(0.2f);
        joystick1.setOutputRange(joystickOutputRange);

        joystick2 = findViewById(R.id.joyStick2);
        joystick2.setOnChangeListener(new JoystickListener());
        joystick2.setOriginRadiusRate(0.2f);
        joystick2.setOutputRange(joystickOutputRange);

        spinModeSwitch = findViewById(R.id.switch_Spin_Mode);
        spinModeSwitch.setOnCheckedChangeListener(new SpinModeListener());

        obstacleAvoidanceSwitch = findViewById(R.id.switch_Obstacle_Avoidance_Mode);
        obstacleAvoidanceSwitch.setOnCheckedChangeListener(new ModeSwitchListener());

        lightTracingSwitch = findViewById(R.id.switch_LightTracing_Mode);
        lightTracingSwitch.setOnCheckedChangeListener(new ModeSwitchListener());

        lineTrackingSwitch = findViewById(R.id.switch_LineTracking_Mode);
        lineTrackingSwitch.setOnCheckedChangeListener(new ModeSwitchListener());

        sonarValueView = findViewById(R.id.textView_SonarValue);
        lightTracingValueView = findViewById(R.id.textView_LightTracingValue);
        lineTrackingValueView = findViewById(R.id.textView_LineTrackingValue);

        connectToggle.setOnCheckedChangeListener(new ConnectToggleListener());

        // The buzzer uses MoveTouchListener so it sounds while held: ACTION_DOWN turns it on and
        // ACTION_UP turns it off.
        buzzerButton.setOnTouchListener(new MoveTouchListener());

        wifiSettingsButton.setOnClickListener(new ButtonClickListener());

        rgbLedButton.setOnClickListener(new ButtonClickListener());

        takePhotoButton.setOnTouchListener(new PhotoTouchListener());

        pageUpButton.setOnTouchListener(new MoveTouchListener());
        pageDownButton.setOnTouchListener(new MoveTouchListener());
        pageLeftButton.setOnTouchListener(new MoveTouchListener());
        pageRightButton.setOnTouchListener(new MoveTouchListener());
        pageCenterButton.setOnTouchListener(new MoveTouchListener());

        // Looked up by the same id as cameraImage, so both fields refer to one view.
        cameraView = findViewById(R.id.imageView_Camera);
        cameraView.setOnFpsUpdatedListener(new SocketVideoView.OnFpsUpdatedListener()
        {
            @Override
            public void onStatusChanged(View v, int status)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showCameraState(2);
                    }
                });
            }

            @Override
            public void onFpsUpdated(View v, double fps)
            {
                // One decimal place, so 24.56 is shown as "24.6fps".
                DecimalFormat df = new DecimalFormat("0.0");
                frameRateView.setText(df.format(fps) + "fps");
            }
        });
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * window rectangle. For example, a 200x40 field at (100,50) keeps the keyboard for a touch at
     * (150,60) and hides it for one at (350,60).
     */
    public boolean shouldHideKeyboard(View v, MotionEvent event) {
        if ( v!=null && (v instanceof EditText)) {  //判断得到的焦点控件是否包含EditText
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Strict comparisons count a touch exactly on the border as outside.
            return !(event.getX() > left
                    && event.getX() < right
                    && event.getY() > top
                    && event.getY() < bottom);

        }
        return false;
    }
    /** ---------------------------------------------------------------------------------------------
     * Custom SocketClient listener implementation
     * --------------------------------------------------------------------------------------------*/
    private class ClientEventListener implements SocketClient.Listener
    {

        /**
         * Events are told apart by which client sent them. A client replaced by a newer one
         * matches neither field, so its late events are ignored.
         */
        @Override
        public void onStatusChanged(final SocketClient client, int event)
        {

            // Command channel: 0 disconnected, 1 connected, 2 connect failed, 3 lost, which also
            // shuts the video down.
            if (client == commandClient)
            {
                switch (event)
                {
                    case 0:
                        showConnectionState(2);
                        break;
                    // The reader starts first so replies are received, then the IP in the edit box
                    // is saved as the one that worked.
                    case 1:
                        commandClient.startReader();

                        SharedPreferences settings = getSharedPreferences("PREFS", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("KEY_IP", serverIpEdit.getText().toString());
                        editor.commit();

                        showConnectionState(0);
                        // The video socket is opened only once the command channel is up, because
                        // enableVideo refuses without it.
                        enableVideo(true);
                        break;
                    case 2:
                        showConnectionState(4);
                        break;
                    case 3:
                        enableVideo(false);
                        showConnectionState(2);
                        break;

                    default:
                        break;
                }
            }
            else if (client == cameraClient)
            {
                Log.d(logTag, "onAction: " + event);
                switch (event)
                {
                    // Camera channel: the stream is given the connected socket and started on
                    // success; any other listed event stops it, and a failed connect also shows a
                    // toast.
                    case 1:
                        Log.d(logTag, "mTcpCamera connect success ");
                        cameraView.setSocket(cameraClient.getSocket());
                        cameraView.startStreaming();
                        break;
                    case 2:
                        Log.d(logTag, "mTcpCamera connect failed ");
                        showCameraState(4);
                        cameraView.stop();
                        break;
                    case 0:
                    case 3:
                        Log.d(logTag, "mTcpCamera unknown failed ");
                        cameraView.stop();
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Parses newline-separated messages of '#'-separated fields. The parts array is final
         * because the posted Runnable reads it later on the UI thread.
         */
        @Override
        public void onDataReceived(SocketClient client, String command)
        {
            if (client != commandClient)
                return;
            Log.d(logTag, "cmd: " + command);
            String[] cmds = command.split("\n");
            for (String msg : cmds)
            {
                final String[] parts = msg.split("#");

                // split drops trailing empty strings, so a line of only '#' characters gives an
                // empty array and is skipped.
                if (parts.length < 1) continue;

                switch (parts[0])
                {
                    case "CMD_MODE":
                        if (parts.length < 2) break;
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                switch (parts[1])
                                {
                                    // "CMD_MODE#3#25" shows the sonar value as "25cm".
                                    case "3":
                                        if (parts.length > 2)
                                            sonarValueView.setText(parts[2] + "cm");
                                        break;

                                    // "CMD_MODE#1#512#480" shows "512 | 480".
                                    case "1":
                                        if (parts.length > 3)
                                            lightTracingValueView.setText(parts[2] + " | " + parts[3]);
                                        break;

                                    // The third field holds one character per line sensor:
                                    // "CMD_MODE#2#101" shows "1 | 0 | 1". Fields shorter than
                                    // three characters are ignored.
                                    case "2":
                                        if (parts.length > 2 && parts[2].length() > 2)
                                            lineTrackingValueView.setText(parts[2].charAt(0) + " | " + parts[2].charAt(1) + " | " + parts[2].charAt(2));
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
                        break;

                    // "CMD_POWER#7.4" shows "7.4V"; a bare "CMD_POWER" shows the error string.
                    case "CMD_POWER":

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (parts.length < 2)
                                    batteryVoltageView.setText(R.string.error);
                                else
                                    batteryVoltageView.setText(parts[1] + "V");
                            }
                        });
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /** ---------------------------------------------------------------------------------------------
     * Custom View OnXXXListener implementations
     * --------------------------------------------------------------------------------------------*/
    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v)
        {
            // The same listener class serves both buttons, so the pressed view picks the dialog to
            // open.
            if (v == rgbLedButton)
            {
                showLedModeDialog();
                return;
            }

            else if (v == wifiSettingsButton)
            {
                showSettingsDialog();
            }
        }
    }
    /**
     * Dims the button while pressed and saves a frame only on release, returning true so no click
     * event follows.
     */
    private class PhotoTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.1f) ;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setAlpha(1.0f);
                if (v.getId() == R.id.imageButton_TakePhoto) {
                    // The saved image is whatever bitmap cameraView is drawing at the moment of
                    // release.
                    Bitmap bitmap = ((BitmapDrawable)cameraView.getDrawable()).getBitmap();
                    if (MediaSaver.saveImage(context,bitmap)){
                        ToastUtils.showResource(context, R.string.TipsForSaveVideoCaptureSuccess);
                    }
                    else{
                        ToastUtils.showResource(context, R.string.TipsForSaveVideoCaptureFailed);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Sends commands on press and release, returning true to consume the gesture. Servo 0 is pan
     * and servo 1 is tilt.
     */
    private class MoveTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                v.setAlpha(0.1f);

                switch (v.getId())
                {
                    case R.id.imageButton_Buzzer:
                        carController.setBuzzer(1);
                        break;
                    case R.id.imageButton_PageUp:
                        // From 180, a press gives 185, which the clamp brings back to 180, so the
                        // servo is sent 180 again.
                        tiltAngle += angleStep;
                        tiltAngle = MathUtils.clamp(tiltAngle, 0, 180);
                        carController.setServo(1, tiltAngle);
                        break;
                    case R.id.imageButton_PageDown:
                        tiltAngle -= angleStep;
                        tiltAngle = MathUtils.clamp(tiltAngle, 0, 180);
                        carController.setServo(1, tiltAngle);
                        break;
                    case R.id.imageButton_PageLeft:
                        panAngle -= angleStep;
                        panAngle = MathUtils.clamp(panAngle, 0, 180);
                        carController.setServo(0, panAngle);
                        break;
                    case R.id.imageButton_PageRight:
                        panAngle += angleStep;
                        panAngle = MathUtils.clamp(panAngle, 0, 180);
                        carController.setServo(0, panAngle);
                        break;
                    // Resets both stored angles as well as the servos, so later steps start again
                    // from 90.
                    case R.id.imageButton_PageCenter:
                        panAngle = tiltAngle = 90;
                        carController.setServo(0, panAngle);
                        carController.setServo(1, tiltAngle);
                        break;
                    default:
                        break;
                }
            }

            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                v.setAlpha(1f);

                switch (v.getId())
                {
                    // Only the buzzer has a release action; the servo buttons move one step per
                    // press.
                    case R.id.imageButton_Buzzer:
                        carController.setBuzzer(0);
                        break;

                    default:
                        break;
                }
            }

            return true;
        }
    }

    /**
     * On each check a new client is created; the old reference is dropped without a disconnect
     * call. The connect result arrives in ClientEventListener.
     */
    private class ConnectToggleListener implements ToggleButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {

            if (buttonView.getId() != R.id.toggleButton_Connect)
                return;

            if (isChecked)
            {

                if (commandClient != null)
                    commandClient = null;

                showConnectionState(1);
                serverIp = serverIpEdit.getText().toString();
                // The IP is taken from the edit box at this moment and is also used later by
                // enableVideo for the camera socket.
                commandClient = new SocketClient(serverIp, 5000);
                commandClient.setListener(new ClientEventListener());
                commandClient.connect();

                // Rebuilt so commands go through the socket just created.
                carController = new CarController(commandClient);
            }
            else
            {
                // Shows the disconnected state at once instead of waiting for the socket's status
                // event.
                showConnectionState(2);
                commandClient.disconnect();
            }
        }
    }

    /**
     * Checking a switch makes its mode active and unchecks the others. Unchecking sends mode 0
     * only when it is the user turning off the active switch.
     */
    private class ModeSwitchListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {

                switch (buttonView.getId())
                {
                    default:
                        activeMode= 0;
                        break;
                    case R.id.switch_Obstacle_Avoidance_Mode:
                        activeMode= 3;
                        break;

                    case R.id.switch_LightTracing_Mode:
                        activeMode= 1;
                        break;

                    case R.id.switch_LineTracking_Mode:
                        activeMode= 2;
                        break;
                }

                // The listener runs again for each switch this unchecks, while lastMode still
                // holds the old mode. Those callbacks see lastMode != activeMode and return, so no
                // mode-0 command slips out during the change.
                updateModeSwitches(activeMode);

                Log.d(logTag, "onCheckedChanged1: " + isChecked + " " + lastMode + " " + activeMode);
                // From here on, an uncheck of this switch is treated as the user turning the mode
                // off.
                lastMode = activeMode;

            }
            else
            {
                // Switching from light tracing to obstacle avoidance sets activeMode to 3 while
                // lastMode is still 1, so the uncheck of the light switch returns here.
                if (lastMode != activeMode)
                {
                    return;
                }
                activeMode = 0;

                Log.d(logTag, "onCheckedChanged2: " + isChecked + " " + lastMode + " " + activeMode);
            }

            // Sent for a check and for a user uncheck; only early-returned unchecks skip it.
            carController.setMode(activeMode);
        }
    }

    /**
     * Only sets spinMode, which JoystickListener reads to choose between rotateCar and
     * setMecanumMotor.
     */
    private class SpinModeListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {

            if (isChecked)
            {
                switch (buttonView.getId())
                {
                    case R.id.switch_Spin_Mode:
                        spinMode = true;
                        break;

                    default:
                        break;
                }
            }
            else
            {
                switch (buttonView.getId())
                {
                    case R.id.switch_Spin_Mode:
                        spinMode = false;
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private class JoystickListener implements JoystickWithGravityView.JoystickChangeListener
    {

        /**
         * The angle is in degrees from -atan2(x, y): 0 for a stick straight along +y, -90 along +x
         * and 90 along -x. For speed, the sum of squares is divided by -4095 and multiplied back
         * in integer arithmetic, which truncates it to a multiple of 4095. For x=3000, y=4000 the
         * sum 25,000,000 becomes 24,999,975, whose square root gives 4999.
         */
        @Override
        public void onChange(View v, int x, int y)
        {
            // Radians to degrees
            int angle = (int) (-Math.atan2(x, y) / Math.PI * 180);
            // power to speed
            int speed = (int)Math.sqrt((x * x + y * y) / joystickOutputRange[0] * joystickOutputRange[0]);

            // With speedPercent 70, a speed of 4999 becomes 3499.
            speed = speed * speedPercent / 100;

            switch (v.getId())
            {
                case R.id.joyStick1:
                    joystick1Angle = angle;
                    joystick1Speed = speed;
                    Log.d(logTag, "onChanged: joyStick1: " + joystick1Angle + " " + joystick1Speed);
                    break;
                case R.id.joyStick2:
                    joystick2Angle = angle;
                    joystick2Speed = speed;
                    Log.d(logTag, "onChanged: joyStick2: " + joystick2Angle + " " + joystick2Speed);
                    break;
            }

            // Touching a stick leaves any automatic mode. updateModeSwitches(0) unchecks the
            // active switch, and ModeSwitchListener then sends mode 0.
            if (activeMode != 0)
            {
                updateModeSwitches(0);
            }

            // Both sticks' stored values are sent on every change, so the stick that did not move
            // repeats its last angle and speed.
            if (spinMode)
                carController.rotateCar(joystick1Angle, joystick1Speed, joystick2Angle, joystick2Speed);
            else
                carController.setMecanumMotor(joystick1Angle, joystick1Speed, joystick2Angle, joystick2Speed);
        }
    }
}
