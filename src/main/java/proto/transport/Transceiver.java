/*
 * Contract for a request sender: start and stop bracket a session, enqueue submits work,
 * handleReply feeds incoming frames, and SendCallback carries outgoing bytes.
 */
package proto.transport;

import app.transport.Frame;
import app.transport.queue.RequestQueue;

/**
 * 送出封包並接受回傳封包的類別
 * 該類別會維護目前的送出以及回覆的封包
 */
public abstract class Transceiver {
    protected SendCallback callback;

    public abstract void start();
    public abstract void handleReply(Frame frame);
    public abstract void enqueue(RequestQueue request);
    public abstract void setSendCallback(SendCallback callback);
    public abstract void stop();

    public interface SendCallback{
        void onSend(byte[] data, String commandName);
    }
}
