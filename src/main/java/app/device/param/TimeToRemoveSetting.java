/*
 * Holds the time-to-remove parameter as an unsigned byte count. Decoding turns 0xFF into 5 and any
 * other byte into 0 to 254, and encoding writes the int back as one byte.
 */
package app.device.param;

import protocol.ConfigAddress;
import protocol.ConfigMemory;
import com.util.exceptions.ErrorParameterException;

public class TimeToRemoveSetting extends Setting {

    private int duration;

    public TimeToRemoveSetting(ConfigMemory memory) {
        super(memory, ConfigAddress.TIME_TO_REMOVE);
    }

    @Override
    void parseData(byte[] data) {
        // Masking with 0xFF reads the byte as unsigned, so 0xC8 gives 200 rather than -56.
        if (data[0] == (byte) 0xFF) this.duration = 5;
        else this.duration = data[0] & 0xFF;
    }

    @Override
    byte[] getData() {
        return new byte[]{(byte) duration};
    }

    @Override
    byte getDataLength() {
        return 0x01;
    }

    public Integer getDuration() {
        return duration;
    }

    @Override
    public void validate(byte[] bytes) throws ErrorParameterException {
    }

    public TimeToRemoveSetting(ConfigMemory memory, int duration) throws ErrorParameterException {
        this(memory);
        // The cap is 0xFE, so a value built here never encodes as 0xFF.
        if (duration > 0xFE || duration < 0x00) throw new ErrorParameterException("" + duration);
        this.duration = duration;
    }

}
