/*
 * Holds the one-byte active-mode parameter, limited to a caller-given set of allowed modes. Raw
 * bytes read back are decoded and then forced into that set, and the mode is encoded again as its
 * enum value.
 */
package app.device.param;

import com.dradador.parameters.ActiveMode;
import protocol.ConfigAddress;
import protocol.ConfigMemory;
import com.util.exceptions.ErrorParameterException;

import java.util.Set;

public class ActiveModeFilterSetting extends Setting {

    /**
     * Modes this device accepts; any decoded mode outside this set is replaced by READ.
     */
    private Set<ActiveMode> allowedModes;
    private ActiveMode mode;

    public ActiveModeFilterSetting(ConfigMemory memory, Set<ActiveMode> allowedModes) {
        super(memory, ConfigAddress.ACTIVE_MODE);
        this.allowedModes = allowedModes;
    }

    @Override
    void parseData(byte[] data) {
        // Picks a constant whose value equals the first byte; with no match, mode keeps its
        // previous value going into the check below.
        for (ActiveMode mode : ActiveMode.values()) {
            if (mode.getValue() == data[0]) this.mode = mode;
        }
        if (!this.allowedModes.contains(this.mode)) {
            this.mode = ActiveMode.READ;
        }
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

    @Override
    byte getDataLength() {
        return 0x01;
    }


}
