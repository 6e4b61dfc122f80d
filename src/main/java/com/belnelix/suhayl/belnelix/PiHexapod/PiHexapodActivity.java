/*
 * Drives a six-legged robot from a touch screen over two CarConnection links to one address: port
 * 5002 carries commands and status replies, and port 8002 carries video. Controls write fields of
 * one shared RobotState and queue a CommandTask on a single-thread executor. That task calls
 * HexapodCommander only while connected. After a connect, one thread reads length-prefixed image
 * frames and another polls power and distance about once a second. Both hand results to
 * MessageHandler on the UI thread as message codes 1 to 4. LED mode, speed, move mode and gait are
 * loaded from shared preferences in onCreate and saved in onDestroy.
 */
package com.belnelix.suhayl.belnelix.PiHexapod;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot.HXRobotMoveSurfaceView;
import com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot.HXRobotRotateSurfaceView;
import network.CarConnection;
import app.util.MediaSaver;
import app.util.DisplayUtils;
import app.util.MathUtils;
import app.util.ToastUtils;
import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.Stick.CrossStick;
import com.belnelix.suhayl.belnelix.Stick.JoystickWithGravityView;
import app.led.ColorPickerDialog;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity that owns the whole control session: view wiring in initViews, the connect and
 * disconnect cycle on the toggle, and the inner classes that queue commands, read sockets and
 * update the screen.
 */
public class PiHexapodActivity extends AppCompatActivity {

    private HXRobotMoveSurfaceView moveView;
    private HXRobotRotateSurfaceView rotateView;

    /**
     * Bounds handed to the joystick's setOutputRange; JoystickMoveHandler turns the x and y it
     * reports into both the move vector and a yaw value.
     */
    private final int[] joystickRange = {-35, 35, -35, 35};
    private EditText ipEditText;
    private ToggleButton connectToggle;
    private ToggleButton balanceToggle;
    private ToggleButton servoPowerToggle;
    private ImageButton buzzerButton;
    private ImageButton rgbLedButton;
    private ImageButton settingsButton;
    private ImageView cameraView;
    private ImageButton takePhotoButton;
    private ImageButton rotateMotionButton;
    private ImageButton linearMotionButton;
    private ImageButton gaitNextButton;
    private ImageButton gaitPrevButton;
    private TextView walkingModeText;
    private TextView speedLabelText;
    private TextView gaitModeText;
    private SeekBar speedSeekBar;
    private TextView ultrasonicText;
    private TextView ctrlVoltageText;
    private TextView loadVoltageText;
    private TextView frameRateText;
    private SeekBar heightSeekBar;
    private TextView heightText;
    private ColorPickerDialog ledDialog;
    /**
     * Output bounds for the body-shift view, whose x and y become the CMD_POSITION offsets.
     */
    private final int[] moveRange = {-40, 40, -40, 40};
    /**
     * Six bounds for the three-axis tilt view, whose outputs become roll, pitch and yaw for
     * CMD_ATTITUDE.
     */
    private final int[] rotateRange = {-15, 15, -15, 15, -15, 15};
    /**
     * Camera stick bounds; each pair runs from 180 down to 0, and the stick's x and y become tilt
     * and pan.
     */
    private final int[] cameraRange = {180, 0, 180, 0};
    private TabLayout tabLayout;
    private JoystickWithGravityView joystickView;
    private CrossStick cameraStick;
    private CarConnection statusClient;  ///<Connection for sending commands and receiving status messages.
    /**
     * Socket taken from statusClient after a successful connect; StatusReader reads replies from
     * its input stream.
     */
    private Socket statusSocket;
    private CarConnection videoClient;  ///<Connection for streaming video.
    /**
     * Socket taken from videoClient after a successful connect; VideoReceiver reads frames from
     * it.
     */
    private Socket videoSocket;

    /**
     * Built on statusClient, so commands leave on the same link whose replies StatusReader parses;
     * every call to it happens inside CommandTask while holding its monitor.
     */
    private HexapodCommander commander;

    /**
     * Address loaded from preferences in onCreate; the connect handler saves the typed address
     * only when it differs from this value, and it does not update this field.
     */
    private String ipAddress;
    /**
     * Loop flag for VideoReceiver; set true on connect and cleared when the toggle is switched
     * off.
     */
    private boolean videoRunning;
    /**
     * Gate for robot traffic: CommandTask drops its command when this is false, the LED senders
     * check it, and StatusReader stops polling once it is cleared.
     */
    private boolean connected;
    /**
     * One instance shared by every CommandTask, so a task reads the values current when it runs on
     * the executor, not those present when it was queued.
     */
    private RobotState robotState;
    /**
     * A single worker thread runs command tasks one at a time in the order they were submitted.
     */
    private ExecutorService commandExecutor;

    /**
     * Receives results from the background threads: what 1 is a video bitmap, 2 the two voltages,
     * 3 the distance and 4 a request to disconnect.
     */
    private Handler messageHandler;
    private Context appContext;

    // 1 = running gait, 2 = walking gait
    private static final int[] GAIT_MODES = {1, 2};

    /**
     * 1 means linear moves, in which CMD_MOVE sends a rotation of 0; 2 means rotate mode, which
     * sends the yaw worked out from the joystick angle.
     */
    private int moveActionMode = 1;
    /**
     * Position in GAIT_MODES, stepped by the gait buttons in the settings dialog and wrapped at
     * both ends.
     */
    private int gaitIndex = 0;
    /**
     * Gait value passed as the first argument of every move command; saved in onDestroy.
     */
    private int gaitMode = GAIT_MODES[0];

