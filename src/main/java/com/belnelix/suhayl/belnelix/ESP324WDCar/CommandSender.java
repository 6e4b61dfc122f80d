/*
 * Turns car control requests into newline-terminated text commands and hands each one to the
 * CarConnection given at construction. Each message is a command name followed by its integer
 * arguments, all joined by '#'.
 */
package com.belnelix.suhayl.belnelix.ESP324WDCar;

import command.CommandBuffer;
import network.CarConnection;

public class CommandSender {

    /**
     * These separator and terminator values are the same characters the other methods write as
     * literals.
     */
    private final String terminator = "\n";
    private final String separator = "#";
    private CarConnection sender;
    private CommandBuffer buffer;

    CommandSender(CarConnection conn) {
        sender = conn;
        buffer = new CommandBuffer();
    }

    public void sendBuzzer(int buzzMode, int buzzTime) {
        // The integers are written in decimal with no range check, so sendBuzzer(1, 500) sends
        // "CMD_BUZZER#1#500\n".
        String toSend = "CMD_BUZZER#" + buzzMode + "#" + buzzTime + "\n";
        sender.sendCommand(toSend);
    }

    public void sendCamera(int angleHorizontal, int angleVertical) {
        String toSend = "CMD_CAMERA#" + angleHorizontal + "#" + angleVertical + "\n";
        sender.sendCommand(toSend);
    }

    public void sendLed(int led1, int led2, int led3, int led4) {
        String toSend = "CMD_LED#" + led1 + "#" + led2 + "#" + led3 + "#" + led4 + "\n";
        sender.sendCommand(toSend);
    }

    public void sendLedMode(int mode) {
        String toSend = "CMD_LED_MOD#" + mode + "\n";
        sender.sendCommand(toSend);
    }

    public void sendMatrixMode(int mode) {
        String toSend = "CMD_MATRIX_MOD#" + mode + "\n";
        sender.sendCommand(toSend);
    }

    public void sendMotor(int wheel1, int wheel2, int wheel3, int wheel4) {
        // The four wheel values go out in the order given, for example
        // "CMD_MOTOR#1000#1000#-1000#-1000\n".
        String toSend = "CMD_MOTOR#" + wheel1 + "#" + wheel2 + "#" + wheel3 + "#" + wheel4 + "\n";
        sender.sendCommand(toSend);
    }

    public void sendCarMode(int carMode) {
        String toSend = "CMD_CAR_MODE#" + carMode + "\n";
        sender.sendCommand(toSend);
    }

    public void sendVideo(int videoMode) {
        String toSend = "CMD_VIDEO#" + videoMode + "\n";
        sender.sendCommand(toSend);
    }

    public void sendPower() {
        // The power command carries no arguments but still ends with a separator before the
        // newline: "CMD_POWER#\n".
        sender.sendCommand("CMD_POWER" + separator + terminator );
    }


}
