/*
 * Pin direction byte: IN is 0x01 and OUT is 0x00, matching the bit values GetGpioCommand reads
 * from its direction mask.
 */
package protocol;

public enum  GpioDirection
{
    IN((byte) 0x01),
    OUT((byte) 0x00),
    ;

    byte value;

    GpioDirection(byte value){
        this.value = value;
    }

    public byte getValue()
    {
        return value;
    }
}
