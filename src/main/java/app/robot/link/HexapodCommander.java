package app.robot.link;

public class HexapodCommander {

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
        byte[] cmd = {};
        link.sendCommand(cmd);
    }

    public void moveBy(int dx, int dy, int dt) {
        byte[] cmd = {};
        link.sendCommand(cmd);
    }

    public void setPoseZ(int z) {
        poseZ = z;
        byte[] cmd = {};
        link.sendCommand(cmd);
    }

    // mode commands
    public void setMode(int mode, boolean on) {
        byte[] cmd = {};
        link.sendCommand(cmd);
    }

    public void standUp() {
        byte[] cmd = {};
        link.sendCommand(cmd);
    }

    public void sitDown() {
        byte[] cmd = {};
        link.sendCommand(cmd);
    }

    public void walk() {
        byte[] cmd = {};
        link.sendCommand(cmd);
    }

    public void hold() {
        byte[] cmd = {};
        link.sendCommand(cmd);
    }

    public void stop() {
        byte[] cmd = {};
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
        byte[] cmd = { 'v',
                       (byte)(x + 64),     (byte)(y + 64),     (byte)(z + 64),
                       (byte)(roll + 64),  (byte)(pitch + 64), (byte)(yaw + 64)
        };
        link.sendCommand(cmd);
    }

    // status check
    public boolean checkStatus() {
        byte[] cmd = {};
        return link.sendCommand(cmd);
    }

}
