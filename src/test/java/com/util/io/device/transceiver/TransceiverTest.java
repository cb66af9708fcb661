package com.util.io.device.transceiver;

import static com.dradador.CommunicationType.BLE;
import static com.dradador.CommunicationType.TCP;
import static com.dradador.CommunicationType.USB;
import static com.dradador.ConnectionState.CONNECTED;
import static com.dradador.ConnectionState.CONNECTING;
import static com.dradador.ConnectionState.DISCONNECTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import com.dradador.StandIn;
import com.util.io.device.transceiver.ble.BleTransceiver;
import com.util.io.device.transceiver.tcp.TcpTransceiver;
import com.util.io.device.transceiver.tcp.TcpTransceiverInfo;
import com.util.io.device.transceiver.usb.UsbTransceiver;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import standin.ReaderCore;
import standin.ReaderServer;

/** Each transceiver connects, sends the firmware request, hears the stand-in's reply and disconnects. */
@RunWith(RobolectricTestRunner.class)
public class TransceiverTest {
    private static final byte[] FIRMWARE = ReaderCore.frame(0, 0x10, new byte[]{0});
    private final ReaderCore core = new ReaderCore("TS100");
    private final byte[] reply = ReaderCore.frame(0, 0x06, core.getFirmware().getBytes(StandardCharsets.ISO_8859_1));
    private final Context context = StandIn.context();
    private final StandIn.Calls calls = new StandIn.Calls();
    private ReaderServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void tcpConnectsSendsHearsTheReplyAndDisconnects() throws Exception {
        TcpTransceiver tcp = tcp();
        listen(tcp);
        tcp.connect();
        calls.await("onUpdateConnection", TCP, CONNECTING);
        calls.await("onUpdateConnection", TCP, CONNECTED);
        tcp.send(FIRMWARE);
        assertArrayEquals(FIRMWARE, (byte[]) calls.await("onTransceiverSend", "127.0.0.2", TCP)[2]);
        assertArrayEquals(reply, (byte[]) calls.await("onTransceiverReceive", "127.0.0.2", TCP)[2]);
        tcp.disconnect();
        calls.await("onUpdateConnection", TCP, DISCONNECTED);
        assertTrue(calls.names().isEmpty());
    }

    @Test
    public void tcpReportsTrafficToAnAppThatSetNoConnectionListenerAndDestroyDropsTheClient() throws Exception {
        TcpTransceiver tcp = tcp();
        tcp.setOnTransceivedListener(calls.mock(OnTransceivedListener.class));
        tcp.connect();
        StandIn.await(() -> tcp.getConnectionState() == CONNECTED);
        tcp.send(FIRMWARE);
        assertArrayEquals(FIRMWARE, (byte[]) calls.await("onTransceiverSend")[2]);
        assertArrayEquals(reply, (byte[]) calls.await("onTransceiverReceive")[2]);
        tcp.destroy();
        StandIn.await(() -> !server.hasClient());
    }

    @Test
    public void bleConnectsOverGattSendsHearsTheNotifiedReplyAndDisconnects() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:00:00:00:00:01");
        BluetoothGattService service = new BluetoothGattService(uuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic[] notify = {characteristic(service, 0xFFF1), characteristic(service, 0xFFF3)};
        characteristic(service, 0xFFF2);
        characteristic(service, 0xFFF4);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            Arrays.stream(notify).forEach(shadowOf(gatt)::allowCharacteristicNotification);
        });
        BleTransceiver ble = new BleTransceiver(context, device, uuid(0xFFF0), uuid(0xFFF2), uuid(0xFFF1), uuid(0xFFF4),
                uuid(0xFFF3), uuid(0x2902));
        listen(ble);

        ble.connect();
        calls.await("onUpdateConnection", BLE, CONNECTING);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(device.getAddress()); // the link is up: discovery and notify set-up follow
        calls.await("onUpdateConnection", BLE, CONNECTED);

        // a write completes later, as on a device; what is sent meanwhile goes to its own characteristic
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                new Handler(Looper.getMainLooper()).post(() -> app.onCharacteristicWrite(g, c, status));
            }
        });
        byte[] module = "\u0002F\r".getBytes();
        ble.send(FIRMWARE);
        ble.send(module, uuid(0xFFF2));
        assertArrayEquals(FIRMWARE, (byte[]) calls.await("onTransceiverSend", uuid(0xFFF4).toString(), BLE)[2]);
        assertArrayEquals(module, (byte[]) calls.await("onTransceiverSend", uuid(0xFFF2).toString(), BLE)[2]);
        notify[1].setValue(core.receive(FIRMWARE));
        app.onCharacteristicChanged(gatt, notify[1]); // the reader notifies its reply
        assertArrayEquals(reply, (byte[]) calls.await("onTransceiverReceive", uuid(0xFFF3).toString(), BLE)[2]);

        shadowOf(gatt).setGattCallback(app);
        ble.disconnect();
        calls.await("onUpdateConnection", BLE, DISCONNECTED);
        assertTrue(calls.names().isEmpty());
    }

    @Test
    public void usbConnectsOnPermissionSendsHearsTheReplyAndDisconnects() throws Exception {
        UsbInterface hid = new UsbInterface(1, 0, "reader", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, "keyboard", UsbConstants.USB_CLASS_HID, 1, 1), hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "standin", "TS100", "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(mock(IUsbSerialReader.class));
        UsbTransceiver usb = new UsbTransceiver(context, device);
        listen(usb);

        usb.connect();
        calls.await("onUpdateConnection", USB, CONNECTING);
        Intent permission = new Intent("com.example.myapplication.USB_PERMISSION");
        context.sendBroadcast(new Intent(permission).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        calls.await("onUpdateConnection", USB, CONNECTED);

        usb.send(FIRMWARE);
        UsbDeviceConnection connection = ReflectionHelpers.getField(usb, "connection");
        DataInputStream out = new DataInputStream(shadowOf(connection).getOutgoingDataStream());
        byte[] request = new byte[out.readUnsignedShort() & 0xFF]; // report id 1, length
        out.readFully(request);
        assertArrayEquals(FIRMWARE, (byte[]) calls.await("onTransceiverSend", "reader", USB)[2]);
        byte[] answer = core.receive(request), report = new byte[64];
        report[0] = 1;
        report[1] = (byte) answer.length;
        System.arraycopy(answer, 0, report, 2, answer.length);
        shadowOf(connection).writeIncomingData(report);
        assertArrayEquals(reply, (byte[]) calls.await("onTransceiverReceive", "reader", USB)[2]);

        // The permission receiver goes. DISCONNECTED is not heard here: ShadowUsbRequest.queue blocks
        // where the platform's requestWait would, and swallows the interrupt that ends the receive loop.
        usb.disconnect();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(permission).isEmpty());
        assertTrue(calls.names().isEmpty());
    }

    private TcpTransceiver tcp() throws Exception {
        server = new ReaderServer(core, "127.0.0.2", 0, 0);
        server.start();
        return new TcpTransceiver(new TcpTransceiverInfo("TS100", core.getWifiMac(), "127.0.0.2", "" + server.getTcpPort()));
    }

    private void listen(Transceiver transceiver) {
        transceiver.setOnConnectionUpdatedListener(calls.mock(OnConnectionUpdatedListener.class));
        transceiver.setOnTransceivedListener(calls.mock(OnTransceivedListener.class));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int id) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }
}
