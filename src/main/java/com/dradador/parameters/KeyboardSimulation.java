package com.dradador.parameters;

/**
 * Keyboard the reader simulates, in the low 3 bits of the output interface byte.
 */
public enum KeyboardSimulation {
    DISABLE((byte) 0x00),
    HID_KEYBOARD((byte) 0x03),
    BLE_KEYBOARD((byte) 0x05);

    private byte value;

    KeyboardSimulation(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
