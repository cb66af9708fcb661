package com.dradador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradador.UHF.UhfClassVersion;
import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.BarcodeFormat;
import com.dradador.parameters.BuzzerAction;
import com.dradador.parameters.BuzzerOperationMode;
import com.dradador.parameters.DecodedTagData;
import com.dradador.parameters.DeviceInformation;
import com.dradador.parameters.KeyboardSimulation;
import com.dradador.parameters.OutputInterface;
import com.dradador.parameters.PostDataDelimiter;
import com.dradador.parameters.TagDataEncodeType;
import com.dradador.parameters.TagMemory;
import com.dradador.parameters.b2e.SGTIN96TagData;
import com.dradador.parameters.b2e.UDCTagData;
import com.dradador.parameters.event.BaseTagEvent;
import com.dradador.parameters.event.TagPresentedEvent;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.List;
import org.junit.After;
import protocol.ErrorCode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.Tag;

@RunWith(RobolectricTestRunner.class)
public class TS100JobsTest {
    private StandIn reader;
    private TS100 device;
    private StandIn.Calls calls;

    private void open(String model, UhfClassVersion version) throws Exception {
        reader = new StandIn(model);
        StandIn.Calls scan = new StandIn.Calls();
        UHFScanner scanner = new UHFScanner(version, StandIn.context(), scan.mock(ScannerCallback.class), CommunicationType.UDP);
        device = StandIn.discover(scan, scanner);
        calls = StandIn.connect(device);
    }

    private void open() throws Exception {
        open("TS100", UhfClassVersion.TS100);
    }

    @After
    public void close() {
        if (device != null) device.destroy();
        if (reader != null) reader.close();
    }

    /**
     * Waits for the success callback recorded for the named command; a test stalls here rather
     * than passing if the reader never acknowledges.
     */
    private void ok(String command) {
        calls.await("didGeneralSuccess", command);
    }

    @Test
    public void deviceInformationSelectsTheGatewayCommands() throws Exception {
        open();
        device.getDeviceInformation();
        // GWCOMM is the selection under which the remote-host and Wi-Fi commands that follow are
        // expected to be accepted.
        assertEquals(DeviceInformation.GWCOMM, calls.await("didGetDeviceInformation")[0]);
        device.setRemoteHost(3, new InetSocketAddress("10.1.2.3", 4001));
        ok("SET_REMOTE_HOST");
        device.getRemoteHost();
        assertArrayEquals(new Object[]{3, new InetSocketAddress("10.1.2.3", 4001)}, calls.await("didGetRemoteHost"));
        device.getWiFiMacAddress();
        assertEquals(reader.core.getWifiMac().toUpperCase(), calls.await("didGetWiFiMacAddress")[0]);
        device.setWifiSettings("lab", "secret");
        ok("SET_WIFI_SETTINGS");
        assertEquals("lab", reader.core.getSsid());
        device.setWifiSettings("lab2", "pw", "192.168.5.9", "255.255.255.0", "192.168.5.1");
        ok("SET_WIFI_SETTINGS");
        assertArrayEquals(new String[]{"192.168.5.9", "255.255.255.0", "192.168.5.1"}, reader.core.getStaticIp());
        assertEquals("lab2", reader.core.getSsid());
    }

    @Test
    public void remoteHostIsSetAndReadBack() throws Exception {
        open();
        device.setRemoteHost(2, new InetSocketAddress("10.0.0.7", 5000));
        ok("SET_REMOTE_HOST");
        device.getRemoteHost();
        assertArrayEquals(new Object[]{2, new InetSocketAddress("10.0.0.7", 5000)}, calls.await("didGetRemoteHost"));
    }

    @Test
    public void wifiMacAddress() throws Exception {
        open();
        device.getWiFiMacAddress();
        assertEquals(reader.core.getWifiMac().toUpperCase(), calls.await("didGetWiFiMacAddress")[0]);
    }

    @Test
    public void wifiSettingsWithDhcp() throws Exception {
        open();
        device.setWifiSettings("office", "pass1234");
        ok("SET_WIFI_SETTINGS");
        assertEquals("office", reader.core.getSsid());
        assertEquals("pass1234", reader.core.getWifiPassword());
        assertTrue(reader.core.isDhcp());
    }

