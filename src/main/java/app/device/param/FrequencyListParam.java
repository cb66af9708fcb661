/*
 * Holds a list of frequencies kept as consecutive three-byte big-endian integers in thousandths,
 * with the entry count read from a separate configuration address. parseData decodes that many
 * entries into an insertion-ordered set, getData re-encodes the set in the same layout, and the
 * validating constructor bounds each value.
 */
package app.device.param;

import com.util.exceptions.ErrorParameterException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class FrequencyListParam extends Setting {

    private Set<Double> frequencies;

    public FrequencyListParam(ConfigMemory memory) {
        super(memory, ConfigAddress.FREQUENCY_LIST);
    }

    @Override
    void parseData(byte[] data) {
        // The count comes from its own address, not from data; a count of 0 or one above 70 yields
        // an empty set.
        int count = memory.read(ConfigAddress.NUMBER_OF_FREQUENCY) & 0xFF;
        if (count <= 0 || count > 70) {
            this.frequencies = Collections.emptySet();
        } else {
            Set<Double> set = new LinkedHashSet<>();
            byte[] d = new byte[3];
            // Each pass of the inner loop advances i by three, so the outer loop runs exactly
            // count times.
            for (int i = 0; i < count * 3 - 1; ) {
                for (int j = 0; j < 3; j++) {
                    d[j] = data[i];
                    i++;
                }
                // Reversing the three bytes into a little-endian int reads them as big-endian:
                // bytes 0D F7 32 give 915250, which divides to 915.25.
                int intValue = ByteBuffer.wrap(new byte[]{
                        d[2],
                        d[1],
                        d[0],
                        0
                }).order(ByteOrder.LITTLE_ENDIAN).getInt();
                double doubleValue = intValue / 1000.0;
                set.add(doubleValue);
            }
            this.frequencies = set;
        }
    }

    @Override
    byte[] getData() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(frequencies.size() * 3);
        for (Double f : frequencies) {
            // Multiplies back to thousandths, truncating any finer fraction, and the loop below
            // drops the top byte of the four-byte big-endian int.
            byte[] b = ByteBuffer.allocate(4).putInt((int) (f * 1000)).array();
            for (int i = 1; i < b.length; i++) {
                byteBuffer.put(b[i]);
            }
        }
        return byteBuffer.array();
    }

    public Set<Double> getFrequencies() {
        return frequencies;
    }

    public FrequencyListParam(ConfigMemory memory, Set<Double> frequencies) throws ErrorParameterException {
        this(memory);
        for (Double d : frequencies) {
            // Every value must lie between 840 and 960 inclusive, or the whole set is rejected.
            if (d > 960 || d < 840)
                throw new ErrorParameterException("" + d);
        }
        this.frequencies = frequencies;
    }

    @Override
    byte getDataLength() {
        return (byte) 210;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }
}
