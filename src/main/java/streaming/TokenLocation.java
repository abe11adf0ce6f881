package streaming;

/**
 * Position of a token in the input, 1-based.
 */
public class TokenLocation {
    protected final int line;
    protected final int column;

    public TokenLocation(int line, int column) {
        this.line = line;
        this.column = column;
    }

    @Override
    public String toString() {
        return "[line: " + line + ", column: " + column + "]";
    }
}
