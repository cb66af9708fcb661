package com.dradador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradador.parameters.LinkFrequency;
import com.dradador.parameters.LockAction;
import com.dradador.parameters.MemoryBank;
import com.dradador.parameters.RfSensitivityLevel;
import com.dradador.parameters.RxDecodeType;
import com.dradador.parameters.Session;
import com.dradador.parameters.TagInformationFormat;
import com.dradador.parameters.TagPresentedType;
import com.dradador.parameters.Target;
import com.util.tools.GTool;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.Tag;

/** The jobs every reader model shares, through a TS100 found over UDP and connected over TCP. */
@RunWith(RobolectricTestRunner.class)
public class UHFDeviceJobsTest {
    private StandIn reader;
    private TS100 device;
    private StandIn.Calls calls;

    @Before
    public void connect() throws Exception {
        reader = new StandIn("TS100");
        StandIn.Calls scan = new StandIn.Calls();
        device = StandIn.discover(scan, new TS100Scanner(StandIn.context(), scan.mock(ScannerCallback.class), CommunicationType.UDP));
        calls = StandIn.connect(device);
    }

    @After
    public void close() {
        device.destroy();
        reader.close();
    }

    /**
     * Runs the setter, waits for didGeneralSuccess under setName, then runs the getter and returns
     * the argument array of the didGet callback, so index 0 holds the first reported value.
     */
    private Object[] setThenGet(Runnable set, String setName, Runnable get, String didGet) {
        set.run();
        calls.await("didGeneralSuccess", setName);
        get.run();
        return calls.await(didGet);
    }

    @Test
    public void firmwareVersion() {
        device.getFirmwareVersion();
        assertEquals(reader.core.getFirmware(), calls.await("didGetFirmwareVersion")[0]);
    }

    @Test
    public void rfPower() {
        device.getRfPower(false);
        assertEquals((byte) 20, calls.await("didGetRfPower")[0]);
        assertEquals((byte) 25, setThenGet(() -> device.setRfPower(true, (byte) 25), "SET_RF_POWER",
                () -> device.getRfPower(true), "didGetRfPower")[0]);
    }

    @Test
    public void refusedValueSendsNoFrame() {
        // The debug callback is attached only now, so the count of didSend entries below covers
        // only frames sent after this point.
        device.setDeviceDebugCallback(calls.mock(DeviceDebugCallback.class));
        device.setRfPower(true, (byte) 30);
        assertEquals("SET_RF_POWER", calls.await("didGeneralError")[0]);
        device.getRfPower(true);
        assertEquals((byte) 20, calls.await("didGetRfPower")[0]);
        // Exactly one didSend means the get went out and the refused set of 30 sent nothing; the
        // get still returns 20, so nothing changed.
        assertEquals(1, Collections.frequency(calls.names(), "didSend"));
    }

    @Test
    public void rfSensitivity() {
        assertEquals(RfSensitivityLevel.LEVEL_3, setThenGet(() -> device.setRfSensitivity(true, RfSensitivityLevel.LEVEL_3),
                "SET_RF_SENSITIVITY", () -> device.getRfSensitivity(true), "didGetRfSensitivity")[0]);
    }

    @Test
    public void rxDecode() {
        assertEquals(RxDecodeType.MILLER_8, setThenGet(() -> device.setRxDecode(true, RxDecodeType.MILLER_8),
                "SET_RX_DECODE", () -> device.getRxDecode(true), "didGetRxDecode")[0]);
    }

    @Test
    public void sessionAndTarget() {
        Object[] got = setThenGet(() -> device.setSessionAndTarget(true, Session.S2, Target.B),
                "SET_SESSION_AND_TARGET", () -> device.getSessionAndTarget(true), "didGetSessionAndTarget");
        assertEquals(Session.S2, got[0]);
        assertEquals(Target.B, got[1]);
    }

    @Test
    public void linkFrequency() {
        assertEquals(LinkFrequency.LF_640KHz, setThenGet(() -> device.setLinkFrequency(true, LinkFrequency.LF_640KHz),
                "SET_LINK_FREQUENCY", () -> device.getLinkFrequency(true), "didGetLinkFrequency")[0]);
    }

    @Test
    public void qValue() {
        assertEquals((byte) 7, setThenGet(() -> device.setQValue(true, (byte) 7),
                "SET_Q_VALUE", () -> device.getQValue(true), "didGetQValue")[0]);
    }

    @Test
    public void inventoryRoundInterval() {
        assertEquals(30, setThenGet(() -> device.setInventoryRoundInterval(true, 30),
                "SET_INVENTORY_ROUND_INTERVAL", () -> device.getInventoryRoundInterval(true), "didGetInventoryRoundInterval")[0]);
    }

    @Test
    public void tagRemovedThreshold() {
        assertEquals(40, setThenGet(() -> device.setTagRemovedThreshold(true, 40),
                "SET_TAG_REMOVED_THRESHOLD", () -> device.getTagRemovedThreshold(true), "didGetTagRemovedThreshold")[0]);
    }

