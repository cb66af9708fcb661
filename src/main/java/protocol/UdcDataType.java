/*
 * Output data types for UDC input, looked up from 0x00 or 0x01. Both constants render bytes as
 * text with the platform default charset, and any other byte throws UnknownValueException.
 */
package protocol;

public enum  UdcDataType implements OutputDataType {
    BCD((byte) 0x00),
    ASCII((byte) 0x01),
    ;

    private byte value;
    UdcDataType(byte value){
        this.value = value;
    }

    public static UdcDataType getUdcDataType(byte value) throws UnknownValueException {
        switch (value){
            case 0x00:
                return BCD;
            case 0x01:
                return ASCII;
        }
        throw new UnknownValueException("UdcOutputDataType: " + value);
    }


    @Override
    public String getString(byte[] array)
    {
        return new String(array);
    }
}
