/*
 * Builds text commands of the form NAME#arg#arg…\n for a mecanum-wheel car and passes them to a
 * socket client. Every public setter formats its command and hands it to sendCommand. sendCommand
 * drops the command when there is no connected client. Otherwise it queues the send on one
 * background thread, so sends run off the caller's thread in the order they were issued.
 */
package com.belnelix.suhayl.belnelix.Pi4MWDCar;

import app.util.MathUtils;
import app.util.SocketClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CarController {

    private final String newLine = "\n";
    private final String delimiter = "#";
    private final String ctrPrefix = "CTR";
    private String lineEnd = newLine;
    private String separator = delimiter;
    /**
     * A single worker thread keeps queued sends in the order they were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private SocketClient  robot;

    CarController(SocketClient robotClient) {
        robot = robotClient;
    }

    /**
     * Returns false without queuing when the client is null or not connected. The send itself
     * happens later on the executor, so true only means the command was queued.
     */
    private boolean sendCommand(final String command){
        if (robot == null || !robot.isConnected()) {
            return false;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                robot.send(command);
            }
        });
        return true;
    }

    public void setBuzzer(int state){
        sendCommand("CMD_BUZZER" + delimiter + state + newLine);
    }

    public void setLedColor(int chanel, int color) {
        // Unpacks a packed ARGB int and ignores alpha; for example, 0xFF3366CC gives red 51, green
        // 102 and blue 204.
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color & 0xFF);
        setLed(chanel,red,green,blue);
    }

    public void setLed(int chanel, int red, int green, int blue){
        sendCommand("CMD_LED" + delimiter + chanel + delimiter + red + delimiter + green + delimiter + blue + newLine);
    }

    public void setLedMode(int mode){
        sendCommand("CMD_LED_MOD" + delimiter + mode + newLine);
    }

    public void setMecanumMotor(int value1, int value2, int value3, int value4){
        sendCommand("CMD_M_MOTOR"+separator+value1+separator+value2+separator+value3+separator+value4+lineEnd);
    }

    public void rotateCar(int value1, int value2, int value3, int value4){
        sendCommand("CMD_CAR_ROTATE"+separator+value1+separator+value2+separator+value3+separator+value4+lineEnd);
    }

    public void setServo(int id, int position){
        // Positions outside 0–180 are clamped, so 200 is sent as 180 and -5 as 0.
        position = MathUtils.clamp(position,0,180);
        sendCommand("CMD_SERVO" + delimiter + id + delimiter + position + newLine);
    }
    public void setMode(int value){
        sendCommand("CMD_MODE"+separator+value+separator+lineEnd);
    }

}
