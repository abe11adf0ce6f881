package deserialize.errors;

import introspect.PropertyDefinition;

import mapping.MappingException;
import mapping.TypeDescription;
import mapping.ValueType;

import streaming.TokenGenerator;
import streaming.TokenParser;

/**
 * The type-description fields are transient, so Java serialization skips them.
 */
public class TypedPropertyException extends MappingException {
    protected final ValueType type;
    protected transient TypeDescription typeDeserializer;
    protected transient PropertyDefinition valueDeserializer;

    /**
     * Type-only constructors leave both descriptors null.
     */
    protected TypedPropertyException(TokenParser deserializer, String message, ValueType type) {
        super(deserializer, message);
        this.type = type;
        this.typeDeserializer = null;
        this.valueDeserializer = null;
    }

    /**
     * Factories come in TokenGenerator and TokenParser pairs that build the same state.
     */
    public static TypedPropertyException fromTypeDeserializer(TokenGenerator deserializer, String message, TypeDescription typeDeserializer, PropertyDefinition valueDeserializer) {
        return new TypedPropertyException(deserializer, message, typeDeserializer, valueDeserializer);
    }

    public static TypedPropertyException fromType(TokenGenerator deserializer, String message, ValueType type) {
        return new TypedPropertyException(deserializer, message, type);
    }

    public static TypedPropertyException fromTypeDeserializerOf(TokenParser deserializer, String message, TypeDescription typeDeserializer, PropertyDefinition valueDeserializer) {
        return new TypedPropertyException(deserializer, message, typeDeserializer, valueDeserializer);
    }

    public static TypedPropertyException fromTypeOf(TokenParser deserializer, String message, ValueType type) {
        return new TypedPropertyException(deserializer, message, type);
    }

    protected TypedPropertyException(TokenGenerator deserializer, String message, ValueType type) {
        super(deserializer, message);
        this.type = type;
        this.typeDeserializer = null;
        this.valueDeserializer = null;
    }

    protected TypedPropertyException(TokenParser deserializer, String message, TypeDescription typeDeserializer, PropertyDefinition valueDeserializer) {
        super(deserializer, message);
        // The type comes from the description, so a null description leaves the type null too.
        this.type = typeDeserializer == null ? null : typeDeserializer.getType();
        this.typeDeserializer = typeDeserializer;
        this.valueDeserializer = valueDeserializer;
    }

    protected TypedPropertyException(TokenGenerator deserializer, String message, TypeDescription typeDeserializer, PropertyDefinition valueDeserializer) {
        super(deserializer, message);
        // Same rule as the parser variant: a null description gives a null type.
        this.type = typeDeserializer == null ? null : typeDeserializer.getType();
        this.typeDeserializer = typeDeserializer;
        this.valueDeserializer = valueDeserializer;
    }
}
