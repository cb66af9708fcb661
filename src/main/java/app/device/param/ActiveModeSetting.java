/*
 * Holds the one-byte active-mode parameter, decoding raw memory to READ or COMMAND and encoding it
 * back as the enum's own value.
 */
package app.device.param;

import com.dradador.parameters.ActiveMode;
import protocol.ConfigAddress;
import protocol.ConfigMemory;
import com.util.exceptions.ErrorParameterException;

public class ActiveModeSetting extends Setting {

    private ActiveMode mode;

    public ActiveModeSetting(ConfigMemory memory) {
        super(memory, ConfigAddress.ACTIVE_MODE);
    }

    @Override
    void parseData(byte[] data) {
        // Both 0x00 and 0xFF decode to READ; every other byte, such as 0x01 or 0x7F, decodes to
        // COMMAND.
        if (data[0] == 0x00 || data[0] == (byte) 0xFF) mode = ActiveMode.READ;
        else mode = ActiveMode.COMMAND;
    }

    @Override
    public void validate(byte[] bytes) throws ErrorParameterException {

    }

    @Override
    byte[] getData() {
        return new byte[]{mode.getValue()};
    }

    public ActiveMode getMode() {
        return mode;
    }

    public ActiveModeSetting(ConfigMemory memory, ActiveMode mode) throws ErrorParameterException {
        this(memory);
        // Only COMMAND and READ pass here; any other mode is rejected with its name as the
        // message.
        if (mode != ActiveMode.COMMAND && mode != ActiveMode.READ)
            throw new ErrorParameterException("" + mode.name());
        this.mode = mode;
    }

    @Override
    byte getDataLength() {
        return 1;
    }
}
