package com.dradador.parameters;

/**
 * Inventory target. A, B and A_B go with S0 to S3; deSL, SL and SL_deSL go with Session.SL.
 */
public enum Target {
    A((byte) 0x00),
    B((byte) 0x01),
    A_B((byte) 0x02),
    deSL((byte) 0x00),
    SL((byte) 0x01),
    SL_deSL((byte) 0x02);

    private byte value;

    Target(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
