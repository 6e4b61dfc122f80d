/*
 * Turns hexapod actions into text lines of the form NAME#field#...\n and hands each to a
 * CarConnection, which writes them in order on its own worker thread. Every method sends at once
 * and returns nothing, and no reply is read here.
 */
package com.belnelix.suhayl.belnelix.PiHexapod;

import network.CarConnection;
import hexapod.HexapodState;

public class HexapodCommander {

    private final String newLine = "\n";
    private final String delimiter = "#";
    private CarConnection commander;
    private HexapodState state;
    /**
     * Package-private, so only classes in this package can create a commander.
     */
    HexapodCommander(CarConnection carConnection) {
        commander = carConnection;
        state = new HexapodState();
    }

    public void attitude(int rx, int ry, int rz){
        // Negative values print with a minus sign. For example, attitude(5,-3,0) sends
        // "CMD_ATTITUDE#5#-3#0\n".
        commander.send("CMD_ATTITUDE"+delimiter+rx+delimiter+ry+delimiter+rz+newLine);
    }
    public void balance(int value){
        commander.send("CMD_BALANCE"+delimiter+value+newLine);
    }
    public void buzzer(int state){
        commander.send("CMD_BUZZER"+delimiter+state+newLine);
    }
    public void camera(int rx,int ry){
        // For example, camera(90,45) sends "CMD_CAMERA#90#45\n".
        commander.send("CMD_CAMERA"+delimiter+rx+delimiter+ry+newLine);
    }
    /**
     * Sends two separate lines, index 0 with rx first and then index 1 with ry. For example,
     * head(90,60) sends "CMD_HEAD#0#90\n" and then "CMD_HEAD#1#60\n".
     */
    public void head(int rx,int ry){
        commander.send("CMD_HEAD"+delimiter+0+delimiter+rx+newLine);
        commander.send("CMD_HEAD"+delimiter+1+delimiter+ry+newLine);
    }
    /**
     * Unlike the car commands, this command has no channel field.
     */
    public void ledColor(int red,int green,int blue){
        commander.send("CMD_LED"+delimiter+red+delimiter+green+delimiter+blue+newLine);
    }
    public void ledMode(int state){
        commander.send("CMD_LED_MOD"+delimiter+state+newLine);
    }
    /**
     * The fields go out in parameter order. For example, move(1,0,35,8,10) sends
     * "CMD_MOVE#1#0#35#8#10\n".
     */
    public void move(int cmd,int x,int y,int angle,int speed){
        commander.send("CMD_MOVE"+delimiter+cmd+delimiter+x+delimiter+y+delimiter+angle+delimiter+speed+newLine);
    }
    public void position(int id,int axisX,int axisY){
        commander.send("CMD_POSITION"+delimiter+id+delimiter+axisX+delimiter+axisY+newLine);
    }
    public void relax(){
        // A command without values has no delimiter: just "CMD_RELAX\n". The same holds for sonic
        // and power.
        commander.send("CMD_RELAX"+newLine);
    }
    public void servoPower(int state){
        commander.send("CMD_SERVOPOWER"+delimiter+state+newLine);
    }
    public void sonic(){
        commander.send("CMD_SONIC"+newLine);
    }
    public void power(){
        commander.send("CMD_POWER"+newLine);
    }

}
