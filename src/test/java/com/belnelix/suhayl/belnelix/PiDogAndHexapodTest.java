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

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.PiHexapod.PiHexapodActivity;
import com.belnelix.suhayl.belnelix.RaspiDog.RaspiDogActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class PiDogAndHexapodTest {
    private Robot robot;
    /**
     * Set by connect. A test that wants teardown to leave the toggle alone sets it back to null.
     */
    private Activity screen;

    @After
    public void stop() {
        if (screen != null) {
            ((ToggleButton) screen.findViewById(R.id.toggleButton_Connect)).setChecked(false);
        }
        if (robot != null) {
            robot.stop();
        }
    }

    /**
     * Builds the activity through full setup and taps connect once. It neither waits nor asserts,
     * so callers check the outcome themselves.
     */
    private void connect(Class<? extends Activity> type) {
        screen = Robolectric.buildActivity(type).setup().get();
        ((EditText) screen.findViewById(R.id.editText_ServerIP)).setText("127.0.0.1");
        screen.findViewById(R.id.toggleButton_Connect).performClick();
        BlePeer.idle();
    }

    /** What both screens share: the link, video, polls, photo, buzzer and LED dialog. */
    private void checkSharedJobs() throws Exception {
        // Both screens save the typed address under the same preference file and key.
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.connecting_succeed)));
        assertEquals("127.0.0.1", screen.getSharedPreferences("RaspiDogKeyValue", Context.MODE_PRIVATE)
                .getString("RaspiDog_IP_Address", ""));
        // Waits for a frame rate, then for readings: a battery voltage of 6 to 8.99 V and a
        // distance in whole centimetres.
        assertTrue(waitForText(screen.findViewById(R.id.textView_FrameRate), "\\d+\\.\\dfps").endsWith("fps"));
        assertTrue(waitForText(screen.findViewById(R.id.textView_LoadBatteryVoltage), "\\d\\.\\d+V").matches("[678]\\.\\d+V"));
        assertTrue(waitForText(screen.findViewById(R.id.textView_ultrasonic), "\\d+cm").matches("\\d+cm"));
        press(screen.findViewById(R.id.imageButton_TakePhoto));
        BlePeer.idle();
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.TipsForSaveVideoCaptureSuccess)));
        View buzzer = screen.findViewById(R.id.imageButton_Buzzer);
        touch(buzzer, MotionEvent.ACTION_DOWN, 1, 1);
        assertNotNull(robot.await("CMD_BUZZER#1"));
        touch(buzzer, MotionEvent.ACTION_UP, 1, 1);
        assertNotNull(robot.await("CMD_BUZZER#0"));
        // The LED dialog's next-mode button must send mode 2 on these screens.
        screen.findViewById(R.id.imageButton_RGBLED).performClick();
        View led = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        press(led.findViewById(R.id.imgBtn_Next_Mode));
        assertNotNull(robot.await("CMD_LED_MOD#2"));
        // The dialog is hidden so later getLatestDialog lookups find the next dialog a test opens.
        ShadowDialog.getLatestDialog().hide();
    }

    @Test
    public void dogWalksPosesAndReportsItsWorkingTime() throws Exception {
        // Starts the "pidog" robot profile.
        robot = Robot.start("pidog");
        connect(RaspiDogActivity.class);
        checkSharedJobs();
        // The remaining time in seconds and the Working state appear once the dog is connected.
        assertTrue(waitForText(screen.findViewById(R.id.textView_RemainWorkingTime), "\\d+s").matches("\\d+s"));
        assertEquals(screen.getString(R.string.Working), waitForText(screen.findViewById(R.id.textView_stateTips), "Working"));

        View up = screen.findViewById(R.id.imageButton_PageUp);
        // Holding Up walks forward, and releasing sends the stop. Both commands carry #8# and are
        // awaited only as prefixes.
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        assertNotNull(robot.await("CMD_MOVE_FORWARD#8#"));
        touch(up, MotionEvent.ACTION_UP, 1, 1);
        assertNotNull(robot.await("CMD_MOVE_STOP#8#"));
        // The centre button relaxes the dog.
        press(screen.findViewById(R.id.imageButton_PageCenter));
        assertNotNull(robot.await("CMD_RELAX"));

        // The speed seek bar is set to 5, but the turn that follows is only checked for some
        // number and a trailing #.
        screen.findViewById(R.id.imageButton_WifiSettings).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar_Setting)).setProgress(5);
        ShadowDialog.getLatestDialog().hide();
        touch(screen.findViewById(R.id.imageButton_PageCW), MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(robot.await("CMD_TURN_RIGHT#").matches("CMD_TURN_RIGHT#\\d+#"));

        // Art mode must make the attitude pad visible. The main looper then gets 100 ms of posted
        // work before the drag to one quarter of the pad's size.
        screen.findViewById(R.id.toggleButton_ArtMode).performClick();
        View pad = screen.findViewById(R.id.sfv_RaspiDog);
        assertEquals(View.VISIBLE, pad.getVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        drag(pad, pad.getWidth() / 4f, pad.getHeight() / 4f);
        // Attitude carries three signed values, each followed by #.
        assertTrue(robot.await("CMD_ATTITUDE#").matches("CMD_ATTITUDE#-?\\d+#-?\\d+#-?\\d+#"));
        ((SeekBar) screen.findViewById(R.id.seekBar_Body_Fr_back)).setProgress(30);
        assertNotNull(robot.await("CMD_HORIZON#10"));
        screen.findViewById(R.id.toggleButton_GravityMode).performClick();
        assertTrue(((ToggleButton) screen.findViewById(R.id.toggleButton_GravityMode)).isChecked());

        // The face picker toggles balance: the first click sends 1 and the second sends 0.
        screen.findViewById(R.id.imageButton_FacePicker).performClick();
        assertNotNull(robot.await("CMD_BALANCE#1"));
        screen.findViewById(R.id.imageButton_FacePicker).performClick();
        assertNotNull(robot.await("CMD_BALANCE#0"));
        ((SeekBar) screen.findViewById(R.id.seekBar_Camera)).setProgress(30);
        assertNotNull(robot.await("CMD_HEAD#80"));
        ((SeekBar) screen.findViewById(R.id.seekBar_Height)).setProgress(40);
        assertNotNull(robot.await("CMD_HEIGHT#20"));
    }

    @Test
    public void hexapodWalksByGaitAndSwitchesItsViews() throws Exception {
        // Starts the "pihexapod" robot profile.
        robot = Robot.start("pihexapod");
        connect(PiHexapodActivity.class);
        checkSharedJobs();
        // The hexapod also shows a second battery voltage, in the same 6 to 8.99 V range.
        assertTrue(waitForText(screen.findViewById(R.id.textView_CtrlBatteryVoltage), "\\d\\.\\d+V").matches("[678]\\.\\d+V"));

        View joystick = screen.findViewById(R.id.joyStick_pi_hexapod);
        // A drag to top centre must send CMD_MOVE with 1 first, a signed value, an unsigned value,
        // 0 and then 8. The later settings change shows that the first and last fields follow the
        // gait and the seek bar.
        drag(joystick, joystick.getWidth() / 2f, 0);
        assertTrue(robot.await("CMD_MOVE#").matches("CMD_MOVE#1#-?\\d+#\\d+#0#8"));
        // Lifting the finger, then tapping and lifting at the centre, must bring CMD_RELAX.
        touch(joystick, MotionEvent.ACTION_UP, joystick.getWidth() / 2f, 0);
        touch(joystick, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2f, joystick.getHeight() / 2f);
        touch(joystick, MotionEvent.ACTION_UP, joystick.getWidth() / 2f, joystick.getHeight() / 2f);
        assertNotNull(robot.await("CMD_RELAX"));

        screen.findViewById(R.id.imageButton_Settings).performClick();
        View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((SeekBar) settings.findViewById(R.id.seekBar_Setting)).setProgress(5);
        // In one dialog visit, the gait moves to the next mode, the seek bar goes to 5, and the
        // rotate motion mode is chosen.
        press(settings.findViewById(R.id.imgBtn_gait_mode_next));
        settings.findViewById(R.id.imgBtn_Mode_RotateMotion).performClick();
        ShadowDialog.getLatestDialog().hide();
        // Cleared so the CMD_MOVE awaited next was sent under the new settings. It must show gait
        // 2 and last field 5, with the fourth field now signed instead of 0.
        robot.received.clear();
        touch(joystick, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2f, joystick.getHeight() / 2f);
        touch(joystick, MotionEvent.ACTION_MOVE, joystick.getWidth(), 0);
        assertTrue(robot.await("CMD_MOVE#").matches("CMD_MOVE#2#\\d+#\\d+#-?\\d+#5"));
        touch(joystick, MotionEvent.ACTION_UP, joystick.getWidth(), 0);

        TabLayout actions = screen.findViewById(R.id.verticalTabLayout_ActionType);
        // Tab 1 must show the move pad. After 100 ms of looper time and showSurface, a touch at
        // one quarter of its size sends three signed position values.
        actions.selectTab(actions.getTabAt(1));
        View move = screen.findViewById(R.id.move_view_pi_hexapod);
        assertEquals(View.VISIBLE, move.getVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        BlePeer.showSurface(move);
        touch(move, MotionEvent.ACTION_DOWN, move.getWidth() / 4f, move.getHeight() / 4f);
        assertTrue(robot.await("CMD_POSITION#").matches("CMD_POSITION#-?\\d+#-?\\d+#-?\\d+"));
        // Tab 2 swaps in the rotate pad and hides the move pad; dragging the rotate pad sends
        // attitude.
        actions.selectTab(actions.getTabAt(2));
        View rotate = screen.findViewById(R.id.rotate_view_pi_hexapod);
        assertEquals(View.VISIBLE, rotate.getVisibility());
        assertFalse(move.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        drag(rotate, rotate.getWidth() / 4f, rotate.getHeight() / 4f);
        assertTrue(robot.await("CMD_ATTITUDE#").matches("CMD_ATTITUDE#-?\\d+#-?\\d+#-?\\d+"));

        ((SeekBar) screen.findViewById(R.id.seekBar_Height)).setProgress(10);
        assertNotNull(robot.await("CMD_POSITION#"));
        // Touching the camera cross stick near its corner sends two unsigned values.
        touch(screen.findViewById(R.id.cross_stick_camera), MotionEvent.ACTION_DOWN, 5, 5);
        assertTrue(robot.await("CMD_CAMERA#").matches("CMD_CAMERA#\\d+#\\d+"));
        screen.findViewById(R.id.imageButton_FacePicker).performClick();
        assertNotNull(robot.await("CMD_BALANCE#1"));
        // This button toggles servo power: the first click sends 1 and the second sends 0.
        screen.findViewById(R.id.imageButton_VideoSwitch).performClick();
        assertNotNull(robot.await("CMD_SERVOPOWER#1"));
        screen.findViewById(R.id.imageButton_VideoSwitch).performClick();
        assertNotNull(robot.await("CMD_SERVOPOWER#0"));
    }

    /** The robot sends these bytes on the video link and closes it; the screen must go offline. */
    private void videoEnds(Class<? extends Activity> type, int commandPort, int videoPort, byte[] sent) throws Exception {
        // Two plain listening sockets accept the screen's command and video connections. Nothing
        // answers commands, and the video link carries only sent before it closes.
        try (ServerSocket commands = listen(commandPort); ServerSocket video = listen(videoPort)) {
            connect(type);
            ToggleButton toggle = screen.findViewById(R.id.toggleButton_Connect);
            // The toggle must be checked once both ports accept, before any video arrives.
            assertTrue(toggle.isChecked());
            // Closing the accepted socket right after writing ends the stream the screen is
            // reading.
            try (Socket link = video.accept()) {
                link.getOutputStream().write(sent);
            }
            // Up to 200 checks 10 ms apart, about two seconds, for the toggle to turn itself off.
            for (int i = 0; i < 200 && toggle.isChecked(); i++) {
                Thread.sleep(10);
                BlePeer.idle();
            }
            assertFalse(toggle.isChecked());
        }
    }

    @Test
    public void bothGoOfflineWhenTheirVideoEndsBetweenOrInFrames() throws Exception {
        // The hexapod uses ports 5002 and 8002, the dog 5001 and 8001. The empty array closes each
        // link before any frame, and the seven-byte array closes it partway through one.
        videoEnds(PiHexapodActivity.class, 5002, 8002, new byte[0]);
        videoEnds(PiHexapodActivity.class, 5002, 8002, new byte[] {100, 0, 0, 0, 1, 2, 3});
        videoEnds(RaspiDogActivity.class, 5001, 8001, new byte[0]);
        videoEnds(RaspiDogActivity.class, 5001, 8001, new byte[] {100, 0, 0, 0, 1, 2, 3});
    }

    @Test
    public void refusedConnectionsAreReported() {
        // No robot is started, so both connects must fail with the failed toast.
        connect(RaspiDogActivity.class);
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.connecting_failed)));
        connect(PiHexapodActivity.class);
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.connecting_failed)));
        // Cleared so teardown skips unchecking a toggle on a screen that never connected.
        screen = null;
    }
}
