package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A TCP client for the Wi-Fi robots. connect() may be called on the UI thread: the socket opens
 * on a worker, and the listener hears the status from that worker: 1 connected, 2 connect
 * failed, 3 connection lost. disconnect() reports nothing: the screen that calls it shows the
 * change itself, and may have let the client go by then. startReader() hands each chunk of
 * text that arrives to the listener.
 */
public class SocketClient {
    public interface Listener {
        void onStatusChanged(SocketClient client, int status);

        void onDataReceived(SocketClient client, String data);
    }

    private final String host;
    private final int port;
    private volatile Socket socket;
    private volatile boolean connected = false;
    private Listener listener;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    public SocketClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void connect() {
        new Thread(() -> {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host, port), 3000);
                socket = s;
                connected = true;
                notifyStatus(1);
            } catch (IOException e) {
                notifyStatus(2);
            }
        }).start();
    }

    public boolean isConnected() {
        return connected;
    }

    public Socket getSocket() {
        return socket;
    }

    /** Queues the text for the writer thread, so the UI thread may send. */
    public void send(final String message) {
        final Socket s = socket;
        if (!connected || s == null) {
            return;
        }
        writer.execute(() -> {
            try {
                s.getOutputStream().write(message.getBytes());
                s.getOutputStream().flush();
            } catch (IOException e) {
                close(3);
            }
        });
    }

    public void startReader() {
        final Socket s = socket;
        new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                InputStream in = s.getInputStream();
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (listener != null) {
                        listener.onDataReceived(SocketClient.this, new String(buffer, 0, count));
                    }
                }
            } catch (IOException ignored) {
            }
            close(3);
        }).start();
    }

    public void disconnect() {
        close(0);
    }

    private void close(int status) {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        if (status != 0) {
            notifyStatus(status);
        }
    }

    private void notifyStatus(int status) {
        if (listener != null) {
            listener.onStatusChanged(this, status);
        }
    }
}
