/*
 * Holds the one-byte buzzer parameter, decoding raw memory into OFF, ONCE or REPEAT and encoding
 * back the chosen mode's enum value.
 */
package app.device.param;

import com.dradador.parameters.BuzzerOperationMode;
import protocol.ConfigAddress;
import protocol.ConfigMemory;
import com.util.exceptions.ErrorParameterException;

public class BuzzerModeSetting extends Setting {

    private BuzzerOperationMode mode;

    public BuzzerModeSetting(ConfigMemory memory) {
        super(memory, ConfigAddress.BUZZER);
    }

    @Override
    void parseData(byte[] data) {
        // Zero means OFF. Otherwise the top bit picks REPEAT, so 0x80 or 0x81 gives REPEAT and
        // 0x01 gives ONCE.
        if (data[0] == 0x00)
            this.mode = BuzzerOperationMode.OFF;
        else if ((data[0] & 0xFF) >> 7 == 0x01)
            this.mode = BuzzerOperationMode.REPEAT;
        else this.mode = BuzzerOperationMode.ONCE;
    }

    @Override
    byte[] getData() {
        // Writes the enum's value, which can differ from the raw byte that was decoded.
        return new byte[]{mode.getValue()};
    }

    public BuzzerOperationMode getMode() {
        return mode;
    }

    @Override
    byte getDataLength() {
        return 0x01;
    }

    @Override
    public void validate(byte[] bytes) throws ErrorParameterException {
    }

    public BuzzerModeSetting(ConfigMemory memory, BuzzerOperationMode mode) {
        this(memory);
        this.mode = mode;
    }
}
