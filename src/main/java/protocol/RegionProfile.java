/*
 * Region profile identifiers stored as one byte, with getProfileId turning a byte back into a
 * profile.
 */
package protocol;

public enum  RegionProfile {

    EUROPE((byte) 0x01),
    JAPAN_952400((byte) 0x02),
    USA((byte) 0x03),
    CHINA920625((byte) 0x04),
    CHINA840125((byte) 0x05),
    KOREA((byte) 0x06),
    TAIWAN((byte) 0x07),
    BRAZIL((byte) 0x08),
    URUGUAY((byte) 0x09),
    ISRAEL((byte) 0x0A),
    JAPAN916800((byte) 0x0B),
    JAPAN920400((byte) 0x0C),
    USER_DEFINE((byte) 0xFE),
    ;

    byte value;

    RegionProfile(byte b){
        value = b;
    }

    /**
     * The lookup never throws: any byte without a case falls through to EUROPE, including 0x01.
     * For example, 0x00 and 0x0D both return EUROPE, while 0xFE returns USER_DEFINE.
     */
    public static RegionProfile getProfileId(byte b){
        switch (b)
        {
            case 0x02:
                return JAPAN_952400;
            case 0x03:
                return USA;
            case 0x04:
                return CHINA920625;
            case 0x05:
                return CHINA840125;
            case 0x06:
                return KOREA;
            case 0x07:
                return TAIWAN;
            case 0x08:
                return BRAZIL;
            case 0x09:
                return URUGUAY;
            case 0x0A:
                return ISRAEL;
            case 0x0B:
                return JAPAN916800;
            case 0x0C:
                return JAPAN920400;
            // The cast is needed because 0xFE is -2 as a byte.
            case (byte) 0xFE:
                return USER_DEFINE;
        }
        return EUROPE;
    }

    public byte getValue() {
        return value;
    }
}
