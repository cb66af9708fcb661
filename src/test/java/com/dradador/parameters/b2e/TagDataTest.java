/*
 * Tests tag data encodings and the commands that carry them. SGTIN-96 built from its fields must
 * give the standard example's bytes and parse back to the same fields. The widest partition-0
 * values must round-trip, and 11 bytes must be rejected. UDC puts its header byte before the data.
 * ReadTagCommand picks the tag type from the reply's first data byte, and WriteTagCommand places
 * the password and the tag bytes in its frame.
 */
package com.dradador.parameters.b2e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.reader.command.ReadTagCommand;
import app.reader.command.WriteTagCommand;
import com.util.exceptions.ErrorParameterException;
import com.util.tools.GTool;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import protocol.DeviceFrame;
import reader.message.PasswordCommand;

@RunWith(RobolectricTestRunner.class)
public class TagDataTest {
    // The EPC Tag Data Standard's example: urn:epc:tag:sgtin-96:3.0614141.812345.6789
    private static final byte[] SGTIN = GTool.hexStringToByteArray("3074257BF7194E4000001A85");

    @Test
    public void sgtin96EncodesAndParsesTheStandardLayout() throws Exception {
        // Filter 3, partition 5, company prefix 614141, item reference 812345 and serial 6789 must
        // encode to exactly the example's 12 bytes.
        assertArrayEquals(SGTIN, new SGTIN96TagData(3, 5, 614141, 812345, 6789).toBytes());

        SGTIN96TagData parsed = SGTIN96TagData.parse(SGTIN);
        assertEquals(3, parsed.getFilter());
        assertEquals(5, parsed.getPartition());
        assertEquals(614141, parsed.getCompanyPrefix());
        assertEquals(812345, parsed.getItemReference());
        assertEquals(6789, parsed.getSerial());

        // Partition 0: a 40-bit company prefix, a 4-bit item reference, the widest serial
        SGTIN96TagData wide = new SGTIN96TagData(7, 0, (1L << 40) - 1, 15, (1L << 38) - 1);
        byte[] bytes = wide.toBytes();
        // 96 bits give 12 bytes.
        assertEquals(12, bytes.length);
        SGTIN96TagData back = SGTIN96TagData.parse(bytes);
        assertEquals((1L << 40) - 1, back.getCompanyPrefix());
        assertEquals(15, back.getItemReference());
        assertEquals((1L << 38) - 1, back.getSerial());

        try {
            // One byte short of 96 bits must throw ErrorParameterException.
            SGTIN96TagData.parse(Arrays.copyOf(SGTIN, 11));
            fail("short SGTIN-96");
        } catch (ErrorParameterException expected) {
        }
    }

    @Test
    public void udcCarriesItsHeaderThenTheData() throws Exception {
        UDCTagData udc = new UDCTagData(new byte[] {1, 2, 3});
        // Header 0xBA comes first, then the data unchanged.
        assertArrayEquals(new byte[] {(byte) 0xBA, 1, 2, 3}, udc.toBytes());
        assertArrayEquals(new byte[] {1, 2, 3}, UDCTagData.parse(udc.toBytes()).getData());
    }

    @Test
    public void readAndWriteTagCommandsCarryTheTagData() throws Exception {
        ReadTagCommand read = new ReadTagCommand((byte) 0, new PasswordCommand(null, new PasswordCommand.EmptyPayload()));
        // The reply has two leading bytes, left zero here, before the tag bytes.
        byte[] reply = new byte[2 + SGTIN.length];
        System.arraycopy(SGTIN, 0, reply, 2, SGTIN.length);
        BaseTagData sgtin = read.decodeResponse(reply);
        assertTrue(sgtin instanceof SGTIN96TagData);
        assertArrayEquals(SGTIN, sgtin.toBytes());
        // The first byte after the two leading bytes selects the type: 0xBA gives UDC, and the
        // SGTIN example starts with 0x30.
        assertTrue(read.decodeResponse(new byte[] {0, 0, (byte) 0xBA, 9}) instanceof UDCTagData);
        // A first byte with no known type gives null.
        assertNull(read.decodeResponse(new byte[] {0, 0, 0x31, 9}));

        WriteTagCommand write = new WriteTagCommand((byte) 0,
                new PasswordCommand("11223344", new PasswordCommand.EmptyPayload()), sgtin);
        byte[] wire = write.startRequest();
        DeviceFrame frame = new DeviceFrame(wire, 0, wire.length);
        byte[] payload = frame.getEncoded();
        // The third byte of the raw request is 0x80.
        assertEquals((byte) 0x80, wire[2]);
        // The encoded payload starts with 0x80, then the password "11223344" as four bytes, then
        // 1, then the tag bytes.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x11, 0x22, 0x33, 0x44, 1}, Arrays.copyOf(payload, 6));
        assertArrayEquals(SGTIN, Arrays.copyOfRange(payload, 6, payload.length));
    }
}
