/*
 * Maps fourteen sensitivity levels to the reader's setting bytes. The bytes fall strictly as the
 * level rises, from 0xCA at LEVEL_1_LOWEST to 0xA6 at LEVEL_14_HIGHEST, so a higher byte always
 * means a lower level.
 */
package com.dradador.parameters;

/**
 * RF sensitivity, from the lowest level to the highest.
 */
public enum RfSensitivityLevel {
    LEVEL_1_LOWEST((byte) 0xCA),
    LEVEL_2((byte) 0xC7),
    LEVEL_3((byte) 0xC4),
    LEVEL_4((byte) 0xC1),
    LEVEL_5((byte) 0xBF),
    LEVEL_6((byte) 0xBC),
    LEVEL_7((byte) 0xB9),
    LEVEL_8((byte) 0xB6),
    LEVEL_9((byte) 0xB3),
    LEVEL_10((byte) 0xB0),
    LEVEL_11((byte) 0xAF),
    LEVEL_12((byte) 0xAC),
    LEVEL_13((byte) 0xA9),
    LEVEL_14_HIGHEST((byte) 0xA6);

    private byte value;

    RfSensitivityLevel(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
