package client;

/**
 * The Pi 3-wheel car's command words. Each starts with "CMD_", and a word that takes a value
 * ends with '#', so a command made of several parts (speed and steering, or pan and tilt) reads
 * unambiguously on the wire. The car takes them on port 5000, as the other Pi cars do.
 */
public class CarCommands {
    public String servoUp = "CMD_SERVO_UP#";
    public String servoDown = "CMD_SERVO_DOWN#";
    public String servoLeftRight = "CMD_SERVO_LEFT_RIGHT#";
    public String ledRed = "CMD_LED_RED";
    public String ledGreen = "CMD_LED_GREEN";
    public String ledBlue = "CMD_LED_BLUE";
    public String buzzer = "CMD_BUZZER#";
    public String forward = "CMD_FORWARD#";
    public String backward = "CMD_BACKWARD#";
    public String stop = "CMD_STOP";
    public String turnLeft = "CMD_TURN_LEFT#";
    public String turnRight = "CMD_TURN_RIGHT#";
    public String straight = "CMD_STRAIGHT#";
}
