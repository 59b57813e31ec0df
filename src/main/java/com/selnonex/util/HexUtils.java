/*
 * Converts a hex string to bytes, two characters per byte: "0aFF" gives {0x0A, (byte) 0xFF}.
 */
package com.selnonex.util;

public class HexUtils {
    public static byte[] hexToBytes(String hexStr) {
        // An odd length drops the last character, and a non-hex pair throws NumberFormatException.
        byte[] b = new byte[hexStr.length() / 2];
        for (int i = 0; i < b.length; i++) {
            String s = hexStr.substring(i * 2, i * 2 + 2);
            b[i] = (byte) Integer.parseInt(s, 16);
        }
        return b;

    }

}
