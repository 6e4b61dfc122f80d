/*
 * Screen for driving a robot over two TCP connections: video frames on one port, and commands with
 * their status replies on the other. Turning the connect toggle on opens both connections and
 * starts two threads. VideoReceiver reads length-prefixed images and passes them to UiHandler.
 * StatusReader queues power, distance and working-time queries about once a second and turns the
 * replies into handler messages. Every control builds a CommandTask and submits it to one
 * single-thread executor, so commands go out one at a time in submission order. The connected and
 * videoActive flags are shared with the background threads, and every disconnect path ends in
 * resetConnectionState on the UI thread.
 */
package com.belnelix.suhayl.belnelix.RaspiDog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.DisplayUtils;
import app.util.MediaSaver;
import util.StatusBarUtils;
import app.util.ToastUtils;
import app.led.ColorPickerDialog;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;
import com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot.HXRobotRotateSurfaceView;
import com.belnelix.suhayl.belnelix.Public.AnimationUtils;
import com.belnelix.suhayl.belnelix.Public.ProgressLinearLayout;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import network.CarConnection;

public class RaspiDogActivity extends BaseActivity {
    private final String logTag = "RaspiDogCmd::Activity";
    /**
     * The video connection uses videoPort; commandPort carries both the outgoing commands and the
     * status replies that StatusReader parses.
     */
    private final int videoPort = 8001;
    private final int commandPort = 5001;

    /**
     * One preferences file holds the last IP the user connected to, plus the LED mode and move
     * speed saved in onDestroy; defaultIp is used only when no IP has been saved yet.
     */
    private final String prefsName = "RaspiDogKeyValue";
    private final String ipPrefKey = "RaspiDog_IP_Address";
    private final String defaultIp = "192.168.1.101";

    private EditText serverIpEdit;
    private ToggleButton connectButton;
    private ToggleButton artModeToggle;
    private ToggleButton balanceModeToggle;
    private ToggleButton gravityToggle;
    private ImageView cameraView;
    private ImageButton wifiSettingsButton;
    private ImageButton buzzerButton;
    private ImageButton rgbLedButton;
    private ImageButton takePhotoButton;
    private ImageButton pageUpButton;
    private ImageButton pageDownButton;
    private ImageButton pageLeftButton;
    private ImageButton pageRightButton;
    private ImageButton pageCcwButton;
    private ImageButton pageCwButton;
    private ImageButton pageCenterButton;
    private TextView ultrasonicText;
    private TextView batteryVoltageText;
    private TextView frameRateText;
    private TextView remainWorkingTimeText;
    private TextView restingTimeText;
    private TextView stateTipsText;
    private ProgressLinearLayout workingTimeBar;
    private ProgressLinearLayout restingTimeBar;
    private HXRobotRotateSurfaceView robotSurface;
    private SeekBar cameraSeekBar;
    private TextView cameraSeekText;
    private SeekBar heightSeekBar;
    private TextView heightText;
    private SeekBar bodySeekBar;
    private TextView bodyText;
    private ColorPickerDialog ledDialog;
    private RelativeLayout moveLayout;
    private LinearLayout joystickLayout;
    private ConstraintLayout bodyLayout;

    // Message codes handled by the UI handler
    private final int MSG_FRAME = 1;
    private final int MSG_VOLTAGE = 2;
    private final int MSG_DISTANCE = 3;
    private final int MSG_DISCONNECT = 4;
    private final int MSG_WORKING_TIME = 5;

    private final int MODE_NONE = 0;
    private final int MODE_ART = 1;
    private final int MODE_BALANCE = 2;

    /**
     * Starts at -1, which matches no mode, so the first setMode(MODE_NONE) in onCreate passes the
     * equality check and really applies the layout.
     */
    private int activeMode = -1;
    private int requestedMode = MODE_NONE;

    private final int outMinX = -20;
    private final int outMaxX = 20;

    private final int outMinY = -20;
    private final int outMaxY = 20;

    private final int outMinZ = -20;
    private final int outMaxZ = 20;

    /**
     * Set true only after both connections succeed and cleared first in resetConnectionState;
     * StatusReader loops on it and CommandTask.run checks it before sending, so clearing it stops
     * both.
     */
    private boolean connected = false;
    /**
     * Only the VideoReceiver loop reads this flag; unchecking the connect toggle clears it.
     */
    private boolean videoActive = false;

    private CarConnection videoConnection;
    private CarConnection commandConnection;
    private RaspiDogCommandSender robotProtocol;

    private Socket videoSocket;
    private Socket statusSocket;
    private Handler uiHandler;
    private String serverIp;
    /**
     * With a single worker thread, commands run strictly in submission order and network writes
     * stay off the UI thread.
     */
    private ExecutorService commandExecutor = Executors.newSingleThreadExecutor();
    /**
     * Default step for movement commands; onCreate replaces it with the saved value and the speed
     * dialog changes it live.
     */
    int moveSpeed = 8;

    private int[] workingColors = {Color.RED, Color.RED, Color.GREEN, Color.GREEN};
    private float[] workingPositions = {0.0f, 0.0f, 0.0f, 1.0f};

    private int[] restingColors = {Color.WHITE, Color.WHITE, Color.BLUE, Color.BLUE};
    private float[] restingPositions = {0.0f, 1.0f, 0.0f, 1.0f};

    /**
     * UiHandler compares reported working seconds against this limit: below 180 the state is
     * Working or Resting, and at 180 or more it shows Forced rest.
     */
    private final float maxWorkingTime = 180.0f;
    private final float epsilon = 0.001f;

