/*
 * Wraps UDC tag data. toBytes puts the 0xBA header in front of the data and parse strips it off,
 * so parse(x.toBytes()) gives back the same data bytes.
 */
package com.dradador.parameters.b2e;

import com.util.exceptions.ErrorParameterException;

import java.util.Arrays;

/**
 * UDC tag data: the header 0xBA, then the data bytes.
 */
public class UDCTagData extends BaseTagData {
    private static final byte HEADER = (byte) 0xBA;

    private byte[] data;

    public UDCTagData(byte[] data) {
        this.data = data;
    }

    public static UDCTagData parse(byte[] data) throws ErrorParameterException {
        // An empty array, or one with another first byte, throws; a lone header byte parses to
        // empty data.
        if (data.length < 1 || data[0] != HEADER)
            throw new ErrorParameterException("UDC: " + data.length + " bytes");
        return new UDCTagData(Arrays.copyOfRange(data, 1, data.length));
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = new byte[1 + data.length];
        bytes[0] = HEADER;
        System.arraycopy(data, 0, bytes, 1, data.length);
        return bytes;
    }

    public byte[] getData() {
        return data;
    }
}
