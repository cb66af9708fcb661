package com.dradador;

/**
 * The reader models; their names are matched against device and product names.
 */
public final class UHF {
    private UHF() {
    }

    public enum UhfClassVersion {
        UR0250, TS100, TS100A, TS800, PWD100, MU400H, NR800
    }
}
