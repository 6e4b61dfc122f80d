// Stand-in for the robots, which are devices: it plays one robot model on 127.0.0.1. It listens
// on that robot's ports, prints each command it receives, answers the robot's queries, pushes
// what the robot pushes by itself, and on a video port streams frames as a 4-byte little-endian
// length followed by a JPEG made with ImageIO.
//   java stubs/robot/Robot.java <model>
// Tests start it in-process with Robot.start(model) and read what it received.
package robot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import javax.imageio.ImageIO;

public class Robot {
    /** Every command received, in order, without its terminator. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String model;
    private double volts = 8.41;
    private volatile String mode = "0";
    private final java.util.concurrent.atomic.AtomicInteger held = new java.util.concurrent.atomic.AtomicInteger();
    private final long started = System.currentTimeMillis();
    private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
    private final List<Socket> commandClients = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private Robot(String model) {
        this.model = model;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "");
        Thread.currentThread().join();
    }

    /** Starts the named model on its ports. */
    public static Robot start(String model) throws IOException {
        Robot robot = new Robot(model);
        switch (model) {
            case "esp32car":
                // ESP32 4WD car: commands on 4000, each answered battery query gives the voltage.
                robot.commands(4000, '\n', c -> c.startsWith("CMD_POWER") ? "CMD_POWER#" + robot.battery() + "\n" : null);
                robot.video(7000);
                break;
            case "pi3car":
                // Raspberry Pi 3-wheel car: command words on 5000, its camera page on 8090.
                robot.words(5000);
                robot.page(8090);
                break;
            case "pi4wdcar":
                // Raspberry Pi 4WD car: commands on 5000 (answers CMD_POWER), video on 8000.
                robot.commands(5000, '\n', c -> c.startsWith("CMD_POWER") ? "CMD_POWER#" + robot.battery() + "\n" : null);
                robot.video(8000);
                break;
            case "pidog":
                // Raspberry Pi robot dog: commands on 5001, video on 8001.
                robot.commands(5001, '\n', robot::dogAnswer);
                robot.video(8001);
                break;
            case "pihexapod":
                // Raspberry Pi hexapod: commands on 5002 (two batteries), video on 8002.
                robot.commands(5002, '\n', c -> c.startsWith("CMD_POWER") ? "CMD_POWER#" + robot.battery() + "#" + robot.battery() + "\n"
                        : c.startsWith("CMD_SONIC") ? "CMD_SONIC#" + robot.distance() + "\n" : null);
                robot.video(8002);
                break;
            case "pi4mwd":
                // Raspberry Pi 4MWD car: commands on 5000; it pushes its battery and the reading
                // of the mode it is in each second. Video on 8000.
                robot.commands(5000, '\n', c -> {
                    if (c.startsWith("CMD_MODE#")) {
                        robot.mode = c.split("#")[1];
                    }
                    return null;
                });
                robot.every(1000, () -> robot.push("CMD_POWER#" + robot.battery() + "\n" + robot.modeReading("CMD_MODE#")));
                robot.video(8000);
                break;
            case "pitank":
                // Raspberry Pi tank: commands on 5003, a grab or release reports done; it pushes
                // its distance each second. Video on 8003.
                robot.commands(5003, '\n', c -> c.startsWith("CMD_ACTION#1") ? "CMD_ACTION#10\n"
                        : c.startsWith("CMD_ACTION#2") ? "CMD_ACTION#20\n" : null);
                robot.every(1000, () -> robot.push("CMD_SONIC#" + robot.distance() + "\n"));
                robot.video(8003);
                break;
            case "picocar":
                // Pico 4WD or mecanum car: commands on 4002; it pushes its battery and the
                // reading of the mode it is in each second.
                robot.commands(4002, '\n', c -> {
                    if (c.startsWith("C#")) {
                        robot.mode = c.split("#")[1];
                    }
                    return null;
                });
                robot.every(1000, () -> robot.push("P#" + robot.battery() + "\n" + robot.modeReading("C#")));
                break;
            case "piarm":
                // Raspberry Pi robot arm: CRLF lines on 5000. It holds the moves it is given
                // (G, S9, S10, S11), works through one each 20 ms, answers S12 with how many it
                // still holds and says S12 K0 once it has worked through them.
                robot.commands(5000, '\n', c -> {
                    if (c.startsWith("G") || c.startsWith("S9") || c.startsWith("S10") || c.startsWith("S11")) {
                        robot.held.incrementAndGet();
                    }
                    return c.startsWith("S12") ? "S12 K" + robot.held.get() + "\r\n" : null;
                });
                robot.every(20, () -> {
                    if (robot.held.get() > 0 && robot.held.decrementAndGet() == 0) {
                        robot.push("S12 K0\r\n");
                    }
                });
                break;
            case "crawler":
                // Quadruped or hexapod: frames on the port typed in the app's address dialog
                // (65535 by default), each answered with the battery level.
                robot.frames(65535);
                break;
            default:
                throw new IllegalArgumentException("unknown model: " + model);
        }
        return robot;
    }

    /** What a car reads in its mode: two light sensors, three line sensors, or a distance. */
    String modeReading(String prefix) {
        long second = System.currentTimeMillis() / 1000;
        switch (mode) {
            case "1":
                return String.format(java.util.Locale.ROOT, prefix + "1#%.2f#%.2f\n", 2.5 + Math.sin(second), 2.5 - Math.sin(second));
            case "2":
                return prefix + "2#" + new String[]{"010", "011", "110", "000"}[(int) (second % 4)] + "\n";
            case "3":
                return prefix + "3#" + distance() + "\n";
            default:
                return "";
        }
    }

