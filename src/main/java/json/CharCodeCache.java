package json;

import java.util.Arrays;

/**
 * Helper class that caches escape code handling for ascii characters
 */
class CharCodeCache {

    public final static CharCodeCache INSTANCE = new CharCodeCache();

    // cache the escape code arrays, which are the same for each character
    private int[][] escapeCache = new int[128][];
    private int[][] escapeCacheSlash = new int[128][];

    private CharCodeCache() {

    }

    /**
     * Fetch escape definitions for given ascii character.
     */
    public int[] getCodes(final int charCode) {
        // charCode must be 0–127; each code gets its own copy of the ASCII table, with that
        // character forced to generic escaping if it had no code, e.g. 'a' maps to -1.
        int[] codes = escapeCache[charCode];
        if (codes == null) {
            codes = Arrays.copyOf(CharTypes.ESCAPE_CODES_ASCII, 128);
            if (codes[charCode] == 0) {
                codes[charCode] = -1;
            }
            escapeCache[charCode] =  codes;
        }
        return codes;
    }

    /**
     * Get character escape codes for a character which should be escaped,
     * optionally also escaping forward slash when needed.
     */
    public int[] getCodesEscapingSlash(final int charCode, final boolean escapeSlash) {
        // Without slash escaping this is the same table getCodes returns.
        if (!escapeSlash) {
            return getCodes(charCode);
        }
        int[] codes = escapeCacheSlash[charCode];
        if (codes == null) {
            codes = Arrays.copyOf(getCodes(charCode), 128);
            codes['/'] = '/';
            escapeCacheSlash[charCode] = codes;
        }
        return codes;
    }
}
