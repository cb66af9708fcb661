/*
 * Pairs a memory bank with a 16-bit address and length. They are packed into five bytes, the bank
 * value followed by the big-endian address and the big-endian length, and the same layout is
 * unpacked.
 */
package reader.message;

import com.dradador.parameters.MemoryBank;
import com.util.exceptions.ErrorParameterException;

public class BankRange {
    private MemoryBank bank;
    private int address,length;

    public BankRange(MemoryBank bank, int address, int length) {
        this.bank = bank;
        this.address = address;
        this.length =length;
    }

    public byte[] toBytes(){
        byte[] bytes = new byte[5];
        bytes[0] = bank.getValue();
        // Only the low 16 bits of address and length are kept; for example, address 0x10002 is
        // written as 00 02.
        bytes[1] = (byte) ((address & 0xFF00)>>8);
        bytes[2] = (byte) (address & 0x00FF);
        bytes[3] = (byte) ((length & 0xFF00)>>8);
        bytes[4] = (byte)(length & 0x00FF);
        return bytes;
    }

    public BankRange(byte[] bytes){
        try {
            // The top bit of the bank byte is masked off before lookup. If lookup fails, the
            // exception is printed and bank stays null, with address and length at 0. For example,
            // 03 00 02 00 04 gives address 2 and length 4.
            this.bank = MemoryBank.getMemoryBank((byte) (bytes[0] & 0x7F));
            this.address = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
            this.length = ((bytes[3] & 0xFF) << 8) | (bytes[4] & 0xFF);
        } catch (ErrorParameterException e) {
            e.printStackTrace();
        }
    }
}
