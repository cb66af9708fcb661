/*
 * Maps the tag-to-reader encodings, FM0 and Miller with 2, 4 or 8 subcarrier cycles, to setting
 * bytes 0 to 3.
 */
package com.dradador.parameters;

/**
 * Tag to reader encoding.
 */
public enum RxDecodeType {
    FM0((byte) 0x00),
    MILLER_2((byte) 0x01),
    MILLER_4((byte) 0x02),
    MILLER_8((byte) 0x03);

    private byte value;

    RxDecodeType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
