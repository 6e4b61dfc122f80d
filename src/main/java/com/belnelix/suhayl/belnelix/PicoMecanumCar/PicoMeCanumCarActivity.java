/*
 * Lets the user drive a mecanum car over a SocketClient connection and shows what the car reports
 * back. onCreate loads saved settings and then binds the views. The connect toggle builds a new
 * SocketClient and a fresh PicoCarCommandSender, and ClientCallback turns socket states into UI
 * states posted to the toggle. Joystick moves, mode switches, buzzer, face and LED dialogs all
 * send through the shared commandSender, while currentMode and previousMode tie the three mode
 * switches together. Incoming text is split into lines of "#"-separated fields that update the
 * voltage and sensor labels, and onDestroy disconnects and saves speed, port, LED mode and spin
 * mode.
 */
package com.belnelix.suhayl.belnelix.PicoMecanumCar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.led.ColorPickerDialog;
import app.ui.expression.FacePickerDialog;
import touch.TouchFilter;
import app.util.ImmersiveUtils;
import app.util.SocketClient;
import app.util.ToastUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;
import com.belnelix.suhayl.belnelix.Stick.JoystickWithGravityView;

public class PicoMeCanumCarActivity extends BaseActivity {

    /**
     * Fallback for spinMode when nothing has been saved under KEY_IS_SPIN_MODE.
     */
    private static final Boolean DEFAULT_SPIN_MODE = false;
    /**
     * The same array goes to both joysticks through setOutputRange, and its first element, -100,
     * also enters the power formula in JoystickListener.
     */
    private final int[] outputRange = new int[]{-100, 100, 100, -100};
    /**
     * Last angle and power seen from each stick; a change on either stick sends all four, so the
     * stick that did not move resends its previous values.
     */
    int leftAngle;
    int rightAngle;
    int leftPower;
    int rightPower;
    private BaseActivity activity = this;
    private Context context = this;
    private ImageButton viewSettingButton;
    private ImageButton rgbLedButton;
    private ImageButton facePickerButton;
    private ImageButton buzzerButton;
    private ColorPickerDialog ledModeDialog;
    private FacePickerDialog facePickerDialog;
    private JoystickWithGravityView leftJoystick;
    private JoystickWithGravityView rightJoystick;
    private TextView lineTrackingText;
    private TextView lightTracingText;
    private TextView sonarText;
    private TextView voltageText;
    private TextView connectStatusText;
    private Switch spinModeSwitch;
    private Switch lineTrackingSwitch;
    private Switch lightTracingSwitch;
    private Switch obstacleAvoidanceSwitch;
    private EditText ipEditText;
    private ToggleButton connectToggle;
    /**
     * Percent that scales joystick power; set by the speed dialog's seek bar and saved in
     * onDestroy. loadSettings replaces this initial 70 with the saved value or 50 before any
     * joystick listener exists, so 70 never reaches a command.
     */
    private int maxSpeed = 70;

    private int defaultPort = 4002;
    private String serverIp = "";
    /**
     * Read only when the connect toggle is checked, so a port typed in the speed dialog takes
     * effect on the next connection.
     */
    private int serverPort = defaultPort;
    private boolean spinMode = false;
    /**
     * currentMode holds the automatic mode picked by the switches (1 light tracing, 2 line
     * tracking, 3 obstacle avoidance, 0 none); previousMode is copied from it after each check so
     * an uncheck can tell whether it hit the active switch.
     */
    private int currentMode = 0;
    private int previousMode = 0;
    private PicoCarCommandSender commandSender;

    private SocketClient client;

    private String defaultLedMode = "2";
    /**
     * Index into the LED dialog's six labels; it is resent each time the LED dialog is built and
     * saved in onDestroy.
     */
    private int ledMode = 1;

    /**
     * Unchecks all three switches, then checks the one for mode; 0, 4 and any unknown value leave
     * all of them unchecked. State changes made here can run ModeSwitchListener, which is how a
     * drop to 0 from the joystick or a sonar report reaches the car as tracking mode 0.
     */
    private void updateModeSwitches(int mode) {
        lineTrackingSwitch.setChecked(false);
        lightTracingSwitch.setChecked(false);
        obstacleAvoidanceSwitch.setChecked(false);
        switch (mode) {
            case 1:
                lightTracingSwitch.setChecked(true);
                break;
            case 2:
                lineTrackingSwitch.setChecked(true);
                break;
            case 3:
                obstacleAvoidanceSwitch.setChecked(true);
                break;
            case 4:
                break;
            default:
                lineTrackingSwitch.setChecked(false);
                lightTracingSwitch.setChecked(false);
                obstacleAvoidanceSwitch.setChecked(false);
                break;
        }


    }

