package mapping;

import streaming.TokenParser;

/**
 * State of one read; gives the parser it reads from.
 */
public interface ReadContext {
    TokenParser getParser();
}
