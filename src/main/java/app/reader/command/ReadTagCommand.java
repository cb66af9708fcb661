/*
 * Reads a tag under a password and decodes the reply into a typed tag record chosen by its first
 * data byte.
 */
package app.reader.command;

import com.dradador.parameters.b2e.BaseTagData;
import com.dradador.parameters.b2e.SGTIN96TagData;
import com.dradador.parameters.b2e.UDCTagData;
import com.util.exceptions.ErrorParameterException;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import reader.message.PasswordCommand;

import java.nio.ByteBuffer;

public class ReadTagCommand extends ResultCommand<BaseTagData> {
    public ReadTagCommand(byte target, PasswordCommand password) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(password.toBytes().length + 1);

        byteBuffer.put(password.toBytes());
        byteBuffer.put((byte) 1);

        frame = new DeviceFrame(target, CommandCode.READ_TAG.getValue(), byteBuffer.array());
    }

    @Override
    public BaseTagData decodeResponse(byte[] data) {
        try {
            // The first two reply bytes are dropped. A reply under two bytes throws
            // NegativeArraySizeException, and exactly two leaves an empty array, so frameTag[0]
            // throws.
            byte[] frameTag = new byte[data.length - 2];
            System.arraycopy(data, 2, frameTag, 0, frameTag.length);
            // 0xBA selects UDC parsing and 0x30 selects SGTIN-96; any other first byte falls
            // through to null.
            switch (frameTag[0]) {
                case (byte) 0xBA:
                    return UDCTagData.parse(frameTag);
                case 0x30:
                    return SGTIN96TagData.parse(frameTag);
            }
        } catch (ErrorParameterException e) {
            // A parse failure is printed, and the method returns null instead of throwing.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }
}
