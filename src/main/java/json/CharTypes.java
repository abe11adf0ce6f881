package json;

import java.util.Arrays;

/**
 * Character type lookup tables used when dealing with
 * JSON String serialization and deserialization.
 */
public abstract class CharTypes
{
    /**
     * Codes for input characters: -1 for control characters,
     * 1 for double quote and backslash, 0 otherwise.
     */
    protected final static int[] ESCAPE_CODES;

    /**
     * Same as {@link #ESCAPE_CODES}, plus the length of a UTF-8 sequence
     * for each lead byte (-1 for bytes that cannot start a sequence).
     */
    protected final static int[] UTF8_CODES;

    static {
        // 256 entries so any byte indexes directly: 0–31 take -1, quote and backslash take 1, all
        // else 0.
        final int[] table = new int[256];
        // Control chars need generic escape sequence
        for (int i = 0; i < 32; ++i) {
            table[i] = -1;
        }
        table['"'] = 1;
        table['\\'] = 1;

        ESCAPE_CODES = table;

        // Starts as a copy so bytes below 128 keep their escape codes; this block must run after
        // ESCAPE_CODES is set.
        final int[] utf8 = new int[ESCAPE_CODES.length];
        System.arraycopy(ESCAPE_CODES, 0, utf8, 0, ESCAPE_CODES.length);
        for (int i = 128; i < 256; ++i) {
            final int value;
            // E.g. 0xC3 & 0xE0 = 0xC0 gives 2, 0xE2 gives 3, 0xF0 gives 4; 0x80–0xBF and 0xF8–0xFF
            // give -1.
            if ( (i & 0xE0) == 0xC0) { // 2-byte UTF-8
                value = 2;
            } else if ( (i & 0xF0) == 0xE0) { // 3-byte UTF-8
                value = 3;
            } else if ( (i & 0xF8) == 0xF0) { // 4-byte UTF-8
                value = 4;
            } else {
                value = -1;
            }
            utf8[i] = value;
        }
        UTF8_CODES = utf8;
    }

    /**
     * Characters allowed in unquoted property names (0), others -1.
     */
    protected final static int[] IDENT_CODES;

    static {
        final int[] table = new int[256];
        Arrays.fill(table, -1);

        // Starting at 33 keeps space and control bytes at -1; 128–255 are tested as Latin-1 chars,
        // so 0xE9 (é) becomes 0.
        for (int i = 33; i < 256; ++i) {
            if (Character.isJavaIdentifierPart((char) i)) {
                table[i] = 0;
            }
        }
        // further characters accepted in unquoted names
        table['@'] = 0;
        table['#'] = 0;
        table['*'] = 0;
        table['-'] = 0;
        table['+'] = 0;

        IDENT_CODES = table;
    }

    /**
     * Property name codes for UTF-8 input.
     */
    protected final static int[] PROPERTY_NAME_CODES;

    static {
        final int[] table = new int[256];
        // Copies all of IDENT_CODES, so IDENT_CODES must be built first.
        System.arraycopy(IDENT_CODES, 0, table, 0, 256);

        // empty range: the table stays a copy of IDENT_CODES
        Arrays.fill(table, 0x80, 0x80, 0);
        PROPERTY_NAME_CODES = table;
    }

    /**
     * Lookup table used for determining which input characters
     * need special handling inside a block comment.
     */
    protected final static int[] WS_CODES_ASTERISK;

    static {
        final int[] table = new int[256];
        // UTF-8 lead byte lengths for the high range
        System.arraycopy(UTF8_CODES, 128, table, 128, 128);
        // The -1 fill must come before the single entries, or tab would be reset; newline, return
        // and '*' hold their own char code.
        Arrays.fill(table, 0, 32, -1);
        table['\t'] = 0;
        table['\n'] = '\n';
        table['\r'] = '\r';
        table['*'] = '*';

        WS_CODES_ASTERISK = table;
    }

