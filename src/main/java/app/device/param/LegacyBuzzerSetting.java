/*
 * Holds the buzzer parameter with the older two-state mode type. A zero first byte means OFF, any
 * other byte means ON, and encoding writes the enum's value.
 */
package app.device.param;

import com.dradador.parameters.old.BuzzerOperationMode;
import protocol.ConfigAddress;
import protocol.ConfigMemory;
import com.util.exceptions.ErrorParameterException;

public class LegacyBuzzerSetting extends Setting {

    private BuzzerOperationMode mode;

    public LegacyBuzzerSetting(ConfigMemory memory) {
        super(memory, ConfigAddress.BUZZER);
    }

    @Override
    void parseData(byte[] data) {
        // The byte is tested only against zero, so values like 0x01 and 0x80 both become ON.
        if (data[0] == 0x00) mode = BuzzerOperationMode.OFF;
        else mode = BuzzerOperationMode.ON;
    }

    @Override
    byte[] getData() {
        return new byte[]{mode.getValue()};
    }

    @Override
    public void validate(byte[] bytes) throws ErrorParameterException {

    }

    public BuzzerOperationMode getMode() {
        return mode;
    }

    @Override
    byte getDataLength() {
        return 0x01;
    }

    public LegacyBuzzerSetting(ConfigMemory memory, BuzzerOperationMode mode) {
        this(memory);
        this.mode = mode;
    }

}
