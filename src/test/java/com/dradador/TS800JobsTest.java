package com.dradador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.BuzzerAction;
import com.dradador.parameters.IONumber;
import com.dradador.parameters.IOState;
import com.dradador.parameters.OutputInterface;
import com.dradador.parameters.ScanMode;
import com.dradador.parameters.State;
import com.dradador.parameters.TriggerType;
import com.dradador.parameters.event.BaseTagEvent;
import com.dradador.parameters.event.TagPresentedEvent;
import com.dradador.parameters.old.BuzzerOperationMode;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TS800 jobs: found by TS800Scanner over UDP, connected over TCP to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TS800JobsTest {
    private StandIn reader;
    private TS800 device;
    private StandIn.Calls calls;

    @Before
    public void connect() throws Exception {
        // The discovery recorder is kept apart from the connected device's recorder, so scanner
        // callbacks never satisfy an await in the tests.
        reader = new StandIn("TS800");
        StandIn.Calls scan = new StandIn.Calls();
        TS800Scanner scanner = new TS800Scanner(StandIn.context(), scan.mock(ScannerCallback.class), CommunicationType.UDP);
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
    public void commandTriggerState() {
        device.setCommandTriggerState(State.ON);
        success("SET_COMMAND_TRIGGER");
        device.getCommandTriggerState();
        assertEquals(State.ON, calls.await("didGetCommandTriggerState")[0]);
    }

    @Test
    public void ioStateSetGetAndInputEvent() {
        device.setIOState(IONumber.OUTPUT_PIN_1, IOState.HIGH);
        success("SET_IO_STATE");
        assertTrue(reader.core.getGpioLevel(1));
        reader.core.setGpioInput(4, true);
        assertArrayEquals(new Object[]{IONumber.INPUT_PIN_0, IOState.HIGH}, calls.await("didIOStatsChangedEventHandler"));
        device.getIOState();
        Map<?, ?> pins = (Map<?, ?>) calls.await("didGetIOState")[0];
        // The full read-back lists one input and three outputs; only output 1, set above, and the
        // input raised above are HIGH.
        assertEquals(Map.of(IONumber.INPUT_PIN_0, IOState.HIGH, IONumber.OUTPUT_PIN_0, IOState.LOW,
                IONumber.OUTPUT_PIN_1, IOState.HIGH, IONumber.OUTPUT_PIN_2, IOState.LOW), pins);
    }

    @Test
    public void scanMode() {
        device.setScanMode(true, ScanMode.TRIGGER_A_TRIGGER_ONLY);
        success("SET_SCAN_MODE");
        device.getScanMode(true);
        assertEquals(ScanMode.TRIGGER_A_TRIGGER_ONLY, calls.await("didGetScanMode")[0]);
    }

    @Test
    public void triggerType() {
        // The value set with the flag false is read back with it true, so the test relies on both
        // reporting the same trigger set.
        device.setTriggerType(false, EnumSet.of(TriggerType.DIGITAL_INPUT));
        success("SET_TRIGGER");
        device.getTriggerType(true);
        assertEquals(EnumSet.of(TriggerType.DIGITAL_INPUT), calls.await("didGetTriggerType")[0]);
    }

    @Test
    public void eventType() {
        // Unlike TS100, TS800 accepts the user-bank flag, and the round trip is compared byte for
        // byte.
        TagPresentedEvent event = new TagPresentedEvent.Builder().setRemoveEvent(true).setUserBank(true).build();
        device.setEventType(true, event);
        success("SET_EVENT_TYPE");
        device.getEventType(true);
        assertArrayEquals(event.toBytes(), ((BaseTagEvent) calls.await("didGetEventType")[0]).toBytes());
    }

    @Test
    public void inventoryActiveMode() {
        device.setInventoryActiveMode(false, ActiveMode.READ);
        success("SET_INVENTORY_ACTIVE_MODE");
        assertTrue(reader.core.isReading());
        device.getInventoryActiveMode(true);
        assertEquals(ActiveMode.READ, calls.await("didGetInventoryActiveMode")[0]);
    }

    @Test
    public void tagPresentedRepeatInterval() {
        device.setTagPresentedRepeatInterval(true, 200);
        success("SET_TAG_PRESENTED_REPEAT_INTERVAL");
        device.getTagPresentedRepeatInterval(true);
        assertEquals(200, calls.await("didGetTagPresentedRepeatInterval")[0]);
    }

    @Test
    public void remoteHost() {
        device.setRemoteHost(3, new InetSocketAddress("192.168.1.20", 5000));
        success("SET_REMOTE_HOST");
        device.getRemoteHost();
        assertArrayEquals(new Object[]{3, new InetSocketAddress("192.168.1.20", 5000)}, calls.await("didGetRemoteHost"));
    }

    @Test
    public void wifiMacAddress() {
        device.getWiFiMacAddress();
        assertEquals(reader.core.getWifiMac().toUpperCase(), calls.await("didGetWiFiMacAddress")[0]);
    }

    @Test
    public void wifiSettingsDhcpAndStaticIp() {
        device.setWifiSettings("Café", "Straße1");
        success("SET_WIFI_SETTINGS");
        assertEquals("Café", reader.core.getSsid());
        assertTrue(reader.core.isDhcp());
        device.setWifiSettings("Lab", "secret2", "10.0.0.5", "10.0.0.1", "255.255.255.0");
        success("SET_WIFI_SETTINGS");
        assertEquals("Lab", reader.core.getSsid());
        assertFalse(reader.core.isDhcp());
        assertArrayEquals(new String[]{"10.0.0.5", "255.255.255.0", "10.0.0.1"}, reader.core.getStaticIp());
    }

    @Test
    public void controlBuzzer() {
        device.controlBuzzer(BuzzerAction.ON);
        success("CONTROL_BUZZER");
    }

    @Test
    public void buzzerOperationMode() {
        // TS800 uses BuzzerOperationMode from the parameters.old package, not the one TS100 uses.
        device.setBuzzerOperationMode(true, BuzzerOperationMode.OFF);
        success("SET_BUZZER_OPERATION_MODE");
        device.getBuzzerOperationMode(true);
        assertEquals(BuzzerOperationMode.OFF, calls.await("didGetBuzzerOperationMode")[0]);
    }

    @Test
    public void outputInterface() {
        // TS800 sets a single output interface, where TS100 sets a keyboard simulation plus a set
        // of interfaces.
        device.setOutputInterface(true, OutputInterface.DEFAULT);
        success("SET_OUTPUT_INTERFACE");
        device.getOutputInterface(true);
        assertEquals(OutputInterface.DEFAULT, calls.await("didGetOutputInterface")[0]);
    }
}
