package screen.control;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Test peer standing in for a display: a TCP server on 127.0.0.1 that records each frame it
 * receives and answers it with the reply the given function builds (null: no reply).
 */
public class ScreenPeer implements Closeable {

    public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final Function<byte[], byte[]> replier;

    public ScreenPeer(Function<byte[], byte[]> replier) throws IOException {
        this.replier = replier;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Waits until n frames have arrived, for commands run on another thread. */
    public boolean await(int n, long seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (frames.size() < n && System.nanoTime() < end) {
            Thread.sleep(50);
        }
        return frames.size() >= n;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[512];
                int n = in.read(buffer);
                if (n > 0) {
                    byte[] frame = Arrays.copyOf(buffer, n);
                    frames.add(frame);
                    byte[] reply = replier.apply(frame);
                    if (reply != null) {
                        socket.getOutputStream().write(reply);
                    }
                    // the client reads the reply, then closes
                    while (in.read(buffer) >= 0) { }
                }
            } catch (IOException e) {
                // connection test, client gone or server closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
