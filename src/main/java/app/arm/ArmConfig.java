package app.arm;

import app.util.MathUtils;
import command.CommandDispatcher;

/**
 * The arm's settings (sizes in mm), where it is, and its command counts, in one store. Changes
 * to the position and the counts are told to the CommandDispatcher's listeners.
 */
public class ArmConfig {
    private static float groundHeight = 90f;
    private static float clampHeight = 30f;
    private static float clampLength = 40f;
    private static float penHeight = 20f;
    private static float x = 0f;
    private static float y = 200f;
    private static float z = 70f;
    private static int serverCmdCount = 0;
    private static int sentCmdCount = 0;
    private static int cmdNumbersInQueue = 0;

    public static float getGroundHeight() { return groundHeight; }
    public static void setGroundHeight(float value) { groundHeight = value; }
    public static float getClampHeight() { return clampHeight; }
    public static void setClampHeight(float value) { clampHeight = value; }
    public static float getClampLength() { return clampLength; }
    public static void setClampLength(float value) { clampLength = value; }
    public static float getPenHeight() { return penHeight; }
    public static void setPenHeight(float value) { penHeight = value; }

    public static float getX() { return x; }
    public static float getY() { return y; }
    public static float getZ() { return z; }

    public static void setX(float value) {
        float old = x;
        x = value;
        CommandDispatcher.notifyListeners("x", old, value);
    }

    public static void setY(float value) {
        float old = y;
        y = value;
        CommandDispatcher.notifyListeners("y", old, value);
    }

    public static void setZ(float value) {
        float old = z;
        z = value;
        CommandDispatcher.notifyListeners("z", old, value);
    }

    public static void setXYZ(float newX, float newY, float newZ) {
        setX(newX);
        setY(newY);
        setZ(newZ);
    }

    public static int getServerCmdCount() { return serverCmdCount; }

    public static void setServerCmdCount(int value) {
        int old = serverCmdCount;
        serverCmdCount = value;
        CommandDispatcher.notifyListeners("serverCmdCount", old, value);
    }

    public static int getSentCmdCount() { return sentCmdCount; }
    public static void setSentCmdCount(int value) { sentCmdCount = value; }

    public static int getCmdNumbersInQueue() { return cmdNumbersInQueue; }

    public static void setCmdNumbersInQueue(int value) {
        int old = cmdNumbersInQueue;
        cmdNumbersInQueue = value;
        CommandDispatcher.notifyListeners("cmdNumbersInQueue", old, value);
    }

    /** The height the arm rests at, clear above the paper. */
    public static float getDefaultZ() { return penHeight + 50f; }

    /** The Z with the pen lifted off the paper. */
    public static float getPenUpZ() { return penHeight + 10f; }

    /** The Z with the pen on the paper. */
    public static float getPenDownZ() { return penHeight; }

    /** Keeps a coordinate within the arm's reach. */
    public static float clamp(float value) { return MathUtils.clamp(value, -300f, 300f); }
}
