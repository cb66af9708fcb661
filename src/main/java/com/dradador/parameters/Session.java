package com.dradador.parameters;

/**
 * Gen2 session; SL selects the SL flag instead of a session.
 */
public enum Session {
    S0((byte) 0x00),
    S1((byte) 0x01),
    S2((byte) 0x02),
    S3((byte) 0x03),
    SL((byte) 0x04);

    private byte value;

    Session(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
