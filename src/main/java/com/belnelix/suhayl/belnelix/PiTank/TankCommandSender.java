/*
 * Turns tank control requests into newline-ended text commands and hands them to one background
 * thread, which writes them through a SocketClient. Each command is a keyword followed by values,
 * all joined by "#". send drops a command without any error when the client is null or not
 * connected at call time. setLedColor unpacks a packed RGB integer and passes the parts to
 * setLedRgb.
 */
package com.belnelix.suhayl.belnelix.PiTank;

import app.util.SocketClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TankCommandSender {
    private final String prefix = "CTR";
    private String lineEnd = "\n";
    private String separator = "#";
    /**
     * One worker thread means commands go out in the order they were submitted, and the socket
     * write never runs on the caller's thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private SocketClient client;

    /***************************************************************************************
     * Constructors
     **************************************************************************************/
    TankCommandSender(SocketClient socketClient)
    {
        this.client = socketClient;
    }
    /***************************************************************************************
     * Getter and setter methods
     **************************************************************************************/
    private boolean send(final String message){
        if(client == null || !client.isConnected()){
            return false;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                client.send(message);
            }
        });

        // True only means the command was queued; every caller in this class ignores the result.
        return true;
    }

    public void setMotor(int leftSpeed, int rightSpeed){
        String data;
        // Example: setMotor(100, -50) produces "CMD_MOTOR#100#-50\n".
        data = "CMD_MOTOR" + separator + leftSpeed + separator + rightSpeed + lineEnd;
        send(data);
    }

    public void setMode(int mode){
        String data;
        // Mode and action put a separator before the newline, e.g. setMode(2) gives
        // "CMD_MODE#2#\n".
        data = "CMD_MODE" + separator + mode + separator + lineEnd;
        send(data);
    }

    public void setAction(int action){
        String data;
        data = "CMD_ACTION" + separator + action + separator + lineEnd;
        send(data);
    }

/**
 * Set LED color.
 * 0x--RRGGBB
 */
    public void setLedColor(int id,int color) {
        // Example: 0x00FF8000 gives r=255, g=128, b=0; the masks discard any bits above the low
        // 24.
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = (color) & 0xff;
        setLedRgb(id, r, g, b);
    }

    void setLedRgb(int id, int r, int g, int b) {
        String modes = "15";
        // Example: setLedRgb(1, 255, 128, 0) gives "CMD_LED#1#255#128#0#15#\n", always with the
        // fixed "15" field.
        String data = "CMD_LED" + separator + id + separator + r + separator + g
                + separator + b + separator + modes + separator + lineEnd;
        send(data);
    }

    public void setServo( int id, int angle) {
        String data;
        data = "CMD_SERVO" + separator + id + separator + angle + lineEnd;
        send(data);
    }
}
