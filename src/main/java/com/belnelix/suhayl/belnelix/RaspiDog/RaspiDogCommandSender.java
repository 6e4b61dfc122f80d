/*
 * Formats commands for the dog as names such as CMD_HEIGHT, followed by "#"-separated integers and
 * a newline, and passes each one straight to the CarConnection's sendCommand from the calling
 * code. Commands without arguments are only the name and the newline.
 */
package com.belnelix.suhayl.belnelix.RaspiDog;

import network.CarConnection;
import support.DogSupport;

public class RaspiDogCommandSender {
    private DogSupport support;
    private CarConnection connection;
    private final String terminator = "\n";
    private final String separator = "#";

    RaspiDogCommandSender(CarConnection connection) {
        this.connection = connection;
        this.support = new DogSupport();
    }

    public void sendAttitude(int x, int y, int z){
        // The attitude and custom commands end with a separator before the newline; for example
        // x=1, y=2, z=3 gives CMD_ATTITUDE#1#2#3#\n.
        connection.sendCommand("CMD_ATTITUDE" + separator + x + separator + y + separator + z + separator + terminator);
    }

    public void sendBalance(int state){
        connection.sendCommand("CMD_BALANCE" + separator + state + terminator);
    }

    public void sendBuzzer(int state){
        connection.sendCommand("CMD_BUZZER" + separator + state + terminator);
    }

    public void sendWorkingTime(){
        connection.sendCommand("CMD_WORKING_TIME" + terminator);
    }

    public void sendHead(int angle){
        connection.sendCommand("CMD_HEAD" + separator + angle + terminator);
    }

    public void sendHeight(int height){
        connection.sendCommand("CMD_HEIGHT" + separator + height + terminator);
    }

    public void sendHorizon(int offset){
        connection.sendCommand("CMD_HORIZON" + separator + offset + terminator);
    }

    public void sendLed(int i, int r, int g, int b){
        // i picks the LED, and r, g and b are sent as given, with no range check and no packing.
        connection.sendCommand("CMD_LED" + separator + i + separator + r + separator + g + separator + b + terminator);
    }

    public void sendLedMode(int mode){
        connection.sendCommand("CMD_LED_MOD" + separator + mode + terminator);
    }

    /**
     * cmd is used unchanged as the command name, so the caller must pass the full name, such as
     * CMD_HEAD.
     */
    public void sendCustom(String cmd, int value){
        connection.sendCommand(cmd + separator + value + separator + terminator);
    }

    public void sendRelax(){
        connection.sendCommand("CMD_RELAX" + terminator);
    }

    public void sendSonic(){
        connection.sendCommand("CMD_SONIC" + terminator);
    }

    public void sendPower(){
        connection.sendCommand("CMD_POWER" + terminator);
    }


}
