package com.dradador.parameters;

/**
 * Memory output with a tag, as flags in bits 0x8F of the output tag data format byte. EPC_ASCII stands alone.
 */
public enum TagMemory {
    EPC((byte) 0x01),
    TID((byte) 0x02),
    USER((byte) 0x04),
    EPC_ASCII((byte) 0x08);

    private byte value;

    TagMemory(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
