/*
 * Named FIFO of request handlers, built through a self-typed builder so that chained setters
 * return the concrete builder subclass.
 */
package app.transport.queue;

import app.transport.ResponseHandler;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class NamedQueue<T extends ResponseHandler> {
    private Deque<T> queue;
    private String name;

    /**
     * The queue takes the builder's deque itself, not a copy, so requests later added through the
     * same builder also appear here.
     */
    NamedQueue(QueueBuilder<T, ?> builder) {
        this.name = builder.name;
        this.queue = builder.queue;
    }

    public Deque<T> getQueue() {
        return queue;
    }

    public String getName() {
        return name;
    }

    /**
     * Both methods read the head and return null when the queue is empty; pollRequest also removes
     * it.
     */
    public ResponseHandler peekRequest() {
        return queue.peek();
    }

    public ResponseHandler pollRequest() {
        return queue.poll();
    }

    public int size() { return queue.size(); }

    public static abstract class QueueBuilder<T extends ResponseHandler, E extends QueueBuilder<T, E>> {
        private String name;
        private Deque<T> queue = new ConcurrentLinkedDeque<>();
        public abstract E self();

        public E setName(String name) {
            this.name = name;
            return self();
        }

        public E addRequest(T r) {
            this.queue.add(r);
            return self();
        }

        public E addAllRequests(Deque<T> requests) {
            this.queue.addAll(requests);
            return self();
        }
    }
}
