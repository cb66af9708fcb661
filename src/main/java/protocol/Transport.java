/*
 * Transport byte placed first in EXTRA_COMMAND payloads; 0x02 has no constant.
 */
package protocol;

public enum Transport
{
    WIFI((byte) 0x00),
    BLE((byte) 0x01),
    GWCOMM((byte) 0x03),
    ;

    private byte value;

    Transport(byte value){
        this.value = value;
    }

    public byte getValue()
    {
        return value;
    }
}