    private int tickCount = 0;
    Timer timer = new Timer();

    /**
     * LED mode index into the dialog's label list; restored in onCreate with 1 as the default and
     * saved in onDestroy.
     */
    private int ledMode = 0x01;

    /**
     * Touches views, so it must run on the UI thread; background threads reach it through
     * MSG_DISCONNECT instead of calling it directly.
     */
    private void resetConnectionState() {
        // Cleared before the disconnects so that StatusReader leaves its loop and any tasks still
        // queued are dropped in CommandTask.run.
        connected = false;

        if (videoConnection != null) {
            videoConnection.disconnect();
        }

        if (commandConnection != null) {
            commandConnection.disconnect();
        }

        // If the button was checked, this fires the connect listener's off branch, which clears
        // videoActive and calls this method again; on that second call the button is already
        // unchecked, so setChecked changes nothing and the listener does not fire again.
        connectButton.setChecked(false);
        serverIpEdit.setEnabled(true);
    }

    /**
     * Lets the video thread ask for a reset without touching views itself; the handler runs
     * resetConnectionState on the UI thread.
     */
    private void sendDisconnectMessage() {
        Message msg = new Message();
        msg.what = MSG_DISCONNECT;
        uiHandler.sendMessage(msg);
    }

    /**
     * The dialog has no confirm button: each slider move writes moveSpeed at once, and the next
     * movement task picks it up.
     */
    private void showSpeedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.layout_dialog_seekbar, null);
        builder.setIcon(R.drawable.setting_ico);
        builder.setTitle(getString(R.string.move_speed));
        builder.setView(dialogView);

        final TextView valueText = dialogView
                .findViewById(R.id.textView_SeekBarText);
        final SeekBar speedBar = dialogView
                .findViewById(R.id.seekBar_Setting);

        // SeekBar.setMin exists only from API 26, so on older versions the bar keeps whatever
        // limits it already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            speedBar.setMin(2);
            speedBar.setMax(10);
        }

        speedBar.setProgress(moveSpeed);
        valueText.setText("" + moveSpeed);

        // fromUser is ignored, so the initial setProgress also rewrites the label and moveSpeed
        // with the same value.
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueText.setText("" + progress);
                moveSpeed = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        builder.show();
    }

    /**
     * Sends a color only in dialog modes 1 and 3, which are "RGB" and "Blink" in the label array
     * of showLedDialog. It relies on ledDialog existing, which holds because its only caller is
     * that dialog's listener.
     */
    private void sendLedColor(int color) {
        int mode = ledDialog.getMode();
        if (!connected || (mode != 1 && mode != 3)) {
            return;
        }

        CommandTask task = new CommandTask("CMD_LED");
        // Brightness is fixed at 255, and the color int is split into its red, green and blue
        // bytes by setLedColor.
        task.setLedColor(255, color);
        commandExecutor.submit(task);
    }

    /**
     * The mode change is still recorded in ledMode by the caller even when this returns early
     * because there is no connection.
     */
    private void sendLedMode(int mode) {
        if (!connected) {
            return;
        }

        CommandTask task = new CommandTask("CMD_LED_MOD");
        task.setLedMode(mode);
        commandExecutor.submit(task);
    }

    /**
     * Must run after setContentView, because every findViewById here looks in the inflated layout.
     * It sets the initial look of the time bars, attaches the listeners and fixes the slider
     * ranges that SettingSeekBarListener maps to robot values.
     */
    void bindViews() {
        serverIpEdit = findViewById(R.id.editText_ServerIP);
        connectButton = findViewById(R.id.toggleButton_Connect);
        artModeToggle = findViewById(R.id.toggleButton_ArtMode);
        balanceModeToggle = findViewById(R.id.imageButton_FacePicker);
        gravityToggle = findViewById(R.id.toggleButton_GravityMode);
        cameraView = findViewById(R.id.imageView_Camera);
        wifiSettingsButton = findViewById(R.id.imageButton_WifiSettings);
        buzzerButton = findViewById(R.id.imageButton_Buzzer);
        rgbLedButton = findViewById(R.id.imageButton_RGBLED);
        takePhotoButton = findViewById(R.id.imageButton_TakePhoto);
        pageUpButton = findViewById(R.id.imageButton_PageUp);
        pageDownButton = findViewById(R.id.imageButton_PageDown);
        pageLeftButton = findViewById(R.id.imageButton_PageLeft);
        pageRightButton = findViewById(R.id.imageButton_PageRight);
        pageCcwButton = findViewById(R.id.imageButton_PageCCW);
        pageCwButton = findViewById(R.id.imageButton_PageCW);
        pageCenterButton = findViewById(R.id.imageButton_PageCenter);
        ultrasonicText = findViewById(R.id.textView_ultrasonic);
        batteryVoltageText = findViewById(R.id.textView_LoadBatteryVoltage);
        frameRateText = findViewById(R.id.textView_FrameRate);
        remainWorkingTimeText = findViewById(R.id.textView_RemainWorkingTime);
        restingTimeText = findViewById(R.id.textView_RestingTime);
        stateTipsText = findViewById(R.id.textView_stateTips);
        robotSurface = findViewById(R.id.sfv_RaspiDog);
        heightSeekBar = findViewById(R.id.seekBar_Height);
        heightText = findViewById(R.id.textView_skb_height);
        cameraSeekBar = findViewById(R.id.seekBar_Camera);
        cameraSeekText = findViewById(R.id.textView_skb_camera);
        bodySeekBar = findViewById(R.id.seekBar_Body_Fr_back);
        bodyText = findViewById(R.id.textView_skb_body_fr_back);
        moveLayout = findViewById(R.id.layout_move);
        joystickLayout = findViewById(R.id.layout_joystick);
        bodyLayout = findViewById(R.id.layout_skb_Body_Fr_back);
        workingTimeBar = findViewById(R.id.linearLayout_WorkingTime);
        restingTimeBar = findViewById(R.id.linearLayout_RestingTime);

        // Working bar starts empty at progress 0 and the resting bar starts full at progress 1;
        // StatusReader later sets both from the robot's replies.
        int[] initialWorkingColors = {Color.GRAY, Color.GRAY, -15550730, -15550730};
        float[] workingPos = {0.0f, 0.0f, 0.0f, 1.0f};
        workingTimeBar.setColorsAndPositions(initialWorkingColors, workingPos);
        workingTimeBar.setProgress(0);

        int[] initialRestingColors = {Color.WHITE, Color.WHITE, -1870324, -1870324};
        float[] restingPos = {0.0f, 0.0f, 0.0f, 1.0f};
        restingTimeBar.setColorsAndPositions(initialRestingColors, restingPos);
        restingTimeBar.setProgress(1);

        // Buzzer and movement buttons use touch listeners rather than clicks, so pressing and
        // releasing can each send their own command.
        buzzerButton.setOnTouchListener(new CommandTouchListener());
        wifiSettingsButton.setOnClickListener(new ControlClickListener());
        rgbLedButton.setOnClickListener(new ControlClickListener());
        takePhotoButton.setOnTouchListener(new CaptureTouchListener());
        pageUpButton.setOnTouchListener(new CommandTouchListener());
        pageDownButton.setOnTouchListener(new CommandTouchListener());
        pageLeftButton.setOnTouchListener(new CommandTouchListener());
        pageRightButton.setOnTouchListener(new CommandTouchListener());
        pageCcwButton.setOnTouchListener(new CommandTouchListener());
        pageCwButton.setOnTouchListener(new CommandTouchListener());
        pageCenterButton.setOnTouchListener(new CommandTouchListener());
        // Camera progress 0..130 becomes a head angle of 50..180 degrees; height and body both
        // span 0..40, which SettingSeekBarListener offsets into -20..20.
        cameraSeekBar.setMax(130);
        heightSeekBar.setMax(40);
        bodySeekBar.setMax(40);
        cameraSeekBar.setOnSeekBarChangeListener(new SettingSeekBarListener());
        heightSeekBar.setOnSeekBarChangeListener(new SettingSeekBarListener());
        bodySeekBar.setOnSeekBarChangeListener(new SettingSeekBarListener());
        // The attitude surface is given the same -20..20 range on all three axes, and
        // AttitudeListener passes those values on as integers.
        robotSurface.setOnChangeListener(new AttitudeListener());
        robotSurface.setOutputRange(-20, 20, -20, 20, -20, 20);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its
     * rectangle in the window; null or any other view gives false, so the keyboard is left alone.
     */
    public boolean isTouchOutsideEditText(View view, MotionEvent event) {
        if (view == null || !(view instanceof EditText)) {
            return false;
        }

        int[] location = new int[]{0, 0};
        view.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        int bottom = view.getHeight() + top;
        int right = view.getWidth() + left;
        // Comparisons are strict, so a touch exactly on an edge counts as outside: with left 100
        // and width 200, x values of 100 and 300 both hide the keyboard.
        boolean insideX = event.getX() > left;
        boolean withinRight = event.getX() < right;
        boolean insideY = event.getY() > top;
        boolean withinBottom = event.getY() < bottom;
        return !insideX || !withinRight || !insideY || !withinBottom;
    }

    /**
     * Sensors are registered only while gravity control is on, and unregistered again when it is
     * switched off.
     */
    void setGravityControl(boolean enabled) {
        if (enabled) {
            robotSurface.registerSensors();
            robotSurface.setGravityControl(true);
        } else {
            robotSurface.unregisterSensors();
            robotSurface.setGravityControl(false);
        }
    }

    /**
     * Each call builds a new dialog and replaces ledDialog, starting it at the stored ledMode so
     * that the dialog reopens in the last chosen mode.
     */
    void showLedDialog() {
        String[] modeLabels = new String[]{"OFF", "RGB", "Following", "Blink", "Breathing", "Rainbow"};
        ledDialog = new ColorPickerDialog(this, modeLabels);
        ledDialog.setMode(ledMode);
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
     * Shows the widgets for one mode: NONE and BALANCE show the movement pad, and ART shows the
     * attitude surface, body slider and gravity toggle instead.
     */
    void setMode(int mode) {
        // Recorded before the early return, so a repeated request for the current mode still
        // updates it but triggers no animation or toggle changes.
        requestedMode = mode;
        if (activeMode == mode) {
            return;
        }

        // Assigned before the switch because setChecked below can fire a toggle listener that
        // calls setMode again; the re-entrant call then sees the same mode and returns at once.
        activeMode = mode;
        switch (mode) {
            case MODE_NONE:
                AnimationUtils.setViewVisibleAnimated(moveLayout, AnimationUtils.AnimationState.STATE_SHOW, 500L);
                AnimationUtils.setViewVisibleAnimated(robotSurface, AnimationUtils.AnimationState.STATE_HIDDEN, 500L);
                AnimationUtils.setViewVisibleAnimated(bodyLayout, AnimationUtils.AnimationState.STATE_HIDDEN, 500L);
                AnimationUtils.setViewVisibleAnimated(gravityToggle, AnimationUtils.AnimationState.STATE_HIDDEN, 500L);
                artModeToggle.setChecked(false);
                balanceModeToggle.setChecked(false);
                break;
            case MODE_ART:
                if (moveLayout.getVisibility() == View.VISIBLE) {
                    AnimationUtils.setViewVisibleAnimated(moveLayout, AnimationUtils.AnimationState.STATE_HIDDEN, 500L);
                }
                AnimationUtils.setViewVisibleAnimated(robotSurface, AnimationUtils.AnimationState.STATE_SHOW, 500L);
                AnimationUtils.setViewVisibleAnimated(bodyLayout, AnimationUtils.AnimationState.STATE_SHOW, 500L);
                AnimationUtils.setViewVisibleAnimated(gravityToggle, AnimationUtils.AnimationState.STATE_SHOW, 500L);
                artModeToggle.setChecked(true);
                balanceModeToggle.setChecked(false);

                // Setting progress 0 fires SettingSeekBarListener, which sends CMD_HORIZON with
                // -20, because the offset is progress minus 20. If the bar is already at 0, no
                // change callback fires and nothing is sent.
                bodySeekBar.setProgress(0);
                break;
            case MODE_BALANCE:
                AnimationUtils.setViewVisibleAnimated(moveLayout, AnimationUtils.AnimationState.STATE_SHOW, 500L);
                AnimationUtils.setViewVisibleAnimated(robotSurface, AnimationUtils.AnimationState.STATE_HIDDEN, 500L);
                AnimationUtils.setViewVisibleAnimated(bodyLayout, AnimationUtils.AnimationState.STATE_HIDDEN, 500L);
                AnimationUtils.setViewVisibleAnimated(gravityToggle, AnimationUtils.AnimationState.STATE_HIDDEN, 500L);
                artModeToggle.setChecked(false);
                balanceModeToggle.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * On a finger-down, hides the soft keyboard when the touch lands outside the focused EditText,
     * then dispatches normally. Other actions go to the window first and fall back to
     * onTouchEvent, as the default Activity dispatch does.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();
            if (isTouchOutsideEditText(currentFocus, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }

        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    /**
     * Order matters here: the layout is inflated before bindViews, the handler exists before any
     * connection can report loss, and setMode and the slider values are applied last, once all
     * listeners are attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        StatusBarUtils.setTransparent(this, true);
        setContentView(R.layout.activity_raspi_dog);
        bindViews();

        // The saved IP fills the text field and the CarConnection constructors, but connect is
        // later given whatever IP the field holds at that moment.
        SharedPreferences preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        serverIp = preferences.getString(ipPrefKey, defaultIp);
        serverIpEdit.setText(serverIp);
        ledMode = preferences.getInt("LED_MODE", 1);
        moveSpeed = preferences.getInt("MOVE_SPEED", 8);
        // Both connections get a DisconnectListener, so losing either one resets the whole screen
        // through MSG_DISCONNECT.
        videoConnection = new CarConnection(serverIp, videoPort);
        commandConnection = new CarConnection(serverIp, commandPort);
        robotProtocol = new RaspiDogCommandSender(commandConnection);
        videoConnection.setConnectionListener(new DisconnectListener());
        commandConnection.setConnectionListener(new DisconnectListener());
        uiHandler = new UiHandler();
        // Connecting runs directly in the toggle's listener on the UI thread; disconnecting is the
        // off branch, which is also reached whenever resetConnectionState unchecks the button.
        connectButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ToastUtils.showResource(RaspiDogActivity.this, R.string.connecting);
                    String enteredIp = serverIpEdit.getText().toString();
                    // The command connection is opened first; because of the short-circuit, video
                    // is not tried if it fails. If command succeeds but video fails, connected
                    // stays false, and the failure branch below closes the open connection through
                    // resetConnectionState.
                    if (commandConnection.connect(enteredIp) && videoConnection.connect(enteredIp)) {
                        // serverIp keeps the value loaded in onCreate, so the IP is saved whenever
                        // the entered text differs from that startup value.
                        if (!serverIp.equals(enteredIp)) {
                            SharedPreferences.Editor editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
                            editor.putString(ipPrefKey, enteredIp);
                            editor.commit();
                        }

                        connectButton.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected_ico, null));
                        videoSocket = videoConnection.getSocket();
                        statusSocket = commandConnection.getSocket();
                        // Both flags are set before the threads start, because each thread's loop
                        // checks its flag straight away and would exit at once if it were still
                        // false.
                        videoActive = true;
                        connected = true;
                        serverIpEdit.setEnabled(false);
                        new Thread(new VideoReceiver()).start();
                        new Thread(new StatusReader()).start();
                        ToastUtils.showResource(RaspiDogActivity.this, R.string.connecting_succeed);
                        connectButton.setText(R.string.disconnect);
                    }

                    // Unchecking here fires the off branch of this listener, which resets the
                    // connections and re-enables the IP field.
                    if (!connected) {
                        connectButton.setChecked(false);
                        ToastUtils.showResource(RaspiDogActivity.this, R.string.connecting_failed);
                    }
                } else {
                    ToastUtils.showResource(RaspiDogActivity.this, R.string.disconnect);
                    connectButton.setText(R.string.connect);
                    connectButton.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected_ico, null));
                    videoActive = false;
                    resetConnectionState();
                }
            }
        });
        // Clicking toggles the state and fires the checked listener before onClick runs, so
        // ControlClickListener sees the new state. Returning to MODE_NONE happens only on a user
        // click, never when setMode unchecks the toggle itself.
        artModeToggle.setOnClickListener(new ControlClickListener());
        artModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setMode(MODE_ART);
                    artModeToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_art_mode_active, null));
                } else {
                    artModeToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_art_mode_inactive, null));
                }
            }
        });
        // Follows the same click and checked split as the art toggle, but the checked listener
        // also tells the robot to turn balance on or off.
        balanceModeToggle.setOnClickListener(new ControlClickListener());
        balanceModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setMode(MODE_BALANCE);
                    // Sent on every check change, including those made by setMode; CommandTask.run
                    // drops it if there is no connection.
                    CommandTask task = new CommandTask("CMD_BALANCE");
                    task.setBalance(1);
                    commandExecutor.submit(task);
                    balanceModeToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_balance_active, null));
                } else {
                    CommandTask task = new CommandTask("CMD_BALANCE");
                    task.setBalance(0);
                    commandExecutor.submit(task);
                    balanceModeToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_balance_inactive, null));
                }
            }
        });
        // Only switches sensor-driven control of the attitude surface; the toggle is visible only
        // in MODE_ART.
        gravityToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setGravityControl(true);
                    gravityToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_gravity_active, null));
                } else {
                    setGravityControl(false);
                    gravityToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_gravity_inactive, null));
                }
            }
        });
        // These setProgress calls fire SettingSeekBarListener and queue head, height and body
        // tasks, which run drops because there is no connection yet. The displayed values are a
        // 90° head angle and a 0 mm body offset.
        setMode(MODE_NONE);
        cameraSeekBar.setProgress(40);
        heightSeekBar.setProgress(10);
        bodySeekBar.setProgress(20);
    }

    /**
     * IP is saved at connect time; this saves the LED mode and move speed, and commit writes them
     * synchronously before returning.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        resetConnectionState();

        // resetConnectionState above has already cleared connected, so the background loops stop
        // on their next check.
        SharedPreferences.Editor editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
        editor.putInt("LED_MODE", ledMode);
        editor.putInt("MOVE_SPEED", moveSpeed);
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Posts the loss to uiHandler instead of resetting directly, so the reset runs on the main
     * thread whatever thread reports the loss.
     */
    class DisconnectListener implements CarConnection.ConnectionListener {
        @Override
        public void onConnectionLost() {
            Message msg = new Message();
            msg.what = MSG_DISCONNECT;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Created with the no-argument constructor in onCreate, so it runs on the main thread and is
     * the only place background results reach the views.
     */
    private class UiHandler extends Handler {
        /**
         * Frame counter for the rate display; it is reset to zero every 10 frames.
         */
        private int frameCount = 0;
        private long lastFrameTime;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The rate is recomputed once every 10 frames as 10000 divided by the milliseconds
                // those frames took: 10 frames in 500 ms shows "20.0fps".
                case MSG_FRAME:
                    Bitmap image = (Bitmap) msg.obj;
                    cameraView.setImageBitmap(image);
                    frameCount++;
                    if (frameCount == 10) {
                        frameCount = 0;
                        long now = System.currentTimeMillis();
                        long interval = now - lastFrameTime;
                        lastFrameTime = now;
                        DecimalFormat decimalFormat = new DecimalFormat("0.0");
                        frameRateText.setText(decimalFormat.format(10000.0f / interval) + "fps");
                    }
                    break;
                case MSG_VOLTAGE:
                    float voltage = (float) msg.obj;
                    batteryVoltageText.setText(voltage + "V");
                    break;
                case MSG_DISTANCE:
                    int distance = (int) msg.obj;
                    ultrasonicText.setText(distance + "cm");
                    break;
                case MSG_DISCONNECT:
                    resetConnectionState();
                    break;
                // For example, 120 working and 0 resting seconds shows Working, 120 and 30 shows
                // Resting, and 180 or more working seconds shows Forced rest whatever the resting
                // value is.
                case MSG_WORKING_TIME:
                    int workingSeconds = msg.arg1;
                    int restingSeconds = msg.arg2;
                    remainWorkingTimeText.setText(workingSeconds + "s");
                    restingTimeText.setText(restingSeconds + "s");

                    String status;
                    if (workingSeconds < maxWorkingTime) {
                        status = restingSeconds > 0 ? getString(R.string.Resting) : getString(R.string.Working);
                    } else {
                        status = getString(R.string.Forced_Rest);
                    }

                    stateTipsText.setText(status);
                    break;
            }
        }
    }

    /**
     * Handles the LED and speed dialogs, and returns to MODE_NONE when the user clicks a mode
     * toggle off.
     */
    private class ControlClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == rgbLedButton) {
                showLedDialog();
            } else if (v == wifiSettingsButton) {
                showSpeedDialog();
            } else if (v == artModeToggle && !artModeToggle.isChecked()) {
                setMode(MODE_NONE);
            } else if (v == balanceModeToggle && !balanceModeToggle.isChecked()) {
                setMode(MODE_NONE);
            }
        }
    }

    /**
     * Sends a command on press and a matching command on release, and dims the button while it is
     * held. Returns true on every path, which consumes the event so the release is delivered to
     * this listener.
     */
    private class CommandTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            CommandTask task = null;
            // Only DOWN and UP are acted on; every other action, moves included, returns without a
            // command.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.1f);
                if (view == buzzerButton) {
                    if (!connected) {
                        return true;
                    }
                    task = new CommandTask("CMD_BUZZER");
                    task.setBuzzer(1);
                } else {
                    // Any non-buzzer press first returns the screen to MODE_NONE, even with no
                    // connection.
                    setMode(MODE_NONE);
                    if (!connected) {
                        return true;
                    }
                    if (view == pageUpButton) {
                        task = new CommandTask("CMD_MOVE_FORWARD");
                        task.setMoveStep(moveSpeed);
                    } else if (view == pageDownButton) {
                        task = new CommandTask("CMD_MOVE_BACKWARD");
                        task.setMoveStep(moveSpeed);
                    } else if (view == pageLeftButton) {
                        task = new CommandTask("CMD_MOVE_LEFT");
                        task.setMoveStep(moveSpeed);
                    } else if (view == pageRightButton) {
                        task = new CommandTask("CMD_MOVE_RIGHT");
                        task.setMoveStep(moveSpeed);
                    } else if (view == pageCcwButton) {
                        task = new CommandTask("CMD_TURN_LEFT");
                        task.setMoveStep(moveSpeed);
                    } else if (view == pageCwButton) {
                        task = new CommandTask("CMD_TURN_RIGHT");
                        task.setMoveStep(moveSpeed);
                    } else if (view == pageCenterButton) {
                        // Center sends relax with no step value and has no release command.
                        task = new CommandTask("CMD_RELAX");
                    } else {
                        return true;
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Restores the dimmed button even with no connection, so the alpha never stays at
                // 0.1.
                view.setAlpha(1.0f);
                if (!connected) {
                    return true;
                }
                if (view == buzzerButton) {
                    task = new CommandTask("CMD_BUZZER");
                    task.setBuzzer(0);
                } else if (view == pageUpButton || view == pageDownButton || view == pageLeftButton || view == pageRightButton || view == pageCcwButton || view == pageCwButton) {
                    // Each of the six movement buttons sends a stop on release, carrying the
                    // current moveSpeed as its step.
                    task = new CommandTask("CMD_MOVE_STOP");
                    task.setMoveStep(moveSpeed);
                } else {
                    return true;
                }
            } else {
                return true;
            }

            commandExecutor.submit(task);
            return true;
        }
    }

    /**
     * Saves the frame currently shown in the camera view when the capture button is released.
     */
    private class CaptureTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.1f);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setAlpha(1.0f);
                if (v == takePhotoButton) {
                    // The image comes from the ImageView's own drawable, so the saved picture is
                    // the last frame UiHandler displayed.
                    Bitmap bitmap = ((BitmapDrawable) cameraView.getDrawable()).getBitmap();
                    if (MediaSaver.saveImage(RaspiDogActivity.this, bitmap)) {
                        ToastUtils.showResource(RaspiDogActivity.this, R.string.TipsForSaveVideoCaptureSuccess);
                    } else {
                        ToastUtils.showResource(RaspiDogActivity.this, R.string.TipsForSaveVideoCaptureFailed);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Maps each slider's progress to a robot value, updates its label and queues the command.
     * fromUser is ignored, so changes made by code (setMode, onCreate) send commands as well.
     */
    private class SettingSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(logTag, "onProgressChanged" + progress);
            CommandTask task = null;
            // The head angle is progress plus 50, so 0..130 becomes 50..180 degrees; the initial
            // progress 40 gives 90°.
            if (seekBar == cameraSeekBar) {
                int angle = progress + 50;
                cameraSeekText.setText(getString(R.string.head) + ":" + angle + "°");
                task = new CommandTask("CMD_HEAD");
                task.setHeadAngle(angle);
            } else if (seekBar == heightSeekBar) {
                // Progress 0..40 is shown as 80..120 mm but sent as height - 100, so the robot
                // receives -20..20. For example, the initial progress 10 shows 90 mm and sends
                // -10.
                int height = progress + 80;
                heightText.setText(getString(R.string.height) + ":" + height + "mm");
                task = new CommandTask("CMD_HEIGHT");
                task.setHeight(height - 100);
            } else if (seekBar == bodySeekBar) {
                // Offset is progress minus 20, so 0..40 becomes -20..20 mm; progress 20 is 0 mm.
                int bodyOffset = progress - 20;
                bodyText.setText(getString(R.string.body) + ":" + bodyOffset + "mm");
                task = new CommandTask("CMD_HORIZON");
                task.setBodyOffset(bodyOffset);
            } else {
                return;
            }
            commandExecutor.submit(task);
        }

        /**
         * Swaps in the pressed thumb. On versions before Lollipop it also makes the bar 30 dp tall
         * while dragged and restores 20 dp when released.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.d(logTag, "onStartTrackingTouch");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.qdrobot_seekbar_thumb_pressed, null));
            } else {
                seekBar.setThumb(ContextCompat.getDrawable(getApplicationContext(), R.drawable.qdrobot_seekbar_thumb_pressed));
                ViewGroup.LayoutParams params = seekBar.getLayoutParams();
                params.height = DisplayUtils.dpToPx(getApplicationContext(), 30.0f);
                seekBar.setLayoutParams(params);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d(logTag, "onStopTrackingTouch");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.qdrobot_seekbar_thumb_normal, null));
            } else {
                seekBar.setThumb(ContextCompat.getDrawable(getApplicationContext(), R.drawable.qdrobot_seekbar_thumb_normal));
                ViewGroup.LayoutParams params = seekBar.getLayoutParams();
                params.height = DisplayUtils.dpToPx(getApplicationContext(), 20.0f);
                seekBar.setLayoutParams(params);
            }
        }
    }

    /**
     * Queues a new task for every change the surface reports, so a continuous drag produces a
     * steady stream of attitude commands.
     */
    private class AttitudeListener implements HXRobotRotateSurfaceView.OnChangeListener {
        @Override
        public void onOutputChanged(float x, float y, float z) {
            CommandTask task = new CommandTask("CMD_ATTITUDE");
            // Casting truncates toward zero, and z is negated to give yaw: x 12.7 becomes roll 12,
            // and z 5.9 becomes yaw -5.
            task.setAttitude((int) x, (int) y, (int) (-z));
            commandExecutor.submit(task);
        }
    }

    /**
     * One queued command: a name plus only the fields that command uses. Fields that are not set
     * stay 0, as do buzzer and balance by default.
     */
    private class CommandTask implements Runnable {
        private String command;
        private int moveStep;
        private int ledRed;
        private int ledGreen;
        private int ledBlue;
        private int ledBrightness;
        private int ledModeValue;
        private int buzzerState = 0;
        private int heightValue;
        private int headAngle;
        private int bodyOffsetValue;
        private int roll;
        private int pitch;
        private int yaw;
        private int balanceState = 0;

        /**
         * The name selects the send method in run; a name that no case matches does nothing.
         */
        CommandTask(String command) {
            this.command = command;
        }

        public void setAttitude(int roll, int pitch, int yaw) {
            this.roll = roll;
            this.pitch = pitch;
            this.yaw = yaw;
        }

        public void setBalance(int state) {
            this.balanceState = state;
        }

        public void setBuzzer(int state) {
            this.buzzerState = state;
        }

        public void setHeadAngle(int angle) {
            this.headAngle = angle;
        }

        public void setHeight(int height) {
            this.heightValue = height;
        }

        public void setBodyOffset(int offset) {
            this.bodyOffsetValue = offset;
        }

        /**
         * Splits an ARGB int into bytes and drops the alpha: 0xFF3366CC gives red 51, green 102
         * and blue 204.
         */
        public void setLedColor(int brightness, int color) {
            setLedRgb(brightness, (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);
        }

        public void setLedRgb(int brightness, int red, int green, int blue) {
            this.ledBrightness = brightness;
            this.ledRed = red;
            this.ledGreen = green;
            this.ledBlue = blue;
        }

        public void setLedMode(int mode) {
            this.ledModeValue = mode;
        }

        public void setMoveStep(int step) {
            this.moveStep = step;
        }

        /**
         * Runs on the executor thread.
         */
        @Override
        public synchronized void run() {
            // Checked when the task runs rather than when it is created, so tasks still queued at
            // disconnect are discarded.
            if (!connected) {
                return;
            }
            // Locking robotProtocol serializes sends with any other code that locks the same
            // sender object.
            synchronized (robotProtocol) {
                switch (command) {
                    case "CMD_MOVE_FORWARD":
                    case "CMD_MOVE_BACKWARD":
                    case "CMD_MOVE_LEFT":
                    case "CMD_MOVE_RIGHT":
                    case "CMD_TURN_LEFT":
                    case "CMD_TURN_RIGHT":
                    case "CMD_MOVE_STOP":
                        // Movement commands pass their own name together with the step, so all
                        // seven share one send call.
                        robotProtocol.sendCustom(command, moveStep);
                        break;
                    case "CMD_BUZZER":
                        robotProtocol.sendBuzzer(buzzerState);
                        break;
                    case "CMD_BALANCE":
                        robotProtocol.sendBalance(balanceState);
                        break;
                    case "CMD_HEAD":
                        robotProtocol.sendHead(headAngle);
                        break;
                    case "CMD_HEIGHT":
                        robotProtocol.sendHeight(heightValue);
                        break;
                    case "CMD_HORIZON":
                        robotProtocol.sendHorizon(bodyOffsetValue);
                        break;
                    case "CMD_ATTITUDE":
                        robotProtocol.sendAttitude(roll, pitch, yaw);
                        break;
                    case "CMD_LED":
                        robotProtocol.sendLed(ledBrightness, ledRed, ledGreen, ledBlue);
                        break;
                    case "CMD_LED_MOD":
                        robotProtocol.sendLedMode(ledModeValue);
                        break;
                    case "CMD_POWER":
                        robotProtocol.sendPower();
                        break;
                    case "CMD_SONIC":
                        robotProtocol.sendSonic();
                        break;
                    case "CMD_WORKING_TIME":
                        robotProtocol.sendWorkingTime();
                        break;
                    case "CMD_RELAX":
                        robotProtocol.sendRelax();
                        break;
                }
            }
        }
    }

    /**
     * Each pass queues three status queries, reads whatever reply bytes are already waiting on the
     * command socket, dispatches them and sleeps one second. The queries run later on the
     * executor, so a pass can read replies to earlier queries.
     */
    private class StatusReader implements Runnable {
        @Override
        public void run() {
            // Ends once resetConnectionState clears connected; the sleep means this can take up to
            // about a second.
            while (connected) {
                CommandTask task = new CommandTask("CMD_POWER");
                commandExecutor.submit(task);
                task = new CommandTask("CMD_SONIC");
                commandExecutor.submit(task);
                task = new CommandTask("CMD_WORKING_TIME");
                commandExecutor.submit(task);

                try {
                    // Each pass wraps the same socket input stream again; at most 1024 bytes are
                    // read per pass.
                    DataInputStream inputStream = new DataInputStream(statusSocket.getInputStream());
                    byte[] buffer = new byte[1024];
                    // When nothing is available, the buffer stays all zeros. The trim below also
                    // strips the zero bytes in the unused tail, since they fall below the space
                    // character.
                    if (inputStream.available() > 0) {
                        inputStream.read(buffer);
                    }
                    // Replies are newline-separated, fields separated by '#'
                    String[] commands = new String(buffer).trim().split("\n");
                    for (String command : commands) {
                        String[] parts = command.split("#");
                        // Lines with fewer than two '#'-separated fields are skipped.
                        if (parts.length < 2) {
                            continue;
                        }
                        // A message is obtained for every line, but it is only sent for the three
                        // reply names handled below.
                        Message msg = uiHandler.obtainMessage();
                        switch (parts[0]) {
                            case "CMD_POWER":
                                try {
                                    final float voltage = Float.parseFloat(parts[1]);
                                    msg.what = MSG_VOLTAGE;
                                    msg.obj = voltage;
                                    uiHandler.sendMessage(msg);
                                } catch (Exception e) {
                                }
                                break;
                            case "CMD_SONIC":
                                try {
                                    int distance = Integer.parseInt(parts[1]);
                                    msg.what = MSG_DISTANCE;
                                    msg.obj = distance;
                                    uiHandler.sendMessage(msg);
                                } catch (Exception e) {
                                }
                                break;
                            case "CMD_WORKING_TIME":
                                try {
                                    final int workingSeconds = Integer.parseInt(parts[1]);
                                    // A working-time reply needs three fields; when the third is
                                    // missing, the index exception is caught below and the line is
                                    // ignored.
                                    final int restingSeconds = Integer.parseInt(parts[2]);
                                    msg.what = MSG_WORKING_TIME;
                                    msg.arg1 = workingSeconds;
                                    msg.arg2 = restingSeconds;
                                    uiHandler.sendMessage(msg);
                                    // Bar fractions: working seconds over 180, and one minus
                                    // resting seconds over 60. For example, 90 working seconds
                                    // fills half the bar, and 15 resting seconds sets that bar to
                                    // 0.75.
                                    final float workingProgress = workingSeconds / 180.0f;
                                    // post runs the bar update on the UI thread, because this code
                                    // is on the status thread.
                                    workingTimeBar.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            workingTimeBar.setProgress(workingProgress);
                                        }
                                    });
                                    restingTimeBar.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            restingTimeBar.setProgress(1.0f - (restingSeconds / 60.0f));
                                        }
                                    });
                                } catch (Exception e) {
                                }
                                break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // Sets the polling rate to about one round of queries per second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Closes the command connection from this thread once the loop has ended.
            commandConnection.disconnect();
        }
    }

    /**
     * Reads frames as a 4-byte length followed by that many image bytes, decodes each frame into a
     * Bitmap and sends it to UiHandler.
     */
    private class VideoReceiver implements Runnable {
        @Override
        public void run() {
            DataInputStream inputStream = null;
            try {
                inputStream = new DataInputStream(videoSocket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            while (videoActive) {
                byte[] header = new byte[4];
                try {
                    // readFully blocks until all four bytes arrive; a failure here means the
                    // stream is gone, so the screen is reset and the loop ends.
                    inputStream.readFully(header, 0, 4);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendDisconnectMessage();
                    break;
                }
                // Each frame is preceded by its length as a little-endian 32-bit integer
                int length = ((header[3] & 0xFF) << 24) | ((header[2] & 0xFF) << 16) | ((header[1] & 0xFF) << 8) | (header[0] & 0xFF);
                // Lengths from 0 to 5120000 bytes are accepted. Header bytes 00 10 00 00 give
                // 4096; anything out of range resets the connection.
                if (length <= 5120000 && length >= 0) {
                    int offset = 0;
                    byte[] frame = new byte[length];
                    while (offset < length) {
                        int remaining = length - offset;
                        // Reads in chunks of at most 4096 bytes: a 10000-byte frame is read as
                        // 4096, 4096 and then 1808.
                        int maxChunkSize = 4096;
                        try {
                            if (maxChunkSize >= remaining) {
                                inputStream.readFully(frame, offset, remaining);
                                offset += remaining;
                            } else {
                                inputStream.readFully(frame, offset, maxChunkSize);
                                offset += maxChunkSize;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    // Decoding goes through BitmapFactory; for bytes it cannot decode it returns
                    // null.
                    ByteArrayInputStream frameStream = new ByteArrayInputStream(frame);
                    Bitmap bitmap = BitmapFactory.decodeStream(frameStream);
                    Message msg = uiHandler.obtainMessage();
                    msg.what = MSG_FRAME;
                    // A frame that fails to decode is skipped without a message, and the loop goes
                    // on to the next header.
                    if (bitmap != null) {
                        msg.obj = bitmap;
                        uiHandler.sendMessage(msg);
                    }
                } else {
                    // An out-of-range length means the framing can no longer be trusted, so the
                    // screen is reset and the loop exits.
                    sendDisconnectMessage();
                    break;
                }
            }
            // Runs only after videoActive turns false, or a bad length or a failed header read
            // breaks the loop, so the socket is closed by this thread rather than the UI.
            videoConnection.disconnect();
        }
    }
}
