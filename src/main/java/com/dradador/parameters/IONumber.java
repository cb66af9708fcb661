package com.dradador.parameters;

/**
 * The IO pins an app sees. The value is the reader's GPIO pin number: the input is IO_4 and the
 * outputs are IO_0 to IO_2.
 */
public enum IONumber {
    INPUT_PIN_0((byte) 0x04),
    OUTPUT_PIN_0((byte) 0x00),
    OUTPUT_PIN_1((byte) 0x01),
    OUTPUT_PIN_2((byte) 0x02);

    private byte value;

    IONumber(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Unknown pin numbers give null.
     */
    public static IONumber getIONumber(byte value) {
        for (IONumber ioNumber : values()) {
            if (ioNumber.value == value) {
                return ioNumber;
            }
        }
        return null;
    }
}
