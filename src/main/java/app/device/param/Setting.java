/*
 * Base for device parameters stored at a ConfigAddress. Subclasses decode raw bytes in parseData
 * and encode their current value in getData, while encode and header put that value behind a
 * two-byte address. applyFrom pushes raw bytes into the shared ConfigMemory before decoding them.
 */
package app.device.param;

import protocol.ConfigAddress;
import protocol.ConfigMemory;
import com.util.exceptions.ErrorParameterException;

import java.nio.ByteBuffer;

public abstract class Setting {

    /**
     * Shared with subclasses in this package; applyFrom writes through it.
     */
    ConfigMemory memory;
    private ConfigAddress parameterId;

    public Setting(ConfigMemory memory, ConfigAddress parameterId) {
        this.memory = memory;
        this.parameterId = parameterId;
    }

    public byte[] encode(boolean useFlag) {
        byte[] value = getData();
        ByteBuffer buffer = ByteBuffer.allocate(2 + value.length);
        // Addresses up to 255 have a zero high byte, so the flag turns that byte into 0x80; the
        // addition happens before the mask because + binds tighter than &. For example, address
        // 0x12 gives 80 12, while 0x112 ignores the flag and gives 01 12.
        if (useFlag && parameterId.getAddress() <= 255) {
            buffer.put((byte) ((parameterId.getAddress() >> 8) + 0x80 & 0xFF));
        } else {
            buffer.put((byte) ((parameterId.getAddress() >> 8) & 0xFF));
        }
        buffer.put((byte) (parameterId.getAddress() & 0xFF));
        buffer.put(value);
        return buffer.array();
    }

    /**
     * Writes the raw value to the memory first and parses it only afterwards. If the write
     * throws, this object keeps its old value.
     */
    public void applyFrom(byte[] value) {
        memory.write(parameterId, value);
        parseData(value);
    }

    /**
     * Gives the same two address bytes as encode, then the subclass's data length in place of the
     * value, for three bytes in total.
     */
    public byte[] header(boolean useFlag) {
        byte[] header = new byte[3];
        if (useFlag && parameterId.getAddress() <= 255) {
            header[0] = (byte) ((parameterId.getAddress() >> 8) + 0x80 & 0xFF);
        } else {
            header[0] = (byte) ((parameterId.getAddress() >> 8) & 0xFF);
        }
        header[1] = (byte) (parameterId.getAddress() & 0xFF);
        header[2] = getDataLength();
        return header;
    }

    /**
     * Length byte written as the third byte of header.
     */
    abstract byte getDataLength();

    abstract void parseData(byte[] data);

    public abstract void validate(byte[] bytes) throws ErrorParameterException;

    abstract byte[] getData();
}
