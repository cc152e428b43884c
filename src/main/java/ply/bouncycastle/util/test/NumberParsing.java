/*
 * Static helpers that parse hexadecimal text into a long or an int, accepting an optional
 * two-character prefix whose second character is x or X.
 */
package ply.bouncycastle.util.test;

public final class NumberParsing
{
    private NumberParsing() {}

    public static long decodeLongFromHex(String longAsString)
    {
        // Only the second character is checked, so "0x1F" drops both leading characters and parses
        // "1F" as 31.
        if (longAsString.length() > 1 && (longAsString.charAt(1) == 'x' || longAsString.charAt(1) == 'X'))
        {
            return Long.parseLong(longAsString.substring(2), 16);
        }

        // With no prefix the whole string parses as hex, and a non-hex or empty string throws
        // NumberFormatException.
        return Long.parseLong(longAsString, 16);
    }

    public static int decodeIntFromHex(String intAsString)
    {
        if (intAsString.length() > 1 && (intAsString.charAt(1) == 'x' || intAsString.charAt(1) == 'X'))
        {
            return Integer.parseInt(intAsString.substring(2), 16);
        }

        return Integer.parseInt(intAsString, 16);
    }
}
