package json;

import java.math.BigInteger;

import numbers.BigIntegerCodec;

/**
 * Helper methods for parsing String to BigInteger.
 *
 * @see BigIntegerCodec
 */
public abstract class BigIntegerParser
{
    // Longest part of the input quoted in the exception message
    private final static int MAX_CHARS_TO_REPORT = 1000;

    public static BigInteger parseBigInteger(String input)
    {
        try {
            return BigIntegerCodec.parse(input);
        } catch (NumberFormatException e) {
            // Only parse failures are rethrown; a 1500-char input is quoted as its first 1000
            // chars plus " [truncated]".
            if (input.length() > MAX_CHARS_TO_REPORT) {
                input = input.substring(0, MAX_CHARS_TO_REPORT) + " [truncated]";
            }
            throw new NumberFormatException("Value \"" + input
                    + "\" can not be represented as `java.math.BigInteger`, reason: " + e.getMessage());
        }
    }

}
