/*
 * Drives one BLE link from GATT connect through service discovery and enabling up to two
 * notification characteristics, and only then reports CONNECTED. connect opens the GATT client and
 * starts a 20-second timer. The callback chain then discovers services, writes the indicate
 * descriptor, then the notify descriptor if one is set, and any state change other than CONNECTING
 * cancels the timer. Outgoing frames go through enqueueWrite into paired frame and UUID queues,
 * and onCharacteristicWrite sends them one at a time, resending whatever lies past 20 bytes.
 * writeLock, writeReady and both queues are shared between callers and the GATT callback, and the
 * connection state lives in the BleDevice.
 */
package com.dradador.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dradador.CommunicationType;
import com.dradador.ConnectionState;
import com.util.tools.GLog;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BleConnection extends Transport {

    private final static String TAG = "c";
    private Context context;
    private BluetoothDevice bluetoothDevice;
    /**
     * Null when no GATT client is open; closeGatt sets it back to null, and checkGatt turns a null
     * here into GattException code 1.
     */
    private BluetoothGatt gatt;
    /**
     * Bound to the main looper, so the posted timeout runs on the main thread.
     */
    private Handler handler;

    /**
     * True when no characteristic write is in flight; enqueueWrite only starts a write while it is
     * true.
     */
    private boolean writeReady;
    /**
     * Frames waiting for the previous write to finish; uuidQueue must be added to and polled in
     * step with it.
     */
    private ConcurrentLinkedQueue<byte[]> writeQueue;
    /**
     * The characteristic of each queued frame, in the same order as writeQueue.
     */
    private ConcurrentLinkedQueue<UUID> uuidQueue;
    /**
     * Successful descriptor writes in the current attempt: 1 after the indicate descriptor, 2
     * after the notify one; connect, release and every state update other than CONNECTING reset it
     * to 0.
     */
    private int enableCount;
    /**
     * Guards writeReady and both queues across callers of enqueueWrite and the GATT write
     * callback.
     */
    private final Object writeLock = new Object();
    /**
     * Holds the UUIDs, address, name and connection state that this connection reads and updates.
     */
    private BleDevice device;

    /**
     * Only changes the name held in the BleDevice, which getProductName returns.
     */
    public void setDeviceName(String name) {
        this.device.setDeviceName(name);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            GLog.v(TAG, "onConnectionStateChange: \n" +
                    "gatt: " + gatt.getDevice().getAddress() + "\n" +
                    "status: " + status + " newState: " + newState);

            // A connected link is not yet reported as CONNECTED; that waits for service discovery
            // and the descriptor writes below.
            if ((newState == BluetoothGatt.STATE_CONNECTED)) {
                GLog.v(TAG, "STATE_CONNECTED");
                BleConnection.this.gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                GLog.v(TAG, "STATE_DISCONNECTED");
                // Reporting DISCONNECTED also cancels the pending timeout; the client is then
                // closed and nulled so the next connect opens a new one.
                updateConnectionState(ConnectionState.DISCONNECTED);
                closeGatt();
            } else if ((newState == BluetoothGatt.STATE_CONNECTING)) {
                GLog.v(TAG, "STATE_CONNECTING");
                updateConnectionState(ConnectionState.CONNECTING);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            GLog.v(TAG, "onServicesDiscovered " + " Status: " + status);
            // On failed discovery nothing more happens here, and the 20-second timeout ends the
            // attempt.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The indicate characteristic is enabled first; its descriptor write callback
                // continues the chain.
                setNotification(true, device.getIndicateUuid());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (writeLock) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                // The characteristic still holds the whole value last written, so only its first
                // 20 bytes are taken as sent.
                byte[] writeDataChunk = characteristic.getValue();
                // Example: a 50-byte frame counts bytes 0–19 as sent and writes the other 30; that
                // callback writes the last 10; the 10-byte callback then moves to the next queued
                // frame or sets writeReady.
                if (writeDataChunk.length > 20) {
                    byte[] middle = new byte[writeDataChunk.length - 20];
                    System.arraycopy(writeDataChunk, 20, middle, 0, writeDataChunk.length - 20);

                    writeChunk(middle, characteristic.getUuid());
                    writeDataChunk = Arrays.copyOf(writeDataChunk, 20);
                } else {
                    // With nothing left, writeReady lets the next enqueueWrite write at once.
                    if (writeQueue.size() == 0) {
                        writeReady = true;
                    } else {
                        // The next queued frame goes to the characteristic it was sent to.
                        writeChunk(writeQueue.poll(), uuidQueue.poll());
                    }
                }
                // The logged and reported piece is at most 20 bytes, matching what this write
                // carried.
                GLog.v(TAG, characteristic.getUuid().toString() + " TX", writeDataChunk);
                if (dataListener != null) {
                    dataListener.onDataSent(characteristic.getUuid().toString(), CommunicationType.BLE, writeDataChunk);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read results are only logged; nothing reaches the data listener.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GLog.v(TAG, "onCharacteristicRead", characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notified or indicated values are forwarded with the characteristic UUID as a string.
            GLog.v(TAG, characteristic.getUuid().toString() + " RX", characteristic.getValue());
            if (dataListener != null) {
                dataListener.onDataReceived(characteristic.getUuid().toString(), CommunicationType.BLE, characteristic.getValue());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            GLog.v(TAG, "onDescriptorWrite: " + descriptor.getUuid().toString() + " status: " + status);
            // Without a state listener, or on a failed write, the connection is torn down instead
            // of continuing.
            if (stateListener == null || status != BluetoothGatt.GATT_SUCCESS) {
                release();
                GLog.v(TAG, "onDescriptorWrite: enable notify failed!");
                return;
            }

            // Trace: the indicate descriptor makes this 1; with a notify UUID, that descriptor is
            // written and its callback makes it 2, which reports CONNECTED and resets the count to
            // 0.
            BleConnection.this.enableCount++;
            if (BleConnection.this.enableCount == 2) {
                GLog.v(TAG, "onDescriptorWrite Enable Success, enable count: " + enableCount);
                updateConnectionState(ConnectionState.CONNECTED);
            } else if (BleConnection.this.enableCount == 1) {
                if (device.getNotifyUuid() != null) {
                    GLog.v(TAG, "onDescriptorWrite: enable count: " + enableCount);
                    setNotification(true, device.getNotifyUuid());
                } else {
                    GLog.v(TAG, "onDescriptorWrite Enable Success, enable count: " + enableCount);
                    updateConnectionState(ConnectionState.CONNECTED);
                }
            }
        }
    };

    /**
     * Resolves the BluetoothDevice from the BleDevice address; if no Bluetooth manager or adapter
     * exists, bluetoothDevice stays null.
     */
    @Deprecated
    public BleConnection(Context context, BleDevice device) {
        this.context = context;
        this.device = device;
        initBluetoothDevice(device);
        resetWriteState();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds its own BleDevice from the device's name and address and stores the six UUIDs on it.
     */
    public BleConnection(Context context, BluetoothDevice bluetoothDevice, UUID serviceUuid, UUID writeUuid, UUID notifyUuid, UUID readUuid, UUID indicateUuid, UUID descriptorUuid) {
        this.context = context;
        this.device = new BleDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress());
        this.device.setUuids(serviceUuid, writeUuid, notifyUuid, readUuid, indicateUuid, descriptorUuid);
        this.bluetoothDevice = bluetoothDevice;
        resetWriteState();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Callers use the thrown code 1 to leave through their catch blocks when no client is open.
     */
    private void checkGatt() throws GattException {
        if (gatt == null) {
            throw new GattException(1);
        }
    }

    /**
     * With no client open it only logs the message; nulling gatt lets connect open a new client.
     */
    private void closeGatt() {
        try {
            checkGatt();
            gatt.close();
            gatt = null;
        } catch (GattException e) {
            GLog.v(TAG, e.getMessage());
        }
    }

    /**
     * Called only from the constructors; connect resets writeReady but keeps the queues, so frames
     * left from before are sent first by the next enqueueWrite.
     */
    private void resetWriteState() {
        writeReady = true;
        writeQueue = new ConcurrentLinkedQueue<>();
        uuidQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Runs 20 seconds after connect unless a state update cancelled it; it closes the client and
     * calls onDisconnected, but sets the state on the BleDevice directly, so onStateChanged is not
     * called.
     */
    private void disconnectOnTimeout() {
        try {
            if (getConnectionState() != ConnectionState.CONNECTED) {
                checkGatt();
                gatt.close();
                device.setConnectionState(ConnectionState.DISCONNECTED);
                if (stateListener != null) stateListener.onDisconnected(CommunicationType.BLE);
            }
        } catch (GattException e) {
            e.printStackTrace();
        }
    }

    private void scheduleTimeout() {
        // Cleared by updateConnectionState for any state other than CONNECTING, so reaching
        // CONNECTED or DISCONNECTED cancels it.
        handler.postDelayed(this::disconnectOnTimeout, 20000);
    }

    private void unpairDevice() {
        try {
            // removeBond is not in the public BluetoothDevice API, so it is called by reflection;
            // its Boolean result is only logged and any failure only printed.
            Boolean bondState = (Boolean) bluetoothDevice.getClass().getMethod("removeBond").invoke(bluetoothDevice, null);
            GLog.v(TAG, "bondState:" + bondState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two connections are equal when their BleDevice addresses match; null or another type
        // gives false.
        if (o instanceof BleConnection) {
            return (getDeviceAddress().equals(((BleConnection) o).getDeviceAddress()));
        }

        return false;
    }

    @Override
    public String getProductName() {
        return device.getDeviceName();
    }

    /**
     * synchronized is reentrant, so calls from enqueueWrite and the write callback that already
     * hold writeLock proceed.
     */
    private void writeChunk(byte[] dataChunk, UUID characteristicUuid) {
        synchronized (writeLock) {
            try {
                writeCharacteristicValue(dataChunk, getCharacteristic(getService(device.getServiceUuid()), characteristicUuid));
            } catch (Exception e) {
                GLog.v(TAG, "Write Data: " + e.getMessage());
                writeReady = true;
            }
        }
    }

    @Override
    public void release() {
        try {
            // Reset before the null check, so it happens even with no client open.
            enableCount = 0;
            checkGatt();
            // Only disconnects; the client is closed when the DISCONNECTED callback arrives.
            gatt.disconnect();
            unpairDevice();
        } catch (GattException e) {
            GLog.v(TAG, e.getMessage());
        }
    }

    @Override
    public CommunicationType getCommunicationType() {
        return CommunicationType.BLE;
    }

    @Override
    public ConnectionState getConnectionState() {
        return device.getConnectionState();
    }

    /**
     * Returns the read characteristic's UUID, not the address, which getDeviceAddress gives.
     */
    @Override
    public String getDeviceId() {
        return device.getReadUuid().toString();
    }

    @Override
    public String getDeviceAddress() {
        return device.getDeviceId();
    }

    @Override
    public void connect() {

        // Any earlier client is closed first, and the descriptor count and writer flag are reset
        // for the new attempt.
        closeGatt();
        enableCount = 0;
        writeReady = true;
        connectGatt(bluetoothDevice);

        // If connectGatt failed, gatt is null, and the timeout later only prints the
        // GattException.
        scheduleTimeout();
    }

    @Override
    public void send(byte[] data) {
        // Without a UUID, the frame goes to the characteristic named by the device's read UUID.
        enqueueWrite(data, device.getReadUuid());
    }

    @Override
    public void send(byte[] data, String uuid) {
        // UUID.fromString throws IllegalArgumentException for a malformed string before anything
        // is queued.
        enqueueWrite(data, UUID.fromString(uuid));
    }

    /**
     * Frames are sent in FIFO order. A frame is written at once only when idle, and otherwise
     * waits until onCharacteristicWrite drains the queue. writeLock is the callback's lock, so a
     * frame is never queued between its empty check and writeReady.
     */
    public void enqueueWrite(byte[] dataFrame, UUID characteristicUuid) {
        synchronized (writeLock) {
            writeQueue.add(dataFrame);
            uuidQueue.add(characteristicUuid);

            if (writeReady) {
                writeReady = false;
                writeChunk(writeQueue.poll(), uuidQueue.poll());
            }
        }
    }

    @Override
    public void destroy() {
        // Closes the client without disconnecting first and leaves the connection state unchanged.
        closeGatt();
    }

    /**
     * Failures at any lookup or write are only logged; the attempt then stays short of CONNECTED
     * until the 20-second timeout, unless the link drops first.
     */
    private void setNotification(boolean enable, UUID uuid) {
        try {
            GLog.v(TAG, "enableNotification: " + uuid.toString());
            BluetoothGattCharacteristic characteristic = getCharacteristic(getService(device.getServiceUuid()), uuid);
            BluetoothGattDescriptor descriptor = getDescriptor(characteristic);
            setCharacteristicNotify(enable, characteristic);
            writeDescriptorValue(enable, descriptor);
        } catch (Exception e) {
            GLog.v(TAG, "enableNotification: " + e.getMessage());
        }
    }

    /**
     * Code 2 means the connected device has no service with the configured service UUID.
     */
    private BluetoothGattService getService(UUID serviceUuid) throws Exception {
        checkGatt();
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            throw new GattException(2);
        } else {
            return service;
        }
    }

    private BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service, UUID characteristicUuid) throws Exception {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            throw new GattException(3);
        } else {
            return characteristic;
        }
    }

    /**
     * The descriptor is found by the configured descriptor UUID, not a fixed one.
     */
    private BluetoothGattDescriptor getDescriptor(BluetoothGattCharacteristic characteristic) throws Exception {
        GLog.v(TAG, "getDescriptor: " + device.getDescriptorUuid());
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(device.getDescriptorUuid());
        if (descriptor == null) {
            throw new GattException(4);
        } else {
            return descriptor;
        }
    }

    /**
     * Turns on local delivery of changes; the descriptor write that follows asks the peripheral to
     * send them, and both are needed.
     */
    private void setCharacteristicNotify(boolean enable, BluetoothGattCharacteristic characteristic) throws Exception {
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            throw new GattException(18);
        }
    }

    private void writeDescriptorValue(boolean enable, BluetoothGattDescriptor descriptor) throws Exception {
        if (enable) {
            // A characteristic that cannot notify, such as an indicate-only one, is enabled for
            // indications.
            descriptor.setValue((descriptor.getCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        // A false return means the write did not start, so no onDescriptorWrite follows.
        if (!gatt.writeDescriptor(descriptor)) {
            throw new GattException(17);
        }
    }

    private void writeCharacteristicValue(byte[] data, BluetoothGattCharacteristic characteristic) throws Exception {
        characteristic.setValue(data);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        // The queue advances only from onCharacteristicWrite, so a false return here ends in
        // writeChunk restoring writeReady.
        if (!gatt.writeCharacteristic(characteristic)) {
            throw new GattException(16);
        }
    }

    private void initBluetoothDevice(BleDevice device) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {
            GLog.e(TAG, "Unable to initBluetoothDevice BluetoothManager.");
            return;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            GLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return;
        }

        // The BleDevice id is used as the Bluetooth address here.
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(device.getDeviceId());
    }

    private void updateConnectionState(ConnectionState state) {
        // CONNECTING keeps the timeout and descriptor count; any other state ends the attempt,
        // clearing all posted callbacks and the count.
        if (state != ConnectionState.CONNECTING) {
            handler.removeCallbacksAndMessages(null);
            enableCount = 0;
        }

        device.setConnectionState(state);

        GLog.v(TAG, "didUpdateConnectionState: connectionState: " + device.getConnectionState());

        if (stateListener != null) {
            stateListener.onStateChanged(CommunicationType.BLE, device.getConnectionState());
        }
    }

    private void connectGatt(BluetoothDevice bluetoothDevice) {
        try {
            GLog.v(TAG, "connectBleGatt: Trying to create a new connection.");

            // The overload taking TRANSPORT_AUTO needs API 23; autoConnect is false in both, so
            // this is a direct connection attempt.
            if (Build.VERSION.SDK_INT < 23) {
                gatt = bluetoothDevice.connectGatt(context, false, gattCallback);
            } else {
                gatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_AUTO);
            }
            // connectGatt can return null; checkGatt turns that into the DISCONNECTED path below.
            checkGatt();
            updateConnectionState(ConnectionState.CONNECTING);
        } catch (GattException e) {
            GLog.v(TAG, "connectBleGatt: " + e.getMessage());
            // Skips a repeat DISCONNECTED report when already disconnected.
            if (getConnectionState() != ConnectionState.DISCONNECTED) {
                updateConnectionState(ConnectionState.DISCONNECTED);
            }
        }
    }

}
