/*
 * Holds the suffix setting at the SUFFIX address: up to 16 bytes, where a 0xFF byte ends a shorter
 * value. parseData keeps only the bytes before the first 0xFF. The byte-array constructor appends
 * that 0xFF terminator when the caller's suffix is shorter than 16 bytes.
 */
package app.device.param;

import com.util.exceptions.ErrorParameterException;
import com.util.tools.GLog;
import protocol.ConfigAddress;
import protocol.ConfigMemory;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SuffixParameter extends Setting {
    private byte[] suffix;
    private static final String TAG = "y";

    public SuffixParameter(ConfigMemory memory) {
        super(memory, ConfigAddress.SUFFIX);
    }

    @Override
    void parseData(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(16);
        int counter = 0;
        // Copying stops at the first 0xFF; for input 41 42 FF 00 the counter stops at 2 and the
        // suffix becomes 41 42.
        for (byte datum : data) {
            if (datum != (byte)0xFF) {
                counter += 1;
                byteBuffer.put(datum);
            }
            else {
                break;
            }
        }

        this.suffix = Arrays.copyOf(byteBuffer.array(), counter);
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }

    @Override
    byte[] getData() {
        return this.suffix;
    }

    public byte[] getSuffix() {
        return suffix;
    }

    public SuffixParameter(ConfigMemory memory, byte[] suffix) throws ErrorParameterException
    {
        this(memory);

        GLog.v(TAG, "suffix", suffix);
        if (suffix.length > 16){
            throw new ErrorParameterException("data length:" + suffix.length);
        }
        // 不足16BYTE的情況
        else
        if (suffix.length < 16) {
            // A 3-byte suffix is stored as 4 bytes ending in 0xFF. A full 16-byte suffix is stored
            // as given with no terminator, since 0xFF only marks an early end.
            ByteBuffer byteBuffer = ByteBuffer.allocate(suffix.length + 1);
            byteBuffer.put(suffix);
            byteBuffer.put((byte)0xFF);
            this.suffix = byteBuffer.array();
        }
        else{
            this.suffix = suffix;
        }
    }

    @Override
    byte getDataLength() {
        return 16;
    }
}
