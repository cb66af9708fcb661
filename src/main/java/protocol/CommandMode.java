/*
 * Mode byte placed second in EXTRA_COMMAND payloads; DIRECT, the only constant, is 0x00.
 */
package protocol;

public enum CommandMode {
    DIRECT((byte) 0x00);

    private byte value;
    CommandMode(byte value){
        this.value = value;
    }

    public byte getValue(){
        return value;
    }
}
