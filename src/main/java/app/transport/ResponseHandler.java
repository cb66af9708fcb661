/*
 * Base class for one request and its reply. Subclasses build the request bytes, check and decode
 * the reply, and map error replies to codes and messages. Success and failure listeners are kept
 * in lists, and each registered listener is called for the matching outcome. Each instance owns a
 * Handler on the main looper, and calling removeCallbacksAndMessages(null) on it is how any
 * outcome cancels the pending timeout.
 */
package app.transport;

import android.os.Handler;
import android.os.Looper;

import com.util.exceptions.ErrorParameterException;

import java.util.ArrayList;
import java.util.List;

/**
 * One request and response exchange. startRequest arms a timeout, and a reply, error reply or
 * failure cancels it.
 */
public abstract class ResponseHandler<T> {

    /**
     * Timeouts run on the main thread, while responses and error replies notify listeners on
     * whichever thread called in.
     */
    private void onTimeout() {
        notifyFailure(com.util.exceptions.Error.ERR_REPLY_TIMEOUT.getValue(),
                com.util.exceptions.Error.ERR_REPLY_TIMEOUT.getMessage());
    }

    public interface SuccessListener<T> {
        void onSuccess(T t);
    }

    public interface FailureListener<E> {
        void onFailure(E e, String msg);
    }

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected List<SuccessListener<T>> successListeners = new ArrayList<>();
    protected List<FailureListener> failureListeners = new ArrayList<>();

    /**
     * Subclasses override this to change the 5000 ms reply deadline that startRequest arms.
     */
    protected int getTimeoutMillis() {
        return 5000;
    }

    public void addSuccessListener(SuccessListener<T> successListener) {
        this.successListeners.add(successListener);
    }

    public void clearSuccessListeners() {
        this.successListeners.clear();
    }


    public void handleResponse(byte[] data) {
        // The pending timeout is cancelled before decoding, so it cannot fire while the reply is
        // being checked or the listeners are running.
        mainHandler.removeCallbacksAndMessages(null);
        try {
            // checkResult runs first, so a validation error skips decodeResponse and no success listener
            // is called. Exceptions other than ErrorParameterException propagate to the caller.
            checkResult(data);
            T t = decodeResponse(data);
            for (SuccessListener<T> successListener: this.successListeners) {
                successListener.onSuccess(t);
            }
        } catch (ErrorParameterException e) {
            notifyFailure(com.util.exceptions.Error.ERR_REPLY_INVALID_PARAMETER.getValue(), e.getMessage());
        }
    }

    public byte[] startRequest() {
        // The timeout is armed before the request bytes are built, and the caller must send the
        // returned bytes itself. Calling this twice arms two timeouts, and the next outcome
        // cancels both.
        mainHandler.postDelayed(this::onTimeout, getTimeoutMillis());
        return buildRequest();
    }

    public <E> void addFailureListener(FailureListener<E> failureListener) {
        this.failureListeners.add(failureListener);
    }

    public void clearFailureListeners() {
        this.failureListeners.clear();
    }

    public void handleError(byte[] data) {
        mainHandler.removeCallbacksAndMessages(null);
        for (FailureListener failureListener: this.failureListeners) {
            // extractError runs twice: once for the error passed to the listener and once for
            // describeError.
            failureListener.onFailure(extractError(data), describeError(extractError(data)));
        }
    }

    protected void notifyFailure(int errorCode, String errorMessage) {
        mainHandler.removeCallbacksAndMessages(null);
        for (FailureListener failureListener: this.failureListeners) {
            // The int code goes through toErrorCode, so listeners get a subclass-defined error
            // object rather than the raw int.
            failureListener.onFailure(toErrorCode(errorCode), errorMessage);
        }
    }

    protected abstract Object toErrorCode(int errorCode);
    protected abstract T decodeResponse(byte[] data) throws ErrorParameterException;
    protected abstract byte[] buildRequest();
    protected abstract String describeError(Object error);
    protected abstract void checkResult(byte[] data) throws ErrorParameterException;
    protected abstract Object extractError(byte[] data);
}
