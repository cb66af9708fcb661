package com.dradador;

import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import com.dradador.scan.UdpScanner;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.mockito.invocation.Invocation;
import org.mockito.invocation.InvocationOnMock;
import standin.ReaderCore;
import standin.ReaderServer;

/**
 * Test support: the reader stand-in on 127.0.0.2 (UDP 65535 as the scanner wants, TCP on any free
 * port), the scan pointed at it, and callbacks that record what they are told.
 */
public class StandIn implements AutoCloseable {
    public final ReaderCore core;
    public final ReaderServer server;

    public StandIn(String model) throws Exception {
        System.setProperty(UdpScanner.SCAN_ADDRESS_PROPERTY, "127.0.0.2");
        core = new ReaderCore(model);
        core.setEventIntervalMillis(100);
        server = new ReaderServer(core, "127.0.0.2", 0, 65535);
        server.start();
    }

    @Override
    public void close() {
        server.stop();
        core.close();
    }

    /**
     * Scans over UDP with the given scanner and returns the device it found. The scan is stopped
     * then, so that its socket takes no reply meant for a later scan.
     */
    public static <T extends BaseDevice> T discover(Calls scan, BaseScanner scanner) {
        scanner.startScan();
        T device = (T) scan.await("didDiscoveredDevice")[0];
        scanner.stopScan();
        return device;
    }

    /** Connects the device and sets the recording callback on it. */
    public static Calls connect(UHFDevice device) {
        Calls link = new Calls();
        device.setCommunicationCallback(link.mock(CommunicationCallback.class));
        Calls calls = new Calls();
        device.setUHFCallback(calls.mock(UHFCallback.class));
        device.connect();
        link.await("didUpdateConnection", ConnectionState.CONNECTED);
        return calls;
    }

    /**
     * Runs the main looper, its clock kept in step with real time, until the condition holds, for
     * at most five seconds.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records every call made on the mocks it makes. */
    public static class Calls {
        private final List<Invocation> calls = new ArrayList<>();

        public <T> T mock(Class<T> type) {
            return org.mockito.Mockito.mock(type, (InvocationOnMock call) -> {
                synchronized (calls) {
                    calls.add((Invocation) call);
                }
                return null;
            });
        }

        /**
         * Waits for a call of that name (whose first arguments equal the given ones, if any) that no
         * earlier await took, takes it and returns its arguments.
         */
        public Object[] await(String method, Object... firstArgs) {
            Object[][] found = new Object[1][];
            try {
                StandIn.await(() -> {
                synchronized (calls) {
                    for (int i = 0; i < calls.size(); i++) {
                        Invocation call = calls.get(i);
                        if (call.getMethod().getName().equals(method) && startsWith(call.getArguments(), firstArgs)) {
                            calls.remove(i);
                            found[0] = call.getArguments();
                            return true;
                        }
                    }
                    return false;
                }
                });
            } catch (AssertionError e) {
                throw new AssertionError("no " + method + " among " + describe(), e);
            }
            return found[0];
        }

        private String describe() {
            StringBuilder text = new StringBuilder();
            synchronized (calls) {
                for (Invocation call : calls) {
                    text.append(call.getMethod().getName()).append(java.util.Arrays.toString(call.getArguments())).append(' ');
                }
            }
            return text.toString();
        }

        /** The names of the calls that no await took. */
        public List<String> names() {
            List<String> names = new ArrayList<>();
            synchronized (calls) {
                for (Invocation call : calls) {
                    names.add(call.getMethod().getName());
                }
            }
            return names;
        }

        private static boolean startsWith(Object[] args, Object[] first) {
            for (int i = 0; i < first.length; i++) {
                if (!java.util.Objects.equals(args[i], first[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    public static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
