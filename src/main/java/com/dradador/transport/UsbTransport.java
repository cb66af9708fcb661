/*
 * Runs a USB link that frames data in packets, each made of a 0x01 header byte, a length byte and
 * the payload. connect registers a broadcast receiver and asks the system for permission to use
 * the device. When the permission broadcast arrives, the receiver opens the device, claims an
 * interface, picks the read and write endpoints, and starts a receive loop that reports CONNECTED
 * and then waits on queued read requests. send splits data into chunks sized to the write endpoint
 * and writes them on one writer thread. The state listener must be set before connect, and the
 * data listener before data flows, since both are called without null checks.
 */
package com.dradador.transport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import com.dradador.CommunicationType;
import com.dradador.ConnectionState;
import com.util.tools.GLog;
import com.util.tools.GTool;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbTransport extends Transport {
    /**
     * The receiver filter and the permission PendingIntent use the same action, so only the answer
     * to this transport's request matches the filter.
     */
    private static final String ACTION_USB_PERMISSION = "com.dradador.myapplication.USB_PERMISSION";
    /**
     * Object.toString adds an identity hash, so each instance gets its own log tag.
     */
    private final String tag = UsbTransport.class.getSimpleName() + this.toString();
    private UsbManager usbManager;

    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;

    private UsbEndpoint readEndpoint;
    private UsbRequest readRequest;
    private UsbEndpoint writeEndpoint;

    private ExecutorService receiveExecutor;
    private ExecutorService writeExecutor;
    private UsbReceiveTask receiveTask;
    private Context context;

    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    public UsbTransport(Context context, UsbDevice usbDevice) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.usbDevice = usbDevice;
        this.context = context;
        // One task object is reused across connects, and each connect submits it to a fresh
        // executor.
        this.receiveTask = new UsbReceiveTask();
    }

    /**
     * Carries the UsbError name as its message, so onReceive can get the enum back with valueOf.
     */
    static class UsbException extends Exception {
        UsbException(UsbError errorToken) {
            super(errorToken.name());
        }

        enum UsbError {
            NULL_USB_DEVICE,
            NOT_USB_PERMISSION_ACTION,
            FAILURE_GRANTED_USB_PERMISSION,
            NOT_CURRENT_DEVICE,
            FAILURE_OPEN_USB_DEVICE,
            RECEIVE_ZERO_PACKET_LENGTH_DATA,
            FAILURE_CLAIM_INTERFACE
        }
    }

    /**
     * Does nothing while DISCONNECTED. It never changes connectionState itself; callers or the
     * receive loop report the new state. Unregistering a receiver that is not registered throws
     * IllegalArgumentException, which is caught here.
     */
    private void releaseResources() {
        if (this.connectionState != ConnectionState.DISCONNECTED) {
            try {
                context.unregisterReceiver(permissionReceiver);
            } catch (IllegalArgumentException e) {
                GLog.v(tag, "releaseResource: receiver is already unregister!");
            }
            if (receiveExecutor != null && !receiveExecutor.isShutdown())
                receiveExecutor.shutdownNow();

            if (writeExecutor != null && !writeExecutor.isShutdown())
                writeExecutor.shutdownNow();

            if (connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two transports are equal when they wrap the same system device name.
        return o instanceof UsbTransport && getDeviceAddress().equals(((UsbTransport) o).getDeviceAddress());
    }

    private void claimUsbInterface() throws UsbException {
        // The true argument tells Android to detach a kernel driver from the interface if one
        // holds it.
        if (!connection.claimInterface(usbInterface, true)) {
            throw new UsbException(UsbException.UsbError.FAILURE_CLAIM_INTERFACE);
        }
    }

    /**
     * openDevice returns null when the device cannot be opened, and that becomes
     * FAILURE_OPEN_USB_DEVICE.
     */
    private UsbDeviceConnection openConnection() throws UsbException {
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            throw new UsbException(UsbException.UsbError.FAILURE_OPEN_USB_DEVICE);
        }
        return connection;
    }

    @Override
    public void release() {
        this.releaseResources();
    }

    @Override
    public CommunicationType getCommunicationType() {
        return CommunicationType.USB;
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public String getDeviceId() {
        // usbInterface is set only in onReceive, so this works only once permission has been
        // granted and the interface has been claimed.
        return usbInterface.getName();
    }

    @Override
    public String getDeviceAddress() {
        return usbDevice.getDeviceName();
    }

    @Override
    public String getProductName() {
        return usbDevice.getProductName();
    }

    private boolean isCurrentDevice(UsbDevice usbDevice) {
        return this.usbDevice.getDeviceName().equals(usbDevice.getDeviceName());
    }


    /**
     * Throws NULL_USB_DEVICE when the broadcast carries no device, and NOT_CURRENT_DEVICE when it
     * names another device.
     */
    private UsbDevice extractUsbDevice(Intent intent) throws UsbException {
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (usbDevice == null)
            throw new UsbException(UsbException.UsbError.NULL_USB_DEVICE);
        checkCurrentDevice(usbDevice);
        return usbDevice;
    }

    /**
     * A timeout of 0 makes bulkTransfer wait without limit. A negative result means failure, and
     * then nothing is reported. On success the listener gets the payload unwrapped from the packet
     * just built: sending 01 03 AA BB CC reports AA BB CC. An empty send builds 01 00, which
     * unpackPacket rejects, so only a log line follows.
     */
    private void writeBytes(byte[] data) {
        int stat = connection.bulkTransfer(writeEndpoint, data, data.length, 0);
        if (stat >= 0) {
            try {
                GLog.v(tag, "TX", data);
                dataListener.onDataSent(getDeviceId(), UsbTransport.this.getCommunicationType(), unpackPacket((byte) 0x01, data));
            } catch (UsbException e) {
                logError(UsbException.UsbError.RECEIVE_ZERO_PACKET_LENGTH_DATA);
            }
        }
    }

    @Override
    public void connect() {
        // Works only from DISCONNECTED and makes fresh executors each time. The system answers
        // requestPermission with a broadcast carrying the ACTION_USB_PERMISSION action, which
        // permissionReceiver handles.
        if (getConnectionState() == ConnectionState.DISCONNECTED) {
            IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(permissionReceiver, permissionFilter);
            GLog.v(tag, "connect: start to connect");
            receiveExecutor = Executors.newSingleThreadExecutor();
            writeExecutor = Executors.newSingleThreadExecutor();
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            updateConnectionState(ConnectionState.CONNECTING);
            usbManager.requestPermission(usbDevice, permissionIntent);
        } else
            GLog.v(tag, "Is connecting or already connected");
    }

    /**
     * Returns the payload after the two header bytes: 01 02 AA BB gives AA BB. A different first
     * byte gives null. The length byte is signed, so values of 0x80 and up become negative. Those,
     * and lengths longer than the data, make the copy throw, which is caught, so the result is
     * null. A zero length throws UsbException.
     */
    private byte[] unpackPacket(byte packetToken, byte[] data) throws UsbException {
        GLog.v("Decompose ", GTool.bytesToHexString(data, " "));
        if (data[0] == packetToken) {
            int length = data[1];
            if (length != 0) {
                try {
                    byte[] actData = new byte[length];
                    System.arraycopy(data, 2, actData, 0, length);
                    return actData;
                } catch (Exception e) {
                    GLog.v("Decompose Failed", GTool.bytesToHexString(data, " "));
                }
            } else {
                throw new UsbException(UsbException.UsbError.RECEIVE_ZERO_PACKET_LENGTH_DATA);
            }
        }
        return null;
    }

    /**
     * Calls the listener on every update, even when the state has not changed. It runs on the
     * receiver's thread and on the receive thread.
     */
    private void updateConnectionState(ConnectionState state) {
        GLog.v(tag, "didUpdateConnectionState: " + state);
        this.connectionState = state;
        this.stateListener.onStateChanged(UsbTransport.this.getCommunicationType(), state);
    }

    private UsbEndpoint findEndpoint(int index) {
        return usbInterface.getEndpoint(index);
    }

    /**
     * A broadcast without the granted extra counts as refused.
     */
    private void checkPermissionIntent(Intent intent) throws UsbException {
        if (!ACTION_USB_PERMISSION.equals(intent.getAction())) {
            throw new UsbException(UsbException.UsbError.NOT_USB_PERMISSION_ACTION);
        }
        if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            throw new UsbException(UsbException.UsbError.FAILURE_GRANTED_USB_PERMISSION);
        }
    }

    private void checkCurrentDevice(UsbDevice usbDevice) throws UsbException {
        if (!isCurrentDevice(usbDevice)) {
            throw new UsbException(UsbException.UsbError.NOT_CURRENT_DEVICE);
        }
    }

    /**
     * Validates the intent, opens the device, claims interface 1 and takes endpoint 0 for reads
     * and endpoint 1 for writes, then starts the receive loop, which reports CONNECTED. Any
     * UsbException reports DISCONNECTED, and one about this device releases the resources first.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            try {
                UsbDevice usbDevice = extractUsbDevice(intent);
                checkCurrentDevice(usbDevice);
                checkPermissionIntent(intent);
                connection = openConnection();
                // Interface index 1 must exist. A device with fewer interfaces throws an index
                // exception, which is not a UsbException and so is not caught below.
                usbInterface = UsbTransport.this.usbDevice.getInterface(1);
                claimUsbInterface();
                readEndpoint = findEndpoint(0);
                readRequest = new UsbRequest();

                // Binds the request to the read endpoint so the receive loop can queue it and
                // match it against requestWait.
                readRequest.initialize(connection, readEndpoint);
                writeEndpoint = findEndpoint(1);
                receiveExecutor.execute(receiveTask);
            } catch (UsbException e) {
                GLog.v(tag, "onReceive: disconnect");
                // A refusal or failure for this device releases it while still CONNECTING, so the
                // receiver and executors go too. Another device's answer releases nothing.
                if (!UsbException.UsbError.NOT_CURRENT_DEVICE.name().equals(e.getMessage())) {
                    releaseResources();
                }
                updateConnectionState(ConnectionState.DISCONNECTED);
                // The message is a UsbError name, so valueOf turns it back into the enum for
                // logging.
                logError(UsbException.UsbError.valueOf(e.getMessage()));
            }
        }
    };

    private void logError(UsbException.UsbError error) {
        switch (error) {
            case NULL_USB_DEVICE:
                GLog.w(tag, "Fail to get current device!");
                break;
            case NOT_USB_PERMISSION_ACTION:
                GLog.w(tag, "Not requesting USB permission action!");
                break;
            case FAILURE_GRANTED_USB_PERMISSION:
                GLog.w(tag, "Failure granted usb permission!");
                break;
            case NOT_CURRENT_DEVICE:
                GLog.w(tag, "Not current device!");
                break;
            case FAILURE_OPEN_USB_DEVICE:
                GLog.w(tag, "Failure open usb device!");
                break;
            case RECEIVE_ZERO_PACKET_LENGTH_DATA:
                GLog.v(tag, "Hid Packet length is zero!");
                break;
            case FAILURE_CLAIM_INTERFACE:
                GLog.w(tag, "Failure claiming interface!");
                break;
        }
    }

    /**
     * Splits data into chunks of at most maxPacketSize - 2 bytes, leaving room for the header.
     * With a 64-byte max, 130 bytes become 62 + 62 + 6 in three packets. Does nothing unless
     * connected, since the write endpoint is found only once the device is open.
     */
    @Override
    public void send(byte[] data) {
        GLog.v(tag, "send");
        if (connectionState == ConnectionState.CONNECTED && writeExecutor != null && !writeExecutor.isShutdown()) {
            int packetCount = 0;
            List<byte[]> byteList = new ArrayList<>();
            int packetLength = this.writeEndpoint.getMaxPacketSize();
            if (data.length > packetLength - 2) {
                packetCount = 1;
                // For a 62-byte chunk size, (130 - 1) / 62 + 1 = 3. Subtracting 1 keeps an exact
                // multiple such as 124 bytes at (123 / 62) + 1 = 2 packets.
                packetCount = (data.length - 1) / (packetLength - 2) + packetCount;
            } else
                packetCount++;
            for (int i = 0; i < packetCount; i++) {
                byte[] toBuffer;
                // The last chunk takes the remainder: 130 - 62 * 2 = 6 bytes, or a full 62 bytes
                // when the length is an exact multiple.
                if (i == packetCount - 1)
                    toBuffer = new byte[data.length - (packetLength - 2) * i];
                else
                    toBuffer = new byte[packetLength - 2];
                System.arraycopy(data, (packetLength - 2) * i, toBuffer, 0, toBuffer.length);
                byteList.add(toBuffer);
            }

            for (int i = 0; i < byteList.size(); i++) {
                byte[] packet = packPacket((byte) 0x01, byteList.get(i));
                // One writer thread, so the chunks of one message go out in order.
                writeExecutor.execute(() -> writeBytes(packet));
            }
        }
    }


    @Override
    public void destroy() {
        releaseResources();
        // Without a context, a later connect cannot register its receiver, so the transport cannot
        // connect again after this.
        context = null;
    }

    @Override
    public void send(byte[] data, String deviceId) {
        this.send(data);
    }

    /**
     * Adds the two header bytes in front of the data: header 0x01 with AA BB gives 01 02 AA BB.
     * The length is cast to a byte.
     */
    private byte[] packPacket(byte headerToken, byte[] data) {
        byte[] packet = new byte[data.length + 2];
        packet[0] = headerToken;
        packet[1] = (byte) data.length;
        System.arraycopy(data, 0, packet, 2, data.length);
        return packet;
    }

    public class UsbReceiveTask implements Runnable {
        @Override
        public void run() {
            updateConnectionState(ConnectionState.CONNECTED);
            while (!Thread.currentThread().isInterrupted()) {
                // A new buffer the size of one max packet is used for each read. array() then
                // returns the whole buffer, with zeros after the bytes that arrived.
                ByteBuffer buffer = ByteBuffer.allocate(readEndpoint.getMaxPacketSize());
                // From API 26 the ByteBuffer overload of queue is used. Older releases take the
                // length as a separate argument.
                if (Build.VERSION.SDK_INT >= 26)
                    readRequest.queue(buffer);
                else
                    readRequest.queue(buffer, readEndpoint.getMaxPacketSize());
                // Blocks until a queued request on this connection completes. A null result
                // releases everything, and the shutdownNow inside that interrupts this thread, so
                // the loop ends and reports DISCONNECTED.
                UsbRequest usbRequest = connection.requestWait();
                if (usbRequest == readRequest) {
                    byte[] tempReadBuffer = buffer.array();
                    GLog.v(tag, "RX", tempReadBuffer);
                    // Only a positive length byte is unpacked. Empty packets, and length bytes of
                    // 0x80 and up, are skipped.
                    if (tempReadBuffer[1] > 0) {
                        try {
                            dataListener.onDataReceived(getDeviceId(), UsbTransport.this.getCommunicationType(), unpackPacket((byte) 0x01, tempReadBuffer));
                        } catch (UsbException e) {
                            logError(UsbException.UsbError.RECEIVE_ZERO_PACKET_LENGTH_DATA);

                        }
                    }
                } else if (usbRequest == null) {
                    releaseResources();
                }
            }
            GLog.v(tag, Thread.currentThread().toString() + "Stop receiving data! ");
            updateConnectionState(ConnectionState.DISCONNECTED);
        }
    }
}
