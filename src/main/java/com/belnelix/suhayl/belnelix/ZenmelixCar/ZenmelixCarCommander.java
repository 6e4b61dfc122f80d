/*
 * Builds the car's text commands: a letter, then '#'-terminated fields, then a newline. Each is
 * written straight to the Bluetooth LE service on the calling thread, once, without checking the
 * result.
 */
package com.belnelix.suhayl.belnelix.ZenmelixCar;

import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;

public class ZenmelixCarCommander {
    private String terminator = "\n";       // command terminator
    private String separator = "#";         // parameter separator
    private BluetoothLeService bleService;

    /**
     * The service must not be null, since every method writes through it.
     */
    ZenmelixCarCommander(BluetoothLeService bleService) {
        this.bleService = bleService;
    }

    public void sendHorn(int value) {
        bleService.writeData("H" + separator + value + separator + terminator);
    }

    void sendColor(int beatIndex, int r, int g, int b) {
        bleService.writeData("C" + separator + beatIndex + separator + r + separator + g + separator + b + separator + terminator);
    }

    public void setColor(int colorIndex, int color) {
        // Shift binds before mask, so 0xFF336699 sends 51, 102 and 153 and drops the top byte.
        sendColor(colorIndex, color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF);
    }

    void sendDigital(int code) {
        bleService.writeData("D" + separator + code + separator + terminator);
    }

    void sendAnalog(int left, int right) {
        bleService.writeData("A" + separator + left + separator + right + separator + terminator);
    }

    public void requestInfo() {
        // Sends "I#\n"; the activity reads the reply as "I#" followed by thousandths of a volt.
        bleService.writeData("I" + separator + terminator);

    }
}
