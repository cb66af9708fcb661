/*
 * Output data types for INFO input, looked up from the bytes 0x00 to 0x04. CARD_TYPE, ISSUE_DATA
 * and USER_NAME render bytes as a hex string through GTool, while BCD_USER_ID and ASCII_USER_ID
 * override getString to decode the bytes as text.
 */
package protocol;

import com.util.tools.GTool;

public enum InfoDataType implements OutputDataType {
    CARD_TYPE((byte) 0x00),
    ISSUE_DATA((byte) 0x01),
    /**
     * This constant-specific body replaces the enum-wide hex rendering for this constant only.
     */
    BCD_USER_ID((byte) 0x02){
        @Override
        public String getString(byte[] array) {
            return new String(array);
        }
    },
    ASCII_USER_ID((byte) 0x03){
        @Override
        public String getString(byte[] array) {
            return new String(array);
        }
    },
    USER_NAME((byte) 0x04)
    ;

    private byte value;
    InfoDataType(byte value){
        this.value = value;
    }

    public static InfoDataType getInfoDataType(byte value) throws UnknownValueException {
        switch (value){
            case 0x00:
                return CARD_TYPE;
            case 0x01:
                return ISSUE_DATA;
            case 0x02:
                return BCD_USER_ID;
            case 0x03:
                return ASCII_USER_ID;
            case 0x04:
                return USER_NAME;
        }
        // Bytes outside 0x00 to 0x04 throw UnknownValueException.
        throw new UnknownValueException("InfoOutputDataType: " + value);
    }

    @Override
    public String getString(byte[] array)
    {
        // The enum-wide rendering, used by the constants that do not override it.
        return GTool.bytesToHexString(array);
    }
}
