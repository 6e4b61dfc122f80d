/*
 * Runs a remote-control screen for a four-wheel car over two TCP connections: one on framePort
 * streams length-prefixed camera frames, and one on commandPort carries commands and battery
 * replies. Joystick, cross stick, tab, buzzer, LED and face controls write into one shared
 * CommandState and submit a CommandTask to a single-thread executor, which sends the named command
 * through CommandSender while connected is true. Once the connect toggle succeeds, a FrameReceiver
 * thread decodes frames and a PowerPollTask thread requests and parses the voltage about once a
 * second. Both threads post Messages to UiHandler, which draws frames, shows fps and voltage, and
 * runs disconnect on the UI thread when the link is lost. User settings are loaded from
 * SharedPreferences in onCreate and written back in onDestroy.
 */
package com.belnelix.suhayl.belnelix.ESP324WDCar;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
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

import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.ContextCompat;
import app.led.ColorPickerDialog;
import network.CarConnection;
import util.BitmapUtils;
import app.util.DisplayUtils;
import app.util.MediaSaver;
import util.WindowUtils;
import app.util.ToastUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;
import com.belnelix.suhayl.belnelix.Stick.CrossStick;
import com.belnelix.suhayl.belnelix.Stick.JoystickWithGravityView;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Application for controlling Esp32_4wdCar
 */

public class Esp32_4wdCarActivity extends BaseActivity {

    private final String logTag = "ESP";

    private final int framePort = 7000, commandPort = 4000;

    //Storing recently used IP Address
    private final String prefsName = "ESP32CarKeyValue";
    /**
     * ipAddressKey names the preferences entry holding the last address that connected; defaultIp
     * fills the address box when nothing has been stored yet.
     */
    private final String ipAddressKey = "ESP32Car_IP_Address", defaultIp = "192.168.1.101";
    /**
     * Loaded once in onCreate. The connect handler compares the typed address with it to decide
     * whether the typed one must be stored.
     */
    private String ipAddress;

    private final int fourthCode = 4, thirdCode = 3, secondCode = 2, firstCode = 1;

    /**
     * Handed to joystick.setOutputRange in initViews; MotorJoystickListener receives dx and dy
     * through that view.
     */
    private final int[] joystickRange = {+4096, -4096, +4096, -4096};

    /**
     * Handed to crossStick.setOutputRange; the offsets the stick reports are cast to int and sent
     * as camera angles.
     */
    private final int[] crossStickRange = {+180, 0, +180, 0};

    /**
     * connected gates every CommandTask and keeps PowerPollTask looping, while videoRunning keeps
     * FrameReceiver looping. disconnect clears only connected, so the frame loop ends either when
     * videoRunning goes false or when a read fails.
     */
    private boolean connected = false, videoRunning = false;

    //ExecutorService - sends commands
    private ExecutorService commandExecutor = Executors.newSingleThreadExecutor();

    //Connection whose socket delivers camera frames
    private CarConnection frameClient;

    /**
     * Taken from frameClient after a successful connect; FrameReceiver reads length headers and
     * frame bytes from its input stream.
     */
    private Socket frameSocket;

    //Connection used for commands and battery readings
    private CarConnection commandClient;

    /**
     * Taken from commandClient after a successful connect; PowerPollTask reads CMD_POWER replies
     * straight from this socket's input stream.
     */
    private Socket commandSocket;

    //Handles messages on the UI thread
    private Handler uiHandler;

    //Slider to adjust motor motion
    private SeekBar speedSeekBar;

    /**
     * Bound only inside showSettingsDialog; SpeedSeekBarListener writes the speed percentage text
     * into it.
     */
    private TextView speedLabel;

    //UI elements and controls
    private EditText ipEditText;
    private ToggleButton connectToggle;
    /**
     * facePickerButton, rgbLedButton and wifiSettingsButton share one ToolbarClickListener that
     * tells them apart by identity. buzzerButton has its own touch listener.
     */
    private ImageButton wifiSettingsButton, facePickerButton, rgbLedButton, buzzerButton;
    private ImageButton takePhotoButton;
    private ToggleButton videoToggle;
    private TextView batteryVoltageText, frameRateText, mirrorLabel;
    private ImageView cameraView;
    private ImageView mainPhotoView;
    private ImageView faceBackgroundView;

    private JoystickWithGravityView joystick;
    private CrossStick crossStick;

    //TabLayout
    private TabLayout tabLayout;

    /**
     * Percentage that MotorJoystickListener scales dx and dy by; 100 leaves the stick values
     * unscaled. It is restored and saved under SPEED_LIMITED.
     */
    int speedLimit = 80;

    //Command State
    CommandState command = new CommandState();

    //ColorPickerDialog
    private ColorPickerDialog ledDialog;
    /**
     * Lets the anonymous and inner listeners pass the activity to toasts, dialogs and MediaSaver.
     */
    private Context context = this;
    /**
     * Index into the modes array of showLedDialog. CommandState.setLedMode writes this field too,
     * and CMD_LED_MOD sends this field rather than a copy held by the state object.
     */
    private int ledMode = 1;

    /**
     * Restored in onCreate and saved in onDestroy; the settings dialog applies it to cameraView
     * through the mirror toggle's listener.
     */
    private boolean cameraMirrored = false;
    private boolean cameraFullScreen = false;
    /**
     * Degrees each frame is rotated by in UiHandler. Starting from 0, the rotate button cycles it
     * through 0, 90, 180 and 270.
     */
    private int cameraRotation = 0;

