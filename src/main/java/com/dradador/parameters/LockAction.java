package com.dradador.parameters;

/**
 * Gen2 lock action for one memory bank.
 */
public enum LockAction {
    UNLOCK((byte) 0x00),
    PERMANENT_UNLOCK((byte) 0x01),
    LOCK((byte) 0x02),
    PERMANENT_LOCK((byte) 0x03);

    private byte value;

    LockAction(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
