/*
 * Drives the FourWdArduinoCar screen under Robolectric against a BlePeer that plays the car.
 * connect walks through scan, device pick and link acceptance. Each test then checks the text the
 * peer records as written, or the labels the screen shows for the peer's notifications. The peer
 * must exist before the activity, because building it grants permissions and binds the Bluetooth
 * service the screen uses. After each test the link is dropped, which does nothing when no link
 * was opened.
 */
package com.belnelix.suhayl.belnelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.Arduino4WDCar.FourWdArduinoCar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import config.DefaultConfigStore;

@RunWith(RobolectricTestRunner.class)
public class ArduinoCarTest {
    /**
     * The same UUID serves as both the peer's notify and write characteristic. This makes BlePeer
     * give that one characteristic the write-without-response property as well.
     */
    private static final String SERIAL = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String SERIAL_CHAR = "0000ffe1-0000-1000-8000-00805f9b34fb";

    private ActivityController<FourWdArduinoCar> screen;
    private FourWdArduinoCar car;
    private BlePeer peer;

    @After
    public void release() {
        peer.release();
    }

    /**
     * With withService false the peer offers an unrelated service, so the screen's refusal path
     * runs. In both cases the status reads connecting between the pick and the acceptance.
     */
    private void connect(boolean withService) throws Exception {
        peer = new BlePeer(SERIAL, SERIAL_CHAR, SERIAL_CHAR);
        screen = Robolectric.buildActivity(FourWdArduinoCar.class).setup();
        car = screen.get();
        BlePeer.idle();
        peer.advertise();
        car.findViewById(R.id.imgBtn_Connect).performClick();
        peer.pickInDeviceList(withService);
        assertEquals(car.getString(R.string.connecting), status());
        peer.accept();
    }

    private String status() {
        return ((TextView) car.findViewById(R.id.text_ConnectStatus)).getText().toString();
    }

    /**
     * Goes through dispatchTouchEvent, so the view's own touch listeners handle the event just as
     * they would a finger.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Presses the view and lets go, as a tap does. */
    static void press(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    /** Shows the stick's surface, presses its centre and moves the finger to (x, y). */
    static void drag(View stick, float x, float y) {
        // The surface callbacks run first, so the stick has handled its surface's creation and
        // size before it is touched.
        BlePeer.showSurface(stick);
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() / 2f);
        touch(stick, MotionEvent.ACTION_MOVE, x, y);
    }

