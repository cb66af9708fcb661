/*
 * Holds an RF power level from 1 to 27, normalising the raw signed byte in parseData and rejecting
 * values outside that range in the validating constructor.
 */
package app.device.param;

import android.util.Log;

import com.util.exceptions.ErrorParameterException;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class RfPowerParam extends Setting {
    private static final String TAG = "t";

    private byte power;

    public RfPowerParam(ConfigMemory memory) {
        super(memory, ConfigAddress.RF_POWER);
    }

    @Override
    public void parseData(byte[] data) {
        int p = data[0];
        // Raw bytes from -19 to 0 are shifted up by 27, so 0xF6 (-10) becomes 17 and 0x00 becomes
        // 27; bytes below -19 or above 27 default to 11, and 1 to 27 pass through unchanged.
        if (-19 <= p && p < 1) {
            p += 27;
        } else if (-19 > p || p > 27)
            p = 11;
        power = (byte) p;
    }

    @Override
    byte[] getData() {
        return new byte[]{power};
    }

    public final Byte getPower() {
        return power;
    }

    public RfPowerParam(ConfigMemory memory, byte power) throws ErrorParameterException {
        super(memory, ConfigAddress.RF_POWER);
        Log.d(TAG, "RfPower: " + power);
        if (power < 1 || power > 27)
            throw new ErrorParameterException("" + power);
        this.power = power;
    }

    @Override
    byte getDataLength() {
        return 1;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }
}