    @Test
    public void frequencyList() {
        Set<Double> channels = new HashSet<>(java.util.Arrays.asList(902.75, 915.25));
        // Sets are compared through TreeSets so order does not matter and the doubles are compared
        // by value.
        Object[] got = setThenGet(() -> device.setFrequency(true, channels), "SET_FREQUENCY",
                () -> device.getFrequency(true), "didGetFrequencyList");
        assertEquals(new TreeSet<>(channels), new TreeSet<>((Set<Double>) got[0]));
        for (int count : new int[]{71, 259}) { // over 70 channels is refused, and nothing is written
            Set<Double> tooMany = new HashSet<>();
            // Builds 71 and then 259 distinct channels 0.25 apart starting at 840; both counts
            // exceed the limit of 70 and must be refused.
            for (int i = 0; i < count; i++) tooMany.add(840 + i * 0.25);
            device.setFrequency(true, tooMany);
            calls.await("didGeneralError", "SET_FREQUENCY");
        }
        // Reading again proves the refused lists left the earlier two channels in place.
        device.getFrequency(true);
        assertEquals(new TreeSet<>(channels), new TreeSet<>((Set<Double>) calls.await("didGetFrequencyList")[0]));
    }

    @Test
    public void inventoryReportsPresentAndRemovedTags() {
        device.startInventory(TagPresentedType.PC_EPC_TID);
        calls.await("didGeneralSuccess", "START_INVENTORY");
        Set<String> seen = new TreeSet<>();
        for (Tag tag : reader.core.getTags()) {
            seen.add(((TagInformationFormat) calls.await("didDiscoverTagInfo")[0]).getEPCHex());
        }
        Set<String> present = new TreeSet<>();
        for (Tag tag : reader.core.getTags()) {
            present.add(tag.getEpcHex());
        }
        assertTrue(present.containsAll(seen));
        // Needs at least three tags; removing the third from the field must produce didTagRemoved
        // carrying its EPC.
        String gone = reader.core.getTags().get(2).getEpcHex();
        reader.core.removeTag(gone);
        assertEquals(gone, ((TagInformationFormat) calls.await("didTagRemoved")[0]).getEPCHex());

        device.stopInventory();
        calls.await("didGeneralSuccess", "STOP_INVENTORY");
        assertTrue(!reader.core.isReading());
    }

    @Test
    public void readTagBothForms() {
        Tag first = reader.core.getTags().get(0);
        device.readTag("00000000", MemoryBank.TID_BANK, 0, 6);
        Object[] read = calls.await("didReadTag");
        assertEquals(MemoryBank.TID_BANK, read[0]);
        assertArrayEquals(first.getMemory(Tag.TID), (byte[]) read[2]);

        Tag second = reader.core.getTags().get(1);
        // The long form targets a tag by its EPC and takes an extra eight-digit string; here it
        // selects the second tag.
        device.readTag(second.getEpcHex(), "12345678", MemoryBank.TID_BANK, 0, 6);
        assertArrayEquals(second.getMemory(Tag.TID), (byte[]) calls.await("didReadTag")[2]);
    }

    @Test
    public void writeEpcAndTagMemoryThenReadBack() {
        byte[] epc = GTool.hexStringToByteArray("AABBCCDDEEFF001122334455");
        device.writeEpc("00000000", epc);
        calls.await("didWriteTag", MemoryBank.EPC_BANK);
        assertEquals("AABBCCDDEEFF001122334455", reader.core.getTags().get(0).getEpcHex());

        Tag second = reader.core.getTags().get(1);
        byte[] epc2 = GTool.hexStringToByteArray("0102030405060708090A0B0C");
        // The long form selects the second tag by its current EPC; the assertion then finds the
        // new EPC at the same list position.
        device.writeEpc(second.getEpcHex(), "12345678", epc2);
        calls.await("didWriteTag", MemoryBank.EPC_BANK);
        assertEquals("0102030405060708090A0B0C", reader.core.getTags().get(1).getEpcHex());

        byte[] user = {1, 2, 3, 4};
        // Writes four bytes at offset 2 of the first tag's user bank; the read at the end uses the
        // same offset and a count of 2 to get them back.
        device.writeTag("00000000", MemoryBank.USER_BANK, 2, user);
        calls.await("didWriteTag", MemoryBank.USER_BANK);
        // The second tag is now addressed by the EPC written above, so this step relies on that
        // write having succeeded.
        device.writeTag("0102030405060708090A0B0C", "12345678", MemoryBank.USER_BANK, 0, user);
        calls.await("didWriteTag", MemoryBank.USER_BANK);
        device.readTag("0102030405060708090A0B0C", "12345678", MemoryBank.USER_BANK, 0, 2);
        assertArrayEquals(user, (byte[]) calls.await("didReadTag")[2]);
        device.readTag("00000000", MemoryBank.USER_BANK, 2, 2);
        assertArrayEquals(user, (byte[]) calls.await("didReadTag")[2]);
    }

    @Test
    public void lockAndKill() {
        // Lock and kill act on the first tag in the field: take out the one without passwords.
        reader.core.removeTag(reader.core.getTags().get(0).getEpcHex());
        Tag second = reader.core.getTags().get(0);
        // After the removal the former second tag is first in the field; the lock must show up in
        // that tag's user-bank lock state.
        device.lockTag("12345678", Collections.singletonMap(MemoryBank.USER_BANK, LockAction.LOCK));
        calls.await("didGeneralSuccess", "LOCK_TAG");
        assertEquals(LockAction.LOCK.getValue(), second.getLock(Tag.USER));

        device.killTag("12345678", "87654321");
        calls.await("didGeneralSuccess", "KILL_TAG");
        assertTrue(second.isKilled());
    }

    @Test
    public void readerNakEndsInGeneralErrorWithItsName() {
        // A kill with a non-matching second value is refused by the reader, and the error carries
        // the command name and the Gen2 access error's enum name.
        device.killTag("12345678", "00000001");
        Object[] error = calls.await("didGeneralError");
        assertEquals("KILL_TAG", error[0]);
        assertEquals(protocol.ErrorCode.ERR_GEN2_ACCESS.name(), error[1]);
    }
}
