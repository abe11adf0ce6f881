package streaming;

/**
 * Writes tokens to the output; handed in by the code that maps it.
 */
public interface TokenGenerator {
}
