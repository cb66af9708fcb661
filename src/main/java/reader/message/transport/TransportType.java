/*
 * Lists transport kinds with the byte that identifies each; the only kind is REMOTE_HOST, 0x10.
 */
package reader.message.transport;

/**
 * Transport type
 */
public enum TransportType {

    REMOTE_HOST((byte) 0x10);
    private byte mValue;

    TransportType(byte value) {
        this.mValue = value;
    }

    public byte getValue() {
        return mValue;
    }
}
