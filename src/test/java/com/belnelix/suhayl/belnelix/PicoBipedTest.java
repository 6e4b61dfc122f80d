/*
 * Drives the Pico biped screen under Robolectric against a BlePeer, checking the exact command
 * lines the peer received after each control is used. Each test connects the same way: the peer
 * advertises, the connect button is clicked, the peer is picked in the device list and the link is
 * accepted. Lines pushed with notifyText are checked against the voltage, sonar and calibration
 * labels. The peer and the activity are rebuilt before every test and the peer is released after
 * it. BlePeer.idle is called wherever an action's effect lands later on the looper. The last two
 * tests cover a device that advertises no service and controls touched before any link exists.
 */
package com.belnelix.suhayl.belnelix;

import static com.belnelix.suhayl.belnelix.ArduinoCarTest.press;
import static com.belnelix.suhayl.belnelix.ArduinoCarTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.PicoBipedalRobot.PicoBipedalRobotActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PicoBipedTest {
    private PicoBipedalRobotActivity biped;
    private BlePeer peer;

    @Before
    public void start() {
        // The peer is created before the activity is built, and idle runs after setup so startup
        // work the activity queued is done before a test acts.
        peer = new BlePeer("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb",
                "0000ffe1-0000-1000-8000-00805f9b34fb");
        biped = Robolectric.buildActivity(PicoBipedalRobotActivity.class).setup().get();
        BlePeer.idle();
    }

    @After
    public void release() {
        // Runs after every test, failed ones included, so each test starts with a fresh peer.
        peer.release();
    }

    /**
     * The cast throws if the id is not a TextView, and a missing id gives a NullPointerException
     * rather than an empty string.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads whichever dialog was shown last, so it must be called after the click that opens the
     * wanted dialog.
     */
    private View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void connectsAndDrivesEveryControl() throws Exception {
        // The order matters: the peer must advertise before the scan starts, and the label reads
        // Connected only after accept completes the link.
        peer.advertise();
        biped.findViewById(R.id.btn_RobotConnect).performClick();
        peer.pickInDeviceList(true);
        peer.accept();
        assertEquals(biped.getString(R.string.Connected), text(biped.getWindow().getDecorView(), R.id.text_RobotConnectStatus));

        // Each control writes one line ending in a newline. Buzzer down sends B#2000 and release
        // sends B#0.
        press(biped.findViewById(R.id.imageButton_PageLeft));
        assertTrue(peer.received("A#3#0#\n"));
        View buzzer = biped.findViewById(R.id.imgBtn_Buzzer);
        touch(buzzer, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(peer.received("B#2000\n"));
        touch(buzzer, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(peer.received("B#0\n"));

        // The mode switches exclude each other: dancing after obstacle avoidance sends H#2#, and a
        // second click on dancing turns it off with H#0#.
        biped.findViewById(R.id.switch_Obstacle_Avoidance_Mode).performClick();
        assertTrue(peer.received("H#1#\n"));
        biped.findViewById(R.id.switch_Dancing_Mode).performClick();
        assertTrue(peer.received("H#2#\n"));
        biped.findViewById(R.id.switch_Dancing_Mode).performClick();
        assertTrue(peer.received("H#0#\n"));

        // The greeting buttons live in the dialog the Hello button opens, so dialog() is read
        // again after that click.
        biped.findViewById(R.id.imageButton_Hello).performClick();
        press(dialog().findViewById(R.id.imgBtn_SayHello));
        press(dialog().findViewById(R.id.imgBtn_MeetYou));
        press(dialog().findViewById(R.id.imgBtn_GoodBye));
        // All three greetings are sent while the dialog stays open, and are checked together.
        assertTrue(peer.received("M#1\n") && peer.received("M#2\n") && peer.received("M#3\n"));

        biped.findViewById(R.id.imgBtn_LED_RGB).performClick();
        press(dialog().findViewById(R.id.imgBtn_Next_Mode));
        assertTrue(peer.received("C#2#0#0#0#\n"));

        biped.findViewById(R.id.imgBtn_Face).performClick();
        assertTrue(peer.received("D#0#\n"));

        // Two readings arrive in one notification, split by the newline: P#7400 shows as 7.40V,
        // that is 7400 over 1000 with two decimals, and E#25 shows as 25cm.
        peer.notifyText("P#7400\nE#25");
        assertEquals("7.40V", text(biped.getWindow().getDecorView(), R.id.textView_RobotVoltage));
        assertEquals("25cm", text(biped.getWindow().getDecorView(), R.id.textView_SonarValue));

        // The face dialog from the earlier imgBtn_Face click is still the latest one, and two Next
        // presses reach a face that shows the translate layer.
        View faces = dialog();
        press(faces.findViewById(R.id.imgBtn_Next_Mode));
        press(faces.findViewById(R.id.imgBtn_Next_Mode));
        assertEquals(View.VISIBLE, faces.findViewById(R.id.imageView_TranslateLayer).getVisibility());
        // frames wait, so that a loop left running can't keep the looper busy
        ShadowChoreographer.setPaused(true);
        // Dismissing hides the layer again, but the face index survives: after the write log is
        // cleared, reopening sends D#2#, the index the two presses reached from D#0#.
        ShadowDialog.getLatestDialog().dismiss();
        BlePeer.idle();
        assertEquals(View.GONE, faces.findViewById(R.id.imageView_TranslateLayer).getVisibility());
        peer.written.clear();
        biped.findViewById(R.id.imgBtn_Face).performClick();
        assertTrue(peer.received("D#2#\n"));
    }

    @Test
    public void calibratesEachJointAndSaves() throws Exception {
        peer.advertise();
        biped.findViewById(R.id.btn_RobotConnect).performClick();
        peer.pickInDeviceList(true);
        peer.accept();

        biped.findViewById(R.id.imgBtn_Calibration).performClick();
        // Opening calibration sends F, and the F# reply fills the joint labels, the second value,
        // 85, going to the right leg.
        assertTrue(peer.received("F\n"));
        View calibration = dialog();
        peer.notifyText("F#80#85#90#95");
        assertEquals("85", text(calibration, R.id.textView_right_leg));

        // Each step changes the selected joint and resends all four angles plus a save flag. Right
        // leg 85 minus 5 gives 80; left foot 90 plus 5 plus 1 gives 96; center returns it to 90;
        // save repeats the values with the last field 1.
        calibration.findViewById(R.id.radioButton_right_leg).performClick();
        calibration.findViewById(R.id.button_m5).performClick();
        assertTrue(peer.received("G#80#80#90#95#0\n"));
        calibration.findViewById(R.id.radioButton_left_foot).performClick();
        calibration.findViewById(R.id.button_p5).performClick();
        calibration.findViewById(R.id.button_p1).performClick();
        assertTrue(peer.received("G#80#80#96#95#0\n"));
        calibration.findViewById(R.id.button_center).performClick();
        assertTrue(peer.received("G#80#80#90#95#0\n"));
        calibration.findViewById(R.id.button_save).performClick();
        assertTrue(peer.received("G#80#80#90#95#1\n"));
        ShadowDialog.getLatestDialog().dismiss();

        // Clicking connect while linked asks for confirmation, and the positive button drops the
        // link so the label returns to Unconnected after idle.
        biped.findViewById(R.id.btn_RobotConnect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BlePeer.idle();
        assertEquals(biped.getString(R.string.Unconnected), text(biped.getWindow().getDecorView(), R.id.text_RobotConnectStatus));
    }

    @Test
    public void aDeviceAdvertisingNoServiceLeavesTheListOpen() throws Exception {
        // parseFromBytes is reached by reflection because it is not in the public SDK, and an
        // empty byte array gives a record that advertises no service.
        ScanRecord bare = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) new byte[0]);
        // The result is queued on the shadow scanner, so the scan started by the connect button
        // reports this device.
        shadowOf(BlePeer.adapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), bare, -50, 0));
        biped.findViewById(R.id.btn_RobotConnect).performClick();
        BlePeer.idle();
        ListView list = BlePeer.find(dialog(), ListView.class);
        // Clicking the only row must leave the list dialog showing, since this device offers no
        // service to connect to.
        list.performItemClick(list.getChildAt(0), 0, 0);
        BlePeer.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void touchingControlsBeforeTheLinkSendsNothing() {
        press(biped.findViewById(R.id.imageButton_PageUp));
        press(biped.findViewById(R.id.imgBtn_Buzzer));
        biped.findViewById(R.id.imageButton_Hello).performClick();
        press(dialog().findViewById(R.id.imgBtn_SayHello));
        BlePeer.idle();
        assertTrue(peer.written.isEmpty());
    }
}
