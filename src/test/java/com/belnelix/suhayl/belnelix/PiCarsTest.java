package com.belnelix.suhayl.belnelix;

import static com.belnelix.suhayl.belnelix.ArduinoCarTest.drag;
import static com.belnelix.suhayl.belnelix.ArduinoCarTest.press;
import static com.belnelix.suhayl.belnelix.ArduinoCarTest.touch;
import static com.belnelix.suhayl.belnelix.Esp32CarTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.Pi3WDCar.RaspberryPiCarActivity;
import com.belnelix.suhayl.belnelix.Pi3WDCar.RockerSurfaceView;
import com.belnelix.suhayl.belnelix.Pi4WDCar.FWDPiCarMainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class PiCarsTest {
    /**
     * Set by each test that starts a Robot and left null by the refused-connection test, which is
     * why stop checks for null.
     */
    private Robot robot;

    @After
    public void stop() {
        // Null when the test started no robot or failed before Robot.start returned.
        if (robot != null) {
            robot.stop();
        }
    }

    private static String read(FileInputStream in) throws Exception {
        byte[] buffer = new byte[64];
        int count = in.read(buffer);
        in.close();
        return new String(buffer, 0, count);
    }

    /** A bare robot port on this machine, for links that the stand-in can't play. */
    static ServerSocket listen(int port) throws IOException {
        // Created unbound because setReuseAddress only has a defined effect before bind; it lets a
        // port closed by an earlier test be bound again.
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 checks 10 ms apart, about five seconds. The loop exits as soon as the
        // condition holds and returns quietly on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // BlePeer.idle is called after each sleep, so the condition is only rechecked once it
            // has run.
            BlePeer.idle();
        }
    }

    @Test
    public void threeWheelCarConnectsAndDrives() throws Exception {
        // The robot is stored before the activity is built, so teardown stops it whatever fails
        // next.
        robot = Robot.start("pi3car");
        RaspberryPiCarActivity car = Robolectric.buildActivity(RaspberryPiCarActivity.class).setup().get();
        WebView page = car.findViewById(R.id.webView);
        ((EditText) car.findViewById(R.id.editText_ServerIP)).setText("127.0.0.1");
        // Connecting is asynchronous. The button text changing to the disconnect string is the
        // signal that the link is up.
        car.findViewById(R.id.btn_Connect).performClick();
        TextView connect = car.findViewById(R.id.btn_Connect);
        waitFor(() -> connect.getText().toString().equals(car.getString(R.string.disconnect)));
        // Once connected, the WebView loads the camera page from port 8090 of the typed address.
        assertEquals("http://127.0.0.1:8090/javascript_simple.html", shadowOf(page).getLastLoadedUrl());
        // The typed address is saved to a private file and read back here.
        assertEquals("127.0.0.1", read(car.openFileInput("Config_Server_IP.txt")));

        // Down is pressed twice and must send the same CMD_SERVO_DOWN#80 twice. The 200 ms sleep
        // lets the second copy arrive before counting, so a repeat that was not sent gives a count
        // of 1.
        press(car.findViewById(R.id.imgBtn_Down));
        assertNotNull(robot.await("CMD_SERVO_DOWN#80"));
        press(car.findViewById(R.id.imgBtn_Down));
        Thread.sleep(200);
        assertEquals(2, robot.received.stream().filter(c -> c.equals("CMD_SERVO_DOWN#80")).count());
        press(car.findViewById(R.id.imgBtn_Left));
        assertNotNull(robot.await("CMD_SERVO_LEFT_RIGHT#100"));
        // Home recentres both axes, sending 90 for left-right and for up.
        press(car.findViewById(R.id.imgBtn_Home));
        assertNotNull(robot.await("CMD_SERVO_LEFT_RIGHT#90"));
        assertNotNull(robot.await("CMD_SERVO_UP#90"));
        // All three LED presses go out before any is awaited, so the assertions only check that
        // each arrived.
        press(car.findViewById(R.id.imgBtn_Red));
        press(car.findViewById(R.id.imgBtn_Green));
        press(car.findViewById(R.id.imgBtn_Blue));
        assertNotNull(robot.await("CMD_LED_RED"));
        assertNotNull(robot.await("CMD_LED_GREEN"));
        assertNotNull(robot.await("CMD_LED_BLUE"));
        View buzzer = car.findViewById(R.id.imgBtn_Buzzer);
        // The buzzer follows the touch itself, not a click: down sends #1 and up sends #0.
        touch(buzzer, MotionEvent.ACTION_DOWN, 1, 1);
        assertNotNull(robot.await("CMD_BUZZER#1"));
        touch(buzzer, MotionEvent.ACTION_UP, 1, 1);
        assertNotNull(robot.await("CMD_BUZZER#0"));

        // The rocker is found by its type in the decor view, and showSurface is called on it
        // before it is touched.
        RockerSurfaceView rocker = BlePeer.find(car.getWindow().getDecorView(), RockerSurfaceView.class);
        BlePeer.showSurface(rocker);
        // A touch at top centre reads as straight ahead: any speed digits for forward, with
        // steering at 90.
        touch(rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() / 2f, 0);
        assertTrue(robot.await("CMD_FORWARD#").matches("CMD_FORWARD#\\d+"));
        assertTrue(robot.await("CMD_STRAIGHT#").matches("CMD_STRAIGHT#90"));
        // A touch at the left middle must turn left with steering 60.
        touch(rocker, MotionEvent.ACTION_DOWN, 0, rocker.getHeight() / 2f);
        assertTrue(robot.await("CMD_TURN_LEFT#").matches("CMD_TURN_LEFT#60"));
        // Lifting the finger stops the car.
        touch(rocker, MotionEvent.ACTION_UP, 0, rocker.getHeight() / 2f);
        assertNotNull(robot.await("CMD_STOP"));
        // The list is cleared only after this touch has settled. The CMD_STOP awaited below can
        // then come only from the cancel event, not from the earlier up event.
        touch(rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() / 2f, 0);
        Thread.sleep(200);
        robot.received.clear();
        touch(rocker, MotionEvent.ACTION_CANCEL, rocker.getWidth() / 2f, 0);
        assertNotNull(robot.await("CMD_STOP"));

        // A second click disconnects. The page returns to the bundled asset, and the button reads
        // connect again.
        car.findViewById(R.id.btn_Connect).performClick();
        assertEquals("file:///android_asset/html/car_photo.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(car.getString(R.string.connect), connect.getText().toString());
    }

    @Test
    public void fourWheelCarConnectsStreamsAndDrives() throws Exception {
        // Starts the "pi4wdcar" robot profile.
        robot = Robot.start("pi4wdcar");
        ActivityController<FWDPiCarMainActivity> screen = Robolectric.buildActivity(FWDPiCarMainActivity.class).setup();
        FWDPiCarMainActivity car = screen.get();
        ((EditText) car.findViewById(R.id.editText_ServerIP)).setText("127.0.0.1");
        car.findViewById(R.id.toggleButton_Connect).performClick();
        BlePeer.idle();
        assertTrue(ShadowToast.showedToast(car.getString(R.string.connecting_succeed)));
        // Waits for a rate such as 12.5fps, which shows that video frames are arriving.
        assertTrue(waitForText(car.findViewById(R.id.textView_FrameRate), "\\d+\\.\\dfps").endsWith("fps"));
        // Polls about five seconds for the screen's first CMD_POWER. The extra 3.2 s sleep then
        // leaves time for replies before the voltage is read; it must be 6 to 8.99 V, for example
        // 7.4V.
        for (int i = 0; i < 500 && !robot.received.contains("CMD_POWER"); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(3200);
        assertTrue(waitForText(car.findViewById(R.id.textView_LoadBatteryVoltage), "\\d\\.\\d+V").matches("[678]\\.\\d+V"));

        // The settings dialog's seek bar is set to 50. The last assertion reads this value back
        // from shared preferences after the activity is destroyed.
        car.findViewById(R.id.imageButton_WifiSettings).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar_Setting)).setProgress(50);
        View joystick = car.findViewById(R.id.joyStick_FWDPiCar);
        // Dragging to top centre must send four wheel values in two equal pairs. The
        // back-references \1 and \2 require wheels one and two to match and wheels three and four
        // to match. The first value must be at most 2048 in size.
        drag(joystick, joystick.getWidth() / 2f, 0);
        String motor = robot.await("CMD_MOTOR#");
        assertTrue(motor, motor.matches("CMD_MOTOR#(-?\\d+)#\\1#(-?\\d+)#\\2"));
        assertTrue(motor, Math.abs(Integer.parseInt(motor.split("#")[1])) <= 2048);
        // A cancel, not an up event, must still zero all four wheels.
        touch(joystick, MotionEvent.ACTION_CANCEL, joystick.getWidth() / 2f, 0);
        assertNotNull(robot.await("CMD_MOTOR#0#0#0#0"));

        // Left is expected to set servo 0 to 85.
        press(car.findViewById(R.id.imageButton_PageLeft));
        assertNotNull(robot.await("CMD_SERVO#0#85"));
        // Twenty Up presses are enough for servo 1 to reach 180, which is awaited after all of
        // them.
        for (int i = 0; i < 20; i++) {
            press(car.findViewById(R.id.imageButton_PageUp));
        }
        assertNotNull(robot.await("CMD_SERVO#1#180"));
        press(car.findViewById(R.id.imageButton_PageCenter));
        assertNotNull(robot.await("CMD_SERVO#0#90"));
        assertNotNull(robot.await("CMD_SERVO#1#90"));
        View buzzer = car.findViewById(R.id.imageButton_Buzzer);
        touch(buzzer, MotionEvent.ACTION_DOWN, 1, 1);
        assertNotNull(robot.await("CMD_BUZZER#1"));
        touch(buzzer, MotionEvent.ACTION_UP, 1, 1);
        assertNotNull(robot.await("CMD_BUZZER#0"));
        TabLayout modes = car.findViewById(R.id.tabLayoutView);
        // Selecting the tab at index 2 must send CMD_MODE#3.
        modes.selectTab(modes.getTabAt(2));
        assertNotNull(robot.await("CMD_MODE#3"));

        car.findViewById(R.id.imageButton_RGBLED).performClick();
        View led = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The LED dialog's next-mode button must send mode 1 on this screen.
        press(led.findViewById(R.id.imgBtn_Next_Mode));
        assertNotNull(robot.await("CMD_LED_MOD#1"));
        press(car.findViewById(R.id.imageButton_TakePhoto));
        BlePeer.idle();
        assertTrue(ShadowToast.showedToast(car.getString(R.string.TipsForSaveVideoCaptureSuccess)));

        // Runs the full pause, stop and destroy sequence before reading MOVE_SPEED. The default 0
        // would show that the 50 set above was never stored.
        screen.pause().stop().destroy();
        assertEquals(50, car.getSharedPreferences("FWD_PI_CAR_CONFIG", 0).getInt("MOVE_SPEED", 0));
    }

    @Test
    public void refusedConnectionsAreReported() throws Exception {
        // No Robot is started, so nothing listens. The first click must fail with a toast and
        // leave the toggle unchecked.
        FWDPiCarMainActivity car = Robolectric.buildActivity(FWDPiCarMainActivity.class).setup().get();
        ((EditText) car.findViewById(R.id.editText_ServerIP)).setText("127.0.0.1");
        car.findViewById(R.id.toggleButton_Connect).performClick();
        BlePeer.idle();
        assertTrue(ShadowToast.showedToast(car.getString(R.string.connecting_failed)));
        assertFalse(((ToggleButton) car.findViewById(R.id.toggleButton_Connect)).isChecked());
        // With only port 8000 accepting, the toggle must still end unchecked; the try block closes
        // that listener afterwards.
        try (ServerSocket video = listen(8000)) {
            car.findViewById(R.id.toggleButton_Connect).performClick();
            BlePeer.idle();
            assertFalse(((ToggleButton) car.findViewById(R.id.toggleButton_Connect)).isChecked());
        }

        // The three-wheel screen must report the same refusal. Its button text returning to
        // connect marks the attempt as finished.
        RaspberryPiCarActivity pi3 = Robolectric.buildActivity(RaspberryPiCarActivity.class).setup().get();
        ((EditText) pi3.findViewById(R.id.editText_ServerIP)).setText("127.0.0.1");
        pi3.findViewById(R.id.btn_Connect).performClick();
        TextView connect = pi3.findViewById(R.id.btn_Connect);
        waitFor(() -> connect.getText().toString().equals(pi3.getString(R.string.connect)));
        assertTrue(ShadowToast.showedToast(pi3.getString(R.string.connecting_failed)));
    }
}
