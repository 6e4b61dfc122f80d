/*
 * Remote-controls a four-wheel car over two TCP links to one address: port 8000 carries a stream
 * of length-prefixed images shown as live video, and port 5000 carries commands out and battery
 * readings back. Checking the connect toggle opens both links and starts a video thread and a
 * power-poll thread; these threads never touch views and instead post codes 1 (frame), 2 (voltage)
 * or 3 (disconnect) to a Handler on the UI thread. Buttons, the joystick, tabs and dialogs turn
 * user input into CommandTask objects that run one at a time on a single-thread executor and go
 * out through CarCommander. The connected flag keeps the video loop alive, and online keeps the
 * poll loop and all command sending alive. The server address is kept in a private file; speed and
 * LED mode are kept in shared preferences.
 */
package com.belnelix.suhayl.belnelix.Pi4WDCar;

import android.annotation.SuppressLint;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;
import com.belnelix.suhayl.belnelix.Stick.Joystick;
import com.google.android.material.tabs.TabLayout;

import app.led.ColorPickerDialog;
import app.util.MathUtils;
import app.util.MediaSaver;
import app.util.ToastUtils;
import androidx.core.content.ContextCompat;
import network.CarConnection;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FWDPiCarMainActivity extends BaseActivity {
    /**
     * Single worker thread, so commands reach the car one at a time in the order they were
     * submitted.
     */
    private ExecutorService commandExecutor;
    private final String LOG_TAG;

    /**
     * connected is read only by the video loop; online is read by the poll loop, every sender and
     * CommandTask.run. disconnect() clears online only, so connected must be cleared separately,
     * as the toggle listener and onDestroy do.
     */
    private boolean connected, online;
    private long lastFpsTimeMillis;

    /**
     * Fixed in the constructor: the two server ports and the joystick output range of -4095..4095
     * on each axis.
     */
    private final int videoPort, telemetryPort, joystickMinX, joystickMaxX, joystickMaxY, joystickMinY;

    /**
     * Camera servo angles in degrees, starting centred at 90 and kept within 0..180 by
     * ControlTouchListener.
     */
    private int panAngle;
    private int tiltAngle;
    /**
     * Degrees added or removed per servo button press.
     */
    private int servoStep;
    /**
     * Speed percentage that scales joystick output; loaded from preferences in onCreate (default
     * 80) and saved in onDestroy.
     */
    private int moveSpeed;
    /**
     * Address of the last successful connection; the toggle compares it with the typed address to
     * decide whether to rewrite the address file.
     */
    private String serverIp;
    /**
     * Frames shown since the last frame-rate update; it wraps back to 0 at 10.
     */
    private int frameCounter;
    private ToggleButton connectToggle;
    private EditText serverIpInput;

    private CarConnection videoConnection;
    private Socket videoSocket;

    private CarConnection telemetryConnection;
    private Socket telemetrySocket;
    private TabLayout tabLayout;

    private Joystick joystick;

    private ImageView cameraView;
    private ImageButton wifiSettingsButton;
    private ImageButton buzzerButton;
    private ImageButton rgbLedButton;
    private ImageButton takePhotoButton;
    private ImageButton pageUpButton;
    private ImageButton pageDownButton;
    private ImageButton pageLeftButton;
    private ImageButton pageRightButton;
    private ImageButton pageCenterButton;
    private TextView batteryVoltageView;
    private TextView frameRateView;
    /**
     * Index of the last LED mode picked in the dialog, persisted across runs.
     */
    private int ledMode;
    private ColorPickerDialog ledModeDialog;
    private CarCommander carCommander;
    /**
     * Created in onCreate on the UI thread, so messages posted from worker threads are handled
     * there.
     */
    private Handler uiHandler;

    /**
     * Sets defaults; moveSpeed and ledMode are overwritten from preferences in onCreate.
     */
    public FWDPiCarMainActivity() {
        LOG_TAG = "FWDPiCar::Activity";
        videoPort = 8000;
        telemetryPort = 5000;

        joystickMinX = -4095;
        joystickMaxX = 4095;
        joystickMaxY = 4095;
        joystickMinY = -4095;
        online = false;
        this.commandExecutor = Executors.newSingleThreadExecutor();
        connected = false;

        frameCounter = 0;
        panAngle = 90;
        tiltAngle = 90;
        servoStep = 5;
        moveSpeed = 80;
        ledMode = 0;

    }

    /**
     * Must run on the UI thread because it changes views. Clearing online ends the poll loop and
     * makes queued CommandTasks return early. If the toggle was checked, setChecked(false)
     * re-enters the toggle listener, which clears connected and calls this method again; the
     * nested setChecked then does nothing because the state no longer changes.
     */
    private void disconnect() {
        online = false;
        // close connections
        if (videoConnection != null) videoConnection.disconnect();
        if (telemetryConnection != null) telemetryConnection.disconnect();
        connectToggle.setChecked(false);
        serverIpInput.setEnabled(true);

    }

    /**
     * Lets worker threads and the connection callback ask for disconnect(); code 3 makes UiHandler
     * run it on the UI thread.
     */
    private void sendDisconnectMessage() {
        Message msg = new Message();
        msg.what = 3;
        uiHandler.sendMessage(msg);
    }

    /**
     * Builds a new dialog on each open and keeps it in ledModeDialog, because sendLedColor reads
     * the dialog's current mode. A mode pick is stored and sent; color picks are forwarded to
     * sendLedColor.
     */
    private void showLedModeDialog() {
        final String[] options = {"RGB", "Following", "Blink", "Breathing", "Rainbow"};
        ledModeDialog = new ColorPickerDialog(this, options);
        ledModeDialog.setMode(this.ledMode);
        ledModeDialog.setListener(
                new ColorPickerDialog.ColorSelectionListener() {
                    @Override
                    public void onModeChanged(int mode) {
                        ledMode = mode;
                        sendLedMode(mode);
                    }

                    @Override
                    public void onColorChanged(int color) {
                        sendLedColor(color);
                    }
                }
        );
        ledModeDialog.show();
    }

    /**
     * The seekbar writes moveSpeed on every change, so the new speed applies to the next joystick
     * event even before the dialog closes. The dialog has no buttons and needs no confirm step.
     */
    private void showMaxSpeedDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_seekbar, null);

        dialogBuilder.setIcon(R.drawable.setting_ico);
        dialogBuilder.setTitle("Maximum Speed");
        dialogBuilder.setView(dialogView);

        final TextView valueText = dialogView.findViewById(R.id.textView_SeekBarText);
        final SeekBar sb = dialogView.findViewById(R.id.seekBar_Setting);
        sb.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        valueText.setText(progress + "%");
                        moveSpeed = progress;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );
        // The listener is attached first so this initial value goes through the same callback that
        // fills the label and moveSpeed.
        sb.setProgress(this.moveSpeed);
        dialogBuilder.show();
    }

    /**
     * Colors are sent only while the dialog is in mode 0, the "RGB" entry of the options array;
     * other modes drive the LEDs on their own. The 255 is passed on unchanged as the LED index.
     */
    private void sendLedColor(int color) {
        int mode = ledModeDialog.getMode();
        if (online && mode == 0) {
            CommandTask cmdTask = new CommandTask("CMD_LED");
            cmdTask.setLed(255, color);
            commandExecutor.submit(cmdTask);
        }
    }

    /**
     * Sent only while online; when offline the choice is still kept in ledMode by the dialog
     * callback.
     */
    private void sendLedMode(int mode) {
        if (online) {
            CommandTask cmdTask = new CommandTask("CMD_LED_MOD");
            cmdTask.setLedMode(mode);
            commandExecutor.submit(cmdTask);
        }
    }

    /**
     * Dispatches the worker-thread codes on the UI thread: 1 shows a frame and updates the frame
     * rate, 2 shows the battery voltage, and 3 tears down the connection. Codes that no case
     * matches are ignored.
     */
    @SuppressLint("SetTextI18n")
    private class UiHandler extends Handler {

        public UiHandler() {
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Bitmap newBitmap = (Bitmap) msg.obj;
                    cameraView.setImageBitmap(newBitmap);
                    frameCounter++;
                    // Frame rate is updated once per 10 frames as 10 frames × 1000 ms divided by
                    // the elapsed milliseconds; 10 frames in 500 ms gives 10000/500 = "20.0fps".
                    if (frameCounter == 10) {
                        frameCounter = 0;
                        long currentTimeMillis = System.currentTimeMillis();
                        long diff = currentTimeMillis - lastFpsTimeMillis;
                        lastFpsTimeMillis = currentTimeMillis;
                        DecimalFormat fpsFormat = new DecimalFormat("0.0");
                        String fpsText = fpsFormat.format(10000.0f / diff);
                        frameRateView.setText(fpsText + "fps");
                    }
                    break;
                case 2:
                    // The voltage arrives as a boxed Float from PowerPollTask.
                    float voltage = (float) msg.obj;
                    batteryVoltageView.setText(voltage + "V");
                    break;
                case 3:
                    disconnect();
                    break;
            }
        }
    }

    /**
     * Runs while connected. Each round reads a 4-byte little-endian length, then that many payload
     * bytes in chunks of at most 4 KiB, decodes them with BitmapFactory and posts the bitmap as
     * code 1. It ends on an out-of-range length or when connected is cleared.
     */
    private class VideoFrameTask implements Runnable {
        /**
         * Caps the buffer allocation; a length outside 1..5120000 is treated as a broken stream.
         */
        static final int MAX_IMAGE_SIZE = 5120000;
        static final int BUF_SIZE = 4 * 1024;

        public void run() {

            DataInputStream dataInputStream = null;
            try {
                dataInputStream = new DataInputStream(videoSocket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }

            while (connected) {
                byte[] lengthBuff = new byte[4];
                int off = 0;

                try {
                    dataInputStream.readFully(lengthBuff, off, lengthBuff.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Byte 0 is the lowest byte: header bytes 10 27 00 00 (hex) give 0x2710 = 10000.
                int length = (lengthBuff[3] & 0xff) << 24 | (lengthBuff[2] & 0xff) << 16 | (lengthBuff[1] & 0xff) << 8 | (lengthBuff[0] & 0xff);

                if (length > MAX_IMAGE_SIZE || length <= 0) {
                    // Asks the UI thread to disconnect and leaves the loop, which then closes the
                    // video connection below.
                    sendDisconnectMessage();
                    break;
                }

                byte[] videoBuffer = new byte[length];
                // off is still 0 here because readFully does not change it. Each read asks for
                // min(remaining, BUF_SIZE): a 10000-byte frame is requested as 4096, 4096, then
                // 1808, though read may return fewer bytes and the loop continues.
                while (off < videoBuffer.length) {
                    int remain = videoBuffer.length - off;
                    try {
                        int count;
                        if (BUF_SIZE >= remain) {
                            count = dataInputStream.read(videoBuffer, off, remain);
                        } else {
                            count = dataInputStream.read(videoBuffer, off, BUF_SIZE);
                        }
                        // end of stream
                        if (count < 0) {
                            break;
                        }
                        off += count;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // decodeStream returns null when the bytes are not a decodable image, so only good
                // frames reach the UI.
                Bitmap carImage = BitmapFactory.decodeStream(new ByteArrayInputStream(videoBuffer));

                Message msg = uiHandler.obtainMessage();
                msg.what = 1;

                // hand the frame to the UI thread
                if (carImage != null) {
                    msg.obj = carImage;
                    uiHandler.sendMessage(msg);
                }
            }
            // the stream has ended, close the video connection
            videoConnection.disconnect();
        }
    }

    /**
     * Every 3 seconds while online, queues a CMD_POWER request and then looks at the telemetry
     * socket without blocking. The reply to one request may only be picked up on a later pass.
     * Replies are newline-separated "NAME#value" lines, and only CMD_POWER lines are forwarded as
     * code 2.
     */
    private class PowerPollTask implements Runnable {

        public void run() {
            while (online) {
                //poll battery
                CommandTask cmdTask = new CommandTask("CMD_POWER");
                // The request goes through the executor so it is sent under the same CarCommander
                // lock as every other command.
                commandExecutor.submit(cmdTask);

                // read a reply if one is available
                try {
                    DataInputStream in = new DataInputStream(telemetrySocket.getInputStream());

                    int messageSize = 1024;
                    byte[] buf = new byte[messageSize];

                    // available() keeps this thread from blocking. With nothing waiting, buf stays
                    // all zero bytes; trim removes those characters, leaving an empty string that
                    // yields one single-field entry and no update.
                    if (in.available() > 0) {
                        // One read of up to 1024 bytes, which may hold several lines.
                        in.read(buf);
                    }
                    String msgStr = new String(buf);
                    msgStr = msgStr.trim();
                    String[] messages = msgStr.split("\n");
                    for (String message : messages) {
                        // "CMD_POWER#7.42" splits into ["CMD_POWER", "7.42"] and posts 7.42 as the
                        // voltage.
                        String[] tuple = message.split("#");
                        if (tuple.length >= 2 && tuple[0].equals("CMD_POWER")) {
                            float value = Float.parseFloat(tuple[1]);
                            Message msg = uiHandler.obtainMessage();
                            msg.what = 2;
                            msg.obj = value;
                            uiHandler.sendMessage(msg);

                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // Sets the poll interval.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // disconnect from telemetry
            telemetryConnection.disconnect();

        }
    }

    /**
     * Press-and-release handling for the buzzer and camera-servo buttons. Press dims the button
     * and release restores it, even while offline. The buzzer turns on at press and off at
     * release; servo buttons act only on press. Every path consumes the event.
     */
    private class ControlTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            CommandTask cmdTask = null;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.1f);
                if (!online) {
                    return true;
                }
                if (v == buzzerButton) {
                    cmdTask = new CommandTask("CMD_BUZZER");
                    cmdTask.setBuzzer(1);

                } else if (v == pageLeftButton || v == pageRightButton) {
                    // Left lowers and right raises the pan angle on channel 0.
                    if (v == pageLeftButton) panAngle -= servoStep;
                    else panAngle += servoStep;
                    // Keeps the angle in range: at 180, one more right press gives 185, which is
                    // clamped back to 180.
                    panAngle = MathUtils.clamp(panAngle, 0, 180);

                    cmdTask = new CommandTask("CMD_SERVO");
                    cmdTask.setServo(0, panAngle);

                } else if (v == pageUpButton || v == pageDownButton) {
                    // Up raises and down lowers the tilt angle on channel 1.
                    if (v == pageUpButton) tiltAngle += servoStep;
                    else tiltAngle -= servoStep;

                    tiltAngle = MathUtils.clamp(tiltAngle, 0, 180);

                    cmdTask = new CommandTask("CMD_SERVO");
                    cmdTask.setServo(1, tiltAngle);

                } else if (v == pageCenterButton) {
                    // Centering needs two commands: channel 0 is submitted here, and channel 1 is
                    // submitted by the shared submit at the end.
                    tiltAngle = panAngle = 90;

                    cmdTask = new CommandTask("CMD_SERVO");
                    cmdTask.setServo(0, 90);
                    commandExecutor.submit(cmdTask);

                    cmdTask = new CommandTask("CMD_SERVO");
                    cmdTask.setServo(1, 90);
                } else {
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setAlpha(1.0f);
                if (!online) {
                    return true;
                }
                if (v == buzzerButton) {
                    cmdTask = new CommandTask("CMD_BUZZER");
                    cmdTask.setBuzzer(0);
                } else if (v == pageUpButton || v == pageDownButton || v == pageLeftButton || v == pageRightButton) {
                    return true;
                } else if (v == pageCenterButton) {
                    return true;
                } else {
                    return true;
                }
            } else {
                return true;
            }

            // cmdTask is always set here: every branch that does not assign it has already
            // returned.
            commandExecutor.submit(cmdTask);
            return true;
        }
    }

    /**
     * The RGB button opens the LED dialog; the wifi-settings button opens the maximum-speed
     * dialog.
     */
    private class ButtonClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (v == rgbLedButton) {
                showLedModeDialog();
            } else if (v == wifiSettingsButton) {
                showMaxSpeedDialog();
            }
        }
    }

    /**
     * On release of the photo button, saves the bitmap currently shown in cameraView, which is the
     * latest frame posted by UiHandler, and toasts success or failure.
     */
    private class CaptureTouchListener implements View.OnTouchListener {

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.1f);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setAlpha(1.0f);
                if (v == takePhotoButton) {
                    BitmapDrawable mapDrawable = (BitmapDrawable) cameraView.getDrawable();
                    Bitmap imageToSave = mapDrawable.getBitmap();
                    boolean success = MediaSaver.saveImage(FWDPiCarMainActivity.this, imageToSave);
                    int messageId = success ? R.string.TipsForSaveVideoCaptureSuccess : R.string.TipsForSaveVideoCaptureFailed;
                    ToastUtils.showResource(FWDPiCarMainActivity.this, messageId);
                }
            }
            return true;

        }
    }

    /**
     * One class for every command type. A task stores only the fields its command needs, and run()
     * reads only those fields for its command name. Tasks are built on the UI or poll thread and
     * run on the executor.
     */
    private class CommandTask implements Runnable {
        private String command;
        private int leftFrontSpeed;
        private int rightFrontSpeed;
        private int leftRearSpeed;
        private int rightRearSpeed;
        private int buzzerState = 0;
        private int servoChannel;
        private int servoAngle;
        private int ledIndex;
        private int ledRed;
        private int ledGreen;
        private int ledBlue;
        private int ledModeValue = 0;
        private int modeValue = 0;

        CommandTask(String command) {
            this.command = command;
        }

        public void setBuzzer(int state) {
            this.buzzerState = state;
        }

        public void setMode(int mode) {
            this.modeValue = mode;
        }

        /**
         * color is a packed 0xAARRGGBB int with alpha dropped: 0xFF336699 gives r=51, g=102,
         * b=153.
         */
        public void setLed(int index, int color) {
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = (color >> 0) & 0xFF;
            setLedRgb(index, r, g, b);
        }

        public void setLedRgb(int index, int red, int green, int blue) {
            this.ledIndex = index;
            this.ledRed = red;
            this.ledGreen = green;
            this.ledBlue = blue;
        }

        public void setLedMode(int mode) {
            this.ledModeValue = mode;
        }

        public void setMotors(int lf, int rf, int lr, int rr) {
            this.leftFrontSpeed = lf;
            this.rightFrontSpeed = rf;
            this.leftRearSpeed = lr;
            this.rightRearSpeed = rr;
        }

        public void setServo(int channel, int angle) {
            this.servoChannel = channel;
            this.servoAngle = angle;
        }

        /**
         * Checks online again at run time, so tasks queued before a disconnect are dropped. It
         * holds the carCommander monitor while sending. An unknown command name matches no case
         * and sends nothing.
         */
        public synchronized void run() {
            if (!online) {
                return;
            }
            synchronized (carCommander) {

                switch (this.command) {
                    case "CMD_MOTOR":
                        carCommander.setMotor(this.leftFrontSpeed, this.rightFrontSpeed, this.leftRearSpeed, this.rightRearSpeed);
                        break;
                    case "CMD_BUZZER":
                        carCommander.setBuzzer(this.buzzerState);
                        break;
                    case "CMD_SERVO":
                        carCommander.setServo(this.servoChannel, this.servoAngle);
                        break;
                    case "CMD_POWER":
                        carCommander.requestPower();
                        break;
                    case "CMD_LED":
                        carCommander.setLed(this.ledIndex, this.ledRed, this.ledGreen, this.ledBlue);
                        break;
                    case "CMD_LED_MOD":
                        carCommander.setLedMode(this.ledModeValue);
                        break;

                    case "CMD_MODE":
                        carCommander.setMode(this.modeValue);
                        break;
                }
            }
        }
    }

    /**
     * Turns joystick positions into four motor values. Each move also selects tab 0
     * (decrementIndex(1)); switching to it from another tab fires onTabSelected, which sends mode
     * 1, while reselecting tab 0 sends nothing.
     */
    private class JoystickController implements Joystick.TouchListener {
        @Override
        public void onPositionChanged(int x, int y) {
            tabLayout.getTabAt(decrementIndex(1)).select();
            if (!online) {
                return;
            }
            CommandTask cmdTask = new CommandTask("CMD_MOTOR");
            // Mirrors the steering while reversing, so the turn direction follows the stick.
            if (y < 0) x = -x;

            // Integer scaling truncates toward zero: x=4095 at 80% gives 327600/100 = 3276.
            if (moveSpeed != 100) {
                x = x * moveSpeed / 100;
                y = y * moveSpeed / 100;
            }

            // The first two motor values get y+x and the last two get y−x; x=1000 with y=2000
            // gives 3000, 3000, 1000, 1000. No clamping is done here, so full diagonal deflection
            // at 100% reaches ±8190.
            int m1 = x + y;
            int m2 = x + y;
            int m3 = -x + y;
            int m4 = -x + y;
            cmdTask.setMotors(m1, m2, m3, m4);
            commandExecutor.submit(cmdTask);
        }
    }

    /**
     * Order matters: the saved address is read before the CarConnections are built with it, and
     * uiHandler exists before the toggle can start the threads that post to it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fwdpi_car_main);
        // bind controls
        serverIpInput = findViewById(R.id.editText_ServerIP);
        connectToggle = findViewById(R.id.toggleButton_Connect);
        cameraView = findViewById(R.id.imageView_Camera);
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
        joystick = findViewById(R.id.joyStick_FWDPiCar);

        SharedPreferences configSettings = getSharedPreferences("FWD_PI_CAR_CONFIG", MODE_PRIVATE);
        moveSpeed = configSettings.getInt("MOVE_SPEED", 80);
        ledMode = configSettings.getInt("LED_MODE", 0);

        // Reads up to 1024 bytes; trim drops the zero padding after the address. With no file yet,
        // the default address resource is used.
        try {
            String file_name = "FWPiCar_Server_IP.txt";
            InputStream inputStream = openFileInput(file_name);
            byte[] buf = new byte[1024];
            inputStream.read(buf);
            inputStream.close();
            serverIp = new String(buf).trim();
            serverIpInput.setText(serverIp);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            serverIp = getString(R.string.default_ip_address);
            serverIpInput.setText(R.string.default_ip_address);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Built with the stored address; connect() is later given whatever address is typed at
        // connect time.
        this.videoConnection = new CarConnection(this.serverIp, this.videoPort);

        this.telemetryConnection = new CarConnection(this.serverIp, this.telemetryPort);
        // CarCommander writes over the telemetry link and also serves as the lock in
        // CommandTask.run.
        this.carCommander = new CarCommander(telemetryConnection);

        // register a callback instance that will fire when the car disconnects
        CarConnection.ConnectionListener telemetryListener = new CarConnection.ConnectionListener() {
            @Override
            public void onConnectionLost() {
                Log.i(LOG_TAG, "disconnected!");
                sendDisconnectMessage(); // Switch to UI thread with handler
            }
        };
        telemetryConnection.setConnectionListener(telemetryListener);

        this.uiHandler = new UiHandler();

        connectToggle.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

                    @SuppressWarnings("deprecation")
                    @SuppressLint("SetTextI18n")
                    public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                        if (isChecked) {
                            String newIp = serverIpInput.getText().toString();
                            boolean connectedVideo = videoConnection.connect(newIp);
                            if (connectedVideo) {
                                boolean connectedTelemetry = telemetryConnection.connect(newIp);
                                if (connectedTelemetry) {
                                    // The file is rewritten only when the address differs from the
                                    // last successful one.
                                    if (!serverIp.equals(newIp)) {
                                        try {
                                            serverIp = newIp;
                                            String fileName = "FWPiCar_Server_IP.txt";
                                            OutputStream outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
                                            outputStream.write(newIp.getBytes());
                                            outputStream.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Context.getDrawable(int) exists from API 21; older versions
                                    // go through ContextCompat.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        connectToggle.setBackgroundDrawable(getDrawable(R.drawable.connected_ico));
                                    } else {
                                        Context context = getApplicationContext();
                                        connectToggle.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.connected_ico));
                                    }

                                    videoSocket = videoConnection.getSocket();
                                    telemetrySocket = telemetryConnection.getSocket();

                                    // Both flags must be true before the threads start, because
                                    // each loop tests its flag on entry and would exit at once.
                                    connected = true;
                                    online = true;
                                    serverIpInput.setEnabled(false);
                                    new Thread(new VideoFrameTask()).start();
                                    new Thread(new PowerPollTask()).start();

                                    ToastUtils.showResource(FWDPiCarMainActivity.this, R.string.connecting_succeed);
                                    connectToggle.setText(R.string.disconnect);

                                } else {
                                    // Telemetry failed after video succeeded, so the open video
                                    // link is closed before unchecking.
                                    videoConnection.disconnect();
                                    ToastUtils.showResource(FWDPiCarMainActivity.this, R.string.connecting_failed);
                                    // Re-enters this listener with isChecked false, which resets
                                    // the text and icon and calls disconnect().
                                    connectToggle.setChecked(false);
                                }
                            } else {
                                ToastUtils.showResource(FWDPiCarMainActivity.this, R.string.connecting_failed);
                                connectToggle.setText(R.string.connect);
                                connectToggle.setChecked(false);
                            }
                        } else {
                            connectToggle.setText(R.string.connect);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                connectToggle.setBackgroundDrawable(getDrawable(R.drawable.disconnected_ico));
                            } else {
                                Context context = getApplicationContext();
                                connectToggle.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.disconnected_ico));
                            }
                            // Clearing connected stops the video loop; disconnect() clears online
                            // to stop the poll loop and sending.
                            connected = false;
                            disconnect();
                        }
                    }
                }
        );

        joystick.setOriginRadius(0.2f);
        // Arguments are passed in min X, max X, max Y, min Y order, giving ±4095 on both axes.
        joystick.setOutputRange(joystickMinX, joystickMaxX, joystickMaxY, joystickMinY);
        joystick.setTouchListener(new JoystickController());

        buzzerButton.setOnTouchListener(new ControlTouchListener());
        wifiSettingsButton.setOnClickListener(new ButtonClickListener());
        rgbLedButton.setOnClickListener(new ButtonClickListener());
        takePhotoButton.setOnTouchListener(new CaptureTouchListener());
        pageUpButton.setOnTouchListener(new ControlTouchListener());
        pageDownButton.setOnTouchListener(new ControlTouchListener());
        pageLeftButton.setOnTouchListener(new ControlTouchListener());
        pageRightButton.setOnTouchListener(new ControlTouchListener());
        pageCenterButton.setOnTouchListener(new ControlTouchListener());

        tabLayout = findViewById(R.id.tabLayoutView);


        //adding the selection listener for the tabs
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CommandTask cmdTask = new CommandTask("CMD_MODE");
                cmdTask.setMode(incrementIndex(tab.getPosition()));
                commandExecutor.submit(cmdTask);

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Stops both worker loops, then saves the LED mode and speed. commit writes synchronously
     * before the activity goes away.
     */
    protected void onDestroy() {
        super.onDestroy();
        connected = false;
        disconnect();
        SharedPreferences configSettings = getSharedPreferences("FWD_PI_CAR_CONFIG", MODE_PRIVATE);
        SharedPreferences.Editor editor = configSettings.edit();
        editor.putInt("LED_MODE", this.ledMode);
        editor.putInt("MOVE_SPEED", this.moveSpeed);
        editor.commit();
    }

    /**
     * Only an EditText counts. The bounds are taken from its window location, and the comparisons
     * are strict, so a touch exactly on an edge is treated as outside. Null or other views return
     * false.
     */
    public boolean isTouchOutsideView(View view, MotionEvent event) {
        if (view != null && view instanceof EditText) {
            int[] coordinates = new int[]{0, 0};
            view.getLocationInWindow(coordinates);
            int x1 = coordinates[0];
            int y1 = coordinates[1];
            int x2 = x1 + view.getWidth();
            int y2 = y1 + view.getHeight();
            return !((event.getX() > x1) && (event.getX() < x2) && (event.getY() > y1) && (event.getY() < y2));
        }

        return false;
    }

    /**
     * Together these map tab positions to the mode numbers sent to the car: position p is sent as
     * mode p+1.
     */
    int incrementIndex(int index) {
        return index + 1;
    }

    int decrementIndex(int index) {
        return index - 1;
    }

    /**
     * On a press outside the focused EditText, hides the keyboard and then dispatches as usual.
     * Other actions go to the window and then onTouchEvent, the same path Activity uses by default
     * after a press.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = this.getCurrentFocus();
            if (isTouchOutsideView(v, ev)) {
                InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // v is non-null here because isTouchOutsideView returns false for null.
                if (inputMethodManager != null)
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            return super.dispatchTouchEvent(ev);
        } else {
            if (this.getWindow().superDispatchTouchEvent(ev)) return true;
            return onTouchEvent(ev);
        }
    }

    /**
     * Adds nothing to the base resume; the connection state carries over unchanged.
     */
    protected void onResume() {
        super.onResume();

    }
}
