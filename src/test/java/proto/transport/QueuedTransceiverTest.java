/*
 * Tests that QueuedTransceiver sends queued requests one frame at a time and routes replies back
 * to each request's handler. Each test enqueues RequestQueues of ResponseHandlers and reads the
 * outgoing bytes that the send callback records. It answers them by feeding hand-built device
 * frames to handleReply. Success values and error codes land in two lists that the assertions
 * check. Reply timeouts are driven by advancing the Robolectric main looper, and the transceiver
 * is started before each test and stopped after it.
 */
package proto.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.device.param.RfPowerParam;
import app.reader.command.GetFirmwareCommand;
import app.reader.command.MultiReadTagCommand;
import app.reader.command.SetActiveModeCommand;
import app.reader.command.WriteEepromCommand;
import app.transport.ResponseHandler;
import app.transport.queue.RequestQueue;
import com.dradador.parameters.ActiveMode;
import java.time.Duration;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import protocol.DeviceFrame;
import protocol.ErrorCode;
import protocol.ConfigMemory;
import reader.message.PasswordCommand;

@RunWith(RobolectricTestRunner.class)
public class QueuedTransceiverTest {
    private final QueuedTransceiver transceiver = new QueuedTransceiver();
    private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private final List<ErrorCode> failures = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        // The callback only records the outgoing bytes, so the only replies a test sees are the
        // ones it builds with reply().
        transceiver.setSendCallback((data, commandName) -> sent.add(data));
        transceiver.start();
    }

    @After
    public void stop() {
        transceiver.stop();
    }

    /**
     * Returns the same handler, so a request can be wrapped inline as it is passed to enqueue.
     */
    private <T> ResponseHandler<T> listened(ResponseHandler<T> handler) {
        handler.addSuccessListener(results::add);
        handler.addFailureListener((ErrorCode code, String message) -> failures.add(code));
        return handler;
    }

    /**
     * Each call builds one separate queue holding the handlers in argument order, which lets a
     * test check how one queue's failure affects the next.
     */
    private void enqueue(ResponseHandler<?>... handlers) {
        RequestQueue.RequestQueueBuilder builder = new RequestQueue.RequestQueueBuilder().setName("test");
        for (ResponseHandler<?> handler : handlers) {
            builder.addRequest(handler);
        }
        transceiver.enqueue(builder.build());
    }

    /** The next frame released for sending: its command id, then its payload. */
    private byte[] nextSent(int cid) throws InterruptedException {
        // The timed poll makes a frame that is never released fail the test instead of hanging it.
        byte[] wire = sent.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing was sent", wire);
        assertEquals("a whole frame starts with 01", 1, wire[0]);
        // The frame layout is 01, address, command id, length, payload and CRC, so byte 2 is the
        // command id.
        assertEquals(cid, wire[2] & 0xFF);
        return new DeviceFrame(wire, 0, wire.length).getEncoded();
    }

    private void reply(int cid, byte... payload) {
        // Builds a complete frame with its CRC for address 0, then parses it back the way an
        // incoming reply arrives.
        byte[] wire = new DeviceFrame((byte) 0, (byte) cid, payload).getData();
        transceiver.handleReply(new DeviceFrame(wire, 0, wire.length));
    }

    @Test
    public void replyReleasesTheNextRequestAndNakDropsTheRestOfItsQueue() throws Exception {
        ConfigMemory memory = new ConfigMemory();
        // The first queue holds three requests and the second holds one, so the test can show
        // where a NAK stops.
        enqueue(listened(new WriteEepromCommand<>((byte) 0, true, new RfPowerParam(memory, (byte) 20))),
                listened(new GetFirmwareCommand((byte) 0)),
                listened(new GetFirmwareCommand((byte) 0)));
        enqueue(listened(new SetActiveModeCommand((byte) 0, EnumSet.of(ActiveMode.COMMAND), ActiveMode.COMMAND)));

        // The EEPROM write payload is address 0 with bit 7 set in the high byte (0x80 0x00),
        // followed by the power value 20.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x00, 20}, nextSent(0x22));
        reply(0x06, (byte) 20);
        assertEquals(20, (byte) ((RfPowerParam) results.get(0)).getPower());

        nextSent(0x10);
        // 0x15 is a NAK, and its code byte 0xF8 maps to ERR_PARAM.
        reply(0x15, (byte) 0xF8);
        assertEquals(Collections.singletonList(ErrorCode.ERR_PARAM), failures);

        // The second firmware request is dropped with its queue; the next queue goes out.
        assertArrayEquals(new byte[] {ActiveMode.COMMAND.getValue()}, nextSent(0x12));
        reply(0x06, ActiveMode.COMMAND.getValue());
        assertEquals(ActiveMode.COMMAND, results.get(1));
        // Only two results means the second firmware request never completed.
        assertEquals(2, results.size());
    }

    @Test
    public void timeoutsAreReportedAndReleaseTheQueue() throws Exception {
        PasswordCommand noPassword = new PasswordCommand(null, new PasswordCommand.EmptyPayload());
        enqueue(listened(new MultiReadTagCommand((byte) 0, noPassword, Collections.emptyList())));
        enqueue(listened(new GetFirmwareCommand((byte) 0)));

        // A multi-chunk read that stops answering after its first chunk
        nextSent(0x3B);
        reply(0x06, (byte) 0);
        // Five seconds of looper time pass with no further chunk, so the read fails with a
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Collections.singletonList(ErrorCode.ERR_REPLY_TIMEOUT), failures);

        // A request that gets no answer at all
        nextSent(0x10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, failures.size());
        assertEquals(ErrorCode.ERR_REPLY_TIMEOUT, failures.get(1));

        // A fresh queue still goes out after both timeouts, which shows nothing is left blocking
        // the transceiver.
        enqueue(listened(new GetFirmwareCommand((byte) 0)));
        nextSent(0x10);
        reply(0x06, "1.0".getBytes());
        assertEquals(Collections.singletonList("1.0"), results);
    }
}
