package network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One TCP link to a Wi-Fi robot. Commands go out in order on this link's own worker thread, so
 * callers may send from the UI thread; replies are read by the caller through getSocket(), or
 * polled with receive().
 */
public class CarConnection {
    public interface ConnectionListener {
        void onConnectionLost();
    }

    // The Pi cars take their commands on port 5000.
    private static final int DEFAULT_PORT = 5000;

    private String ip;
    private final int port;
    private volatile Socket socket;
    private ConnectionListener listener;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public CarConnection() {
        this("", DEFAULT_PORT);
    }

    public CarConnection(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Connects to ip on this link's port. The socket is opened on the worker thread and this
     * waits for it, so the UI thread may call it.
     */
    public boolean connect(final String ip) {
        this.ip = ip;
        try {
            socket = worker.submit(() -> {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(ip, port), 3000);
                return s;
            }).get();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public void send(String command) {
        send(command.getBytes());
    }

    public void sendCommand(String command) {
        send(command);
    }

    /** Queues the bytes for the worker; a failed write closes the link and tells the listener. */
    public void send(final byte[] data) {
        final Socket s = socket;
        if (s == null) {
            return;
        }
        worker.execute(() -> {
            try {
                OutputStream out = s.getOutputStream();
                out.write(data);
                out.flush();
            } catch (IOException e) {
                if (s == socket) {
                    disconnect();
                    if (listener != null) {
                        listener.onConnectionLost();
                    }
                }
            }
        });
    }

    /** Returns the bytes that have arrived and are ready now, or null when there are none. */
    public byte[] receive() {
        Socket s = socket;
        try {
            InputStream in = s.getInputStream();
            int count = in.available();
            if (count <= 0) {
                return null;
            }
            byte[] data = new byte[count];
            return Arrays.copyOf(data, in.read(data));
        } catch (Exception e) {
            return null;
        }
    }

    public void disconnect() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