    /**
     * Lookup table used when skipping whitespace and comments.
     */
    protected final static int[] WS_CODES_COMMENT;

    static {
        final int[] table = new int[256];
        // UTF-8 lead byte lengths for the high range
        System.arraycopy(UTF8_CODES, 128, table, 128, 128);
        // Same order as above; space and tab become 1, while '/' and '#' hold their own code since
        // either may open a comment.
        Arrays.fill(table, 0, 32, -1);
        table[' '] = 1;
        table['\t'] = 1;
        table['\n'] = '\n';
        table['\r'] = '\r';
        table['/'] = '/';
        table['#'] = '#';

        WS_CODES_COMMENT = table;
    }

    protected final static int[] ESCAPE_CODES_ASCII;
    protected final static int[] ESCAPE_CODES_SLASH;

    static {
        final int[] table = new int[128];
        for (int i = 0; i < 32; ++i) {
            table[i] = -1;
        }
        table['"'] = '"';
        table['\\'] = '\\';

        // slash is only escaped in ESCAPE_CODES_SLASH
        table['\b'] = 'b';
        table['\t'] = 't';
        table['\f'] = 'f';
        table['\n'] = 'n';
        table['\r'] = 'r';
        ESCAPE_CODES_ASCII = table;
        // Copied before '/' is added, so only the slash variant escapes it.
        ESCAPE_CODES_SLASH = Arrays.copyOf(ESCAPE_CODES_ASCII, ESCAPE_CODES_ASCII.length);
        ESCAPE_CODES_SLASH['/'] = '/';
    }

    // // And then methods

    /**
     * Method for appending ascii-only JSON escaped version of given
     * String.
     */
    public static void appendEscaped(final StringBuilder dst, final String str)
    {
        final int[] escCodes = ESCAPE_CODES_ASCII;
        final int escCodeCount = escCodes.length;
        final int strLen = str.length();
        for (int i = 0; i < strLen; ++i) {
            final char c = str.charAt(i);
            // Chars at or above 128 skip the table and are appended unchanged.
            if (c < escCodeCount && escCodes[c] != 0) {
                dst.append('\\');
                final int escCode = escCodes[c];
                if (escCode < 0) { // generic quoting (hex value)
                    dst.append('u').append('0').append('0');
                    final char hex = HEX_UPPER[c >> 4];
                    dst.append(hex).append(HEX_UPPER[c & 0xF]);
                } else { // "named", i.e. prepend with slash and name char
                    dst.append((char) escCode);
                }
            } else {
                dst.append(c);
            }
        }
    }

    protected final static char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
    protected final static char[] HEX_LOWER = "0123456789abcdef".toCharArray();

    /**
     * Numeric values of hexadecimal digits; -1 for all other characters.
     */
    protected final static int[] HEX_VALUES = new int[256];

    static {
        // E.g. 'f' maps to 15, 'G' to -1.
        Arrays.fill(HEX_VALUES, -1);
        for (int i = 0; i < 10; ++i) {
            HEX_VALUES['0' + i] = i;
        }
        for (int i = 0; i < 6; ++i) {
            HEX_VALUES['a' + i] = 10 + i;
            HEX_VALUES['A' + i] = 10 + i;
        }
    }
    /**
     * Returns the numeric representation for the given hexadecimal char (0-F a-f).
     *
     * @param ch Hexadecimal character
     * @return Numeric value
     */
    public static int hexValue(final int ch) {
        // Masking keeps the index in 0–255: 0x141 & 0xff = 0x41 ('A'), which gives 10.
        return HEX_VALUES[ch & 0xff];
    }

