/*
 * Turns robot commands into text messages and writes each one through the BluetoothLeService given
 * to the constructor. Each message is a command letter followed by '#'-separated fields and ends
 * with a newline.
 */
package app.control;

import com.belnelix.suhayl.belnelix.Bluetooth.BluetoothLeService;

public class RobotCommander {

    private BluetoothLeService service;

    private String terminator = "\n";
    private String separator = "#";

    public RobotCommander(BluetoothLeService bleService) {
        service = bleService;
    }

    /**
     * Writes "I#\n", a message with no fields.
     */
    public void sendInquiry(){
        service.writeData("" +
                "I" + separator + //Command
                terminator);
    }

    /**
     * Direction 1 with speed 2 writes "A#1#2#\n".
     */
    void sendPageDirection(int direction, int speed){
        service.writeData("" +
                "A" + separator + //Command
                direction + separator + //Direction
                speed + separator + //Speed
                terminator);
    }

    void sendBuzzer(int duration){
        service.writeData("" +
                "D" + separator + //Command
                duration + separator + //Duration
                terminator);
    }

    /**
     * Unlike the other messages, it has no '#' before the newline, so mode 3 writes "B#3\n".
     */
    public void sendFace(int mode){
        service.writeData("" +
                "B" + separator + //Command
                mode + //Mode
                terminator);
    }

    /**
     * Takes the red, green and blue bytes of a packed colour and drops the top byte: 0xFF336699
     * gives 51, 102 and 153, sent as "C#mode#51#102#153#\n".
     */
    public void sendLedColor(int mode, int color){
        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = color  & 0xff;

        sendLedRgb(mode, red, green, blue);
    }

    void sendLedRgb(int mode, int red, int green, int blue){
        service.writeData("" +
                "C" + separator + //Command
                mode + separator + //Mode
                red + separator + //Red
                green + separator + //Green
                blue + separator + //Blue
                terminator);
    }

    public void sendSonicSwitch(int mode){
        service.writeData("" +
                "H" + separator + //Command
                mode + separator + //Mode
                terminator);
    }
}
