/*
 * Maps the one-byte receive decoding setting to an RxDecodeType, and getData writes the enum's own
 * value back.
 */
package app.device.param;

import com.dradador.parameters.RxDecodeType;
import com.util.exceptions.ErrorParameterException;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class RxDecodeParam extends Setting {

    private RxDecodeType decodeType;

    public RxDecodeParam(ConfigMemory memory) {
        super(memory, ConfigAddress.RX_DECODE);
    }

    @Override
    void parseData(byte[] data) {
        // Three codes map explicitly (0 to FM0, 1 to MILLER_2, 3 to MILLER_8); every other byte,
        // such as 0x02 or 0x7F, becomes MILLER_4, so the field is always set after parsing.
        switch (data[0]) {
            case 0x00:
                this.decodeType = RxDecodeType.FM0;
                break;
            case 0x01:
                this.decodeType = RxDecodeType.MILLER_2;
                break;
            case 0x03:
                this.decodeType = RxDecodeType.MILLER_8;
                break;
            default:
                this.decodeType = RxDecodeType.MILLER_4;
                break;
        }
    }

    @Override
    byte[] getData() {
        return new byte[]{this.decodeType.getValue()};
    }

    public RxDecodeType getDecodeType() {
        return decodeType;
    }

    /**
     * Stores the given type without any range check.
     */
    public RxDecodeParam(ConfigMemory memory, RxDecodeType decodeType) {
        this(memory);
        this.decodeType = decodeType;
    }

    @Override
    byte getDataLength() {
        return 1;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }
}
