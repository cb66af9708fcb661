/*
 * Output data types for EAN/UPC input, looked up from the bytes 0x00 and 0x01, with both rendering
 * bytes as text.
 */
package protocol;

public enum  EanUpcDataType implements OutputDataType {
    WITHOUT_EAS((byte) 0x00),
    WITH_EAS((byte) 0x01),
    ;

    private byte value;
    EanUpcDataType(byte value){
        this.value = value;
    }

    public static EanUpcDataType getEanUpcDataType(byte value) throws UnknownValueException {
        switch (value){
            case 0x00:
                return WITHOUT_EAS;
            case 0x01:
                return WITH_EAS;
        }
        // Any other byte throws; the message shows the byte as a signed decimal, so 0xFF appears
        // as -1.
        throw new UnknownValueException("EanUpcOutputDataType: " + value);
    }


    @Override
    public String getString(byte[] array)
    {
        // Decodes with the platform default charset.
        return new String(array);
    }
}
