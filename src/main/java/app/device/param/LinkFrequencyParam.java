/*
 * Maps the one-byte link frequency setting to a LinkFrequency value, and getData writes the enum's
 * own value back. Reading is lenient: six byte codes have explicit cases and any other byte is
 * taken as LF_256KHz.
 */
package app.device.param;

import com.dradador.parameters.LinkFrequency;
import com.util.exceptions.ErrorParameterException;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class LinkFrequencyParam extends Setting {

    private LinkFrequency linkFrequency;

    public LinkFrequencyParam(ConfigMemory memory) {
        super(memory, ConfigAddress.LINK_FREQUENCY);
    }

    @Override
    void parseData(byte[] data) {
        // The whole byte is compared with no mask, so a code with extra bits set falls to the
        // default.
        switch (data[0]) {
            case 0x00:
                linkFrequency = LinkFrequency.LF_40KHz;
                break;
            case 0x03:
                linkFrequency = LinkFrequency.LF_80KHz;
                break;
            case 0x06:
                linkFrequency = LinkFrequency.LF_160KHz;
                break;
            case 0x08:
                linkFrequency = LinkFrequency.LF_213_POINT_3KHz;
                break;
            case 0x0C:
                linkFrequency = LinkFrequency.LF_320KHz;
                break;
            case 0x0F:
                linkFrequency = LinkFrequency.LF_640KHz;
                break;
            default:
                // Any unlisted code, for example 0x05, becomes LF_256KHz, so parseData never
                // leaves the field null.
                linkFrequency = LinkFrequency.LF_256KHz;
                break;
        }
    }

    @Override
    byte[] getData() {
        return new byte[]{linkFrequency.getValue()};
    }

    public LinkFrequency getLinkFrequency() {
        return linkFrequency;
    }

    public LinkFrequencyParam(ConfigMemory memory, LinkFrequency linkFrequency) {
        this(memory);
        this.linkFrequency = linkFrequency;
    }

    @Override
    byte getDataLength() {
        return 1;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }
}
