/*
 * Runs each NR800 setting over the USB link of UsbTest.UsbReader: a set call must be answered by
 * didGeneralSuccess naming its command, and the matching get must report the value just written.
 * connect finds the device for UhfClassVersion.NR800 and keeps the recorder whose calls each test
 * consumes in order with await. The inventory test also checks reader.core to see that the setting
 * took effect on the reader side.
 */
package com.dradador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradador.UHF.UhfClassVersion;
import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.BuzzerAction;
import com.dradador.parameters.ScanMode;
import com.dradador.parameters.State;
import com.dradador.parameters.event.BaseTagEvent;
import com.dradador.parameters.event.TextTagEvent;
import com.dradador.parameters.old.BuzzerOperationMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every NR800 job over USB against the stand-in: a setting is written, then read back. */
@RunWith(RobolectricTestRunner.class)
public class NR800JobsTest {
    private UsbTest.UsbReader reader;
    private NR800 device;
    private StandIn.Calls calls;

    @Before
    public void connect() {
        reader = new UsbTest.UsbReader("NR800");
        device = reader.discover(UhfClassVersion.NR800);
        calls = reader.connect(device);
    }

    @After
    public void close() {
        // Only the reader is closed here; the device gets no disconnect or destroy call.
        reader.close();
    }

    @Test
    public void controlBuzzer() {
        device.controlBuzzer(BuzzerAction.ON);
        calls.await("didGeneralSuccess", "CONTROL_BUZZER");
    }

    @Test
    public void buzzerOperationMode() {
        device.setBuzzerOperationMode(false, BuzzerOperationMode.OFF);
        calls.await("didGeneralSuccess", "SET_BUZZER_OPERATION_MODE");
        device.getBuzzerOperationMode(false);
        assertEquals(BuzzerOperationMode.OFF, calls.await("didGetBuzzerOperationMode")[0]);
    }

    @Test
    public void eventType() {
        // The event is built in EPC text format with the TID bank added, and it is compared with
        // the read-back event through toBytes.
        TextTagEvent event = new TextTagEvent.Builder(TextTagEvent.BaseTextEventFormat.EPC).setTidBank(true).build();
        device.setEventType(false, event);
        calls.await("didGeneralSuccess", "SET_EVENT_TYPE");
        device.getEventType(false);
        assertArrayEquals(event.toBytes(), ((BaseTagEvent) calls.await("didGetEventType")[0]).toBytes());
    }

    @Test
    public void inventoryActiveMode() {
        device.setInventoryActiveMode(false, ActiveMode.READ);
        calls.await("didGeneralSuccess", "SET_INVENTORY_ACTIVE_MODE");
        // READ mode must start reading on the reader itself, and this is checked before the mode
        // is read back.
        assertTrue(reader.core.isReading());
        device.getInventoryActiveMode(false);
        assertEquals(ActiveMode.READ, calls.await("didGetInventoryActiveMode")[0]);
    }

    @Test
    public void prefix() {
        // Prefix bytes are sent and compared raw, here two ASCII characters.
        device.setPrefix(new byte[]{'<', '['});
        calls.await("didGeneralSuccess", "SET_PREFIX");
        device.getPrefix();
        assertArrayEquals(new byte[]{'<', '['}, (byte[]) calls.await("didGetPrefix")[0]);
    }

    @Test
    public void suffix() {
        // The suffix may also hold control bytes; its third byte here is a carriage return.
        device.setSuffix(new byte[]{']', '>', '\r'});
        calls.await("didGeneralSuccess", "SET_SUFFIX");
        device.getSuffix();
        assertArrayEquals(new byte[]{']', '>', '\r'}, (byte[]) calls.await("didGetSuffix")[0]);
    }

    @Test
    public void tidDelimiter() {
        device.setTidDelimiter((byte) ';');
        calls.await("didGeneralSuccess", "SET_TID_DELIMITER");
        device.getTidDelimiter();
        // The expected value is boxed to Byte, so it equals the reported value only when that
        // value arrives as a Byte.
        assertEquals((Byte) (byte) ';', calls.await("didGetTidDelimiter")[0]);
    }

    @Test
    public void scanMode() {
        device.setScanMode(false, ScanMode.TRIGGER_A_TRIGGER_ONLY);
        calls.await("didGeneralSuccess", "SET_SCAN_MODE");
        device.getScanMode(false);
        assertEquals(ScanMode.TRIGGER_A_TRIGGER_ONLY, calls.await("didGetScanMode")[0]);
    }

    @Test
    public void tagEventInterval() {
        device.setTagEventInterval(false, 30);
        calls.await("didGeneralSuccess", "SET_TAG_EVENT_INTERVAL");
        device.getTagEventInterval(false);
        // As in the repeat-interval test, 30 is boxed to Integer for the comparison.
        assertEquals(30, calls.await("didGetTagEventInterval")[0]);
    }

    @Test
    public void tagPresentedRepeatInterval() {
        device.setTagPresentedRepeatInterval(false, 7);
        calls.await("didGeneralSuccess", "SET_TAG_PRESENTED_REPEAT_INTERVAL");
        device.getTagPresentedRepeatInterval(false);
        assertEquals(7, calls.await("didGetTagPresentedRepeatInterval")[0]);
    }

    @Test
    public void vibratorState() {
        device.setVibratorState(false, State.OFF);
        calls.await("didGeneralSuccess", "SET_VIBRATOR_STATE");
        device.getVibratorState(false);
        assertEquals(State.OFF, calls.await("didGetVibratorState")[0]);
    }
}
