package json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;

import org.junit.Test;

public class JsonTest {
    @Test
    public void bigIntegersParseAndLongBadInputIsQuotedTruncated() {
        assertEquals(new BigInteger("-123456789012345678901234567890"),
                BigIntegerParser.parseBigInteger("-123456789012345678901234567890"));
        StringBuilder bad = new StringBuilder();
        for (int i = 0; i < 1500; i++) {
            bad.append(i == 1400 ? 'x' : '1');
        }
        try {
            BigIntegerParser.parseBigInteger(bad.toString());
            fail();
        } catch (NumberFormatException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Value \"" + bad.substring(0, 1000) + " [truncated]\" can not be represented as `java.math.BigInteger`, reason: "));
        }
    }

    @Test
    public void escapeTablesEscapeQuotesControlsAndSlashOnlyWhenAsked() {
        StringBuilder sb = new StringBuilder();
        CharTypes.appendEscaped(sb, "a\"b\\\n\u0001/\u00e9");
        assertEquals("a\\\"b\\\\\\n\\u0001/\u00e9", sb.toString());

        int[] slash = CharTypes.getEscapeCodesFor('a', true);
        int[] plain = CharTypes.getEscapeCodesFor('a', false);
        assertEquals(-1, slash['a']);
        assertEquals('/', slash['/']);
        assertEquals(-1, plain['a']);
        assertEquals(0, plain['/']);
        assertEquals(0, CharTypes.getEscapeCodesFor('"', false)['/']);

        assertEquals(15, CharTypes.hexValue('f'));
        assertEquals(10, CharTypes.hexValue(0x141));
        assertEquals(-1, CharTypes.hexValue('G'));
        assertArrayEquals(new int[] {2, 3, 4, -1}, new int[] {CharTypes.getUtf8Codes()[0xC3],
                CharTypes.getUtf8Codes()[0xE2], CharTypes.getUtf8Codes()[0xF0], CharTypes.getUtf8Codes()[0x80]});
    }
}
