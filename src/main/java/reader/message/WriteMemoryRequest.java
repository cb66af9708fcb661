/*
 * Builds a memory write request. The constructor checks the bank, the word alignment of the data
 * and the start address. toBytes then packs a flagged bank byte, the big-endian word address, the
 * big-endian word count and the data.
 */
package reader.message;

import com.dradador.parameters.MemoryBank;
import com.util.exceptions.ErrorParameterException;

import java.nio.ByteBuffer;
import java.util.EnumSet;

public class WriteMemoryRequest {

    private boolean flag;
    private MemoryBank bank;
    private int address = 0;
    private byte[] data;

    public WriteMemoryRequest(boolean flag,
                              MemoryBank bank,
                              int address,
                              byte[] data) throws ErrorParameterException {
        // Only the reserve, EPC, TID and user banks are accepted.
        if(!EnumSet.of(
                MemoryBank.RESERVE_BANK,
                MemoryBank.EPC_BANK,
                MemoryBank.TID_BANK,
                MemoryBank.USER_BANK
        ).contains(bank))
            throw new ErrorParameterException(bank.name());
        // Data must fill whole 16-bit words, since the length sent is data.length / 2.
        if(data.length % 2 != 0)
            throw new ErrorParameterException("Data length: " + data.length);
        if (address < 0)
            throw new ErrorParameterException("StartAddress: " + address);

        this.flag = flag;
        this.bank = bank;
        this.address = address;
        this.data = data;

    }


    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(5 + data.length);
        // The flag sets the top bit of the bank byte.
        buffer.put(this.flag ? (byte) (bank.getValue() | 0x80) : bank.getValue());
        buffer.put((byte) ((address & 0xFF00) >> 8));//start address MSB
        buffer.put((byte) (address & 0x00FF));//start address LSB
        // The length is counted in words. For example, after the bank byte, 6 data bytes at
        // address 0x0104 give 01 04 00 03 followed by the 6 bytes.
        int length = data.length / 2;
        buffer.put((byte) ((length & 0xFF00) >> 8));//length MSB
        buffer.put((byte) ((length & 0x00FF) >> 0));//length LSB
        buffer.put(data);
        return buffer.array();
    }
}