    @Test
    public void connectsDrivesAndDisconnects() throws Exception {
        connect(true);
        assertEquals(car.getString(R.string.Connected), status());

        View joystick = car.findViewById(R.id.sfv_HXRobotCrawlSurfaceView);
        // Drags from the centre straight to the top edge. The pattern allows a small range in both
        // numeric fields instead of one exact frame.
        drag(joystick, joystick.getWidth() / 2f, 0);
        assertTrue(peer.received("A#3[56]\\d#3[56]\\d#\n"));

        View buzzer = car.findViewById(R.id.imgBtn_Buzzer);
        // Pressing and releasing the buzzer must each produce their own frame: "D#2000#" on press,
        // then "D#0#" on release.
        touch(buzzer, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(peer.received("D#2000#\n"));
        touch(buzzer, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(peer.received("D#0#\n"));

        car.findViewById(R.id.imgBtn_Obstacle_Avoidance_Mode_Switch).performClick();
        assertTrue(peer.received("H#2#\n"));

        // Notified text is parsed into labels: "I#7420#" shows as 7.42V and "E#35#" as 35 cm.
        peer.notifyText("I#7420#");
        assertEquals("7.42V", ((TextView) car.findViewById(R.id.textView_RobotVoltage)).getText().toString());
        peer.notifyText("E#35#");
        assertEquals("35 cm", ((TextView) car.findViewById(R.id.textView_Obstacle_Avoidance_Mode_Switch_Description)).getText().toString());

        // While connected, the connect button asks for confirmation; its positive button
        // disconnects, and idling lets the status update.
        car.findViewById(R.id.imgBtn_Connect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BlePeer.idle();
        assertEquals(car.getString(R.string.Unconnected), status());
    }

    @Test
    public void ledDialogSendsModeAndColourAndKeepsTheMode() throws Exception {
        connect(true);
        car.findViewById(R.id.imgBtn_LED_RGB).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View next = dialog.findViewById(R.id.imgBtn_Next_Mode);
        press(next);
        // Stepping the LED mode once sends a "C#0#" frame followed by three numbers.
        assertTrue(peer.received("C#0#\\d+#\\d+#\\d+#\n"));

        // A fresh screen must show the mode chosen in the destroyed one, so the mode is kept
        // beyond the activity; the leading space belongs to the label.
        screen.destroy();
        Robolectric.buildActivity(FourWdArduinoCar.class).setup().get().findViewById(R.id.imgBtn_LED_RGB).performClick();
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(" Rainbow", ((TextView) dialog.findViewById(R.id.textView_LedPlayMode)).getText().toString());
    }

    @Test
    public void commandsBeforeTheLinkSendNothing() {
        // There is no connect here, so the peer never opens a GATT link and the release after the
        // test skips its disconnection.
        peer = new BlePeer(SERIAL, SERIAL_CHAR, SERIAL_CHAR);
        car = Robolectric.buildActivity(FourWdArduinoCar.class).setup().get();
        BlePeer.idle();
        car.findViewById(R.id.imgBtn_LineTracking_Mode_Switch).performClick();
        touch(car.findViewById(R.id.imgBtn_Buzzer), MotionEvent.ACTION_DOWN, 1, 1);
        BlePeer.idle();
        // The mode label still changes with no link, but nothing reaches the peer.
        assertEquals(car.getString(R.string.ON), ((TextView) car.findViewById(R.id.textView_LineTracking_Mode_Switch_Description)).getText().toString());
        assertTrue(peer.written.isEmpty());

        // With the static service cleared, the same buttons must neither write nor throw.
        FourWdArduinoCar.mBluetoothLeService = null;
        car.findViewById(R.id.imgBtn_Obstacle_Avoidance_Mode_Switch).performClick();
        car.findViewById(R.id.imgBtn_Connect).performClick();
        assertTrue(peer.written.isEmpty());
    }

    @Test
    public void releasingTheBuzzerWhileThePressIsSentStopsIt() throws Exception {
        connect(true);
        // The wrapped callback blocks whatever thread delivers the press's write until the release
        // has been dispatched. The release therefore arrives while the press is still in flight,
        // and the stop frame must still follow.
        final CountDownLatch released = new CountDownLatch(1);
        final BluetoothGattCallback peerSide = shadowOf(peer.gatt).getGattCallback();
        shadowOf(peer.gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                peerSide.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Forwarding first keeps each write recorded; only the press frame blocks, for at
                // most five seconds.
                peerSide.onCharacteristicWrite(g, c, status);
                if (c.getStringValue(0).equals("D#2000#\n")) {
                    try {
                        released.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        View buzzer = car.findViewById(R.id.imgBtn_Buzzer);
        touch(buzzer, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(peer.received("D#2000#\n"));
        touch(buzzer, MotionEvent.ACTION_UP, 1, 1);
        released.countDown();
        assertTrue(peer.received("D#0#\n"));
    }

    @Test
    public void aDroppedLinkOrAServiceWithoutAWritableCharacteristicTakesNoWrites() throws Exception {
        connect(true);
        peer.release();
        // Once the peer has dropped the link, a write is refused.
        assertFalse(peer.service.writeData("H#0#\n"));

        peer.service.connect(BlePeer.ADDRESS);
        BluetoothGatt gatt = peer.service.getBluetoothGatt();
        BluetoothGattService serial = new BluetoothGattService(UUID.fromString(SERIAL), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // This characteristic can only notify, so a service holding it alone offers nothing to
        // write to.
        serial.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(SERIAL_CHAR), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        shadowOf(gatt).addDiscoverableService(serial);
        // Reports the connection by calling the callback directly rather than through the shadow's
        // notifyConnection.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertFalse(peer.service.writeData("H#0#\n"));
    }

    @Test
    public void notifyingWritesOnlyTheConfigDescriptor() {
        peer = new BlePeer(SERIAL, SERIAL_CHAR, SERIAL_CHAR);
        peer.linkDirectly(new DefaultConfigStore());
        BluetoothGattCharacteristic serial = peer.gatt.getService(UUID.fromString(SERIAL)).getCharacteristic(UUID.fromString(SERIAL_CHAR));
        // A second descriptor, beside the one BlePeer adds, carries a value; enabling notification
        // must leave that value untouched.
        BluetoothGattDescriptor name = new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_READ);
        name.setValue("HMSoft".getBytes());
        serial.addDescriptor(name);
        shadowOf(peer.gatt).allowCharacteristicNotification(serial);
        peer.service.readData(true);
        assertEquals("HMSoft", new String(name.getValue()));
    }

    @Test
    public void aDeviceWithoutTheCarServiceIsRefused() throws Exception {
        connect(false);
        // With the unrelated service, the screen shows the refusal toast instead of connecting.
        assertEquals(car.getString(R.string.Non_4wd_Arduino_Car_BLE), ShadowToast.getTextOfLatestToast());
    }
}