    /** The distance to an obstacle that swings between 10 and 50 cm over a minute. */
    int distance() {
        return (int) Math.round(30 + 20 * Math.sin(System.currentTimeMillis() / 60000.0 * 2 * Math.PI));
    }

    /**
     * The dog works at most 180 s, then rests 60 s: its queries are answered from the time since
     * it started.
     */
    String dogAnswer(String command) {
        if (command.startsWith("CMD_POWER")) {
            return "CMD_POWER#" + battery() + "\n";
        } else if (command.startsWith("CMD_SONIC")) {
            return "CMD_SONIC#" + distance() + "\n";
        } else if (command.startsWith("CMD_WORKING_TIME")) {
            int cycle = (int) ((System.currentTimeMillis() - started) / 1000 % 240);
            return "CMD_WORKING_TIME#" + Math.min(cycle, 180) + "#" + Math.max(0, cycle - 180) + "\n";
        }
        return null;
    }

    /** The battery's voltage, which sinks a little with each reading, as a working robot's does. */
    synchronized String battery() {
        volts = Math.max(6.0, volts - 0.01);
        return String.format(java.util.Locale.ROOT, "%.2f", volts);
    }

    /** Waits up to two seconds for a command that starts with prefix, and returns it. */
    public String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String command : received) {
                if (command.startsWith(prefix)) {
                    return command;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    public void stop() {
        timer.shutdownNow();
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        for (Socket client : commandClients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Takes commands on port, each ended by terminator. Each is recorded and printed, and the
     * answer, when answer gives one, goes back to the sender.
     */
    void commands(int port, char terminator, Function<String, String> answer) throws IOException {
        accept(port, client -> {
            commandClients.add(client);
            InputStream in = client.getInputStream();
            StringBuilder command = new StringBuilder();
            int b;
            while ((b = in.read()) >= 0) {
                if (b != terminator) {
                    if (b != '\r') {
                        command.append((char) b);
                    }
                    continue;
                }
                String text = command.toString();
                command.setLength(0);
                record(text);
                String reply = answer.apply(text);
                if (reply != null) {
                    write(client, reply);
                }
            }
        });
    }

    private void record(String command) {
        received.add(command);
        System.out.println(model + " <- " + command);
    }

    /** Takes commands that carry no terminator: each starts with "CMD_", so a chunk splits there. */
    void words(int port) throws IOException {
        accept(port, client -> {
            commandClients.add(client);
            InputStream in = client.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                for (String command : new String(buffer, 0, count, StandardCharsets.ISO_8859_1).split("(?=CMD_)")) {
                    record(command);
                }
            }
        });
    }

    /**
     * Takes binary frames, 0x80 payload 0x81. Each payload is recorded as its byte values and
     * answered with the battery frame 0x80 11 hi lo 0x81, where hi * 128 + lo is centivolts.
     */
    void frames(int port) throws IOException {
        accept(port, client -> {
            commandClients.add(client);
            InputStream in = client.getInputStream();
            StringBuilder payload = new StringBuilder();
            int b;
            while ((b = in.read()) >= 0) {
                if (b == 0x80) {
                    payload.setLength(0);
                } else if (b == 0x81) {
                    record(payload.toString().trim());
                    int centivolts = (int) Math.round(Double.parseDouble(battery()) * 100);
                    write(client, new String(new char[] {0x80, 11, (char) (centivolts / 128), (char) (centivolts % 128), 0x81}));
                } else {
                    payload.append(b).append(' ');
                }
            }
        });
    }

    /** Serves a plain page, the robot's camera page, to each HTTP request on port. */
    void page(int port) throws IOException {
        accept(port, client -> {
            InputStream in = client.getInputStream();
            StringBuilder request = new StringBuilder();
            int b;
            while (request.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0) {
                request.append((char) b);
            }
            write(client, "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nConnection: close\r\n\r\n"
                    + "<html><body><h1>" + model + " camera</h1></body></html>");
            client.close();
        });
    }

    /** Sends text to every app connected to the command port, as the robot does by itself. */
    public void push(String text) {
        for (Socket client : commandClients) {
            write(client, text);
        }
    }

    void every(long millis, Runnable task) {
        timer.scheduleAtFixedRate(task, millis, millis, TimeUnit.MILLISECONDS);
    }

    /** Streams frames on port: a 4-byte little-endian length, then a JPEG. */
    void video(int port) throws IOException {
        accept(port, client -> {
            OutputStream out = client.getOutputStream();
            for (int frame = 0; ; frame++) {
                BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.getHSBColor((frame % 30) / 30f, 0.8f, 0.9f));
                g.fillRect(0, 0, 160, 120);
                g.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", jpeg);
                int n = jpeg.size();
                out.write(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
                jpeg.writeTo(out);
                out.flush();
                Thread.sleep(50);
            }
        });
    }

    private interface Session {
        void run(Socket client) throws Exception;
    }

    private void accept(int port, Session session) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
        servers.add(server);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread worker = new Thread(() -> {
                        try {
                            session.run(client);
                        } catch (Exception ignored) {
                        }
                        commandClients.remove(client);
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException ignored) {
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void write(Socket client, String text) {
        try {
            OutputStream out = client.getOutputStream();
            synchronized (client) {
                out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }
}
