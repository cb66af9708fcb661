/*
 * Holds the TID delimiter as a raw byte taken from memory unchanged and written back as is; the
 * boxed field stays null until it is decoded or set.
 */
package app.device.param;

import protocol.ConfigAddress;
import protocol.ConfigMemory;
import com.util.exceptions.ErrorParameterException;

public class TidDelimiterSetting extends Setting {

    private Byte value;

    public TidDelimiterSetting(ConfigMemory memory) {
        super(memory, ConfigAddress.TID_DELIMITER);
    }

    @Override
    void parseData(byte[] data) {
        this.value = data[0];
    }

    @Override
    public void validate(byte[] bytes) throws ErrorParameterException {

    }

    @Override
    byte[] getData() {
        return new byte[]{value};
    }

    public Byte getValue() {
        return value;
    }

    public TidDelimiterSetting(ConfigMemory memory, Byte value) throws ErrorParameterException {
        this(memory);
        // Rejects null, since getData unboxes the value into a byte array.
        if (value == null) throw new ErrorParameterException("null");
        this.value = value;
    }

    @Override
    byte getDataLength() {
        return 1;
    }
}
