/*
 * Tests the TCP link of a device built straight from a BaseDeviceInfo, without a scanner:
 * connection-state callbacks, frame send and receive, teardown, a peer that never answers, an
 * address that cannot be parsed, and a device info that has been through a Parcel. Callback
 * recorders created per test record the connection and debug callbacks that the tests wait on.
 */
package com.dradador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpConnectionTest {

    private static TS100 device(int port) {
        BaseDeviceInfo info = new BaseDeviceInfo.Builder()
                .setTcpTransceiverInfo("TS100_1", "1", "127.0.0.2", String.valueOf(port)).build();
        return new TS100(info);
    }

    @Test
    public void connectsPassesBytesAndDisconnects() throws Exception {
        try (StandIn reader = new StandIn("TS100")) {
            StandIn.Calls link = new StandIn.Calls();
            TS100 device = device(reader.server.getTcpPort());
            device.setCommunicationCallback(link.mock(CommunicationCallback.class));
            device.setDeviceDebugCallback(link.mock(DeviceDebugCallback.class));
            device.connect();
            // CONNECTING must be seen before CONNECTED; awaiting them in order checks the state
            // sequence as well as the end state.
            link.await("didUpdateConnection", ConnectionState.CONNECTING, CommunicationType.TCP);
            link.await("didUpdateConnection", ConnectionState.CONNECTED, CommunicationType.TCP);

            device.getFirmwareVersion();
            // Checks the byte at index 2 of the first frame sent and of the first frame received,
            // which the debug callback exposes raw.
            assertEquals(0x10, ((byte[]) link.await("didSend")[0])[2]);
            assertEquals(0x06, ((byte[]) link.await("didReceive")[0])[2]);

            device.disconnect();
            link.await("didUpdateConnection", ConnectionState.DISCONNECTED, CommunicationType.TCP);
            assertEquals(ConnectionState.DISCONNECTED, device.getConnectionState());
        }
    }

    @Test
    public void destroyClosesTheSocket() throws Exception {
        try (StandIn reader = new StandIn("TS100")) {
            TS100 device = device(reader.server.getTcpPort());
            StandIn.connect(device);
            device.destroy();
            StandIn.await(() -> !reader.server.hasClient());
        }
    }

    @Test
    public void readerThatDoesNotAnswerEndsInConnectionTimeout() throws Exception {
        // A listener whose accept queue is full drops further connection attempts unanswered.
        List<Socket> queued = new ArrayList<>();
        // A backlog of 1 plus three blocking connects with a 300 ms limit fills the accept queue;
        // the connect failures are expected and ignored.
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.2"))) {
            for (int i = 0; i < 3; i++) {
                Socket socket = new Socket();
                queued.add(socket);
                try {
                    socket.connect(silent.getLocalSocketAddress(), 300);
                } catch (java.io.IOException full) {
                    // the queue is full
                }
            }
            StandIn.Calls link = new StandIn.Calls();
            TS100 device = device(silent.getLocalPort());
            device.setCommunicationCallback(link.mock(CommunicationCallback.class));
            device.connect();
            link.await("didUpdateConnection", ConnectionState.CONNECTING, CommunicationType.TCP);
            // Advances Robolectric's main-looper clock by ten seconds and runs what was posted for
            // that span, so the timeout fires without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            link.await("didConnectionTimeout", CommunicationType.TCP);
            assertEquals(ConnectionState.DISCONNECTED, device.getConnectionState());
        } finally {
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }

    @Test
    public void anAddressThatDoesNotResolveEndsInDisconnectedWithNoUncaughtError() throws Exception {
        // on Android an exception no thread catches ends the app
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Routes uncaught exceptions from any thread into the list instead of the default handler,
        // so the test can assert none happened.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        try {
            StandIn.Calls link = new StandIn.Calls();
            // The leading bracket makes the host unparseable, which must end in DISCONNECTED
            // through the callback rather than in an exception.
            TS100 device = new TS100(new BaseDeviceInfo.Builder().setTcpTransceiverInfo("TS100_1", "1", "[127.0.0.2", "8088").build());
            device.setCommunicationCallback(link.mock(CommunicationCallback.class));
            device.connect();
            link.await("didUpdateConnection", ConnectionState.CONNECTING, CommunicationType.TCP);
            link.await("didUpdateConnection", ConnectionState.DISCONNECTED, CommunicationType.TCP);
            // Leaves time for an error on a background thread to reach the handler after the state
            // callback arrives.
            Thread.sleep(500);
            assertEquals(List.of(), uncaught);
        } finally {
            // Restores the previous handler so later tests run with normal uncaught-exception
            // handling.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void deviceInfoSurvivesAParcelAndStillConnects() throws Exception {
        try (StandIn reader = new StandIn("TS100")) {
            BaseDeviceInfo info = new BaseDeviceInfo.Builder().setTcpTransceiverInfo("TS100_1", "1", "127.0.0.2",
                    String.valueOf(reader.server.getTcpPort())).build();
            Parcel parcel = Parcel.obtain();
            info.writeToParcel(parcel, 0);
            // Rewinds the parcel; without it the read would start at the end of the written data.
            parcel.setDataPosition(0);
            BaseDeviceInfo copy = BaseDeviceInfo.CREATOR.createFromParcel(parcel);
            // the copy's Wi-Fi info equals the original, and a hash set holds the two as one
            assertEquals(1, new HashSet<>(List.of(info.getTcpTransceiverInfo(), copy.getTcpTransceiverInfo())).size());
            TS100 device = new TS100(copy);
            StandIn.Calls calls = StandIn.connect(device);
            device.getFirmwareVersion();
            assertEquals(reader.core.getFirmware(), calls.await("didGetFirmwareVersion")[0]);
            device.destroy();
        }
    }
}
