/*
 * Drives a four-wheel car over a socket from an Android screen. A joystick, three mode switches, a
 * buzzer button, a face picker and an LED dialog turn user input into Pico4wdCommandSender calls.
 * ClientEventListener turns connection status changes and incoming "#"-separated lines into UI
 * updates, posting them to the UI thread. Turning the connect toggle on builds a new SocketClient
 * and a new sender. A successful status then starts the reader and saves the IP. trackingMode and
 * lastTrackingMode are shared by the joystick, the switches and incoming alerts. speedRate,
 * serverPort and ledMode are loaded from preferences in onCreate and written back in onDestroy.
 */
package com.belnelix.suhayl.belnelix.Pico4WDCar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import app.util.MathUtils;
import app.util.SocketClient;
import app.util.ToastUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;
import com.belnelix.suhayl.belnelix.Stick.JoystickWithGravityView;

import touch.TouchFilter;

public class Pico4wdCarActivity extends BaseActivity {
    private Context context;
    private BaseActivity baseActivity;
    private Switch obstacleSwitch;
    private Switch lightTracingSwitch;
    private Switch lineTrackingSwitch;
    private TextView sonarText;
    private TextView lightTracingText;
    private TextView lineTrackingText;
    private TextView voltageText;
    /**
     * Passed unchanged to the joystick's setOutputRange in bindViews.
     */
    private final int[] outputRange = new int[]{-100,100,100,-100};
    /**
     * Percentage set by the seek bar in the settings dialog; the joystick scales motor values by
     * it and it is saved under SPEED_RATE.
     */
    private int speedRate = 50;
    private ImageButton settingsButton;
    private ImageButton facePickerButton;
    private ImageButton rgbLedButton;
    private int defaultPort = 4002;
    private String ipAddress = "";
    /**
     * Read when the connect toggle creates a client, so a port changed in settings applies only to
     * the next connection.
     */
    private int serverPort = defaultPort;
    private SocketClient client;
    private EditText ipEditText;
    private ToggleButton connectToggle;
    private JoystickWithGravityView joystick;
    /**
     * Replaced on every connect; before the first connect it wraps a null client, so its commands
     * are dropped.
     */
    private Pico4wdCommandSender carSender;
    private ImageButton buzzerButton;
    private FacePickerDialog facePickerDialog;
    private TextView connectStatusText;
    /**
     * 0 means no automatic mode, 1 light tracing, 2 line tracking and 3 obstacle avoidance, as set
     * in ModeSwitchListener.
     */
    private int trackingMode = 0;
    /**
     * Mode of the switch most recently turned on; an uncheck event compares it with trackingMode
     * to tell whether the active switch was turned off.
     */
    private int lastTrackingMode = 0;
    private ColorPickerDialog ledDialog;
    private String defaultSetting = "2";
    /**
     * Index into the mode list of setupLedDialog, saved under KEY_LED_MODE.
     */
    private int ledMode = 1;


    /***************************************************************************************
     * Constructors
     **************************************************************************************/
    public Pico4wdCarActivity() {
        // The activity keeps itself as both a Context and a BaseActivity, for dialogs, toasts and
        // TouchFilter.
        this.baseActivity = this;
        this.context = this;
    }
    /***************************************************************************************
     * Callback methods for event listeners interface
     **************************************************************************************/
    private class JoystickListener implements JoystickWithGravityView.JoystickChangeListener {
        @Override
        public void onChange(View view, int x, int y) {
            // When y is negative, x is negated, so the x term of the left/right mix below changes
            // sign while the stick is pulled back.
            if (y < 0) {
                x = -x;
            }
            // speedRate is a percentage; 50 gives speedScale = 0.5.
            double speedScale = speedRate * 1. / 100;
            int leftSpeed, rightSpeed;


            // Any stick movement leaves automatic mode. Unchecking the active switch fires
            // ModeSwitchListener, which sends tracking mode 0. The != 0 test keeps this from
            // repeating on later stick events.
            if (trackingMode != 0){
                setModeSwitches(0);
            }

            // Example: x=20, y=80, speedScale=0.5 gives left 50 and right 30. The clamp only acts on
            // inputs beyond ±4095.
            leftSpeed = (int) MathUtils.clamp((x + y) * speedScale, -4095.0*speedScale, 4095.0*speedScale);
            rightSpeed = (int) MathUtils.clamp((-x + y) * speedScale, -4095.0*speedScale, 4095.0*speedScale);
            // Sent on every change event; send drops it while there is no live connection.
            carSender.setMotor(leftSpeed, rightSpeed);
        }
    }
    private class ButtonTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While pressed, a button is dimmed to 20% opacity.
            float alpha = 0.2f;
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                v.setAlpha(alpha);

