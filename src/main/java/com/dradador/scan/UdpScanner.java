package com.dradador.scan;

import android.os.Handler;

import com.dradador.CommunicationType;
import com.util.tools.GLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpScanner extends BaseScanner {

    private static final String TAG = "d";
    /**
     * Names the address the probe is sent to; unset, it is the limited broadcast address.
     */
    public static final String SCAN_ADDRESS_PROPERTY = "com.dradador.scan.address";
    private UdpCallback udpCallback;
    /**
     * The port number for the project.
     */
    private int port;
    private byte[] payload;
    /**
     * Volatile because the send and receive tasks read it on executor threads while the calling
     * thread opens or closes it.
     */
    private volatile DatagramSocket socket;
    private ExecutorService sendExecutor;
    private ExecutorService receiveExecutor;


    /**
     * Constructor
     *
     * @param port    the port number
     * @param payload the data frame which will be sent.
     * @param timeout the milliseconds(for stopping UDP receive task)
     */
    public UdpScanner(int port, byte[] payload, int timeout) {
        this.port = port;
        this.timeout = timeout;
        this.payload = payload;
        this.handler = new Handler();
    }

    /**
     * Close the UDP connection socket if it still be opened.
     */
    private void closeSocket() {
        // This does nothing unless scanning is true. Closing the socket makes a blocked receive()
        // throw, which ends ReceiveTask's loop.
        if (scanning) {
            scanning = false;
            if (socket != null) {
                GLog.v(TAG, "stopScan: UDPSocket closed");
                if (!socket.isClosed()) {
                    socket.close();
                }
            }
            // Drops the pending timed stop so it does not run again after a manual stop.
            handler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Set a callback called when a UDP packet is sent or received.
     *
     * @param callback the callback used to report sent and received UDP packets.
     */
    public void setCallback(UdpCallback callback) {
        this.udpCallback = callback;
    }

    @Override
    public void stopScan() {
        // Executors are shut down before the socket is closed.
        this.shutdownExecutors();
        this.closeSocket();
    }

    /**
     * Release resources at the proper time, for example, during onDestroy of Activity lifecycle.
     */
    public void destroy() {
        this.shutdownExecutors();
        this.closeSocket();
    }

    /**
     * Start scanning for devices that support UDP connection
     */
    @Override
    public synchronized void startScan() {
        // Cancels any stop scheduled by an earlier call, so the timeout window restarts from now.
        handler.removeCallbacksAndMessages(null);
        openSocket();
        if (socket != null && !socket.isClosed()) {
            this.sendPayload(payload);
            startReceiving();
        } else if (socket == null) {
            GLog.v(TAG, "startScanDevice: udp socket not available!");
        } else if (socket.isClosed()) {
            GLog.v(TAG, "startScanDevice: udp socket is closed!");
        }
        // The stop is scheduled even when the socket could not be opened.
        this.scheduleStop(timeout);
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Init Executor to receive reply UDP packet from device.
     */
    private void startReceiving() {
        // A terminated executor rejects new tasks, so a fresh one is created after shutdown.
        if (receiveExecutor == null || receiveExecutor.isTerminated()) {
            receiveExecutor = Executors.newSingleThreadExecutor();
        }

        // ReceiveTask sets scanning itself, so once it is running, repeated calls do not add a
        // second reader on the socket.
        if (!scanning) {
            receiveExecutor.execute(new ReceiveTask());
        }
    }


    /**
     * Initialize and open a UDP connection socket. The socket is for sending special packet to search
     * for devices that support this project.
     */
    private void openSocket() {
        // An open socket is reused. A new one is created only when none exists or the previous one
        // was closed.
        if (socket == null || socket.isClosed()) {
            GLog.v(TAG, "initUdpSocket: ");
            try {
                // Set socket to reuse address. The function should be set before socket bind to port.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                // Binding to the same port the broadcast targets makes it the source port of
                // outgoing packets.
                socket.bind(new InetSocketAddress(port));
            } catch (SocketException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shutdown executor service at the proper timing.
     */
    private void shutdownExecutors() {
        if (sendExecutor != null && !sendExecutor.isTerminated()) {
            sendExecutor.shutdownNow();
        }

        if (receiveExecutor != null && !receiveExecutor.isTerminated()) {
            receiveExecutor.shutdown();
        }
    }

    /**
     * The method used to set stopping task of the Scanning.
     *
     * @param delay milliseconds to be delayed
     */
    private void scheduleStop(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, delay);
    }

    /**
     * Class used to send UDP packet to devices that support this project.
     */
    private class SendTask implements Runnable {
        byte[] data;

        SendTask(byte[] data) {
            this.data = data;
        }

        @Override
        public void run() {

            GLog.v(TAG, "SendRn: start");
            try {
                // The destination is the limited broadcast address, so every host on the local
                // segment receives the frame, unless SCAN_ADDRESS_PROPERTY names another.
                String address = System.getProperty(SCAN_ADDRESS_PROPERTY, "255.255.255.255");
                DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(address), port);
                socket.send(packet);
                // udpCallback must be set before startScan: it is called without a null check,
                // and only after send() succeeds.
                udpCallback.onSend(data, address);
                GLog.v(TAG, "TX", data);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Send the payload on the send executor, creating the executor first if needed.
     *
     * @param data the data frame to broadcast
     */
    private void sendPayload(byte[] data) {
        if (sendExecutor == null || sendExecutor.isTerminated()) {
            sendExecutor = Executors.newSingleThreadExecutor();
        }

        SendTask sendTask = new SendTask(data);
        sendExecutor.execute(sendTask);
    }

    /**
     * Class used to receive UDPPacket from device remote.
     */
    private class ReceiveTask implements Runnable {

        @Override
        public void run() {
            GLog.v(TAG, "UdpReceiveRn: thread start");
            scanning = true;

            try {
                while (scanning) {
                    // A reply longer than 1024 bytes is truncated to 1024 by DatagramPacket.
                    byte[] receivedData = new byte[1024];
                    DatagramPacket receivedPacket = new DatagramPacket(receivedData, receivedData.length);
                    socket.receive(receivedPacket);

                    // Keeps only the bytes actually received, not the whole 1024-byte buffer.
                    byte[] data = Arrays.copyOf(receivedPacket.getData(), receivedPacket.getLength());
                    String ip = receivedPacket.getAddress().toString().substring(1);

                    GLog.v(TAG, "IP: " + ip + " RX", data);
                    // Replies that arrive while the socket is being closed are not reported.
                    if (udpCallback != null && !socket.isClosed()) {
                        udpCallback.onReceive(data, ip);
                    }
                }
            } catch (IOException e) {
                GLog.v(TAG, "run: " + e.getMessage());
            } catch (NullPointerException e) {
                GLog.v(TAG, "run: " + e.getMessage());
            }
            GLog.v(TAG, "UdpReceiveRn: thread stop");
            // Runs on the receive executor thread, so onScanStop is called from there and not from
            // the Handler's thread.
            scanning = false;
            if (listener != null) {
                listener.onScanStop(CommunicationType.UDP);
            }
        }
    }

    /**
     * Interface used to indicate the status of UDP request, which is to send UDP packet or receive
     * UDP packet from device
     */
    public interface UdpCallback {

        /**
         * When system sent the UDP packet to devices that support this project, this method will be
         * called.
         *
         * @param data the data frame that was send to devices
         * @param ip   the IP address which was sent to
         */
        void onSend(byte[] data, String ip);

        /**
         * When system receive the UDP packet from the devices, this method will be called.
         *
         * @param data the data that device sent to system client.
         * @param ip   the IP address of the device
         */
        void onReceive(byte[] data, String ip);
    }
}
