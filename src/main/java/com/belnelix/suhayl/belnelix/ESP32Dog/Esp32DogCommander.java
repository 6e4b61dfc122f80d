/*
 * Turns dog commands into text lines and sends them over Bluetooth LE or a socket, depending on
 * mode. Each sender writes a command letter, then each field followed by the separator, then the
 * terminator, and hands the line to sendData for delivery. Before any send, call setMode and the
 * matching setBleService or setDataListener; mode starts at 0.
 */
package com.belnelix.suhayl.belnelix.ESP32Dog;

import android.util.Log;

import app.util.SocketClient;

import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends commands to the hardware (Bluetooth LE or socket).
 */
public class Esp32DogCommander {
    private final String logTag = "CTR";           // tag for logging
    /**
     * Single worker thread, so socket sends run one at a time in the order they were submitted.
     */
    private ExecutorService executor;       // for running send tasks
    private BluetoothLeService bleService;
    private SocketClient dataListener;
    private String terminator = "\n";       // command terminator
    private String separator = "#";         // parameter separator
    /**
     * Any value other than 0 or 1 makes every send return false without writing.
     */
    int mode = 0;                           // 0: bluetooth, 1: socket

    Esp32DogCommander() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Mode 0 tries the write up to five times on the calling thread and sleeps 0, 10, 20, 30 then
     * 40 ms after each failure, so it can block about 100 ms; an interrupt is printed and the
     * retries go on. It returns the last result.
     */
    private boolean sendData(final String data) {
        Log.d(logTag, "sendData: " + data);
        switch (mode) {
            case 0:
                boolean result = false;
                for (int i = 0; i < 5; i++) {
                    if ((result = bleService.writeData(data)))
                        break;
                    try {
                        Thread.sleep(i * 10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            case 1:
                if (dataListener != null) {
                    // The send runs later on the executor, so true below means only that the task
                    // was queued.
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            dataListener.send(data);
                        }
                    });
                } else
                    return false;
                return true;
            default:
                return false;
        }
    }

    void sendStop() {
        sendData("A" + separator + terminator);
    }

    void sendDirection(int code) {
        // Example: code 3 gives "D#3#\n".
        sendData("D" + separator + code + separator + terminator); // direction command
    }

    void sendWheelSpeeds(int dr, int dl, int pr, int pl) {
        sendData("F" + separator + dr + separator + dl + separator + pr + separator + pl + separator + terminator);
    }

    void sendColor(int beatIndex, int r, int g, int b) {
        sendData("C" + separator + beatIndex + separator + r + separator + g + separator + b + separator + terminator);
    }

    void sendEffect(int numIntensityIndex, int delayTime, int maxBrightnessRatio) {

        sendData("E" + separator + numIntensityIndex + separator + delayTime + separator + maxBrightnessRatio + separator + terminator);
    }

    public void sendJoystick(int x, int y, int ax, int ay, int az) {
        sendData("J" + separator + x + separator + y + separator + ax + separator + ay + separator + az + separator + terminator);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBleService(BluetoothLeService service) {
        bleService = service;
    }

    public void setDataListener(SocketClient socketClient) {
        dataListener = socketClient;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Because >> binds tighter than &, 0xFF336699 sends 51, 102 and 153, and the top byte is
     * dropped.
     */
    public void setColor(int colorIndex, int color) {
        sendColor(colorIndex, color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF);
    }

    /**
     * curIdleAngles needs at least three entries, which fill the ax, ay and az slots.
     */
    public void sendServoAngles(int yaw, int pitch, int[] curIdleAngles) {
        sendJoystick(yaw, pitch, curIdleAngles[0], curIdleAngles[1], curIdleAngles[2]);
    }

    /**
     * Adds only the terminator, so msg must already hold its own letter and separators.
     */
    public void sendRaw(String msg) {
        sendData(msg + terminator);
    }

    public void sendActionId(int id) {
        sendData("N" + separator + id + separator + terminator);
    }

    public void sendTextPair(String msg, String action) {
        sendData("N" + separator + "1"+ separator + msg + separator + action + separator + terminator);
    }

    /**
     * msg takes the place of the command letter, e.g. ("S", 5) sends "S#5#\n".
     */
    public void sendNamedValue(String msg, int v) {
        sendData(msg + separator + v + separator + terminator);
    }

    public void sendActionCode(int code) {
        sendData("N" + separator + code + separator + terminator);
    }

    public void sendAction(int code) {
        sendData("N" + separator + code + separator + terminator);
    }
}
