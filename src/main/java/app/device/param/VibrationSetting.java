/*
 * Holds the vibration parameter as ON or OFF. A nonzero first byte decodes to ON and zero decodes
 * to OFF, and encoding writes the chosen state's enum value.
 */
package app.device.param;

import com.dradador.parameters.State;
import protocol.ConfigAddress;
import protocol.ConfigMemory;
import com.util.exceptions.ErrorParameterException;

public class VibrationSetting extends Setting {

    private State state;

    public VibrationSetting(ConfigMemory memory) {
        super(memory, ConfigAddress.VIBRATION);
    }

    @Override
    void parseData(byte[] data) {
        // Any nonzero byte, such as 0x01 or 0xFF, counts as ON.
        if (data[0] != 0x00) state = State.ON;
        else state = State.OFF;
    }

    @Override
    byte[] getData() {
        return new byte[]{state.getValue()};
    }

    public State getState() {
        return state;
    }

    @Override
    byte getDataLength() {
        return 0x01;
    }

    @Override
    public void validate(byte[] bytes) throws ErrorParameterException {
    }

    public VibrationSetting(ConfigMemory memory, State state) {
        this(memory);
        this.state = state;
    }

}
