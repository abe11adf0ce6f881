/*
 * Reports a null value for a property that cannot take one; ofNullValue puts the property name in
 * the message, passing "<UNKNOWN>" to ClassHelper.nameOf as the fallback.
 */
package deserialize.errors;

import mapping.PropertyName;
import mapping.ReadContext;
import mapping.ValueType;

import util.ClassHelper;

public class NullValueException extends PropertyException {
    protected final PropertyName property;

    protected NullValueException(ReadContext context, String message, PropertyName propertyName) {
        // A null context passes a null parser instead of failing.
        super(context == null ? null : context.getParser(), message);
        this.property = propertyName;
    }

    public static NullValueException ofNullValue(ReadContext context, PropertyName propertyName, ValueType expectedType) {
        NullValueException exc = new NullValueException(context, String.format("Invalid `null` value encountered for property %s", ClassHelper.nameOf(propertyName, "<UNKNOWN>")), propertyName);
        // The property type is applied only when the caller supplies one.
        if (expectedType != null) {
            exc.withPropertyType(expectedType);
        }
        return exc;
    }
}
