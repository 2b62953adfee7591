package com.belvilix.etalons;

/**
 * Hex helpers for the ticket pages. A card dump is a string of hex characters, 8 to a page.
 */
public class HexHelp {

    /**
     * Returns the first length bytes of data as upper-case hex, two characters a byte.
     */
    public static String getHexString(byte[] data, int length) {
        // A length above data.length throws ArrayIndexOutOfBoundsException. A length of 0 returns
        // an empty string.
        StringBuilder hex = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            // The mask gives 0 to 255, so every byte becomes exactly two characters.
            hex.append(String.format("%02X", data[i] & 0xff));
        }
        return hex.toString();
    }

    /**
     * Returns width - 1 hex characters of card from the 1-based character column of the given
     * page on, a page being 8 hex characters.
     */
    public static String getRow(String card, int page, int column, int width) {
        // Example: page 4, column 3, width 7 gives start 4*8+2 = 34 and six characters, 34 to 39.
        int start = page * 8 + column - 1;
        return card.substring(start, start + width - 1);
    }

    public static long hexadecimalToDecimal(String hex) {
        // Example: F6E5D4C3B2A1 gives 271466977538721. More than 63 bits, or a non-hex character,
        // throws NumberFormatException.
        return Long.parseLong(hex, 16);
    }

    /**
     * Counts the bits that are 1 in a hex string.
     */
    public static int GetSetBits(String hex) {
        int set = 0;
        for (char digit : hex.toCharArray()) {
            // A non-hex character gives digit -1, which bitCount counts as 32 set bits.
            set += Integer.bitCount(Character.digit(digit, 16));
        }
        return set;
    }

    /**
     * Counts the bits that are 0 in a hex string, 4 bits a hex digit.
     */
    public static int GetUnsetBits(String hex) {
        return hex.length() * 4 - GetSetBits(hex);
    }
}
