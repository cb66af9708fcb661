/*
 * Holds the set of encoding types flagged in the EPC format byte, with ADI kept only when the
 * caller allows it. parseData collects each type whose bits are all set and drops ADI when not
 * allowed; getData ORs the chosen values into a fresh byte.
 */
package app.device.param;

import com.dradador.parameters.TagDataEncodeType;
import com.util.exceptions.ErrorParameterException;

import java.util.HashSet;
import java.util.Set;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class TagDataEncodeParam extends Setting {

    private boolean allowAdi;
    private Set<TagDataEncodeType> encodeTypes;

    public TagDataEncodeParam(ConfigMemory memory, boolean allowAdi) {
        super(memory, ConfigAddress.READ_EPC_FORMAT);
        this.allowAdi = allowAdi;
    }

    @Override
    void parseData(byte[] data) {
        Set<TagDataEncodeType> set = new HashSet<>();
        for (TagDataEncodeType tagDataEncodeType : TagDataEncodeType.values()) {
            if ((data[0] & tagDataEncodeType.getValue()) == tagDataEncodeType.getValue()) {
                set.add(tagDataEncodeType);
            }
        }
        // Parsing quietly removes ADI, whereas the validating constructor throws for it.
        if (!allowAdi)
            set.remove(TagDataEncodeType.ADI);
        this.encodeTypes = set;
    }

    @Override
    byte[] getData() {
        // Starts from zero rather than from memory's stored byte, so bits belonging to no selected
        // type are cleared on write.
        byte val = 0;
        for (TagDataEncodeType encodeType : encodeTypes) {
            val |= encodeType.getValue();
        }
        return new byte[]{val};
    }

    public Set<TagDataEncodeType> getEncodeTypes() {
        return encodeTypes;
    }

    public TagDataEncodeParam(ConfigMemory memory, Set<TagDataEncodeType> encodeTypes, boolean allowAdi) throws ErrorParameterException {
        this(memory, allowAdi);
        if (!allowAdi && encodeTypes.contains(TagDataEncodeType.ADI))
            throw new ErrorParameterException(TagDataEncodeType.ADI.name());
        this.encodeTypes = encodeTypes;
    }

    @Override
    byte getDataLength() {
        return 1;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }
}
