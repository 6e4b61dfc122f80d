/*
 * Builds short text commands for the car, each a one-letter code and integer fields joined by "#"
 * and ended by a newline, and hands them to a background thread that writes them to the socket. A
 * command is sent only while the connection exists and reports connected; otherwise it is dropped,
 * with no queue or retry.
 */
package com.belnelix.suhayl.belnelix.PicoMecanumCar;

import app.util.SocketClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PicoCarCommandSender {
    private SocketClient connection;
    private final String prefix = "CTR";
    private String terminator = "\n";
    private String separator = "#";
    /**
     * With one worker thread, queued commands go out one at a time in the order they were
     * submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    PicoCarCommandSender(SocketClient connection) {
        this.connection = connection;
    }

    /**
     * Returns false without queueing when the connection is null or not connected; this check runs
     * at submit time, not when the task later runs.
     */
    private boolean send(final String command) {
        if (connection != null && connection.isConnected()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    connection.send(command);
                }
            });
            return true;
        }
        return false;
    }

    public void sendWheelSpeeds(int leftAngle, int leftPower, int rightAngle, int rightPower) {
        send("N" + separator + leftAngle + separator + leftPower + separator + rightAngle + separator + rightPower + terminator);
    }

    public void sendWheelTargets(int leftAngle, int leftPower, int rightAngle, int rightPower) {
        send("O" + separator + leftAngle + separator + leftPower + separator + rightAngle + separator + rightPower + terminator);
    }

    public void sendBuzzer(int value) {
        send("B" + separator + value + terminator);
    }

    public void sendTrackingMode(int mode) {
        send("C" + separator + mode + separator + terminator);
    }

    public void sendFace(int face) {
        send("T" + separator + face + terminator);
    }

    public void sendRgbColor(int ledNumber, int rgbColor) {
        // Splits a packed 0xRRGGBB value into bytes: 0x12AB34 gives red 18, green 171, blue 52,
        // and bits above the low 24 are masked off.
        int red = ((rgbColor >> 16) & 0xFF);
        int green = ((rgbColor >> 8) & 0xFF);
        int blue = (rgbColor & 0xFF);
        sendLed(ledNumber, red, green, blue);
    }

    void sendLed(int ledNumber, int red, int green, int blue) {
        send("L" + separator + ledNumber + separator + red + separator + green + separator + blue + separator + terminator);
    }

    public void sendLedMode(int mode) {
        send("D" + separator + mode + terminator);
    }
}
