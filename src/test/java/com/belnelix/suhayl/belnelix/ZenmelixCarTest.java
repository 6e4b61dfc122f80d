/*
 * Drives the car activity under Robolectric against a BlePeer that advertises and accepts a
 * connection. The tests check the text commands the app sends for each control and how it shows
 * readings the peer notifies. Before each test, connect taps the connect button, picks the peer
 * and expects the status to move from connecting to Connected. After each test, release frees the
 * peer.
 */
package com.belnelix.suhayl.belnelix;

import static com.belnelix.suhayl.belnelix.ArduinoCarTest.drag;
import static com.belnelix.suhayl.belnelix.ArduinoCarTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.ZenmelixCar.ZenmelixCarActivity;
import com.skydoves.colorpickerview.ColorPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZenmelixCarTest {
    /**
     * A new activity is built for every test in connect, so no view state carries over between
     * tests.
     */
    private ZenmelixCarActivity car;
    private BlePeer peer;

    @Before
    public void connect() throws Exception {
        peer = new BlePeer("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                "6e400003-b5a3-f393-e0a9-e50e24dcca9e");
        car = Robolectric.buildActivity(ZenmelixCarActivity.class).setup().get();
        BlePeer.idle();
        peer.advertise();
        car.findViewById(R.id.imgBtn_Connect).performClick();
        peer.pickInDeviceList(true);
        // The status is checked between picking and accepting, so the connecting state must appear
        // before the peer accepts.
        assertEquals(car.getString(R.string.connecting), text(R.id.text_ConnectStatus));
        peer.accept();
        assertEquals(car.getString(R.string.Connected), text(R.id.text_ConnectStatus));
    }

    @After
    public void release() {
        peer.release();
    }

    private String text(int id) {
        return ((TextView) car.findViewById(id)).getText().toString();
    }

    @Test
    public void controlTabDrivesLightsAndHonks() throws Exception {
        // The app has already sent I# by the time it is connected. The reply I#7400# is expected
        // to show as 7.40V, that is 7400 thousandths of a volt.
        assertTrue(peer.received("I#\n"));
        peer.notifyText("I#7400#");
        assertEquals("7.40V", text(R.id.textView_RobotVoltage));

        View joystick = car.findViewById(R.id.sfv_HXRobotCrawlSurfaceView);
        drag(joystick, joystick.getWidth() / 2f, 0);
        // Read as a regular expression, -3[56]\d accepts any value from -350 to -369 in each of
        // the two fields of the A# command.
        assertTrue(peer.received("A#-3[56]\\d#-3[56]\\d#\n"));

        View buzzer = car.findViewById(R.id.imgBtn_Buzzer);
        touch(buzzer, MotionEvent.ACTION_DOWN, 1, 1);
        // Pressing the buzzer sends D#2000#, and releasing it sends D#0#, so the tone lasts only
        // while the button is held.
        assertTrue(peer.received("D#2000#\n"));
        touch(buzzer, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(peer.received("D#0#\n"));

        car.findViewById(R.id.imgBtn_LED_RGB).performClick();
        ColorPickerView picker = BlePeer.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ColorPickerView.class);
        picker.fireColorListener(Color.rgb(255, 0, 0), true);
        int color = picker.getColor();
        // The expected command is built from the picker's current colour rather than the fired
        // value, so it matches whatever the picker ends up holding.
        assertTrue(peer.received("C#15#" + Color.red(color) + "#" + Color.green(color) + "#" + Color.blue(color) + "#\n"));

        car.findViewById(R.id.imgBtn_GravitySwitch).performClick();
        assertEquals(car.getString(R.string.GravityControl), text(R.id.textView_Switch_Description));
    }

    @Test
    public void aReadingBeforeTheFirstLayoutAndATapWithoutTheServiceDoNoHarm() {
        // Built without setup(), so this activity is never made visible. The reading in this test
        // arrives before its first layout and must still fill in the distance text.
        ZenmelixCarActivity fresh = Robolectric.buildActivity(ZenmelixCarActivity.class).create().start().resume().get();
        fresh.findViewById(R.id.btn_RobotSensor).performClick();
        BlePeer.idle();
        peer.notifyText("E#35#");
        assertEquals("35", ((TextView) fresh.findViewById(R.id.textView_UltrasonicDistanceValue)).getText().toString());

        // bleService is static and so is shared by both activities. It is nulled only for the one
        // tap and then restored, so the status must stay Connected.
        ZenmelixCarActivity.bleService = null;
        car.findViewById(R.id.imgBtn_Connect).performClick();
        ZenmelixCarActivity.bleService = peer.service;
        assertEquals(car.getString(R.string.Connected), text(R.id.text_ConnectStatus));
    }

    @Test
    public void sensorTabSwitchesModesAndShowsReadings() throws Exception {
        car.findViewById(R.id.btn_RobotSensor).performClick();
        BlePeer.idle();
        car.findViewById(R.id.imgBtn_ModeUltrasonic).performClick();
        assertTrue(peer.received("H#1#\n"));
        peer.notifyText("E#35#");
        assertEquals("35", text(R.id.textView_UltrasonicDistanceValue));

        car.findViewById(R.id.imgBtn_ModeLightTracing).performClick();
        assertTrue(peer.received("H#2#\n"));
        peer.notifyText("F#512#");
        assertEquals("512", text(R.id.textView_LightTracingValue));

        car.findViewById(R.id.imgBtn_ModeTracking).performClick();
        assertTrue(peer.received("H#3#\n"));
        peer.notifyText("G#6#");
        // 6 is 110 in binary. The test expects 1 on the left tracking sensor and 0 on the right.
        assertEquals("1", text(R.id.textView_TrackingSensorLeft));
        assertEquals("0", text(R.id.textView_TrackingSensorRight));

        // A second tap on the mode that is already active is expected to send mode 0, which turns
        // it off.
        car.findViewById(R.id.imgBtn_ModeTracking).performClick();
        assertTrue(peer.received("H#0#\n"));
    }
}
