package com.dradador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.dradador.UHF.UhfClassVersion;
import com.dradador.parameters.MemoryBank;
import com.dradador.transport.BleConnection;
import com.dradador.transport.StateListener;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import standin.ReaderCore;

/**
 * BLE under Robolectric: the scan sees results added to the shadow LE scanner, and a GATT made by
 * the shadow device carries bytes to and from the stand-in's core (writes in, notifications out).
 */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final UUID CCC = uuid(0x2902);
    private static final String[] MODELS = {"UR0250", "TS100", "TS100A", "TS800", "PWD100"};
    /** Each write as the reader got it: the characteristic's last hex digit, then the bytes. */
    private final List<String> writes = new ArrayList<>();
    private int devices;

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) StandIn.context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * A reader in range: it advertises (service fff0 unless told otherwise) under the name, and a
     * GATT connection to it reaches the core; with no core it never answers a connection.
     */
    private BluetoothDevice advertise(String name, ReaderCore core, boolean fff0) {
        BluetoothDevice device = adapter().getRemoteDevice(String.format("02:00:00:00:00:%02X", ++devices));
        shadowOf(device).setName(name);
        if (core != null) {
            shadowOf(device).setGattConnectionInterceptor(gatt -> serve(gatt, core));
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) (fff0 ? 0xF0 : 0xF9), (byte) 0xFF,
                (byte) (name.length() + 1), 0x09});
        record.writeBytes(name.getBytes());
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0));
        return device;
    }

    /** The reader's GATT side: service fff0, fff1..fff4 each with a CCC descriptor; fff3 only indicates. */
    private void serve(BluetoothGatt gatt, ReaderCore core) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(uuid(0xfff0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 1; i <= 4; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(0xfff0 + i),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | (i == 3 ? 0 : BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        shadow.addDiscoverableService(service);
        BluetoothGattCharacteristic notify = service.getCharacteristic(uuid(0xfff1));
        Handler main = new Handler(Looper.getMainLooper());
        // Replies and events go back as notifications of at most 20 bytes, on the main looper.
        Consumer<byte[]> toApp = bytes -> main.post(() -> {
            for (int i = 0; i < bytes.length; i += 20) {
                byte[] part = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
                notify.setValue(part);
                app.onCharacteristicChanged(gatt, notify, part);
            }
        });
        core.setEventSink(toApp);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // A write without response carries at most 20 bytes (the default MTU less 3).
                byte[] value = c.getValue(), sent = Arrays.copyOf(value, Math.min(20, value.length));
                synchronized (writes) {
                    writes.add(c.getUuid().toString().charAt(7) + ":" + new String(sent, StandardCharsets.ISO_8859_1));
                }
                toApp.accept(core.receive(sent));
                // the write completes later, as on a device
                main.post(() -> app.onCharacteristicWrite(g, c, status));
            }
        });
        main.post(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    /** Scans over BLE with the given scanner and returns the one device it found. */
    private static <T extends BaseDevice> T scan(Function<ScannerCallback, BaseScanner> scanner, StandIn.Calls scan) {
        BaseScanner s = scanner.apply(scan.mock(ScannerCallback.class));
        s.setScanDebugCallback(scan.mock(ScanDebugCallback.class));
        s.startScan();
        return (T) scan.await("didDiscoveredDevice")[0];
    }

    @Test
    public void scannersTurnTheirModelsAdvertisingFff0IntoDevices() {
        List<String> names = new ArrayList<>();
        for (String model : MODELS) {
            names.add(model + "-" + model.length());
            advertise(names.get(names.size() - 1), null, true);
        }
        advertise("TS800-X", null, false); // not the reader's service: filtered out
        Object[][] cases = {
                {UhfClassVersion.UR0250, UR0250.class}, {UhfClassVersion.TS100, TS100.class},
                {UhfClassVersion.TS100A, TS100A.class}, {UhfClassVersion.TS800, TS800.class},
                {UhfClassVersion.PWD100, PWD100.class}, {"TS100Scanner", TS100.class},
                {"TS800Scanner", TS800.class}, {"UR0250Scanner", UR0250.class}};
        for (Object[] c : cases) {
            StandIn.Calls scan = new StandIn.Calls();
            BaseDevice device = scan(cb -> c[0] instanceof UhfClassVersion
                    ? new UHFScanner((UhfClassVersion) c[0], StandIn.context(), cb, CommunicationType.BLE)
                    : c[0].equals("TS100Scanner") ? new TS100Scanner(StandIn.context(), cb, CommunicationType.BLE)
                    : c[0].equals("TS800Scanner") ? new TS800Scanner(StandIn.context(), cb, CommunicationType.BLE)
                    : new UR0250Scanner(StandIn.context(), cb, CommunicationType.BLE), scan);
            String model = ((Class<?>) c[1]).getSimpleName();
            assertEquals(c[0].toString(), c[1], device.getClass());
            assertEquals(model + "-" + model.length(), device.getDeviceName());
            assertEquals(CommunicationType.BLE, device.getCommunicationType());
            List<String> seen = new ArrayList<>(); // the debug callback sees every fff0 record
            for (String name : names) {
                Object[] record = scan.await("didReceive");
                assertTrue(((String) record[1]).startsWith(new String((byte[]) record[0]).substring(9) + ": 02:00:"));
                seen.add(new String((byte[]) record[0]).substring(9));
            }
            assertTrue(seen.containsAll(names));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            scan.await("didScanStop");
            assertEquals(List.of(), scan.names()); // one device, and the TS100A none for TS100
        }
    }

    /** The reader of that model, advertised, found by a UHFScanner over BLE, not yet connected. */
    private UHFDevice found(ReaderCore core) {
        advertise(core.getBleName(), core, true);
        return scan(cb -> new UHFScanner(UhfClassVersion.valueOf(core.getModel()), StandIn.context(), cb,
                CommunicationType.BLE), new StandIn.Calls());
    }

    /** Connects with the link's reports going to link; returns the recorder of the UHF callback. */
    private static StandIn.Calls connect(BaseDevice device, StandIn.Calls link) {
        StandIn.Calls calls = new StandIn.Calls();
        device.setCommunicationCallback(link.mock(CommunicationCallback.class));
        ((UHFDevice) device).setUHFCallback(calls.mock(UHFCallback.class));
        device.connect();
        link.await("didUpdateConnection", ConnectionState.CONNECTING);
        return calls;
    }

    private List<String> writes() {
        synchronized (writes) {
            return new ArrayList<>(writes);
        }
    }

    @Test
    public void bleConnectionEnablesNotificationsWritesIn20ByteChunksAndDisconnects() {
        ReaderCore core = new ReaderCore("TS800");
        UHFDevice device = found(core);
        StandIn.Calls link = new StandIn.Calls(), calls = connect(device, link);
        link.await("didUpdateConnection", ConnectionState.CONNECTED);
        BluetoothGattService service = shadowOf(adapter().getRemoteDevice(device.getDeviceID()))
                .getBluetoothGatts().get(0).getService(uuid(0xfff0));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                service.getCharacteristic(uuid(0xfff1)).getDescriptor(CCC).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                service.getCharacteristic(uuid(0xfff3)).getDescriptor(CCC).getValue());
        // A read addressed by EPC is a 28-byte frame; its three replies come in three notifications.
        device.readTag("300833B2DDD9014000000001", "00000000", MemoryBank.TID_BANK, 0, 6);
        Object[] read = calls.await("didReadTag");
        assertEquals(MemoryBank.TID_BANK, read[0]);
        assertArrayEquals(core.getTags().get(0).getMemory(2), (byte[]) read[2]);
        List<String> sent = writes();
        assertEquals(2, sent.size());
        assertEquals(List.of(22, 10), List.of(sent.get(0).length(), sent.get(1).length())); // "4:" + bytes
        assertTrue(sent.get(0).startsWith("4:\u0001"));
        // with the callback cleared, the replies of both reads are taken and dropped
        device.setUHFCallback(null);
        device.readTag("00000000", MemoryBank.TID_BANK, 0, 6);
        device.readTag("300833B2DDD9014000000001", "00000000", MemoryBank.TID_BANK, 0, 6);
        StandIn.await(() -> writes().size() == 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        device.disconnect();
        link.await("didUpdateConnection", ConnectionState.DISCONNECTED);
        assertEquals(ConnectionState.DISCONNECTED, device.getConnectionState());
    }

    @Test
    public void aLinkWithOnlyAStateListenerWritesEachFrameToItsOwnCharacteristic() {
        ReaderCore core = new ReaderCore("TS800");
        BluetoothDevice reader = advertise(core.getBleName(), core, true);
        BleConnection link = new UHFScanner(UhfClassVersion.TS800, StandIn.context(), null, CommunicationType.BLE)
                .createBleConnection(StandIn.context(), reader);
        StandIn.Calls calls = new StandIn.Calls();
        link.setStateListener(calls.mock(StateListener.class));
        link.connect();
        calls.await("onStateChanged", CommunicationType.BLE, ConnectionState.CONNECTED);
        // the second frame is sent while the first is in flight; the reader's replies are notified
        byte[] firmware = ReaderCore.frame(0, 0x10, new byte[]{0});
        link.send(firmware);
        link.send("\u0002F\r".getBytes(), uuid(0xfff2).toString());
        StandIn.await(() -> writes().size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("4:" + new String(firmware, StandardCharsets.ISO_8859_1), "2:\u0002F\r"), writes());
    }

    @Test
    public void aScanWithBluetoothOffStartsNothingAndAScanOnceItIsOnFindsTheReader() {
        advertise("TS800-0001", null, true);
        StandIn.Calls scan = new StandIn.Calls();
        UHFScanner scanner = new UHFScanner(UhfClassVersion.TS800, StandIn.context(), scan.mock(ScannerCallback.class), CommunicationType.BLE);
        adapter().disable();
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        scanner.startScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of(), scan.names());
        adapter().enable();
        scanner.startScan();
        assertEquals("TS800-0001", ((BaseDevice) scan.await("didDiscoveredDevice")[0]).getDeviceName());
    }

    @Test
    public void aReaderThatNeverAnswersEndsInConnectionTimeout() {
        advertise("TS800-0000", null, true);
        BaseDevice device = scan(cb -> new TS800Scanner(StandIn.context(), cb, CommunicationType.BLE), new StandIn.Calls());
        StandIn.Calls link = new StandIn.Calls();
        connect(device, link);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        link.await("didConnectionTimeout", CommunicationType.BLE);
        assertEquals(ConnectionState.DISCONNECTED, device.getConnectionState());
    }

    @Test
    public void deprecatedBaseDeviceInfoConstructorConnectsAndRuns() {
        ReaderCore core = new ReaderCore("TS100");
        String address = advertise(core.getBleName(), core, true).getAddress();
        TS100 device = new TS100(StandIn.context(), new BaseDeviceInfo.Builder()
                .setBleTransceiverInfo(core.getBleName(), address).build());
        StandIn.Calls link = new StandIn.Calls(), calls = connect(device, link);
        link.await("didUpdateConnection", ConnectionState.CONNECTED);
        device.getRfPower(false);
        assertEquals((byte) 20, calls.await("didGetRfPower")[0]);
        assertTrue(writes().get(0).startsWith("4:\u0001"));
    }

    @Test
    public void bleDeviceNameGetAndSetUseQFramesOnTheModuleCharacteristic() {
        for (String model : new String[]{"TS100", "TS800", "UR0250"}) {
            writes.clear();
            ReaderCore core = new ReaderCore(model);
            UHFDevice device = found(core);
            String suffix = core.getBleName().split("-")[1];
            StandIn.Calls calls = StandIn.connect(device);
            invoke(device, "getBleDeviceName");
            assertEquals(model + "-" + suffix, calls.await("didGetBleDeviceName")[0]);
            invoke(device, "setBleDeviceName", "Gate");
            calls.await("didGeneralSuccess", "SET_BLE_DEVICE_NAME");
            assertEquals("Gate", core.getBleName());
            assertEquals("Gate-" + suffix, device.getDeviceName());
            invoke(device, "getBleDeviceName");
            assertEquals("Gate", calls.await("didGetBleDeviceName")[0]);
            assertEquals(List.of("2:\u0002Q2\r", "2:\u0002Q2Gate\r", "2:\u0002Q2\r"), writes());
        }
    }

    @Test
    public void bleRomVersionComesFromTheModule() {
        for (String model : new String[]{"TS100", "TS800", "UR0250"}) {
            writes.clear();
            UHFDevice device = found(new ReaderCore(model));
            StandIn.Calls calls = StandIn.connect(device);
            invoke(device, "getBleRomVersion");
            assertEquals("BLE 1.0.0-standin", calls.await("didGetBleFirmwareVersion")[0]);
            assertEquals(List.of("2:\u0002F\r"), writes());
        }
    }

    @Test
    public void bleOnlyJobsOverTcpOnlyLogAndReturn() throws Exception {
        for (String model : new String[]{"TS100", "TS800", "UR0250"}) {
            try (StandIn reader = new StandIn(model)) {
                StandIn.Calls scan = new StandIn.Calls();
                UHFDevice device = StandIn.discover(scan, new UHFScanner(UhfClassVersion.valueOf(model),
                        StandIn.context(), scan.mock(ScannerCallback.class), CommunicationType.UDP));
                StandIn.Calls calls = StandIn.connect(device);
                invoke(device, "getBleDeviceName");
                invoke(device, "setBleDeviceName", "Gate");
                invoke(device, "getBleRomVersion");
                device.getRfPower(false); // the next request in line
                calls.await("didGetRfPower");
                assertEquals(List.of(), calls.names());
                assertTrue(reader.core.getBleName().startsWith(model + "-")); // no 'Q' reached it
                device.destroy();
            }
        }
    }

    /** The BLE jobs are declared by each model, not by UHFDevice. */
    private static void invoke(UHFDevice device, String job, String... name) {
        try {
            if (name.length == 0) {
                device.getClass().getMethod(job).invoke(device);
            } else {
                device.getClass().getMethod(job, String.class).invoke(device, name[0]);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
