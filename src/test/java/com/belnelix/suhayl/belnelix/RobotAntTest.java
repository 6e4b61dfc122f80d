/*
 * Drives the robot ant screen over a BlePeer, checking each command line it writes and the labels
 * it fills from notified lines. start builds the peer before the activity and is called at the top
 * of each test; release frees the peer after each one. The first test runs the whole cycle of
 * connect, drive, sensing, dialogs, saved speed and disconnect. The second checks that controls
 * used before any link write nothing.
 */
package com.belnelix.suhayl.belnelix;

import static com.belnelix.suhayl.belnelix.ArduinoCarTest.press;
import static com.belnelix.suhayl.belnelix.ArduinoCarTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.RobotAnt.RobotAntActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RobotAntTest {
    /**
     * The controller is kept so the test can pause and resume the activity to check that the speed
     * is saved.
     */
    private ActivityController<RobotAntActivity> screen;
    private RobotAntActivity ant;
    private BlePeer peer;

    @After
    public void release() {
        peer.release();
    }

    private String text(int id) {
        return ((TextView) ant.findViewById(id)).getText().toString();
    }

    private void start() {
        peer = new BlePeer("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb",
                "0000ffe1-0000-1000-8000-00805f9b34fb");
        screen = Robolectric.buildActivity(RobotAntActivity.class).setup();
        ant = screen.get();
        BlePeer.idle();
    }

    @Test
    public void connectsDrivesAndDisconnects() throws Exception {
        start();
        peer.advertise();
        ant.findViewById(R.id.btn_RobotConnect).performClick();
        peer.pickInDeviceList(true);
        // After the device is picked, the label reads connecting until accept completes the link.
        // The screen then sends I#, and the I#7450 reply shows as 7.45V.
        assertEquals(ant.getString(R.string.connecting), text(R.id.text_RobotConnectStatus));
        peer.accept();
        assertEquals(ant.getString(R.string.Connected), text(R.id.text_RobotConnectStatus));
        assertTrue(peer.received("I#\n"));
        peer.notifyText("I#7450");
        assertEquals("7.45V", text(R.id.textView_RobotVoltage));

        // Drive lines end with the selected speed tab index: PageUp gives A#1#0#, selecting tab 2
        // resends A#1#2#, and clockwise then gives A#6#2#.
        press(ant.findViewById(R.id.imageButton_PageUp));
        assertTrue(peer.received("A#1#0#\n"));
        TabLayout speeds = ant.findViewById(R.id.tabLayout_Speed);
        speeds.selectTab(speeds.getTabAt(2));
        assertTrue(peer.received("A#1#2#\n"));
        press(ant.findViewById(R.id.imageButton_PageCW));
        assertTrue(peer.received("A#6#2#\n"));

        // This screen adds a trailing # to its buzzer lines: D#2000# on down and D#0# on release.
        View buzzer = ant.findViewById(R.id.imgBtn_Buzzer);
        touch(buzzer, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(peer.received("D#2000#\n"));
        touch(buzzer, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(peer.received("D#0#\n"));

        // Turning the sonic switch on sends H#1#, and the description label then shows distances,
        // E#42 appearing as 42 cm. The center button turns it off with H#0#.
        ant.findViewById(R.id.imgBtn_SonicSwitch).performClick();
        assertTrue(peer.received("H#1#\n"));
        peer.notifyText("E#42");
        assertEquals("42 cm", text(R.id.textView_Switch_Description));
        press(ant.findViewById(R.id.imageButton_PageCenter));
        assertTrue(peer.received("H#0#\n"));

        ant.findViewById(R.id.imgBtn_LED_RGB).performClick();
        View led = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        press(led.findViewById(R.id.imgBtn_Next_Mode));
        assertTrue(peer.received("C#2#0#0#0#\n"));

        // Opening the face dialog sends B#0, and Next moves to B#1.
        ant.findViewById(R.id.imgBtn_Face).performClick();
        assertTrue(peer.received("B#0\n"));
        View face = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        press(face.findViewById(R.id.imgBtn_Next_Mode));
        assertTrue(peer.received("B#1\n"));
        ShadowDialog.getLatestDialog().dismiss();

        // Pausing stores the selected tab, 2, under SPEED in BOT_ANT_KY. The activity is resumed
        // before the disconnect click.
        screen.pause();
        assertEquals(2, ant.getSharedPreferences("BOT_ANT_KY", Context.MODE_PRIVATE).getInt("SPEED", 0));
        screen.resume();
        ant.findViewById(R.id.btn_RobotConnect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BlePeer.idle();
        assertEquals(ant.getString(R.string.Unconnected), text(R.id.text_RobotConnectStatus));
    }

    @Test
    public void touchingControlsBeforeTheLinkSendsNothing() {
        start();
        press(ant.findViewById(R.id.imageButton_PageUp));
        press(ant.findViewById(R.id.imgBtn_Buzzer));
        ant.findViewById(R.id.imgBtn_SonicSwitch).performClick();
        BlePeer.idle();
        // With no link, the sonic switch still flips its label to ON, yet nothing is written.
        assertEquals(ant.getString(R.string.ON), text(R.id.textView_Switch_Description));
        assertTrue(peer.written.isEmpty());
    }
}
