package com.belnelix.suhayl.belnelix.PicoBipedalRobot;

import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;

/**
 * Each command is a letter, then fields joined by "#", ended by "\n", and goes out in a single
 * writeData call.
 */
public class BipedalRobotCommander {

    private BluetoothLeService bluetoothService;

    private String terminator = "\n";
    private String separator = "#";

    BipedalRobotCommander(BluetoothLeService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    public void startCalibration() {
        String command = "F" + terminator;
        bluetoothService.writeData(command);
    }

    void setArmAngles(int leftAngle, int rightAngle) {
        // Example: setArmAngles(30, 60) sends "A#30#60#\n"; A, D, C and H end with "#" before the
        // newline, while G, B and M do not.
        String command = "A" + separator + leftAngle + separator + rightAngle + separator + terminator;
        bluetoothService.writeData(command);
    }

    void setFace(int angle) {
        String command = "D" + separator + angle + separator + terminator;
        bluetoothService.writeData(command);
    }

    public void setLegPositions(int P1, int P2, int P3, int P4, int P5) {
        String command = "G" + separator + P1 + separator + P2 + separator + P3 + separator + P4 + separator + P5 + terminator;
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

    public void setLedColor(int i, int color) {
        // Color is read as 0xRRGGBB and the top byte is dropped; 0xFFFF8000 gives red 255, green
        // 128, blue 0.
        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = color & 0xff;

        sendRgb(i, red, green, blue);
    }

    void sendRgb(int index, int colorR, int colorG, int colorB) {
        String command = "C" + separator + index + separator + colorR + separator + colorG + separator + colorB + separator + terminator;
        bluetoothService.writeData(command);
    }

    public void setHeight(int height) {
        String command = "H" + separator + height + separator + terminator;
        bluetoothService.writeData(command);
    }
}
