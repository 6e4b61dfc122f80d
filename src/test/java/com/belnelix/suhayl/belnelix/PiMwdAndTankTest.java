/*
 * Tests the Raspberry Pi 4MWD car and tank screens, and the SocketVideoView widget on its own,
 * under Robolectric. connect builds a screen, keeps its controller and connect-button id, taps
 * connect and polls for the success toast. checkSharedJobs and checkSettings then cover the
 * frames, photo, LED dialog and settings dialog that both screens have. Teardown uses the kept id
 * to disconnect a screen that is still checked, and waits before stopping the robot. Two tests use
 * bare listening ports instead of a Robot, to watch what the tank does to its video link.
 */
package com.belnelix.suhayl.belnelix;

import static com.belnelix.suhayl.belnelix.ArduinoCarTest.drag;
import static com.belnelix.suhayl.belnelix.ArduinoCarTest.press;
import static com.belnelix.suhayl.belnelix.ArduinoCarTest.touch;
import static com.belnelix.suhayl.belnelix.Esp32CarTest.waitForText;
import static com.belnelix.suhayl.belnelix.PiCarsTest.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.Pi4MWDCar.Pi4MWDCarMainActivity;
import com.belnelix.suhayl.belnelix.PiTank.PiTankActivity;
import com.belnelix.suhayl.belnelix.Widgets.SocketVideoView.SocketVideoView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class PiMwdAndTankTest {
    private Robot robot;
    /**
     * Kept so tests can run the lifecycle through destroy.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * The two screens connect with different buttons, and both are read as CompoundButton.
     */
    private int connectId;

    @After
    public void stop() throws Exception {
        // Only a screen that is still connected is tapped off. The 200 ms sleep gives the
        // disconnect time before the robot stops.
        if (screen != null && ((CompoundButton) screen.findViewById(connectId)).isChecked()) {
            screen.findViewById(connectId).performClick();
            Thread.sleep(200);
        }
        if (robot != null) {
            robot.stop();
        }
    }

    private void connect(Class<? extends Activity> type, int connectButton) throws Exception {
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        connectId = connectButton;
        ((EditText) screen.findViewById(R.id.editText_ServerIP)).setText("127.0.0.1");
        screen.findViewById(connectButton).performClick();
        // Up to 300 checks 10 ms apart, about three seconds, for the success toast. The assertion
        // after the loop fails if it never appeared.
        for (int i = 0; i < 300 && !ShadowToast.showedToast(screen.getString(R.string.connecting_succeed)); i++) {
            Thread.sleep(10);
            BlePeer.idle();
        }
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.connecting_succeed)));
        // Both screens store the address under PREFS and KEY_IP.
        assertEquals("127.0.0.1", screen.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("KEY_IP", ""));
    }

    /** Both screens: the frames with their rate, the photo, the LED dialog and the settings dialog. */
    private void checkSharedJobs(String ledCommand) throws Exception {
        assertTrue(waitForText(screen.findViewById(R.id.textView_FrameRate), "\\d+\\.\\dfps").endsWith("fps"));
        press(screen.findViewById(R.id.imageButton_TakePhoto));
        BlePeer.idle();
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.TipsForSaveVideoCaptureSuccess)));
        screen.findViewById(R.id.imageButton_RGBLED).performClick();
        View led = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        press(led.findViewById(R.id.imgBtn_Next_Mode));
        assertNotNull(robot.await(ledCommand));
        ShadowDialog.getLatestDialog().hide();
    }

    /**
     * Changes speed, mirror, centre crop and rotate in the dialog, then checks the camera view.
     * Reopening the dialog must show that speed 60 and mirror were kept.
     */
    private void checkSettings(int button) {
        screen.findViewById(button).performClick();
        View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((SeekBar) settings.findViewById(R.id.seekBar_Speed)).setProgress(60);
        settings.findViewById(R.id.switch_Mirror).performClick();
        settings.findViewById(R.id.switch_CenterCrop).performClick();
        settings.findViewById(R.id.button_Rotate).performClick();
        ImageView camera = screen.findViewById(R.id.imageView_Camera);
        // A delta of 0 means scaleX must be exactly -1, a horizontal flip.
        assertEquals(-1f, camera.getScaleX(), 0f);
        assertEquals(ImageView.ScaleType.CENTER_CROP, camera.getScaleType());
        ShadowDialog.getLatestDialog().hide();
        screen.findViewById(button).performClick();
        // The reopened dialog is looked up again, so the values are read from the new view and not
        // the first one.
        settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(60, ((SeekBar) settings.findViewById(R.id.seekBar_Speed)).getProgress());
        assertTrue(((CompoundButton) settings.findViewById(R.id.switch_Mirror)).isChecked());
        ShadowDialog.getLatestDialog().hide();
    }

    @Test
    public void fourMwdCarDrivesSwitchesModesAndShowsReadings() throws Exception {
        // Starts the "pi4mwd" robot profile.
        robot = Robot.start("pi4mwd");
        connect(Pi4MWDCarMainActivity.class, R.id.toggleButton_Connect);
        assertTrue(waitForText(screen.findViewById(R.id.textView_LoadBatteryVoltage), "\\d\\.\\d+V").matches("[678]\\.\\d+V"));
        checkSharedJobs("CMD_LED_MOD#");
        checkSettings(R.id.imageButton_WifiSettings);

        View left = screen.findViewById(R.id.joyStick1);
        drag(left, left.getWidth() / 2f, 0);
        // Four values alternate between signed and unsigned, for example -40#60#-40#60 would
        // match.
        assertTrue(robot.await("CMD_M_MOTOR#").matches("CMD_M_MOTOR#-?\\d+#\\d+#-?\\d+#\\d+"));
        touch(left, MotionEvent.ACTION_UP, left.getWidth() / 2f, 0);
        // With spin mode on, a drag from the centre to the right edge sends CMD_CAR_ROTATE in the
        // same four-value shape.
        screen.findViewById(R.id.switch_Spin_Mode).performClick();
        touch(left, MotionEvent.ACTION_DOWN, left.getWidth() / 2f, left.getHeight() / 2f);
        touch(left, MotionEvent.ACTION_MOVE, left.getWidth(), left.getHeight() / 2f);
        assertTrue(robot.await("CMD_CAR_ROTATE#").matches("CMD_CAR_ROTATE#-?\\d+#\\d+#-?\\d+#\\d+"));

        press(screen.findViewById(R.id.imageButton_PageLeft));
        assertTrue(robot.await("CMD_SERVO#0#").matches("CMD_SERVO#0#\\d+"));
        press(screen.findViewById(R.id.imageButton_PageUp));
        assertTrue(robot.await("CMD_SERVO#1#").matches("CMD_SERVO#1#\\d+"));
        // Centre sets servo 0 back to 90.
        press(screen.findViewById(R.id.imageButton_PageCenter));
        assertNotNull(robot.await("CMD_SERVO#0#90"));
        View buzzer = screen.findViewById(R.id.imageButton_Buzzer);
        touch(buzzer, MotionEvent.ACTION_DOWN, 1, 1);
        assertNotNull(robot.await("CMD_BUZZER#1"));
        touch(buzzer, MotionEvent.ACTION_UP, 1, 1);
        assertNotNull(robot.await("CMD_BUZZER#0"));

        // The three mode switches are exclusive, so turning one on must uncheck the previous one.
        // Each mode fills its own text view: light with two values separated by |, line tracking
        // with three, sonar with a number.
        CompoundButton light = screen.findViewById(R.id.switch_LightTracing_Mode);
        CompoundButton line = screen.findViewById(R.id.switch_LineTracking_Mode);
        CompoundButton sonar = screen.findViewById(R.id.switch_Obstacle_Avoidance_Mode);
        light.performClick();
        assertNotNull(robot.await("CMD_MODE#1#"));
        assertTrue(waitForText(screen.findViewById(R.id.textView_LightTracingValue), ".+\\|.+").contains("|"));
        line.performClick();
        assertFalse(light.isChecked());
        assertNotNull(robot.await("CMD_MODE#2#"));
        assertTrue(waitForText(screen.findViewById(R.id.textView_LineTrackingValue), ".+\\|.+\\|.+").contains("|"));
        sonar.performClick();
        assertFalse(line.isChecked());
        assertNotNull(robot.await("CMD_MODE#3#"));
        assertTrue(waitForText(screen.findViewById(R.id.textView_SonarValue), ".*\\d+.*").matches(".*\\d+.*"));
        // Clicking the active sonar switch again turns all modes off, which sends mode 0.
        sonar.performClick();
        assertNotNull(robot.await("CMD_MODE#0#"));
        // The bare CMD_MODE line arrives first, and the 42 from the second line must still reach
        // the sonar view.
        robot.push("CMD_MODE\nCMD_MODE#3#42\n");
        assertTrue(waitForText(screen.findViewById(R.id.textView_SonarValue), ".*42.*").contains("42"));
    }

    @Test
    public void tankDrivesGrabsAndShowsItsDistance() throws Exception {
        // Starts the "pitank" robot profile.
        robot = Robot.start("pitank");
        connect(PiTankActivity.class, R.id.imageButton_Connect);
        // The tank opens its video link only after this switch is clicked, so it is switched on
        // before the frame checks.
        screen.findViewById(R.id.toggleButton_VideoSwitch).performClick();
        checkSharedJobs("CMD_LED#");
        checkSettings(R.id.imageButton_ViewSetting);
        assertTrue(waitForText(screen.findViewById(R.id.textView_UltrasonicRanging), "\\d+cm").matches("\\d+cm"));

        View stick = screen.findViewById(R.id.joyStick1);
        drag(stick, stick.getWidth() / 2f, 0);
        // The tank's drive command carries two signed motor values.
        assertTrue(robot.await("CMD_MOTOR#").matches("CMD_MOTOR#-?\\d+#-?\\d+"));
        touch(stick, MotionEvent.ACTION_UP, stick.getWidth() / 2f, 0);
        TabLayout modes = screen.findViewById(R.id.tabLayoutView);
        // Tab 1 must send mode 1.
        modes.selectTab(modes.getTabAt(1));
        assertNotNull(robot.await("CMD_MODE#1#"));

        // Grab sends action 1. Once the clip state reads Done, the grab button must be unchecked
        // again.
        CompoundButton grab = screen.findViewById(R.id.imageButton_pick);
        grab.performClick();
        assertNotNull(robot.await("CMD_ACTION#1#"));
        assertEquals(screen.getString(R.string.done), waitForText(screen.findViewById(R.id.textView_clipState), "Done"));
        assertFalse(grab.isChecked());
        screen.findViewById(R.id.imageButton_release).performClick();
        assertNotNull(robot.await("CMD_ACTION#2#"));
        ((SeekBar) screen.findViewById(R.id.seekBar_Clip)).setProgress(30);
        // The clip seek bar at 30 must set servo 0 to 120, and the height seek bar sets servo 1.
        assertNotNull(robot.await("CMD_SERVO#0#120"));
        ((SeekBar) screen.findViewById(R.id.seekBar_Height)).setProgress(30);
        assertTrue(robot.await("CMD_SERVO#1#").matches("CMD_SERVO#1#\\d+"));
    }

    @Test
    public void tankLeftWhileConnectedClosesWithoutCrashing() throws Exception {
        robot = Robot.start("pitank");
        connect(PiTankActivity.class, R.id.imageButton_Connect);
        // The screen is destroyed while still connected, and screen is cleared so teardown skips
        // the disconnect tap.
        controller.pause().stop().destroy();
        screen = null;
        // Drains posted main-looper work after destroy; the test only passes if nothing throws
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tankLeftWhileVideoIsOnClosesTheVideoLink() throws Exception {
        // The tank connects to ports 5003 and 8003.
        try (ServerSocket commands = listen(5003); ServerSocket video = listen(8003)) {
            connect(PiTankActivity.class, R.id.imageButton_Connect);
            CompoundButton videoSwitch = screen.findViewById(R.id.toggleButton_VideoSwitch);
            videoSwitch.performClick();
            // Blocks until the tank opens its video link after the switch click.
            Socket link = video.accept();
            // Waits up to three seconds for the switch to be enabled again before the screen is
            // destroyed.
            for (int i = 0; i < 300 && !videoSwitch.isEnabled(); i++) {
                Thread.sleep(10);
                BlePeer.idle();
            }
            // A 2 s read timeout makes the final read throw instead of hanging if the link stays
            // open.
            link.setSoTimeout(2000);
            controller.pause().stop().destroy();
            screen = null;
            // A read of -1 means the tank closed its end of the video link when destroyed.
            assertEquals(-1, link.getInputStream().read());
        }
    }

    /** The camera view alone: a socket that can't be read, then a frame whose bytes come one at a time. */
    @Test
    public void theVideoViewReportsAClosedSocketAndReadsASplitHeader() throws Exception {
        // Thread-safe collections gather the status codes and the bitmaps shown, and the status
        // queue is polled with timeouts.
        BlockingQueue<Integer> status = new LinkedBlockingQueue<>();
        List<Bitmap> shown = new CopyOnWriteArrayList<>();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // setImageBitmap is overridden to record each decoded frame instead of drawing it.
        SocketVideoView video = new SocketVideoView(host) {
            @Override
            public void setImageBitmap(Bitmap bitmap) {
                shown.add(bitmap);
            }
        };
        host.setContentView(video);
        video.setOnFpsUpdatedListener(new SocketVideoView.OnFpsUpdatedListener() {
            @Override
            public void onStatusChanged(View view, int what) {
                status.add(what);
            }

            @Override
            public void onFpsUpdated(View view, double fps) {
            }
        });
        // Streaming from an already closed socket must report status 1 within five seconds.
        Socket closed = new Socket();
        closed.close();
        video.setSocket(closed);
        video.startStreaming();
        assertEquals(Integer.valueOf(1), status.poll(5, TimeUnit.SECONDS));

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 7 by 5 bitmap is encoded as JPEG, and its length is prefixed as four bytes, lowest
        // first. A length of 700 would be written as 188, 2, 0, 0.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        int n = jpeg.size();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        jpeg.writeTo(frame);
        video.setSocket(new Socket() {
            @Override
            public InputStream getInputStream() {
                // Each read returns at most one byte, so the view must gather the header and image
                // across many reads.
                return new ByteArrayInputStream(frame.toByteArray()) {
                    @Override
                    public synchronized int read(byte[] b, int off, int len) {
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        });
        video.startStreaming();
        // Any status ends the wait. After BlePeer.idle, exactly one bitmap must have been shown.
        assertNotNull(status.poll(5, TimeUnit.SECONDS));
        BlePeer.idle();
        assertEquals(1, shown.size());
    }
}