    private ImageButton rotateButton;
    private TextView rotateAngleText;
    private TextView fullScreenLabel;

    private ToggleButton mirrorToggle, fullScreenToggle;

    /**
     * Display names indexed by faceIndex. Their order matches the face constants below, and the
     * same index is sent to the car as the matrix mode.
     */
    private String[] faceNames = {"NONE", "DIZZY", "CRY", "HAPPY", "RIGHT", "LEFT", "BLINK", "RANDOM"};
    /**
     * faceIndex is moved between 0 and faceCount - 1 by the previous and next buttons. matrixMode
     * is the value CMD_MATRIX_MOD sends, set through CommandState.setMatrixMode.
     */
    private int faceIndex = 0, faceCount = faceNames.length, matrixMode = 0;

    /**
     * Case labels for setFaceExpression; each equals the position of its name in faceNames.
     */
    private final int faceNone = 0, faceDizzy = 1, faceCry = 2, faceHappy = 3,
            faceRight = 4, faceLeft = 5, faceBlink = 6, faceRandom = 7;

    private ImageButton facePrevButton, faceNextButton;

    /**
     * Foreground image that shows the chosen face drawable; blinkAnimator fades its alpha for
     * BLINK.
     */
    private ImageView faceAlphaView;
    /**
     * Shown only while RANDOM is selected; tapping it resends the current matrix mode.
     */
    private ImageView faceRefreshButton;

    /**
     * Holds the last face drawable that was started as an animation.
     */
    private Animatable faceAnimatable;
    /**
     * Kept in a field so that a later non-blink selection can cancel the running blink.
     */
    private ObjectAnimator blinkAnimator;

    private TextView faceDialogTitle;
    private TextView faceModeText;


    /**
     * Closes both connections first, then saves the user settings under the same keys onCreate
     * reads. commit writes synchronously, so the values are stored before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnect();

        SharedPreferences.Editor editor = this.getSharedPreferences(prefsName, MODE_PRIVATE).edit();
        editor.putInt("LED_MODE", ledMode);
        editor.putInt("SPEED_LIMITED", speedLimit);
        editor.putInt("FACE_SELECTION", faceIndex);
        editor.putBoolean("CAMERA_IS_MIRRORED", cameraMirrored);
        editor.putInt("CAMERA_ROTATION", cameraRotation);
        editor.putBoolean("CAMERA_IS_FULLSCREEN", cameraFullScreen);
        editor.commit();
    }

    //Runnable to send CMD_*** status to the car
    private class CommandTask implements Runnable {

        /**
         * Command name matched against the CMD_ strings in run; a name that matches no case sends
         * nothing.
         */
        private String command;
        /**
         * The shared CommandState, read when the task runs rather than when it is made, so the
         * task sends whatever values the state holds at that moment. It stays null for the
         * one-argument constructor, which in this class only the CMD_POWER request uses.
         */
        private CommandState params;

        CommandTask(String _command) {
            command = _command;
        }

        CommandTask(String _command, CommandState _params) {
            command = _command;
            params = _params;
        }