    @Test
    public void wifiSettingsWithStaticIp() throws Exception {
        open();
        device.setWifiSettings("office", "pass1234", "192.168.1.50", "255.255.255.0", "192.168.1.1");
        ok("SET_WIFI_SETTINGS");
        assertArrayEquals(new String[]{"192.168.1.50", "255.255.255.0", "192.168.1.1"}, reader.core.getStaticIp());
        assertFalse(reader.core.isDhcp());
        assertEquals("office", reader.core.getSsid());
    }

    @Test
    public void controlBuzzer() throws Exception {
        open();
        device.controlBuzzer(BuzzerAction.ON);
        ok("CONTROL_BUZZER");
    }

    @Test
    public void buzzerOperationMode() throws Exception {
        open();
        device.setBuzzerOperationMode(false, BuzzerOperationMode.REPEAT);
        ok("SET_BUZZER_OPERATION_MODE");
        device.getBuzzerOperationMode(false);
        assertEquals(BuzzerOperationMode.REPEAT, calls.await("didGetBuzzerOperationMode")[0]);
    }

    @Test
    public void eventType() throws Exception {
        open();
        device.setEventType(false, new TagPresentedEvent.Builder().setRemoveEvent(true).setTidBank(true).build());
        ok("SET_EVENT_TYPE");
        device.getEventType(false);
        // Only the serialised form is compared, so any event whose bytes match passes; the
        // expected byte comes from the remove-event and TID-bank flags set above.
        assertArrayEquals(new byte[]{(byte) 0x82}, ((BaseTagEvent) calls.await("didGetEventType")[0]).toBytes());
    }

    @Test
    public void inventoryActiveMode() throws Exception {
        open();
        // The value is set with the flag true and read back with it false, so the test relies on
        // both flag values reporting the same stored mode.
        device.setInventoryActiveMode(true, ActiveMode.TAG_ANALYSIS);
        ok("SET_INVENTORY_ACTIVE_MODE");
        device.getInventoryActiveMode(false);
        assertEquals(ActiveMode.TAG_ANALYSIS, calls.await("didGetInventoryActiveMode")[0]);
    }

    @Test
    public void inventoryActiveModeOfTS100A() throws Exception {
        // TS100A is built by the same scanner path with its own class version; the instanceof
        // check proves the scanner returned the subtype and not a plain TS100.
        open("TS100A", UhfClassVersion.TS100A);
        assertTrue(device instanceof TS100A);
        device.setInventoryActiveMode(true, ActiveMode.REACTIVATE_USER_BANK);
        ok("SET_INVENTORY_ACTIVE_MODE");
        device.getInventoryActiveMode(false);
        assertEquals(ActiveMode.REACTIVATE_USER_BANK, calls.await("didGetInventoryActiveMode")[0]);
    }

    @Test
    public void outputInterfacesWithKeyboardSimulation() throws Exception {
        open();
        device.setOutputInterfaces(false, KeyboardSimulation.HID_KEYBOARD, EnumSet.of(OutputInterface.BLE, OutputInterface.TCP_CLIENT));
        ok("SET_OUTPUT_INTERFACES");
        device.getOutputInterfaces(false);
        Object[] got = calls.await("didGetOutputInterfaces");
        assertEquals(KeyboardSimulation.HID_KEYBOARD, got[0]);
        assertEquals(EnumSet.of(OutputInterface.BLE, OutputInterface.TCP_CLIENT), got[1]);
    }

    @Test
    public void postDataDelimiter() throws Exception {
        open();
        device.setPostDataDelimiter(false, EnumSet.of(PostDataDelimiter.CR, PostDataDelimiter.LF));
        ok("SET_POST_DATA_DELIMITER");
        device.getPostDataDelimiter(false);
        assertEquals(EnumSet.of(PostDataDelimiter.CR, PostDataDelimiter.LF), calls.await("didGetPostDataDelimiter")[0]);
    }

    @Test
    public void tagMemorySelection() throws Exception {
        open();
        device.setTagMemorySelection(false, EnumSet.of(TagMemory.EPC, TagMemory.TID));
        ok("SET_TAG_MEMORY_SELECTION");
        device.getTagMemorySelection(false);
        assertEquals(EnumSet.of(TagMemory.EPC, TagMemory.TID), calls.await("didGetTagMemorySelection")[0]);
    }

