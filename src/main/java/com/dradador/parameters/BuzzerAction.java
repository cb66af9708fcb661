/*
 * Maps an immediate buzzer command, off or on, to the byte the reader expects.
 */
package com.dradador.parameters;

/**
 * What the buzzer does now.
 */
public enum BuzzerAction {
    OFF((byte) 0x00),
    ON((byte) 0x01);

    private byte value;

    BuzzerAction(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
