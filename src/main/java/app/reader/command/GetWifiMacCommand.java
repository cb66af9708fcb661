package app.reader.command;

import app.transport.ResponseHandler;
import com.util.exceptions.ErrorParameterException;
import protocol.CommandMode;
import protocol.Transport;

/**
 * The reply arrives in several chunks that build up in response until an empty chunk ends it.
 * Listeners then get the text with quotes removed and upper-cased.
 */
public class GetWifiMacCommand extends ExtraCommand<String> {

    private StringBuilder response = new StringBuilder();

    public GetWifiMacCommand(byte target) {
        super(target, Transport.WIFI, CommandMode.DIRECT, "+CIPSTAMAC_CUR?");
    }

    private void onTimeout() {
        handleError(null);
    }

    private void onErrorTimeout() {
        handleError(null);
    }

    /**
     * Every chunk restarts the timer, so the timeout fires only after getTimeoutMillis passes with
     * no data.
     */
    @Override
    public void handleResponse(byte[] data) {
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(this::onTimeout, getTimeoutMillis());
        decodeResponse(data);
    }

    /**
     * The timer is rearmed each time. Only a null or one-byte error reaches the base handler, which
     * cancels the timer again, so it is reported once; longer error chunks leave the timer to
     * report a timeout.
     */
    @Override
    public void handleError(byte[] data) {
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(this::onErrorTimeout, getTimeoutMillis());
        if (data == null || data.length == 1) {
            super.handleError(data);
        }
    }

    @Override
    public String decodeResponse(byte[] data) {
        // A null or empty chunk marks the end and cancels the pending timer before listeners are
        // notified.
        if (data == null || data.length == 0) {
            mainHandler.removeCallbacksAndMessages(null);
            for (ResponseHandler.SuccessListener<String> listener : successListeners) {
                listener.onSuccess(response.toString().replace("\"", "").toUpperCase());
            }
        } else {
            for (byte datum : data) {
                response.append((char) datum);
            }
        }
        return response.toString();
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }
}
