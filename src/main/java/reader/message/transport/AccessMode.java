/*
 * Encodes whether a transport message sets a value (0x01) or gets one (0x00).
 */
package reader.message.transport;

public enum AccessMode {

    SET((byte) 0x01),
    GET((byte) 0x00);
    private byte mValue;

    AccessMode(byte value) {
        this.mValue = value;
    }

    public byte getValue() {
        return mValue;
    }

}
