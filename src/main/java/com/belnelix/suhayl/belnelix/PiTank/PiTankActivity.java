/*
 * Drives a tank-style robot over two TCP connections: a command channel on port 5003 that carries
 * motor, servo, LED and mode commands through a TankCommandSender, and a video channel on port
 * 8003 whose socket is handed to a SocketVideoView for streaming. The user enters the host and
 * checks the connect toggle first; the video toggle opens its socket only when either client
 * already reports connected, and it reuses the address stored at connect time. SocketListener
 * turns client status codes into UI states through setCmdStatus and setVideoStatus, and parses
 * newline-separated, '#'-delimited replies from the robot. Joystick, seek bars, tabs and dialogs
 * all send through the shared tankController, which is rebuilt around each new command client.
 */
package com.belnelix.suhayl.belnelix.PiTank;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.util.DisplayUtils;
import app.util.ImmersiveUtils;
import app.util.MathUtils;
import app.util.MediaSaver;
import app.util.SocketClient;
import app.util.ToastUtils;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.BaseActivity;
import com.belnelix.suhayl.belnelix.Stick.JoystickWithGravityView;
import com.belnelix.suhayl.belnelix.Widgets.SocketVideoView.SocketVideoView;
import com.google.android.material.tabs.TabLayout;

import androidx.core.content.ContextCompat;
import app.led.ColorPickerDialog;
import androidx.core.content.res.ResourcesCompat;
import settings.SettingsDialog;
import touch.TouchFilter;

import java.text.DecimalFormat;

/**
 * Screen that owns both socket clients and every control; all listeners are inner classes so they
 * can reach the views, clients and settings fields directly.
 */
public class PiTankActivity extends BaseActivity {
    /**
     * Aliases of this activity, kept so anonymous inner classes can pass it where a Context or
     * BaseActivity is needed.
     */
    private Context context = this;
    private BaseActivity activity = this;
    /**
     * Fallback LED mode used when no mode has been saved under KEY_LED_MODE.
     */
    private final int defaultLedMode = 1;
    private final int valueTwo = 2;
    private SocketClient cmdClient;
    private SocketClient videoClient;

    private EditText serverIp;
    private ToggleButton videoToggle;
    private ToggleButton connectToggle;

    private ToggleButton pickToggle;
    private ToggleButton releaseToggle;

    private ImageButton viewSettingButton, takePhotoButton;

    private ImageButton rgbLedButton;
    private ColorPickerDialog ledModeDialog;
    private int ledMode = 1;

    private TextView frameRateView, ultrasonicView, clipView, heightView,clipStateView;
    private SeekBar clipSeekBar, heightSeekBar;
    AlertDialog settingsDialog;
    SettingsDialog viewSettingDialog;
    private SocketVideoView cameraView;
    private JoystickWithGravityView joystick;
    private TabLayout tabLayout;

    /**
     * Every control sends through this object; it is created in onCreate and replaced on each
     * connect so it wraps the current cmdClient.
     */
    private TankCommandSender tankController;
    /**
     * Output bounds handed to the joystick, so each axis reaches at most 4095 in magnitude before
     * speed scaling.
     */
    private final int[] outputRange = {-4095, 4095, 4095, -4095};

    /**
     * Speed as a percentage of full motor output, read by the joystick listener; it starts at 50
     * and is then taken from the settings dialog, whose bar runs from 30 to 100.
     */
    private int speedScale = 50;
    /**
     * Host for both channels; loaded from preferences in onCreate and overwritten from the text
     * field on each connect.
     */
    private String ipAddress = "";

    /**
     * Last image options chosen in the settings dialog, applied to cameraView when they change.
     */
    boolean flipX = false;
    int bmpRotation = 0;
    boolean cropToFill = false;