    /**
     * A new dialog is built on each open, and each face it reports goes straight to sendFace.
     */
    private void showFacePicker() {
        facePickerDialog = new FacePickerDialog(context);
        facePickerDialog.setOnModeChangedListener(new FacePickerDialog.OnModeChangedListener() {
            @Override
            public void onModeChanged(int mode) {
                commandSender.sendFace(mode);
            }
        });
        facePickerDialog.show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // TouchFilter result 2 consumes the event, 3 hands it to this activity's
        // onTouchEvent, and anything else takes the normal dispatch.
        switch (TouchFilter.filter(activity, ev)) {
            case 2:
                return true;
            case 3:
                return onTouchEvent(ev);
            default:
                return super.dispatchTouchEvent(ev);
        }

    }

    /**
     * Each key falls back to its own default when nothing has been saved yet. KEY_IP is written
     * only after a successful connection, in ClientCallback, not in onDestroy.
     */
    void loadSettings() {
        // load preferences
        SharedPreferences prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        serverIp = prefs.getString("KEY_IP", "192.168.1.100");
        maxSpeed = prefs.getInt("SPEED_RATE", 50);
        serverPort = prefs.getInt("SERVER_PORT", defaultPort);
        ledMode = prefs.getInt("KEY_LED_MODE", 1);
        spinMode = prefs.getBoolean("KEY_IS_SPIN_MODE", DEFAULT_SPIN_MODE);
    }

    /**
     * Must run after loadSettings, because it copies spinMode and serverIp into the spin switch
     * and the IP field. Each view gets its own listener instance, and the shared listener classes
     * tell views apart by id.
     */
    void bindViews() {
        ipEditText = findViewById(R.id.editText_ServerIP);
        connectToggle = findViewById(R.id.imageButton_Connect);
        connectToggle.setOnCheckedChangeListener(new ConnectListener());

        buzzerButton = findViewById(R.id.imgBtn_Buzzer);
        buzzerButton.setOnTouchListener(new BuzzerTouchListener());

        viewSettingButton = findViewById(R.id.imageButton_ViewSetting);
        viewSettingButton.setOnClickListener(new ButtonClickListener());
        facePickerButton = findViewById(R.id.imageButton_FacePicker);
        facePickerButton.setOnClickListener(new ButtonClickListener());
        rgbLedButton = findViewById(R.id.imageButton_RGBLED);
        rgbLedButton.setOnClickListener(new ButtonClickListener());


        leftJoystick = findViewById(R.id.joyStick1);
        leftJoystick.setOnChangeListener(new JoystickListener());
        leftJoystick.setOriginRadiusRate(0.2f);
        leftJoystick.setOutputRange(outputRange);
        rightJoystick = findViewById(R.id.joyStick2);
        rightJoystick.setOnChangeListener(new JoystickListener());
        rightJoystick.setOriginRadiusRate(0.2f);
        rightJoystick.setOutputRange(outputRange);

        spinModeSwitch = findViewById(R.id.switch_Spin_Mode);
        spinModeSwitch.setOnCheckedChangeListener(new SpinSwitchListener());
        obstacleAvoidanceSwitch = findViewById(R.id.switch_Obstacle_Avoidance_Mode);
        obstacleAvoidanceSwitch.setOnCheckedChangeListener(new ModeSwitchListener());
        lightTracingSwitch = findViewById(R.id.switch_LightTracing_Mode);
        lightTracingSwitch.setOnCheckedChangeListener(new ModeSwitchListener());
        lineTrackingSwitch = findViewById(R.id.switch_LineTracking_Mode);
        lineTrackingSwitch.setOnCheckedChangeListener(new ModeSwitchListener());

        sonarText = findViewById(R.id.textView_SonarValue);
        lightTracingText = findViewById(R.id.textView_LightTracingValue);
        lineTrackingText = findViewById(R.id.textView_LineTrackingValue);
        voltageText = findViewById(R.id.textView_RobotVoltage);
        connectStatusText = findViewById(R.id.textView_ConnectStatus);
        // The spin listener is already attached, so this call can run SpinSwitchListener, which
        // writes the same value back into spinMode.
        spinModeSwitch.setChecked(spinMode);
        ipEditText.setText(serverIp);
        // Wraps the client field as it stands before any connection; ConnectListener builds a new
        // sender on every connect so that it wraps the new client.
        commandSender = new PicoCarCommandSender(client);
    }