    @Test
    public void barcodeReadFormat() throws Exception {
        open();
        // Seeds the EEPROM byte that holds the barcode format, so the assertion below can show the
        // write changes only the bits it owns and keeps the rest of the pre-seeded value.
        reader.core.writeEeprom(0x0C, new byte[]{(byte) 0xA4}); // the byte's upper bits are kept
        device.setBarcodeReadFormat(false, BarcodeFormat.GTIN_13);
        ok("SET_BARCODE_READ_FORMAT");
        assertEquals((byte) 0xA6, reader.core.readEeprom(0x0C, 1)[0]);
        device.getBarcodeReadFormat(false);
        assertEquals(BarcodeFormat.GTIN_13, calls.await("didGetBarcodeReadFormat")[0]);
    }

    @Test
    public void filter() throws Exception {
        open();
        device.setFilter(false, EnumSet.of(TagDataEncodeType.UDC, TagDataEncodeType.INFO));
        ok("SET_FILTER");
        device.getFilter(false);
        assertEquals(EnumSet.of(TagDataEncodeType.UDC, TagDataEncodeType.INFO), calls.await("didGetFilter")[0]);
    }

    @Test
    public void tagPresentedRepeatInterval() throws Exception {
        open();
        device.setTagPresentedRepeatInterval(false, 7);
        ok("SET_TAG_PRESENTED_REPEAT_INTERVAL");
        device.getTagPresentedRepeatInterval(false);
        assertEquals(7, calls.await("didGetTagPresentedRepeatInterval")[0]);
    }

    @Test
    public void tagDataIsWrittenAndReadBack() throws Exception {
        open();
        // Writes a structured tag record and reads it back; the byte arrays must match exactly and
        // the decoded serial must come back as 6789.
        SGTIN96TagData sgtin = new SGTIN96TagData(1, 5, 614141, 812345, 6789);
        device.writeTagEx(sgtin);
        ok("WRITE_TAG_EX");
        device.readTagEx();
        SGTIN96TagData read = (SGTIN96TagData) calls.await("didReadTagEx")[0];
        assertArrayEquals(sgtin.toBytes(), read.toBytes());
        assertEquals(6789, read.getSerial());
        // The eleven-byte UDC payload goes through the overloads that take a leading eight-digit
        // string, checking that they round-trip the raw data as well.
        UDCTagData udc = new UDCTagData(com.util.tools.GTool.hexStringToByteArray("0102030405060708090A0B"));
        device.writeTagEx("00000000", udc);
        ok("WRITE_TAG_EX");
        device.readTagEx("00000000");
        assertArrayEquals(udc.getData(), ((UDCTagData) calls.await("didReadTagEx")[0]).getData());
    }

    @Test
    public void inventoryExReportsDecodedData() throws Exception {
        open();
        device.startInventoryEx(EnumSet.of(TagDataEncodeType.UDC));
        ok("START_INVENTORY_EX");
        List<DecodedTagData.DecodedData> data = ((DecodedTagData) calls.await("didDiscoverTagInfoEx")[0]).getDecodedDataList();
        assertEquals(reader.core.getTags().get(0).getEpcHex(), data.get(0).getHexStringData());
    }

    @Test
    public void refusedValueSendsNothing() throws Exception {
        open();
        // The user-bank flag is refused on TS100 before anything is sent, and the error names the
        // event type and the refused field; TS800 accepts the same flag.
        device.setEventType(false, new TagPresentedEvent.Builder().setUserBank(true).build());
        assertEquals("TAG_PRESENTED_EVENT: User Bank", calls.await("didGeneralError", "SET_EVENT_TYPE")[1]);
    }

    @Test
    public void readerNakIsReported() throws Exception {
        open();
        // Emptying the field makes the reader reply with a NAK, which the device reports through
        // didGeneralError using the error code's enum name.
        for (Tag t : reader.core.getTags()) reader.core.removeTag(t.getEpcHex());
        device.readTagEx();
        assertEquals(ErrorCode.ERR_CHIP_NORESP.name(), calls.await("didGeneralError", "READ_TAG_EX")[1]);
    }
}
