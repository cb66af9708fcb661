/*
 * Frames a tag command as one header byte, an optional password and a payload. The header has 0x80
 * set when a password is present and ORs in the payload's length byte. Payload implementations
 * supply both the body bytes and that length byte.
 */
package reader.message;

import com.util.exceptions.ErrorParameterException;
import com.util.tools.GTool;

import java.nio.ByteBuffer;

public class PasswordCommand {


    private byte[] password = new byte[0];
    private Payload payload;

    public PasswordCommand(String hexPassword, Payload payload) throws ErrorParameterException {

        // Null or empty means no password; otherwise the hex string must be exactly 8 characters.
        if (hexPassword != null && hexPassword.length() != 0) {
            if (hexPassword.length() != 8)
                throw new ErrorParameterException("PasswordFlag length " + hexPassword.length());
            this.password = GTool.hexStringToByteArray(hexPassword);
        }
        this.payload = payload;
    }


    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(1 + password.length + payload.getBytes().length);
        // For example, a password with a 3-byte payload gives header 0x83, and no password with an
        // empty payload gives 0x00.
        buffer.put((byte) ((password.length != 0 ? 0x80 : 0x00) | payload.getLengthByte()));
        buffer.put(password);
        buffer.put(payload.getBytes());
        return buffer.array();
    }


    public static class BytesPayload implements Payload {
        private byte[] bytes;

        public BytesPayload(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public byte[] getBytes() {
            return bytes;
        }

        @Override
        public byte getLengthByte() {
            // The length is cast to a byte, so only the low 8 bits of the array length are kept.
            return (byte) bytes.length;
        }
    }


    public static class EmptyPayload implements Payload {

        @Override
        public byte[] getBytes() {
            return new byte[0];
        }

        @Override
        public byte getLengthByte() {
            return (byte) 0x00;
        }
    }

    public interface Payload {
        public byte[] getBytes();

        public byte getLengthByte();
    }

}
