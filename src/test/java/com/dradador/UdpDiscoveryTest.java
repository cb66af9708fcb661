package com.dradador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradador.UHF.UhfClassVersion;
import com.dradador.scan.ScanListener;
import com.dradador.scan.UdpScanner;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.function.Function;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UdpDiscoveryTest {

    @Test
    public void scannerFindsTheReaderOverUdpAndStops() throws Exception {
        try (StandIn reader = new StandIn("TS100")) {
            StandIn.Calls scan = new StandIn.Calls();
            TS100Scanner scanner = new TS100Scanner(StandIn.context(), scan.mock(ScannerCallback.class), CommunicationType.UDP);
            scanner.setScanDebugCallback(scan.mock(ScanDebugCallback.class));

            TS100 device = StandIn.discover(scan, scanner);

            // The debug callback sees the raw probe "GX" going out and a reply starting "GA"
            // coming back.
            assertEquals("GX", new String((byte[]) scan.await("didSend")[0]));
            assertTrue(new String((byte[]) scan.await("didReceive")[0]).startsWith("GA"));
            // Discovery runs over UDP, but the device it hands back talks TCP.
            assertEquals(CommunicationType.TCP, device.getCommunicationType());
            scan.await("didScanStop");
        }
    }

    @Test
    public void udpScanReportsUdpWhenItStops() throws Exception {
        try (StandIn reader = new StandIn("TS100")) {
            StandIn.Calls scan = new StandIn.Calls();
            UdpScanner udp = new UdpScanner(65535, "GX".getBytes(), 2000);
            udp.setCallback(scan.mock(UdpScanner.UdpCallback.class));
            udp.setScanListener(scan.mock(ScanListener.class));
            udp.startScan();
            scan.await("onReceive");
            udp.stopScan();
            // A UdpScanner reports UDP as the type of the scan that stopped.
            scan.await("onScanStop", CommunicationType.UDP);
        }
    }

    @Test
    public void eachScannerHandsBackTheModelItFound() throws Exception {
        Object[][] cases = {
                {"TS100A", (Function<ScannerCallback, BaseScanner>) cb -> new UHFScanner(UhfClassVersion.TS100A, StandIn.context(), cb, CommunicationType.UDP), TS100A.class},
                {"TS800", (Function<ScannerCallback, BaseScanner>) cb -> new TS800Scanner(StandIn.context(), cb, CommunicationType.UDP), TS800.class},
                {"UR0250", (Function<ScannerCallback, BaseScanner>) cb -> new UR0250Scanner(StandIn.context(), cb, CommunicationType.UDP), UR0250.class},
                {"PWD100", (Function<ScannerCallback, BaseScanner>) cb -> new UHFScanner(UhfClassVersion.PWD100, StandIn.context(), cb, CommunicationType.UDP), PWD100.class},
        };
        for (Object[] each : cases) {
            try (StandIn reader = new StandIn((String) each[0])) {
                StandIn.Calls scan = new StandIn.Calls();
                BaseDevice device = StandIn.discover(scan, ((Function<ScannerCallback, BaseScanner>) each[1]).apply(scan.mock(ScannerCallback.class)));
                assertEquals(each[2], device.getClass());
                scan.await("didScanStop");
            }
        }
    }

    @Test
    public void replyOfAnotherModelOrShapeGivesNoDevice() throws Exception {
        try (StandIn reader = new StandIn("TS100")) {
            StandIn.Calls scan = new StandIn.Calls();
            new TS800Scanner(StandIn.context(), scan.mock(ScannerCallback.class), CommunicationType.UDP).startScan();
            scan.await("didScanStop");
            assertFalse(scan.names().contains("didDiscoveredDevice"));
        }
        // Creating the socket unbound lets address reuse be turned on before binding to the port
        // the scanner probes.
        try (DatagramSocket fake = new DatagramSocket(null)) {
            fake.setReuseAddress(true);
            fake.bind(new InetSocketAddress("127.0.0.2", 65535));
            StandIn.Calls scan = new StandIn.Calls();
            new TS100Scanner(StandIn.context(), scan.mock(ScannerCallback.class), CommunicationType.UDP).startScan();
            DatagramPacket probe = new DatagramPacket(new byte[16], 16);
            // Blocks until the scanner's probe arrives, which gives the address to reply to.
            fake.receive(probe);
            // A GA reply naming TS100 in four slash-separated fields; the scanner must reject this
            // shape and report no device.
            byte[] reply = "GA1/8088/x/TS100_1".getBytes();
            fake.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
            scan.await("didScanStop");
            assertFalse(scan.names().contains("didDiscoveredDevice"));
        }
    }
}
