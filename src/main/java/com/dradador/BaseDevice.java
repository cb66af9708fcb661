/*
 * Connects a Transport, a FrameParser, a Transceiver and a FrameCallback so that received bytes
 * are logged, copied to the debug callback and fed to the parser. Parsed frames come back through
 * handlePacket, which routes event frames to the protocol callback and all other frames to the
 * transceiver as replies. Outgoing requests are wrapped in a RequestQueue and handed to the
 * transceiver only while the transport reports CONNECTED. The transceiver then writes bytes back
 * out through send(byte[], String). Transport state changes start and stop the transceiver, so its
 * request queue runs only while connected.
 */
package com.dradador;

import app.transport.Frame;
import app.transport.FrameCallback;
import app.transport.FrameParser;
import app.transport.ResponseHandler;
import app.transport.queue.RequestQueue;
import proto.transport.Transceiver;

import com.dradador.transport.DataListener;
import com.dradador.transport.StateListener;
import com.dradador.transport.Transport;
import com.util.tools.GLog;

import java.util.Deque;

public abstract class BaseDevice {

    private static final String TAG = "BaseDevice";

    public static final String VERSION = "2.3.1-b2022120200";

    /**
     * Receives every complete frame that the parser marks as an event; replies never reach it.
     */
    protected FrameCallback protocol;
    private Transceiver transceiver;
    private FrameParser parser;

    private DeviceDebugCallback debugCallback;
    private CommunicationCallback communicationCallback;
    protected Transport connection;

    protected abstract void onReceiveError(String message);

    /**
     * All four collaborators must be non-null, because listeners and callbacks are installed on
     * connection, transceiver and parser right here.
     */
    protected BaseDevice(Transport connection, FrameParser parser, Transceiver transceiver, FrameCallback protocol) {
        this.connection = connection;
        this.transceiver = transceiver;
        this.protocol = protocol;
        this.parser = parser;

        connection.setStateListener(new StateListener() {
            @Override
            public void onStateChanged(CommunicationType communicationType, ConnectionState state) {
                // CONNECTED starts the transceiver and DISCONNECTED stops it; any other state is
                // only forwarded. The transceiver is started or stopped before the callback runs,
                // so a listener reacting to CONNECTED can already enqueue requests.
                if (state.equals(ConnectionState.CONNECTED)){
                    BaseDevice.this.transceiver.start();
                } else if (state.equals(ConnectionState.DISCONNECTED)){
                    BaseDevice.this.transceiver.stop();
                }
                if (communicationCallback != null) {
                    communicationCallback.didUpdateConnection(state, communicationType);
                }
            }

            // A lost connection is reported as didConnectionTimeout rather than through
            // didUpdateConnection, and the transceiver is stopped first.
            @Override
            public void onDisconnected(CommunicationType communicationType) {
                BaseDevice.this.transceiver.stop();
                if (communicationCallback != null) {
                    communicationCallback.didConnectionTimeout(communicationType);
                }
            }
        });

        connection.setDataListener(new DataListener() {
            @Override
            public void onDataSent(String id, CommunicationType communicationType, byte[] data) {
                GLog.v(TAG, id + " TX", data);
                if (debugCallback != null) {
                    debugCallback.didSend(data, communicationType);
                }
            }
            @Override
            public void onDataReceived(String id, CommunicationType communicationType, byte[] data) {
                GLog.v(TAG, id + " RX", data);
                if (debugCallback != null) {
                    debugCallback.didReceive(data, communicationType);
                }
                // Raw chunks go to the parser; complete frames come back through the listener set
                // at the end of the constructor.
                BaseDevice.this.parser.appendBytes(data);
            }
        });

        // SendCallback.onSend(data, commandName) binds to send(byte[], String), so a queue's name
        // is passed to the transport as the target id.
        this.transceiver.setSendCallback(this::send);
        this.parser.setListener(BaseDevice.this::handlePacket);
    }

    public void connect() {
        connection.connect();
    }

    /**
     * The transceiver is stopped before the transport is destroyed. Clearing the communication
     * callback stops later state events from being forwarded, but the debug callback stays set.
     */
    public void destroy() {
        transceiver.stop();
        connection.destroy();
        communicationCallback = null;
    }

    /**
     * Does not stop the transceiver itself; that happens when the transport reports DISCONNECTED
     * or calls onDisconnected.
     */
    public void disconnect() {
        connection.release();
    }

    /**
     * Two devices are equal when their transports are equal, whatever their subclass.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof BaseDevice)) {
            return false;
        }

        BaseDevice rhs = (BaseDevice) obj;
        return connection.equals(rhs.connection);
    }

    public CommunicationType getCommunicationType() {
        return connection.getCommunicationType();
    }

    public ConnectionState getConnectionState(){
        return this.connection.getConnectionState();
    }

    public String getDeviceID(){
        return this.connection.getDeviceAddress();
    }

    public String getDeviceName(){
        return this.connection.getProductName();
    }

    public void send(byte[] data){
        this.connection.send(data);
    }

    public void setCommunicationCallback(CommunicationCallback listener) {
        this.communicationCallback = listener;
    }

    public void setDeviceDebugCallback(DeviceDebugCallback callback) {
        this.debugCallback = callback;
    }

    /**
     * A null id, such as an unnamed queue coming from the transceiver, falls back to the
     * transport's own device id.
     */
    public void send(byte[] data, String id) {
        connection.send(data, id != null ? id : connection.getDeviceId());
    }

    /**
     * A frame that is not complete (such as a CRC error) is dropped before dispatch, so it never
     * reaches the transceiver.
     * Otherwise, frames flagged isEvent go to the protocol callback and all others count as
     * replies to the request in flight.
     */
    private void handlePacket(Frame frame) {
        if (!frame.isComplete()){
            // GLog.v returns the logged text, which becomes the message passed to the subclass.
            onReceiveError(GLog.v(TAG, "Receive CRC Error", frame.getData()));
            return;
        }
        if (frame.isEvent()){
            protocol.onFrame(frame);
        }else{
            transceiver.handleReply(frame);
        }
    }

    /**
     * When the device is not connected, the whole queue is dropped with a warning, and no handler
     * in it is called.
     */
    public synchronized void send(RequestQueue requestQueue) {
        if (getConnectionState().equals(ConnectionState.CONNECTED)) {
            transceiver.enqueue(requestQueue);
        } else {
            GLog.w(TAG, "send: device is not connected!");
        }
    }

    public synchronized <T extends ResponseHandler> void send(T handler) {
        // A single handler becomes an unnamed one-request queue, so its bytes go to the
        // transport's default id.
        send(new RequestQueue.RequestQueueBuilder().addRequest(handler).build());
    }

    /**
     * The name set here reaches send(byte[], String) as the transport id when the transceiver
     * sends this request.
     */
    synchronized <T extends ResponseHandler> void sendCommand(T handler, String name) {
        RequestQueue queue = new RequestQueue.RequestQueueBuilder()
                .addRequest(handler)
                .setName(name)
                .build();
        send(queue);
    }

    synchronized <T extends ResponseHandler> void sendCommandList(Deque<T> tHandlers) {
        // The raw-type double cast lets a Deque of a ResponseHandler subtype be passed where
        // Deque<ResponseHandler> is expected.
        send(new RequestQueue.RequestQueueBuilder().addAllRequests((Deque<ResponseHandler>) (Deque) tHandlers).build());
    }
}
