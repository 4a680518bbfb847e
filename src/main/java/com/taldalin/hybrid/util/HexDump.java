/*
 * Converts bytes to and from uppercase hex text and renders byte arrays as multi-line dumps. The
 * dump writes lines of an offset, up to 16 hex bytes and their printable characters. All
 * conversions index the shared HEX_DIGITS table with a 4-bit value. Decoding accepts either case
 * of letters and throws on any other character.
 */
package com.taldalin.hybrid.util;

/**
 * Hex helpers: dump, encode and decode (same semantics as Android's internal HexDump).
 */
public class HexDump {
    private final static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * A null array throws a NullPointerException when its length is read.
     */
    public static String dumpHexString(byte[] array) {
        return dumpHexString(array, 0, array.length);
    }

    /**
     * Example: the bytes 41 42 0A give "\n0x00000000 41 42 0A", then (16-3)*3+1 = 40 spaces, then
     * "AB.". An empty array gives the header followed by 49 spaces.
     */
    private static String dumpHexString(byte[] array, int offset, int length) {
        StringBuilder result = new StringBuilder();
        byte[] line = new byte[16];
        int lineIndex = 0;

        result.append("\n0x");
        result.append(intToHex(offset));

        for (int i = offset; i < offset + length; i++) {
            if (lineIndex == 16) {
                result.append(" ");
                appendAscii(result, line, 16);
                result.append("\n0x");
                result.append(intToHex(i));
                lineIndex = 0;
            }
            byte b = array[i];
            result.append(" ");
            // The byte is sign-extended to an int before the shift, so the mask is needed. For b =
            // -1, the high digit is 0xFFFFFFFF >>> 4 & 0x0F, which is F.
            result.append(HEX_DIGITS[(b >>> 4) & 0x0F]);
            result.append(HEX_DIGITS[b & 0x0F]);
            line[lineIndex++] = b;
        }

        if (lineIndex != 16) {
            int count = (16 - lineIndex) * 3 + 1;
            for (int i = 0; i < count; i++) {
                result.append(" ");
            }
            appendAscii(result, line, lineIndex);
        }
        return result.toString();
    }

    private static void appendAscii(StringBuilder result, byte[] line, int count) {
        for (int j = 0; j < count; j++) {
            // Only bytes strictly between space and '~' are printed. Space, '~', control bytes and
            // bytes of 0x80 and above, which are negative in Java, become '.'.
            if (line[j] > ' ' && line[j] < '~') {
                result.append((char) line[j]);
            } else {
                result.append(".");
            }
        }
    }

    /**
     * The result always has 8 digits, filled from the right: 16 gives "00000010" and -1 gives
     * "FFFFFFFF".
     */
    private static String intToHex(int i) {
        char[] buf = new char[8];
        for (int k = 7; k >= 0; k--) {
            buf[k] = HEX_DIGITS[i & 0x0F];
            i >>>= 4;
        }
        return new String(buf);
    }

    public static String toHexString(byte[] array) {
        // PrmtReader's writes pass a missing key through here and take "null" as no key.
        if (array == null) {
            return "null";
        }
        return toHexString(array, 0, array.length);
    }

    /**
     * offset and offset + length must lie within the array, and two characters are written per
     * byte.
     */
    public static String toHexString(byte[] array, int offset, int length) {
        char[] buf = new char[length * 2];
        int bufIndex = 0;
        for (int i = offset; i < offset + length; i++) {
            byte b = array[i];
            buf[bufIndex++] = HEX_DIGITS[(b >>> 4) & 0x0F];
            buf[bufIndex++] = HEX_DIGITS[b & 0x0F];
        }
        return new String(buf);
    }

    /**
     * Unlike toHexString(byte[]), a null array throws here instead of giving "null".
     */
    public static String decBytesToHex(byte[] array) {
        return toHexString(array, 0, array.length);
    }

    private static int toByte(char c) {
        if (c >= '0' && c <= '9') return (c - '0');
        if (c >= 'A' && c <= 'F') return (c - 'A' + 10);
        if (c >= 'a' && c <= 'f') return (c - 'a' + 10);
        throw new RuntimeException("Invalid hex char '" + c + "'");
    }

    /**
     * The length must be even, or charAt(i + 1) runs past the end and throws. Example: "0aFF"
     * gives {0x0A, (byte) 0xFF}. A non-hex character throws the RuntimeException from toByte.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        int length = hexString.length();
        byte[] buffer = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            buffer[i / 2] = (byte) ((toByte(hexString.charAt(i)) << 4) | toByte(hexString.charAt(i + 1)));
        }
        return buffer;
    }
}
