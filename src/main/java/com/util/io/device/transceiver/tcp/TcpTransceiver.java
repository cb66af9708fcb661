/*
 * Connects to a device over TCP using the IP and port held in a TcpTransceiverInfo, passes each
 * block of received bytes to the listener, and writes outgoing bytes on background threads.
 * connect() closes any old socket, posts a connect timeout on the main looper, and queues a
 * connect task and then a receive task on one single-thread executor, so reading starts only after
 * the connect step has returned. send() runs each write as its own task on a cached thread pool.
 * The connection state lives in the shared info object; updateConnectionState writes it, notifies
 * the listener only on a change, and cancels the pending timeout. The socket and the communicating
 * flag are read and written from the caller's thread, the executor threads and the main looper.
 */
package com.util.io.device.transceiver.tcp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dradador.CommunicationType;
import com.dradador.ConnectionState;
import com.util.io.device.transceiver.Transceiver;
import com.util.tools.GLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpTransceiver extends Transceiver {
    private static final String TAG = "TcpTransceiver";
    private Socket socket;
    private TcpTransceiverInfo info;
    private ExecutorService connectExecutor, sendExecutor;
    /**
     * timedOut is set by onConnectTimeout and blocks onUpdateConnection calls until the next
     * connect(); communicating is true while a connect or receive task runs, and connect() starts
     * no new tasks while it is set.
     */
    private boolean timedOut, communicating;
    private Handler handler;

    public TcpTransceiver(TcpTransceiverInfo info) {
        this.info = info;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public synchronized void connect() {
        timedOut = false;
        GLog.v(TAG, "connect: communicate state: " + communicating);
        // This runs before the communicating check, so a connect() during an active session still
        // closes the socket; the blocked read in the receive task then throws, the task clears
        // communicating, and a later connect() can start over.
        closeSocket();
        if (!communicating) {
            // The port is kept as a string and parsed here, so a non-numeric port throws
            // NumberFormatException from connect(). The host lookup happens in the
            // TcpConnectThread constructor, on the calling thread.
            TcpConnectThread connectRn = new TcpConnectThread(info.getDeviceId(), Integer.parseInt(info.getDevicePort()));
            TcpReceiveTask receiveRn = new TcpReceiveTask();
            // shutdown() at the end of each connect lets the executor terminate once both tasks
            // finish, so the next connect() builds a new one.
            if (connectExecutor == null || connectExecutor.isTerminated()) {
                connectExecutor = Executors.newSingleThreadExecutor();
                GLog.v(TAG, "connect: new executor");
            }
            communicating = true;
            // After 10000 ms (10 s), onConnectTimeout drops the attempt unless the state is
            // CONNECTED. Any state update other than CONNECTING cancels this callback, so it is
            // posted before the connect starts.
            handler.postDelayed(this::onConnectTimeout, 10000);
            // TcpConnectThread is used only as a Runnable: its run() executes on the executor
            // thread and no separate thread is started.
            connectExecutor.execute(connectRn);
            connectExecutor.execute(receiveRn);
            // shutdown() refuses new tasks but still runs the two already queued, in order.
            connectExecutor.shutdown();
        }
    }

    @Override
    public synchronized void disconnect() {
        closeSocket();
        // Interrupting a thread does not end a blocking socket read, so closing the socket first
        // is what actually stops the receive task.
        if (connectExecutor != null) connectExecutor.shutdownNow();
        if (sendExecutor != null) sendExecutor.shutdownNow();
    }

    @Override
    public void destroy() {
        disconnect();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends on TcpTransceiverInfo.equals, which compares only MAC addresses.
        return ((obj instanceof TcpTransceiver) && this.info.equals(((TcpTransceiver) obj).info));
    }

    private class TcpConnectThread extends Thread {
        private int port;
        private InetAddress address;

        private TcpConnectThread(String ip, int port) {
            this.port = port;
            try {
                GLog.v(TAG, "TcpConnectRn: " + ip + " " + port);
                address = InetAddress.getByName(ip);
            } catch (UnknownHostException e) {
                // If the lookup fails, address stays null and is still passed to the Socket
                // constructor in run().
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            GLog.v(TAG, "Connect and receive data from wifi device. ");
            communicating = true;
            try {
                // connect() has just closed any earlier socket, so this usually creates a new one.
                if (socket == null || socket.isClosed()) {
                    TcpTransceiver.this.updateConnectionState(ConnectionState.CONNECTING);
                    // The Socket constructor blocks until the connection succeeds or fails; the
                    // handler timeout is the only limit this class applies to the wait.
                    socket = new Socket(address, port);
                    GLog.v(TAG, "TcpConnectRn: socket state: " + socket.isConnected());
                    // Reporting CONNECTED also cancels the pending timeout callback.
                    updateConnectionState(ConnectionState.CONNECTED);
                    GLog.v(TAG, "Connection: connect tcp wifi device ");
                }
            } catch (IOException e) {
                e.printStackTrace();
                GLog.v(TAG, "Connection: " + e.toString());
                updateConnectionState(ConnectionState.DISCONNECTED);
            }
            communicating = false;
        }
    }

    public class TcpReceiveTask implements Runnable {
        @Override
        public void run() {
            try {
                communicating = true;
                GLog.v(TAG, "TcpReceiveRn init");
                if (socket != null) {
                    DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
                    byte[] inputBuffer;
                    int length;
                    // isConnected() stays true after a socket is closed, so the loop ends only by
                    // the break below or by an IOException.
                    while (socket != null && socket.isConnected()) {
                        // A new buffer is made for every read, and copyOf trims it to the bytes
                        // read; a read of 5 bytes gives the listener a 5-byte array.
                        inputBuffer = new byte[2048];
                        length = dataInputStream.read(inputBuffer);
                        // read() returns -1 when the peer has closed the connection.
                        if (length != -1) {
                            byte[] data = Arrays.copyOf(inputBuffer, length);
                            GLog.v(TAG, "TcpReceiveRn: Rx", data);
                            if (transceivedListener != null)
                                transceivedListener.onTransceiverReceive(getDefaultChannelId(), CommunicationType.TCP, data);
                        } else {
                            GLog.v(TAG, "run: tcp receive length -1");
                            updateConnectionState(ConnectionState.DISCONNECTED);
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // This also covers the SocketException a blocked read throws after closeSocket()
                // or disconnect().
                GLog.v(TAG, "run: disconnect.");
            }
            communicating = false;
            // If the -1 branch has already reported DISCONNECTED, this second call changes
            // nothing, because updateConnectionState notifies only when the state changes.
            updateConnectionState(ConnectionState.DISCONNECTED);
        }
    }

    public class TcpSendTask implements Runnable {
        private byte[] data;

        private TcpSendTask(byte[] bytes) {
            this.data = bytes;
        }

        @Override
        public void run() {
            // Only a null socket is checked here; a closed socket makes getOutputStream() throw,
            // which reports DISCONNECTED.
            if (socket != null) {
                try {
                    // Each send wraps the socket's one output stream in a new DataOutputStream;
                    // the listener is told only after write and flush succeed.
                    DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    dataOutputStream.write(data);
                    dataOutputStream.flush();
                    GLog.v(TAG, "TCPSendRn: TX", data);
                    if (transceivedListener != null)
                        transceivedListener.onTransceiverSend(getDefaultChannelId(), CommunicationType.TCP, data);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Socket連線=" + e.toString());
                    updateConnectionState(ConnectionState.DISCONNECTED);
                }
            } else {
                GLog.v(TAG, "TCPSendRn: wifi device is not connected.");
            }
        }
    }

    private void closeSocket() {
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
                GLog.v(TAG, "destroy socket: ");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void send(byte[] data) {
        // disconnect() calls shutdownNow() on this pool, so the next send() after it terminates
        // creates a new pool.
        if (sendExecutor == null || sendExecutor.isTerminated()) {
            sendExecutor = Executors.newCachedThreadPool();
            GLog.v(TAG, "send: new executor");
        }
        sendExecutor.execute(new TcpSendTask(data));
    }

    @Override
    public void send(byte[] data, String channelId) {
        send(data);
    }

    /**
     * Runs on the main looper 10 s after connect(). It sets timedOut before disconnect(), so the
     * DISCONNECTED reported by the ending tasks reaches only onConnectionTimeout and not
     * onUpdateConnection. It writes the state straight into info for the same reason.
     */
    private void onConnectTimeout() {
        if (getConnectionState() != ConnectionState.CONNECTED) {
            timedOut = true;
            info.setConnectionState(ConnectionState.DISCONNECTED);
            disconnect();
            if (connectionUpdatedListener != null)
                connectionUpdatedListener.onConnectionTimeout(CommunicationType.TCP);
        }
    }

    @Override
    public String getDefaultChannelId() {
        return info.getDeviceId();
    }


    @Override
    public ConnectionState getConnectionState() {
        return info.getConnectionState();
    }

    private void updateConnectionState(ConnectionState connectionState) {
        if (connectionState != ConnectionState.CONNECTING) {
            // removeCallbacksAndMessages(null) clears everything pending on this handler, which
            // only ever gets the timeout; for example, going from CONNECTING to CONNECTED cancels
            // the timeout and notifies CONNECTED.
            handler.removeCallbacksAndMessages(null);
        }
        if (getConnectionState() != connectionState) {
            info.setConnectionState(connectionState);
            if (connectionUpdatedListener != null && !timedOut) {
                GLog.v(TAG, "didUpdateConnectionState: " + connectionState.name());
                connectionUpdatedListener.onUpdateConnection(CommunicationType.TCP, info.getConnectionState());
            }
        }
    }

    @Override
    public CommunicationType getCommunicationType() {
        return CommunicationType.TCP;
    }

    /**
     * The device id is the IP, so this returns the same value as getDeviceId().
     */
    public String getDeviceIp() {
        return info.getDeviceId();
    }

    @Override
    public String getDeviceId() {
        return info.getDeviceId();
    }

    @Override
    public String getDeviceName() {
        return info.getDeviceName();
    }
}
