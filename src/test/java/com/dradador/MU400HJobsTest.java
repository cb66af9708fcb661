/*
 * Drives an MU400H over TCP against a StandIn reader, one setting or tag job per test: each write
 * is checked by its didGeneralSuccess reply and then read back through the matching get callback.
 * open builds the device from a TcpTransport aimed at the server's TCP port, and StandIn.connect
 * waits for the CONNECTED state before any test sends a command; close tears both down after each
 * test. Some tests also preload or inspect reader.core directly, and two tests check that refused
 * writes arrive as didGeneralError.
 */
package com.dradador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.BarcodeFormat;
import com.dradador.parameters.DecodedTagData;
import com.dradador.parameters.KeyboardSimulation;
import com.dradador.parameters.OutputInterface;
import com.dradador.parameters.PostDataDelimiter;
import com.dradador.parameters.TagDataEncodeType;
import com.dradador.parameters.TagMemory;
import com.dradador.parameters.b2e.SGTIN96TagData;
import com.dradador.parameters.b2e.UDCTagData;
import com.dradador.parameters.event.BaseTagEvent;
import com.dradador.parameters.event.TagPresentedEventEx;
import com.dradador.transport.TcpTransport;
import com.dradador.transport.WifiDevice;
import com.util.tools.GTool;
import java.util.EnumSet;
import org.junit.After;
import protocol.ErrorCode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MU400H built on its public Transport constructor, over TCP to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MU400HJobsTest {
    private StandIn reader;
    private MU400H device;
    private StandIn.Calls calls;

    @Before
    public void open() throws Exception {
        reader = new StandIn("MU400H");
        String port = String.valueOf(reader.server.getTcpPort());
        device = new MU400H(new TcpTransport(new WifiDevice("MU400H_1", "127.0.0.2", "127.0.0.2", port)));
        calls = StandIn.connect(device);
    }

    @After
    public void close() {
        device.destroy();
        reader.close();
    }

    private void ok(String command) {
        // Takes one didGeneralSuccess whose first argument is the command name; because each await
        // consumes the call it matches, consecutive ok calls each need their own reply.
        calls.await("didGeneralSuccess", command);
    }

    @Test
    public void tagDataIsWrittenAndReadBack() throws Exception {
        SGTIN96TagData sgtin = new SGTIN96TagData(3, 6, 123456, 7, 42);
        device.writeTagEx(sgtin);
        ok("WRITE_TAG_EX");
        device.readTagEx();
        // Read results are compared by their bytes, not by object equality.
        assertArrayEquals(sgtin.toBytes(), ((SGTIN96TagData) calls.await("didReadTagEx")[0]).toBytes());
        UDCTagData udc = new UDCTagData(GTool.hexStringToByteArray("A1A2A3A4A5A6A7"));
        // The second round uses the overloads that take an extra string argument, here eight zero
        // characters, for both the write and the read.
        device.writeTagEx("00000000", udc);
        ok("WRITE_TAG_EX");
        device.readTagEx("00000000");
        assertArrayEquals(udc.getData(), ((UDCTagData) calls.await("didReadTagEx")[0]).getData());
    }

    @Test
    public void tagPresentedRepeatInterval() {
        device.setTagPresentedRepeatInterval(false, 9);
        ok("SET_TAG_PRESENTED_REPEAT_INTERVAL");
        device.getTagPresentedRepeatInterval(false);
        // The literal 9 is boxed to Integer, so the reported value must be an Integer equal to 9.
        assertEquals(9, calls.await("didGetTagPresentedRepeatInterval")[0]);
    }

    @Test
    public void postDataDelimiterKeepsTheTagMemorySelection() {
        device.setTagMemorySelection(false, EnumSet.of(TagMemory.TID));
        ok("SET_TAG_MEMORY_SELECTION");
        device.setPostDataDelimiter(false, EnumSet.of(PostDataDelimiter.TAB));
        ok("SET_POST_DATA_DELIMITER");
        device.getPostDataDelimiter(false);
        assertEquals(EnumSet.of(PostDataDelimiter.TAB), calls.await("didGetPostDataDelimiter")[0]);
        device.getTagMemorySelection(false);
        // Reading the memory selection last shows that the later delimiter write left it set to
        // TID.
        assertEquals(EnumSet.of(TagMemory.TID), calls.await("didGetTagMemorySelection")[0]);
    }

    @Test
    public void inventoryActiveMode() {
        device.setInventoryActiveMode(false, ActiveMode.COMMAND);
        ok("SET_INVENTORY_ACTIVE_MODE");
        device.getInventoryActiveMode(false);
        assertEquals(ActiveMode.COMMAND, calls.await("didGetInventoryActiveMode")[0]);
    }

    @Test
    public void filter() {
        device.setFilter(false, EnumSet.of(TagDataEncodeType.EAN_UPC, TagDataEncodeType.INFO));
        ok("SET_FILTER");
        device.getFilter(false);
        assertEquals(EnumSet.of(TagDataEncodeType.EAN_UPC, TagDataEncodeType.INFO), calls.await("didGetFilter")[0]);
    }

    @Test
    public void eventType() {
        device.setEventType(false, new TagPresentedEventEx());
        ok("SET_EVENT_TYPE");
        device.getEventType(false);
        assertEquals(TagPresentedEventEx.class, calls.await("didGetEventType")[0].getClass());
    }

    @Test
    public void barcodeReadFormat() {
        // 0xFC has its upper six bits set and its low two bits clear; after the write the byte
        // must read 0xFF, so the upper bits survived and the write set the low ones.
        reader.core.writeEeprom(0x0C, new byte[]{(byte) 0xFC}); // the byte's upper bits are kept
        device.setBarcodeReadFormat(false, BarcodeFormat.GTIN_14);
        ok("SET_BARCODE_READ_FORMAT");
        device.getBarcodeReadFormat(false);
        assertEquals(BarcodeFormat.GTIN_14, calls.await("didGetBarcodeReadFormat")[0]);
        assertEquals((byte) 0xFF, reader.core.readEeprom(0x0C, 1)[0]);
    }

    @Test
    public void outputInterfaces() {
        device.setOutputInterfaces(false, KeyboardSimulation.HID_KEYBOARD, EnumSet.of(OutputInterface.HID_N_VCOM));
        ok("SET_OUTPUT_INTERFACES");
        device.getOutputInterfaces(false);
        // The getter reports two arguments, the keyboard simulation and then the interface set,
        // and they are compared as one array.
        assertArrayEquals(new Object[]{KeyboardSimulation.HID_KEYBOARD, EnumSet.of(OutputInterface.HID_N_VCOM)},
                calls.await("didGetOutputInterfaces"));
    }

    @Test
    public void inventoryExReportsDecodedData() {
        device.startInventoryEx(EnumSet.of(TagDataEncodeType.INFO));
        ok("START_INVENTORY_EX");
        DecodedTagData data = (DecodedTagData) calls.await("didDiscoverTagInfoEx")[0];
        // The first decoded entry's hex data must equal the EPC of the reader's first tag.
        assertEquals(reader.core.getTags().get(0).getEpcHex(), data.getDecodedDataList().get(0).getHexStringData());
    }

    @Test
    public void refusedOutputInterfaceSendsNothing() {
        device.setOutputInterfaces(false, KeyboardSimulation.BLE_KEYBOARD, EnumSet.of(OutputInterface.HID_N_VCOM));
        // Argument one of the error callback must name the refused keyboard simulation; no success
        // is awaited.
        assertEquals("BLE_KEYBOARD", calls.await("didGeneralError", "SET_OUTPUT_INTERFACES")[1]);
    }

    @Test
    public void readerNakIsReported() {
        // A 200-byte payload is written, and the reader's ERR_GEN2_MEMORY_OVERRUN name must come
        // back as the error text for WRITE_TAG_EX.
        device.writeTagEx(new UDCTagData(new byte[200]));
        assertEquals(ErrorCode.ERR_GEN2_MEMORY_OVERRUN.name(), calls.await("didGeneralError", "WRITE_TAG_EX")[1]);
    }
}
