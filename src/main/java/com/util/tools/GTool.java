/*
 * Converts byte arrays to uppercase hex text, with an optional separator between bytes, and parses
 * hex text back at two digits per byte.
 */
package com.util.tools;

/**
 * Hex conversions for byte arrays.
 */
public final class GTool {
    private GTool() {
    }

    public static String bytesToHexString(byte[] data) {
        return bytesToHexString(data, "");
    }

    public static String bytesToHexString(byte[] data, String separator) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            // Masking with 0xFF makes a negative byte such as -1 print as FF.
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Two hex digits a byte; the result is length / 2 bytes long.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // Integer division drops a trailing odd digit, so "ABC" yields the single byte 0xAB.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
