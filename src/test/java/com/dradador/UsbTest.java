package com.dradador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import com.dradador.UHF.UhfClassVersion;
import com.dradador.parameters.DecodedTagData;
import com.dradador.parameters.TagDataEncodeType;
import com.util.tools.GTool;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import protocol.TagDataType;
import standin.ReaderCore;
import standin.Tag;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {

    @Test
    public void scannerFindsEachModelOnItsUsbNameAndIds() {
        List<Class<?>> types = Arrays.asList(TS100.class, TS100A.class, TS800.class, MU400H.class, NR800.class);
        for (Class<?> type : types) {
            String model = type.getSimpleName();
            // Only this device matches: otherVendor differs in vendor id, and otherName keeps the
            // ids but has another model's product name.
            UsbDevice reader = attach("/dev/bus/usb/001/002", 5735, 5, model + "-1");
            UsbDevice otherVendor = attach("/dev/bus/usb/001/003", 1234, 5, model + "-2");
            // a TS100 scan takes no TS100A
            UsbDevice otherName = attach("/dev/bus/usb/001/004", 5735, 5, model.equals("TS100") ? "TS100A-3" : "UR0250-3");
            StandIn.Calls scan = new StandIn.Calls();
            new UHFScanner(UhfClassVersion.valueOf(model), StandIn.context(), scan.mock(ScannerCallback.class), CommunicationType.USB).startScan();

            scan.await("didScanStop");
            // The found device's ID is the USB device name, the /dev path.
            BaseDevice device = (BaseDevice) scan.await("didDiscoveredDevice")[0];
            assertEquals(type, device.getClass());
            assertEquals(reader.getDeviceName(), device.getDeviceID());
            // With the awaited calls taken, no other callback is left, so exactly one device was
            // reported.
            assertEquals(List.of(), scan.names());
            // All three are removed so the next model's scan starts from an empty USB manager.
            for (UsbDevice d : new UsbDevice[]{reader, otherVendor, otherName}) {
                shadowOf(manager()).removeUsbDevice(d);
            }
        }
    }

    @Test
    public void transportConnectsOnGrantAndCarriesFramesInPackets() throws Exception {
        try (UsbReader reader = new UsbReader("TS100")) {
            TS100 device = reader.discover(UhfClassVersion.TS100);
            StandIn.Calls calls = reader.connect(device);
            // Debug callbacks go into the same recorder, so the raw incoming packets show up as
            // didReceive.
            device.setDeviceDebugCallback(calls.mock(DeviceDebugCallback.class));

            // 124 bytes, two full packet payloads: an EEPROM write of four channels over the frequency list;
            // its 122-byte echo comes back in two packets
            byte[] value = Arrays.copyOf(GTool.hexStringToByteArray("0DC65E0DC8B60DCB0E0DCD66"), 116);
            // Arrays.copyOf pads the 12 given bytes with zeros to 116, and the two bytes before
            // them make a 118-byte command payload.
            device.send(ReaderCore.frame(0, 0x22, concat(new byte[]{0, 0x28}, value)));
            // The echo arrives as two didReceive calls, one per packet, whose lengths must add up
            // to 122.
            assertEquals(122, ((byte[]) calls.await("didReceive")[0]).length + ((byte[]) calls.await("didReceive")[0]).length);

            // the list is read back in a 216-byte reply of four packets
            device.getFrequency(false);
            assertEquals(Set.of(902.75, 903.35, 903.95, 904.55), calls.await("didGetFrequencyList")[0]);
            // `sent` holds each outgoing payload length: the 124-byte write goes out as 62+62 with
            // no zero-length packet after it, and two 9-byte packets follow.
            assertEquals(List.of(62, 62, 9, 9), reader.sent); // no empty packet after the full ones
        }
    }

    @Test
    public void refusedPermissionReportsDisconnectedAndReleasesTheLink() throws Exception {
        try (UsbReader reader = new UsbReader("TS100")) {
            TS100 device = reader.discover(UhfClassVersion.TS100);
            StandIn.Calls link = new StandIn.Calls();
            device.setCommunicationCallback(link.mock(CommunicationCallback.class));
            // Only CONNECTING is reached until a permission broadcast arrives.
            device.connect();
            link.await("didUpdateConnection", ConnectionState.CONNECTING);
            device.send(ReaderCore.frame(0, 0x10, new byte[]{0})); // not open yet: nothing is sent
            // A refusal must end the attempt with DISCONNECTED.
            reader.permit(false);
            link.await("didUpdateConnection", ConnectionState.DISCONNECTED);
            assertEquals(ConnectionState.DISCONNECTED, device.getConnectionState());
            // the permission receiver is gone, and a second try connects
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(PERMISSION)));
            // This helper waits for CONNECTED, so it also shows that a new attempt succeeds after
            // the refusal.
            reader.connect(device);
        }
    }

    @Test
    public void disconnectReleasesTheDevice() throws Exception {
        try (UsbReader reader = new UsbReader("TS100")) {
            TS100 device = reader.discover(UhfClassVersion.TS100);
            reader.connect(device);
            device.disconnect();
            // the interface is released and the permission receiver gone; the receive loop ends on a device,
            // but the shadow's blocking queue() swallows the interrupt, so DISCONNECTED is not seen here
            assertThrows(IOException.class, () -> shadowOf(reader.connection).getOutgoingDataStream().read());
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(PERMISSION)));
        }
    }

    @Test
    public void ts100SetsAndGetsRfPowerOverUsb() throws Exception {
        try (UsbReader reader = new UsbReader("TS100")) {
            TS100 device = reader.discover(UhfClassVersion.TS100);
            StandIn.Calls calls = reader.connect(device);
            device.setRfPower(false, (byte) 15);
            calls.await("didGeneralSuccess", "SET_RF_POWER");
            device.getRfPower(false);
            // Compared as a boxed Byte, so the callback must deliver a byte, not an int.
            assertEquals((byte) 15, calls.await("didGetRfPower")[0]);
        }
    }

    @Test
    public void mu400hInventoryExSendsDecodedTags() throws Exception {
        try (UsbReader reader = new UsbReader("MU400H")) {
            MU400H device = reader.discover(UhfClassVersion.MU400H);
            StandIn.Calls calls = reader.connect(device);
            device.startInventoryEx(EnumSet.of(TagDataEncodeType.UDC));
            calls.await("didGeneralSuccess", "START_INVENTORY_EX");
            assertEquals(TagDataEncodeType.UDC.getValue(), reader.core.readEeprom(0x17, 1)[0]);

            List<DecodedTagData.DecodedData> data = ((DecodedTagData) calls.await("didDiscoverTagInfoEx")[0]).getDecodedDataList();
            Tag tag = reader.core.getTags().get(0);
            // The decoded list starts with the EPC entry, then the TID entry.
            assertEquals(List.of(TagDataType.EPC, TagDataType.TID), List.of(data.get(0).getOutputDataType(), data.get(1).getOutputDataType()));
            assertEquals(tag.getEpcHex(), data.get(0).getHexStringData().toUpperCase());
        }
    }

    // --- a reader on the USB shadows

    static final String PERMISSION = "com.dradador.myapplication.USB_PERMISSION";

    static UsbManager manager() {
        return (UsbManager) StandIn.context().getSystemService(Context.USB_SERVICE);
    }

    /** Attaches a device whose interface 1 has a 64-byte IN endpoint 0 and OUT endpoint 1. */
    static UsbDevice attach(String name, int vendor, int product, String productName) {
        // Class 3 is the USB HID class; interface 0 comes first in the configuration, so the
        // reader's interface is not at index 0.
        UsbInterface hid = new UsbInterface(1, 0, "hid", 3, 0, 0);
        // 0x81 has the direction bit set (IN) and 0x02 is OUT; both are interrupt endpoints (type
        // 3) with 64-byte packets.
        hid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 3, 64, 1), new UsbEndpoint(0x02, 3, 64, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, "none", 3, 0, 0), hid});
        UsbDevice device = new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "maker", productName, "1.0",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Added without permission, so connecting has to request it and wait for the broadcast.
        shadowOf(manager()).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /**
     * Returns a followed by b in a new array.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * The stand-in core behind an attached USB device: outgoing packets go to the core, its replies and
     * events come back as 64-byte incoming packets in the same [01][len][payload] format.
     */
    static class UsbReader implements AutoCloseable {
        final ReaderCore core;
        final UsbDevice usb;
        /**
         * Lengths of the packet payloads the device wrote; the pump thread adds to it while the
         * test reads it.
         */
        final List<Integer> sent = new CopyOnWriteArrayList<>();
        /**
         * One thread, so reply packets reach the connection in the order they were cut.
         */
        final ExecutorService incoming = Executors.newSingleThreadExecutor();
        /**
         * Connection-state callbacks, recorded apart from the UHF callbacks that connect returns.
         */
        final StandIn.Calls link = new StandIn.Calls();
        UsbDeviceConnection connection;
        Runnable wake;
        UHFDevice device;
        /**
         * Read by the pump thread; close clears it to end the loop.
         */
        volatile boolean running = true;

        UsbReader(String model) {
            core = new ReaderCore(model);
            core.setEventIntervalMillis(100);
            // Same path, vendor id and product id as the matching device in the discovery test.
            usb = attach("/dev/bus/usb/001/002", 5735, 5, model + "-1");
        }

        <T extends UHFDevice> T discover(UhfClassVersion model) {
            StandIn.Calls scan = new StandIn.Calls();
            new UHFScanner(model, StandIn.context(), scan.mock(ScannerCallback.class), CommunicationType.USB).startScan();
            // Unchecked cast to whatever device type the caller expects.
            return (T) scan.await("didDiscoveredDevice")[0];
        }

        /** Sends the permission result as Android would. */
        void permit(boolean granted) {
            // The action must be PERMISSION, the one the transport's receiver listens for, and the
            // extras must name this same device.
            StandIn.context().sendBroadcast(new Intent(PERMISSION)
                    .putExtra(UsbManager.EXTRA_DEVICE, usb).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        }

        StandIn.Calls connect(UHFDevice device) {
            device.setCommunicationCallback(link.mock(CommunicationCallback.class));
            StandIn.Calls calls = new StandIn.Calls();
            device.setUHFCallback(calls.mock(UHFCallback.class));
            device.connect();
            // Permission is granted only after CONNECTING is seen, so the broadcast comes after
            // connect() has begun.
            link.await("didUpdateConnection", ConnectionState.CONNECTING);
            permit(true);
            link.await("didUpdateConnection", ConnectionState.CONNECTED);
            // The transport's private UsbDeviceConnection, whose shadow carries both directions of
            // traffic.
            connection = ReflectionHelpers.getField(device.connection, "connection");
            // a flush wakes the transport's read at once; the pipe's reader otherwise looks once a second
            Object request = Shadow.extract(ReflectionHelpers.getField(device.connection, "readRequest"));
            PipedOutputStream in = ReflectionHelpers.getField(request, "incomingDataPipedOutputStream");
            wake = () -> { try { in.flush(); } catch (IOException e) { throw new AssertionError(e); } };
            this.device = device;
            // Events the core raises on its own go out as incoming packets, just like replies.
            core.setEventSink(this::reply);
            Thread pump = new Thread(this::pump, "usb-pump");
            // A daemon thread, so a pump still blocked in a read cannot keep the test JVM alive.
            pump.setDaemon(true);
            pump.start();
            return calls;
        }

        private void pump() {
            InputStream out = shadowOf(connection).getOutgoingDataStream();
            try {
                while (running) {
                    // the shadow's pipe wakes a waiting reader only once a second, so it is polled
                    if (out.available() < 2) {
                        Thread.sleep(2);
                        continue;
                    }
                    // The first byte is the report id and the second the payload length; lengths
                    // up to 62 fit in the signed byte.
                    byte[] head = out.readNBytes(2);
                    byte[] payload = out.readNBytes(head[1]);
                    sent.add(payload.length);
                    // Each outgoing packet's payload is handed to the core, and the core's answer
                    // goes back through reply.
                    reply(core.receive(payload));
                }
            } catch (IOException | InterruptedException e) {
                // the interface was released
            }
        }

        private void reply(byte[] bytes) {
            // Cuts the bytes into 62-byte chunks, each in a zero-padded 64-byte packet: 122 bytes
            // give 62 and 60, 216 give 62, 62, 62 and 30, and an empty array gives no packet.
            for (int i = 0; i < bytes.length; i += 62) {
                byte[] packet = new byte[64];
                int n = Math.min(62, bytes.length - i);
                packet[0] = 1;
                packet[1] = (byte) n;
                System.arraycopy(bytes, i, packet, 2, n);
                // Written on the incoming thread, then the pipe is flushed so the transport's read
                // wakes at once.
                incoming.execute(() -> {
                    shadowOf(connection).writeIncomingData(packet);
                    wake.run();
                });
            }
        }

        @Override
        public void close() {
            // Stops the pump loop, closes the core, destroys the device if connect ever ran, and
            // interrupts any queued packet writes.
            running = false;
            core.close();
            if (device != null) {
                device.destroy();
            }
            incoming.shutdownNow();
        }
    }
}
