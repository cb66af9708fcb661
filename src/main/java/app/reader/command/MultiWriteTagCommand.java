/*
 * Writes memory to a tag in frames that fit a 255-byte limit and gathers each frame's streamed
 * reply. createWriteCommands prefixes raw EPC data with a word-count header, and
 * splitWriteCommands cuts the result into even chunks, one command per chunk with a rising word
 * address, queued in send order. Each command then reads its reply like the multi-read: a header
 * chunk, one BankRange per later chunk, and a null or empty chunk that stops the timeout and
 * notifies listeners.
 */
package app.reader.command;

import app.transport.ResponseHandler;
import com.dradador.parameters.MemoryBank;
import com.util.exceptions.ErrorParameterException;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import reader.message.BankRange;
import reader.message.PasswordCommand;
import reader.message.WriteMemoryRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public class MultiWriteTagCommand extends ResultCommand<List<BankRange>> {

    private PasswordCommand accessPassword;
    private byte[] cachedData;
    private List<BankRange> tagList;

    public MultiWriteTagCommand(byte target, PasswordCommand password, List<WriteMemoryRequest> writeMemoryInfo) {

        accessPassword = password;
        int totalLength = accessPassword.toBytes().length;
        for (WriteMemoryRequest request : writeMemoryInfo) {
            totalLength += request.toBytes().length;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(totalLength);
        byteBuffer.put(accessPassword.toBytes());

        for (WriteMemoryRequest request : writeMemoryInfo) {
            byteBuffer.put(request.toBytes());
        }

        frame = new DeviceFrame(target, CommandCode.MULTI_WRITE_TAG_DATA.getValue(), byteBuffer.array());
    }

    /**
     * Always writes the EPC bank starting at word address 1, after rejecting null or empty data.
     */
    public static Deque<MultiWriteTagCommand> createWriteCommands(byte deviceId, PasswordCommand accessPassword, byte[] writeData) throws Exception {

        if (writeData == null || writeData.length == 0) {
            throw new Exception("Write data mustn't be null or the length of writeData shouldn't be zero");
        }

        byte[] newData = buildWriteData(writeData);

        return splitWriteCommands(deviceId, accessPassword, MemoryBank.EPC_BANK, 0x01, newData);
    }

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

    // Prepends a two-byte header whose upper five bits hold the data's word count.
    private static byte[] buildWriteData(byte[] writeData) {

        // For 12 bytes: ((12 + 2) >> 1) - 1 = 6 words, and 6 << 3 = 0x30. The mask keeps five
        // bits, so counts above 31 words wrap.
        byte epcLen = (byte) ((((writeData.length + 2) >> 1) - 1) << 3 & 0xF8);

        ByteBuffer byteBuffer = ByteBuffer.allocate(writeData.length + 2);
        byteBuffer.put(new byte[]{
                epcLen,
                0x00
        });
        byteBuffer.put(writeData);

        return byteBuffer.array();
    }

    @Override
    public List<BankRange> decodeResponse(byte[] data) {

        // The first chunk must be non-null and at least three bytes long, or the arraycopy below
        // throws.
        if (cachedData == null) {
            cachedData = data;
            tagList = new ArrayList<>();
            // Shifts the payload in place past its three-byte prefix.
            System.arraycopy(data, 3, cachedData, 0, data.length - 3);
        } else {
            if (data == null || data.length == 0) {
                mainHandler.removeCallbacksAndMessages(null);
                for (ResponseHandler.SuccessListener<List<BankRange>> listener : successListeners) {
                    listener.onSuccess(tagList);
                }
            } else {
                tagList.add(new BankRange(data));
            }
        }
        return tagList;
    }

    public static Deque<MultiWriteTagCommand> splitWriteCommands(byte deviceId, PasswordCommand accessPassword,
                                                                 MemoryBank memoryBank, int wordAddress, byte[] epcBankData) throws Exception {

        // Per-frame byte limit that the password, the header fields and the data chunk share.
        int maxDataLength = 255;
        int offset = wordAddress;

        // Fixed overhead per frame: the password, one more byte and two two-byte fields. A 4-byte
        // password gives 9, leaving chunks of 246 bytes.
        int length = accessPassword.toBytes().length + 1 + (2 + 2);
        List<WriteMemoryRequest> memoryRequestData;
        Deque<MultiWriteTagCommand> multiWriteDeque = new ConcurrentLinkedDeque<>();

        // Each pass takes one chunk, wraps it in a single WriteMemoryRequest and appends a
        // command, until no bytes remain; empty input yields an empty deque.
        while (epcBankData.length > 0) {
            byte[] writeData;

            // Only data that would overflow the frame is cut, and the cut is kept even so the word
            // address stays whole. With an overhead of 9, 500 bytes split into 246, 246 and 8.
            if (epcBankData.length + length > maxDataLength) {
                // Largest even chunk that fits next to the header fields
                int chunkLength = maxDataLength - length;
                if ((chunkLength % 2) != 0) {
                    chunkLength--;
                }
                writeData = new byte[chunkLength];
            } else {
                writeData = new byte[epcBankData.length];
            }

            System.arraycopy(epcBankData, 0, writeData, 0, writeData.length);
            byte[] remainedData = new byte[epcBankData.length - writeData.length];
            System.arraycopy(epcBankData, writeData.length, remainedData, 0, remainedData.length);

            memoryRequestData = new ArrayList<>();
            memoryRequestData.add(new WriteMemoryRequest(true, memoryBank,
                    offset,
                    writeData));

            // The word address advances by half the chunk's bytes: a 246-byte chunk starting at
            // word 1 moves the next chunk to word 124.
            offset += writeData.length / 2;
            epcBankData = remainedData;

            // ConcurrentLinkedDeque keeps insertion order, so taking commands from the head sends
            // chunks from the lowest address up.
            multiWriteDeque.add(new MultiWriteTagCommand(deviceId, accessPassword, memoryRequestData));
        }

        return multiWriteDeque;
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }
}
