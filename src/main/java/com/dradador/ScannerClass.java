/*
 * Ties each scanner family to an integer code, with NO_DEFINE holding Integer.MIN_VALUE.
 */
package com.dradador;

public enum ScannerClass {
    SLI200(1),
    UHF(255),
    NO_DEFINE(Integer.MIN_VALUE);

    private int value;

    ScannerClass(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
