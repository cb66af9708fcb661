package com.dradador.parameters;

/**
 * Where tag data goes. TCP_SERVER is the low-bit pattern 0x04; the others are flags in the upper 5 bits.
 */
public enum OutputInterface {
    DEFAULT((byte) 0x00),
    TCP_SERVER((byte) 0x04),
    HID_N_VCOM((byte) 0x08),
    BLE((byte) 0x10),
    TCP_CLIENT((byte) 0x20);

    private byte value;

    OutputInterface(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
