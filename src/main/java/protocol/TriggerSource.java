/*
 * Trigger source byte sent before each state byte in SetTriggerCommand payloads; TRIGGER_A is 0x00
 * and TRIGGER_B 0x01.
 */
package protocol;

public enum  TriggerSource
{
    TRIGGER_A((byte) 0x00),
    TRIGGER_B((byte) 0x01),
    ;

    byte value;

    TriggerSource(byte value){
        this.value = value;
    }

    public byte getValue()
    {
        return value;
    }
}
