package com.belnelix.suhayl.belnelix.PiHexapod;

import connection.CarConnection;
import hexapod.HexapodState;

public class CommandSender {

    private final String newLine = "\n";
    private final String delimiter = "#";
    private CarConnection commander;
    private HexapodState state;
    CommandSender(CarConnection carConnection) {
        commander = carConnection;
        state = new HexapodState();
    }

    public void setAttitude(int rx, int ry, int rz){
        commander.send("CMD_ATTITUDE"+delimiter+rx+delimiter+ry+delimiter+rz+newLine);
    }
    public void setBalance(int value){
        commander.send("CMD_BALANCE"+delimiter+value+newLine);
    }
    public void setBuzzer(int state){
        commander.send("CMD_BUZZER"+delimiter+state+newLine);
    }
    public void setCamera(int rx,int ry){
        commander.send("CMD_CAMERA"+delimiter+rx+delimiter+ry+newLine);
    }
    /**
     * Sends two separate lines, index 0 with rx first and then index 1 with ry. For example,
     * setHead(90,60) sends "CMD_HEAD#0#90\n" and then "CMD_HEAD#1#60\n".
     */
    public void setHead(int rx,int ry){
        commander.send("CMD_HEAD"+delimiter+0+delimiter+rx+newLine);
        commander.send("CMD_HEAD"+delimiter+1+delimiter+ry+newLine);
    }
    /**
     * Unlike the car commands, this command has no channel field.
     */
    public void setLed(int red,int green,int blue){
        commander.send("CMD_LED"+delimiter+red+delimiter+green+delimiter+blue+newLine);
    }
    public void setLedMode(int state){
        commander.send("CMD_LED_MOD"+delimiter+state+newLine);
    }
    /**
     * On the wire, angle comes before speed, which is the reverse of the parameter order. For
     * example, move(1,0,35,8,10) sends "CMD_MOVE#1#0#35#10#8\n".
     */
    public void move(int cmd,int x,int y,int speed,int angle){
        commander.send("CMD_MOVE"+delimiter+cmd+delimiter+x+delimiter+y+delimiter+angle+delimiter+speed+newLine);
    }
    public void setPosition(int id,int axisX,int axisY){
        commander.send("CMD_POSITION"+delimiter+id+delimiter+axisX+delimiter+axisY+newLine);
    }
    public void relax(){
        commander.send("CMD_RELAX"+newLine);
    }
    public void setServoPower(int state){
        commander.send("CMD_SERVOPOWER"+delimiter+state+newLine);
    }
    public void requestSonic(){
        commander.send("CMD_SONIC"+newLine);
    }
    public void powerOn(){
        commander.send("CMD_POWER"+newLine);
    }

}
