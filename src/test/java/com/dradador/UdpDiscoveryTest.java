package com.dradador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradador.UHF.UhfClassVersion;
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

            assertEquals("GX", new String((byte[]) scan.await("didSend")[0]));
            assertTrue(new String((byte[]) scan.await("didReceive")[0]).startsWith("GA"));
            assertEquals(CommunicationType.TCP, device.getCommunicationType());
            scan.await("didScanStop");
        }
    }
}
