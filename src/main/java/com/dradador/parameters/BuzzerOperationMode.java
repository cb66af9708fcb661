package com.dradador.parameters;

/**
 * Buzzer on a read: OFF, ONCE, or REPEAT (bit 7 set).
 */
public enum BuzzerOperationMode {
    OFF((byte) 0x00),
    ONCE((byte) 0x01),
    REPEAT((byte) 0x80);

    private byte value;

    BuzzerOperationMode(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
