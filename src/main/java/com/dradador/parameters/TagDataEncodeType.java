package com.dradador.parameters;

/**
 * Tag data encodings the reader decodes, as flags in one byte.
 */
public enum TagDataEncodeType {
    UDC((byte) 0x01),
    EAN_UPC((byte) 0x02),
    INFO((byte) 0x04),
    ADI((byte) 0x08);

    private byte value;

    TagDataEncodeType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
