/*
 * Holds which tag memory areas are output, kept in the 0x8F bits of the tag data format byte that
 * PostDataDelimiterParam shares through its 0x70 bits. EPC_ASCII is exclusive: when its 0x08 bit
 * is set parseData returns it alone, and the validating constructor refuses it alongside others.
 * USER is dropped on parse or refused on construction unless allowUser is set.
 */
package app.device.param;

import com.dradador.parameters.TagMemory;
import com.util.exceptions.ErrorParameterException;

import java.util.HashSet;
import java.util.Set;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class TagMemoryParam extends Setting {

    private boolean allowUser;
    private Set<TagMemory> memories;

    public TagMemoryParam(ConfigMemory memory, boolean allowUser) {
        super(memory, ConfigAddress.OUTPUT_TAG_DATA_FORMAT);
        this.allowUser = allowUser;
    }

    @Override
    void parseData(byte[] data) {
        Set<TagMemory> set = new HashSet<>();
        byte info = (byte) (data[0] & 0x8F);
        // With 0x08 set the other memory bits are ignored and the USER filter is skipped, so 0x8B
        // gives just EPC_ASCII.
        if ((info & 0x08) == 0x08) {
            set.add(TagMemory.EPC_ASCII);
        } else {
            for (TagMemory tagMemory : TagMemory.values()) {
                if (((byte) (tagMemory.getValue() & info)) == tagMemory.getValue()) {
                    set.add(tagMemory);
                }
            }
            if (!allowUser)
                set.remove(TagMemory.USER);
        }
        this.memories = set;
    }

    @Override
    byte[] getData() {
        // Keeps the delimiter bits from memory's current byte and replaces the memory bits with
        // the OR of the chosen values.
        byte val = (byte) (memory.read(ConfigAddress.OUTPUT_TAG_DATA_FORMAT) & 0x70);

        for (TagMemory tagMemory : memories) {
            val |= tagMemory.getValue();
        }
        return new byte[]{val};
    }

    public Set<TagMemory> getMemories() {
        return memories;
    }

    public TagMemoryParam(ConfigMemory memory, Set<TagMemory> memories, boolean allowUser) throws ErrorParameterException {
        this(memory, allowUser);
        if (memories.contains(TagMemory.EPC_ASCII) && memories.size() > 1) {
            throw new ErrorParameterException("EPC_ASCII couldn't set with others");
        }
        if (!allowUser && memories.contains(TagMemory.USER))
            throw new ErrorParameterException(TagMemory.USER.name());
        this.memories = memories;
    }

    @Override
    byte getDataLength() {
        return 1;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }
}
