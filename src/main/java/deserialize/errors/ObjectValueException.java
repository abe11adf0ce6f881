/*
 * Keeps the offending value along with the Class passed to PropertyException; ofValue does the
 * same as the public constructor.
 */
package deserialize.errors;

import streaming.TokenParser;

public class ObjectValueException extends PropertyException {
    protected final Object value;

    public ObjectValueException(TokenParser parser, String message, Object value, Class cls) {
        super(parser, message, cls);
        this.value = value;
    }

    public static ObjectValueException ofValue(TokenParser parser, String message, Object value, Class cls) {
        return new ObjectValueException(parser, message, value, cls);
    }
}
