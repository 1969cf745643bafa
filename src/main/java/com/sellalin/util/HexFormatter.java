package com.sellalin.util;

/**
 * Hex dumps of byte arrays.
 */
public class HexFormatter {
    private static final String DIGITS = "0123456789ABCDEF";

    /**
     * A dump of all bytes, 16 to a line, with their printable characters.
     */
    public static String convertBytesToString(byte[] bytes) {
        return convertBytesToString(bytes, 0, bytes.length, 16, true);
    }

    /**
     * The bytes from..to in hex, width to a line, the last line padded to full width so that what
     * follows lines up. A range with to below from gives just the padding.
     *
     * @param showChars adds each line's printable characters, others as '.'
     */
    public static String convertBytesToString(byte[] bytes, int from, int to, int width, boolean showChars) {
        StringBuffer sb = new StringBuffer();
        int line = from;
        do {
            StringBuffer chars = new StringBuffer();
            for (int n = line; n < line + width; n++) {
                if (n < to) {
                    int b = bytes[n] & 0xff;
                    sb.append(DIGITS.charAt(b >> 4)).append(DIGITS.charAt(b & 15)).append(' ');
                    chars.append(b >= 32 && b < 127 ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
            }
            if (showChars) {
                sb.append(' ').append(chars);
            }
            line += width;
            if (line < to) {
                sb.append('\n');
            }
        } while (line < to);
        return sb.toString();
    }
}
