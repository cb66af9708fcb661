/*
 * Exchanges data with one USB device through bulk transfers, framing each packet as a report id
 * byte, a length byte and a payload. connect() registers a broadcast receiver, creates a receive
 * executor and a send executor, reports CONNECTING and asks UsbManager for permission. The
 * permission broadcast then checks the device and the grant, opens the device, claims interface 1,
 * takes its endpoints 0 and 1 as in and out, and starts the receive loop. send() splits data into
 * chunks that fit the out endpoint's packet size, wraps each one, and queues the transfers.
 * Failures are thrown as UsbException and end in handleError, which only logs them.
 */
package com.util.io.device.transceiver.usb;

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
import com.util.io.device.transceiver.Transceiver;
import com.util.tools.GLog;
import com.util.tools.GTool;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.dradador.CommunicationType.USB;
import static com.dradador.ConnectionState.CONNECTED;
import static com.dradador.ConnectionState.CONNECTING;
import static com.dradador.ConnectionState.DISCONNECTED;
import static com.util.io.device.transceiver.usb.UsbTransceiver.UsbException.UsbErrorType.FAILURE_OPEN_USB_DEVICE;
import static com.util.io.device.transceiver.usb.UsbTransceiver.UsbException.UsbErrorType.NULL_USB_DEVICE;
import static com.util.io.device.transceiver.usb.UsbTransceiver.UsbException.UsbErrorType.RECEIVE_ZERO_PACKET_LENGTH_DATA;

public class UsbTransceiver extends Transceiver {
    /**
     * The same action string builds the permission PendingIntent, filters permissionReceiver and
     * is checked in checkPermissionIntent, so all three stay consistent only while they share this
     * constant.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.myapplication.USB_PERMISSION";

    static class UsbException extends Exception {
        UsbException(UsbErrorType usbErrorType) {
            // The message is the enum constant's name, so onReceive can recover the type with
            // valueOf(exception.getMessage()).
            super(usbErrorType.name());
        }

        enum UsbErrorType {
            NULL_USB_DEVICE, NOT_USB_PERMISSION_ACTION, FAILURE_GRANTED_USB_PERMISSION,
            NOT_CURRENT_DEVICE, FAILURE_OPEN_USB_DEVICE, RECEIVE_ZERO_PACKET_LENGTH_DATA, FAILURE_CLAIM_INTERFACE
        }
    }

    /**
     * Appending this object's toString() separates the log lines of different transceivers.
     */
    private final String logTag = UsbTransceiver.class.getSimpleName() + toString();
    private UsbDevice device;
    private UsbInterface usbInterface;
    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private Context context;
    private UsbRequest receiveRequest;
    private UsbEndpoint inEndpoint, outEndpoint;
    /**
     * Unlike the TCP transceiver, this class keeps its state in this field instead of an info
     * object.
     */
    private ConnectionState connectionState;
    private UsbReceiveTask receiveTask;
    private ExecutorService receiveExecutor, sendExecutor;


