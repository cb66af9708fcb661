/*
 * Maps the one-byte RF sensitivity setting to one of fourteen levels, and getData writes the
 * level's own value back. parseData lists explicit codes for thirteen levels; LEVEL_6 has no case
 * of its own and is the result for every unlisted byte, so parseData always assigns the field.
 */
package app.device.param;

import com.dradador.parameters.RfSensitivityLevel;
import com.util.exceptions.ErrorParameterException;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class RfSensitivityParam extends Setting {

    private RfSensitivityLevel sensitivity;

    /**
     * Delegates to the one-argument constructor for the address, then stores the level unchecked,
     * so any enum value is accepted.
     */
    public RfSensitivityParam(ConfigMemory memory, RfSensitivityLevel level) {
        this(memory);
        this.sensitivity = level;
    }

    @Override
    void parseData(byte[] data) {
        // Case labels are cast to byte because data[0] is signed; without the cast a literal such
        // as 0xA6 is 166, which does not fit a byte, and the label would not compile.
        switch (data[0]) {
            case (byte) 0xA6:
                this.sensitivity = RfSensitivityLevel.LEVEL_14_HIGHEST;
                break;
            case (byte) 0xA9:
                this.sensitivity = RfSensitivityLevel.LEVEL_13;
                break;
            case (byte) 0xAC:
                this.sensitivity = RfSensitivityLevel.LEVEL_12;
                break;
            case (byte) 0xAF:
                this.sensitivity = RfSensitivityLevel.LEVEL_11;
                break;
            case (byte) 0xB0:
                this.sensitivity = RfSensitivityLevel.LEVEL_10;
                break;
            case (byte) 0xB3:
                this.sensitivity = RfSensitivityLevel.LEVEL_9;
                break;
            case (byte) 0xB6:
                this.sensitivity = RfSensitivityLevel.LEVEL_8;
                break;
            case (byte) 0xB9:
                this.sensitivity = RfSensitivityLevel.LEVEL_7;
                break;
            case (byte) 0xBF:
                this.sensitivity = RfSensitivityLevel.LEVEL_5;
                break;
            case (byte) 0xC1:
                this.sensitivity = RfSensitivityLevel.LEVEL_4;
                break;
            case (byte) 0xC4:
                this.sensitivity = RfSensitivityLevel.LEVEL_3;
                break;
            case (byte) 0xC7:
                this.sensitivity = RfSensitivityLevel.LEVEL_2;
                break;
            case (byte) 0xCA:
                this.sensitivity = RfSensitivityLevel.LEVEL_1_LOWEST;
                break;
            // Any other byte, for example 0xBC, falls here as LEVEL_6.
            default:
                this.sensitivity = RfSensitivityLevel.LEVEL_6;
        }
    }

    @Override
    byte[] getData() {
        return new byte[]{sensitivity.getValue()};
    }

    public RfSensitivityLevel getSensitivity() {
        return sensitivity;
    }

    public RfSensitivityParam(ConfigMemory memory) {
        super(memory, ConfigAddress.RF_SENSITIVITY);
    }

    @Override
    byte getDataLength() {
        return 1;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }
}
