/*
 * Concrete named queue of response handlers; because the constructor is private, instances come
 * only from RequestQueueBuilder.build().
 */
package app.transport.queue;

import app.transport.ResponseHandler;

public class RequestQueue extends NamedQueue<ResponseHandler> {
    private RequestQueue(RequestQueueBuilder builder) {
        super(builder);
    }

    public static class RequestQueueBuilder extends QueueBuilder<ResponseHandler, RequestQueueBuilder> {
        @Override
        public RequestQueueBuilder self() {
            return this;
        }

        public RequestQueue build() {
            return new RequestQueue(this);
        }
    }
}
