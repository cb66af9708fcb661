/*
 * Drives one Bluetooth Low Energy peripheral through Android's BluetoothGatt API as a Transceiver.
 * connect() opens a gatt client and arms a 20 s timeout. gattCallback then moves through service
 * discovery and one or two notification descriptor writes before it reports CONNECTED. Outgoing
 * payloads wait in paired FIFO queues of bytes and characteristic UUIDs, with one write in flight
 * at a time: send() starts a write when writeReady is set, and onCharacteristicWrite starts the
 * next one, splitting payloads longer than 20 bytes. Caller threads and the gatt callback share
 * gatt, writeReady, enableCount and the queues.
 */
package com.util.io.device.transceiver.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dradador.CommunicationType;
import com.dradador.ConnectionState;
import com.util.io.device.transceiver.OnConnectionUpdatedListener;
import com.util.io.device.transceiver.Transceiver;
import com.util.tools.GLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Connection state lives in the info object rather than in this class.
 */
public class BleTransceiver extends Transceiver {

    // Fields
    private static final String LOG_TAG = "BleTransceiver";

    /**
     * Holds the name, the address used as device id, the gatt UUIDs and the current connection
     * state, which getConnectionState reads.
     */
    private BleTransceiverInfo info;
    /**
     * Main-looper handler used only for the connection timeout check; updateConnectionState clears
     * it with removeCallbacksAndMessages(null).
     */
    private Handler handler;
    private Context context;
    /**
     * Peripheral to connect to; it stays null if the deprecated constructor could not get a
     * manager or an adapter.
     */
    private BluetoothDevice device;
    /**
     * Payloads waiting to be written, paired by position with uuidQueue, so the two queues are
     * always added to and polled together.
     */
    private ConcurrentLinkedQueue<byte[]> writeQueue;
    /**
     * The characteristic of each queued payload, in the same order as writeQueue.
     */
    private ConcurrentLinkedQueue<UUID> uuidQueue;
    /**
     * True when no characteristic write is in flight; send() clears it before starting a write,
     * and it is set again when the queue runs dry or a write cannot start.
     */
    private boolean writeReady;
    /**
     * Current gatt client; it is null before connect() and after closeGatt(), which the asserting
     * helpers turn into BleGattException code 1.
     */
    private BluetoothGatt gatt;
    /**
     * Count of successful notification descriptor writes since the last reset; 2, or 1 when there
     * is no module notify characteristic, leads to CONNECTED.
     */
    private int enableCount;
    /**
     * Serializes send and writeData with onCharacteristicWrite so that a chunk and its follow-up
     * write do not interleave.
     */
    private final Object gattLock = new Object();

    // Public methods

