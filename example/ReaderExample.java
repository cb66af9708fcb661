/*
 * Each phase issues calls, then blocks in waitFor until callbacks on worker threads have written
 * the reader, state or results field it checks, while the tags set fills in the background.
 * waitFor and pump keep the main looper moving meanwhile, because the library's timed work runs
 * there. The order matters: reader must be set before any device call, and commands go out only
 * once state reads CONNECTED.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.dradador.BaseDevice;
import com.dradador.CommunicationCallback;
import com.dradador.CommunicationType;
import com.dradador.ConnectionState;
import com.dradador.ScannerCallback;
import com.dradador.TS100;
import com.dradador.TS100Scanner;
import com.dradador.UHFCallback;
import com.dradador.parameters.TagInformationFormat;
import com.dradador.parameters.TagPresentedType;
import com.dradador.scan.UdpScanner;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: finds a TS100 over UDP (the reader stand-in on 127.0.0.2), connects over TCP, reads the
 * firmware version and RF power, sets RF power and reads it back, runs an inventory for a moment,
 * then disconnects, printing what the callbacks deliver. Android is Robolectric here.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    private TS100 reader;
    private ConnectionState state;
    private int results;
    private final Set<String> tags = new TreeSet<>();

    @Test
    public void run() {
        // Set before the scanner is built and started, so the UDP scan goes to 127.0.0.2.
        System.setProperty(UdpScanner.SCAN_ADDRESS_PROPERTY, "127.0.0.2");
        new TS100Scanner(RuntimeEnvironment.getApplication(), new ScannerCallback() {
            @Override
            public void didDiscoveredDevice(BaseDevice device) {
                System.out.println("found " + device.getDeviceName() + " at " + device.getDeviceID());
                // The cast assumes the scanner reports TS100 devices; a later discovery would
                // replace the one kept.
                reader = (TS100) device;
            }

            @Override
            public void didScanStop() {
                System.out.println("scan stopped");
            }
        }, CommunicationType.UDP).startScan();
        waitFor(() -> reader != null);

        reader.setCommunicationCallback(new CommunicationCallback() {
            @Override
            public void didUpdateConnection(ConnectionState newState, CommunicationType type) {
                System.out.println("connection " + newState + " over " + type);
                state = newState;
            }

            @Override
            public void didConnectionTimeout(CommunicationType type) {
                System.out.println("connection timeout over " + type);
            }
        });
        reader.setUHFCallback(new Printer());
        reader.connect();
        // Nothing is sent until the connection callback reports CONNECTED, since the commands
        // below need an open link.
        waitFor(() -> state == ConnectionState.CONNECTED);

        reader.getFirmwareVersion();
        reader.getRfPower(false);
        reader.setRfPower(false, (byte) 25);
        reader.getRfPower(false);
        // results counts every reply callback except tag discoveries, so the four commands above
        // should bring it from 0 to 4; setRfPower counts once whether it succeeds or fails.
        waitFor(() -> results == 4);

        reader.startInventory(TagPresentedType.PC_EPC);
        // The start command's own reply takes the count to 5; tags then arrive through
        // didDiscoverTagInfo, which leaves results alone.
        waitFor(() -> results == 5);
        // Gives the inventory about a second of tag reports; pumping rather than sleeping keeps
        // the main looper's timeouts running.
        pump(Duration.ofSeconds(1));
        reader.stopInventory();
        waitFor(() -> results == 6);
        System.out.println("tags seen: " + tags);

        reader.disconnect();
        waitFor(() -> state == ConnectionState.DISCONNECTED);
    }

    private class Printer extends UHFCallback {
        @Override
        public void didGeneralSuccess(String command) {
            System.out.println(command + ": done");
            results++;
        }

        @Override
        public void didGeneralError(String command, String error) {
            System.out.println(command + ": error " + error);
            results++;
        }

        @Override
        public void didGetFirmwareVersion(String version) {
            System.out.println("firmware version " + version);
            results++;
        }

        @Override
        public void didGetRfPower(byte power) {
            System.out.println("RF power " + power + " dBm");
            results++;
        }

        @Override
        public void didDiscoverTagInfo(TagInformationFormat tag) {
            // The sorted set keeps each EPC once, so a tag read many times is printed only on its
            // first report.
            if (tags.add(tag.getEPCHex())) {
                System.out.println("tag " + tag.getEPCHex());
            }
        }
    }

    /**
     * Device and scan callbacks come on worker threads; the main looper runs the reply and connect
     * timeouts and the scan's timed stop, and only while something pumps it.
     */
    private static void pump(Duration duration) {
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            // idleFor advances the looper's clock by 10 ms and runs what falls due; with the 10 ms
            // sleep, a one-second pump makes about 100 passes, keeping that clock roughly in step
            // with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void waitFor(BooleanSupplier done) {
        // Each wait gives up after 10 s of real time and throws rather than hanging the test;
        // every poll pumps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no answer from the reader: is the stand-in running?");
            }
            pump(Duration.ofMillis(10));
        }
    }
}
