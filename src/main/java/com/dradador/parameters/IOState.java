package com.dradador.parameters;

/**
 * Level of an IO pin.
 */
public enum IOState {
    LOW((byte) 0x00),
    HIGH((byte) 0x01);

    private byte value;

    IOState(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Only bit 0 is read: 1 is HIGH, 0 is LOW.
     */
    public static IOState getIOState(byte value) {
        return (value & 0x01) == 0x01 ? HIGH : LOW;
    }
}
