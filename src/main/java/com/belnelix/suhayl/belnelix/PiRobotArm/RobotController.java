/*
 * Builds each arm action as a text command, a code followed by space-separated letter-prefixed
 * fields and ending in "\r\n", and sends it through a SocketClient. dispatchCommand records each
 * command as the last one, which listeners receive under "cmd". Commands starting with G, S9, S10
 * or S11 go into a first-in-first-out queue that one worker thread drains within a limit kept in
 * ArmConfig; all other commands are sent at once. Socket writes run on a single-thread executor,
 * so they leave in the order they were submitted. notifyWorker wakes the worker after the server's
 * count changes.
 */
package com.belnelix.suhayl.belnelix.PiRobotArm;

import app.arm.ArmConfig;
import command.CommandDispatcher;
import app.util.SocketClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RobotController extends CommandDispatcher {
    private final String commandTag = "CTR";
    private String lineEnd = "\r\n";
    private String separator = " ";
    private SocketClient socketClient;
    /**
     * One thread per controller, so writes never overlap and keep their order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private String lastCommand = "";
    /**
     * Guarded by lock: any dispatching thread adds to it and the worker removes from the front.
     */
    private List<String> pendingCommands = new ArrayList<>();
    Object lock = new Object();
    private Thread workerThread;
    private int selectedPoint = 0;

    RobotController(SocketClient client) {
        socketClient = client;
    }

    /**
     * Returns false without sending when there is no client or it is not connected. True means
     * only that the write was handed to the executor.
     */
    private boolean sendRaw(String command) {
        if (socketClient == null || !socketClient.isConnected()) return false;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                socketClient.send(command);
            }
        });

        return true;
    }

    /**
     * Always returns true, even when sendRaw declined to send.
     */
    public boolean dispatchCommand(String command) {
        setLastCommand(command);

        boolean shouldQueue = false;

        // Each test adds one prefix. For example "G0 X1.0 …" and "S11 C2" are queued, while "S12
        // K1" and "S1 M0 …" are sent directly.
        if (shouldQueue || command.startsWith("G")) shouldQueue = true;
        if (shouldQueue || command.startsWith("S9")) shouldQueue = true;
        if (shouldQueue || command.startsWith("S10")) shouldQueue = true;
        if (shouldQueue || command.startsWith("S11")) shouldQueue = true;

        if (shouldQueue) {
            synchronized (lock) {
                pendingCommands.add(command);
            }

            // There is one worker at a time per controller. Later commands wake it, or start a new
            // one if it has ended (as it does when the socket was not yet connected).
            if (workerThread == null || !workerThread.isAlive()) {
                workerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A worker started while disconnected ends here and leaves its command in
                        // pendingCommands. notifyWorker does not restart it; only a later queued
                        // dispatch does.
                        if (socketClient == null || !socketClient.isConnected()) {
                            return;
                        }

                        // Queued commands are sent only while fewer than 50 are outstanding on the server
                        while (socketClient.isConnected()) {
                            synchronized (lock) {
                                // The worker waits while the queue is empty or the server count
                                // plus the sent count reaches 50. For example, if the server
                                // reports 45 and the sent count is 0, it sends five commands (sent
                                // count 0 to 4) and then waits at 5.
                                if (pendingCommands.size() <= 0 || ArmConfig.getServerCmdCount() >= 50 - ArmConfig.getSentCmdCount()) {
                                    try {
                                        // wait releases the lock so other threads can add
                                        // commands; notifyAll in notifyWorker wakes it, and the
                                        // loop then checks again.
                                        lock.wait();
                                    } catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }
                                } else {
                                    // The sent count goes up before the send, and the queue size
                                    // is published after the head is removed.
                                    ArmConfig.setSentCmdCount(ArmConfig.getSentCmdCount() + 1);
                                    String command = pendingCommands.get(0);
                                    pendingCommands.remove(0);
                                    sendRaw(command);
                                    ArmConfig.setCmdNumbersInQueue(pendingCommands.size());
                                }
                            }
                        }
                    }
                });
                workerThread.start();
            } else {
                notifyWorker();
            }
        } else {
            sendRaw(command);
        }
        return true;
    }

    /**
     * Does nothing until a worker has been created; after that it wakes any thread waiting on lock
     * so it can re-check the queue and the limit.
     */
    public void notifyWorker() {
        if (workerThread != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Takes the low three bytes of the color as red, green and blue and drops alpha. For example
     * 0xFF3366CC with index 2 gives "S1 M2 R51 G102 B204".
     */
    public void setColor(int index, int color) {
        setColorRgb(index, (color >> 16) & 0xFF, (color >> 8) & 0xFF, (color) & 0xFF);
    }

    public void setColorRgb(int index, int r, int g, int b) {
        dispatchCommand("S1" + separator + "M" + index + separator + "R" + r + separator + "G" + g + separator + "B" + b + lineEnd);
    }

    public void sendPosition(float x, float y, float z) {
        dispatchCommand("S5" + separator + "X" + x + separator + "Y" + y + separator + "Z" + z + lineEnd);
    }


    /**
     * Floats are written with Java's default formatting, so moveTo(10, 200, 5) sends "G0 X10.0
     * Y200.0 Z5.0".
     */
    public void moveTo(float x, float y, float z) {
        dispatchCommand("G0" + separator + "X" + x + separator + "Y" + y + separator + "Z" + z + lineEnd);
        ArmConfig.setCmdNumbersInQueue(pendingCommands.size());
    }

    /**
     * ArmConfig's position is set before dispatching, so the xyz display shows the target straight
     * away.
     */
    public void moveToHeight(float z) {
        ArmConfig.setXYZ(0.0F, 200.0F, z);
        dispatchCommand("G0" + separator + "X0.0 Y200.0 Z" + z + lineEnd);
        ArmConfig.setCmdNumbersInQueue(pendingCommands.size());
    }

    /**
     * Builds the same string as moveTo but neither sends it nor updates the queue count.
     */
    public String formatCommand(float x, float y, float z) {
        return "G0" + separator + "X" + x + separator + "Y" + y + separator + "Z" + z + lineEnd;
    }

    public void setIndicator(int value) {
        dispatchCommand("S9" + separator + "I0" + separator + "A" + value + lineEnd);
    }

    public void enableMotors() {
        dispatchCommand("S8" + separator + "E1" + lineEnd);
    }

    public void disableMotors() {
        dispatchCommand("S8" + separator + "E0" + lineEnd);
    }

    public void sendDelay(int ms) {
        dispatchCommand("S2" + separator + "D" + ms + lineEnd);
    }

    public void setGroundHeight(float offset) {
        dispatchCommand("S3" + separator + "O" + offset + lineEnd);
    }

    public void setClampLength(float length) {
        dispatchCommand("S4" + separator + "L" + length + lineEnd);
    }

    /**
     * Runs on a new thread so the caller does not wait while commands are queued. Each line gets
     * "\r\n" back and goes through the same routing as single commands. String.split drops
     * trailing empty pieces, so a script that ends with "\r\n" adds no empty command.
     */
    public void sendScript(final String script) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] commands = script.split(lineEnd);
                for (String command : commands) {
                    dispatchCommand(command + lineEnd);
                }
                ArmConfig.setCmdNumbersInQueue(pendingCommands.size());
            }
        }).start();
    }

    public void enableFeed() {
        dispatchCommand("S10" + separator + "F1" + lineEnd);
    }

    public void disableFeed() {
        dispatchCommand("S10" + separator + "F0" + lineEnd);
    }

    /**
     * Listeners hear of the change on whichever thread dispatched the command.
     */
    public void setLastCommand(String command) {
        String oldCommand = lastCommand;
        lastCommand = command;
        notifyListeners("cmd", oldCommand, command);
    }

    public String getLastCommand() {
        return lastCommand;
    }

    /**
     * Uses the point set by selectPoint, which is 0 until selectPoint is called.
     */
    public void calibrateSensor() {
        setCalibration(selectedPoint);
    }

    /** Learns which of the arm's points the next calibration and moves are for. */
    public void selectPoint(int point) {
        selectedPoint = point;
    }

    public void setCalibration(int eeprom) {
        dispatchCommand("S11" + separator + "C" + eeprom + lineEnd);
    }

    public void savePoint(int eeprom, float x, float y, float z) {
        dispatchCommand("S11" + separator + "H" + eeprom + separator + "X" + x + separator + "Y" + y + separator + "Z" + z + lineEnd);
    }

    public void movePoint(int eeprom, float x, float y, float z) {
        dispatchCommand("S11" + separator + "J" + eeprom + separator + "X" + x + separator + "Y" + y + separator + "Z" + z + lineEnd);

    }

    /** Moves the pen to height z where it is. */
    public void sendCommand(float z) {
        dispatchCommand("G0" + separator + "Z" + z + lineEnd);
    }

    /**
     * The activity sends this with 1 after each connect; the server's "S12 K…" reply resets the
     * counts that the worker checks.
     */
    public void setRate(int ms) {
        dispatchCommand("S12" + separator + "K" + ms + lineEnd);
    }

    /**
     * Skips the queue, but commands already queued stay there and are still sent later.
     */
    public void stopNow() {
        dispatchCommand("S13" + separator + "N1" + lineEnd);
    }
}
