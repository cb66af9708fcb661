package com.dradador.parameters;

/**
 * When the reader scans: on trigger A in one of five ways, or always.
 */
public enum ScanMode {
    TRIGGER_A_LEVEL_CONTROL((byte) 0x00),
    TRIGGER_A_LEVEL_CONTROL_AND_OFF_DELAY((byte) 0x01),
    TRIGGER_A_AND_RE_TRIGGER((byte) 0x02),
    TRIGGER_A_TRIGGER_ONLY((byte) 0x03),
    TRIGGER_A_TRIGGER_AND_LEVEL_OFF((byte) 0x04),
    ALWAYS_SCAN((byte) 0x05);

    private byte value;

    ScanMode(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
