/*
 * Holds the one-byte repeat count at REPEAT_TIME, where a stored 0xFF reads as 0;
 * RepeatCountMaxParam reads that same byte as 254 instead.
 */
package app.device.param;

import com.util.exceptions.ErrorParameterException;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class RepeatCountParam extends Setting {

    private int count;

    public RepeatCountParam(ConfigMemory memory) {
        super(memory, ConfigAddress.REPEAT_TIME);
    }

    @Override
    void parseData(byte[] data) {
        // Other bytes are read unsigned, so 0xFE gives 254.
        if (data[0] == (byte) 0xFF)
            this.count = 0;
        else
            this.count = data[0] & 0xFF;
    }

    @Override
    byte[] getData() {
        return new byte[]{(byte) this.count};
    }

    public Integer getCount() {
        return count;
    }

    public RepeatCountParam(ConfigMemory memory, int count) throws ErrorParameterException {
        this(memory);
        // The range 0 to 254 excludes 255, whose byte 0xFF would read back as 0.
        if (count > 254 || count < 0)
            throw new ErrorParameterException("" + count);
        else
            this.count = count;
    }

    @Override
    byte getDataLength() {
        return 1;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }
}
