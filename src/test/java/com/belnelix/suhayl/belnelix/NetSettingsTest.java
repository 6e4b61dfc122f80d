/*
 * Tests the Wi-Fi settings screen that talks to a device over Bluetooth, with a BlePeer on the
 * other end: received checks what the screen wrote, and notifyText sends an answer. Commands go
 * out as "N#<code>#...\n" lines. The replies come back as "N#..." text that fills the network and
 * status lists or decides what the result dialog shows. start resets the shared AppState and makes
 * a fresh peer before each test, open builds the activity and can link the peer, and release frees
 * the peer afterwards.
 */
package com.belnelix.suhayl.belnelix;

import static com.belnelix.suhayl.belnelix.ArduinoCarTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnelix.suhayl.Belnelix.R;
import com.belnelix.suhayl.belnelix.ESP32Dog.NetSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import config.DefaultConfigStore;
import state.AppState;

@RunWith(RobolectricTestRunner.class)
public class NetSettingsTest {
    private NetSettingsActivity screen;
    private BlePeer peer;

    @Before
    public void start() {
        // AppState fields are static and outlive a single test, so a link or Wi-Fi flag left by an
        // earlier test is cleared here.
        AppState.bleService = null;
        AppState.wifiConnected = false;
        peer = new BlePeer("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb",
                "0000ffe1-0000-1000-8000-00805f9b34fb");
    }

    /**
     * With linked false the screen has no link, which withoutALinkTheButtonsShowTheTip relies on.
     * With true the device is named "Dog" so that the status list can show that name.
     */
    private void open(boolean linked) {
        screen = Robolectric.buildActivity(NetSettingsActivity.class).setup().get();
        BlePeer.idle();
        if (linked) {
            peer.linkDirectly(new DefaultConfigStore());
            shadowOf(peer.gatt.getDevice()).setName("Dog");
        }
    }

    @After
    public void release() {
        peer.release();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Waits, as a person reading the result would, until the result dialog has closed itself. */
    private static void settle() throws InterruptedException {
        Thread.sleep(700);
        BlePeer.idle();
    }

    @Test
    public void scanListsNetworksAndTimesOutWithoutAnswer() throws Exception {
        open(true);
        screen.findViewById(R.id.btn_Scan).performClick();
        // A scan sends code 0 with an empty field, and the reply "N#0#HomeNet" must put that name
        // first in the list.
        assertTrue(peer.received("N#0#\n"));
        peer.notifyText("N#0#HomeNet");
        ListView networks = screen.findViewById(R.id.listView_Wifi);
        assertEquals("HomeNet", networks.getAdapter().getItem(0));

        screen.findViewById(R.id.btn_Scan).performClick();
        // No reply is sent to the second scan. After 15.5 s of real waiting the dialog must show
        // the failure text, so the screen's timeout must be shorter than that.
        Thread.sleep(15500);
        BlePeer.idle();
        assertEquals(screen.getString(R.string.failed), dialogText(R.id.tv_content));
    }

    @Test
    public void pickedNetworkIsSentAndItsResultShown() throws Exception {
        open(true);
        screen.findViewById(R.id.btn_Scan).performClick();
        peer.notifyText("N#0#HomeNet");
        // Lets the scan's result dialog close before the network is picked.
        settle();
        ListView networks = screen.findViewById(R.id.listView_Wifi);
        networks.performItemClick(null, 0, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_inputPwd)).setText("secret");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_Connect).performClick();
        // Code 1 carries the SSID and the password, each followed by #, and then a newline.
        assertTrue(peer.received("N#1#HomeNet#secret#\n"));
        // Reply code 103 must show success and save the SSID under KEY_WIFI_SSID.
        peer.notifyText("N#103");
        assertEquals(screen.getString(R.string.connecting_succeed), dialogText(R.id.tv_content));
        assertEquals("HomeNet", screen.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("KEY_WIFI_SSID", ""));

        settle();
        screen.findViewById(R.id.btn_Scan).performClick();
        peer.notifyText("N#0#HomeNet");
        settle();
        // The second pick must prefill the password used before, and this time code 104 must show
        // failure.
        networks.performItemClick(null, 0, 0);
        assertEquals("secret", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_inputPwd)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_Connect).performClick();
        peer.notifyText("N#104");
        assertEquals(screen.getString(R.string.connecting_failed), dialogText(R.id.tv_content));
    }

    @Test
    public void reconnectAccessPointAndStatus() throws Exception {
        // The credentials are saved before the screen opens so that reconnect has a pair to send.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
                .putString("KEY_WIFI_SSID", "HomeNet").putString("KEY_WIFI_PSD", "secret").commit();
        open(true);
        // Reconnect alternates between two codes: the first press sends code 1 with the saved
        // pair, and the second sends code 2. AP mode likewise sends 3 and then 4.
        press(screen.findViewById(R.id.btn_reconnect));
        assertTrue(peer.received("N#1#HomeNet#secret#\n"));
        // The dialog opened by the first reconnect is dismissed before the second press.
        ShadowDialog.getLatestDialog().dismiss();
        press(screen.findViewById(R.id.btn_reconnect));
        assertTrue(peer.received("N#2#\n"));
        press(screen.findViewById(R.id.btn_openAPMode));
        assertTrue(peer.received("N#3#\n"));
        press(screen.findViewById(R.id.btn_openAPMode));
        assertTrue(peer.received("N#4#\n"));

        screen.findViewById(R.id.btn_Status).performClick();
        assertTrue(peer.received("N#5#\n"));
        // The reply holds a flag, SSID and IP for the station side, then a flag, SSID, password
        // and IP for the access point.
        peer.notifyText("N#5#1#HomeNet#192.168.1.23#1#DogAP#12345678#192.168.4.1");
        ListView status = screen.findViewById(R.id.listView_Status);
        // The rows are joined with | so that each contains check also proves that the rows are
        // adjacent and in order, for example the Name row directly before the MAC row.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < status.getAdapter().getCount(); i++) {
            rows.append(status.getAdapter().getItem(i)).append('|');
        }
        String list = rows.toString();
        assertTrue(list, list.contains("Name: Dog|MAC: " + BlePeer.ADDRESS + "|"));
        assertTrue(list, list.contains("Status: connected|SSID: HomeNet|IP: 192.168.1.23|"));
        assertTrue(list, list.contains("SSID: DogAP|Password: 12345678|IP: 192.168.4.1|"));
    }

    @Test
    public void wifiAnswersWithNoDialogOpenRefreshTheStatus() {
        open(true);
        ListView status = screen.findViewById(R.id.listView_Status);
        peer.notifyText("N#103");
        // With no dialog open, codes 103 and 104 update row 5 of the status list instead.
        assertEquals(screen.getString(R.string.status) + ": " + screen.getString(R.string.connected), status.getAdapter().getItem(5));
        peer.notifyText("N#104");
        assertEquals(screen.getString(R.string.status) + ": " + screen.getString(R.string.unconnected), status.getAdapter().getItem(5));
    }

    @Test
    public void withoutALinkTheButtonsShowTheTip() {
        open(false);
        screen.findViewById(R.id.btn_Scan).performClick();
        BlePeer.idle();
        assertEquals(screen.getString(R.string.bluetooth_wifi_is_not_connected), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btn_Status).performClick();
        BlePeer.idle();
        assertEquals(screen.getString(R.string.bluetooth_wifi_is_not_connected), ShadowToast.getTextOfLatestToast());
        // Without a link, both buttons only toast the tip and nothing reaches the peer.
        assertTrue(peer.written.isEmpty());
    }
}
