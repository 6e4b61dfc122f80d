/*
 * Runs the control screen for a quadruped or hexapod robot: it picks the robot type from the
 * launching intent, shows control fragments in tabs, and talks to the robot through the shared
 * static HexapodCommander. Network work runs on short-lived threads that report back through
 * StatusHandler, which updates the connection, voltage, record and playback views on the main
 * thread. A successful connect starts a voltage poll loop that runs until the link drops or the
 * screen is destroyed. Slider and IO button changes start CommandSendRunnable threads, while
 * record and play toggle command logging in the link and replay the saved log from a private file.
 * Command sends, playback and status polls lock robotController so their robot calls don't
 * interleave.
 */
package com.belnelix.suhayl.belnelix.CrawlingRobot.HexapodRobot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;

import androidx.core.content.ContextCompat;
import app.robot.control.QuadrupedControlFragment;
import androidx.core.content.res.ResourcesCompat;
import app.robot.link.HexapodCommander;
import app.robot.ui.MoveControlFragment;
import app.robot.ui.RotateControlFragment;
import app.robot.ui.TouchControlFragment;
import app.util.DisplayUtils;
import app.util.MathUtils;
import app.util.ToastUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class HexapodRobotActivity extends BaseActivity {

    /**
     * Accent colour for the status bar and the active tab labels; tab 0 uses the same colour
     * written as the literal 0xFFE3760C.
     */
    public final String accentColor = "#E3760C";
    /**
     * One commander shared by every instance of this screen and by all its worker threads; those
     * threads lock on it around robot calls.
     */
    public static HexapodCommander robotController = new HexapodCommander();

    private ImageButton robotControlButton;
    private ImageButton moveButton;
    private ImageButton rotateButton;
    private ImageButton qdConnectButton;
    private ImageButton recordButton;
    private ImageButton playButton;
    private ImageButton wifiSettingsButton;
    private TextView connectStatusText;
    private TextView voltageText;
    private TextView robotControlText;
    private TextView moveText;
    private TextView rotateText;
    private ImageButton io20Button;
    private ImageButton io21Button;
    private ImageButton ioA0Button;
    private ImageButton ioA1Button;
    private ImageButton io15Button;
    private ImageButton io14Button;
    private ImageButton io2Button;
    private ImageButton io3Button;
    private SeekBar zAxisSeekBar;
    private TextView seekBarValueText;
    private TextView currentStateText;

    /**
     * Bundle keys for StatusHandler messages; recordEndedKey and playingEndedKey are the values
     * stored under recordStateKey and playingStateKey rather than keys themselves.
     */
    private final String connectStateKey = "QDRobot_ConnectState";
    private final String voltageKey = "RobotVoltage";
    private final String recordStateKey = "Record_State";
    private final String recordEndedKey = "Record_Ended_And_Start_Playing";
    private final String playingStateKey = "Playing_State";
    private final String playingEndedKey = "Playing_Ended";

    /**
     * onCreate replaces this with qdPrefsName or hxPrefsName, so each robot type keeps its own
     * saved address and port under the same key names.
     */
    private String prefsName = "IPAddress";
    private final String qdPrefsName = "IPAddress_QD";
    private final String hxPrefsName = "IPAddress_HX";
    private final String ipAddressKey = "HX_Robot_IP_Address";
    private final String portKey = "HX_Robot_IP_Port";
    /**
     * Used when nothing has been saved yet; defaultPort is also kept when the typed port is not a
     * number.
     */
    private final String defaultIpAddress = "192.168.4.1";
    private final int defaultPort = 65535;

    /**
     * Filled from string resources in onCreate; StatusHandler matches the received connection
     * state against offlineText and onlineText to set the connect button's alpha.
     */
    private String offlineText = "";
    private String onlineText = "";
    private String connectingText = "";

    private byte lastCommand = -100;
    /**
     * Read by each new CommandSendRunnable when it is constructed: 'p' for height, 'v' for a full
     * pose, 20 for an IO pin.
     */
    private byte pendingCommand = -100;
    /**
     * Index 0 to 7 of the last IO button pressed, in the order io20, io21, ioA0, ioA1, io15, io14,
     * io2, io3.
     */
    private int selectedIoPin = 0;
    /**
     * Tab set by showTab: 0 control, 1 move, 2 rotate; it decides which command the slider sends.
     */
    private int currentTab = 0;
    /**
     * Slider value, 0 to 45 by setMax in bindViews; CommandSendRunnable reads it when the thread
     * runs, not when it is created, so a send may carry a newer value.
     */
    public static int zAxisValue = 0;
    private boolean ioPinOn = false;
    /**
     * 4 for quadruped, 6 for hexapod, set once in onCreate; it selects the tab 0 fragment, the
     * command file and the preferences file.
     */
    private int robotType = 0;
    /**
     * Set in onDestroy; the voltage poll loop checks it before each pass and stops.
     */
    private boolean destroyed = false;
    /**
     * True while playback runs; PlaybackRunnable loops only while it stays set, so clearing it
     * from the play button or the end message stops replay.
     */
    private boolean autoPlaying = false;
    private String commandFileName = "";

    private RotateControlFragment rotateFragment;
    private MoveControlFragment moveFragment;
    private QuadrupedControlFragment quadrupedFragment;
    private TouchControlFragment joystickFragment;
    private FragmentManager fragmentManager;
    private StatusHandler messageHandler;

    /**
     * Static handle to the most recently constructed instance, set in the constructor.
     */
    public static Context activeInstance;

    public HexapodRobotActivity() {
        super();
        activeInstance = this;
    }

    /**
     * Puts all three tab buttons back to inactive icons and grey labels, so showTab can then
     * highlight only the chosen one.
     */
    private void resetTabIcons() {
        robotControlButton.setImageResource(R.drawable.ico_joystick_inactive);
        robotControlText.setTextColor(Color.GRAY);
        moveButton.setImageResource(R.drawable.ico_move_inactive);
        moveText.setTextColor(Color.GRAY);
        rotateButton.setImageResource(R.drawable.ico_rotate_inactive);
        rotateText.setTextColor(Color.GRAY);
    }

    /**
     * Queues a hide for every fragment created so far; fragments never added are still null and
     * are skipped.
     */
    private void hideFragments(FragmentTransaction ft) {
        if (joystickFragment != null) ft.hide(joystickFragment);
        if (quadrupedFragment != null) ft.hide(quadrupedFragment);
        if (moveFragment != null) ft.hide(moveFragment);
        if (rotateFragment != null) ft.hide(rotateFragment);
    }

    /**
     * Switches tabs in one transaction: hide all, then show the chosen fragment, or create and add
     * it the first time, so each fragment is built once and keeps its state while hidden. An
     * unknown tab returns before commit, so the queued hides never take effect.
     */
    private void showTab(int tab) {
        currentTab = tab;
        resetTabIcons();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        hideFragments(ft);

        // robot type 4 is the quadruped, 6 the hexapod
        if (tab == 0 && robotType == 4) {
            zAxisSeekBar.setVisibility(View.INVISIBLE);
            seekBarValueText.setVisibility(View.INVISIBLE);
        } else {
            zAxisSeekBar.setVisibility(View.VISIBLE);
            seekBarValueText.setVisibility(View.VISIBLE);
        }

        switch (tab) {
            case 0:
                robotControlButton.setImageResource(R.drawable.ico_joystick_active);
                robotControlText.setTextColor(0xFFE3760C);
                // A robotType other than 4 or 6 adds no fragment, leaving tab 0 empty.
                switch (robotType) {
                    case 4:
                        if (quadrupedFragment != null) {
                            ft.show(quadrupedFragment);
                        } else {
                            quadrupedFragment = new QuadrupedControlFragment();
                            ft.add(R.id.fragment_content, quadrupedFragment);
                        }
                        break;
                    case 6:
                        if (joystickFragment != null) {
                            ft.show(joystickFragment);
                        } else {
                            joystickFragment = new TouchControlFragment();
                            ft.add(R.id.fragment_content, joystickFragment);
                        }
                        break;
                }
                break;

            case 1:
                moveButton.setImageResource(R.drawable.ico_move_active);
                moveText.setTextColor(Color.parseColor(accentColor));
                if (moveFragment != null) {
                    ft.show(moveFragment);
                } else {
                    new MoveControlFragment();
                    // Only the move fragment is told the robot type.
                    moveFragment = MoveControlFragment.newInstance(robotType);
                    ft.add(R.id.fragment_content, moveFragment);
                }
                break;

            case 2:
                rotateButton.setImageResource(R.drawable.ico_rotate_active);
                rotateText.setTextColor(Color.parseColor(accentColor));
                if (rotateFragment != null) {
                    ft.show(rotateFragment);
                } else {
                    rotateFragment = new RotateControlFragment();
                    ft.add(R.id.fragment_content, rotateFragment);
                }
                break;

            default:
                return;
        }
        ft.commit();
    }

    /**
     * Shows a dialog filled with the saved address and port for the current robot type. On OK it
     * drops the current link, applies and saves the new values, then reconnects on a worker thread
     * like every other connect here.
     */
    private void showConnectDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_ip_address_and_port, null);
        final EditText ipInput = dialogView.findViewById(R.id.editText_IP);
        final EditText portInput = dialogView.findViewById(R.id.editText_Port);

        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        String ip = prefs.getString(ipAddressKey, defaultIpAddress);
        int port = prefs.getInt(portKey, defaultPort);

        ipInput.setText(ip);
        portInput.setText(port + "");

        dialogBuilder.setTitle(R.string.DialogSettingsTitle);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setIcon(R.drawable.setting_ico);
        dialogBuilder.setPositiveButton(getText(R.string.Button_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                robotController.link.disconnect();
                String inputIp = ipInput.getText().toString();
                // A port that fails to parse keeps defaultPort; the clamp then holds the number to
                // 0..0xFFFF, e.g. 70000 becomes 65535 and -5 becomes 0.
                int inputPort = defaultPort;
                try {
                    inputPort = Integer.parseInt(portInput.getText().toString());
                } catch (Exception e) {
                } finally {
                    inputPort = MathUtils.clamp(inputPort, 0, 0xFFFF);
                }
                robotController.link.setAddress(inputIp, inputPort);
                ToastUtils.show(HexapodRobotActivity.this, getText(R.string.ConnectTo) + inputIp + ":" + inputPort);
                SharedPreferences preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(ipAddressKey, inputIp);
                editor.putInt(portKey, inputPort);
                // commit writes synchronously, so the values are stored before the reconnect
                // thread starts.
                editor.commit();
                new Thread(new ConnectRunnable()).start();
            }
        });

        AlertDialog dialog = dialogBuilder.show();
        // getButton returns the button only once the dialog is shown, so styling has to come after
        // show().
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setTextColor(Color.rgb(0, 177, 226));
        okButton.setTextSize(DisplayUtils.dpToPx(this.getApplicationContext(), 7));
    }

    /**
     * Looks up every view and attaches listeners; it must run before showTab, which uses the tab
     * buttons, their labels and the slider.
     */
    private void bindViews() {
        robotControlButton = findViewById(R.id.imgBtn_RobotControl);
        moveButton = findViewById(R.id.btn_RobotColor);
        rotateButton = findViewById(R.id.btn_RobotFace);
        recordButton = findViewById(R.id.imgBtn_RecordAction);
        playButton = findViewById(R.id.imgBtn_PlayAction);
        connectStatusText = findViewById(R.id.text_RobotConnectStatus);
        voltageText = findViewById(R.id.textView_RobotVoltage);
        currentStateText = findViewById(R.id.textView_CurrentState);
        robotControlText = findViewById(R.id.text_RobotControl);
        moveText = findViewById(R.id.text_RobotColor);
        rotateText = findViewById(R.id.text_RobotFace);
        qdConnectButton = findViewById(R.id.btn_QDRobotConnect);
        wifiSettingsButton = findViewById(R.id.imageButton_WifiSettings);

        // TabClickListener tells these four buttons apart by comparing the clicked view, so one
        // class serves all of them.
        robotControlButton.setOnClickListener(new TabClickListener());
        moveButton.setOnClickListener(new TabClickListener());
        rotateButton.setOnClickListener(new TabClickListener());
        qdConnectButton.setOnClickListener(new TabClickListener());

        io20Button = findViewById(R.id.imgBtn_QDRobot_IO20);
        io21Button = findViewById(R.id.imgBtn_QDRobot_IO21);
        ioA0Button = findViewById(R.id.imgBtn_QDRobot_IOA0);
        ioA1Button = findViewById(R.id.imgBtn_QDRobot_IOA1);
        io15Button = findViewById(R.id.imgBtn_QDRobot_IO15);
        io14Button = findViewById(R.id.imgBtn_QDRobot_IO14);
        io2Button = findViewById(R.id.imgBtn_QDRobot_IO2);
        io3Button = findViewById(R.id.imgBtn_QDRobot_IO3);

        zAxisSeekBar = findViewById(R.id.seekBar_CrawlingRobotZ_axis);

        // Before Lollipop the normal thumb and a 10 dp bar height are set here; the seek listener
        // changes both again on touch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            zAxisSeekBar.setThumb(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.qdrobot_seekbar_thumb_normal));
            ViewGroup.LayoutParams params = zAxisSeekBar.getLayoutParams();
            params.height = DisplayUtils.dpToPx(this, 10);
            zAxisSeekBar.setLayoutParams(params);
        }

        seekBarValueText = findViewById(R.id.textView_seekBar);
        zAxisSeekBar.setOnSeekBarChangeListener(new ZAxisSeekListener());
        zAxisSeekBar.setMax(45);
        zAxisSeekBar.setProgress(0);

        // IoClickListener finds the pin from which view was clicked, so all eight buttons share
        // it.
        io20Button.setOnClickListener(new IoClickListener());
        io21Button.setOnClickListener(new IoClickListener());
        ioA0Button.setOnClickListener(new IoClickListener());
        ioA1Button.setOnClickListener(new IoClickListener());
        io15Button.setOnClickListener(new IoClickListener());
        io14Button.setOnClickListener(new IoClickListener());
        io2Button.setOnClickListener(new IoClickListener());
        io3Button.setOnClickListener(new IoClickListener());
        wifiSettingsButton.setOnClickListener(new SettingsClickListener());
        recordButton.setOnClickListener(new RecordPlayClickListener());
        playButton.setOnClickListener(new RecordPlayClickListener());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(accentColor));
        }

        setContentView(R.layout.activity_hexapod_robot);
        offlineText = getString(R.string.Offline);
        onlineText = getString(R.string.Online);
        connectingText = getString(R.string.Connecting);
        bindViews();

        // The caller's "from" extra picks the robot: any value containing "HexapodRobot" gives the
        // hexapod, anything else the quadruped.
        String previousPageName = getIntent().getStringExtra("from");
        if (previousPageName.contains("HexapodRobot")) {
            qdConnectButton.setImageResource(R.drawable.hexapod_robot_main_photo);
            robotType = 6;
            commandFileName = "HexapodCommand.txt";
            prefsName = hxPrefsName;
        } else {
            robotType = 4;
            commandFileName = "QuadrupedCommand.txt";
            prefsName = qdPrefsName;
        }

        // Created on the main thread, so messages posted from worker threads are handled there and
        // may touch views.
        messageHandler = new StatusHandler();
        fragmentManager = getSupportFragmentManager();

        showTab(0);

        // Shows the connecting text until ConnectRunnable posts online or offline.
        connectStatusText.setText(connectingText);
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        String ip = prefs.getString(ipAddressKey, defaultIpAddress);
        int port = prefs.getInt(portKey, defaultPort);
        robotController.link.setAddress(ip, port);
        new Thread(new ConnectRunnable()).start();
    }

    @Override
    protected void onDestroy() {
        // Lets the voltage poll thread leave its loop; the other worker threads do not check this
        // flag.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Writes the link's command log to the private command file and empties the log, only when
     * debugMode is set. It clears debugMode first, so a second call writes nothing; callers set
     * debugMode to true right before calling. On FileNotFoundException the log is left in place.
     */
    void saveCommands() {
        if (robotController.link.debugMode) {
            robotController.link.debugMode = false;
            try {
                FileOutputStream fos = openFileOutput(commandFileName, MODE_PRIVATE);
                fos.write(robotController.link.log.getBytes());
                fos.close();
                robotController.link.log = "";
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Record toggles logging in the link; stopping it sets debugMode and saves the log at once.
     * Play starts replay of the saved file, first stopping and saving an active recording so the
     * file holds this session's commands before PlaybackRunnable reads it.
     */
    private class RecordPlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (v == recordButton) {
                if (robotController.link.logEnabled) {
                    recordButton.setImageResource(R.drawable.record_button);
                    robotController.link.logEnabled = false;
                    robotController.link.debugMode = true;
                    currentStateText.setText(R.string.RecordingDone);
                    saveCommands();
                } else {
                    robotController.link.logEnabled = true;
                    recordButton.setImageResource(R.drawable.stop_record_button);
                    currentStateText.setText(R.string.Recording);
                }
            } else if (v == playButton) {
                if (!autoPlaying) {
                    autoPlaying = true;
                    playButton.setImageResource(R.drawable.stop_record_button);
                    currentStateText.setText(R.string.AutoPlaying);
                    // The record button stays disabled for the whole replay.
                    recordButton.setEnabled(false);
                    if (robotController.link.logEnabled) {
                        Bundle bundle = new Bundle();
                        Message msg = new Message();
                        // Sent through the handler rather than set here; StatusHandler resets the
                        // record icon and keeps the button disabled.
                        bundle.putString(recordStateKey, recordEndedKey);
                        msg.setData(bundle);
                        messageHandler.sendMessage(msg);
                        robotController.link.logEnabled = false;
                        robotController.link.debugMode = true;
                        saveCommands();
                    }
                    new Thread(new PlaybackRunnable()).start();
                } else {
                    // Clearing autoPlaying ends the playback loop at its next check.
                    autoPlaying = false;
                    playButton.setImageResource(R.drawable.play_button);
                    recordButton.setEnabled(true);
                    currentStateText.setText(R.string.ManualControl);
                }
            }
        }
    }

    private class TabClickListener implements View.OnClickListener {
        public void onClick(View clickedView) {
            if (clickedView == robotControlButton) {
                showTab(0);
            } else if (clickedView == moveButton) {
                showTab(1);
            } else if (clickedView == rotateButton) {
                showTab(2);
            } else if (clickedView == qdConnectButton) {
                // Tapping the robot picture retries the connection only while the link is down.
                if (!robotController.link.connected) {
                    new Thread(new ConnectRunnable()).start();
                }
            }
        }
    }

    private class ZAxisSeekListener implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            zAxisValue = progress;
            seekBarValueText.setText(zAxisValue + "");

            // The slider sends height alone on tab 0 and a full pose on tabs 1 and 2. Each send
            // thread keeps the command, pin and state it was started with, so quick changes from
            // the slider and the IO buttons each send their own.
            switch (currentTab) {
                case 0:
                    pendingCommand = 'p';
                    break;
                case 1:
                case 2:
                    pendingCommand = 'v';
                    break;
            }

            // Nothing is sent while offline; while connected, each slider step starts its own send
            // thread.
            if (robotController.link.connected) {
                new Thread(new CommandSendRunnable()).start();
            }
        }

        /**
         * Swaps in the pressed thumb; before Lollipop the bar is also made 30 dp tall, and
         * onStopTrackingTouch sets it back to 20 dp.
         */
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.qdrobot_seekbar_thumb_pressed, null));
            } else {
                seekBar.setThumb(ContextCompat.getDrawable(getApplicationContext(), R.drawable.qdrobot_seekbar_thumb_pressed));
                ViewGroup.LayoutParams params = seekBar.getLayoutParams();
                params.height = DisplayUtils.dpToPx(getApplicationContext(), 30);
                seekBar.setLayoutParams(params);
            }
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.qdrobot_seekbar_thumb_normal, null));
            } else {
                seekBar.setThumb(ContextCompat.getDrawable(getApplicationContext(), R.drawable.qdrobot_seekbar_thumb_normal));
                ViewGroup.LayoutParams params = seekBar.getLayoutParams();
                params.height = DisplayUtils.dpToPx(getApplicationContext(), 20);
                seekBar.setLayoutParams(params);
            }
        }
    }

    private class SettingsClickListener implements View.OnClickListener {
        public void onClick(View clickedView) {
            if (clickedView == wifiSettingsButton) {
                showConnectDialog();
            }
        }
    }

    private class IoClickListener implements View.OnClickListener {
        public void onClick(View clickedView) {
            // The button's background must be a ColorDrawable or this cast throws. White means
            // off: a white button turns on and blue, any other colour turns off and white.
            int bgColor = ((ColorDrawable) clickedView.getBackground()).getColor();
            if (bgColor != Color.WHITE) {
                ioPinOn = false;
                clickedView.setBackgroundColor(Color.WHITE);
            } else {
                ioPinOn = true;
                clickedView.setBackgroundColor(0xff12b6f6);
            }

            if (clickedView == io20Button) {
                selectedIoPin = 0;
            } else if (clickedView == io21Button) {
                selectedIoPin = 1;
            } else if (clickedView == ioA0Button) {
                selectedIoPin = 2;
            } else if (clickedView == ioA1Button) {
                selectedIoPin = 3;
            } else if (clickedView == io15Button) {
                selectedIoPin = 4;
            } else if (clickedView == io14Button) {
                selectedIoPin = 5;
            } else if (clickedView == io2Button) {
                selectedIoPin = 6;
            } else if (clickedView == io3Button) {
                selectedIoPin = 7;
            }

            // CommandSendRunnable maps 20 to setMode with the pin and on/off state captured at
            // construction.
            pendingCommand = 20;
            if (robotController.link.connected) {
                new Thread(new CommandSendRunnable()).start();
            }
        }
    }

    /**
     * Connects on a worker thread and posts the online or offline text to the handler; each
     * successful connect starts a new voltage poll thread.
     */
    private class ConnectRunnable implements Runnable {
        public void run() {
            Bundle responseBundle = new Bundle();
            Message responseMsg = new Message();
            robotController.link.connect();
            if (robotController.link.connected) {
                responseBundle.putString(connectStateKey, onlineText);
                responseMsg.setData(responseBundle);
                messageHandler.sendMessage(responseMsg);
                new Thread(new VoltagePollRunnable()).start();
            } else {
                responseBundle.putString(connectStateKey, offlineText);
                responseMsg.setData(responseBundle);
                messageHandler.sendMessage(responseMsg);
            }
        }
    }

    private class PlaybackRunnable implements Runnable {
        public void run() {
            try {
                String allCommands;
                // Reads the whole file at once into a buffer sized by its length; a missing file
                // raises FileNotFoundException, which ends playback through the handler.
                byte[] commandBuffer = new byte[(int) getFileStreamPath(commandFileName).length()];
                FileInputStream fis = openFileInput(commandFileName);
                fis.read(commandBuffer);
                allCommands = new String(commandBuffer);
                fis.close();

                // recorded commands are separated by spaces; send them one at a time
                while (autoPlaying) {
                    // Splits off the first command: "a b c " gives "a" and "b c ", then "b" and "c
                    // ", then "c" and "". Once the rest holds no space the split yields one part
                    // and playback ends. While disconnected, commands are still consumed but not
                    // sent.
                    String[] splitParts = allCommands.split(" ", 2);
                    if (splitParts.length > 1) {
                        allCommands = splitParts[1];
                        if (robotController.link.connected) {
                            // Locks the commander so recorded commands don't interleave with
                            // slider, IO or voltage traffic.
                            synchronized (robotController) {
                                robotController.link.sendCommand(splitParts[0].getBytes());
                            }
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        Message msg = new Message();
                        bundle.putString(playingStateKey, playingEndedKey);
                        msg.setData(bundle);
                        messageHandler.sendMessage(msg);
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                Bundle bundle = new Bundle();
                Message msg = new Message();
                bundle.putString(playingStateKey, playingEndedKey);
                msg.setData(bundle);
                messageHandler.sendMessage(msg);
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates views from worker results on the main thread. One message may carry any mix of keys,
     * and each is checked on its own.
     */
    class StatusHandler extends Handler {
        public StatusHandler() {
        }

        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            String connectState = bundle.getString(connectStateKey);
            if (connectState != null) {
                connectStatusText.setText(connectState);
                // A new connection state resets the shown voltage to 0V until the next poll
                // reports.
                voltageText.setText(getString(R.string.qdrobotvoltage) + ":" + "0V");
                if (connectState == offlineText) {
                    // Alpha 50 dims the robot picture while offline; 255 restores it once online.
                    qdConnectButton.setImageAlpha(50);
                } else if (connectState == onlineText) {
                    qdConnectButton.setImageAlpha(255);
                }
            }

            String voltageStr = bundle.getString(voltageKey);
            if (voltageStr != null) {
                voltageText.setText(getString(R.string.qdrobotvoltage) + ":" + voltageStr);
            }

            String recordState = bundle.getString(recordStateKey);
            if (recordState != null) {
                if (recordState == recordEndedKey) {
                    recordButton.setImageResource(R.drawable.record_button);
                    // Playback has taken over, so the record button stays disabled until playback
                    // ends.
                    recordButton.setEnabled(false);
                }
            }

            String playState = bundle.getString(playingStateKey);
            if (playState != null) {
                // Playback finished on its own or the file was missing: restores both buttons and
                // the state text and clears autoPlaying, so the next play press starts a new
                // replay.
                if (playState == playingEndedKey) {
                    recordButton.setImageResource(R.drawable.record_button);
                    recordButton.setEnabled(true);
                    autoPlaying = false;
                    playButton.setImageResource(R.drawable.play_button);
                    currentStateText.setText(R.string.ManualControl);
                }
            }
        }
    }

    /**
     * Sends one command under the commander's lock, so sends started by quick slider and IO
     * changes run one at a time.
     */
    private class CommandSendRunnable implements Runnable {
        private final byte command = pendingCommand;
        private final int pin = selectedIoPin;
        private final boolean pinOn = ioPinOn;

        public void run() {
            synchronized (robotController) {
                // 'p': height only, 20: IO pin toggle, 'v': full pose with the new height
                switch (command) {
                    case 'p':
                        robotController.setPoseZ(zAxisValue);
                        break;
                    case 20:
                        robotController.setMode(pin, pinOn);
                        break;
                    // Keeps the commander's current x, y, roll, pitch and yaw and replaces only
                    // the height.
                    case 'v':
                        robotController.setPose(robotController.poseX,
                                robotController.poseY,
                                zAxisValue,
                                robotController.poseRoll,
                                robotController.posePitch,
                                robotController.poseYaw);
                        break;
                }
            }
        }
    }

    /**
     * Every 3 seconds while connected, asks the commander for status under its lock and posts the
     * link's battery voltage, or 0V when checkStatus returns false. Once the link is down it posts
     * the offline text and exits.
     */
    private class VoltagePollRunnable implements Runnable {
        public void run() {
            while (true) {
                if (destroyed) {
                    break;
                }

                Bundle bundle = new Bundle();
                if (robotController.link.connected) {
                    Message message = new Message();
                    synchronized (robotController) {
                        String voltageValue = "0V";
                        if (robotController.checkStatus()) {
                            voltageValue = robotController.link.batteryVoltage + "V";
                        }
                        bundle.putString(voltageKey, voltageValue);
                    }
                    message.setData(bundle);
                    messageHandler.sendMessage(message);

                    try {
                        // The sleep is outside the lock, so commands are not held up between
                        // polls.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Message message = new Message();
                    bundle.putString(connectStateKey, offlineText);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                    break;
                }
            }
        }
    }
}
