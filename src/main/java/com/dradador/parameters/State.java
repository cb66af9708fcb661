/*
 * Sends any switch setting as one byte: 0x00 for OFF, 0x01 for ON.
 */
package com.dradador.parameters;

/**
 * An on/off switch.
 */
public enum State {
    OFF((byte) 0x00),
    ON((byte) 0x01);

    private byte value;

    State(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