    // 0 = connected, 1 = connecting, 2 = disconnected, 4 = connection failed
    void updateConnectionState(int state) {
        // State 0 does not re-enable ipEditText, so the field stays disabled from state 1 while
        // connected; values other than 0, 1, 2 and 4 change nothing.
        switch (state) {
            case 0:
                connectToggle.setEnabled(true);
                connectToggle.setChecked(true);

                connectToggle.setBackgroundResource(R.drawable.connected_ico);
                connectStatusText.setText(getString(R.string.connected));
                ToastUtils.enqueue(context, getString(R.string.connecting_succeed));
                break;
            case 1:
                ipEditText.setEnabled(false);
                connectToggle.setEnabled(false);

                connectToggle.setBackgroundResource(R.drawable.connecting_ico);
                connectStatusText.setText(getString(R.string.connecting));
                ToastUtils.enqueue(context, getString(R.string.connecting));
                break;
            case 2:
                ipEditText.setEnabled(true);
                connectToggle.setEnabled(true);
                connectToggle.setChecked(false);

                connectToggle.setBackgroundResource(R.drawable.disconnected_ico);
                connectStatusText.setText(getString(R.string.disconnect));
                ToastUtils.enqueue(context, getString(R.string.disconnect));
                break;

            case 4:
                ipEditText.setEnabled(true);
                connectToggle.setEnabled(true);
                // The toggle is still checked from the connect attempt, so unchecking it runs
                // ConnectListener, which disconnects the client and applies state 2 first. The
                // lines below then overwrite the status text, so a failed attempt ends showing the
                // failure message after both toasts are queued.
                connectToggle.setChecked(false);

                connectToggle.setBackgroundResource(R.drawable.disconnected_ico);
                connectStatusText.setText(getString(R.string.failed));
                ToastUtils.enqueue(context, getString(R.string.connecting_failed));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_pico_mecanum_car);

        // Settings are loaded before bindViews, which reads spinMode and serverIp.
        loadSettings();

        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // client is set only by ConnectListener, so this skips disconnect when no connection was
        // ever started.
        if (client != null) {
            client.disconnect();
        }
        // store preferences
        SharedPreferences prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // Saves the settings loadSettings reads back, except the IP; commit writes them before
        // returning.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SPEED_RATE", maxSpeed);
        editor.putInt("SERVER_PORT", serverPort);
        editor.putInt("KEY_LED_MODE", ledMode);
        editor.putBoolean("KEY_IS_SPIN_MODE", spinMode);
        editor.commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, both when focus is gained and when it is lost.
        ImmersiveUtils.applyImmersive(activity);
    }

    void showLedModeDialog() {
        // Labels are indexed from 0, matching onColorChanged, where 0 is OFF and 5 is Rainbow.
        String[] ledModes = new String[]{
                "OFF",
                "RGB",
                "Following",
                "Blink",
                "Breathing",
                "Rainbow"
        };

        ledModeDialog = new ColorPickerDialog(context, ledModes);
        ledModeDialog.setMode(ledMode);
        // Sends the stored mode as soon as the dialog is built, before the user picks anything.
        commandSender.sendLedMode(ledMode);
        ledModeDialog.setListener(new ColorPickerDialog.ColorSelectionListener() {
            @Override
            public void onModeChanged(int mode) {
                ledMode = mode;
                commandSender.sendLedMode(mode);
            }

            @Override
            public void onColorChanged(int color) {
                // Reads the mode from the dialog rather than from ledMode, then forwards colors
                // only for modes 1 to 4, so picking a color under OFF or Rainbow sends nothing.
                int mode = ledModeDialog.getMode();
                // for rgb, change the color
                if (mode != 0 && mode != 5) { // not OFF or RAINBOW (5)
                    commandSender.sendRgbColor(255, color);
                }
            }
        });
    }