    /**
     * Returns a copy of {@link #HEX_UPPER_BYTES} (if "uc" set to true)
     * or {@link #HEX_LOWER_BYTES} (if "uc" set to false)
     *
     * @param uc Whether to return uppercase (true) or lowercase (false)
     * @return Array of hexadecimal characters
     */
    public static byte[] getHexBytes(final boolean uc) {
        // Returns clones, so callers may change the result without touching the shared tables.
        return uc ? HEX_UPPER_BYTES.clone() : HEX_LOWER_BYTES.clone();
    }

    protected final static byte[] HEX_UPPER_BYTES, HEX_LOWER_BYTES;

    static {
        // Must stay below the HEX_UPPER declaration, since static initializers run in source
        // order; the ASCII digits fit a byte unchanged.
        final int len = HEX_UPPER.length;
        HEX_UPPER_BYTES = new byte[len];
        HEX_LOWER_BYTES = new byte[len];
        for (int i = 0; i < len; ++i) {
            HEX_UPPER_BYTES[i] = (byte) HEX_UPPER[i];
            HEX_LOWER_BYTES[i] = (byte) HEX_LOWER[i];
        }
    }

    /**
     * Returns a copy of {@link #HEX_UPPER} (if "uc" set to true)
     * or {@link #HEX_LOWER} (if "uc" set to false)
     *
     * @param uc Whether to return uppercase (true) or lowercase (false)
     * @return Array of hexadecimal characters
     */
    public static char[] getHexChars(final boolean uc) {
        return uc ? HEX_UPPER.clone() : HEX_LOWER.clone();
    }

    public static char hexChar(final int i) {
        // i must be 0–15, or the index is out of bounds.
        return HEX_UPPER[i];
    }

    /**
     * Accessor for accessing shareable ascii character code definitions.
     *
     * @return Character code table (shared, do NOT modify) used for ascii-only escaping
     * (<code>Writer</code> output, output-backed <code>byte[]</code> output).
     */
    public static int[] getAsciiEscapeCodes()
    {
        // shared table, not copied
        return ESCAPE_CODES_ASCII;
    }

    /**
     * Accessor for accessing shareable ascii character code definitions that
     * also escape forward slash.
     *
     * @param forEscapesSlash whether slash is escaped (true) or not (false)
     *
     * @return Character code table (shared, do NOT modify) used for ascii-only escaping
     * (<code>Writer</code> output, output-backed <code>byte[]</code> output).
     */
    public static int[] getEscapeCodesFor(final int charCode, final boolean forEscapesSlash)
    {
        // The ASCII tables already escape the double quote, so no per-character copy is needed for
        // it.
        if (charCode == '"') {
            return forEscapesSlash ? ESCAPE_CODES_SLASH : ESCAPE_CODES_ASCII;
        }

        return CharCodeCache.INSTANCE.getCodesEscapingSlash(charCode, forEscapesSlash);

    }

    /**
     * Accessor for the shared lookup table used inside block comments.
     */
    public static int[] getWsAsteriskCodes() {
        return WS_CODES_ASTERISK;
    }

    /**
     * Accessor for accessing shareable ascii character code definitions.
     *
     * @return Character code table (shared, do NOT modify) used for basic ascii excaping (control characters, quote, backslash)
     * (<code>Reader</code> input).
     */
    public static int[] getEscapeCodes()
    {
        return ESCAPE_CODES;
    }

    /**
     * Accessor for accessing shareable ascii character code definitions
     *
     * @return Character code table (shared, do NOT modify) used for checking unquoted property names
     */
    public static int[] getIdentCodes()
    {
        return IDENT_CODES;
    }

    /**
     * Accessor for accessing code table used for names in UTF-8 encoded input.
     *
     * @return Character code table (shared, do NOT modify) used for checking properties with UTF-8
     */
    public static int[] getPropertyNameCodes()
    {
        return PROPERTY_NAME_CODES;
    }

    /**
     * Accessor for accessing code table used for UTF-8 encoded input.
     *
     * @return Character code table (shared, do NOT modify)
     */
    public static int[] getUtf8Codes()
    {
        return UTF8_CODES;
    }
}
