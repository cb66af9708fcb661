/*
 * Defines fourteen pins, IO_0 to IO_13, each holding its index 0 to 13 as a byte. GetGpioCommand
 * uses that byte as a bit position and GpioSetCommand sends it as is. getGpioPin turns a byte back
 * into its pin.
 */
package protocol;

import com.util.exceptions.ErrorParameterException;

public enum  GpioPin {
    IO_0((byte) 0x00),
    IO_1((byte) 0x01),
    IO_2((byte) 0x02),
    IO_3((byte) 0x03),
    IO_4((byte) 0x04),
    IO_5((byte) 0x05),
    IO_6((byte) 0x06),
    IO_7((byte) 0x07),
    IO_8((byte) 0x08),
    IO_9((byte) 0x09),
    IO_10((byte) 0x0A),
    IO_11((byte) 0x0B),
    IO_12((byte) 0x0C),
    IO_13((byte) 0x0D),
    ;

    byte value;

    GpioPin(byte value){
        this.value = value;
    }

    /**
     * Each case returns the constant whose value equals the byte, so getGpioPin(p.getValue())
     * returns p for every pin.
     */
    public static GpioPin getGpioPin(byte value) throws ErrorParameterException {
        switch (value){
            case 0:
                return IO_0;
            case 1:
                return IO_1;
            case 2:
                return IO_2;
            case 3:
                return IO_3;
            case 4:
                return IO_4;
            case 5:
                return IO_5;
            case 6:
                return IO_6;
            case 7:
                return IO_7;
            case 8:
                return IO_8;
            case 9:
                return IO_9;
            case 10:
                return IO_10;
            case 11:
                return IO_11;
            case 12:
                return IO_12;
            case 13:
                return IO_13;
            // Any byte outside 0 to 13 throws ErrorParameterException with the value as a signed
            // decimal; this includes bytes 0x80 and above, which are negative.
            default:
                throw new ErrorParameterException(value + "");
        }
    }


    public byte getValue()
    {
        return value;
    }
}
