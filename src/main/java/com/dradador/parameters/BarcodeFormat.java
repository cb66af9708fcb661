/*
 * Lists the GTIN lengths a default barcode may take, each with the byte the reader stores for it.
 */
package com.dradador.parameters;

/**
 * GTIN length of the default barcode.
 */
public enum BarcodeFormat {
    GTIN_8((byte) 0x00),
    GTIN_12((byte) 0x01),
    GTIN_13((byte) 0x02),
    GTIN_14((byte) 0x03);

    private byte value;

    BarcodeFormat(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
