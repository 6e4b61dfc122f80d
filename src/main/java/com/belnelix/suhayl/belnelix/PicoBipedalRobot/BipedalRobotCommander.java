/*
 * Turns robot actions into short text commands and writes each one through the BluetoothLeService
 * given to the constructor. Each command is one letter, then its integer fields each preceded by
 * "#", then a newline. setLedColor unpacks a packed color into three bytes and hands them to
 * sendRgb.
 */
package com.belnelix.suhayl.belnelix.PicoBipedalRobot;

import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;

public class BipedalRobotCommander {

    private BluetoothLeService bluetoothService;

    private String terminator = "\n";
    private String separator = "#";

    BipedalRobotCommander(BluetoothLeService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    /**
     * Calibration is the only command with no fields: just "F" and the newline.
     */
    public void startCalibration() {
        String command = "F" + terminator;
        bluetoothService.writeData(command);
    }

    void setMovement(int direction, int speed) {
        // Example: setMovement(3, 1) sends "A#3#1#\n"; A, D, C and H end with "#" before the
        // newline, while G, B and M do not.
        String command = "A" + separator + direction + separator + speed + separator + terminator;
        bluetoothService.writeData(command);
    }

    void setFace(int face) {
        String command = "D" + separator + face + separator + terminator;
        bluetoothService.writeData(command);
    }

    /**
     * The five fields go out in argument order with no trailing "#", so (90, 90, 45, 45, 1)
     * becomes "G#90#90#45#45#1\n".
     */
    public void setLegPositions(int leftLegAngle, int rightLegAngle, int leftFootAngle, int rightFootAngle, int saveFlag) {
        String command = "G" + separator + leftLegAngle + separator + rightLegAngle + separator + leftFootAngle + separator + rightFootAngle + separator + saveFlag + terminator;
        bluetoothService.writeData(command);
    }

    public void setBuzzer(int value) {
        String command = "B" + separator + value + terminator;
        bluetoothService.writeData(command);
    }

    public void setMode(int mode) {
        String command = "M" + separator + mode + terminator;
        bluetoothService.writeData(command);
    }

    public void setLedColor(int mode, int color) {
        // Worked example: color 0xFF8040 gives red 255, green 128, blue 64; each mask keeps only
        // the low 8 bits after the shift, so any top byte is dropped.
        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = color & 0xff;

        sendRgb(mode, red, green, blue);
    }

    void sendRgb(int mode, int colorR, int colorG, int colorB) {
        String command = "C" + separator + mode + separator + colorR + separator + colorG + separator + colorB + separator + terminator;
        bluetoothService.writeData(command);
    }

    public void setAutoMode(int mode) {
        String command = "H" + separator + mode + separator + terminator;
        bluetoothService.writeData(command);
    }
}