                if(v==buzzerButton){
                    // The buzzer sounds with value 2000 while the button is held, and value 0 is
                    // sent on release.
                    carSender.setBuzzer(2000);
                }
            }else if(event.getAction() == MotionEvent.ACTION_UP){
                v.setAlpha(1);

                if(v==buzzerButton){
                    carSender.setBuzzer(0);
                }
            }

            // Returning false leaves the event to the view's own touch handling as well.
            return false;
        }
    }
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v)
        {
            // One listener class is attached to all three buttons in bindViews, so the view id
            // selects the action.
            switch (v.getId())
            {
                case R.id.imageButton_ViewSetting:
                    openSettings();
                    break;
                case R.id.imageButton_RGBLED:
                    showLedDialog();
                    break;
                case R.id.imageButton_FacePicker:
                    showFacePickerDialog();
                    break;
            }
        }
    }
    private class ModeSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking a switch makes its mode the only active one and sends it.
            if (isChecked){
                switch (buttonView.getId())
                {
                    case R.id.switch_Obstacle_Avoidance_Mode:
                        trackingMode = 3;
                        break;
                    case R.id.switch_LightTracing_Mode:
                        trackingMode = 1;
                        break;
                    case R.id.switch_LineTracking_Mode:
                        trackingMode = 2;
                        break;
                    default:
                        trackingMode = 0;
                        break;
                }
                // The other switches are unchecked before lastTrackingMode is updated, so their
                // callbacks see a mismatch and return without sending. Example: going from line
                // tracking (2) to light tracing (1), trackingMode becomes 1 while lastTrackingMode
                // is still 2. The line switch's uncheck callback therefore returns, and only
                // "C#1#" goes out.
                setModeSwitches(trackingMode);
                lastTrackingMode = trackingMode;
            }else if (lastTrackingMode == trackingMode){
                trackingMode = 0;
            }else {
                return;
            }

            carSender.setTrackingMode(trackingMode);
        }
    }
    private class ConnectToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            if(id == R.id.imageButton_Connect){
                if(isChecked){
                    // Dropping the old reference makes ClientEventListener ignore any later
                    // callbacks from the old client.
                    if(client != null) {
                        client = null;
                    }
                    ipAddress = ipEditText.getText().toString();
                    client = new SocketClient(ipAddress,serverPort);
                    // The listener is attached before connect, so status changes from this
                    // connection reach it.
                    client.setListener(new ClientEventListener());
                    client.connect();
                    // A new sender is built because each sender keeps the client it was
                    // constructed with.
                    carSender = new Pico4wdCommandSender(client);
                    // Disables the toggle and the IP field until a status callback changes the
                    // state.
                    updateConnectionState(1);
                }else{
                    // Turning the toggle off closes the current client and shows the disconnected
                    // state.
                    client.disconnect();
                    updateConnectionState(2);
                }
            }
        }
    }
    private class ClientEventListener implements SocketClient.Listener {
        @Override
        public void onStatusChanged(SocketClient sender, int state) {
            // Callbacks from a client that a newer connect has replaced are ignored.
            if(sender != client){
                return;
            }
            switch (state){
                case 1:
                    // Status 1 starts reading and records the IP. Statuses 0 and 3 show
                    // disconnected, and status 2 shows failed.
                    client.startReader();
                    SharedPreferences prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // The IP is stored only after this status, so loadPreferences prefills the
                    // last address that reached status 1.
                    prefsEditor.putString("KEY_IP", ipEditText.getText().toString());
                    prefsEditor.commit();
                    // View changes are posted through the toggle so they run on the UI thread.
                    connectToggle.post(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectionState(0);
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
                case 2:
                    connectToggle.post(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectionState(4);
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDataReceived(SocketClient sender, String message) {
            if(sender != client){
                return;
            }
            // One message may carry several lines. Each line is split on "#", and the first field
            // picks the handler.
            String[] commands = message.split("\n");
            for(String command: commands){
                final String[] fields = command.split("#");
                // A line made only of separators, e.g. "#", splits into an empty array and is
                // skipped.
                if(fields.length < 1){
                    continue;
                }
                switch (fields[0]){
                    // Example: "P#7.4" shows "7.4V"; a bare "P" shows the error string.
                    case "P":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (fields.length < 2) {
                                    voltageText.setText(R.string.error);
                                } else {
                                    voltageText.setText(fields[1] + "V");
                                }
                            }
                        });
                        break;
                    // fields[1] selects the sensor. "C#1#a#b" shows "a | b", "C#2#101" shows "1 |
                    // 0 | 1" and "C#3#25" shows "25cm". Lines with too few fields leave the text
                    // unchanged.
                    case "C":
                        if (fields.length < 2) break;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switch (fields[1]){
                                    case "1":
                                        // Light tracing values
                                        if(fields.length>3){
                                            lightTracingText.setText(fields[2]+" | "+fields[3]);
                                        }
                                        break;
                                    case "2":
                                        // Line tracking sensors
                                        if(fields.length>2 && fields[2].length()>2){
                                            lineTrackingText.setText(fields[2].charAt(0)+" | "+fields[2].charAt(1)+" | "+fields[2].charAt(2));
                                        }
                                    break;
                                    case "3":
                                        // Ultrasonic distance
                                        if(fields.length>2){
                                            sonarText.setText(fields[2]+"cm");
                                        }
                                        break;
                                }
                            }
                        });
                    break;
                    case "A":
                        // Alerts: "1" only matters while obstacle avoidance is on. It clears the
                        // switches, which sends mode 0 through ModeSwitchListener, and shows a
                        // toast. "2" only shows a toast.
                        if (fields.length < 2) break;
                        switch (fields[1]){
                            case "1":
                                if (trackingMode == 3){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setModeSwitches(0);
                                            ToastUtils.enqueue(context,getString(R.string.sonar_unpluged));
                                        }
                                    });
                                }
                            break;
                            case "2":
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.enqueue(context,getString(R.string.matrix_unpluged));
                                    }
                                });
                            default:
                                break;
                        }
                        break;
                }
            }
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The result from TouchFilter decides routing: 2 consumes the event, 3 sends it to
        // onTouchEvent, and anything else dispatches normally.
        switch (TouchFilter.filter(baseActivity, ev)) {
            case 2:
                return true;
            case 3:
                return onTouchEvent(ev);
            default:
                return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Leaves at most one switch checked. Each switch whose state actually changes fires
     * ModeSwitchListener.
     */
    private void setModeSwitches(int mode){
        switch (mode)
        {
            case 3://Obstacle Avoidance
                obstacleSwitch.setChecked(true);
                lightTracingSwitch.setChecked(false);
                lineTrackingSwitch.setChecked(false);
                break;
            case 1://Light Tracing
                obstacleSwitch.setChecked(false);
                lightTracingSwitch.setChecked(true);
                lineTrackingSwitch.setChecked(false);
                break;
            case 2://Line Tracking Mode
                obstacleSwitch.setChecked(false);
                lightTracingSwitch.setChecked(false);
                lineTrackingSwitch.setChecked(true);
                break;
            default:
                obstacleSwitch.setChecked(false);
                lightTracingSwitch.setChecked(false);
                lineTrackingSwitch.setChecked(false);
                break;
        }
    }
    private void showFacePickerDialog()
    {
        // A new dialog is built on each open. The chosen index is sent as a tone command, e.g.
        // index 4 gives "T#4\n".
        facePickerDialog = new FacePickerDialog(context);
        facePickerDialog.setOnModeChangedListener(new FacePickerDialog.OnModeChangedListener() {
            @Override
            public void onModeChanged(int index) {
                carSender.setTone(index);
            }
        });
        facePickerDialog.show();

    }

    void loadPreferences()
    {
        // Each key falls back to its default when absent. KEY_IP is written by onStatusChanged,
        // the others by onDestroy.
        SharedPreferences prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        ipAddress = prefs.getString("KEY_IP", "192.168.1.100");
        speedRate = prefs.getInt("SPEED_RATE", 50);
        serverPort = prefs.getInt("SERVER_PORT", defaultPort);
        ledMode = prefs.getInt("KEY_LED_MODE",1);
    }

    /**
     * Must run after setContentView, since every view is looked up in that layout.
     */
    void bindViews() {

        ipEditText = findViewById(R.id.editText_ServerIP);
        connectToggle = findViewById(R.id.imageButton_Connect);
        connectToggle.setOnCheckedChangeListener(new ConnectToggleListener());

        buzzerButton = findViewById(R.id.imgBtn_Buzzer);
        buzzerButton.setOnTouchListener(new ButtonTouchListener());
        settingsButton = findViewById(R.id.imageButton_ViewSetting);
        settingsButton.setOnClickListener(new ButtonClickListener());

        facePickerButton = findViewById(R.id.imageButton_FacePicker);
        facePickerButton.setOnClickListener(new ButtonClickListener());
        rgbLedButton = findViewById(R.id.imageButton_RGBLED);
        rgbLedButton.setOnClickListener(new ButtonClickListener());

        joystick = findViewById(R.id.joyStick1);
        joystick.setOnChangeListener(new JoystickListener());
        joystick.setOriginRadiusRate(0.2f);
        joystick.setOutputRange(outputRange);

        obstacleSwitch = findViewById(R.id.switch_Obstacle_Avoidance_Mode);
        // Each switch gets its own listener instance, but all of them read and write the same
        // activity fields.
        obstacleSwitch.setOnCheckedChangeListener(new ModeSwitchListener());
        lightTracingSwitch = findViewById(R.id.switch_LightTracing_Mode);
        lightTracingSwitch.setOnCheckedChangeListener(new ModeSwitchListener());
        lineTrackingSwitch = findViewById(R.id.switch_LineTracking_Mode);
        lineTrackingSwitch.setOnCheckedChangeListener(new ModeSwitchListener());

        sonarText = findViewById(R.id.textView_SonarValue);
        lightTracingText = findViewById(R.id.textView_LightTracingValue);
        lineTrackingText = findViewById(R.id.textView_LineTrackingValue);
        voltageText = findViewById(R.id.textView_RobotVoltage);
        connectStatusText = findViewById(R.id.textView_ConnectStatus);
    }

    /**
     * Handles 0 connected, 1 connecting, 2 disconnected and 4 failed; any other value returns
     * before the toast. Each handled state ends with exactly one toast.
     */
    void updateConnectionState(int state)
    {
        int toastMessage;
        switch (state){
            case 0://CONNECTED
                connectToggle.setEnabled(true);
                // While connected, ipEditText stays disabled from the connecting state, so the
                // address cannot change mid-connection.
                connectToggle.setChecked(true);
                connectToggle.setBackgroundResource(R.drawable.connected_ico);
                connectStatusText.setText(getString(R.string.connected));
                toastMessage = R.string.connecting_succeed;
                break;
            case 1://CONNECTING
                ipEditText.setEnabled(false);
                connectToggle.setEnabled(false);
                connectToggle.setBackgroundResource(R.drawable.connecting_ico);
                connectStatusText.setText(getString(R.string.connecting));
                toastMessage = R.string.connecting;
                break;
            case 2://DISCONNECT
                ipEditText.setEnabled(true);
                connectToggle.setEnabled(true);
                // If the toggle is checked, this change fires ConnectToggleListener, which calls
                // disconnect and then updateConnectionState(2).
                connectToggle.setChecked(false);
                connectToggle.setBackgroundResource(R.drawable.disconnected_ico);
                connectStatusText.setText(getString(R.string.disconnect));
                toastMessage = R.string.disconnect;
                break;
            case 4://FAILED
                ipEditText.setEnabled(true);
                connectToggle.setEnabled(true);
                connectToggle.setChecked(false);
                connectToggle.setBackgroundResource(R.drawable.disconnected_ico);
                connectStatusText.setText(getString(R.string.failed));
                toastMessage = R.string.connecting_failed;
                break;
            default:
                return;
        }

        ToastUtils.enqueue(context,getString(toastMessage));
    }
    /**
     * Rebuilt on every open. The saved ledMode is sent to the car at once, so the car and the
     * dialog start in the same mode.
     */
    void setupLedDialog(){
        final String[] LedModeList = new String[]{
                "OFF",
                "RGB",
                "Following",
                "Blink",
                "Breathing",
                "Rainbow"
        };
        ledDialog = new ColorPickerDialog(context,LedModeList);
        ledDialog.setMode(this.ledMode);
        carSender.setDisplayMode(this.ledMode);
        ledDialog.setListener(new ColorPickerDialog.ColorSelectionListener() {
            @Override
            public void onModeChanged(int index) {
                // The mode is kept in ledMode so onDestroy can save it.
                ledMode = index;
                carSender.setDisplayMode(index);
            }

            @Override
            public void onColorChanged(int color) {
                // Colors are not sent in mode 0 or mode 5, which are "OFF" and "Rainbow" in the
                // list above; any other mode sends the color with id 255.
                if(ledDialog.getMode()==0 || ledDialog.getMode()==5)
                    return;
                carSender.setLedColor(255,color);
            }
        });
    }
    void showLedDialog()
    {
        setupLedDialog();
        ledDialog.show();

    }
    void showSpeedSettingDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_dialog_seekbar,
                null);

        alert.setIcon(R.drawable.setting_ico);
        alert.setTitle("Maximum Speed");
        alert.setView(view);

        final TextView label = view.findViewById(R.id.textView_SeekBarText);
        SeekBar seekBar= view.findViewById(R.id.seekBar_Setting);

        LinearLayout portSettingLayout = view.findViewById(R.id.linearLayout_group_port);
        final EditText edPort = view.findViewById(R.id.editText_IpPort);

        edPort.setText(""+serverPort);
        portSettingLayout.setVisibility(View.VISIBLE);

        // speedRate changes live while dragging, so the joystick uses the new scale before the
        // dialog closes.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                label.setText(progress+"%");
                speedRate=progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

        });
        // Set after the listener is attached, so the change callback can fill in the label.
        seekBar.setProgress(speedRate);

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The port is read only when the dialog is dismissed; text that is not a number
                // leaves serverPort unchanged.
                try {
                    serverPort = Integer.parseInt(edPort.getText().toString());
                } catch (NumberFormatException e) {
                    // keep the previous port when the entry is not a number
                }
            }
        });
        alert.show();
    }

    void openSettings(){

        showSpeedSettingDialog();
    }
    /***************************************************************************************
     * Standard functions
     **************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_pico4wd_car);

        // Preferences are loaded before the IP field is filled; the field only exists once
        // bindViews has run.
        loadPreferences();
        bindViews();

        ipEditText.setText(ipAddress);

        // client is still null here, so every command is dropped until the toggle connects and
        // replaces this sender.
        carSender = new Pico4wdCommandSender(client);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is disconnected before the settings are saved. commit writes them
        // synchronously.
        if(client != null) {
            client.disconnect();
        }
        SharedPreferences prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("SPEED_RATE", speedRate);
        prefsEditor.putInt("SERVER_PORT", serverPort);
        prefsEditor.putInt("KEY_LED_MODE", ledMode);
        prefsEditor.commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
