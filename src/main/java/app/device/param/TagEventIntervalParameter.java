/*
 * Holds the one-byte tag event interval at the TAG_EVENT_INTERVAL address as an unsigned value
 * from 0 to 254.
 */
package app.device.param;

import com.util.exceptions.ErrorParameterException;
import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class TagEventIntervalParameter extends Setting {
    private int interval;

    public TagEventIntervalParameter(ConfigMemory memory) {
        super(memory,  ConfigAddress.TAG_EVENT_INTERVAL);
    }

    @Override
    void parseData(byte[] data) {
        // A raw 0xFF reads as 0; other bytes are masked with 0xFF, so 0xC8 gives 200 rather than
        // the signed -56.
        if (data[0] == (byte)0xFF) {
            this.interval = 0;
        }
        else {
            this.interval = data[0] & 0xFF;
        }
    }

    @Override
    byte[] getData() {
        // The cast keeps the low eight bits, so 200 is written back as 0xC8.
        return new byte[]{ (byte) this.interval };
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }

    public Integer getInterval() {
        return interval;
    }

    public TagEventIntervalParameter(ConfigMemory memory, int interval) throws ErrorParameterException {
        this(memory);
        //0xFE, 即254之後是特殊用法.
        if (interval > 254 || interval < 0) {
            throw new ErrorParameterException("" + interval);
        }
        this.interval = interval;
    }

    @Override
    byte getDataLength() {
        return 1;
    }
}
