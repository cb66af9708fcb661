/*
 * Identifies the input decode type from a byte and picks which output data type enum reads a
 * second byte. getInputDecodedType chooses the type; getOutputDataType then hands the value to
 * TagDataType, UdcDataType, EanUpcDataType, InfoDataType or AdiDataType.
 */
package protocol;

public enum InputDecodeType
{
    TAG_DATA((byte) 0x00),
    UDC((byte) 0xBA),
    EAN_UPC((byte) 0x30),
    INFO((byte) 0xBF),
    ADI((byte) 0x3B),
    ;

    private byte value;

    InputDecodeType(byte value){
        this.value = value;
    }


    public static InputDecodeType getInputDecodedType(byte value) throws Exception {
        switch (value){
            // The labels are cast because the switch is on a byte; 0xBA and 0xBF are negative as
            // bytes and would not compile as plain int labels.
            case (byte)0x00:
                return TAG_DATA;
            case (byte) 0xBA:
                return UDC;
            case (byte)0x30:
                return EAN_UPC;
            case (byte)0xBF:
                return INFO;
            case (byte)0x3B:
                return ADI;
        }
        throw new UnknownValueException("InputDecodeType: " + value);
    }

    /**
     * The same value byte means different things for each decode type: 0x01 is PC for TAG_DATA,
     * ASCII for UDC and WITH_EAS for EAN_UPC. An unknown value makes the chosen lookup throw
     * UnknownValueException.
     */
    public static OutputDataType getOutputDataType(InputDecodeType inputDecodedType, byte value) throws UnknownValueException {
        switch (inputDecodedType){
            case TAG_DATA:
                return TagDataType.getTagDataType(value);
            case  UDC:
                return UdcDataType.getUdcDataType(value);
            case  EAN_UPC:
                return EanUpcDataType.getEanUpcDataType(value);
            case  INFO:
                return InfoDataType.getInfoDataType(value);
            case  ADI:
                return AdiDataType.getADIDataType(value);
        }
        // Reached only if inputDecodedType matches none of the five cases; a null inputDecodedType
        // makes the switch throw NullPointerException first.
        throw new UnknownValueException("InputDecodeType: " + inputDecodedType.name() + " value: " + value);
    }

}
