package com.dradador.parameters;

/**
 * Delimiters sent after tag data, as flags in bits 0x70 of the output tag data format byte.
 */
public enum PostDataDelimiter {
    CR((byte) 0x10),
    LF((byte) 0x20),
    TAB((byte) 0x40);

    private byte value;

    PostDataDelimiter(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
