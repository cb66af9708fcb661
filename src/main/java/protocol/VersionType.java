package protocol;

/**
 * Selects which version the device returns.
 */
public enum  VersionType{
    FIRMWARE((byte) 0x00),
    HARDWARE((byte) 0x01),
    ;

    byte value;

    VersionType(byte value){
        this.value = value;
    }

    /**
     * Returns FIRMWARE for 0x00 and HARDWARE for 0x01. Any other byte throws.
     */
    public static VersionType getVersionType(byte data) throws UnknownValueException {
        switch (data){
            case 0x00:
                return FIRMWARE;
            case 0x01:
                return HARDWARE;
        }
        throw new UnknownValueException("FirmwareVersion: " + data);
    }

    public byte getValue()
    {
        return value;
    }
}
