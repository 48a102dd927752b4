// Stand-in for the voice relay server, which can't be had here: a small TCP relay on this machine.
// Each connection first sends the 36-character call id followed by "0" (caller) or "1" (callee);
// once both sides of one call are there, bytes are copied both ways until either side closes.
package relay;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Relay implements Closeable {
    public final ServerSocket server;
    public final Map<String, Socket> waiting = new HashMap<>();

    /** Listens on the loopback address; port 0 takes a free port. */
    public Relay(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "relay-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> join(socket), "relay-join");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void join(Socket socket) {
        try {
            byte[] hello = new byte[37];
            new DataInputStream(socket.getInputStream()).readFully(hello);
            String callId = new String(hello, 0, 36, StandardCharsets.US_ASCII);
            Socket other;
            synchronized (waiting) {
                other = waiting.remove(callId);
                if (other == null) {
                    waiting.put(callId, socket);
                    return;
                }
            }
            pipe(socket, other);
            pipe(other, socket);
        } catch (IOException e) {
            closeQuietly(socket);
        }
    }

    static void pipe(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
            } finally {
                closeQuietly(from);
                closeQuietly(to);
            }
        }, "relay-pipe");
        t.setDaemon(true);
        t.start();
    }

    static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        closeQuietly(server);
        synchronized (waiting) {
            waiting.values().forEach(Relay::closeQuietly);
            waiting.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        Relay relay = new Relay(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Relay listening on 127.0.0.1:" + relay.port());
        Thread.currentThread().join();
    }
}
