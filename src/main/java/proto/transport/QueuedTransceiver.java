/*
 * Sends requests one at a time on a single background thread. enqueue adds success and failure
 * listeners to every handler and puts the RequestQueue on a blocking queue. The send loop sends
 * the head request of the current queue through the SendCallback, then waits on lock until that
 * handler finishes. Success polls the head, so the next request of the same queue follows. Failure
 * discards the rest of that queue. handleReply feeds incoming frames to the head handler, and
 * requests enqueued before start are dropped.
 */
package proto.transport;

import app.transport.Frame;
import app.transport.ResponseHandler;
import app.transport.queue.RequestQueue;

import com.util.tools.GLog;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 送出封包並接受回傳封包的類別
 * 該類別會維護目前的送出以及回覆的封包
 */
public class QueuedTransceiver extends Transceiver {

    private String tag = QueuedTransceiver.class.getSimpleName();
    private final Object lock = new Object();
    private volatile LinkedBlockingQueue<RequestQueue> sendQueue = new LinkedBlockingQueue<>();

    private Thread sendThread;

    /**
     * The queue in flight, whose head request awaits a reply; volatile because handleReply reads
     * it on the receive thread.
     */
    private volatile RequestQueue currentCommand;

    private void initSendQueue() {
        stopSendQueueThread();
        sendThread = new Thread(this::sendLoop);
        GLog.v(tag,"initSendQueue: ");
        sendThread.start();
    }

    /**
     * Only checks for a thread that is not interrupted, not whether it is still alive.
     */
    private boolean threadIsStarted(){
        boolean threadIsStarted = true;
        if (sendThread == null) {
            threadIsStarted = false;
        }else if (sendThread.isInterrupted()){
            threadIsStarted = false;
        }
        return threadIsStarted;
    }

    private void sendLoop() {
        try {
            while (!sendThread.isInterrupted()) {
                // A queue emptied by successful polls is replaced by the next one, blocking until
                // one arrives.
                if (currentCommand == null || currentCommand.size() == 0) {
                    currentCommand = sendQueue.take();
                }

                synchronized (lock) {
                    sendCurrent();
                    GLog.v(tag, "sendQueData: start waiting");
                    // Sending happens while lock is held, so a reply finishing on another thread
                    // cannot call notify before this wait begins.
                    lock.wait();
                }
            }
        } catch (InterruptedException e) {
            GLog.v(tag,"Stop sending the data in Queue! interrupt");
        } finally {
            GLog.v(tag, "run: send queue break!");
            // Queues still pending when the loop exits are discarded without calling their
            // handlers.
            sendQueue.clear();
            currentCommand = null;
        }
    }

    /**
     * The failure path nulls the current queue before signalling, so nothing is polled and the
     * loop takes a fresh queue. For a three-request queue whose second request fails, the third is
     * never sent.
     */
    private synchronized void releaseSendQueue() {
        currentCommand = null;
        signalSender();
    }

    private synchronized void releaseSendQueueAndDequeue() {
        signalSender();
    }

    private void signalSender() {
        if (threadIsStarted()) {
            if (currentCommand != null){
                currentCommand.pollRequest();
            }
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    private void sendCurrent() {
        if (callback != null){
            byte[] data = currentCommand.peekRequest().startRequest();
            callback.onSend(data, currentCommand.getName());
        }
    }

    private void stopSendQueueThread(){
        if (threadIsStarted()){
            sendThread.interrupt();
        }
    }

    @Override
    public synchronized void enqueue(RequestQueue request){
        if (threadIsStarted()){
            for (ResponseHandler handler : request.getQueue()){
                handler.addFailureListener(this::onCommandFailed);
                handler.addSuccessListener(this::onCommandDone);
            }
            sendQueue.add(request);
        }
    }

    @Override
    public synchronized void stop() {
        // Listeners on the pending request are cleared so a late result cannot signal a stopped
        // loop.
        if (currentCommand != null && currentCommand.peekRequest() != null){
            currentCommand.peekRequest().clearFailureListeners();
            currentCommand.peekRequest().clearSuccessListeners();
        }
        stopSendQueueThread();
    }

    private void onCommandFailed(Object handler, String message) {
        releaseSendQueue();
    }

    private void onCommandDone(Object result) {
        releaseSendQueueAndDequeue();
    }

    @Override
    public synchronized void start(){
        initSendQueue();
    }

    @Override
    public void handleReply(Frame frame) {
        // A local snapshot guards against the send thread replacing currentCommand during this
        // method.
        RequestQueue command = currentCommand;
        ResponseHandler currentHandler = command == null ? null : command.peekRequest();
        if (currentHandler == null){
            GLog.e(tag," Didn't send any command but a reply is received! Or, this reply is received after a timeout!");
            return;
        }
        if (frame.isValid()){
            currentHandler.handleResponse(frame.getEncoded());
        }else if (frame.isError()){
            currentHandler.handleError(frame.getEncoded());
        }else{
            GLog.e(tag, "Received Non Ack, Nak or Event Package.");
        }
    }

    @Override
    public void setSendCallback(SendCallback callback){
        this.callback = callback;
    }
}