    /**
     * Lets TouchFilter decide, per event, whether normal dispatch to child views happens at all.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (TouchFilter.filter(this, event)) {
            case 2:
                // Consume motion event without handling it.
                return true;
            case 3:
                // Let the activity handle the event itself.
                return this.onTouchEvent(event);
            default:
                return super.dispatchTouchEvent(event);
        }
    }

    /**
     * One instance per toggle; the switch on the view id picks the behaviour, so a new toggle
     * needs both a listener and a case here.
     */
    private class ToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            switch (compoundButton.getId()) {
                case R.id.toggleButton_VideoSwitch:
                    Log.d("TAK", "toggleButton_VideoSwitch onCheckedChanged: " + isChecked);
                    // Video needs an existing connection; if neither client reports connected,
                    // status 3 reverts the toggle and asks the user to connect the command
                    // channel.
                    if ((videoClient != null && videoClient.isConnected()) || (cmdClient != null && cmdClient.isConnected())) {
                        if (isChecked) {
                            if (videoClient != null) {
                                videoClient = null;
                            }
                            // A fresh client is built on every check, using the host saved when
                            // the command channel was connected.
                            videoClient = new SocketClient(ipAddress, 8003);
                            videoClient.setListener(new SocketListener());
                            videoClient.connect();
                            Log.d("TAK", "mTcpCamera.connect();");
                            setVideoStatus(1);
                        } else {
                            cameraView.stop();
                            setVideoStatus(2);
                        }
                    } else {
                        setVideoStatus(3);
                    }
                    break;
                case R.id.imageButton_Connect:
                    if (isChecked) {
                        if (cmdClient != null) {
                            cmdClient = null;
                        }
                        // The host is captured here so the video channel, opened later, talks to
                        // the same machine.
                        ipAddress = serverIp.getText().toString();
                        cmdClient = new SocketClient(ipAddress, 5003);
                        cmdClient.setListener(new SocketListener());
                        cmdClient.connect();
                        // Rebuilt so commands go to the new client rather than to the one from an
                        // earlier connection.
                        tankController = new TankCommandSender(cmdClient);
                        setCmdStatus(1);
                    } else {
                        // Unchecking video first runs its off branch, which stops the stream
                        // before the command socket closes.
                        videoToggle.setChecked(false);
                        cmdClient.disconnect();
                        setCmdStatus(2);
                    }
                    break;
                case R.id.imageButton_pick:
                    if (isChecked) {
                        // Pick and release exclude each other; unchecking the other toggle first
                        // lets its off branch send action 0, so action 1 is the last command the
                        // robot gets.
                        releaseToggle.setChecked(false);
                        tankController.setAction(1);
                        pickToggle.setBackgroundResource(R.drawable.ico_clip_picking);
                        clipStateView.setText(R.string.grabbing);
                    } else {
                        // Action 0 ends the clip movement; this also runs when the robot reports
                        // completion and the toggle is unchecked from onDataReceived.
                        tankController.setAction(0);
                        pickToggle.setBackgroundResource(R.drawable.ico_clip_pick);
                        clipStateView.setText(R.string.done);
                    }
                    break;
                case R.id.imageButton_release:
                    if (isChecked) {
                        pickToggle.setChecked(false);
                        tankController.setAction(2);
                        releaseToggle.setBackgroundResource(R.drawable.ico_clip_releasing);
                        clipStateView.setText(R.string.releasing);
                    } else {
                        tankController.setAction(0);
                        releaseToggle.setBackgroundResource(R.drawable.ico_clip_release);
                        clipStateView.setText(R.string.done);
                    }
                    break;
            }
        }
    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageButton_RGBLED:
                    showLedDialog();
                    break;
                case R.id.imageButton_ViewSetting:
                    showSettingsDialog();
                    break;
            }
        }
    }

    /**
     * Gives press feedback by dimming the button and acts on release; returning false leaves the
     * event to the view's own handling too.
     */
    private class TouchListener implements View.OnTouchListener{
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.2f);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setAlpha(1.0f);
                switch (v.getId()) {
                    case R.id.imageButton_TakePhoto:
                        // The current frame is read from the view's drawable, so the cast requires
                        // cameraView to be showing a BitmapDrawable when the button is released.
                        Bitmap bitmap = ((BitmapDrawable)cameraView.getDrawable()).getBitmap();
                        boolean saveStatus = MediaSaver.saveImage(context,bitmap);
                        if (saveStatus) {
                            ToastUtils.showResource(context,R.string.TipsForSaveVideoCaptureSuccess);
                        } else {
                            ToastUtils.showResource(context,R.string.TipsForSaveVideoCaptureFailed);
                        }
                        break;
                }
            }
            return false;
        }
    }

    /**
     * Converts joystick position into left and right motor values, mixing the two axes like a tank
     * drive.
     */
    private class JoystickListener implements JoystickWithGravityView.JoystickChangeListener {

        @Override
        public void onChange(View view, int x, int y) {
            // Only tab 0 drives by joystick; moving the stick while another tab is selected
            // switches back to tab 0 and mode 0 instead of sending motor values.
            if (tabLayout.getSelectedTabPosition() == 0) {
                // Negating x when moving backward keeps the turn direction of the stick consistent
                // with forward driving; for x=1000, y=-2000 the sums become m1=-3000 and m2=-1000.
                if (y < 0) {
                    x = -x;
                }
                // Example at speedScale 50: x=1000, y=2000 gives m1=3000 and m2=1000, scaled by
                // 0.5 to 1500 and 500.
                int m1 = y + x;
                int m2 = y - x;
                // The limit is scaled too, so full stick at 50% (x=4095, y=4095, m1=8190) is
                // clamped to 2047.5 and sent as 2047.
                double scale = 1.0 * speedScale / 100;
                tankController.setMotor(
                        (int) MathUtils.clamp(m1 * scale, -4095 * scale, 4095 * scale),
                        (int) MathUtils.clamp(m2 * scale, -4095 * scale, 4095 * scale));
            } else {
                tabLayout.getTabAt(0).select();
                tankController.setMode(0);
            }
        }
    }

    /**
     * Maps the two seek bars to servo angles and swaps the thumb drawable while a bar is being
     * dragged.
     */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.seekBar_Clip:
                    // Both bars have max 60, so the clip angle sent to servo 0 runs from 90 to
                    // 150.
                    int clip = 90 + progress;
                    String strClip = getString(R.string.Clip) + ":" + clip;
                    clipView.setText(strClip);
                    tankController.setServo(0, clip);
                    break;
                case R.id.seekBar_Height:
                    // The same 90..150 value is passed to mapRange with the output bounds swapped
                    // before being sent to servo 1 and shown.
                    int height = MathUtils.mapRange(90 + progress, 90, 150, 150, 90);
                    String strHeight = getString(R.string.height) + ":" + height;
                    heightView.setText(strHeight);
                    tankController.setServo(1, height);
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // From Lollipop the thumb is swapped through ResourcesCompat; older versions use
            // ContextCompat and also enlarge the bar to 30 dp so the bigger thumb fits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.qdrobot_seekbar_thumb_pressed, null));
            } else {
                seekBar.setThumb(ContextCompat.getDrawable(getApplicationContext(), R.drawable.qdrobot_seekbar_thumb_pressed));
                ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
                layoutParams.height = DisplayUtils.dpToPx(getApplicationContext(), 30);
                seekBar.setLayoutParams(layoutParams);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Restores the normal thumb and, before Lollipop, the 20 dp bar height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.qdrobot_seekbar_thumb_normal, null));
            } else {
                seekBar.setThumb(ContextCompat.getDrawable(getApplicationContext(), R.drawable.qdrobot_seekbar_thumb_normal));
                ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
                layoutParams.height = DisplayUtils.dpToPx(getApplicationContext(), 20);
                seekBar.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Shared by both clients; each callback compares the client against the current fields to tell
     * command from video traffic.
     */
    private class SocketListener implements SocketClient.Listener {

        @Override
        public void onStatusChanged(SocketClient client, int status) {
            // Status 1 leads to the connected state, 0 and 3 to the disconnected state, and 2 to
            // the failed state; view work is posted to the main thread.
            if (client == cmdClient) {
                switch (status) {
                    case 1:
                        // Replies are read only after a successful connect, and the host is saved
                        // then so a failed address is never stored.
                        cmdClient.startReader();
                        SharedPreferences settings = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("KEY_IP", serverIp.getText().toString());
                        editor.commit();
                        connectToggle.post(new Runnable() {
                            @Override
                            public void run() {
                                setCmdStatus(0);
                                // Both dialogs are built on connect because their listeners send
                                // through tankController, which now wraps a connected client.
                                initSettingsDialog();
                                showLedModeDialog();
                            }
                        });
                        break;
                    case 0:
                    case 3:
                        connectToggle.post(new Runnable() {
                            @Override
                            public void run() {
                                setCmdStatus(2);
                            }
                        });
                        break;
                    case 2:
                        connectToggle.post(new Runnable() {
                            @Override
                            public void run() {
                                setCmdStatus(4);
                            }
                        });
                        break;
                }

            } else if (client == videoClient) {
                switch (status) {
                    case 1:
                        // The video view streams from the same socket the client just opened, so
                        // this must run after the connect succeeds.
                        cameraView.setSocket(videoClient.getSocket());
                        cameraView.startStreaming();
                        videoToggle.post(new Runnable() {
                            @Override
                            public void run() {
                                setVideoStatus(0);
                            }
                        });
                        break;
                    case 0:
                    case 3:
                        videoToggle.post(new Runnable() {
                            @Override
                            public void run() {
                                setVideoStatus(2);
                            }
                        });
                        // The stream is stopped whenever the video socket closes or fails,
                        // alongside the posted toggle update.
                        cameraView.stop();
                        break;
                    case 2:
                        videoToggle.post(new Runnable() {
                            @Override
                            public void run() {
                                setVideoStatus(4);
                            }
                        });
                        cameraView.stop();
                        break;
                }
            }
        }

        @Override
        public void onDataReceived(SocketClient client, final String data) {
            if (client == cmdClient) {
                Log.d("TAK", "cmd: " + data);
                // One chunk may hold several replies, one per line, each of the form NAME#value.
                String[] cmdArray = data.split("\n");
                for (final String cmdString : cmdArray) {
                    final String[] fields = cmdString.split("#");
                    // Splitting a line made only of '#' characters yields an empty array, which is
                    // skipped.
                    if (fields.length < 1) continue;
                    switch (fields[0]) {
                        case "CMD_SONIC":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A CMD_SONIC reply with no value field shows an error;
                                    // otherwise the value is shown in centimetres as sent.
                                    if (fields.length < 2) {
                                        ultrasonicView.setText(R.string.error);
                                    } else {
                                        ultrasonicView.setText(fields[1] + "cm");
                                    }
                                }
                            });
                            break;
                        case "CMD_ACTION":
                            if(fields.length > 1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Unchecking the toggle runs its off branch in
                                        // ToggleListener, which sends action 0 and restores the
                                        // idle icon and text.
                                        if(fields[1].contentEquals("10")){//Pick
                                            pickToggle.setChecked(false);
                                        }else if(fields[1].contentEquals("20")){//Release
                                            releaseToggle.setChecked(false);
                                        }
                                    }
                                });
                            }
                    }
                }
            }
        }
    }

    /**
     * Applies one command-channel UI state: 1 connecting, 0 connected, 2 disconnected, 4
     * connection failed; other codes do nothing.
     */
    void setCmdStatus(int status) {
        switch (status) {
            case 1:
                // Host field and toggle stay disabled while connecting, so the address cannot
                // change or a second connect start until a status arrives.
                serverIp.setEnabled(false);
                connectToggle.setEnabled(false);
                connectToggle.setBackgroundResource(R.drawable.connecting_ico);
                ToastUtils.enqueue(context, getString(R.string.connecting));
                break;
            case 0:
                connectToggle.setEnabled(true);
                // The toggle is already checked by the user at this point, so this sets no new
                // state and fires no listener.
                connectToggle.setChecked(true);
                connectToggle.setBackgroundResource(R.drawable.connected_ico);
                ToastUtils.enqueue(context, getString(R.string.connecting_succeed));
                break;
            case 2:
                videoToggle.setChecked(false);
                serverIp.setEnabled(true);
                connectToggle.setEnabled(true);
                // When the toggle is still checked, unchecking it here re-enters ToggleListener's
                // off branch, which disconnects the client and calls this method with 2.
                connectToggle.setChecked(false);
                connectToggle.setBackgroundResource(R.drawable.disconnected_ico);
                ToastUtils.enqueue(context, getString(R.string.disconnect));
                break;
            case 4:
                videoToggle.setChecked(false);
                serverIp.setEnabled(true);
                connectToggle.setEnabled(true);
                connectToggle.setChecked(false);
                connectToggle.setBackgroundResource(R.drawable.disconnected_ico);
                ToastUtils.enqueue(context, getString(R.string.connecting_failed));
                break;
        }
    }

    /**
     * Applies one video-channel UI state: 1 connecting, 0 streaming, 2 stopped, 4 failed, and 3
     * for a request made before any connection.
     */
    void setVideoStatus(int status) {
        switch (status) {
            case 1:
                videoToggle.setEnabled(false);
                videoToggle.setBackgroundResource(R.drawable.ico_video_connecting);
                ToastUtils.enqueue(context, getString(R.string.connecting));
                break;
            case 0:
                videoToggle.setEnabled(true);
                videoToggle.setChecked(true);
                videoToggle.setBackgroundResource(R.drawable.ico_video_active);
                ToastUtils.enqueue(context, getString(R.string.connected));
                break;
            case 2:
                videoToggle.setEnabled(true);
                videoToggle.setChecked(false);
                videoToggle.setBackgroundResource(R.drawable.ico_video_inactive);
                ToastUtils.enqueue(context, getString(R.string.disconnect));
                break;
            case 4:
                videoToggle.setEnabled(true);
                videoToggle.setChecked(false);
                videoToggle.setBackgroundResource(R.drawable.ico_video_inactive);
                ToastUtils.enqueue(context, getString(R.string.connecting_failed));
                break;
            case 3:
                // Reverts the user's check and shows a hint; the toggle stays enabled so the user
                // can try again after connecting.
                videoToggle.setChecked(false);
                ToastUtils.enqueue(context, getString(R.string.please_connect_cmd_channel_first));
                break;
        }
    }

    /**
     * Builds a new LED dialog on each call, restores the saved mode, and wires it so mode and
     * color changes are sent at once and the mode is saved when the dialog closes.
     */
    void showLedModeDialog() {
        String[] ledModeNames = {"OFF", "RGB", "Following", "Blink", "Breathing", "Rainbow"};
        ledModeDialog = new ColorPickerDialog(context,ledModeNames);
        SharedPreferences settings = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        ledMode = settings.getInt("KEY_LED_MODE", defaultLedMode);
        ledModeDialog.setMode(ledMode);
        ledModeDialog.setListener(new ColorPickerDialog.ColorSelectionListener() {
            @Override
            public void onModeChanged(int mode) {
                ledMode = mode;
                // A mode change is sent with the dialog's current color so the robot has both
                // values together.
                tankController.setLedColor(ledMode, ledModeDialog.getColor());
            }

            @Override
            public void onColorChanged(int color) {
                int mode = ledModeDialog.getMode();
                // Color changes are not sent while the mode is 0 or 5.
                if (mode != 0 && mode != 5) {
                    tankController.setLedColor(mode, color);
                }
            }
        });
        ledModeDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
                SharedPreferences settings = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Only the mode is persisted; the color is not saved here.
                editor.putInt("KEY_LED_MODE", ledMode);
                editor.commit();
            }
        });
    }

    /**
     * Builds a new settings dialog whose speed bar runs from 30 to 100 and whose callbacks update
     * the activity fields and cameraView.
     */
    void initSettingsDialog() {
        viewSettingDialog = new SettingsDialog(context);
        // SeekBar.setMin exists only from API 26, so older versions rely on the dialog's own
        // minimum handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            viewSettingDialog.getSpeedSeekBar().setMin(30);
        } else {
            viewSettingDialog.setMinSpeed(30);
        }
        viewSettingDialog.getSpeedSeekBar().setMax(100);
        // Reading the bar's progress here keeps joystick scaling in step with what the dialog
        // shows.
        speedScale = viewSettingDialog.getSpeedSeekBar().getProgress();
        viewSettingDialog.setListener(new SettingsDialog.SettingsListener() {
            /**
             * Called when the speed of moving is changed
             *
             * @param speed The new speed
             */
            @Override
            public void onSpeedChanged(int speed) {
                speedScale = speed;
            }

            /**
             * Called when the rotation of image is changed
             *
             * @param rotation The new rotation of the image
             */
            @Override
            public void onRotationChanged(int rotation) {
                bmpRotation = rotation;
                cameraView.setBmpRotation(bmpRotation);
            }

            /**
             * Called when the image will be flipped horizontally
             *
             * @param flipX If true, the image will be flipped horizontally
             */
            @Override
            public void onMirrorChanged(boolean flipX) {
                PiTankActivity.this.flipX = flipX;
                if (PiTankActivity.this.flipX) {
                    // A negative horizontal scale mirrors the whole view, so the picture is
                    // flipped without touching the bitmap.
                    cameraView.setScaleX(-1);
                } else {
                    cameraView.setScaleX(1);
                }
            }

            /**
             * Called when the zoom of image is changed
             *
             * @param cropToFill If true,the image is zoomed in so that the picture is full of the imageView
             */
            @Override
            public void onCenterCropChanged(boolean cropToFill) {
                PiTankActivity.this.cropToFill = cropToFill;
                if (PiTankActivity.this.cropToFill) {
                    cameraView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    cameraView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
        });
        viewSettingDialog.create();
    }

    /**
     * Rebuilding the dialog before showing restores the saved mode each time it is opened.
     */
    void showLedDialog() {
        showLedModeDialog();
        ledModeDialog.show();
    }

    /**
     * After the first call, the AlertDialog returned by the first show() is reused, while
     * initSettingsDialog still builds a new SettingsDialog and rereads speedScale from it.
     */
    void showSettingsDialog(){
        initSettingsDialog();
        if(settingsDialog!=null){
            settingsDialog.show();
        }else{
            settingsDialog = viewSettingDialog.show();
        }
    }

    /**
     * Binds views and listeners; it calls into tankController through the seek bars and tabs, so
     * tankController must exist before this runs.
     */
    void initViews() {
        serverIp = findViewById(R.id.editText_ServerIP);
        videoToggle = findViewById(R.id.toggleButton_VideoSwitch);
        videoToggle.setOnCheckedChangeListener(new ToggleListener());
        connectToggle = findViewById(R.id.imageButton_Connect);
        connectToggle.setOnCheckedChangeListener(new ToggleListener());
        pickToggle = findViewById(R.id.imageButton_pick);
        pickToggle.setOnCheckedChangeListener(new ToggleListener());
        releaseToggle = findViewById(R.id.imageButton_release);
        releaseToggle.setOnCheckedChangeListener(new ToggleListener());
        viewSettingButton = findViewById(R.id.imageButton_ViewSetting);
        viewSettingButton.setOnClickListener(new ClickListener());
        rgbLedButton = findViewById(R.id.imageButton_RGBLED);
        rgbLedButton.setOnClickListener(new ClickListener());
        takePhotoButton = findViewById(R.id.imageButton_TakePhoto);
        takePhotoButton.setOnTouchListener(new TouchListener());

        frameRateView = findViewById(R.id.textView_FrameRate);
        ultrasonicView = findViewById(R.id.textView_UltrasonicRanging);
        clipView = findViewById(R.id.textView_skb_clip);
        heightView = findViewById(R.id.textView_skb_height);
        clipStateView = findViewById(R.id.textView_clipState);
        clipSeekBar = findViewById(R.id.seekBar_Clip);
        clipSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
        // Both bars span 0..60 so that 90 + progress covers 90..150.
        clipSeekBar.setMax(60);
        clipSeekBar.setProgress(0);
        heightSeekBar = findViewById(R.id.seekBar_Height);
        heightSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
        heightSeekBar.setMax(60);
        // Setting progress fires onProgressChanged, so the height servo command is sent during
        // setup.
        heightSeekBar.setProgress(10);

        joystick = findViewById(R.id.joyStick1);
        joystick.setOnChangeListener(new JoystickListener());
        // Passes 0.2 to the joystick's origin radius setting.
        joystick.setOriginRadiusRate(0.2f);
        joystick.setOutputRange(outputRange);
        tabLayout = findViewById(R.id.tabLayoutView);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position is sent as the robot mode, so tab order must match the mode
                // numbers.
                tankController.setMode(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        cameraView = findViewById(R.id.imageView_Camera);
        cameraView.setOnFpsUpdatedListener(new SocketVideoView.OnFpsUpdatedListener() {
            @Override
            public void onStatusChanged(View view, int what) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoToggle.setChecked(false);
                        setVideoStatus(2);
                    }
                });
            }

            @Override
            public void onFpsUpdated(View view, double value) {
                // One decimal place, so 14.96 is shown as "15.0fps".
                DecimalFormat df = new DecimalFormat("0.0");
                frameRateView.setText(df.format(value) + "fps");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_pi_tank);
        // Created before initViews because the seek bar setup there already sends servo commands
        // through it.
        tankController = new TankCommandSender(cmdClient);
        initViews();
        SharedPreferences settings = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // Restores the last host that connected successfully, or a built-in default the first
        // time.
        ipAddress = settings.getString("KEY_IP", "192.168.1.11");
        serverIp.setText(ipAddress);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The command socket is closed and cleared; the video stream is stopped through
        // cameraView.
        if (cmdClient != null) {
            cmdClient.disconnect();
            cmdClient = null;
        }
        cameraView.stop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus change so immersive mode returns after dialogs or system UI
        // take focus.
        ImmersiveUtils.applyImmersive(activity);
    }
}
