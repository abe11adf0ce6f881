package numbers;

import java.math.BigInteger;

/**
 * Decimal text to BigInteger.
 */
public abstract class BigIntegerCodec
{
    /**
     * Parses an optionally signed decimal integer; throws NumberFormatException for anything else.
     */
    public static BigInteger parse(String input)
    {
        return new BigInteger(input);
    }
}
