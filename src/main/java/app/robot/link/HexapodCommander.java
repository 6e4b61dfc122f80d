/*
 * Turns robot actions into short byte commands and sends each one through a RobotLink, which
 * frames it and waits for a reply. Signed arguments are shifted by 64 before the byte cast. Values
 * from -64 to 63 therefore become 0 to 127 and never reach the negative bytes the link uses as
 * frame markers. The pose fields cache the last pose requested, so callers can change some axes
 * and pass the cached values back for the rest.
 */
package app.robot.link;

public class HexapodCommander {

    /**
     * Updated before the command is sent, so they hold the requested pose even when sendCommand
     * fails.
     */
    public int poseX =   0;
    public int poseY =   0;
    public int poseZ =   0;

    public int poseRoll = 0;
    public int posePitch = 0;
    public int poseYaw = 0;

    public RobotLink link = new RobotLink();


    /**************************************************************************
     * Commands (for all Hexapods only)
     **************************************************************************/

    // basic commands
    public void reset() {
        byte[] cmd = {92};
        link.sendCommand(cmd);
    }

    public void moveBy(int dx, int dy, int dt) {
        // Example: dx = -30, dy = 10, dt = 0 gives bytes 'm', 34, 74, 64.
        byte[] cmd = {'m', (byte)(dx + 64), (byte)(dy + 64), (byte)(dt + 64)};
        link.sendCommand(cmd);
    }

    public void setPoseZ(int z) {
        poseZ = z;
        byte[] cmd = {'p', (byte)(z + 64)};
        link.sendCommand(cmd);
    }

    // mode commands
    public void setMode(int mode, boolean on) {
        // The mode and the on flag are sent raw, without the 64 offset.
        byte[] cmd = {20, (byte) mode, (byte)(on ? 1 : 0)};
        link.sendCommand(cmd);
    }

    public void standUp() {
        byte[] cmd = {80};
        link.sendCommand(cmd);
    }

    public void sitDown() {
        byte[] cmd = {82};
        link.sendCommand(cmd);
    }

    public void walk() {
        byte[] cmd = {96};
        link.sendCommand(cmd);
    }

    public void hold() {
        byte[] cmd = {88};
        link.sendCommand(cmd);
    }

    public void stop() {
        byte[] cmd = {90};
        link.sendCommand(cmd);
    }

    // pose commands
    public void setPose(int x, int y, int z, int roll, int pitch, int yaw) {
        poseX = x;
        poseY = y;
        poseZ = z;
        poseRoll = roll;
        posePitch = pitch;
        poseYaw = yaw;
        // Seven bytes: the 'v' code, then x, y, z, roll, pitch and yaw, each offset by 64.
        byte[] cmd = { 'v',
                       (byte)(x + 64),     (byte)(y + 64),     (byte)(z + 64),
                       (byte)(roll + 64),  (byte)(pitch + 64), (byte)(yaw + 64)
        };
        link.sendCommand(cmd);
    }

    // status check
    public boolean checkStatus() {
        // Returns the link's result; a reply with code 11 also refreshes the link's
        // batteryVoltage.
        byte[] cmd = {11};
        return link.sendCommand(cmd);
    }

}
