package state;

import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;
import com.belnelix.suhayl.belnelix.ESP32Dog.Esp32DogCommander;

/**
 * What the dog's screens share: its link and commander, and its Wi-Fi state as its `N#` answers
 * report it: `N#103` connected, `N#104` failed, and the status answer
 * `N#5#<connected 0/1>#<ssid>#<ip>#<access point 0/1>#<ap ssid>#<ap password>#<ap ip>`.
 */
public class AppState {
    public static BluetoothLeService bleService;
    public static Esp32DogCommander commander;
    public static boolean apModeEnabled;
    public static boolean wifiConnected;
    public static String ssid = "";
    public static String ip = "";
    public static String apSsid = "";
    public static String apPassword = "";
    public static String apIp = "";

    /** Takes one `N#` answer, split on '#'. */
    public static void update(String[] answer) {
        switch (answer[1]) {
            case "103":
                wifiConnected = true;
                break;
            case "104":
                wifiConnected = false;
                break;
            case "5":
                if (answer.length >= 9) {
                    wifiConnected = answer[2].equals("1");
                    ssid = answer[3];
                    ip = answer[4];
                    apModeEnabled = answer[5].equals("1");
                    apSsid = answer[6];
                    apPassword = answer[7];
                    apIp = answer[8];
                }
                break;
        }
    }
}