    /**
     * Constructor
     *
     * @param context
     * @param info
     */
    @Deprecated
    public BleTransceiver(Context context, BleTransceiverInfo info) {
        this.context = context;
        this.info = info;
        // Resolves device from info's device id used as a Bluetooth address; this constructor sets
        // no gatt UUIDs, so it relies on what info already holds.
        initBluetoothDevice(info);
        initQueue();
        // Timeout checks are posted to the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Constructor
     *
     * @param context
     * @param device
     * @param serviceUuid
     * @param characteristicModuleWrite
     * @param characteristicModuleNotify
     * @param characteristicMainWrite
     * @param characteristicMainNotify
     * @param descriptorNotify
     */
    public BleTransceiver(
            Context context,
            BluetoothDevice device,
            UUID serviceUuid,
            UUID characteristicModuleWrite,
            UUID characteristicModuleNotify,
            UUID characteristicMainWrite,
            UUID characteristicMainNotify,
            UUID descriptorNotify) {

        this.context = context;
        // The device address becomes the device id, so equals() compares peripherals by address.
        this.info = new BleTransceiverInfo(device.getName(), device.getAddress());
        this.info.setBleGattUuid(serviceUuid, characteristicModuleWrite, characteristicModuleNotify,
                characteristicMainWrite, characteristicMainNotify, descriptorNotify);

        this.device = device;
        initQueue();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void connect() {

        // Closes any previous gatt so that a repeated connect() does not leave an old client open.
        closeGatt();
        enableCount = 0;
        // Lets the first send after connecting start its write immediately.
        writeReady = true;
        connectGatt(device);
        // If the state is not CONNECTED 20 s later, checkConnectionTimeout closes the gatt and
        // reports a timeout.
        scheduleTimeout();
    }

    @Override
    public void destroy() {
        // Only the gatt is closed; the listeners and any queued payloads are left as they are.
        closeGatt();
    }

    @Override
    public void disconnect() {

        try {
            enableCount = 0;
            // With no gatt this throws code 1, which is only logged, and removeBond is then
            // skipped as well.
            assertGattAvailable();
            gatt.disconnect();
            // Also removes the pairing with the device after the disconnect request.
            removeBond();
        } catch (BleGattException e) {
            GLog.v(LOG_TAG, e.getMessage());
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Compares by device id only, so two instances for the same address are equal.
        return (obj instanceof BleTransceiver && this.getDeviceId().equals(((BleTransceiver) obj).getDeviceId()));
    }

    @Override
    public CommunicationType getCommunicationType() {
        return CommunicationType.BLE;
    }

    @Override
    public ConnectionState getConnectionState() {
        return this.info.getConnectionState();
    }

    @Override
    public String getDefaultChannelId() {
        // The main write characteristic UUID as a string, which send(byte[], String) parses back
        // into a UUID.
        return info.getCharacteristicMainWrite().toString();
    }

    @Override
    public String getDeviceId() {
        return info.getDeviceId();
    }

    @Override
    public String getDeviceName() {
        return info.getDeviceName();
    }

    @Override
    public void send(byte[] data) {
        // Without a channel, data goes to the main write characteristic.
        send(data, info.getCharacteristicMainWrite());
    }

    public void setDeviceName(String deviceName) {
        this.info.setDeviceName(deviceName);
    }

    // Private methods

    /**
     * @throws BleGattException
     */
    private void assertGattAvailable() throws BleGattException {
        // Every helper that uses gatt calls this first; code 1 maps to the null-gatt message.
        if (gatt == null) {
            throw new BleGattException(1);
        }
    }

    /**
     * Close the gatt object.
     */
    private void closeGatt() {
        try {
            assertGattAvailable();
            gatt.close();
            // Clearing the field makes later close, disconnect or write calls report code 1
            // instead of reaching a closed client.
            gatt = null;
        } catch (BleGattException e) {
            GLog.v(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Initializes the write queue.
     */
    private void initQueue() {
        // Resetting writeReady here lets the first send start a write at once.
        writeReady = true;
        writeQueue = new ConcurrentLinkedQueue<>();
        uuidQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Checks if the connection has timed out and cancels it if necessary.
     */
    private void checkConnectionTimeout() {
        try {
            // Any state other than CONNECTED at check time counts as a timeout, including a link
            // that is still discovering services or enabling notifications.
            if (getConnectionState() != ConnectionState.CONNECTED) {
                assertGattAvailable();
                gatt.close();
                // The state is set directly rather than through updateConnectionState, so the
                // listener gets onConnectionTimeout and no onUpdateConnection call.
                this.info.setConnectionState(ConnectionState.DISCONNECTED);
                if (connectionUpdatedListener != null) {
                    connectionUpdatedListener.onConnectionTimeout(CommunicationType.BLE);
                }
            }
        } catch (BleGattException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a timeout check for the connection.
     */
    private void scheduleTimeout() {
        // 20000 ms; the pending check is removed whenever updateConnectionState moves to any state
        // other than CONNECTING.
        handler.postDelayed(this::checkConnectionTimeout, 20000L);
    }

    /**
     * Removes the bond.
     */
    private void removeBond() {
        try {
            // removeBond is looked up by name through reflection; any exception, including a
            // missing method, is only printed.
            Method m = device.getClass().getMethod("removeBond");
            boolean bondState = (boolean) m.invoke(device);
            GLog.v(LOG_TAG, "bondState:" + bondState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void send(byte[] data, String connectionId) {
        // UUID.fromString throws IllegalArgumentException for a string that is not in UUID form.
        send(data, UUID.fromString(connectionId));
    }

    /**
     * Sends data via BLE
     *
     * @param data
     * @param characteristicUuid
     */
    public void send(byte[] data, UUID characteristicUuid) {
        // Every payload is queued with its characteristic. A write starts only when none is in
        // flight, and onCharacteristicWrite drains the rest. gattLock is the callback's lock, so
        // a payload is never queued between its empty check and writeReady.
        synchronized (gattLock) {
            writeQueue.add(data);
            uuidQueue.add(characteristicUuid);
            // When writeReady is false a write is in flight and the payload only waits. The poll
            // returns the oldest pair, which is this payload only if the queue was empty before
            // it.
            if (writeReady) {
                writeReady = false;
                writeData(writeQueue.poll(), uuidQueue.poll());
            }
        }
    }

    /**
     * Writes data to the specified characteristic.
     *
     * @param data
     * @param characteristicUuid
     */
    private void writeData(byte[] data, UUID characteristicUuid) {
        // gattLock is reentrant, so entering it again from send() or onCharacteristicWrite does
        // not block.
        synchronized (gattLock) {
            BluetoothGattService service;
            BluetoothGattCharacteristic characteristic;
            try {
                // Each step throws when it does not succeed: missing gatt (1), missing service
                // (2), missing characteristic (3) or a rejected write (16).
                service = getService(info.getService());
                characteristic = getCharacteristic(service, characteristicUuid);
                writeCharacteristic(data, characteristic);
            } catch (Exception e) {
                GLog.v(LOG_TAG, "Write Data: " + e.getMessage());
                // The payload is dropped and writeReady is reset, so the next send() starts again
                // from the oldest queued payload.
                writeReady = true;
            }
        }
    }

    /**
     * Enables or disables notifications for the specified characteristic.
     *
     * @param enable
     * @param characteristicUuid
     */
    private void enableNotification(boolean enable, UUID characteristicUuid) {
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        try {
            GLog.v(LOG_TAG, "enableNotification: " + characteristicUuid.toString());
            service = getService(info.getService());
            characteristic = getCharacteristic(service, characteristicUuid);
            // The descriptor is looked up before notification is enabled locally, so a missing
            // descriptor (code 4) leaves the characteristic untouched.
            descriptor = getDescriptor(characteristic);
            setCharacteristicNotification(enable, characteristic);
            // The result of this write arrives in onDescriptorWrite, which advances enableCount
            // toward CONNECTED.
            writeDescriptorValue(enable, descriptor);
        } catch (Exception e) {
            // Errors are only logged; no onDescriptorWrite follows, so the state stays CONNECTING
            // until the timeout check closes the gatt.
            GLog.v(LOG_TAG, "enableNotification: " + e.getMessage());
        }
    }

    /**
     * @param serviceUuid
     * @return the service
     * @throws Exception
     */
    private BluetoothGattService getService(UUID serviceUuid) throws Exception {
        BluetoothGattService service;
        assertGattAvailable();
        // Returns null when services have not been discovered or the peripheral lacks this
        // service; that case becomes code 2.
        service = gatt.getService(serviceUuid);
        if (service == null) {
            throw new BleGattException(2);
        } else {
            return service;
        }
    }

    /**
     * @param service
     * @param characteristicUuid
     * @return the characteristic
     * @throws Exception
     */
    private BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service, UUID characteristicUuid) throws Exception {
        BluetoothGattCharacteristic characteristic;
        characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            throw new BleGattException(3);
        } else {
            return characteristic;
        }
    }

    /**
     * @param characteristic
     * @return the notify descriptor
     * @throws Exception
     */
    private BluetoothGattDescriptor getDescriptor(BluetoothGattCharacteristic characteristic) throws Exception {
        BluetoothGattDescriptor descriptor;
        GLog.v(LOG_TAG, "getDescriptor: " + info.getDescriptorNotify());
        // The same descriptor UUID from info is used for every notify characteristic.
        descriptor = characteristic.getDescriptor(info.getDescriptorNotify());
        if (descriptor == null) {
            throw new BleGattException(4);
        } else {
            return descriptor;
        }
    }

    /**
     * @param enable
     * @param characteristic
     * @throws Exception
     */
    private void setCharacteristicNotification(boolean enable, BluetoothGattCharacteristic characteristic) throws Exception {
        // gatt is not checked here; this is reached only after getService has asserted it in the
        // same call.
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            throw new BleGattException(18);
        }
    }

    /**
     * @param enable
     * @param descriptor
     * @throws Exception
     */
    private void writeDescriptorValue(boolean enable, BluetoothGattDescriptor descriptor) throws Exception {
        if (enable)
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        else
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        // False means the write was not started, which becomes code 17.
        if (!gatt.writeDescriptor(descriptor)) {
            throw new BleGattException(17);
        }
    }

    /**
     * @param data
     * @param characteristic
     * @throws Exception
     */
    private void writeCharacteristic(byte[] data, BluetoothGattCharacteristic characteristic) throws Exception {
        // The whole payload is set even when it is longer than 20 bytes; onCharacteristicWrite
        // then writes the part past 20 bytes as a new payload.
        characteristic.setValue(data);
        // The queue advances only from onCharacteristicWrite, so draining depends on that callback
        // arriving for these writes too.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        if (!gatt.writeCharacteristic(characteristic)) {
            throw new BleGattException(16);
        }
    }

    /**
     * @param info
     */
    private void initBluetoothDevice(BleTransceiverInfo info) {

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // When either lookup returns null, device is left null.
        if (bluetoothManager == null) {
            GLog.e(LOG_TAG, "Unable to initBluetoothDevice BluetoothManager.");
            return;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            GLog.e(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
            return;
        }

        // The device id is used as the Bluetooth address here.
        device = bluetoothAdapter.getRemoteDevice(info.getDeviceId());
    }

    /**
     * Updates connection status
     *
     * @param connectionState
     */
    private void updateConnectionState(ConnectionState connectionState) {

        // Any state other than CONNECTING cancels every pending handler callback, which here means
        // the timeout check, and resets the descriptor count; CONNECTING keeps the timeout armed.
        if (connectionState != ConnectionState.CONNECTING) {
            handler.removeCallbacksAndMessages(null);
            enableCount = 0;
        }
        this.info.setConnectionState(connectionState);
        GLog.v(LOG_TAG, "didUpdateConnectionState: connectionState: " + this.info.getConnectionState());
        // Read into a local so that the null check and the call use the same listener even if it
        // is replaced in between.
        OnConnectionUpdatedListener listener = connectionUpdatedListener;
        if (listener != null) {
            listener.onUpdateConnection(CommunicationType.BLE, this.info.getConnectionState());
        }
    }

    /**
     * Connect to gatt
     *
     * @param device
     */
    private void connectGatt(BluetoothDevice device) {

        try {
            GLog.v(LOG_TAG, "connectBleGatt: Trying to create a new connection.");
            // The overload that takes a transport exists from API 23 (M); TRANSPORT_AUTO lets the
            // system choose the transport.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // autoConnect false makes a direct connection attempt.
                gatt = device.connectGatt(context, false, gattCallback);
            } else {
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_AUTO);
            }
            // connectGatt can return null; that takes the catch path, which reports DISCONNECTED
            // once.
            assertGattAvailable();
            updateConnectionState(ConnectionState.CONNECTING);
        } catch (BleGattException e) {
            GLog.v(LOG_TAG, "connectBleGatt: " + e.getMessage());
            // Avoids reporting DISCONNECTED again when that is already the state.
            if (getConnectionState() != ConnectionState.DISCONNECTED) {
                updateConnectionState(ConnectionState.DISCONNECTED);
            }
        }
    }

    // Gatt callback

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            GLog.v(LOG_TAG, characteristic.getUuid().toString() + " RX", characteristic.getValue());
            if (transceivedListener != null) {
                // The first listener argument is the characteristic UUID string, and the data is
                // the notified value.
                transceivedListener.onTransceiverReceive(characteristic.getUuid().toString(), CommunicationType.BLE, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GLog.v(LOG_TAG, "onCharacteristicRead", characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            synchronized (gattLock) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                byte[] data = characteristic.getValue();
                // Payloads longer than 20 bytes are written in 20-byte chunks
                if (data.length > 20) {
                    // The value here is the whole payload given to writeCharacteristic, so the
                    // bytes past 20 are written next as their own payload and only the first 20
                    // are reported. For example, 45 bytes reports 20 and writes 25, then reports
                    // 20 and writes 5, then reports 5 and moves on to the queue.
                    byte[] newData = new byte[data.length - 20];
                    System.arraycopy(data, 20, newData, 0, newData.length);
                    writeData(newData, characteristic.getUuid());
                    data = Arrays.copyOf(data, 20);
                } else {
                    // Only the last chunk of a payload advances the queue, so chunks of one
                    // payload never interleave with the next queued payload.
                    if (writeQueue.size() == 0) {
                        // Nothing is left to write, so the next send() starts its write directly.
                        writeReady = true;
                    } else {
                        writeData(writeQueue.poll(), uuidQueue.poll());
                    }
                }

                // data now holds at most 20 bytes, the chunk counted as sent.
                GLog.v(LOG_TAG, characteristic.getUuid().toString() + " TX", data);
                if (transceivedListener != null) {
                    transceivedListener.onTransceiverSend(characteristic.getUuid().toString(), CommunicationType.BLE, data);
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            GLog.v(LOG_TAG, "onConnectionStateChange: \ngatt: " + gatt.getDevice().getAddress() +
                    "\nstatus: " + status + " newState: " + newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                GLog.v(LOG_TAG, "STATE_CONNECTED");
                // CONNECTED is not reported yet; discovery leads to onServicesDiscovered and then
                // the notification setup.
                BleTransceiver.this.gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                GLog.v(LOG_TAG, "STATE_DISCONNECTED");
                updateConnectionState(ConnectionState.DISCONNECTED);
                // Closing also clears the field, so the next connect() builds a fresh client.
                closeGatt();
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                GLog.v(LOG_TAG, "STATE_CONNECTING");
                // CONNECTING keeps the timeout check armed.
                updateConnectionState(ConnectionState.CONNECTING);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            GLog.v(LOG_TAG, "onDescriptorWrite: " + descriptor.getUuid().toString() + " status: " + status);

            // Counting happens only when a connection listener is set and the write succeeded;
            // otherwise the link is dropped through disconnect().
            if (connectionUpdatedListener != null && status == BluetoothGatt.GATT_SUCCESS) {

                enableCount++;
                // A second success means both the main and the module notifications are on.
                if (enableCount == 2) {
                    GLog.v(LOG_TAG, "onDescriptorWrite Enable Success, enable count: " + enableCount);
                    updateConnectionState(ConnectionState.CONNECTED);
                } else if (enableCount == 1) {
                    // With no module notify UUID, the main notification alone completes the
                    // connection.
                    if (info.getCharacteristicModuleNotify() != null) {
                        GLog.v(LOG_TAG, "onDescriptorWrite: enable count: " + enableCount);
                        enableNotification(true, info.getCharacteristicModuleNotify());
                    } else {
                        GLog.v(LOG_TAG, "onDescriptorWrite Enable Success, enable count: " + enableCount);
                        updateConnectionState(ConnectionState.CONNECTED);
                    }
                }
            } else {
                // disconnect() also resets enableCount and removes the bond.
                disconnect();
                GLog.v(LOG_TAG, "onDescriptorWrite: enable notify failed!");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            GLog.v(LOG_TAG, "onServicesDiscovered  Status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Starts the descriptor chain with the main notify characteristic; if discovery
                // does not succeed, the timeout check decides the outcome.
                enableNotification(true, info.getCharacteristicMainNotify());
            }
        }
    };

}
