/*
 * Event identifiers of one byte each; the last three are written as character literals, so
 * INVENTORY_STATUS holds the byte value of 'Q'.
 */
package protocol;

public enum EventType
{
    NEW_TAG((byte) 0x49),
    REMOVE_TAG((byte) 0x52),
    COUNT_INFO((byte) 0x43),
    DEVICE((byte) 0x44),
    INVENTORY_STATUS((byte) 'Q'),
    SENSOR((byte) 'S'),
    NEW_TAG_EX((byte) 'b')
    ;

    byte value;

    EventType(byte b){
        value = b;
    }

    public byte getValue() {
        return value;
    }
}
