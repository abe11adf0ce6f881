package deserialize.errors;

import mapping.MappingException;
import mapping.ValueType;

import streaming.TokenLocation;
import streaming.TokenParser;

import util.ClassHelper;

public class PropertyException extends MappingException {
    protected Class propertyClass;

    protected PropertyException(TokenParser deserializer, String message) {
        // The cast is required: a bare null would be ambiguous among the three three-argument
        // constructors.
        this(deserializer, message, (ValueType) null);
    }

    public static PropertyException fromClass(TokenParser deserializer, Class beanOrClass, String message) {
        return new PropertyException(deserializer, message, beanOrClass);
    }

    public static PropertyException fromPropertyType(TokenParser deserializer, ValueType type, String message) {
        return new PropertyException(deserializer, message, type);
    }

    public PropertyException withPropertyType(ValueType type) {
        // Replaces any class set earlier and returns this for chaining; a null type throws.
        this.propertyClass = type.getRawClass();
        return this;
    }

    protected PropertyException(TokenParser deserializer, String message, TokenLocation loc) {
        // This constructor leaves propertyClass null until withPropertyType sets it.
        super(deserializer, message, loc);
    }

    protected PropertyException(TokenParser deserializer, String message, Class beanOrClass) {
        super(deserializer, message);
        this.propertyClass = beanOrClass;
    }

    protected PropertyException(TokenParser deserializer, String message, ValueType type) {
        super(deserializer, message);
        this.propertyClass = ClassHelper.rawClassOf(type);
    }
}
