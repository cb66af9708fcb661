/*
 * Reads several memory ranges from a tag in one request and collects the reply as a stream of
 * chunks. handleResponse rearms a timeout on every chunk before decoding it; the first chunk only
 * starts the list, each later chunk adds one TagAccessResponse, and a null or empty chunk ends the
 * stream and hands the list to every success listener.
 */
package app.reader.command;

import app.transport.ResponseHandler;
import com.util.exceptions.ErrorParameterException;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import reader.message.BankRange;
import reader.message.PasswordCommand;
import reader.message.TagAccessResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MultiReadTagCommand extends ResultCommand<List<TagAccessResponse>> {

    private PasswordCommand accessPassword;
    /**
     * Holds the first chunk; once it is non-null, later chunks are read as entries rather than as
     * the header.
     */
    private byte[] cachedData;
    private List<TagAccessResponse> tagList;

    public MultiReadTagCommand(byte target, PasswordCommand password, List<BankRange> multipleRanges) {

        this.accessPassword = password;
        // A first pass totals the lengths so the buffer is sized exactly before a second pass
        // copies the password and ranges in list order.
        int totalLength = accessPassword.toBytes().length;
        for (BankRange range : multipleRanges) {
            totalLength += range.toBytes().length;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(totalLength);
        byteBuffer.put(this.accessPassword.toBytes());

        for (BankRange range : multipleRanges) {
            byteBuffer.put(range.toBytes());
        }

        frame = new DeviceFrame(target, CommandCode.MULTI_READ_TAG_DATA.getValue(), byteBuffer.array());
    }

    /**
     * Posted after each chunk, so if no chunk arrives within getTimeoutMillis the read is reported
     * as a null error.
     */
    private void onTimeout() {
        handleError(null);
    }

    private void onErrorTimeout() {
        handleError(null);
    }

    @Override
    public void handleResponse(byte[] data) {
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(this::onTimeout, getTimeoutMillis());
        decodeResponse(data);
    }

    /**
     * Only null or one-byte errors reach the base handler, which cancels the rearmed timer, so
     * such an error is reported once. Other errors leave the timer to report a timeout.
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
    public List<TagAccessResponse> decodeResponse(byte[] data) {

        // The first chunk never ends the stream, even when empty; a null first chunk leaves
        // cachedData null, so the next chunk is again taken as the header.
        if (cachedData == null) {
            cachedData = data;
            tagList = new ArrayList<>();
        } else {
            if (data == null || data.length == 0) {
                // Cancels the pending timeout so a finished read is not later reported as an
                // error.
                mainHandler.removeCallbacksAndMessages(null);
                for (ResponseHandler.SuccessListener<List<TagAccessResponse>> listener : successListeners) {
                    listener.onSuccess(tagList);
                }
            } else {
                tagList.add(new TagAccessResponse(data));
            }
        }
        return tagList;
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }
}
