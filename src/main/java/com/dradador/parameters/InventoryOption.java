package com.dradador.parameters;

/**
 * Which tags an inventory reports: all of them, or only those the select conditions match.
 */
public enum InventoryOption {
    NONE((byte) 0x00),
    SELECT((byte) 0x01);

    private byte value;

    InventoryOption(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Unknown bytes give null.
     */
    public static InventoryOption getInventoryOption(byte value) {
        for (InventoryOption option : values()) {
            if (option.value == value) {
                return option;
            }
        }
        return null;
    }
}
