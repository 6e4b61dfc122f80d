/*
 * Drives the ESP32 four-wheel-drive car screen under Robolectric and checks the command strings
 * that a Robot started as "esp32car" receives for each control. connect builds the activity, types
 * the loopback address and clicks the connect toggle. Tests that need a live link start the robot
 * before calling connect, and the refused-connection test starts none. The robot and activity are
 * kept in fields so that stop can unlatch the connection and shut the robot after each test.
 * waitForText and failWrites are static so other tests can poll a view or make a media write fail.
 */
package com.belnelix.suhayl.belnelix;

import static com.belnelix.suhayl.belnelix.ArduinoCarTest.drag;
import static com.belnelix.suhayl.belnelix.ArduinoCarTest.press;
import static com.belnelix.suhayl.belnelix.ArduinoCarTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.ESP324WDCar.Esp32_4wdCarActivity;
import com.belnelix.suhayl.belnelix.ESP324WDCar.FaceExpressionView;
import com.google.android.material.tabs.TabLayout;
import com.skydoves.colorpickerview.ColorPickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class Esp32CarTest {
    /**
     * Stays null in tests that start no robot, and stop checks for that.
     */
    private Robot robot;
    private ActivityController<Esp32_4wdCarActivity> screen;
    private Esp32_4wdCarActivity car;

    @After
    public void stop() {
        if (car != null) {
            ((ToggleButton) car.findViewById(R.id.toggleButton_Connect)).setChecked(false);
        }
        if (robot != null) {
            robot.stop();
        }
    }

    private void connect() {
        screen = Robolectric.buildActivity(Esp32_4wdCarActivity.class).setup();
        car = screen.get();
        ((EditText) car.findViewById(R.id.editText_ServerIP)).setText("127.0.0.1");
        car.findViewById(R.id.toggleButton_Connect).performClick();
        // Idles after the click so that the caller can assert on the connect outcome, such as the
        // toast or the toggle state, straight away.
        BlePeer.idle();
    }

    private String text(int id) {
        return ((TextView) car.findViewById(id)).getText().toString();
    }

    /**
     * Polls at most 500 times with a 10 ms sleep, about five seconds in all, and idles between
     * checks. It returns the current text whether or not it matched, so callers must still assert
     * on the result. For example, a battery text of "7.4V" matches "\\d\\.\\d+V" and ends the loop
     * early.
     */
    static String waitForText(TextView view, String regex) throws InterruptedException {
        for (int i = 0; i < 500 && !view.getText().toString().matches(regex); i++) {
            Thread.sleep(10);
            BlePeer.idle();
        }
        return view.getText().toString();
    }

    /** Makes a write to uri fail, as a full disk would. */
    static void failWrites(Activity screen, Uri uri) {
        // Bulk writes fail too, because OutputStream's default array write calls write(int), so
        // any save to this uri fails at its first byte.
        shadowOf(screen.getContentResolver()).registerOutputStream(uri, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
    }

    @Test
    public void connectsShowsVideoAndBatteryThenDisconnects() throws Exception {
        robot = Robot.start("esp32car");
        connect();
        assertTrue(ShadowToast.showedToast(car.getString(R.string.connecting_succeed)));
        // The address typed in connect must be stored under this key once the connection is made.
        assertEquals("127.0.0.1", car.getSharedPreferences("ESP32CarKeyValue", Context.MODE_PRIVATE)
                .getString("ESP32Car_IP_Address", ""));
        // Waits for a voltage shaped like "7.42V", then requires its leading digit to be 6, 7 or
        // 8.
        assertTrue(waitForText(car.findViewById(R.id.textView_LoadBatteryVoltage), "\\d\\.\\d+V").matches("[678]\\.\\d+V"));
        // A frame-rate text such as "12.5fps" ends the wait.
        assertTrue(waitForText(car.findViewById(R.id.textView_FrameRate), "\\d+\\.\\dfps").endsWith("fps"));

        // The first click must send CMD_VIDEO#1 and hide the main photo; the second click, after
        // the captures, must send CMD_VIDEO#0.
        car.findViewById(R.id.imageButton_VideoSwitch).performClick();
        assertNotNull(robot.await("CMD_VIDEO#1"));
        assertEquals(View.GONE, car.findViewById(R.id.imageView_MainPhoto).getVisibility());
        View photo = car.findViewById(R.id.imageButton_TakePhoto);
        press(photo);
        BlePeer.idle();
        assertEquals(car.getString(R.string.TipsForSaveVideoCaptureSuccess), ShadowToast.getTextOfLatestToast());
        // The first capture has already succeeded. Only the uri ending in /2 is made to fail,
        // which is where this test expects the second capture to be written.
        failWrites(car, Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"));
        press(photo);
        BlePeer.idle();
        assertEquals(car.getString(R.string.TipsForSaveVideoCaptureFailed), ShadowToast.getTextOfLatestToast());
        car.findViewById(R.id.imageButton_VideoSwitch).performClick();
        assertNotNull(robot.await("CMD_VIDEO#0"));

        // Disconnecting must re-enable the address field, and a buzzer touch afterwards must add
        // nothing to robot.received within 300 ms.
        car.findViewById(R.id.toggleButton_Connect).performClick();
        BlePeer.idle();
        assertTrue(car.findViewById(R.id.editText_ServerIP).isEnabled());
        int before = robot.received.size();
        car.findViewById(R.id.imageButton_Buzzer).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(300);
        assertEquals(before, robot.received.size());
    }

    @Test
    public void roundEyesAreFilledAfterTheChevrons() {
        FaceExpressionView face = new FaceExpressionView(RuntimeEnvironment.getApplication());
        face.layout(0, 0, 300, 300);
        List<Paint.Style> styles = new ArrayList<>();
        // Records the paint style of each drawCircle call and draws nothing.
        Canvas canvas = new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                styles.add(paint.getStyle());
            }
        };
        // Draws once in the default mode and once after setDpMode(0). Across both draws exactly
        // four circles are expected, all with the FILL style.
        face.draw(canvas);
        face.setDpMode(0);
        face.draw(canvas);
        assertEquals(Collections.nCopies(4, Paint.Style.FILL), styles);
    }

    @Test
    public void aRefusedConnectionIsReported() {
        // No robot is started here, so the connect attempt to the loopback address must report
        // failure and leave the toggle unchecked.
        connect();
        assertTrue(ShadowToast.showedToast(car.getString(R.string.connecting_failed)));
        assertFalse(((ToggleButton) car.findViewById(R.id.toggleButton_Connect)).isChecked());
    }

    @Test
    public void controlsSendTheirCommands() throws Exception {
        robot = Robot.start("esp32car");
        connect();
        View joystick = car.findViewById(R.id.joyStick1);
        // The back-references in the pattern require the first two numbers to be equal and the
        // last two to be equal, as in CMD_MOTOR#1500#1500#-1500#-1500.
        drag(joystick, joystick.getWidth() / 2f, 0);
        assertTrue(robot.await("CMD_MOTOR#").matches("CMD_MOTOR#(-?\\d+)#\\1#(-?\\d+)#\\2"));
        // A touch near the corner of the second stick must send two non-negative numbers.
        touch(car.findViewById(R.id.joyStick2), MotionEvent.ACTION_DOWN, 5, 5);
        assertTrue(robot.await("CMD_CAMERA#").matches("CMD_CAMERA#\\d+#\\d+"));

        TabLayout modes = car.findViewById(R.id.tabLayoutView);
        // The tab index, here 2, is sent as the mode number.
        modes.selectTab(modes.getTabAt(2));
        assertNotNull(robot.await("CMD_CAR_MODE#2"));
        View buzzer = car.findViewById(R.id.imageButton_Buzzer);
        // Pressing must send the buzzer on with 2000 as its second value, and releasing must send
        // it off with the same value.
        touch(buzzer, MotionEvent.ACTION_DOWN, 1, 1);
        assertNotNull(robot.await("CMD_BUZZER#1#2000"));
        touch(buzzer, MotionEvent.ACTION_UP, 1, 1);
        assertNotNull(robot.await("CMD_BUZZER#0#2000"));

        // Opening the LED dialog must send mode 1, and its next-mode button must then send mode 2.
        car.findViewById(R.id.imageButton_RGBLED).performClick();
        assertNotNull(robot.await("CMD_LED_MOD#1"));
        View led = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        press(led.findViewById(R.id.imgBtn_Next_Mode));
        assertNotNull(robot.await("CMD_LED_MOD#2"));
        ColorPickerView picker = BlePeer.find(led, ColorPickerView.class);
        // The colour listener is fired twice with the same colour. The awaited command must start
        // with 4095 and be followed by three numbers.
        picker.fireColorListener(Color.BLUE, false);
        picker.fireColorListener(Color.BLUE, false);
        assertTrue(robot.await("CMD_LED#").matches("CMD_LED#4095#\\d+#\\d+#\\d+"));

        // The face dialog opens at matrix mode 0, and next-mode moves it to 1.
        car.findViewById(R.id.imageButton_FacePicker).performClick();
        assertNotNull(robot.await("CMD_MATRIX_MOD#0"));
        View face = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        press(face.findViewById(R.id.imgBtn_Next_Mode));
        assertNotNull(robot.await("CMD_MATRIX_MOD#1"));
    }

    @Test
    public void settingsChangeTheViewAndAreKept() {
        // Built without connect, so no robot is involved and only the settings dialog is
        // exercised.
        screen = Robolectric.buildActivity(Esp32_4wdCarActivity.class).setup();
        car = screen.get();
        car.findViewById(R.id.imageButton_WifiSettings).performClick();
        View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((SeekBar) settings.findViewById(R.id.seekBar_Setting)).setProgress(50);
        settings.findViewById(R.id.tgBtn_mirrorImage).performClick();
        settings.findViewById(R.id.imgBtn_rotateImage).performClick();
        settings.findViewById(R.id.tgBtn_imageFullScreen).performClick();
        ImageView camera = car.findViewById(R.id.imageView_Camera);
        assertEquals(-1f, camera.getScaleX(), 0f);
        assertEquals(ImageView.ScaleType.CENTER_CROP, camera.getScaleType());
        assertEquals("90", ((TextView) settings.findViewById(R.id.textView_rotateAngle)).getText().toString());
        // The first activity is destroyed and a fresh one is built, so the values read back below
        // must come from stored settings and not from the old views.
        screen.pause().stop().destroy();

        car = Robolectric.buildActivity(Esp32_4wdCarActivity.class).setup().get();
        car.findViewById(R.id.imageButton_WifiSettings).performClick();
        settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(50, ((SeekBar) settings.findViewById(R.id.seekBar_Setting)).getProgress());
        assertEquals("90", ((TextView) settings.findViewById(R.id.textView_rotateAngle)).getText().toString());
        assertTrue(((ToggleButton) settings.findViewById(R.id.tgBtn_mirrorImage)).isChecked());
        assertEquals(-1f, ((ImageView) car.findViewById(R.id.imageView_Camera)).getScaleX(), 0f);
        // Cleared so that stop skips unchecking the toggle, since no connection was made in this
        // test.
        car = null;
    }
}
