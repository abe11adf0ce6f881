/*
 * Carries the property's ValueType and a reference name along with the message; ofReference does
 * the same as the public constructor.
 */
package deserialize.errors;

import mapping.ValueType;

import streaming.TokenParser;

public class ReferenceException extends PropertyException {
    protected final ValueType propertyType;
    protected final String referenceName;

    public ReferenceException(TokenParser parser, String message, ValueType propertyType, String referenceName) {
        // Goes through the ValueType constructor with a null type, so propertyClass is not taken
        // from propertyType.
        super(parser, message);
        this.propertyType = propertyType;
        this.referenceName = referenceName;
    }

    public static ReferenceException ofReference(TokenParser parser, String message, ValueType propertyType, String referenceName) {
        return new ReferenceException(parser, message, propertyType, referenceName);
    }
}
