package com.dradador.parameters.old;

/**
 * Buzzer on a read, as older readers store it: off or on.
 */
public enum BuzzerOperationMode {
    OFF((byte) 0x00),
    ON((byte) 0x01);

    private byte value;

    BuzzerOperationMode(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
