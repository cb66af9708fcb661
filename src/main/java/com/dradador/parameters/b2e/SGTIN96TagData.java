package com.dradador.parameters.b2e;

import com.util.exceptions.ErrorParameterException;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * SGTIN-96 as the EPC Tag Data Standard lays it out in 96 bits: header 0x30 (8), filter (3),
 * partition (3), company prefix and item reference (44 together, split by the partition), serial
 * (38).
 */
public class SGTIN96TagData extends BaseTagData {
    private static final byte HEADER = 0x30;
    /**
     * Company prefix bits for partitions 0 to 6; the item reference takes the rest of the 44.
     */
    private static final int[] COMPANY_PREFIX_BITS = {40, 37, 34, 30, 27, 24, 20};

    private int filter;
    private int partition;
    private long companyPrefix;
    private long itemReference;
    private long serial;

    public SGTIN96TagData(int filter, int partition, long companyPrefix, long itemReference, long serial) throws ErrorParameterException {
        if (filter < 0 || filter > 7 || partition < 0 || partition > 6)
            throw new ErrorParameterException("Filter " + filter + ", partition " + partition);
        int prefixBits = COMPANY_PREFIX_BITS[partition];
        if (companyPrefix < 0 || companyPrefix >> prefixBits != 0
                || itemReference < 0 || itemReference >> (44 - prefixBits) != 0
                || serial < 0 || serial >> 38 != 0)
            throw new ErrorParameterException("Company prefix, item reference or serial out of range");
        this.filter = filter;
        this.partition = partition;
        this.companyPrefix = companyPrefix;
        this.itemReference = itemReference;
        this.serial = serial;
    }

    /**
     * Reads the first 12 bytes, which must start with the header.
     */
    public static SGTIN96TagData parse(byte[] data) throws ErrorParameterException {
        if (data.length < 12 || data[0] != HEADER)
            throw new ErrorParameterException("SGTIN-96: " + data.length + " bytes");
        BigInteger bits = new BigInteger(1, Arrays.copyOf(data, 12));
        int partition = bits.shiftRight(82).intValue() & 0x07;
        if (partition > 6)
            throw new ErrorParameterException("SGTIN-96 partition: " + partition);
        int itemBits = 44 - COMPANY_PREFIX_BITS[partition];
        return new SGTIN96TagData(bits.shiftRight(85).intValue() & 0x07, partition,
                bits.shiftRight(38 + itemBits).longValue() & ((1L << COMPANY_PREFIX_BITS[partition]) - 1),
                bits.shiftRight(38).longValue() & ((1L << itemBits) - 1),
                bits.longValue() & ((1L << 38) - 1));
    }

    @Override
    public byte[] toBytes() {
        BigInteger bits = BigInteger.valueOf(HEADER)
                .shiftLeft(3).or(BigInteger.valueOf(filter))
                .shiftLeft(3).or(BigInteger.valueOf(partition))
                .shiftLeft(COMPANY_PREFIX_BITS[partition]).or(BigInteger.valueOf(companyPrefix))
                .shiftLeft(44 - COMPANY_PREFIX_BITS[partition]).or(BigInteger.valueOf(itemReference))
                .shiftLeft(38).or(BigInteger.valueOf(serial));
        // The header keeps the top bit clear, so the magnitude is exactly 12 bytes.
        return bits.toByteArray();
    }

    public int getFilter() {
        return filter;
    }

    public int getPartition() {
        return partition;
    }

    public long getCompanyPrefix() {
        return companyPrefix;
    }

    public long getItemReference() {
        return itemReference;
    }

    public long getSerial() {
        return serial;
    }
}
