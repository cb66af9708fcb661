/*
 * Tests multi-range tag read and write commands. Their request frames are unwrapped to raw payload
 * bytes, and response chunks are fed to handleResponse. A command keeps collecting per-range
 * results across chunks and hands one assembled list to its success listeners only when an empty
 * chunk arrives. Writes are also split into word-aligned chunks that fit a frame.
 */
package app.reader.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradador.parameters.MemoryBank;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import protocol.DeviceFrame;
import reader.message.BankRange;
import reader.message.PasswordCommand;
import reader.message.TagAccessResponse;

@RunWith(RobolectricTestRunner.class)
public class MultiTagCommandTest {

    /**
     * DeviceFrame parses the whole wire buffer and getEncoded gives its payload, so assertions
     * compare request contents without the framing.
     */
    private static byte[] payload(byte[] wire) {
        return new DeviceFrame(wire, 0, wire.length).getEncoded();
    }

    @Test
    public void readAssemblesOneResponsePerRangeUntilAnEmptyChunk() throws Exception {
        MultiReadTagCommand read = new MultiReadTagCommand((byte) 0,
                new PasswordCommand("01020304", new PasswordCommand.EmptyPayload()),
                Arrays.asList(new BankRange(MemoryBank.EPC_BANK, 2, 2), new BankRange(MemoryBank.USER_BANK, 0, 1)));
        // After the leading 0x80 and the four password bytes, each range follows as a bank byte, a
        // two-byte start word and a two-byte length: EPC from word 2 for 2 words is 01 00 02 00
        // 02.
        assertArrayEquals(new byte[] {(byte) 0x80, 1, 2, 3, 4, 0x01, 0, 2, 0, 2, 0x03, 0, 0, 0, 1},
                payload(read.startRequest()));

        List<List<TagAccessResponse>> delivered = new ArrayList<>();
        read.addSuccessListener(delivered::add);
        // The lone zero byte adds no range, the next chunk carries the EPC range with four data
        // bytes, and the third yields the failed USER_BANK entry; none of them triggers delivery.
        read.handleResponse(new byte[] {0});
        read.handleResponse(new byte[] {0x01, 0, 2, 0x30, 0x00, 0x11, 0x22});
        read.handleResponse(new byte[] {0x23, 0, 0, (byte) 0x84, 0});
        assertTrue(delivered.isEmpty());
        read.handleResponse(new byte[0]);

        assertEquals(1, delivered.size());
        List<TagAccessResponse> tags = delivered.get(0);
        assertEquals(2, tags.size());
        assertEquals(MemoryBank.EPC_BANK, tags.get(0).getBank());
        assertEquals(2, tags.get(0).getAddress());
        assertArrayEquals(new byte[] {0x30, 0x00, 0x11, 0x22}, tags.get(0).getData());
        assertEquals(MemoryBank.USER_BANK, tags.get(1).getBank());
        assertTrue("an error flags the range", tags.get(1).isError());
        assertNull(tags.get(1).getData());
    }

    @Test
    public void writeSplitsIntoWordAlignedChunksAndAssemblesTheirRanges() throws Exception {
        PasswordCommand password = new PasswordCommand("01020304", new PasswordCommand.EmptyPayload());
        // An EPC write prepends its PC: 12 bytes are 6 words, at word 1 of the EPC bank
        Deque<MultiWriteTagCommand> epc = MultiWriteTagCommand.createWriteCommands((byte) 0, password, new byte[12]);
        assertEquals(1, epc.size());
        byte[] epcPayload = payload(epc.getFirst().startRequest());
        // The length is 7 words, the 6 data words plus the prepended PC, whose bytes 0x30 0x00
        // follow it.
        assertArrayEquals(new byte[] {(byte) 0x81, 0, 1, 0, 7, 0x30, 0x00}, Arrays.copyOfRange(epcPayload, 5, 12));

        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        List<MultiWriteTagCommand> chunks = new ArrayList<>(
                MultiWriteTagCommand.splitWriteCommands((byte) 0, password, MemoryBank.USER_BANK, 0, data));
        assertEquals(2, chunks.size());
        byte[] first = payload(chunks.get(0).startRequest());
        byte[] second = payload(chunks.get(1).startRequest());
        // 255 bytes at most a frame, less 10 of header: 244 even bytes, then the 56 left
        assertArrayEquals(new byte[] {(byte) 0x83, 0, 0, 0, 122}, Arrays.copyOfRange(first, 5, 10));
        assertArrayEquals(Arrays.copyOf(data, 244), Arrays.copyOfRange(first, 10, first.length));
        assertArrayEquals(new byte[] {(byte) 0x83, 0, 122, 0, 28}, Arrays.copyOfRange(second, 5, 10));
        assertArrayEquals(Arrays.copyOfRange(data, 244, 300), Arrays.copyOfRange(second, 10, second.length));

        MultiWriteTagCommand write = chunks.get(0);
        List<List<BankRange>> delivered = new ArrayList<>();
        write.addSuccessListener(delivered::add);
        // Only the range response adds a result; the empty chunk then delivers one list whose
        // first range re-encodes to exactly those response bytes.
        write.handleResponse(new byte[] {0, 0, 0});
        write.handleResponse(new byte[] {0x03, 0, 0, 0, 122});
        write.handleResponse(new byte[0]);
        assertEquals(1, delivered.size());
        assertArrayEquals(new byte[] {0x03, 0, 0, 0, 122}, delivered.get(0).get(0).toBytes());
    }
}
