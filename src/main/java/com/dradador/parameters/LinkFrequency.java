/*
 * Maps each backscatter link frequency to its setting byte; the bytes are codes with gaps between
 * them, not a frequency in any unit.
 */
package com.dradador.parameters;

/**
 * Backscatter link frequency.
 */
public enum LinkFrequency {
    LF_40KHz((byte) 0x00),
    LF_80KHz((byte) 0x03),
    LF_160KHz((byte) 0x06),
    LF_213_POINT_3KHz((byte) 0x08),
    LF_256KHz((byte) 0x0A),
    LF_320KHz((byte) 0x0C),
    LF_640KHz((byte) 0x0F);

    private byte value;

    LinkFrequency(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
