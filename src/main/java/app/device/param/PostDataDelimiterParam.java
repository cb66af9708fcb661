/*
 * Holds the post-data delimiters kept in the 0x70 bits of the tag data format byte, which
 * TagMemoryParam shares through its 0x8F bits. parseData collects each delimiter whose bits are
 * all set, and getData rebuilds the byte from memory's current copy.
 */
package app.device.param;

import com.dradador.parameters.PostDataDelimiter;
import com.util.exceptions.ErrorParameterException;

import java.util.HashSet;
import java.util.Set;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class PostDataDelimiterParam extends Setting {

    private Set<PostDataDelimiter> delimiters;

    public PostDataDelimiterParam(ConfigMemory memory) {
        super(memory, ConfigAddress.OUTPUT_TAG_DATA_FORMAT);
    }

    @Override
    void parseData(byte[] data) {
        // Other bits are masked off, so only delimiter values inside 0x70 can match; a delimiter
        // whose value were zero would match any byte.
        byte val = (byte) (data[0] & 0x70);
        Set<PostDataDelimiter> set = new HashSet<>();
        for (PostDataDelimiter postDataDelimiter : PostDataDelimiter.values()) {
            if (((byte) (postDataDelimiter.getValue() & val)) == postDataDelimiter.getValue()) {
                set.add(postDataDelimiter);
            }
        }
        this.delimiters = set;
    }

    @Override
    byte[] getData() {
        // Keeps the 0x8F bits owned by TagMemoryParam from the stored byte and replaces only the
        // delimiter bits.
        byte val = (byte) (memory.read(ConfigAddress.OUTPUT_TAG_DATA_FORMAT) & 0x8F);

        for (PostDataDelimiter delimiter : delimiters) {
            val |= delimiter.getValue();
        }
        return new byte[]{val};
    }

    public Set<PostDataDelimiter> getDelimiters() {
        return delimiters;
    }

    public PostDataDelimiterParam(ConfigMemory memory, Set<PostDataDelimiter> delimiters) {
        this(memory);
        this.delimiters = delimiters;
    }

    @Override
    byte getDataLength() {
        return 1;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }
}
