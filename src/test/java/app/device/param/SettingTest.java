/*
 * Round-trip tests for reader configuration settings. Each setting is built from a value and its
 * encoded bytes are checked. The value byte is then fed to a fresh setting, whose decoded value
 * must match. All settings in a test share one ConfigMemory, so several checks also prove that
 * settings packing fields into the same byte keep each other's bits. Other cases pin combinations
 * that must throw ErrorParameterException, and the address headers and multi-byte values of longer
 * settings.
 */
package app.device.param;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.BarcodeFormat;
import com.dradador.parameters.BuzzerOperationMode;
import com.dradador.parameters.KeyboardSimulation;
import com.dradador.parameters.LinkFrequency;
import com.dradador.parameters.OutputInterface;
import com.dradador.parameters.PostDataDelimiter;
import com.dradador.parameters.RfSensitivityLevel;
import com.dradador.parameters.RxDecodeType;
import com.dradador.parameters.ScanMode;
import com.dradador.parameters.Session;
import com.dradador.parameters.State;
import com.dradador.parameters.TagDataEncodeType;
import com.dradador.parameters.TagMemory;
import com.dradador.parameters.Target;
import com.dradador.parameters.TriggerType;
import com.dradador.parameters.event.BaseTagEvent.EventType;
import com.dradador.parameters.event.TagPresentedEvent;
import com.dradador.parameters.event.TagPresentedEventEx;
import com.dradador.parameters.event.TextTagEvent;
import com.util.exceptions.ErrorParameterException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import protocol.RegionProfile;
import protocol.ConfigMemory;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * JUnit makes a new test instance per method, so each test starts with fresh memory, while the
     * settings within one test see each other's writes.
     */
    private final ConfigMemory memory = new ConfigMemory();

    /** The value byte a setting writes: encode gives two address bytes, then the value. */
    private static byte written(Setting setting) {
        byte[] encoded = setting.encode(false);
        // Only single-byte settings fit this helper: any encoding other than two address bytes
        // plus one value byte fails here.
        assertEquals(3, encoded.length);
        return encoded[2];
    }

    /** What a setting reads back from the byte another one wrote. */
    private <S extends Setting> S readBack(S fresh, Setting source) {
        // The fresh setting gets only the value byte, without the address, and is returned so the
        // caller can query what it decoded.
        fresh.applyFrom(new byte[] {written(source)});
        return fresh;
    }

    @Test
    public void enumSettingsReadBackWhatTheyWrite() throws Exception {
        for (RfSensitivityLevel v : RfSensitivityLevel.values())
            assertEquals(v, readBack(new RfSensitivityParam(memory), new RfSensitivityParam(memory, v)).getSensitivity());
        for (RxDecodeType v : RxDecodeType.values())
            assertEquals(v, readBack(new RxDecodeParam(memory), new RxDecodeParam(memory, v)).getDecodeType());
        for (LinkFrequency v : LinkFrequency.values())
            assertEquals(v, readBack(new LinkFrequencyParam(memory), new LinkFrequencyParam(memory, v)).getLinkFrequency());
        for (ScanMode v : ScanMode.values())
            assertEquals(v, readBack(new ScanModeParameter(memory), new ScanModeParameter(memory, v)).getScanMode());
        for (BarcodeFormat v : BarcodeFormat.values())
            assertEquals(v, readBack(new BarcodeFormatParam(memory), new BarcodeFormatParam(memory, v)).getFormat());
        for (BuzzerOperationMode v : BuzzerOperationMode.values())
            assertEquals(v, readBack(new BuzzerModeSetting(memory), new BuzzerModeSetting(memory, v)).getMode());
        for (com.dradador.parameters.old.BuzzerOperationMode v : com.dradador.parameters.old.BuzzerOperationMode.values())
            assertEquals(v, readBack(new LegacyBuzzerSetting(memory), new LegacyBuzzerSetting(memory, v)).getMode());
        for (State v : State.values())
            assertEquals(v, readBack(new VibrationSetting(memory), new VibrationSetting(memory, v)).getState());
        // ActiveModeSetting is round-tripped only for READ and COMMAND; every mode is instead
        // checked through the filter setting below, which is applied straight from each mode's own
        // value byte rather than from an encoding.
        for (ActiveMode v : EnumSet.of(ActiveMode.READ, ActiveMode.COMMAND))
            assertEquals(v, readBack(new ActiveModeSetting(memory), new ActiveModeSetting(memory, v)).getMode());
        for (ActiveMode v : ActiveMode.values()) {
            Set<ActiveMode> all = EnumSet.allOf(ActiveMode.class);
            ActiveModeFilterSetting filter = new ActiveModeFilterSetting(memory, all);
            filter.applyFrom(new byte[] {v.getValue()});
            assertEquals(v, filter.getMode());
        }
        // OutputInterfaceParam takes the allowed set, and each member of that set must survive the
        // round trip.
        Set<OutputInterface> outputs = EnumSet.of(OutputInterface.DEFAULT, OutputInterface.TCP_SERVER);
        for (OutputInterface v : outputs)
            assertEquals(v, readBack(new OutputInterfaceParam(memory, outputs), new OutputInterfaceParam(memory, outputs, v)).getInterface());
        // The bytes the param classes pin
        assertEquals((byte) 0xCA, written(new RfSensitivityParam(memory, RfSensitivityLevel.LEVEL_1_LOWEST)));
        assertEquals(0x00, written(new ActiveModeSetting(memory, ActiveMode.READ)));
        // Within this two-member set TCP_SERVER still writes 0x04, so the byte is not the member's
        // position in the allowed set.
        assertEquals(0x04, written(new OutputInterfaceParam(memory, outputs, OutputInterface.TCP_SERVER)));
    }

    @Test
    public void sessionAndTargetPackIntoOneByte() {
        // Every session is paired with every target. Construction must succeed exactly when the SL
        // session meets one of the three SL targets, or a non-SL session meets any other target,
        // and must throw otherwise.
        for (Session session : Session.values()) {
            for (Target target : Target.values()) {
                boolean slTarget = EnumSet.of(Target.deSL, Target.SL, Target.SL_deSL).contains(target);
                try {
                    SessionAndTargetParameter param = new SessionAndTargetParameter(memory, session, target);
                    assertEquals(session == Session.SL, slTarget);
                    // The target sits from bit 3 upward and the session in the low bits: a target
                    // value of 2 with a session value of 1 gives (2 << 3) + 1 = 17.
                    assertEquals((target.getValue() << 3) + session.getValue(), written(param));
                    SessionAndTargetParameter.SessionTarget read =
                            readBack(new SessionAndTargetParameter(memory), param).getSessionTarget();
                    assertEquals(session, read.getSession());
                    assertEquals(target, read.getTarget());
                } catch (ErrorParameterException e) {
                    // Reaching the catch is correct only for a mismatched pair; the message names
                    // the pair that threw.
                    assertTrue(session + " " + target, (session == Session.SL) != slTarget);
                }
            }
        }
    }

    @Test
    public void flagSetsShareAndKeepTheirBytes() throws Exception {
        // Delimiters and tag memories share one byte; each keeps the other's bits.
        new PostDataDelimiterParam(memory).applyFrom(new byte[] {written(new PostDataDelimiterParam(memory,
                EnumSet.of(PostDataDelimiter.CR, PostDataDelimiter.TAB)))});
        TagMemoryParam memories = new TagMemoryParam(memory, EnumSet.of(TagMemory.EPC, TagMemory.TID), false);
        byte both = written(memories);
        // The encoded byte must hold 0x50 next to the EPC and TID bits, and decoding that same
        // byte as delimiters must still give CR and TAB, so the delimiters applied above survive
        // the tag-memory encode.
        assertEquals(0x50 | TagMemory.EPC.getValue() | TagMemory.TID.getValue(), both & 0xFF);
        PostDataDelimiterParam delimiters = new PostDataDelimiterParam(memory);
        delimiters.applyFrom(new byte[] {both});
        assertEquals(EnumSet.of(PostDataDelimiter.CR, PostDataDelimiter.TAB), delimiters.getDelimiters());
        assertEquals(EnumSet.of(TagMemory.EPC, TagMemory.TID), readBack(new TagMemoryParam(memory, false), memories).getMemories());
        // Built with true, the setting takes USER; a setting built with false reads only EPC back
        // from that byte and drops USER.
        TagMemoryParam user = new TagMemoryParam(memory, EnumSet.of(TagMemory.USER, TagMemory.EPC), true);
        assertEquals(EnumSet.of(TagMemory.EPC), readBack(new TagMemoryParam(memory, false), user).getMemories());
        assertEquals(EnumSet.of(TagMemory.EPC_ASCII),
                readBack(new TagMemoryParam(memory, true), new TagMemoryParam(memory, EnumSet.of(TagMemory.EPC_ASCII), true)).getMemories());

        Set<KeyboardSimulation> simulations = EnumSet.allOf(KeyboardSimulation.class);
        Set<OutputInterface> interfaces = EnumSet.of(OutputInterface.DEFAULT, OutputInterface.HID_N_VCOM, OutputInterface.BLE);
        // The simulation mode and its subset of the allowed interfaces share one value byte, and
        // both must decode back from it.
        KeyboardSimulationParam keyboard = new KeyboardSimulationParam(memory, simulations, interfaces,
                KeyboardSimulation.BLE_KEYBOARD, EnumSet.of(OutputInterface.DEFAULT, OutputInterface.HID_N_VCOM));
        KeyboardSimulationParam.KeyboardOutputConfig config =
                readBack(new KeyboardSimulationParam(memory, simulations, interfaces), keyboard).getConfig();
        assertEquals(KeyboardSimulation.BLE_KEYBOARD, config.getSimulation());
        assertEquals(EnumSet.of(OutputInterface.DEFAULT, OutputInterface.HID_N_VCOM), config.getInterfaces());

        TagDataEncodeParam adi = new TagDataEncodeParam(memory, EnumSet.of(TagDataEncodeType.ADI, TagDataEncodeType.UDC), true);
        // ADI comes back only when the reading setting is also built with true; built with false,
        // it decodes UDC alone from the same byte.
        assertEquals(EnumSet.of(TagDataEncodeType.ADI, TagDataEncodeType.UDC), readBack(new TagDataEncodeParam(memory, true), adi).getEncodeTypes());
        assertEquals(EnumSet.of(TagDataEncodeType.UDC), readBack(new TagDataEncodeParam(memory, false), adi).getEncodeTypes());
        TriggerTypeSetting triggers = new TriggerTypeSetting(memory, EnumSet.allOf(TriggerType.class));
        assertEquals(EnumSet.allOf(TriggerType.class), readBack(new TriggerTypeSetting(memory), triggers).getTriggers());
    }

    @Test
    public void tagEventSettingTellsTheEventTypesApart() throws Exception {
        Set<EventType> presented = EnumSet.of(EventType.TAG_PRESENTED_EVENT, EventType.TAG_PRESENTED_EVENT_EX);
        // The three low bits of the counter select remove event, TID bank and user bank, so all
        // eight combinations are covered, and each must re-encode to the byte it was read from.
        for (int bits = 0; bits < 8; bits++) {
            TagPresentedEvent event = new TagPresentedEvent.Builder().setRemoveEvent((bits & 1) != 0)
                    .setTidBank((bits & 2) != 0).setUserBank((bits & 4) != 0).build();
            TagEventSetting setting = new TagEventSetting(memory, presented, event, true);
            TagEventSetting read = readBack(new TagEventSetting(memory, presented, true), setting);
            assertTrue(read.getEvent() instanceof TagPresentedEvent);
            assertEquals(written(setting), written(read));
        }
        // Active-low bits: remove event and TID bank enabled clear bits 5 and 0
        TagPresentedEvent removeAndTid = new TagPresentedEvent.Builder().setRemoveEvent(true).setTidBank(true).build();
        assertEquals((byte) 0x82, removeAndTid.toBytes()[0]);
        TagEventSetting noUser = new TagEventSetting(memory, presented, false);
        // This setting disallows the user bank, and applying 0x80 must re-encode as 0x82: bit 1 is
        // set on output even though the input left it clear.
        noUser.applyFrom(new byte[] {(byte) 0x80});
        assertEquals((byte) 0x82, written(noUser));
        try {
            // Asking for the user bank from a setting built with false must throw in the
            // constructor.
            new TagEventSetting(memory, presented, new TagPresentedEvent.Builder().setUserBank(true).build(), false);
            fail("user bank where it is not allowed");
        } catch (ErrorParameterException expected) {
        }

        TagEventSetting ex = new TagEventSetting(memory, presented, new TagPresentedEventEx(), false);
        // The extended event writes bit 7 clear, unlike the 0x82 of the plain event, and reading
        // that byte back yields the extended type.
        assertEquals(0, written(ex) & 0x80);
        assertTrue(readBack(new TagEventSetting(memory, presented, false), ex).getEvent() instanceof TagPresentedEventEx);

        Set<EventType> text = EnumSet.of(EventType.TAG_PRESENTED_EVENT, EventType.TEXT_TAG_EVENT);
        for (TextTagEvent.BaseTextEventFormat format : TextTagEvent.BaseTextEventFormat.values()) {
            TagEventSetting setting = new TagEventSetting(memory, text,
                    new TextTagEvent.Builder(format).setTidBank(true).build(), false);
            // With text events allowed, the byte is 0x04 ORed with the format's ordinal, so the
            // format with ordinal 1 writes 0x05.
            assertEquals(0x04 | format.ordinal(), written(setting));
            TagEventSetting read = readBack(new TagEventSetting(memory, text, false), setting);
            assertTrue(read.getEvent() instanceof TextTagEvent);
            assertEquals(written(setting), written(read));
        }
        try {
            // The same kind of text event is refused when the allowed types lack TEXT_TAG_EVENT.
            new TagEventSetting(memory, presented, new TextTagEvent.Builder(TextTagEvent.BaseTextEventFormat.EPC).build(), false);
            fail("text event on a reader without it");
        } catch (ErrorParameterException expected) {
        }
    }

    @Test
    public void addressesLengthsAndMultiByteValues() throws Exception {
        // The 0x80 flag applies only to addresses up to 0xFF
        assertArrayEquals(new byte[] {(byte) 0x80, 0x00, 1}, new RfPowerParam(memory).header(true));
        // Headers are the high and low address bytes followed by the value length. RfPower sits at
        // 0x0000 with 1 byte, and the prefix at 0x0100 with 16 bytes and no flag. The profile id
        // sits at 0x001E with 2 bytes, and the frequency list spans 210.
        assertArrayEquals(new byte[] {0x00, 0x00, 1}, new RfPowerParam(memory).header(false));
        assertArrayEquals(new byte[] {0x01, 0x00, 16}, new PrefixParam(memory).header(true));
        assertArrayEquals(new byte[] {0x00, 0x1E, 2}, new ProfileIdParam(memory).header(false));
        assertEquals((byte) 210, new FrequencyListParam(memory).header(false)[2]);

        PrefixParam prefix = new PrefixParam(memory, new byte[] {'a', 'b'});
        // Encoding writes only the given prefix bytes followed by a 0xFF terminator, not the full
        // 16-byte span.
        assertArrayEquals(new byte[] {0x01, 0x00, 'a', 'b', (byte) 0xFF}, prefix.encode(false));
        PrefixParam readPrefix = new PrefixParam(memory);
        // Decoding stops at the first 0xFF, so the trailing 'z' is ignored.
        readPrefix.applyFrom(new byte[] {'a', 'b', (byte) 0xFF, 'z'});
        assertArrayEquals(new byte[] {'a', 'b'}, readPrefix.getPrefix());

        // The profile's second byte lands at 0x1F, where the frequency list reads its count.
        ProfileIdParam profile = new ProfileIdParam(memory);
        byte[] encodedProfile = new ProfileIdParam(memory, RegionProfile.USA, 2).encode(false);
        // Copying bytes 2 to 4 drops the two address bytes and keeps the two value bytes.
        profile.applyFrom(Arrays.copyOfRange(encodedProfile, 2, 4));
        // LinkedHashSet keeps insertion order, so the encoded channel order, and with it the
        // pinned bytes, is fixed; the final equality check ignores order.
        Set<Double> channels = new LinkedHashSet<>(Arrays.asList(902.75, 927.25));
        byte[] encodedList = new FrequencyListParam(memory, channels).encode(false);
        // The first five encoded bytes are pinned: address 0x0028 followed by the first three
        // value bytes.
        assertArrayEquals(new byte[] {0x00, 0x28, 0x0D, (byte) 0xC6, 0x5E}, Arrays.copyOf(encodedList, 5));
        FrequencyListParam list = new FrequencyListParam(memory);
        list.applyFrom(Arrays.copyOfRange(encodedList, 2, encodedList.length));
        assertEquals(channels, list.getFrequencies());
    }
}
