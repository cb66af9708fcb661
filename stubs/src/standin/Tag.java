// Stand-in for the UHF RFID reader device, for development and tests; not the reader's firmware.
// One Gen2 tag in the stand-in's field: its four memory banks, lock states and kill state.
package standin;

import static standin.ReaderCore.*;

import java.util.Arrays;

public final class Tag {
    public static final int RESERVED = 0, EPC = 1, TID = 2, USER = 3;
    /** Lock states per bank, as the lock command's action byte: 0 open, 1 perma-open, 2 locked, 3 perma-locked. */
    public static final int OPEN = 0, PERMA_OPEN = 1, LOCKED = 2, PERMA_LOCKED = 3;
    /** EPC bank: CRC word, PC word and room for 16 EPC words. */
    static final int EPC_BANK_BYTES = 36;

    private final byte[][] mem = new byte[4][];
    private final int[] locks = new int[4];
    private boolean killed;

    /** Hex texts: EPC of whole words (up to 16), TID up to 32 bytes, user up to 128, passwords 8 digits. TID is perma-locked. */
    public Tag(String epcHex, String tidHex, String userHex, String accessPassword, String killPassword) {
        byte[] epc = hex(epcHex);
        mem[RESERVED] = hex(killPassword + accessPassword);
        mem[TID] = hex(tidHex);
        mem[USER] = hex(userHex);
        if (epc.length % 2 != 0 || epc.length > EPC_BANK_BYTES - 4 || mem[RESERVED].length != 8
                || mem[TID].length > 32 || mem[USER].length > 128) // events must fit one frame
            throw new IllegalArgumentException("bad EPC, password or bank size");
        mem[EPC] = new byte[EPC_BANK_BYTES];
        writeEpc(epc);
        locks[TID] = PERMA_LOCKED;
    }

    public synchronized byte[] getPcEpc() {
        int words = Math.min((mem[EPC][2] & 0xFF) >> 3, (EPC_BANK_BYTES - 4) / 2);
        return Arrays.copyOfRange(mem[EPC], 2, 4 + words * 2);
    }

    public synchronized byte[] getEpc() {
        byte[] pcEpc = getPcEpc();
        return Arrays.copyOfRange(pcEpc, 2, pcEpc.length);
    }

    public String getEpcHex() { return hex(getEpc()); }
    /** A copy of one bank (RESERVED, EPC, TID or USER). */
    public synchronized byte[] getMemory(int bank) { return mem[bank].clone(); }
    public synchronized int getLock(int bank) { return locks[bank]; }
    public synchronized boolean isKilled() { return killed; }

    synchronized boolean isAccessPassword(byte[] pwd) { return Arrays.equals(pwd, Arrays.copyOfRange(mem[RESERVED], 4, 8)); }

    synchronized boolean hasAccessPassword() { return !isAccessPassword(new byte[4]); }

    /** Reads words from a bank; count 0 reads to the end of the bank. */
    synchronized byte[] read(int bank, int word, int count, boolean secured) throws Nak {
        if (bank > USER) throw new Nak(ERR_PARAM);
        if (bank == RESERVED && locks[RESERVED] >= LOCKED && !secured)
            throw new Nak(ERR_GEN2_MEMORY_LOCK);
        int from = word * 2, to = count == 0 ? mem[bank].length : from + count * 2;
        if (from >= mem[bank].length || to > mem[bank].length) throw new Nak(ERR_GEN2_MEMORY_OVERRUN);
        return Arrays.copyOfRange(mem[bank], from, to);
    }

    synchronized void checkWrite(int bank, int word, int bytes, boolean secured) throws Nak {
        if (bank > USER || bytes % 2 != 0) throw new Nak(ERR_PARAM);
        if (word * 2 + bytes > mem[bank].length) throw new Nak(ERR_GEN2_MEMORY_OVERRUN);
        if (locks[bank] == PERMA_LOCKED || (locks[bank] == LOCKED && !secured))
            throw new Nak(ERR_GEN2_MEMORY_LOCK);
    }

    synchronized void write(int bank, int word, byte[] data) {
        System.arraycopy(data, 0, mem[bank], word * 2, data.length);
        if (bank == EPC) updateCrc();
    }

    /** Replaces the EPC and sets the PC's length bits to match (odd lengths padded with a zero). */
    synchronized void writeEpc(byte[] epc) {
        int words = (epc.length + 1) / 2;
        Arrays.fill(mem[EPC], 4, EPC_BANK_BYTES, (byte) 0);
        System.arraycopy(epc, 0, mem[EPC], 4, epc.length);
        mem[EPC][2] = (byte) ((mem[EPC][2] & 0x07) | (words << 3));
        updateCrc();
    }

    synchronized void checkLock(int bank, int action) throws Nak {
        if (bank > USER || action > PERMA_LOCKED) throw new Nak(ERR_PARAM);
        if ((locks[bank] == PERMA_OPEN || locks[bank] == PERMA_LOCKED) && locks[bank] != action)
            throw new Nak(ERR_GEN2_MEMORY_LOCK);
    }

    synchronized void lock(int bank, int action) { locks[bank] = action; }

    synchronized void kill(byte[] killPassword) throws Nak {
        byte[] stored = Arrays.copyOfRange(mem[RESERVED], 0, 4);
        if (Arrays.equals(stored, new byte[4])) throw new Nak(ERR_GEN2_PRIVILEGES);
        if (!Arrays.equals(stored, killPassword)) throw new Nak(ERR_GEN2_ACCESS);
        killed = true;
    }

    /** Gen2 StoredCRC over PC and EPC: CRC-16/CCITT, init 0xFFFF, complemented. */
    private void updateCrc() {
        int crc = 0xFFFF;
        int words = Math.min((mem[EPC][2] & 0xFF) >> 3, (EPC_BANK_BYTES - 4) / 2);
        for (int i = 2; i < 4 + words * 2; i++) {
            crc ^= (mem[EPC][i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        crc = ~crc & 0xFFFF;
        mem[EPC][0] = (byte) (crc >> 8);
        mem[EPC][1] = (byte) crc;
    }

    static byte[] hex(String s) {
        if (s == null) return new byte[0];
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
