/*
 * Runs a TCP link to a Wi-Fi device, using the device id as the host and the model string as the
 * port number. connect posts a 10-second timeout on the main thread, then runs a connect task and
 * a receive task one after the other on a single-thread executor. The receive task blocks reading
 * the socket and hands each chunk it gets to the data listener, and each send runs as its own task
 * on a cached thread pool. Connection state lives in the WifiDevice and changes through
 * updateConnectionState, which also cancels the pending timeout. The exception is the timeout
 * itself, which sets the state directly.
 */
package com.dradador.transport;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dradador.CommunicationType;
import com.dradador.ConnectionState;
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

public class TcpTransport extends Transport {
    private static final String TAG = "g";
    private Socket socket;
    private ExecutorService sendExecutor;
    private ExecutorService connectExecutor;
    private Handler mainHandler;
    private WifiDevice device;

    /**
     * Set by connect and by both tasks while a link is being set up or read, and cleared when the
     * connect attempt ends or the receive loop ends. While it is true, connect starts no new
     * tasks.
     */
    private boolean communicating;
    /**
     * Set by the timeout so that later state changes from the dying tasks are not passed to the
     * listener, and cleared again by the next connect.
     */
    private boolean disconnectRequested;

    public TcpTransport(WifiDevice device) {
        this.device = device;
        mainHandler = new Handler(Looper.getMainLooper());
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

    /**
     * Runs on the main thread 10 s after connect unless updateConnectionState removed it first. If
     * the link is not CONNECTED by then, it sets DISCONNECTED without going through
     * updateConnectionState, releases everything and sends the listener onDisconnected rather than
     * onStateChanged.
     */
    private void onConnectTimeout() {
        if (getConnectionState() != ConnectionState.CONNECTED) {
            disconnectRequested = true;
            device.setConnectionState(ConnectionState.DISCONNECTED);
            release();
            if (stateListener != null) {
                stateListener.onDisconnected(CommunicationType.TCP);
            }
        }
    }

    /**
     * Closing the socket first makes a blocked read in ReceiveTask fail, and shutdownNow
     * interrupts the executor threads. New executors are made by connect and send only once the
     * old ones report terminated.
     */
    @Override
    public synchronized void release() {
        closeSocket();

        if (connectExecutor != null) {
            connectExecutor.shutdownNow();
        }

        if (sendExecutor != null) {
            sendExecutor.shutdownNow();
        }
    }

    @Override
    public CommunicationType getCommunicationType() {
        return CommunicationType.TCP;
    }

    @Override
    public ConnectionState getConnectionState() {
        return device.getConnectionState();
    }

    @Override
    public boolean equals(Object o) {
        // Two transports are equal when their WifiDevice objects are equal, which WifiDevice
        // decides by address alone.
        return o instanceof TcpTransport && device.equals(((TcpTransport) o).device);
    }

    @Override
    public String getDeviceId() {
        return device.getDeviceId();
    }

    @Override
    public String getDeviceAddress() {
        // Returns the device id, the same value as getDeviceId, because that id is what gets
        // resolved as the host.
        return device.getDeviceId();
    }

    @Override
    public String getProductName() {
        return device.getDeviceName();
    }

    @Override
    public synchronized void connect() {
        disconnectRequested = false;
        GLog.v(TAG, "connect: communicate state: " + communicating);
        // The socket is closed before the communicating check, so calling connect while a link is
        // open drops it. The blocked read in ReceiveTask then fails, and that task reports
        // DISCONNECTED.
        closeSocket();

        if (!communicating) {
            // The model must be a decimal port string, or Integer.parseInt throws
            // NumberFormatException out of connect. ConnectThread resolves the host in its
            // constructor, so that lookup runs on the caller's thread.
            ConnectThread connectTask = new ConnectThread(device.getDeviceId(), Integer.parseInt(device.getModel()));
            ReceiveTask receiveTask = new ReceiveTask();

            // connect shuts this executor down after queuing its two tasks, so a later connect
            // normally needs a new one. isTerminated turns true only after both tasks have
            // finished.
            if (connectExecutor == null || connectExecutor.isTerminated()) {
                connectExecutor = Executors.newSingleThreadExecutor();
                GLog.v(TAG, "connect: new executor");
            }

            communicating = true;
            // Connect timeout of 10000 ms. updateConnectionState cancels it on any state other
            // than CONNECTING. It is posted before the connect starts, so a DISCONNECTED that
            // comes at once still cancels it.
            mainHandler.postDelayed(this::onConnectTimeout, 10 * 1000);
            // ConnectThread is used only as a Runnable here, never started as a thread. The single
            // worker runs it first and ReceiveTask second, so reading begins only after the
            // connect attempt ends. shutdown lets both queued tasks finish but refuses new ones.
            connectExecutor.execute(connectTask);
            connectExecutor.execute(receiveTask);
            connectExecutor.shutdown();
        }
    }

    @Override
    public void send(byte[] data) {
        // A send before any connect still queues a task. That task finds no socket, logs, and
        // drops the data.
        if (sendExecutor == null || sendExecutor.isTerminated()) {
            sendExecutor = Executors.newCachedThreadPool();
            GLog.v(TAG, "send: new executor");
        }
        sendExecutor.execute(new SendTask(data));
    }

    @Override
    public void send(byte[] data, String deviceId) {
        send(data);
    }

    /**
     * Any state other than CONNECTING removes everything posted to mainHandler, which here means
     * the connect timeout. The listener hears only real changes: when ReceiveTask reports
     * DISCONNECTED after a -1 read and again at loop exit, the second call finds the same state
     * and does nothing.
     */
    private void updateConnectionState(ConnectionState state){
        if (state != ConnectionState.CONNECTING) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        if (getConnectionState() != state){
            device.setConnectionState(state);

            if (stateListener != null && !disconnectRequested) {
                GLog.v(TAG, "didUpdateConnectionState: " + state.name());
                stateListener.onStateChanged(CommunicationType.TCP, device.getConnectionState());
            }
        }
    }

    @Override
    public void destroy() {
        release();
    }

    private class ConnectThread extends Thread {

        private int port;
        /**
         * Stays null when the id could not be resolved.
         */
        private InetAddress address;

        private ConnectThread(String deviceID, int port) {
            this.port = port;
            try {
                GLog.v(TAG, "TcpConnectRn: " + deviceID + " " + port);
                address = InetAddress.getByName(deviceID);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            GLog.v(TAG, "Connect and receive data from wifi device. ");
            communicating = true;
            try {
                // connect has already closed any previous socket, so this normally opens a new
                // one. If an open socket is found, nothing is connected and no state is reported.
                if (socket == null || socket.isClosed()) {
                    updateConnectionState(ConnectionState.CONNECTING);
                    // An id that did not resolve fails like any other connect error.
                    if (address == null) {
                        throw new UnknownHostException();
                    }
                    // Blocks until the TCP connection is made or fails, and only then stores the
                    // socket where release and the other tasks can see it.
                    socket = new Socket(address, port);
                    GLog.v(TAG, "TcpConnectRn: socket state: " + socket.isConnected());

                    updateConnectionState(ConnectionState.CONNECTED);
                    GLog.v(TAG, "Connection: connect tcp wifi device ");
                }
            } catch (IOException e) {
                e.printStackTrace();
                GLog.v(TAG, "Connection: " + e.toString());

                updateConnectionState(ConnectionState.DISCONNECTED);
            }
            // ReceiveTask, queued next on the same thread, sets the flag back to true as soon as
            // it starts.
            communicating = false;
        }
    }

    public class SendTask implements Runnable {

        private byte[] data;

        private SendTask(byte[] data) {
            this.data = data;
        }

        @Override
        public void run() {
            // Data is dropped, not queued, when no socket exists yet. A write error reports
            // DISCONNECTED.
            if (socket != null) {
                try {
                    // Each send wraps the socket's shared output stream in a new DataOutputStream,
                    // and flush pushes the bytes out before the listener is told they were sent.
                    DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                    dos.write(data);
                    dos.flush();

                    GLog.v(TAG, "TCPSendRn: TX", data);

                    if (dataListener != null) {
                        dataListener.onDataSent(getDeviceId(), CommunicationType.TCP, data);
                    }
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

    /*
     * 接收資料
     */
    public class ReceiveTask implements Runnable {

        @Override
        public void run() {
            try {
                communicating = true;
                GLog.v(TAG, "TcpReceiveRn init");

                // When the connect attempt failed, the socket is null, the loop is skipped, and
                // the DISCONNECTED report at the end repeats the current state.
                if (socket != null) {
                    DataInputStream dis = new DataInputStream(socket.getInputStream());
                    // Socket.isConnected stays true even after the socket is closed, so the loop
                    // ends only through a -1 read or an IOException.
                    while (socket != null && socket.isConnected()) {
                        // Each read takes at most 2048 bytes, and copyOf trims the copy to what
                        // arrived: a 5-byte read yields a 5-byte array. TCP keeps no message
                        // boundaries, so one device message may come in several callbacks, or
                        // several messages may come in one.
                        byte[] receivedBuffer = new byte[2048];
                        // Blocks until bytes arrive. It returns -1 once the peer has closed its
                        // side.
                        int len = dis.read(receivedBuffer);

							/*
							 * 收到synchronous call 的 -1 處理
							 */
                        if (len == -1) {
                            GLog.v(TAG, "run: tcp receive length -1");
                            updateConnectionState(ConnectionState.DISCONNECTED);
                            break;
                        }

                        byte[] data = Arrays.copyOf(receivedBuffer, len);
                        GLog.v(TAG, "TcpReceiveRn: Rx", data);

                        if (dataListener != null) {
                            dataListener.onDataReceived(getDeviceId(), CommunicationType.TCP, data);
                        }
                    }
                }
            } catch (IOException e) {
                // Also reached when release or connect closes the socket under the blocked read.
                GLog.v(TAG, "run: disconnect.");
            }
            communicating = false;
            updateConnectionState(ConnectionState.DISCONNECTED);
        }
    }
}