    /**
     * Speed stamped into the state each time a CMD_MOVE task runs; the settings bar bounds it to 2
     * to 10 where setMin is available.
     */
    int moveSpeed = 8;

    /**
     * LED mode index shared with the colour dialog; CMD_LED_MOD sends this field itself, read when
     * the task runs.
     */
    private int ledMode = 1;

    /**
     * True only when the view is an EditText and the touch point lies outside its window
     * rectangle; a null or non-EditText view gives false, so the keyboard is left alone.
     */
    public boolean isTouchOutsideEditText(View view, MotionEvent event) {
        if ((view != null) && (view instanceof EditText)) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            // The comparisons are strict, so a point on an edge counts as outside: for left 100
            // and width 200, right is 300, and x = 300 returns true.
            return (!(event.getX() > left) || !(event.getX() < right) || !(event.getY() > top) || !(event.getY() < bottom));
        }
        return false;
    }

    /**
     * Must run on the UI thread because it changes views; background threads reach it through
     * postDisconnect.
     */
    private void disconnect() {
        // Cleared first so that queued CommandTasks skip their commands and StatusReader leaves
        // its loop on its next check.
        this.connected = false;
        if (this.videoClient != null) {
            this.videoClient.disconnect();
        }
        if (this.statusClient != null) {
            this.statusClient.disconnect();
        }
        // If the toggle was checked, this fires its listener, whose unchecked branch clears
        // videoRunning and calls disconnect again; the nested setChecked sees no change and goes
        // no further.
        this.connectToggle.setChecked(false);
        this.ipEditText.setEnabled(true);
    }



    /**
     * Posts code 4 so that MessageHandler runs disconnect on the UI thread; VideoReceiver uses it
     * when a read fails or a frame length is out of range.
     */
    private void postDisconnect() {
        Message message = new Message();
        message.what = 4;
        this.messageHandler.sendMessage(message);
    }

    /**
     * Inflates a new dialog view on each call and rebinds the settings fields to it, so
     * walkingModeText, gaitModeText and the mode buttons are null until the dialog has been opened
     * once.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_pi_hexapod_settings, null);
        builder.setIcon(R.drawable.setting_ico);
        builder.setTitle(getString(R.string.setting));
        builder.setView(dialogView);
        this.walkingModeText = dialogView.findViewById(R.id.textView_walking_mode);
        this.gaitModeText = dialogView.findViewById(R.id.textView_gait_mode);
        this.speedLabelText = dialogView.findViewById(R.id.textView_SeekBarText);
        this.speedSeekBar = dialogView.findViewById(R.id.seekBar_Setting);
        // setMin needs API 26; below that the bar keeps the bounds from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.speedSeekBar.setMin(2);
            this.speedSeekBar.setMax(10);
        }
        // The listener is attached before setProgress so that restoring the saved speed also fills
        // the label when it changes the bar.
        this.speedSeekBar.setOnSeekBarChangeListener(new ControlSeekBarListener());
        this.speedSeekBar.setProgress(this.moveSpeed);
        this.gaitPrevButton = dialogView.findViewById(R.id.imgBtn_gait_mode_previous);
        this.gaitNextButton = dialogView.findViewById(R.id.imgBtn_gait_mode_next);
        // Shows the current gait and move mode before any button is pressed.
        updateGaitModeText(this.gaitMode);
        this.gaitPrevButton.setOnTouchListener(new GaitModeTouchListener());
        this.gaitNextButton.setOnTouchListener(new GaitModeTouchListener());
        this.linearMotionButton = dialogView.findViewById(R.id.imgBtn_Mode_LinearMotion);
        this.rotateMotionButton = dialogView.findViewById(R.id.imgBtn_Mode_RotateMotion);
        updateMoveModeIcons(this.moveActionMode);
        this.linearMotionButton.setOnClickListener(new MoveModeClickListener());
        this.rotateMotionButton.setOnClickListener(new MoveModeClickListener());
        builder.show();
    }

    /**
     * Sends the colour only in dialog modes 1 and 3; in other modes the picked colour is dropped
     * and not stored.
     */
    private void sendLedColor(int color) {
        int state = this.ledDialog.getMode();
        // ledDialog is created only in showLedDialog, which is where this callback comes from.
        if (this.connected && (state == 1 || state == 3)) {
            this.robotState.setLedRgb(color);
            CommandTask task = new CommandTask("CMD_LED", this.robotState);
            this.commandExecutor.submit(task);
        }
    }

    /**
     * RobotState.setLedMode writes the activity's ledMode field, which the CMD_LED_MOD task reads
     * when it runs.
     */
    private void sendLedMode(int mode) {
        if (this.connected) {
            this.robotState.setLedMode(mode);
            CommandTask task = new CommandTask("CMD_LED_MOD", this.robotState);
            this.commandExecutor.submit(task);
        }
    }

    /**
     * Binds the views and attaches every listener; the listeners use robotState and
     * commandExecutor, so onCreate creates those before calling this.
     */
    void initViews() {
        this.ipEditText = findViewById(R.id.editText_ServerIP);
        this.connectToggle = findViewById(R.id.toggleButton_Connect);
        this.balanceToggle = findViewById(R.id.imageButton_FacePicker);
        this.servoPowerToggle = findViewById(R.id.imageButton_VideoSwitch);
        this.settingsButton = findViewById(R.id.imageButton_Settings);
        this.cameraView = findViewById(R.id.imageView_Camera);
        this.buzzerButton = findViewById(R.id.imageButton_Buzzer);
        this.rgbLedButton = findViewById(R.id.imageButton_RGBLED);
        this.takePhotoButton = findViewById(R.id.imageButton_TakePhoto);
        this.ultrasonicText = findViewById(R.id.textView_ultrasonic);
        this.loadVoltageText = findViewById(R.id.textView_LoadBatteryVoltage);
        this.ctrlVoltageText = findViewById(R.id.textView_CtrlBatteryVoltage);
        this.frameRateText = findViewById(R.id.textView_FrameRate);
        this.heightSeekBar = findViewById(R.id.seekBar_Height);
        this.heightText = findViewById(R.id.textView_skb_height);
        this.tabLayout = findViewById(R.id.verticalTabLayout_ActionType);
        this.joystickView = findViewById(R.id.joyStick_pi_hexapod);
        this.moveView = findViewById(R.id.move_view_pi_hexapod);
        this.rotateView = findViewById(R.id.rotate_view_pi_hexapod);
        this.cameraStick = findViewById(R.id.cross_stick_camera);


        this.connectToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The connection is attempted synchronously in this callback, status link first
                // and video link only if that succeeds.
                if (checked) {
                    // Posted to the view's queue, so the toast runs after this callback returns.
                    button.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showResource(appContext, R.string.connecting);
                            Log.d("PIHX", "connecting!");
                        }
                    });

                    String ip = ipEditText.getText().toString();

                    // When status connects but video does not, no branch here reports it; the
                    // check on connected below catches that case and unchecks the toggle.
                    if (statusClient.connect(ip))
                    {
                        if (videoClient.connect(ip)) {
                            // Saves the address under the same preference key that onCreate reads,
                            // so the next start fills the box with it.
                            if (!ipAddress.equals(ip)) {
                                SharedPreferences.Editor editor = getSharedPreferences("RaspiDogKeyValue", Context.MODE_PRIVATE).edit();
                                editor.putString("RaspiDog_IP_Address", ip);
                                editor.commit();
                            }
                            connectToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected_ico, null));
                            // The sockets are captured before the flags are raised and the threads
                            // started, since both threads read them at once.
                            videoSocket = videoClient.getSocket();
                            statusSocket = statusClient.getSocket();

                            // Both flags must be true before the threads start, because their
                            // loops test them on entry.
                            videoRunning = true;
                            connected = true;
                            ipEditText.setEnabled(false);
                            (new Thread(new VideoReceiver())).start();
                            (new Thread(new StatusReader())).start();
                            ToastUtils.showResource(appContext, R.string.connecting_succeed);
                            connectToggle.setText(R.string.disconnect);
                        }

                    } else {
                        // Unchecking fires this listener again with checked false, which runs the
                        // disconnect branch below.
                        connectToggle.setChecked(false);
                        ToastUtils.showResource(appContext, R.string.connecting_failed);
                        Log.d("PIHX", "connect failed!");
                    }
                    if (!connected)
                    {
                        connectToggle.setChecked(false);
                        ToastUtils.showResource(appContext, R.string.connecting_failed);
                    }

                } else {
                    ToastUtils.showResource(appContext, R.string.disconnect);
                    connectToggle.setText(R.string.connect);
                    connectToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected_ico, null));
                    // Stops VideoReceiver's loop; disconnect then clears connected, which ends
                    // StatusReader.
                    videoRunning = false;
                    disconnect();
                }
            }
        });
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions 0, 1 and 2 pick the joystick, body-shift and tilt views; any other
                // position is ignored.
                int index = tab.getPosition();
                switch (index) {
                    case 0:
                        showControlView(R.id.joyStick_pi_hexapod);
                        break;

                    case 1:
                        showControlView(R.id.move_view_pi_hexapod);
                        break;

                    case 2:
                        showControlView(R.id.rotate_view_pi_hexapod);
                        break;

                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Buzzer and photo use touch listeners so they can act on press and release; LED and
        // settings need only a click.
        this.buzzerButton.setOnTouchListener(new BuzzerTouchListener());
        this.rgbLedButton.setOnClickListener(new ToolbarClickListener());
        this.settingsButton.setOnClickListener(new ToolbarClickListener());
        this.takePhotoButton.setOnTouchListener(new PhotoTouchListener());
        this.heightSeekBar.setOnSeekBarChangeListener(new ControlSeekBarListener());
        this.servoPowerToggle.setOnCheckedChangeListener(new PowerSwitchListener());
        this.balanceToggle.setOnCheckedChangeListener(new PowerSwitchListener());
        // A joystick click sends CMD_RELAX; moves go through JoystickMoveHandler.
        this.joystickView.setClickLinster(new JoystickReleaseHandler());
        this.joystickView.setOnChangeListener(new JoystickMoveHandler());
        this.joystickView.setOriginRadiusRate(1.5F);
        this.joystickView.setOutputRange(this.joystickRange);
        this.moveView.setGap(25);
        this.moveView.setLegWidth(20);
        this.moveView.setRobotLegs(6);
        this.moveView.setOutputRange(this.moveRange);
        // The view's y is negated before storing, so the robot gets the opposite sign of the
        // view's vertical output; the position goes out with the current height.
        this.moveView.setOnChangeListener(new HXRobotMoveSurfaceView.OnChangeListener() {
            @Override
            public void onPositionChanged(float x, float y) {
                robotState.setPosition((int) x, (int)-y);
                CommandTask task = new CommandTask("CMD_POSITION", robotState);
                commandExecutor.submit(task);
            }
        });
        this.rotateView.setIndicatorRadius(15);
        this.rotateView.setOutputRange(this.rotateRange);
        // Each tilt output is truncated to int, y and z with their signs reversed, and all three
        // are sent as one CMD_ATTITUDE.
        this.rotateView.setOnChangeListener(new HXRobotRotateSurfaceView.OnChangeListener() {
            @Override
            public void onOutputChanged(float x, float y, float z) {
                robotState.setAttitude((int)x, (int) -y, (int) -z);
                CommandTask task = new CommandTask("CMD_ATTITUDE", robotState);
                commandExecutor.submit(task);
            }
        });
        this.cameraStick.setOriginRadiusRate(2.0F);
        this.cameraStick.setOutputRange(this.cameraRange);
        this.cameraStick.setOnChangeListener(new CrossStick.CrossStickChangeListener() {
            @Override
            public void onStickMoved(float x, float y) {
                // The stick's axes are swapped: its y becomes pan and its x becomes tilt.
                int pan = (int) y;
                int tilt = (int) x;

                robotState.setCameraAngles(pan, tilt);
                CommandTask task = new CommandTask("CMD_CAMERA", robotState);
                commandExecutor.submit(task);
            }
        });
    }

    /**
     * Exactly one control view stays visible. Switching also recentres the body by sending
     * position 0, 0, which goes out with the current height because CMD_POSITION and CMD_HEIGHT
     * share one commander call.
     */
    void showControlView(int controlViewId) {
        joystickView.setVisibility(View.GONE);
        moveView.setVisibility(View.GONE);
        rotateView.setVisibility(View.GONE);

        findViewById(controlViewId).setVisibility(View.VISIBLE);
        robotState.setPosition(0, 0);
        CommandTask task = new CommandTask("CMD_POSITION", robotState);
        commandExecutor.submit(task);
    }

    /**
     * Values other than 1 and 2 leave the text unchanged; needs gaitModeText, which exists only
     * after showSettingsDialog has run.
     */
    void updateGaitModeText(int gaitMode) {
        switch (gaitMode) {
            case 2:
                this.gaitModeText.setText(R.string.gait_mode_walking);
                break;

            case 1:
                this.gaitModeText.setText(R.string.gait_mode_running);
                break;
        }
    }

    /**
     * Highlights the active mode's icon and dims the other; any mode other than 1 or 2 changes
     * nothing.
     */
    void updateMoveModeIcons(int mode) {
        switch (mode) {
            case 1:
                this.linearMotionButton.setImageResource(R.drawable.ico_move_active);
                this.rotateMotionButton.setImageResource(R.drawable.ico_rotate_inactive);
                this.walkingModeText.setText(R.string.line_mode);
                break;

            case 2:
                this.linearMotionButton.setImageResource(R.drawable.ico_move_inactive);
                this.rotateMotionButton.setImageResource(R.drawable.ico_rotate_active);
                this.walkingModeText.setText(R.string.rotate_mode);
                break;
        }
    }

    /**
     * Builds a new dialog on each call, seeded with the stored ledMode; the names are passed in
     * this order, with OFF first.
     */
    void showLedDialog() {
        String[] ledModes = {"OFF", "RGB", "Following", "Blink",
                "Breathing", "Rainbow"};

        ledDialog = new ColorPickerDialog(appContext, ledModes);
        ledDialog.setMode(this.ledMode);

        // Mode changes are stored and sent at once; colour changes go through sendLedColor, which
        // checks the dialog's mode.
        ledDialog.setListener(new ColorPickerDialog.ColorSelectionListener() {
            @Override
            public void onModeChanged(int mode) {
                ledMode = mode;
                sendLedMode(mode);
            }

            @Override
            public void onColorChanged(int color) {
                sendLedColor(color);
            }
        });

        ledDialog.show();
    }

    /**
     * On ACTION_DOWN the keyboard is hidden when the touch falls outside the focused EditText, and
     * normal dispatch follows.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View curView = getCurrentFocus();
            if (isTouchOutsideEditText(curView, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // curView is non-null here because isTouchOutsideEditText returns false for null.
                if (imm != null)
                    imm.hideSoftInputFromWindow(curView.getWindowToken(), 0);
            }
            return super.dispatchTouchEvent(event);
        }
        // Other actions go straight to the window and then to onTouchEvent, the same path the base
        // class takes apart from its down-only onUserInteraction call.
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the action bar and sets full-screen before setContentView.
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pi_hexapod);

        // robotState and commandExecutor must exist before initViews attaches listeners that use
        // them.
        this.robotState = new RobotState();
        this.commandExecutor = Executors.newSingleThreadExecutor();
        // Kept as the Context for toasts and the colour dialog.
        this.appContext = this;
        initViews();

        SharedPreferences sharedPreferences = getSharedPreferences("RaspiDogKeyValue", Context.MODE_PRIVATE);
        // Default address used when none has been saved yet.
        ipAddress = sharedPreferences.getString("RaspiDog_IP_Address", "192.168.1.101");
        this.ipEditText.setText(ipAddress);
        // These four values are written back in onDestroy; gaitIndex is not saved.
        this.ledMode = sharedPreferences.getInt("LED_MODE", 1);
        this.moveSpeed = sharedPreferences.getInt("MOVE_SPEED", 8);
        this.moveActionMode = sharedPreferences.getInt("MOVE_ACTION_MODE", 1);
        this.gaitMode = sharedPreferences.getInt("MOVE_GAIT_MODE", 1);

        // Video on port 8002 and commands and status on 5002, both built with the stored address;
        // connect later receives the typed one.
        this.videoClient = new CarConnection(this.ipAddress, 8002);
        this.statusClient = new CarConnection(this.ipAddress, 5002);
        // Shares statusClient, so commands and StatusReader's reads use the same link.
        this.commander = new HexapodCommander(this.statusClient);
        // Either link dropping sends code 4, which disconnects both on the UI thread.
        this.videoClient.setConnectionListener(new ConnectionLostHandler());
        this.statusClient.setConnectionListener(new ConnectionLostHandler());
        // The no-argument Handler binds to the looper of the thread that creates it, here the UI
        // thread, so handleMessage can touch views.
        this.messageHandler = new MessageHandler();

        // 40 is the neutral height: onProgressChanged sends progress minus 40, so 40 gives 0, 55
        // gives 15 and 20 gives -20.
        heightSeekBar.setProgress(40);
    }

    /**
     * Disconnects, then saves the four settings with commit, which writes before returning.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnect();
        SharedPreferences.Editor editor = getSharedPreferences("RaspiDogKeyValue", Context.MODE_PRIVATE).edit();
        editor.putInt("LED_MODE", this.ledMode);
        editor.putInt("MOVE_SPEED", this.moveSpeed);
        editor.putInt("MOVE_ACTION_MODE", this.moveActionMode);
        editor.putInt("MOVE_GAIT_MODE", this.gaitMode);
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Press sets the buzzer to 1 and release sets it to 0, each only while connected; the button
     * fades while held and the event is always consumed.
     */
    private class BuzzerTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.1F);
                // On press, any other view gets only the fade and falls through to the final
                // return.
                if (view == buzzerButton) {
                    if (connected) {
                        robotState.setBuzzer(1);
                        CommandTask task = new CommandTask("CMD_BUZZER", robotState);
                        commandExecutor.submit(task);
                        return true;
                    }
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1.0F);
                if (connected && view == buzzerButton) {
                    robotState.setBuzzer(0);
                    CommandTask task = new CommandTask("CMD_BUZZER", robotState);
                    commandExecutor.submit(task);
                }
            }
            return true;
        }
    }

    /**
     * Opens the LED dialog or the settings dialog, depending on which toolbar button was clicked.
     */
    private class ToolbarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == rgbLedButton) {
                showLedDialog();
            } else if (view == settingsButton) {
                showSettingsDialog();
            }
        }
    }

    /**
     * The new mode takes effect on the next CMD_MOVE, because CommandTask reads moveActionMode
     * when it runs.
     */
    private class MoveModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == linearMotionButton) {
                moveActionMode = 1;
            } else if (view == rotateMotionButton) {
                moveActionMode = 2;
            } else {
                return;
            }
            updateMoveModeIcons(moveActionMode);
        }
    }

    /**
     * Steps the gait through GAIT_MODES with wraparound: the previous button moves the index up
     * and the next button moves it down. With two entries, either button toggles: index 1 plus 1
     * is 2, past the end, so it wraps to 0 and the gait becomes 1.
     */
    private class GaitModeTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.5F);
                if (view == gaitPrevButton) {
                    gaitIndex = gaitIndex + 1;
                    if (gaitIndex > GAIT_MODES.length - 1) {
                        gaitIndex = 0;
                    }
                    gaitMode = GAIT_MODES[gaitIndex];
                } else if (view == gaitNextButton) {
                    gaitIndex = gaitIndex - 1;
                    if (gaitIndex < 0) {
                        gaitIndex = GAIT_MODES.length - 1;
                    }
                    gaitMode = GAIT_MODES[gaitIndex];
                } else {
                    return true;
                }
                // Only the text changes here; the gait reaches the robot with the next move
                // command.
                updateGaitModeText(gaitMode);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1.0F);
            }
            return true;
        }
    }

    /**
     * Shared by the height bar on the main screen and the speed bar in the settings dialog.
     */
    private class ControlSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar == heightSeekBar) {
                // Pads to two digits, so 5 shows as "05".
                DecimalFormat format = new DecimalFormat("00");
                heightText.setText(format.format(progress));
                // Offsets by the neutral value 40 and sends the height with the current x and y
                // position.
                robotState.setHeight(progress - 40);
                CommandTask task = new CommandTask("CMD_HEIGHT", robotState);
                commandExecutor.submit(task);
            } else if (seekBar == speedSeekBar) {
                speedLabelText.setText(getString(R.string.move_speed) + " : " + progress);
                // Stored only; it is stamped into the state when the next move task runs.
                moveSpeed = progress;
            }
        }

        /**
         * Swaps to the pressed thumb; before Lollipop the bar is also resized to 30 dp, and
         * release sets it back to 20 dp.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.qdrobot_seekbar_thumb_pressed, null));
            } else {
                seekBar.setThumb(ContextCompat.getDrawable(getApplicationContext(), R.drawable.qdrobot_seekbar_thumb_pressed));
                ViewGroup.LayoutParams params = seekBar.getLayoutParams();
                params.height = DisplayUtils.dpToPx(getApplicationContext(), 30.0F);
                seekBar.setLayoutParams(params);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.qdrobot_seekbar_thumb_normal, null));
            } else {
                seekBar.setThumb(ContextCompat.getDrawable(getApplicationContext(), R.drawable.qdrobot_seekbar_thumb_normal));
                ViewGroup.LayoutParams params = seekBar.getLayoutParams();
                params.height = DisplayUtils.dpToPx(getApplicationContext(), 20.0F);
                seekBar.setLayoutParams(params);
            }
        }
    }

    /**
     * Uses the one-argument CommandTask; the relax case reads no state, so the null state is never
     * touched.
     */
    private class JoystickReleaseHandler implements JoystickWithGravityView.JoystickClickListener {
        @Override
        public void onClick() {
            CommandTask task = new CommandTask("CMD_RELAX");
            commandExecutor.submit(task);
        }
    }

    /**
     * Sends the joystick's x, its y negated, and a yaw between -10 and 10 worked out from the
     * stick's angle.
     */
    private class JoystickMoveHandler implements JoystickWithGravityView.JoystickChangeListener {
        @Override
        public void onChange(View view, int x, int y) {
            float yAxis = -y;
            // Angle in degrees from the forward axis: x = 10, y = -10 gives yAxis 10 and 45°; x =
            // -10, y = 10 gives atan2(-10, -10) = -135°.
            double angle = Math.toDegrees(Math.atan2(x, yAxis));
            int yaw = 0;
            // The forward half, -90 to 90, is mapped to yaw -10 to 10; the cast truncates toward
            // zero, so 45.9 becomes 45.
            if ((angle >= -90.0d) && (angle <= 90.0d)) {
                yaw = MathUtils.mapRange((int) angle, -90, 90, -10, 10);
            } else {
                // Rear angles below -90 are shifted by 360 so that the rear half runs as one
                // interval from 90 to 270: -135 becomes 225.
                if ((angle >= -180.0d) && (angle <= -90.0d)) {
                    angle += 360.0d;
                }
                // The rear half is mapped with reversed bounds, 270 to 90 onto 10 to -10.
                yaw = MathUtils.mapRange((int) angle, 270, 90, 10, -10);
            }
            // In linear mode the yaw is stored, but CommandTask sends 0 instead.
            robotState.setMoveVector(x, (int) yAxis, yaw);
            CommandTask task = new CommandTask("CMD_MOVE", robotState);
            commandExecutor.submit(task);
        }
    }

    /**
     * Sends balance on or off and servo power on or off, and swaps the toggle's icon. The icon
     * changes even when offline, since the connected check happens only when the task runs.
     */
    private class PowerSwitchListener implements CompoundButton.OnCheckedChangeListener {


        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (button == balanceToggle) {
                if (isChecked) {
                    robotState.setBalance(1);
                    CommandTask task = new CommandTask("CMD_BALANCE", robotState);
                    commandExecutor.submit(task);
                    balanceToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_balance_active, null));
                } else {
                    robotState.setBalance(0);
                    CommandTask task = new CommandTask("CMD_BALANCE", robotState);
                    commandExecutor.submit(task);
                    balanceToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_balance_inactive, null));
                }
            } else {
                // Any other button is ignored.
                if (button != servoPowerToggle) {
                    return;
                }
                if (isChecked) {
                    robotState.setServoPower(1);
                    CommandTask task = new CommandTask("CMD_SERVOPOWER", robotState);
                    commandExecutor.submit(task);
                    servoPowerToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.power_on_ico, null));
                } else {
                    robotState.setServoPower(0);
                    CommandTask task = new CommandTask("CMD_SERVOPOWER", robotState);
                    commandExecutor.submit(task);
                    servoPowerToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.power_off_ico, null));
                }
            }
        }
    }

    /**
     * On release, saves the bitmap now shown in the camera view through MediaSaver and reports
     * success or failure with a toast.
     */
    private class PhotoTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.1F);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1.0F);
                if (view == takePhotoButton) {
                    // The drawable is cast to BitmapDrawable, the kind that setImageBitmap in
                    // MessageHandler installs.
                    Bitmap bitmap = ((BitmapDrawable) cameraView.getDrawable()).getBitmap();
                    int strId;
                    if (MediaSaver.saveImage(appContext, bitmap)) {
                        strId = R.string.TipsForSaveVideoCaptureSuccess;
                    } else {
                        strId = R.string.TipsForSaveVideoCaptureFailed;
                    }
                    ToastUtils.showResource(appContext, strId);
                }
            }
            return true;
        }
    }

    /**
     * Posts code 4 instead of calling disconnect directly, so the view changes run on the UI
     * thread.
     */
    private class ConnectionLostHandler implements CarConnection.ConnectionListener {
        @Override
        public void onConnectionLost() {
            Message message = new Message();
            message.what = 4;
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Holds a command name and a reference to the shared RobotState; run dispatches the name to
     * one HexapodCommander call, and unknown names do nothing.
     */
    private class CommandTask implements Runnable {
        private String command;
        private RobotState state;

        /**
         * For commands that carry no values: CMD_RELAX, CMD_POWER and CMD_SONIC.
         */
        CommandTask(String command) {
            this.command = command;
        }

        CommandTask(String command, RobotState state) {
            this.command = command;
            this.state = state;
        }


        @Override
        public synchronized void run() {
            // Checked when the task runs, so tasks still queued when the link drops are discarded.
            if (connected) {
                // Holding the commander's monitor keeps one call at a time on the shared link.
                synchronized (commander) {
                    switch (this.command) {

                        case "CMD_MOVE":
                            // Speed is taken from the activity at run time, not at the moment the
                            // joystick moved.
                            this.state.moveSpeed = moveSpeed;
                            // Any moveActionMode other than 1 or 2 sends nothing.
                            switch (moveActionMode) {
                                case 1:
                                    commander.move(gaitMode, this.state.moveX, this.state.moveY, 0, this.state.moveSpeed);
                                    break;

                                case 2:
                                    commander.move(gaitMode, this.state.moveX, this.state.moveY, this.state.moveRotation, this.state.moveSpeed);
                                    break;
                            }
                            break;

                        // Both names send position and height together, so changing either one
                        // resends the other's current values.
                        case "CMD_POSITION":
                        case "CMD_HEIGHT":
                            commander.position(this.state.positionX, this.state.positionY, this.state.height);
                            break;

                        case "CMD_ATTITUDE":
                            commander.attitude(this.state.attitudeRoll, this.state.attitudePitch, this.state.attitudeYaw);
                            break;

                        case "CMD_BALANCE":
                            commander.balance(this.state.balance);
                            break;

                        case "CMD_BUZZER":
                            commander.buzzer(this.state.buzzer);
                            break;

                        case "CMD_CAMERA":
                            commander.camera(this.state.cameraPan, this.state.cameraTilt);
                            break;

                        // Uses the same pan and tilt fields as CMD_CAMERA.
                        case "CMD_HEAD":
                            commander.head(state.cameraPan, state.cameraTilt);
                            break;

                        case "CMD_LED":
                            commander.ledColor(this.state.ledRed, this.state.ledGreen, this.state.ledBlue);
                            break;

                        case "CMD_LED_MOD":
                            // Reads the activity's ledMode, which setLedMode wrote.
                            commander.ledMode(ledMode);
                            break;

                        case "CMD_POWER":
                            commander.power();
                            break;

                        case "CMD_SONIC":
                            commander.sonic();
                            break;

                        case "CMD_RELAX":
                            commander.relax();
                            break;

                        case "CMD_SERVOPOWER":
                            // Reads the shared robotState directly; it is the same object as
                            // state.
                            commander.servoPower(robotState.servoPower);
                            break;

                    }
                }
            }
        }
    }

    /**
     * Reads frames from the video socket, each a 4-byte little-endian length followed by that many
     * image bytes, then decodes them and posts each bitmap as code 1.
     */
    private class VideoReceiver implements Runnable {
        @Override
        public void run() {
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = new DataInputStream(videoSocket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs until the toggle clears videoRunning or a read fails.
            while (videoRunning) {
                byte[] size = new byte[4];

                try {
                    // A failed length read means the link is gone, so the thread asks for a
                    // disconnect and stops.
                    dataInputStream.readFully(size, 0, size.length);
                } catch (IOException e) {
                    e.printStackTrace();
                    postDisconnect();
                    break;
                }
                // Frame length is sent as a little-endian 32-bit integer.
                int filesize = (size[3] & 0xff) << 24 | (size[2] & 0xff) << 16 | (size[1] & 0xff) << 8 | size[0] & 0xff;
                // Lengths above 5,120,000 bytes, or negative ones from a set top bit, end the
                // stream. Bytes 0x10, 0x27, 0x00, 0x00 give 16 + 39 × 256 = 10000, which passes.
                if (filesize > 5120000 || filesize < 0) {
                    postDisconnect();
                    break;
                }
                // A new buffer per frame, sized exactly to its length.
                byte[] bytes = new byte[filesize];
                int offset = 0;
                // The frame is read in chunks of at most 4096 bytes, with the last one shrunk to
                // what remains. A 10,000-byte frame is requested as 4096, 4096 and 1808. Each
                // chunk is read in full before the offset advances; a stream that ends first ends
                // the frame.
                int step = 4096;
                int remainder = filesize;
                while (offset < filesize) {
                    if (step >= remainder) {
                        step = remainder;
                    }
                    try {
                        dataInputStream.readFully(bytes, offset, step);
                        offset += step;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                    remainder = filesize - offset;
                }

                // A frame cut short keeps zeros after the last chunk read. If the bytes don't
                // decode, the result is null and no message is sent.
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
                // obtainMessage takes a pooled message; it is sent only when decoding produced a
                // bitmap.
                Message msg = messageHandler.obtainMessage();
                msg.what = 1;
                if (bitmap != null) {
                    msg.obj = bitmap;
                    messageHandler.sendMessage(msg);
                }

            }
            // Only the video link is closed here; StatusReader closes the status link.
            videoClient.disconnect();
        }
    }

    /**
     * Once a second while connected, queues power and distance requests, then reads whatever reply
     * bytes are already waiting and posts the parsed values to MessageHandler.
     */
    private class StatusReader implements Runnable {


        @Override
        public void run() {
            DataInputStream dataInputStream;

            while (connected) {

                // Requests go through the executor, so they are skipped if connected drops before
                // they run.
                CommandTask task = new CommandTask("CMD_POWER");
                commandExecutor.submit(task);
                task = new CommandTask("CMD_SONIC");
                commandExecutor.submit(task);

                try {
                    // A new wrapper around the same socket stream on each pass.
                    dataInputStream = new DataInputStream(statusSocket.getInputStream());
                    byte[] bytesData = new byte[1024];

                    // Reading only when bytes are available keeps the loop from blocking; replies
                    // that arrive after this check are parsed on a later pass.
                    if (dataInputStream.available() > 0) {
                        // One read of at most 1024 bytes; a line cut at the buffer's end is parsed
                        // as it stands.
                        dataInputStream.read(bytesData);
                    }

                    // Unused buffer bytes are zero, below the space character, so trim removes
                    // them, and an empty read gives one empty line that the length check skips.
                    // "CMD_POWER#7.4#8.1\nCMD_SONIC#23" splits into two lines.
                    String[] lines = new String(bytesData).trim().split("\n");
                    String[] fields;
                    for (String line : lines) {
                        fields = line.split("#");
                        // A line needs a name and at least one value.
                        if (fields.length < 2) continue;
                        Message message = messageHandler.obtainMessage();
                        // Names other than CMD_POWER and CMD_SONIC are ignored.
                        switch (fields[0]) {
                            case "CMD_POWER":
                                // A CMD_POWER line with only one value fails at fields[2], and the
                                // broad catch covers that as well as a bad number.
                                try {
                                    float[] voltages = new float[]{0.0F, 0.0F};


                                    voltages[0] = Float.parseFloat(fields[1]);
                                    voltages[1] = Float.parseFloat(fields[2]);

                                    // Code 2 carries the control and load voltages, in that order.
                                    message.what = 2;
                                    message.obj = voltages;
                                    messageHandler.sendMessage(message);
                                } catch (Exception e) {
                                    // A malformed reply line is skipped.
                                }
                                break;

                            case "CMD_SONIC":
                                try {
                                    // Integer only; a decimal distance fails to parse, and the
                                    // line is skipped.
                                    int distance = Integer.parseInt(fields[1]);

                                    message.what = 3;
                                    message.obj = distance;
                                    messageHandler.sendMessage(message);
                                } catch (Exception e) {
                                    // A malformed reply line is skipped.
                                }
                                break;


                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // Sets the polling period to about one second plus the time spent above.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            // Runs after disconnect clears connected, and closes the status link.
            statusClient.disconnect();
        }
    }


    /**
     * Runs on the UI thread and applies each code: 1 shows a frame and updates the rate, 2 the
     * voltages, 3 the distance, and 4 disconnects.
     */
    private class MessageHandler extends Handler {
        /**
         * Time in milliseconds of the last ten-frame mark.
         */
        private long lastFrameTime;
        private int frameCount = 0;


        public MessageHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 2:
                    float[] voltages = (float[]) message.obj;
                    ctrlVoltageText.setText(voltages[0] + "V");
                    loadVoltageText.setText(voltages[1] + "V");
                    break;
                case 4:
                    disconnect();
                    break;
                case 1:
                    Bitmap bitmap = (Bitmap) message.obj;
                    cameraView.setImageBitmap(bitmap);
                    // The rate is recomputed every tenth frame: ten frames over 500 ms gives 10000
                    // / 500 = 20.0fps.
                    this.frameCount++;
                    if (this.frameCount == 10) {
                        this.frameCount = 0;
                        long now = System.currentTimeMillis();
                        long duration = now - this.lastFrameTime;
                        this.lastFrameTime = now;
                        DecimalFormat df = new DecimalFormat("0.0");
                        frameRateText.setText(df.format(10000.0F / duration) + "fps");
                    }
                    break;
                case 3:
                    // Unboxes the Integer that StatusReader posted.
                    int distance = (Integer) message.obj;
                    ultrasonicText.setText(distance + "cm");


                    break;
            }
        }
    }

    /**
     * Plain holder for the values that commands send; listeners write it on the UI thread, and
     * CommandTask reads it on the executor thread.
     */
    private class RobotState {
        private int servoPower;
        private int moveX;
        private int moveY;
        private int moveRotation;
        private int moveSpeed;
        private int ledRed;
        private int ledGreen;
        private int ledBlue;
        private int cameraPan;
        private int cameraTilt;
        private int positionX;
        private int positionY;
        private int height;
        private int attitudeRoll;
        private int attitudePitch;
        private int attitudeYaw;

        /**
         * Buzzer and balance start at 0, meaning off.
         */
        private int buzzer = 0;
        private int balance = 0;

        public void setBalance(int state) {
            this.balance = state;
        }

        public void setBuzzer(int state) {
            this.buzzer = state;
        }

        public void setCameraAngles(int pan, int tilt) {
            this.cameraPan = pan;
            this.cameraTilt = tilt;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setPosition(int x, int y) {
            this.positionX = x;
            this.positionY = y;
        }

        /**
         * Takes the low 24 bits as red, green and blue and drops alpha: 0xFF3366CC gives 51, 102
         * and 204.
         */
        public void setLedRgb(int color) {
            int red = (color >> 16) & 0xFF;
            int green = (color >> 8) & 0xFF;
            int blue = (color >> 0) & 0xFF;
            this.setLedChannels(red, green, blue);
        }

        public void setLedChannels(int red, int green, int blue) {
            this.ledRed = red;
            this.ledGreen = green;
            this.ledBlue = blue;
        }

        /**
         * Writes the activity's ledMode field; no RobotState field holds the mode.
         */
        public void setLedMode(int mode) {
            ledMode = mode;
        }

        /**
         * rotation is the joystick yaw; it is sent only in rotate mode.
         */
        public void setMoveVector(int x, int y, int rotation) {
            this.moveX = x;
            this.moveY = y;
            this.moveRotation = rotation;
        }

        public void setServoPower(int power) {
            this.servoPower = power;
        }


        public void setAttitude(int roll, int pitch, int yaw) {
            this.attitudeRoll = roll;
            this.attitudePitch = pitch;
            this.attitudeYaw = yaw;
        }

    }


}
