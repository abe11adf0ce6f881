package deserialize.errors;

import streaming.TokenParser;

public class ObjectValueException extends PropertyException {
    /**
     * Held alongside the message and class; the constructor accepts any value, null included.
     */
    protected final Object value;

    public ObjectValueException(TokenParser deserializer, String message, Object value, Class cls) {
        super(deserializer, message, cls);
        this.value = value;
    }

    public static ObjectValueException ofValue(TokenParser deserializer, String message, Object value, Class cls) {
        return new ObjectValueException(deserializer, message, value, cls);
    }
}
