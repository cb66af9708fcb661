/*
 * Maps the four Gen2 memory banks to their bank bytes, and turns a bank byte back into a bank.
 */
package com.dradador.parameters;

import com.util.exceptions.ErrorParameterException;

/**
 * Gen2 memory banks.
 */
public enum MemoryBank {
    RESERVE_BANK((byte) 0x00),
    EPC_BANK((byte) 0x01),
    TID_BANK((byte) 0x02),
    USER_BANK((byte) 0x03);

    private byte value;

    MemoryBank(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Unlike the lookups that return null, an unknown byte throws, with the byte in decimal in the
     * message: 0x04 gives "MemoryBank: 4".
     */
    public static MemoryBank getMemoryBank(byte value) throws ErrorParameterException {
        for (MemoryBank bank : values()) {
            if (bank.value == value) {
                return bank;
            }
        }
        throw new ErrorParameterException("MemoryBank: " + value);
    }
}
