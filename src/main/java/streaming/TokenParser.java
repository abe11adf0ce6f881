package streaming;

/**
 * Reads tokens from the input; handed in by the code that maps it.
 */
public interface TokenParser {
    /**
     * Location of the current token.
     */
    TokenLocation getLocation();
}