        /**
         * Sends nothing once connected is false, so tasks still queued at a disconnect are dropped
         * as they reach the executor. Locking commandSender keeps each send whole against any
         * other code that also locks it.
         */
        @Override
        public synchronized void run() {

            if (connected) {
                synchronized (commandSender) {
                    switch (command) {
                        case "CMD_MOTOR":
                            commandSender.sendMotor(params.wheel1, params.wheel2, params.wheel3, params.wheel4);
                            break;

                        case "CMD_POWER":
                            commandSender.sendPower();
                            break;

                        case "CMD_CAMERA":
                            commandSender.sendCamera(params.cameraX, params.cameraY);
                            break;

                        case "CMD_LED":
                            commandSender.sendLed(0x0FFF, params.ledRed, params.ledGreen, params.ledBlue);
                            break;

                        case "CMD_LED_MOD":
                            // The LED and matrix modes come from the activity fields written by
                            // CommandState's setters, not from params.
                            commandSender.sendLedMode(ledMode);
                            break;

                        case "CMD_MATRIX_MOD":
                            commandSender.sendMatrixMode(matrixMode);
                            break;

                        case "CMD_BUZZER":
                            commandSender.sendBuzzer(params.buzzerOn, 2000);
                            break;

                        case "CMD_CAR_MODE":
                            commandSender.sendCarMode(params.carMode);
                            break;

                        case "CMD_VIDEO":
                            commandSender.sendVideo(params.videoOn);
                            break;
                    }
                }

            }
        }
    }

    /**
     * A single instance, command, is shared by every control and read later by queued tasks. A
     * setter called before an earlier task runs therefore changes what that task sends.
     */
    private class CommandState {

        private int wheel1, wheel2, wheel3, wheel4;
        private int videoOn;
        private int ledRed, ledGreen, ledBlue;
        private int cameraX, cameraY;
        private int buzzerOn = 0;
        private int carMode;

        public void setVideo(int state) {
            videoOn = state;
        }

        public void setBuzzer(int state) {
            buzzerOn = state;
        }

        public void setMotor(int a1, int a2, int a3, int a4) {
            wheel1 = a1;
            wheel2 = a2;
            wheel3 = a3;
            wheel4 = a4;

        }

        public void setCameraAngle(int x, int y) {
            cameraX = x;
            cameraY = y;

        }

        /**
         * Splits a packed ARGB int into bytes and drops alpha. For example, 0xFF336699 gives red
         * 0x33, green 0x66 and blue 0x99.
         */
        public void setLedColor(int ledColor) {
            setLedRgb((ledColor >> 16) & 0xFF, (ledColor >> 8) & 0xFF, (ledColor >> 0) & 0xFF);

        }

        public void setLedRgb(int r, int g, int b) {
            ledRed = r;
            ledGreen = g;
            ledBlue = b;
        }

        /**
         * Writes the activity's ledMode, not a field of this object, so CMD_LED_MOD sends the mode
         * most recently set.
         */
        public void setLedMode(int mode) {

            ledMode = mode;
        }

        /**
         * Writes the activity's matrixMode, which CMD_MATRIX_MOD reads when the task runs.
         */
        public void setMatrixMode(int mode) {

            matrixMode = mode;
        }

        public void setCarMode(int mode) {

            carMode = mode;

        }
    }

    /**
     * Turns a lost connection on either client into message 4, so that UiHandler runs disconnect
     * on the UI thread.
     */
    class DisconnectCallback implements CarConnection.ConnectionListener {

        @Override
        public void onConnectionLost() {
            Message message = new Message();
            message.what = 4;
            uiHandler.sendMessage(message);
        }
    }

    //CommandSender that is responsible for sending commands to the car
    private CommandSender commandSender;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * initViews must run before the preferences are read, because the saved address is written
     * into ipEditText. Both clients are built with the saved address before the toggle listener is
     * attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowUtils.setFullScreen(this, true);
        this.setContentView(R.layout.activity_esp32_4wd_car_main);

        initViews();

        SharedPreferences sharedPreferences = this.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);

        ipAddress = sharedPreferences.getString(ipAddressKey, defaultIp);
        ipEditText.setText(ipAddress);
        ledMode = sharedPreferences.getInt("LED_MODE", 1);
        speedLimit = sharedPreferences.getInt("SPEED_LIMITED", 80);
        faceIndex = sharedPreferences.getInt("FACE_SELECTION", 0);
        cameraMirrored = sharedPreferences.getBoolean("CAMERA_IS_MIRRORED", false);
        cameraFullScreen = sharedPreferences.getBoolean("CAMERA_IS_FULLSCREEN", false);
        cameraRotation = sharedPreferences.getInt("CAMERA_ROTATION", 0);

        //init Client
        frameClient = new CarConnection(ipAddress, framePort);
        // Commands and battery replies use the connection on commandPort (4000) through
        // commandSender. Camera frames are read from frameClient's socket on framePort (7000).
        commandClient = new CarConnection(ipAddress, commandPort);
        commandSender = new CommandSender(commandClient);
        frameClient.setConnectionListener(new DisconnectCallback());
        commandClient.setConnectionListener(new DisconnectCallback());

        // Created here on the main thread, so messages sent from the worker threads are handled on
        // the UI thread.
        uiHandler = new UiHandler();

        // When checked, connects the command client and then the frame client in turn. Only when
        // both succeed are the sockets captured, the flags set and the two reader threads started.
        connectToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // The connecting toast is posted, so it runs after this handler returns rather
                    // than before the connect calls below.
                    compoundButton.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showResource(context, R.string.connecting);
                            Log.d(logTag, "connecting!");
                        }
                    });

                    // Uses the typed address, not the stored one. It is written to preferences
                    // only when it differs from the address loaded at start.
                    String ipAddress = ipEditText.getText().toString();
                    if (commandClient.connect(ipAddress)) {
                        if (frameClient.connect(ipAddress)) {
                            if (!(Esp32_4wdCarActivity.this.ipAddress.equals(ipAddress))) {
                                SharedPreferences.Editor editor = getSharedPreferences(prefsName,
                                        MODE_PRIVATE).edit();
                                editor.putString(ipAddressKey, ipAddress);
                                editor.commit();
                            }
                            connectToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected_ico, null));
                            frameSocket = frameClient.getSocket();
                            commandSocket = commandClient.getSocket();

                            // The flags are set before the threads start because FrameReceiver
                            // loops on videoRunning and PowerPollTask loops on connected. Started
                            // earlier, either thread would leave its loop at once.
                            videoRunning = true;
                            connected = true;
                            ipEditText.setEnabled(false);

                            new Thread(new FrameReceiver()).start();
                            new Thread(new PowerPollTask()).start();

                            ToastUtils.showResource(context, R.string.connecting_succeed);
                            connectToggle.setText(R.string.disconnect);


                        }
                    } else {

                        // setChecked(false) re-enters this listener with isChecked false, which
                        // runs the disconnect branch below.
                        connectToggle.setChecked(false);
                        ToastUtils.showResource(context, R.string.connecting_failed);
                        Log.d(logTag, "connect failed!");

                    }

                    // Covers the case where the command connection succeeded but the frame
                    // connection did not: connected is still false, so the toggle is reset here.
                    if (!connected) {
                        connectToggle.setChecked(false);
                        ToastUtils.showResource(context, R.string.connecting_failed);
                    }


                } else {

                    // Clearing videoRunning lets FrameReceiver leave its loop, and disconnect
                    // clears connected so PowerPollTask stops too.
                    ToastUtils.showResource(context, R.string.disconnect);
                    connectToggle.setText(R.string.connect);
                    connectToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected_ico, null));
                    videoRunning = false;
                    disconnect();
                }
            }
        });

    }

    /**
     * Binds the view fields and attaches their listeners. It has to run before any code reads
     * these fields.
     */
    void initViews() {

        ipEditText = findViewById(R.id.editText_ServerIP);
        connectToggle = findViewById(R.id.toggleButton_Connect);
        wifiSettingsButton = findViewById(R.id.imageButton_WifiSettings);
        facePickerButton = findViewById(R.id.imageButton_FacePicker);
        videoToggle = findViewById(R.id.imageButton_VideoSwitch);


        cameraView = findViewById(R.id.imageView_Camera);
        mainPhotoView = findViewById(R.id.imageView_MainPhoto);

        buzzerButton = findViewById(R.id.imageButton_Buzzer);
        rgbLedButton = findViewById(R.id.imageButton_RGBLED);
        takePhotoButton = findViewById(R.id.imageButton_TakePhoto);

        tabLayout = findViewById(R.id.tabLayoutView);

        batteryVoltageText = findViewById(R.id.textView_LoadBatteryVoltage);
        frameRateText = findViewById(R.id.textView_FrameRate);

        joystick = findViewById(R.id.joyStick1);
        crossStick = findViewById(R.id.joyStick2);

        buzzerButton.setOnTouchListener(new BuzzerTouchListener());
        rgbLedButton.setOnClickListener(new ToolbarClickListener());
        wifiSettingsButton.setOnClickListener(new ToolbarClickListener());
        facePickerButton.setOnClickListener(new ToolbarClickListener());

        takePhotoButton.setOnTouchListener(new TakePhotoTouchListener());
        videoToggle.setOnCheckedChangeListener(new VideoSwitchListener());

        joystick.setClickLinster(new JoystickClickHandler());
        joystick.setOnChangeListener(new MotorJoystickListener());
        joystick.setOriginRadiusRate(1.5f);
        joystick.setOutputRange(joystickRange);
        crossStick.setOriginRadiusRate(2.0f);
        crossStick.setOutputRange(crossStickRange);

        crossStick.setOnChangeListener(new CrossStick.CrossStickChangeListener() {
            @Override
            public void onStickMoved(float offsetX, float offsetY) {
                // The int casts truncate toward zero. Each move queues its own CMD_CAMERA task,
                // and run checks connected only when the task executes.
                command.setCameraAngle((int) offsetX, (int) offsetY);

                CommandTask task = new CommandTask("CMD_CAMERA", command);
                commandExecutor.submit(task);
            }
        });

        //TabLayout Listener
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // The tab position is sent as the car mode, so tab order defines the mode numbers.
                // Position 0 is the mode MotorJoystickListener switches back to.
                command.setCarMode(tab.getPosition());
                CommandTask task = new CommandTask("CMD_CAR_MODE", command);
                commandExecutor.submit(task);

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Picks a dialog by view identity; a view other than the three toolbar buttons does nothing.
     */
    private class ToolbarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view == facePickerButton)
                showFaceDialog();
            else if (view == rgbLedButton)
                showLedDialog();
            else if (view == wifiSettingsButton)
                showSettingsDialog();

        }
    }

    /**
     * Keeps the buzzer on for as long as the button is held: down sends 1 and up sends 0, with the
     * button dimmed in between. Returning true consumes the whole gesture.
     */
    private class BuzzerTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.1f);

                CommandTask task;
                if (view == buzzerButton) {

                    if (connected) {
                        command.setBuzzer(1);
                        task = new CommandTask("CMD_BUZZER", command);
                        commandExecutor.submit(task);
                    }
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1.0f);

                CommandTask task;

                if (connected && view == buzzerButton) {

                    command.setBuzzer(0);
                    task = new CommandTask("CMD_BUZZER", command);
                    commandExecutor.submit(task);
                }
            }

            return true;
        }
    }


    /**
     * Switches the car's video with CMD_VIDEO and swaps the still photo view, hiding it while
     * video is on and showing it while off. The icon and photo view change even when not
     * connected; only the send is gated.
     */
    private class VideoSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

            if (compoundButton == videoToggle) {

                if (checked) {

                    command.setVideo(1);
                    CommandTask task = new CommandTask("CMD_VIDEO", command);
                    commandExecutor.submit(task);
                    videoToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_video_active, null));
                    mainPhotoView.setVisibility(View.GONE);


                } else {


                    command.setVideo(0);
                    CommandTask task = new CommandTask("CMD_VIDEO", command);
                    commandExecutor.submit(task);

                    videoToggle.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_video_inactive, null));
                    mainPhotoView.setVisibility(View.VISIBLE);

                }


            }


        }
    }

    /**
     * On release, saves the bitmap the camera view currently shows and reports the result in a
     * toast.
     */
    private class TakePhotoTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                view.setAlpha(0.1f);

            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                view.setAlpha(1.0f);
                if (view == takePhotoButton) {

                    // setImageBitmap in UiHandler installs a BitmapDrawable, which is the type
                    // this cast expects.
                    BitmapDrawable drawable = (BitmapDrawable) cameraView.getDrawable();
                    Bitmap bitmap = drawable.getBitmap();
                    boolean save = MediaSaver.saveImage(context, bitmap);

                    ToastUtils.showResource(context, (save) ? R.string.TipsForSaveVideoCaptureSuccess :
                            R.string.TipsForSaveVideoCaptureFailed);

                }
            }

            return true;
        }

    }

    //Drives the motors from the joystick
    private class MotorJoystickListener implements JoystickWithGravityView.JoystickChangeListener {

        /**
         * Turns joystick deflection into four wheel speeds and queues CMD_MOTOR on each change.
         */
        @Override
        public void onChange(View view, int dx, int dy) {

            // When dy is negative the sign of dx is flipped, which reverses the steering term for
            // backward motion.
            if (dy < 0) dx = -dx;
            if (speedLimit != 100) {
                // Integer division truncates toward zero. With speedLimit 80, dx 1000 becomes 800
                // and dy -3001 becomes -2400.
                dx = dx * speedLimit / 100;
                dy = dy * speedLimit / 100;

            }
            // A joystick move selects tab 0 when another tab is active. Through the tab listener
            // this queues CMD_CAR_MODE 0 ahead of this CMD_MOTOR.
            if (tabLayout.getSelectedTabPosition() != 0) {
                tabLayout.getTabAt(0).select();
            }
            // Wheels 1 and 2 get dy - dx, and wheels 3 and 4 get dy + dx. At full speed, dy 2000
            // with dx 500 gives 1500, 1500, 2500, 2500. dy -2000 with dx 500 first flips dx to
            // -500, which gives -1500, -1500, -2500, -2500.
            command.setMotor(dy - dx, dy - dx, dy + dx, dy + dx);
            CommandTask task = new CommandTask("CMD_MOTOR", command);
            commandExecutor.submit(task);
        }
    }

    //Draw Images and log status message on UiScreen
    private class UiHandler extends Handler {

        /**
         * Counts the frames drawn since the last fps update.
         */
        private int frameCount = 0;
        private long lastFrameTime;

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            // Message codes: 1 carries a decoded frame, 2 a float array whose first element is the
            // voltage, and 4 asks for a disconnect.
            switch (message.what) {

                case 1:
                    Bitmap bitmap = (Bitmap) message.obj;
                    // Rotation is applied to every frame, so a new angle from the settings dialog
                    // shows on the next frame.
                    bitmap = BitmapUtils.rotateBitmap(bitmap, cameraRotation);
                    cameraView.setImageBitmap(bitmap);
                    // The rate is updated every 10 frames from the time since the last update. For
                    // example, 10 frames in 2000 ms gives 10000 / 2000 = 5.0fps.
                    if (++frameCount == 10) {
                        frameCount = 0;
                        long time = System.currentTimeMillis();

                        long period = (time - lastFrameTime);
                        lastFrameTime = time;
                        DecimalFormat decimalFormat = new DecimalFormat("0.0");
                        frameRateText.setText(decimalFormat.format(10000.0f / period) + "fps");
                    }
                    break;

                case 2:
                    float[] voltage = (float[]) message.obj;
                    // Only the first element is shown; PowerPollTask sets the second to 0.
                    batteryVoltageText.setText(voltage[0] + "V");
                    break;

                case 3:
                    int command = (int) message.obj;
                    break;

                case 4:
                    disconnect();
                    break;
            }

        }
    }

    /**
     * Clears connected first, so queued CommandTasks send nothing and PowerPollTask leaves its
     * loop, then closes both clients and resets the UI.
     */
    private void disconnect() {
        connected = false;
        if (frameClient != null)
            frameClient.disconnect();
        if (commandClient != null)
            commandClient.disconnect();
        // If the toggle was checked, this fires its listener, which clears videoRunning and calls
        // disconnect once more. That second setChecked finds the toggle already off, so the chain
        // stops there.
        connectToggle.setChecked(false);
        ipEditText.setEnabled(true);
    }

    /**
     * Sends the same message 4 as DisconnectCallback, so failures seen on the frame thread are
     * handled on the UI thread.
     */
    private void notifyDisconnected() {
        Message message = new Message();
        message.what = 4;
        uiHandler.sendMessage(message);
    }

    //FrameReceiver - Main reader
    private class FrameReceiver implements Runnable {

        /**
         * Reads frames, each a 4-byte little-endian length followed by that many bytes of image
         * data. Each frame is decoded with BitmapFactory and posted as message 1.
         */
        @Override
        public void run() {

            DataInputStream inputStream = null;
            try {
                inputStream = new DataInputStream(frameSocket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }

            while (videoRunning) {
                byte[] data = new byte[4];

                try {
                    inputStream.readFully(data, 0, 4);
                } catch (IOException e) {
                    e.printStackTrace();
                    notifyDisconnected();
                    break;
                }
                // Little-endian assembly: header bytes 0x10, 0x27, 0x00, 0x00 give 0x2710, which
                // is 10000.
                int size = (data[3] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | (data[0] & 0xFF);

                // A negative value, from the top bit being set, or a length above 5,120,000 bytes
                // is treated as a broken stream and ends the loop.
                if (size > 5120000 || size < 0) {
                    notifyDisconnected();
                    break;
                }

                data = new byte[size];

                // Each read call asks for at most 4096 bytes and may return fewer, so the loop
                // repeats until size bytes are in. For size 10000, the first call asks for 4096
                // and later calls ask for the lesser of 4096 and the bytes still missing.
                int maxChunkSize = 4096;
                int readCount, readLength = 0;
                do {
                    int demand = size - readLength;
                    // True when the rest of the frame fits in one chunk, so exactly the missing
                    // bytes are requested.
                    if (maxChunkSize >= demand) {

                        try {
                            readCount = inputStream.read(data, readLength, demand);
                        } catch (IOException e) {
                            readCount = -1;
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            readCount = inputStream.read(data, readLength, maxChunkSize);
                        } catch (IOException e) {
                            readCount = -1;
                            e.printStackTrace();
                        }
                    }
                    // stop on a read error or the end of the stream
                    if (readCount < 0) {
                        // On end of stream or an error, the partial buffer still goes to the
                        // decoder below, and the outer loop then tries to read the next header.
                        break;
                    } else {
                        readLength += readCount;
                    }
                } while (size > readLength);


                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                Message message = uiHandler.obtainMessage();
                message.what = 1;
                // Frames that fail to decode are skipped, and the obtained message is not sent.
                if (bitmap != null) {
                    message.obj = bitmap;
                    uiHandler.sendMessage(message);
                }
            }
            // Closes the frame connection whenever the loop ends, whether because videoRunning
            // went false, a bad length or a failed header read.
            frameClient.disconnect();
        }

    }

    //Polls the battery voltage and sends it to UiHandler
    private class PowerPollTask implements Runnable {

        /**
         * Each cycle queues a CMD_POWER request, reads whatever reply bytes are already available
         * and posts the voltage as message 2, then sleeps one second.
         */
        @Override
        public void run() {

            while (connected) {
                CommandTask task = new CommandTask("CMD_POWER");
                commandExecutor.submit(task);

                try {
                    DataInputStream dataInputStream = new DataInputStream(commandSocket.getInputStream());
                    byte[] buffer = new byte[1024];
                    // available() keeps the read from blocking. When nothing has arrived, the
                    // zero-filled buffer trims away entirely and no case below matches.
                    if (dataInputStream.available() > 0)
                        dataInputStream.read(buffer);
                    // Replies are newline-separated lines of the form CMD_POWER#value; one read
                    // takes up to 1024 bytes.
                    String reply = new String(buffer).trim();
                    String[] cmdParts = reply.split("\n");

                    for (String cmdPart : cmdParts) {
                        String[] cmdDetail = cmdPart.split("#");
                        if (cmdDetail.length < 1) continue;
                        Message message;
                        switch (cmdDetail[0]) {
                            case "CMD_POWER":
                                try {
                                    message = uiHandler.obtainMessage();
                                    float[] result = new float[2];
                                    // A missing value after # or a non-numeric one throws, and the
                                    // empty catch skips that line. For example, CMD_POWER#7.42
                                    // gives 7.42, shown as 7.42V.
                                    result[0] = Float.parseFloat(cmdDetail[1]);
                                    result[1] = 0;
                                    message.what = 2;
                                    message.obj = result;

                                    uiHandler.sendMessage(message);

                                } catch (Exception e) {

                                }
                                break;
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }


                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Reached once connected goes false, and closes the command connection from this
            // thread.
            commandClient.disconnect();
        }
    }

    //Speed Level Indicator
    private class SpeedSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // speedLimit follows the bar as it moves, so the next joystick change is scaled by the
            // new percentage.
            if (seekBar == speedSeekBar) {
                Log.d(logTag, "bar: " + progress);
                speedLabel.setText(getString(R.string.move_speed) + " : " + progress + "%");
                speedLimit = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // From Lollipop on, only the thumb drawable changes. Earlier versions also resize the
            // bar, to 30 dp while pressed and back to 20 dp on release.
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

    //Joystick click does nothing
    private class JoystickClickHandler implements JoystickWithGravityView.JoystickClickListener {
        @Override
        public void onClick() {

        }
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * rectangle, with the edges counting as outside. For an EditText at (100, 50) sized 200 by 40,
     * a touch at (150, 70) returns false and one at (100, 70) returns true.
     */
    public boolean isTouchOutsideEditText(View currentFocus, MotionEvent event) {

        if (currentFocus != null && currentFocus instanceof EditText) {
            int[] location = {0, 0};
            currentFocus.getLocationInWindow(location);

            int left = location[0], top = location[1],
                    right = left + currentFocus.getWidth(), bottom = top + currentFocus.getHeight();

            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a new dialog each time with ledMode preselected, and resends that mode as soon as it
     * opens. Mode numbers are positions in modes, with 0 being OFF.
     */
    void showLedDialog() {
        String[] modes = new String[]{"OFF", "RGB", "Following", "Blink", "Breathing", "Rainbow"};
        ledDialog = new ColorPickerDialog(context, modes);
        ledDialog.setMode(ledMode);
        sendLedMode(ledMode);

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

    private void sendLedMode(int mode) {

        if (connected) {
            command.setLedMode(mode);

            CommandTask task = new CommandTask("CMD_LED_MOD", command);
            commandExecutor.submit(task);
        }

    }

    /**
     * The dialog is refreshed on every color change whether or not the car is connected; only the
     * CMD_LED send is gated.
     */
    private void sendLedColor(int color) {
        ledDialog.refresh();

        if (connected) {
            command.setLedColor(color);

            CommandTask task = new CommandTask("CMD_LED", command);
            commandExecutor.submit(task);
        }

    }

    /**
     * On ACTION_DOWN, hides the soft keyboard when the touch falls outside the focused EditText,
     * then dispatches normally. Other actions go to the window and, if it does not consume them,
     * to onTouchEvent, as Activity.dispatchTouchEvent does apart from onUserInteraction.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

            View currentFocus = getCurrentFocus();
            if (isTouchOutsideEditText(currentFocus, motionEvent)) {

                InputMethodManager im = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                // currentFocus is non-null here, because isTouchOutsideEditText returns true only
                // for a focused EditText.
                if (im != null)
                    im.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            return super.dispatchTouchEvent(motionEvent);
        }

        if (getWindow().superDispatchTouchEvent(motionEvent))
            return true;

        return onTouchEvent(motionEvent);
    }

    //showSettingsDialog
    private void showSettingsDialog() {
        // Builds a new settings dialog on each call. Its controls write the activity fields
        // directly, and those fields are saved only in onDestroy.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogView = layoutInflater.inflate(R.layout.layout_dialog_esp32_4wdcar_settings, null);
        builder.setIcon(R.drawable.setting_ico);
        builder.setTitle(getString(R.string.setting));
        builder.setView(dialogView);

        mirrorLabel = dialogView.findViewById(R.id.textView_Mirrored);
        mirrorToggle = dialogView.findViewById(R.id.tgBtn_mirrorImage);
        mirrorToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                cameraMirrored = isChecked;
                if (isChecked) {
                    mirrorToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_mirrored_active));
                    mirrorLabel.setText(getText(R.string.mirrored));
                    // A negative X scale flips the camera view horizontally; the frame bitmaps
                    // themselves are unchanged.
                    cameraView.setScaleX(-1);
                } else {
                    mirrorToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_mirrored_inactive));
                    mirrorLabel.setText(getText(R.string.none));
                    cameraView.setScaleX(1);
                }
            }
        });


        rotateAngleText = dialogView.findViewById(R.id.textView_rotateAngle);
        rotateAngleText.setText("" + cameraRotation);

        // The listener is attached before setChecked, so restoring true applies the mirror right
        // away. A CompoundButton fires its listener only when the state changes.
        mirrorToggle.setChecked(cameraMirrored);

        rotateButton = dialogView.findViewById(R.id.imgBtn_rotateImage);

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps through 0, 90, 180, 270 and back to 0; UiHandler uses the new angle on its
                // next frame.
                cameraRotation += 90;

                if (cameraRotation == 360) {
                    cameraRotation = 0;
                }

                rotateAngleText.setText("" + cameraRotation);
            }
        });

        fullScreenLabel = dialogView.findViewById(R.id.textView_FullScreen);
        fullScreenToggle = dialogView.findViewById(R.id.tgBtn_imageFullScreen);

        fullScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                cameraFullScreen = isChecked;
                if (isChecked) {
                    fullScreenToggle.setBackground(getResources().getDrawable(R.drawable.icon_image_fullscreen));
                    fullScreenLabel.setText(getString(R.string.screen_all));
                    // CENTER_CROP fills the view and crops the overflow, while FIT_CENTER shows
                    // the whole frame inside the view.
                    cameraView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    fullScreenToggle.setBackground(getResources().getDrawable(R.drawable.icon_image_exit_fullscreen));
                    fullScreenLabel.setText(getString(R.string.image_all));
                    cameraView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

            }
        });

        fullScreenToggle.setChecked(cameraFullScreen);

        speedLabel = dialogView.findViewById(R.id.textView_SeekBarText);
        speedSeekBar = dialogView.findViewById(R.id.seekBar_Setting);
        // setMin is only available from Android O; on older versions the bar keeps the range it
        // was created with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            speedSeekBar.setMin(0);
            speedSeekBar.setMax(100);
        }
        // Progress is set to 100 before the listener is attached. For any other speedLimit, the
        // second setProgress then reports a change, and the listener updates the label and
        // speedLimit.
        speedSeekBar.setProgress(100);
        speedSeekBar.setOnSeekBarChangeListener(new SpeedSeekBarListener());
        speedSeekBar.setProgress(speedLimit);
        Log.d(logTag, "slt: " + speedLimit);

        builder.show();

    }

    //showFaceDialog
    @SuppressLint("ClickableViewAccessibility")
    private void showFaceDialog() {
        // Builds a new face dialog on each call. The current faceIndex is labelled and previewed,
        // and also sent to the car when connected, before the dialog shows.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogView = layoutInflater.inflate(R.layout.layout_dialog_face_expression, null);

        faceDialogTitle = dialogView.findViewById(R.id.text_ColorPickerTitle);
        faceModeText = dialogView.findViewById(R.id.textView_LedPlayMode);

        facePrevButton = dialogView.findViewById(R.id.imgBtn_Previous_Mode);
        faceNextButton = dialogView.findViewById(R.id.imgBtn_Next_Mode);
        faceAlphaView = dialogView.findViewById(R.id.imageView_AlphaLayer);
        faceBackgroundView = dialogView.findViewById(R.id.imageView_BackgroundLayer);
        faceRefreshButton = dialogView.findViewById(R.id.imageButton_Refresh);

        faceDialogTitle.setText(R.string.face_expression);

        // Hidden until setFaceExpression shows it for RANDOM.
        faceRefreshButton.setVisibility(View.GONE);
        faceRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resends the current matrix mode when connected; the spin and fade below run
                // either way.
                if (connected) {
                    command.setMatrixMode(faceIndex);
                    CommandTask task = new CommandTask("CMD_MATRIX_MOD", command);
                    commandExecutor.submit(task);
                }

                // Spins the button from 0 to 360 degrees while fading it from 0.1 to full alpha,
                // together over 500 ms.
                ObjectAnimator rotation = ObjectAnimator.ofFloat(faceRefreshButton, "rotation", 0f, 360f);
                ObjectAnimator fade = ObjectAnimator.ofFloat(faceRefreshButton, "alpha", 0.1f, 1f);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(500);

                set.play(rotation).with(fade);
                set.start();
            }
        });

        updateFaceLabel();
        setFaceExpression(faceIndex);

        builder.setView(dialogView);


        facePrevButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    v.setAlpha(0.2f);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    v.setAlpha(1f);

                    //change face to previous
                    faceIndex--;
                    // Wraps below zero to the last face: from 0, previous goes to 7, which is
                    // RANDOM.
                    if (faceIndex <= -1) faceIndex = faceCount - 1;

                    updateFaceLabel();
                    setFaceExpression(faceIndex);
                }

                // Returning false leaves the event to the button's default handling.
                return false;
            }
        });

        faceNextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    v.setAlpha(0.2f);

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    v.setAlpha(1f);

                    faceIndex++;
                    // Wraps past the last face back to 0: from 7, next goes to NONE.
                    if (faceIndex >= faceCount) faceIndex = 0;

                    updateFaceLabel();
                    setFaceExpression(faceIndex);

                }

                return false;
            }
        });

        builder.show();
    }

    /**
     * Shows the name at faceIndex after a space; index 3, for example, shows " HAPPY". Otherwise
     * it shows OFF-.
     */
    private void updateFaceLabel() {

        if (faceIndex <= faceCount && faceCount > 0) {
            String mode = faceNames[faceIndex];

            faceModeText.setText(" " + mode);
        } else {
            faceModeText.setText("OFF-");
        }
    }

    /**
     * Sends the index as the matrix mode when connected, then clears what the previous face left
     * before showing the new one. Any non-blink face hides the blink background and stops the
     * animator, and any non-random face hides the refresh button.
     */
    private void setFaceExpression(int index) {

        if (connected) {
            command.setMatrixMode(index);
            CommandTask task = new CommandTask("CMD_MATRIX_MOD", command);
            commandExecutor.submit(task);
        }

        if (index != faceBlink) {
            if (faceBackgroundView.getVisibility() == View.VISIBLE)
                faceBackgroundView.setVisibility(View.GONE);
            if (blinkAnimator != null && blinkAnimator.isRunning()) {
                blinkAnimator.cancel();
                // Cancelling can leave the alpha partway through a fade, so it is animated back to
                // fully opaque over 100 ms.
                faceAlphaView.animate().alpha(1f).setDuration(100).start();
            }
        }

        if (index != faceRandom && faceRefreshButton.getVisibility() == View.VISIBLE)
            faceRefreshButton.setVisibility(View.GONE);

        switch (index) {
            case faceNone:
                faceAlphaView.setImageResource(R.drawable.ic_face_none_1);
                break;
            case faceDizzy:
                faceAlphaView.setImageResource(R.drawable.anim_dizzy_1);
                break;
            case faceCry:
                faceAlphaView.setImageResource(R.drawable.anim_cry_1);
                break;
            case faceHappy:
                faceAlphaView.setImageResource(R.drawable.anim_happy_1);
                break;
            case faceRight:
                faceAlphaView.setImageResource(R.drawable.anim_windmill_right_1);
                break;
            case faceLeft:
                faceAlphaView.setImageResource(R.drawable.anim_windmill_left_1);
                break;
            case faceBlink:
                faceBackgroundView.setVisibility(View.VISIBLE);
                faceAlphaView.setImageResource(R.drawable.ic_blink_eyes_black_1);
                // Six evenly spaced keyframes over 2000 ms hold full alpha for the first 400 ms,
                // then fade out and in twice. REVERSE with INFINITE repeat plays the sequence back
                // and forth until it is cancelled.
                blinkAnimator = ObjectAnimator.ofFloat(faceAlphaView, "alpha", 1f, 1f, 0f, 1f, 0f, 1f);
                blinkAnimator.setDuration(2000);
                blinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
                blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
                blinkAnimator.start();
                break;
            case faceRandom:
                faceAlphaView.setImageResource(R.drawable.anim_random_1);
                faceRefreshButton.setVisibility(View.VISIBLE);
                break;
        }

        // Starts the drawable for the faces listed here. NONE and BLINK are not started; BLINK is
        // animated through blinkAnimator instead.
        if (index == faceDizzy || index == faceCry || index == faceHappy || index == faceRight ||
                index == faceLeft || index == faceRandom) {
            faceAnimatable = (Animatable) faceAlphaView.getDrawable();
            if (faceAnimatable instanceof Animatable) {
                faceAnimatable.start();
            }
        }
    }


}
