/*
 * Builds the car's text commands and writes each one through the Bluetooth LE service given at
 * construction. Every message is a one-letter code followed by integer fields, each ended by "#",
 * and the whole message ends with a newline; for example drive(-100, 50) writes "A#-100#50#\n".
 */
package com.belnelix.suhayl.belnelix.Arduino4WDCar;

import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;

public class CarCommands {

    private BluetoothLeService service;
    private String separator = "#";
    private String lineEnd = "\n";

    CarCommands(BluetoothLeService service) {
        this.service = service;
    }

    void drive(int left, int right) {
        String message = "A" + separator + left + separator + right + separator + lineEnd;
        service.writeData(message);
    }

    void buzz(int length) {
        String message = "D" + separator + length + separator + lineEnd;
        service.writeData(message);
    }

    public void setCarMode(int mode) {
        String message = "H" + separator + mode + separator + lineEnd;
        service.writeData(message);
    }

    /**
     * Splits a packed ARGB int into 0 to 255 channels and drops alpha, so 0xFF3366CC gives red 51,
     * green 102 and blue 204.
     */
    void setLedColor(int mode, int color) {
        int red = (color >> 16) & 0xff;
        int green = (color >> 0x08) & 0xff;
        int blue = color & 0xff;
        sendLedRgb(mode, red, green, blue);
    }

    /**
     * This writes "C#<mode>#<red>#<green>#<blue>#\n".
     */
    void sendLedRgb(int mode, int red, int green, int blue) {
        String message = "C" + separator +
                mode + separator + red + separator + green + separator + blue + separator + lineEnd;
        service.writeData(message);
    }

}
