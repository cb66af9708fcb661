package com.dradador.parameters;

import java.nio.ByteBuffer;

/**
 * One select condition: tags whose bank holds mask at the bit address match.
 */
public class SelectInfo {
    private MemoryBank bank;
    private int bitAddress;
    private byte[] mask;

    public SelectInfo(MemoryBank bank, int bitAddress, byte[] mask) {
        this.bank = bank;
        this.bitAddress = bitAddress;
        this.mask = mask;
    }

    /**
     * Bank, bit address MSB/LSB, mask length in bits, then the mask.
     */
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(4 + mask.length);
        buffer.put(bank.getValue());
        buffer.put((byte) ((bitAddress & 0xFF00) >> 8));
        buffer.put((byte) (bitAddress & 0x00FF));
        buffer.put((byte) (mask.length * 8));
        buffer.put(mask);
        return buffer.array();
    }
}
