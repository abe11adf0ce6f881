package deserialize.errors;

import mapping.ValueType;

import streaming.TokenParser;

public class ReferenceException extends PropertyException {
    /**
     * The type is kept here; the base two-argument constructor only gives ClassHelper.rawClassOf a
     * null type.
     */
    protected final ValueType property;
    protected final String referenceName;

    public ReferenceException(TokenParser deserializer, String message, ValueType propertyType, String referenceName) {
        super(deserializer, message);
        this.property = propertyType;
        this.referenceName = referenceName;
    }

    public static ReferenceException ofReference(TokenParser deserializer, String message, ValueType propertyType, String referenceName) {
        return new ReferenceException(deserializer, message, propertyType, referenceName);
    }
}
