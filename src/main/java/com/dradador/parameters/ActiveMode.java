package com.dradador.parameters;

/**
 * How the reader runs: READ reports tags on its own, COMMAND waits for commands.
 */
public enum ActiveMode {
    READ((byte) 0x00),
    COMMAND((byte) 0x01),
    TAG_ANALYSIS((byte) 0x02),
    CUSTOMIZED_READ((byte) 0x03),
    DEACTIVATE((byte) 0x04),
    REACTIVATE((byte) 0x05),
    DEACTIVATE_USER_BANK((byte) 0x06),
    REACTIVATE_USER_BANK((byte) 0x07);

    private byte value;

    ActiveMode(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Unknown bytes give null.
     */
    public static ActiveMode getActiveMode(byte value) {
        for (ActiveMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }
}
