// Stand-in for the UHF RFID reader device, for development and tests; not the reader's firmware.
// Fronts for a ReaderCore: a TCP server (one client at a time; a new client replaces the old one;
// events go to the connected client) and the reply to the UDP discovery probe "GX".
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * start must come before getTcpPort or getUdpPort, which read the bound sockets; it points the
 * core's event sink at the current client and starts daemon threads for accepting and discovery. A
 * client thread passes each read chunk (up to 1024 bytes) to core.receive and writes back any
 * non-empty reply, sharing a write lock with events. Discovery answers with the TCP port and 1 if
 * a client is set, else 0. stop clears the sink and closes the sockets, which ends the loops.
 */
public class ReaderServer {
    private final ReaderCore core;
    private final InetSocketAddress tcpAddress, udpAddress;
    private final Object writeLock = new Object();
    private ServerSocket server;
    private DatagramSocket udp;
    private volatile Socket client;
    private volatile boolean running;

    /** Port 0 means any free port; see getTcpPort and getUdpPort once started. */
    public ReaderServer(ReaderCore core, String address, int tcpPort, int udpPort) {
        this.core = core;
        this.tcpAddress = new InetSocketAddress(address, tcpPort);
        this.udpAddress = new InetSocketAddress(address, udpPort);
    }

    public ReaderCore getCore() { return core; }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(tcpAddress);
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(udpAddress);
        core.setEventSink(this::sendEvent);
        running = true;
        daemon(this::acceptLoop, "standin-tcp");
        daemon(this::discoveryLoop, "standin-udp");
    }

    public synchronized void stop() {
        running = false;
        core.setEventSink(null);
        close(client);
        close(server);
        close(udp);
    }

    public int getTcpPort() { return server.getLocalPort(); }

    public int getUdpPort() { return udp.getLocalPort(); }

    /** Whether a TCP client is connected (its socket not yet closed by either side). */
    public boolean hasClient() {
        Socket c = client;
        return c != null && !c.isClosed();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Socket old = client;
                client = s;
                close(old);
                daemon(() -> serve(s), "standin-client");
            } catch (IOException ignored) { // closed by stop()
            }
        }
    }

    private void serve(Socket s) {
        try (InputStream in = s.getInputStream()) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) write(s, core.receive(Arrays.copyOf(buf, n)));
        } catch (IOException ignored) {
            // the client went away
        } finally {
            close(s);
            if (client == s) client = null;
        }
    }

    private void sendEvent(byte[] event) {
        Socket s = client;
        if (s != null) write(s, event);
    }

    private void write(Socket s, byte[] bytes) {
        if (bytes.length == 0) return;
        synchronized (writeLock) {
            try {
                s.getOutputStream().write(bytes);
                s.getOutputStream().flush();
            } catch (IOException e) {
                close(s);
            }
        }
    }

    private void discoveryLoop() {
        byte[] buf = new byte[512];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim().equals("GX")) continue;
                byte[] reply = core.discoveryReply(getTcpPort(), client == null ? 0 : 1).getBytes(StandardCharsets.US_ASCII);
                udp.send(new DatagramPacket(reply, reply.length, p.getAddress(), p.getPort()));
            } catch (IOException ignored) { // closed by stop()
            }
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Arguments: MODEL [address (127.0.0.2)] [UDP port (65535)] [TCP port (8088)]. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1 || !args[0].matches("[A-Z0-9]+")) {
            System.err.println("usage: ReaderServer MODEL [address] [udpPort] [tcpPort]");
            System.exit(2);
        }
        String address = args.length > 1 ? args[1] : "127.0.0.2";
        int udpPort = args.length > 2 ? Integer.parseInt(args[2]) : 65535;
        int tcpPort = args.length > 3 ? Integer.parseInt(args[3]) : 8088;
        ReaderServer server = new ReaderServer(new ReaderCore(args[0]), address, tcpPort, udpPort);
        server.start();
        System.out.println("Reader stand-in " + args[0] + " listening on " + address + ": TCP "
                + server.getTcpPort() + ", UDP " + server.getUdpPort());
        Thread.currentThread().join();
    }
}
