/*
 * A mapping error that keeps the ValueType involved along with the parser, message and cause; the
 * constructor is protected, so create is the public entry point.
 */
package deserialize.errors;

import mapping.MappingException;
import mapping.ValueType;

import streaming.TokenParser;

public class InvalidPropertyException extends MappingException {
    protected final ValueType type;

    protected InvalidPropertyException(TokenParser parser, String message, ValueType type, Throwable throwable) {
        super(parser, message, throwable);
        this.type = type;
    }

    public static InvalidPropertyException create(TokenParser parser, String message, ValueType type, Throwable throwable) {
        return new InvalidPropertyException(parser, message, type, throwable);
    }
}
