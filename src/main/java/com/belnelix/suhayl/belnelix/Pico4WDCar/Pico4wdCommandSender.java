/*
 * Builds single-letter text commands for the car and queues them on one background thread. That
 * thread writes them through the SocketClient given at construction. Each command is a letter
 * followed by values, joined by "#" and ended by a newline. Commands are dropped without any error
 * while the client is null or disconnected. Because the client is fixed per instance, the activity
 * builds a new sender for each connection.
 */
package com.belnelix.suhayl.belnelix.Pico4WDCar;

import app.util.SocketClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Pico4wdCommandSender {
    private final String prefix = "CTR";
    private String lineEnd = "\n";
    private String separator = "#";
    /**
     * One worker thread keeps commands in call order and off the caller's thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private SocketClient client;

    /***************************************************************************************
     * Constructors
     **************************************************************************************/
    Pico4wdCommandSender(SocketClient socketClient)
    {
        this.client = socketClient;
    }
    /***************************************************************************************
     * Getter and setter methods
     **************************************************************************************/
    private boolean send(final String message){
        // Checked at call time; a command that fails the check is discarded, not held for a later
        // connection.
        if(client == null || !client.isConnected()){
            return false;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                client.send(message);
            }
        });

        return true;
    }

    public void setMotor(int leftSpeed, int rightSpeed){
        //M#-4095#-4095
        String data;
        // Example: setMotor(50, 30) sends "M#50#30\n".
        data = "M" + separator + leftSpeed + separator + rightSpeed + lineEnd;
        send(data);
    }
    public void setBuzzer(int delayTime){
        //B#1
        String data;
        // Example: setBuzzer(0) sends "B#0\n".
        data = "B" + separator + delayTime + lineEnd;
        send(data);
    }
    public void setTrackingMode(int mode){
        //C#0#
        //C#1#
        //C#2#
        //C#3#
        String data;
        // The tracking mode ends with a separator, e.g. setTrackingMode(2) sends "C#2#\n".
        data = "C" + separator + mode + separator + lineEnd;
        send(data);
    }
    public void setTone(int tone){
        //T#%d
        String data;
        data = "T" + separator + tone + lineEnd;
        send(data);
    }
/**
 * Set LED color.
 * 0x--RRGGBB
 */
    public void setLedColor(int id,int color) {
        // Example: 0x0000FF00 gives r=0, g=255, b=0; bits above the low 24 are masked away.
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = (color) & 0xff;
        setLedRgb(id, r, g, b);
    }

    void setLedRgb(int id, int r, int g, int b) {
        //L#ID#R#G#B#
        String data = "L" + separator + id + separator + r + separator + g
                + separator + b + separator + lineEnd;
        send(data);
    }
    public void setDisplayMode(int mode){
        //D#1
        String data;
        // Example: setDisplayMode(3) sends "D#3\n", with no trailing separator.
        data = "D" + separator + mode + lineEnd;
        send(data);
    }
}
