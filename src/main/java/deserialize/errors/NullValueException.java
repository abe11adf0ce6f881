package deserialize.errors;

import mapping.PropertyName;
import mapping.ReadContext;
import mapping.ValueType;

import util.ClassHelper;

public class NullValueException extends PropertyException {
    protected final PropertyName property;

    protected NullValueException(ReadContext deserializer, String message, PropertyName propertyDefn) {
        // A null context is allowed and passes a null parser to the base class.
        super(deserializer == null ? null : deserializer.getParser(), message);
        this.property = propertyDefn;
    }

    public static NullValueException ofNullValue(ReadContext deserializer, PropertyName propertyDefn, ValueType expectedType) {
        NullValueException exc = new NullValueException(deserializer, String.format("Invalid `null` value encountered for property %s", new Object[]{ClassHelper.nameOf(propertyDefn, "<UNKNOWN>")}), propertyDefn);
        // withPropertyType dereferences its argument, so it is called only with a known type.
        if (expectedType != null) {
            exc.withPropertyType(expectedType);
        }
        return exc;
    }
}
