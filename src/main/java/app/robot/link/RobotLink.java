/*
 * Sends commands to the robot as frames that begin with byte -128 and end with byte -127, then
 * polls for a framed reply. sendCommand writes the frame and calls waitForReply. It resends up to
 * maxRetries times, giving three attempts in all. Both methods are synchronized on the same
 * instance, so only one command and its reply wait run at a time. failCount counts failed commands
 * in a row across calls, and the third consecutive failure clears connected.
 */
package app.robot.link;

import network.CarConnection;

public class RobotLink {

    private String host = "";
    private int    port = 65535;

    // connection
    public boolean connected      = false;
    public boolean needsResend = true;
    public boolean awaitingReply = false;

    public float batteryVoltage = 0;
    public boolean logEnabled = false;
    public boolean debugMode = false;

    public String log = "";
    private int failCount = 0;
    private int maxRetries = 2; // Retrial Number

    /**
     * Starts with an empty host; setAddress replaces this object, and connect opens it using the
     * stored host.
     */
    CarConnection link = new CarConnection("", port);


    /**************************************************************************
     * Wait for Command Response
     **************************************************************************/

    private synchronized boolean waitForReply() {

        byte[] reply = null;
        byte[] data  = new byte[16];
        long startTime = System.currentTimeMillis();
        // The reply window in milliseconds, measured from entry; code 21 widens it to 3000.
        long delay = 200;

        do {
            reply = link.receive();
            // validate receiving data
            if (reply != null && reply.length > 0 && reply[0] == -128) {
                // Copies payload bytes after the start marker until the end marker, the end of the
                // reply, or 16 bytes.
                for (int i = 0; i + 1 < reply.length && i < data.length && reply[i+1] != -127; i++)
                    data[i] = reply[i+1];
                switch (data[0]) {
                case 23:
                    return true; // Command has Response
                default: // unknown reply: mark for resend and keep waiting
                    needsResend = true;
                    awaitingReply = false;
                    break;
                case 21:
                    delay = 3000;
                    break;
                case 11:
                    // Voltage is data[1] * 128 + data[2] in hundredths. Example: 3 and 20 give
                    // 404, which is 4.04.
                    batteryVoltage = ((float)(data[1] * 128 + data[2])) / 100;
                    return true;
                }
            }
        }
        while ((System.currentTimeMillis() - startTime) <= delay);

        return false;
    }

    /**************************************************************************
     * Send Data Over Net
     **************************************************************************/

    private void writeFrame(byte[] data) {
        byte[] frame = new byte[data.length + 2];
        frame[0] = -128;
        for (int i = 0; i < data.length; i++)
            frame[i + 1] = data[i];
        frame[data.length + 1] = -127;
        link.send(frame);
    }

    public synchronized boolean sendCommand(byte[] data){
        int tries = 0;
        writeFrame(data);
        // Each resend gets a fresh reply window.
        while (!waitForReply()) {
            if (++tries <= maxRetries) {
                writeFrame(data); // Resend Frame
            } else {
                // Only after more than maxRetries consecutive failed commands is the link marked
                // disconnected.
                if (++failCount > maxRetries)
                    connected = false; // disconnected
                return false;
            }
        }
        // Status polls (code 11) are not logged. new String(data) decodes the command with the
        // platform default charset.
        if (logEnabled && data[0] != 11)
            log += new String(data) + " "; // log sent data
        failCount = 0;
        return true;
    }

    public void connect() {
        connected = link.connect(host);
    }

    public void disconnect() {
        if(link != null)
            link.disconnect();
    }

    public void setAddress(String host, int port){
        this.host = host;
        this.port = port;
        // Replaces the connection object; connect must be called again to open the new one.
        link = new CarConnection(host, port);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
