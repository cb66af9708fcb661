/*
 * Builds a write-tag request from the password, a fixed byte 1 and then the tag data's encoded
 * bytes; the reply carries no value.
 */
package app.reader.command;

import com.dradador.parameters.b2e.BaseTagData;
import com.util.exceptions.ErrorParameterException;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import reader.message.PasswordCommand;

import java.nio.ByteBuffer;

public class WriteTagCommand extends ResultCommand<Void> {

    public WriteTagCommand(byte target, PasswordCommand password, BaseTagData info) {
        // The size comes from the same three parts in the same order, so info.toBytes() must give
        // the same length on both calls.
        ByteBuffer byteBuffer = ByteBuffer.allocate(password.toBytes().length + 1 + info.toBytes().length);

        byteBuffer.put(password.toBytes());
        byteBuffer.put((byte) 1);
        byteBuffer.put(info.toBytes());

        frame = new DeviceFrame(target, CommandCode.WRITE_TAG.getValue(), byteBuffer.array());
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }

    @Override
    public Void decodeResponse(byte[] data) {
        return null;
    }
}
