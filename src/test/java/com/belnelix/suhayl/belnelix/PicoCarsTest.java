/*
 * Tests the two Pico car screens, four-wheel and mecanum, against a Robot started locally and
 * reached over TCP at 127.0.0.1. checkSharedJobs connects one screen, checks that the address is
 * saved in PREFS, then works the buzzer, the three mutually exclusive sensing modes, the
 * unplugged-part replies, the face and LED dialogs, and the settings dialog. Each command is
 * checked with robot.await, and each reading by waiting on a label with waitForText. Each car test
 * then adds its own joystick commands, and the last test checks that destroying a connected screen
 * closes its socket. The robot and screen are kept in fields so stop can disconnect and end the
 * robot after every test.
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

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.Pico4WDCar.Pico4wdCarActivity;
import com.belnelix.suhayl.belnelix.PicoMecanumCar.PicoMeCanumCarActivity;
import com.skydoves.colorpickerview.ColorPickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class PicoCarsTest {
    private Robot robot;
    private Activity screen;

    @After
    public void stop() throws Exception {
        // The toggle is clicked only while it is still checked, since a click flips it. The sleep
        // gives the disconnect a moment before the robot is stopped.
        if (screen != null && ((CompoundButton) screen.findViewById(R.id.imageButton_Connect)).isChecked()) {
            screen.findViewById(R.id.imageButton_Connect).performClick();
            Thread.sleep(200);
        }
        if (robot != null) {
            robot.stop();
        }
    }

    private View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** What both cars do: link, buzzer, modes with readings, face, LED, settings, battery, unplugged parts. */
    private void checkSharedJobs(Class<? extends Activity> type) throws Exception {
        robot = Robot.start("picocar");
        screen = Robolectric.buildActivity(type).setup().get();
        ((EditText) screen.findViewById(R.id.editText_ServerIP)).setText("127.0.0.1");
        screen.findViewById(R.id.imageButton_Connect).performClick();
        assertEquals(screen.getString(R.string.connected), waitForText(screen.findViewById(R.id.textView_ConnectStatus), "connected"));
        assertEquals("127.0.0.1", screen.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("KEY_IP", ""));
        // The first voltage text is awaited by pattern and must start with 6, 7 or 8, as in 7.40V.
        assertTrue(waitForText(screen.findViewById(R.id.textView_RobotVoltage), "\\d\\.\\d+V").matches("[678]\\.\\d+V"));

        View buzzer = screen.findViewById(R.id.imgBtn_Buzzer);
        touch(buzzer, MotionEvent.ACTION_DOWN, 1, 1);
        assertNotNull(robot.await("B#2000"));
        touch(buzzer, MotionEvent.ACTION_UP, 1, 1);
        assertNotNull(robot.await("B#0"));

        CompoundButton light = screen.findViewById(R.id.switch_LightTracing_Mode);
        CompoundButton line = screen.findViewById(R.id.switch_LineTracking_Mode);
        CompoundButton sonar = screen.findViewById(R.id.switch_Obstacle_Avoidance_Mode);
        // Light tracing sends C#1# and shows two readings joined by " | ". Switching to line
        // tracking unchecks light, sends C#2# and shows three single-character readings.
        light.performClick();
        assertNotNull(robot.await("C#1#"));
        assertTrue(waitForText(screen.findViewById(R.id.textView_LightTracingValue), ".+ \\| .+").contains(" | "));
        line.performClick();
        assertFalse(light.isChecked());
        assertNotNull(robot.await("C#2#"));
        assertTrue(waitForText(screen.findViewById(R.id.textView_LineTrackingValue), ". \\| . \\| .").contains(" | "));
        // Obstacle avoidance unchecks line tracking and shows a distance ending in cm.
        sonar.performClick();
        assertFalse(line.isChecked());
        assertTrue(waitForText(screen.findViewById(R.id.textView_SonarValue), "\\d+cm").endsWith("cm"));
        // An A#1 line from the robot must switch obstacle avoidance off and show the sonar toast.
        // The loop polls up to 300 times at 10 ms, about three seconds, idling the looper each
        // time so posted UI updates run.
        robot.push("A#1\n");
        for (int i = 0; i < 300 && sonar.isChecked(); i++) {
            Thread.sleep(10);
            BlePeer.idle();
        }
        assertFalse(sonar.isChecked());
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.sonar_unpluged)));
        // A#2 changes no switch, so the loop waits for the matrix toast itself.
        robot.push("A#2\n");
        for (int i = 0; i < 300 && !ShadowToast.showedToast(screen.getString(R.string.matrix_unpluged)); i++) {
            Thread.sleep(10);
            BlePeer.idle();
        }
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.matrix_unpluged)));

        // Next in the face dialog sends T#1. Next in the LED dialog sends D# followed by a single
        // digit.
        screen.findViewById(R.id.imageButton_FacePicker).performClick();
        press(dialog().findViewById(R.id.imgBtn_Next_Mode));
        assertNotNull(robot.await("T#1"));
        ShadowDialog.getLatestDialog().dismiss();
        screen.findViewById(R.id.imageButton_RGBLED).performClick();
        press(dialog().findViewById(R.id.imgBtn_Next_Mode));
        assertTrue(robot.await("D#").matches("D#\\d"));
        ColorPickerView picker = BlePeer.find(dialog(), ColorPickerView.class);
        // After the color listener fires, an L# line is awaited whose first field is 255 and whose
        // other three fields may be any numbers.
        picker.fireColorListener(Color.BLUE, false);
        picker.fireColorListener(Color.BLUE, false);
        assertTrue(robot.await("L#").matches("L#255#\\d+#\\d+#\\d+#"));
        ShadowDialog.getLatestDialog().hide();

        screen.findViewById(R.id.imageButton_ViewSetting).performClick();
        // The settings dialog shows the port group for these cars, and the port is set to 4002
        // before it closes.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.linearLayout_group_port).getVisibility());
        ((SeekBar) dialog().findViewById(R.id.seekBar_Setting)).setProgress(50);
        ((EditText) dialog().findViewById(R.id.editText_IpPort)).setText("4002");
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void pico4wdCarDrivesAndSharesTheCarJobs() throws Exception {
        checkSharedJobs(Pico4wdCarActivity.class);
        View stick = screen.findViewById(R.id.joyStick1);
        // Dragging the stick to its top center sends M# with both numbers equal, which the
        // backreference \1 checks, such as M#50#50.
        drag(stick, stick.getWidth() / 2f, 0);
        String motor = robot.await("M#");
        assertTrue(motor, motor.matches("M#(-?\\d+)#\\1"));
        // A second click on the connect toggle drops the link, and the status returns to
        // Disconnect.
        screen.findViewById(R.id.imageButton_Connect).performClick();
        assertEquals(screen.getString(R.string.disconnect), waitForText(screen.findViewById(R.id.textView_ConnectStatus), "Disconnect"));
    }

    @Test
    public void mecanumCarDrivesBothSticksAndSpins() throws Exception {
        checkSharedJobs(PicoMeCanumCarActivity.class);
        View left = screen.findViewById(R.id.joyStick1);
        // The left stick sends N# with four signed numbers. After it is released and spin mode is
        // on, the right stick dragged to its right edge sends O# with four.
        drag(left, left.getWidth() / 2f, 0);
        assertTrue(robot.await("N#").matches("N#-?\\d+#-?\\d+#-?\\d+#-?\\d+"));
        touch(left, MotionEvent.ACTION_UP, left.getWidth() / 2f, 0);
        screen.findViewById(R.id.switch_Spin_Mode).performClick();
        View right = screen.findViewById(R.id.joyStick2);
        drag(right, right.getWidth(), right.getHeight() / 2f);
        assertTrue(robot.await("O#").matches("O#-?\\d+#-?\\d+#-?\\d+#-?\\d+"));
    }

    @Test
    public void leavingEitherCarWhileConnectedClosesItsLink() throws Exception {
        // For each car, the screen's connect reaches a socket listening on port 4002. The activity
        // is then paused, stopped and destroyed. A read returning -1 within the 2 s timeout shows
        // the screen closed the link, and the class name labels any failure.
        for (Class<? extends Activity> type : List.of(Pico4wdCarActivity.class, PicoMeCanumCarActivity.class)) {
            try (ServerSocket car = listen(4002)) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
                Activity shown = controller.get();
                ((EditText) shown.findViewById(R.id.editText_ServerIP)).setText("127.0.0.1");
                shown.findViewById(R.id.imageButton_Connect).performClick();
                waitForText(shown.findViewById(R.id.textView_ConnectStatus), "connected");
                Socket link = car.accept();
                link.setSoTimeout(2000);
                controller.pause().stop().destroy();
                assertEquals(type.getSimpleName(), -1, link.getInputStream().read());
            }
        }
    }
}
