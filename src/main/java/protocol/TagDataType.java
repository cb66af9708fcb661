/*
 * Output data types for TAG_DATA input, looked up from single bytes; every constant except ASCII
 * renders bytes as a hex string through GTool.
 */
package protocol;

import com.util.tools.GTool;

public enum TagDataType implements OutputDataType
{
    /**
     * The values are not contiguous: 0x05 to 0x07, 0x09 to 0x0F and 0x11 have no constant and make
     * getTagDataType throw UnknownValueException.
     */
    PC((byte) 0x01),
    EPC((byte) 0x02),
    PC_EPC((byte) 0x03),
    TID((byte) 0x04),
    USER((byte) 0x08),
    /**
     * Only ASCII overrides getString, decoding the bytes as text.
     */
    ASCII((byte) 0x10){
        @Override
        public String getString(byte[] array) {
            return new String(array);
        }
    },
    DEACTIVATE((byte) 0x12),
    REACTIVE((byte) 0x13),
    ;

    private byte value;

    TagDataType(byte value){
        this.value = value;
    }

    public static TagDataType getTagDataType(byte value) throws UnknownValueException {
        switch (value){
            case 0x01:
                return PC;
            case 0x02:
                return EPC;
            case 0x03:
                return PC_EPC;
            case 0x04:
                return TID;
            case 0x08:
                return USER;
            case 0x10:
                return ASCII;
            case 0x12:
                return DEACTIVATE;
            case 0x13:
                return REACTIVE;
        }
        throw new UnknownValueException("TagOutputDataType: " + value);
    }

    @Override
    public String getString(byte[] array)
    {
        return GTool.bytesToHexString(array);
    }
}
