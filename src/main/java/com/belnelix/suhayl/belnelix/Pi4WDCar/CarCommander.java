/*
 * Sends text commands of the form NAME#arg…\n for a four-wheel car through a CarConnection. Each
 * method formats one command and calls send directly on the caller's thread, with no connection
 * check or queuing. requestPower sends the bare CMD_POWER line with no arguments.
 */
package com.belnelix.suhayl.belnelix.Pi4WDCar;

import app.util.MathUtils;
import network.CarConnection;
import car.CarState;

public class CarCommander {

    private final String newLine = "\n";
    private final String delimiter = "#";
    private CarConnection commander;
    private CarState state;
    CarCommander(CarConnection carConnection) {
        commander = carConnection;
        state = new CarState();
    }

    public void setBuzzer(int state){
        commander.send("CMD_BUZZER"+delimiter+state+newLine);
    }
    public void setMode(int state){
        commander.send("CMD_MODE"+delimiter+state+newLine);
    }
    public void setLed(int id,int red,int green,int blue){
        commander.send("CMD_LED"+delimiter+id+delimiter+red+delimiter+green+delimiter+blue+newLine);
    }
    public void setLedMode(int mode){
        commander.send("CMD_LED_MOD"+delimiter+mode+newLine);
    }
    public void setMotor(int value0, int value1, int value2, int value3){
        commander.send("CMD_MOTOR"+delimiter+value0+delimiter+value1+delimiter+value2+delimiter+value3+newLine);
    }
    public void setServo(int id,int position){
        // Servo positions are clamped to 0–180 before sending, so 250 becomes 180.
        position = MathUtils.clamp(position,0,180);
        commander.send("CMD_SERVO"+delimiter+id+delimiter+position+newLine);
    }
    public void requestPower(){
        commander.send("CMD_POWER"+newLine);
    }

}
