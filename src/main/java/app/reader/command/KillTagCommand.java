/*
 * Builds a kill-tag request from a password, a tag ID given in hex and a trailing zero byte; the
 * reply carries no value.
 */
package app.reader.command;

import com.util.exceptions.ErrorParameterException;
import com.util.tools.GTool;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import reader.message.PasswordCommand;

import java.nio.ByteBuffer;

public class KillTagCommand extends ResultCommand<Void> {

    public KillTagCommand(byte target, PasswordCommand password, String tagId) throws Exception {
        // tagId.length() / 2 sizes the ID from its hex digits, so a 24-digit ID reserves 12 bytes,
        // plus one byte for the trailing zero.
        ByteBuffer byteBuffer = ByteBuffer.allocate(password.toBytes().length + tagId.length() / 2 + 1);

        byteBuffer.put(password.toBytes());
        byteBuffer.put(GTool.hexStringToByteArray(tagId));
        byteBuffer.put((byte) 0);
        frame = new DeviceFrame(target, CommandCode.KILL_TAG.getValue(), byteBuffer.array());
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }

    @Override
    public Void decodeResponse(byte[] data) {
        return null;
    }
}
