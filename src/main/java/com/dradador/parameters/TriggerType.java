package com.dradador.parameters;

/**
 * Sources that may trigger a scan, as flags in one byte.
 */
public enum TriggerType {
    COMMAND((byte) 0x01),
    DIGITAL_INPUT((byte) 0x02);

    private byte value;

    TriggerType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
