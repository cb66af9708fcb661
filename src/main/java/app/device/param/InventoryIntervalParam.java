/*
 * Holds a one-byte inventory interval, where a stored 0xFF reads as 0 and any other byte as its
 * unsigned value; the validating constructor limits it to 0 through 254.
 */
package app.device.param;

import com.util.exceptions.ErrorParameterException;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class InventoryIntervalParam extends Setting {

    private int interval;

    public InventoryIntervalParam(ConfigMemory memory) {
        super(memory, ConfigAddress.INVENTORY_INTERVAL);
    }

    @Override
    void parseData(byte[] data) {
        // The masked branch reads bytes unsigned, so 0xC8 gives 200 rather than -56.
        if (data[0] == (byte) 0xFF)
            this.interval = 0;
        else
            this.interval = data[0] & 0xFF;
    }

    @Override
    byte[] getData() {
        return new byte[]{(byte) this.interval};
    }

    public Integer getInterval() {
        return interval;
    }

    public InventoryIntervalParam(ConfigMemory memory, int interval) throws ErrorParameterException {
        this(memory);
        // 254 is the upper bound, so a written value never becomes the 0xFF byte that parseData
        // reads back as 0.
        if (interval > 254 || interval < 0)
            throw new ErrorParameterException("" + interval);
        else
            this.interval = interval;
    }

    @Override
    byte getDataLength() {
        return 1;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }
}
