/*
 * A mapping error that carries a ValueType and, optionally, the TypeDescription and
 * PropertyDefinition it came from. It can be raised against either a TokenParser or a
 * TokenGenerator. The four factories pair each source with either a bare type or a description
 * plus a property definition. When a description is given, type is taken from it, and a null
 * description yields a null type.
 */
package deserialize.errors;

import introspect.PropertyDefinition;

import mapping.MappingException;
import mapping.TypeDescription;
import mapping.ValueType;

import streaming.TokenGenerator;
import streaming.TokenParser;

public class TypedPropertyException extends MappingException {
    protected final ValueType type;
    /**
     * Both references are transient, so Java serialization drops them and keeps only type.
     */
    protected transient TypeDescription typeDescription;
    protected transient PropertyDefinition propertyDefinition;

    protected TypedPropertyException(TokenParser parser, String message, ValueType type) {
        super(parser, message);
        this.type = type;
        this.typeDescription = null;
        this.propertyDefinition = null;
    }

    /**
     * Takes a generator; fromTypeDescriptionOf is the parser counterpart, and the two names differ
     * only by "Of".
     */
    public static TypedPropertyException fromTypeDescription(TokenGenerator generator, String message, TypeDescription typeDescription, PropertyDefinition propertyDefinition) {
        return new TypedPropertyException(generator, message, typeDescription, propertyDefinition);
    }

    /**
     * Generator counterpart of fromTypeOf.
     */
    public static TypedPropertyException fromType(TokenGenerator generator, String message, ValueType type) {
        return new TypedPropertyException(generator, message, type);
    }

    public static TypedPropertyException fromTypeDescriptionOf(TokenParser parser, String message, TypeDescription typeDescription, PropertyDefinition propertyDefinition) {
        return new TypedPropertyException(parser, message, typeDescription, propertyDefinition);
    }

    public static TypedPropertyException fromTypeOf(TokenParser parser, String message, ValueType type) {
        return new TypedPropertyException(parser, message, type);
    }

    protected TypedPropertyException(TokenGenerator generator, String message, ValueType type) {
        super(generator, message);
        this.type = type;
        this.typeDescription = null;
        this.propertyDefinition = null;
    }

    protected TypedPropertyException(TokenParser parser, String message, TypeDescription typeDescription, PropertyDefinition propertyDefinition) {
        super(parser, message);
        // Guards a null description so that type is left null instead of throwing.
        this.type = typeDescription == null ? null : typeDescription.getType();
        this.typeDescription = typeDescription;
        this.propertyDefinition = propertyDefinition;
    }

    protected TypedPropertyException(TokenGenerator generator, String message, TypeDescription typeDescription, PropertyDefinition propertyDefinition) {
        super(generator, message);
        this.type = typeDescription == null ? null : typeDescription.getType();
        this.typeDescription = typeDescription;
        this.propertyDefinition = propertyDefinition;
    }
}
