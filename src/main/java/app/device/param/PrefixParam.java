/*
 * Holds a prefix of up to 16 bytes, stored with a 0xFF terminator when shorter than 16 bytes.
 */
package app.device.param;

import com.util.exceptions.ErrorParameterException;

import java.nio.ByteBuffer;
import java.util.Arrays;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class PrefixParam extends Setting {

    private byte[] prefix;

    public PrefixParam(ConfigMemory memory) {
        super(memory, ConfigAddress.PREFIX);
    }

    @Override
    void parseData(byte[] data) {
        // Copies bytes until the first 0xFF, which is left out; the buffer holds 16 bytes,
        // matching getDataLength.
        ByteBuffer buf = ByteBuffer.allocate(16);
        int length = 0;
        for (byte b : data) {
            if (b == (byte) 0xFF)
                break;
            length++;
            buf.put(b);
        }
        this.prefix = Arrays.copyOf(buf.array(), length);
    }

    @Override
    byte[] getData() {
        return prefix;
    }

    public byte[] getPrefix() {
        return prefix;
    }

    public PrefixParam(ConfigMemory memory, byte[] prefix) throws ErrorParameterException {
        this(memory);
        ByteBuffer buf;
        // Shorter prefixes get 0xFF appended, so {0x41, 0x42} becomes {0x41, 0x42, 0xFF}; exactly
        // 16 bytes are stored with no terminator. getPrefix therefore includes the terminator here
        // but not after parseData.
        if (prefix.length > 16) {
            throw new ErrorParameterException("data length:" + prefix.length);
        } else if (prefix.length < 16) {
            buf = ByteBuffer.allocate(prefix.length + 1);
            buf.put(prefix);
            buf.put((byte) 0xFF);
            this.prefix = buf.array();
        } else
            this.prefix = prefix;
    }

    @Override
    byte getDataLength() {
        return 16;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }
}