    /**
     * Changes apply live: each seek bar move overwrites maxSpeed at once, while the port field is
     * parsed only when the dialog is dismissed, however that happens.
     */
    void showSpeedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_seekbar, null);
        builder.setIcon(R.drawable.setting_ico);
        builder.setTitle("Maximum Speed");
        builder.setView(view);

        final TextView seekBarText = view.findViewById(R.id.textView_SeekBarText);
        final SeekBar seekBar = view.findViewById(R.id.seekBar_Setting);
        final LinearLayout groupPort = view.findViewById(R.id.linearLayout_group_port);
        final EditText editTextPort = view.findViewById(R.id.editText_IpPort);

        // set text
        editTextPort.setText("" + serverPort);
        groupPort.setVisibility(View.VISIBLE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBarText.setText(progress + "%");
                maxSpeed = progress;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Set after the listener is attached, so when the stored value differs from the bar's
        // starting progress, onProgressChanged also fills in the label.
        seekBar.setProgress(maxSpeed);

        // also make port changeable here
        // store port number
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // A valid number replaces serverPort, which ConnectListener reads on the next
                    // connect; an open connection keeps the port it was made with.
                    serverPort = Integer.parseInt(editTextPort.getText().toString());
                } catch (NumberFormatException e) {
                    // keep the previous port when the field is empty or invalid
                }
            }
        });

        builder.show();
    }

    void showLedMenu() {
        // showLedModeDialog builds the dialog and sends the stored mode; only then is it
        // displayed.
        showLedModeDialog();
        ledModeDialog.show();
    }

    void openSettings() {
        showSpeedDialog();
    }

    private class ConnectListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.imageButton_Connect) {
                // Each check builds a new client from the current IP text and serverPort, plus a
                // new sender around it. ClientCallback compares its client argument with this
                // field, so events from a client replaced here are ignored.
                if (isChecked) {
                    if (client != null) {
                        client = null;
                    }
                    serverIp = ipEditText.getText().toString();
                    Log.d("Pico4", "connect to : " + serverIp + ":" + serverPort);
                    client = new SocketClient(serverIp, serverPort);
                    client.setListener(new ClientCallback());
                    client.connect();
                    commandSender = new PicoCarCommandSender(client);
                    // Disables the IP field and the toggle until ClientCallback reports the
                    // outcome.
                    updateConnectionState(1);

                } else {
                    // Also reached when updateConnectionState unchecks the toggle after a failure
                    // or a disconnect reported by the socket.
                    client.disconnect();
                    updateConnectionState(2);
                }
            }
        }
    }

    private class BuzzerTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pressing sends 2000 and releasing sends 0 through sendBuzzer.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The button stays dimmed from press until release.
                v.setAlpha(0.2f);
                if (v == buzzerButton) {

                    commandSender.sendBuzzer(2000);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setAlpha(1f);
                if (v == buzzerButton) {

                    commandSender.sendBuzzer(0);
                }
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            return false;
        }
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageButton_FacePicker:

                    showFacePicker();
                    break;
                case R.id.imageButton_RGBLED:
                    showLedMenu();
                    break;
                case R.id.imageButton_ViewSetting:
                    openSettings();
                    break;
            }
        }
    }

    private class SpinSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the spin switch uses this listener. Its state is mirrored into spinMode, which
            // is read on every joystick change and saved in onDestroy.
            if (isChecked) {
                switch (buttonView.getId()) {
                    case R.id.switch_Spin_Mode:
                        spinMode = true;
                        break;
                }
            } else {
                switch (buttonView.getId()) {
                    case R.id.switch_Spin_Mode:
                        spinMode = false;
                        break;
                }
            }
        }
    }

    private class ModeSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Trace: with light tracing active (both modes 1), checking line tracking sets
            // currentMode to 2. updateModeSwitches unchecks light tracing, whose callback sees
            // previousMode 1, not 2, and returns. Then previousMode becomes 2 and mode 2 is sent
            // once.
            if (isChecked) {
                switch (buttonView.getId()) {
                    case R.id.switch_Obstacle_Avoidance_Mode:
                        currentMode = 3;
                        break;
                    case R.id.switch_LineTracking_Mode:
                        currentMode = 2;
                        break;
                    case R.id.switch_LightTracing_Mode:
                        currentMode = 1;
                        break;
                    default:
                        currentMode = 0;
                }
                updateModeSwitches(currentMode);
                Log.d("Pico4", "onCheckedChanged1: " + isChecked + " " + previousMode + " " + currentMode);
                previousMode = currentMode;
            } else {
                // Turning off the switch of the active mode drops to mode 0; any other uncheck
                // returns before sendTrackingMode.
                if (previousMode == currentMode) {
                    currentMode = 0;
                    Log.d("Pico4", "onCheckedChanged2: " + isChecked + " " + previousMode + " " + currentMode);
                } else {
                    return;
                }
            }
            // Reached after every check and after unchecking the switch of the active mode.
            commandSender.sendTrackingMode(currentMode);

        }
    }

    private class JoystickListener implements JoystickWithGravityView.JoystickChangeListener {
        @Override
        public void onChange(View view, int x, int y) {
            // calculate angle
            int angle = (int) (-Math.atan2(x, y) / Math.PI * 180.0);
            // determine which joystick is it
            int power = (int) Math.sqrt((x * x + y * y) / outputRange[0] * outputRange[0]) * maxSpeed / 100;
            // Both sticks share this listener type; the view id picks which pair is updated, and
            // any other id leaves both pairs unchanged but still sends.
            switch (view.getId()) {
                case R.id.joyStick1:
                    // angle, computed above as -atan2(x, y) in degrees and cast to int, is 0 for
                    // (0, 100) and -90 for (100, 0).
                    leftAngle = angle;
                    leftPower = power;
                    break;
                case R.id.joyStick2:
                    rightAngle = angle;
                    rightPower = power;
                    break;
            }

            // moving a joystick leaves any automatic mode
            if (currentMode != 0) {
                // Unchecking the active switch makes ModeSwitchListener set currentMode to 0 and
                // send tracking mode 0 before the wheel command below.
                updateModeSwitches(0);
            }

            // spinMode picks between sendWheelTargets and sendWheelSpeeds with the same four
            // values.
            if (spinMode) {
                commandSender.sendWheelTargets(
                        leftAngle,
                        leftPower,
                        rightAngle,
                        rightPower);
            } else {
                commandSender.sendWheelSpeeds(
                        leftAngle,
                        leftPower,
                        rightAngle,
                        rightPower);
            }
        }
    }


    private class ClientCallback implements SocketClient.Listener {

        @Override
        public void onStatusChanged(SocketClient client, int state) {
            // Ignores events from any client other than the one in the field, such as one replaced
            // by a later connect.
            if (client != PicoMeCanumCarActivity.this.client) {
                return;
            }

            switch (state) {
                // Client state 1 maps to UI state 0, 2 maps to 4, and 0 or 3 map to 2; anything
                // else is ignored. post runs each UI update on the toggle's UI thread.
                case 1:
                    // Reading starts only after a successful connection. The IP saved next is the
                    // text in the field that state 1 disabled, so it matches the address just
                    // used.
                    PicoMeCanumCarActivity.this.client.startReader();

                    SharedPreferences prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("KEY_IP", ipEditText.getText().toString());
                    editor.commit();
                    connectToggle.post(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectionState(0);
                        }
                    });
                    break;
                case 2:
                    connectToggle.post(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectionState(4);
                        }
                    });
                    break;
                case 0:
                case 3:
                    connectToggle.post(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectionState(2);
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDataReceived(SocketClient client, String message) {
            if (client != PicoMeCanumCarActivity.this.client) {
                return;
            }
            // Example: "P#7.4\nC#3#25" yields lines "P#7.4" and "C#3#25". A line made only of "#"
            // characters splits to an empty array and is skipped by the length check.
            String[] commands = message.split("\n");
            for (final String line : commands) {
                final String[] parts = line.split("#");
                if (parts.length < 1)
                    continue;
                String cmd = parts[0];
                switch (cmd) {
                    case "P":
                        //Battery status
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A bare "P" gives one field and shows the error string; "P#7.4"
                                // shows "7.4V".
                                if (parts.length < 2) {
                                    voltageText.setText(R.string.error);
                                } else {
                                    voltageText.setText(parts[1] + "V");
                                }
                            }
                        });
                        break;
                    case "A":
                        if (parts.length < 2) break;
                        switch (parts[1]) {
                            case "1":
                                // if obstacle avoidance is selected, then pop a message
                                if (currentMode == 3) {
                                    // Only while obstacle avoidance is active does "A#1" clear the
                                    // switches, which through ModeSwitchListener also sends mode
                                    // 0; otherwise it is ignored.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateModeSwitches(0);
                                            ToastUtils.enqueue(context, getString(R.string.sonar_unpluged));
                                        }
                                    });
                                }
                                break;
                            case "2":
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.enqueue(context, getString(R.string.matrix_unpluged));
                                    }
                                });
                                break;
                        }
                        break;
                    case "C":
                        //Accessories: Follow Line, Light Tracking, Sonar
                        if (parts.length < 2) break;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Sub-command 1 needs at least four fields, 2 needs a third field
                                // of three or more characters, and 3 needs a third field. For
                                // example "C#2#101" shows "1 | 0 | 1" and "C#3#25" shows "25cm".
                                switch (parts[1]) {
                                    case "1":
                                        if (parts.length > 3) {
                                            lightTracingText.setText(parts[2] + " | " + parts[3]);
                                        }
                                        break;
                                    case "2":
                                        if (parts.length > 2 && parts[2].length() > 2) {
                                            lineTrackingText.setText(parts[2].charAt(0) + " | " +
                                                    parts[2].charAt(1) + " | " +
                                                    parts[2].charAt(2));
                                        }
                                        break;
                                    case "3":
                                        if (parts.length > 2) {
                                            sonarText.setText(parts[2] + "cm");
                                        }
                                        break;
                                }
                            }
                        });
                        break;
                }
            }
        }
    }
}
