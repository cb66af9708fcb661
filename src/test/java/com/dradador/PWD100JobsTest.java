/*
 * Covers PWD100 jobs on a device found by UHFScanner over UDP and then connected over TCP to a
 * StandIn reader. connect keeps two recorders: scan, which takes the ScannerCallback calls during
 * discovery, and calls, which holds the device's callback calls that each test awaits. Most tests
 * write a setting, wait for didGeneralSuccess naming the command and read the value back. Others
 * inspect reader.core to confirm Wi-Fi settings, select conditions or reading state, and two tests
 * run an inventory and check which EPCs are reported.
 */
package com.dradador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradador.UHF.UhfClassVersion;
import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.InventoryOption;
import com.dradador.parameters.MemoryBank;
import com.dradador.parameters.ScanMode;
import com.dradador.parameters.SelectInfo;
import com.dradador.parameters.Session;
import com.dradador.parameters.State;
import com.dradador.parameters.TagDataEncodeType;
import com.dradador.parameters.TagInformationFormat;
import com.dradador.parameters.TagPresentedType;
import com.dradador.parameters.Target;
import com.dradador.parameters.TriggerType;
import com.dradador.parameters.event.TagPresentedEventEx;
import com.util.tools.GTool;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.Tag;

/** PWD100 jobs: found by UHFScanner over UDP, connected over TCP to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PWD100JobsTest {
    private StandIn reader;
    private PWD100 device;
    private StandIn.Calls calls;

    @Before
    public void connect() throws Exception {
        reader = new StandIn("PWD100");
        StandIn.Calls scan = new StandIn.Calls();
        // The scanner gets its own recorder, so discovery callbacks never mix with the ones the
        // tests await.
        UHFScanner scanner = new UHFScanner(UhfClassVersion.PWD100, StandIn.context(), scan.mock(ScannerCallback.class), CommunicationType.UDP);
        // StandIn.discover starts the scan, takes the first didDiscoveredDevice and then stops the
        // scan.
        device = StandIn.discover(scan, scanner);
        calls = StandIn.connect(device);
    }

    @After
    public void close() {
        device.disconnect();
        reader.close();
    }

    private void success(String command) {
        calls.await("didGeneralSuccess", command);
    }

    @Test
    public void inventoryActiveMode() {
        device.setInventoryActiveMode(false, ActiveMode.READ);
        success("SET_INVENTORY_ACTIVE_MODE");
        assertTrue(reader.core.isReading());
        // The read passes true although the write passed false; the test expects READ either way.
        device.getInventoryActiveMode(true);
        assertEquals(ActiveMode.READ, calls.await("didGetInventoryActiveMode")[0]);
    }

    @Test
    public void inventoryOptionNoneReportsEveryTagDespiteTheConditions() {
        // A condition matching the byte 0xE2 at EPC bank offset 0x20 is set first, so the NONE
        // option below is what has to let every tag through.
        device.newSearchOrFilterTagCondition(Session.S0, Target.A, List.of(new SelectInfo(MemoryBank.EPC_BANK, 0x20, new byte[]{(byte) 0xE2})));
        success("NEW_SEARCHING_TAG_CONDITION");
        device.setInventoryOption(InventoryOption.NONE);
        success("SET_INVENTORY_OPTION");
        device.startInventory(TagPresentedType.PC_EPC);
        success("START_INVENTORY");
        Set<String> seen = new HashSet<>(), all = new HashSet<>();
        for (Tag tag : reader.core.getTags()) {
            all.add(tag.getEpcHex());
            // One report is awaited per tag; because seen is a set, a tag reported twice in place
            // of another leaves seen short and fails the comparison.
            seen.add(((TagInformationFormat) calls.await("didDiscoverTagInfo")[0]).getEPCHex());
        }
        assertEquals(all, seen);
        // Switching to SELECT afterwards checks that the option itself round-trips.
        device.setInventoryOption(InventoryOption.SELECT);
        success("SET_INVENTORY_OPTION");
        device.getInventoryOption();
        assertEquals(InventoryOption.SELECT, calls.await("didGetInventoryOption")[0]);
    }

    @Test
    public void commandTriggerState() {
        device.setCommandTriggerState(State.ON);
        success("SET_COMMAND_TRIGGER");
        device.getCommandTriggerState();
        assertEquals(State.ON, calls.await("didGetCommandTriggerState")[0]);
    }

    @Test
    public void eventType() {
        device.setEventType(false, new TagPresentedEventEx());
        success("SET_EVENT_TYPE");
        device.getEventType(true);
        assertEquals(TagPresentedEventEx.class, calls.await("didGetEventType")[0].getClass());
    }

    @Test
    public void filter() {
        device.setFilter(true, EnumSet.of(TagDataEncodeType.UDC, TagDataEncodeType.ADI));
        success("SET_FILTER");
        device.getFilter(true);
        assertEquals(EnumSet.of(TagDataEncodeType.UDC, TagDataEncodeType.ADI), calls.await("didGetFilter")[0]);
    }

    @Test
    public void scanMode() {
        device.setScanMode(true, ScanMode.TRIGGER_A_AND_RE_TRIGGER);
        success("SET_SCAN_MODE");
        device.getScanMode(true);
        assertEquals(ScanMode.TRIGGER_A_AND_RE_TRIGGER, calls.await("didGetScanMode")[0]);
    }

    @Test
    public void triggerType() {
        device.setTriggerType(true, EnumSet.of(TriggerType.COMMAND, TriggerType.DIGITAL_INPUT));
        success("SET_TRIGGER");
        device.getTriggerType(true);
        assertEquals(EnumSet.of(TriggerType.COMMAND, TriggerType.DIGITAL_INPUT), calls.await("didGetTriggerType")[0]);
    }

    @Test
    public void tagPresentedRepeatInterval() {
        device.setTagPresentedRepeatInterval(true, 30);
        success("SET_TAG_PRESENTED_REPEAT_INTERVAL");
        device.getTagPresentedRepeatInterval(true);
        assertEquals(30, calls.await("didGetTagPresentedRepeatInterval")[0]);
    }

    @Test
    public void remoteHost() {
        device.setRemoteHost(7, new InetSocketAddress("10.1.2.3", 9000));
        success("SET_REMOTE_HOST");
        device.getRemoteHost();
        // The getter reports two arguments, the index and the address, and they are compared
        // together as one array.
        assertArrayEquals(new Object[]{7, new InetSocketAddress("10.1.2.3", 9000)}, calls.await("didGetRemoteHost"));
    }

    @Test
    public void wifiMacAddress() {
        device.getWiFiMacAddress();
        // The reported MAC must be the reader's address in upper case.
        assertEquals(reader.core.getWifiMac().toUpperCase(), calls.await("didGetWiFiMacAddress")[0]);
    }

    @Test
    public void wifiSettingsDhcpAndStaticIp() {
        device.setWifiSettings("", "pass1234"); // the reader refuses an empty SSID
        // The refusal arrives as didGeneralError for this command; the next call must still
        // succeed.
        calls.await("didGeneralError", "SET_WIFI_SETTINGS");
        device.setWifiSettings("Hall", "pass1234");
        success("SET_WIFI_SETTINGS");
        assertEquals("Hall", reader.core.getSsid());
        // The two-argument form leaves the reader on DHCP.
        assertTrue(reader.core.isDhcp());
        device.setWifiSettings("Dock", "pass5678", "172.16.0.9", "255.255.0.0", "172.16.0.1");
        success("SET_WIFI_SETTINGS");
        assertEquals("Dock", reader.core.getSsid());
        assertFalse(reader.core.isDhcp());
        // The five-argument form turns DHCP off and stores the address, mask and gateway in that
        // order.
        assertArrayEquals(new String[]{"172.16.0.9", "255.255.0.0", "172.16.0.1"}, reader.core.getStaticIp());
    }

    @Test
    public void newAndAppendedSelectConditionsFilterTheInventory() {
        // With SELECT set, the inventory below is filtered by the conditions written next.
        device.setInventoryOption(InventoryOption.SELECT);
        success("SET_INVENTORY_OPTION");
        device.newSearchOrFilterTagCondition(Session.S1, Target.B,
                List.of(new SelectInfo(MemoryBank.TID_BANK, 0, GTool.hexStringToByteArray("E2003412"))));
        success("NEW_SEARCHING_TAG_CONDITION");
        device.appendSearchOrFilterTagCondition(List.of(new SelectInfo(MemoryBank.EPC_BANK, 0x20, new byte[]{(byte) 0xE2})));
        success("APPEND_SEARCHING_TAG_CONDITION");
        assertEquals(2, reader.core.getSelectConditions().size());
        // One new and one appended condition give two on the reader, and session S1 is stored as
        // 1.
        assertEquals(1, reader.core.getSelectSession());
        device.startInventory(TagPresentedType.PC_EPC);
        success("START_INVENTORY");
        for (int i = 0; i < 4; i++) {
            // Every one of the first four reports must carry this single EPC, so a report of any
            // other tag fails the test.
            assertEquals("E20000000000000000000002", ((TagInformationFormat) calls.await("didDiscoverTagInfo")[0]).getEPCHex());
        }
    }
}
