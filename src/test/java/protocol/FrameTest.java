package protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.transport.Frame;
import com.dradador.FrameReader;
import com.dradador.ResponseFrame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void deviceFrameBuildsAndParsesWithItsCrc() {
        byte[] wire = new DeviceFrame((byte) 0, (byte) 6, new byte[] {0x1E}).getData();
        // 01 addr cid len payload, then CRC-16 (0xFFFF, 0xA001) of addr..payload, high byte first
        assertArrayEquals(new byte[] {1, 0, 6, 1, 0x1E}, Arrays.copyOf(wire, 5));
        assertEquals(7, wire.length);

        DeviceFrame parsed = new DeviceFrame(wire, 0, wire.length);
        assertTrue(parsed.isValid());
        assertTrue(parsed.isComplete());
        assertArrayEquals(new byte[] {0x1E}, parsed.getEncoded());
        // the same frame further on in a buffer
        byte[] buffer = new byte[wire.length + 2];
        System.arraycopy(wire, 0, buffer, 2, wire.length);
        assertTrue(new DeviceFrame(buffer, 2, wire.length).isValid());

        wire[4] = 0x1F;
        DeviceFrame corrupted = new DeviceFrame(wire, 0, wire.length);
        assertFalse("a CRC error leaves the frame incomplete", corrupted.isComplete());
    }

    @Test
    public void nakAndEventFramesAreTold() {
        byte[] nak = new DeviceFrame((byte) 0, (byte) 0x15, new byte[] {(byte) 0xF8}).getData();
        DeviceFrame frame = new DeviceFrame(nak, 0, nak.length);
        assertTrue(frame.isError());
        assertFalse(frame.isValid());
        assertEquals(ErrorCode.ERR_PARAM, ErrorCode.getError(frame.getEncoded()[0]));

        byte[] event = new DeviceFrame((byte) 0, (byte) 0x11, new byte[] {'I', 7}).getData();
        DeviceFrame eventFrame = new DeviceFrame(event, 0, event.length);
        assertTrue(eventFrame.isEvent());
        assertArrayEquals(new byte[] {7}, eventFrame.getEncoded());
    }

    @Test
    public void parserAssemblesSplitFramesAndSeparatesJoinedOnes() {
        List<Frame> frames = new ArrayList<>();
        ReplyFrameFactory parser = new ReplyFrameFactory(null);
        parser.setListener(frames::add);
        byte[] first = new DeviceFrame((byte) 0, (byte) 6, new byte[] {1, 2, 3}).getData();
        byte[] second = new DeviceFrame((byte) 0, (byte) 6, new byte[] {4}).getData();

        parser.appendBytes(Arrays.copyOf(first, 3));
        assertTrue(frames.isEmpty());
        byte[] rest = new byte[first.length - 3 + second.length];
        System.arraycopy(first, 3, rest, 0, first.length - 3);
        System.arraycopy(second, 0, rest, first.length - 3, second.length);
        parser.appendBytes(rest);

        assertEquals(2, frames.size());
        assertArrayEquals(new byte[] {1, 2, 3}, frames.get(0).getEncoded());
        assertArrayEquals(new byte[] {4}, frames.get(1).getEncoded());
    }

    @Test
    public void asciiFramesPassTheBinaryParserToTheFrameReader() {
        List<Frame> frames = new ArrayList<>();
        ReplyFrameFactory parser = new ReplyFrameFactory(new FrameReader(null));
        parser.setListener(frames::add);

        byte[] request = new ResponseFrame('Q', "2", false).getData();
        assertArrayEquals(new byte[] {2, 'Q', '2', '\r'}, request);

        parser.appendBytes("\u0002ATS100\r".getBytes());
        parser.appendBytes("\u0002N0A\r".getBytes());

        assertEquals(2, frames.size());
        assertTrue(frames.get(0).isValid());
        assertTrue(frames.get(0).isComplete());
        assertEquals("TS100", new String(frames.get(0).getEncoded()));
        assertTrue(frames.get(1).isError());
        assertEquals("0A", new String(frames.get(1).getEncoded()));

        // a third parser down the chain reports to the listener set on the first too
        frames.clear();
        ReplyFrameFactory chain = new ReplyFrameFactory(new ReplyFrameFactory(new FrameReader(null)));
        chain.setListener(frames::add);
        chain.appendBytes("\u0002ATS100\r".getBytes());
        assertEquals(1, frames.size());
    }
}