    public UsbTransceiver(Context context, UsbDevice device) {
        this.connectionState = DISCONNECTED;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.device = device;
        this.context = context;
        // One receive task is created per transceiver and is reused by every connect().
        receiveTask = new UsbReceiveTask();
    }

    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            try {
                UsbDevice usbDevice = extractDevice(intent);//Throws if the intent carries no device.
                checkCurrentDevice(usbDevice);//Throws if usbDevice is not the current device.
                checkPermissionIntent(intent);//Throws unless this is a granted permission result.
                // openDevice() must succeed before claimInterface() and
                // receiveRequest.initialize(), which both use the connection.
                connection = openDevice();
                usbInterface = device.getInterface(1);
                claimInterface();
                inEndpoint = getEndpoint(0);
                receiveRequest = new UsbRequest();
                receiveRequest.initialize(connection, inEndpoint);
                outEndpoint = getEndpoint(1);
                // receiveExecutor exists here only because connect() created it before asking for
                // permission; CONNECTED is reported by the task itself.
                receiveExecutor.execute(receiveTask);
            } catch (UsbException exception) {
                GLog.v(logTag, "onReceive: disconnect");
                UsbTransceiver.this.updateConnectionState(DISCONNECTED);
                handleError(UsbException.UsbErrorType.valueOf(exception.getMessage()));
            }
        }
    };

    private UsbDeviceConnection openDevice() throws UsbException {
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) throw new UsbException(FAILURE_OPEN_USB_DEVICE);
        return connection;
    }

    @Override
    public void connect() {
        // Only a DISCONNECTED transceiver starts a connection; calls while CONNECTING or CONNECTED
        // just log.
        if (this.getConnectionState() == DISCONNECTED) {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(permissionReceiver, filter);
            GLog.v(logTag, "connect: start to connect");
            receiveExecutor = Executors.newSingleThreadExecutor();
            sendExecutor = Executors.newSingleThreadExecutor();
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            connectionState = CONNECTING;
            this.updateConnectionState(CONNECTING);
            // The answer comes back as an ACTION_USB_PERMISSION broadcast to permissionReceiver,
            // which does the rest of the setup.
            usbManager.requestPermission(device, permissionIntent);
        }else{
            GLog.v(logTag, "Is connecting or already connected");
        }
    }

    @Override
    public void destroy() {
        releaseResources();
        context = null;
    }

    @Override
    public void disconnect() {
        releaseResources();
    }

    @Override
    public boolean equals(Object obj) {
        return ((obj instanceof UsbTransceiver) && this.getDeviceId().equals(((UsbTransceiver) obj).getDeviceId()));
    }

    private void releaseResources() {
        // Does nothing when already DISCONNECTED. It does not change the state itself:
        // shutdownNow() interrupts the receive thread, whose loop then reports DISCONNECTED.
        if (connectionState != DISCONNECTED) {
            try {
                context.unregisterReceiver(permissionReceiver);
            } catch (IllegalArgumentException e) {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, for example on a second release.
                GLog.v(logTag, "releaseResource: receiver is already unregister!");
            }
            if (receiveExecutor != null && !receiveExecutor.isShutdown())
                receiveExecutor.shutdownNow();
            if (sendExecutor != null && !sendExecutor.isShutdown())
                sendExecutor.shutdownNow();
            if (connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
            }
        }
    }

    private boolean isCurrentDevice(UsbDevice usbDevice) {
        // Devices are matched by their system device name, the same value getDeviceId() returns.
        return device.getDeviceName().equals(usbDevice.getDeviceName());
    }


    private UsbDevice extractDevice(Intent intent) throws UsbException {
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (usbDevice == null) throw new UsbException(NULL_USB_DEVICE);
        checkCurrentDevice(usbDevice);
        return usbDevice;
    }

    private void updateConnectionState(ConnectionState connectionState) {
        GLog.v(logTag, "didUpdateConnectionState: " + connectionState);
        this.connectionState = connectionState;
        this.connectionUpdatedListener.onUpdateConnection(CommunicationType.USB, connectionState);
    }

    /**
     * Expects byte 0 to be reportId and byte 1 the payload length, with the payload from byte 2.
     * For example, {0x01, 0x03, a, b, c, ...} gives {a, b, c}. It returns null when the report id
     * differs or the copy fails.
     */
    private byte[] decomposePacket(byte reportId, byte[] readBytes) throws UsbException {
        byte[] readData = null;
        GLog.v("Decompose ", GTool.bytesToHexString(readBytes, " "));
        if (readBytes[0] == reportId) {
            byte packetDataLength = readBytes[1];
            if (packetDataLength != 0x00) {
                try {
                    // The length is a signed byte, so values 0x80 to 0xFF are negative and make
                    // this allocation throw; the catch then returns null. A length longer than the
                    // bytes present makes arraycopy throw and also gives null.
                    readData = new byte[packetDataLength];
                    System.arraycopy(readBytes, 2, readData, 0, packetDataLength);
                } catch (Exception e) {
                    readData = null;
                    GLog.v("Decompose Failed", GTool.bytesToHexString(readBytes, " "));
                }
            } else {
                throw new UsbException(RECEIVE_ZERO_PACKET_LENGTH_DATA);
            }
        }
        return readData;
    }

    private void claimInterface() throws UsbException {
        if (!connection.claimInterface(usbInterface, true)) {
            throw new UsbException(UsbException.UsbErrorType.FAILURE_CLAIM_INTERFACE);
        }
    }

    private UsbEndpoint getEndpoint(int index) {
        return usbInterface.getEndpoint(index);
    }

    private void checkPermissionIntent(Intent intent) throws UsbException {
        if (!ACTION_USB_PERMISSION.equals(intent.getAction())) {
            throw new UsbException(UsbException.UsbErrorType.NOT_USB_PERMISSION_ACTION);
        }
        if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            throw new UsbException(UsbException.UsbErrorType.FAILURE_GRANTED_USB_PERMISSION);
        }
    }

    private void checkCurrentDevice(UsbDevice newDevice) throws UsbException {
        if (!isCurrentDevice(newDevice)) {
            throw new UsbException(UsbException.UsbErrorType.NOT_CURRENT_DEVICE);
        }
    }

    @Override
    public void send(byte[] data) {
        GLog.v(logTag, "send");
        // Before connect() or after release the executor is missing or shut down, and the data is
        // dropped without notice.
        if (sendExecutor != null && !sendExecutor.isShutdown()) {
            List<byte[]> datList = new ArrayList<>();
            int mtuSize = outEndpoint.getMaxPacketSize();
            int totalPackageNum;
            // Each chunk holds at most mtuSize - 2 bytes, leaving room for the two header bytes,
            // and this is a ceiling division. With mtuSize 64 and 130 bytes: (130 + 61) / 62 = 3
            // chunks of 62, 62 and 6 bytes.
            if (data.length > (mtuSize - 2)) totalPackageNum = (data.length + (mtuSize - 2) - 1) / (mtuSize - 2);
            else totalPackageNum = 1;
            for (int currentPackageNum = 0; currentPackageNum < totalPackageNum; currentPackageNum++) {
                byte[] subData;
                if (currentPackageNum == totalPackageNum - 1) {
                    // The last chunk takes the remainder: 130 - 62 * 2 = 6. Empty data still makes
                    // one zero-length chunk, sent as {0x01, 0x00}.
                    subData = new byte[data.length - (mtuSize - 2) * currentPackageNum];
                } else {
                    subData = new byte[mtuSize - 2];
                }
                System.arraycopy(data, (mtuSize - 2) * currentPackageNum, subData, 0, subData.length);
                datList.add(subData);
            }
            for (int i = 0; i < datList.size(); i++) {
                // Report id 0x01 matches the id that decomposePacket expects in transferBytes and
                // the receive loop.
                byte[] txData = wrapPacket((byte) 0x01, datList.get(i));
                // Each chunk is a separate task on the one send thread, so the chunks of one message
                // are transferred in order.
                this.sendExecutor.execute(() -> transferBytes(txData));
            }
        }
    }

    @Override
    public CommunicationType getCommunicationType() {
        return CommunicationType.USB;
    }

    @Override
    public String getDeviceId() {
        return device.getDeviceName();
    }

    @Override
    public String getDeviceName() {
        return device.getProductName();
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public String getDefaultChannelId() {
        // The channel id is the claimed interface's name.
        return usbInterface.getName();
    }

    public class UsbReceiveTask implements Runnable {
        @Override
        public void run() {
            // CONNECTED is reported as soon as the loop starts, once the interface has been
            // claimed and the endpoints set.
            UsbTransceiver.this.updateConnectionState(CONNECTED);
            while (!Thread.currentThread().isInterrupted()) {
                // A fresh buffer the size of one max packet is queued each round; array() returns
                // the whole buffer, so the length byte decides how much of it is payload.
                ByteBuffer byteBuffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                // From API 26 the buffer's own limit gives the request length; earlier versions
                // need the length argument.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    receiveRequest.queue(byteBuffer);
                } else {
                    receiveRequest.queue(byteBuffer, inEndpoint.getMaxPacketSize());
                }
                // requestWait() blocks until a queued request on this connection completes, and
                // returns null on error.
                UsbRequest request = connection.requestWait();
                if (request == receiveRequest) {
                    byte[] receivedBytes = byteBuffer.array();
                    GLog.v(logTag, "RX", receivedBytes);
                    // A length byte of zero or above 0x7F is not positive, so such packets are
                    // skipped without decoding; a report id other than 0x01 makes the listener
                    // receive null.
                    if (receivedBytes[1] > 0) {
                        try {
                            transceivedListener.onTransceiverReceive(getDefaultChannelId(), CommunicationType.USB
                                    , decomposePacket((byte) 0x01, receivedBytes));
                        } catch (UsbException exception) {
                            handleError(RECEIVE_ZERO_PACKET_LENGTH_DATA);
                        }
                    }
                } else {
                    if (request == null) {
                        // releaseResources() interrupts this thread through shutdownNow(), so the
                        // loop stops at its next check.
                        releaseResources();
                    }
                }
            }
            GLog.v(logTag, Thread.currentThread().toString() + "Stop receiving data! ");
            UsbTransceiver.this.updateConnectionState(DISCONNECTED);
        }
    }

    @Override
    public void send(byte[] data, String channelId) {
        send(data);
    }

    private void transferBytes(byte[] bytes) {
        // A timeout of 0 waits without limit. A negative result means the transfer failed, and
        // then the listener is not told.
        int result = connection.bulkTransfer(outEndpoint, bytes, bytes.length, 0);
        if (result >= 0) {
            try {
                GLog.v(logTag, "TX", bytes);
                // The listener gets the unwrapped payload, recovered by decoding the packet just
                // sent; the zero-length chunk of an empty send reaches the catch below.
                transceivedListener.onTransceiverSend(getDefaultChannelId(), USB, decomposePacket((byte) 0x01, bytes));

            } catch (
                    UsbException exception) {
                handleError(RECEIVE_ZERO_PACKET_LENGTH_DATA);
            }
        }
    }

    private byte[] wrapPacket(byte reportId, byte[] data) {
        //The first byte of UsbRequest data is the report id, Transceiver default is 1.
        byte[] totalPackage = new byte[data.length + 2];
        totalPackage[0] = reportId;
        // The length fits in the one header byte only up to 255; longer chunks would wrap when
        // cast.
        totalPackage[1] = (byte) data.length;
        System.arraycopy(data, 0, totalPackage, 2, data.length);
        return totalPackage;
    }

    private void handleError(UsbException.UsbErrorType errorType) {
        // Every error is only logged here; any state change has already happened in the caller.
        switch (errorType) {
            case NULL_USB_DEVICE:
                GLog.w(logTag, "Fail to get current device!");
                break;
            case NOT_USB_PERMISSION_ACTION:
                GLog.w(logTag, "Not requesting USB permission action!");
                break;
            case FAILURE_GRANTED_USB_PERMISSION:
                GLog.w(logTag, "Failure granted usb permission!");
                break;
            case NOT_CURRENT_DEVICE:
                GLog.w(logTag, "Not current device!");
                break;
            case FAILURE_OPEN_USB_DEVICE:
                GLog.w(logTag, "Failure open usb device!");
                break;
            case RECEIVE_ZERO_PACKET_LENGTH_DATA:
                GLog.v(logTag, "Hid Packet length is zero!");
                break;
            case FAILURE_CLAIM_INTERFACE:
                GLog.w(logTag, "Failure claiming interface!");
                break;
        }
    }
}
