/*
 * Base for errors tied to one property. It keeps the property's raw class in propertyClass, which
 * is set from a Class, derived from a ValueType through ClassHelper.rawClassOf, or replaced later
 * by withPropertyType. fromClass and fromPropertyType each pick the matching constructor.
 */
package deserialize.errors;

import mapping.MappingException;
import mapping.ValueType;

import streaming.TokenLocation;
import streaming.TokenParser;

import util.ClassHelper;

public class PropertyException extends MappingException {
    protected Class propertyClass;

    protected PropertyException(TokenParser parser, String message) {
        // The cast chooses the ValueType overload, because a bare null would be ambiguous among
        // the TokenLocation, Class and ValueType constructors.
        this(parser, message, (ValueType) null);
    }

    public static PropertyException fromClass(TokenParser parser, Class beanOrClass, String message) {
        return new PropertyException(parser, message, beanOrClass);
    }

    public static PropertyException fromPropertyType(TokenParser parser, ValueType type, String message) {
        return new PropertyException(parser, message, type);
    }

    public PropertyException withPropertyType(ValueType type) {
        // type must be non-null; returning this lets callers chain the call after a factory.
        this.propertyClass = type.getRawClass();
        return this;
    }

    /**
     * This constructor leaves propertyClass unset.
     */
    protected PropertyException(TokenParser parser, String message, TokenLocation loc) {
        super(parser, message, loc);
    }

    protected PropertyException(TokenParser parser, String message, Class beanOrClass) {
        super(parser, message);
        this.propertyClass = beanOrClass;
    }

    protected PropertyException(TokenParser parser, String message, ValueType type) {
        super(parser, message);
        this.propertyClass = ClassHelper.rawClassOf(type);
    }
}
