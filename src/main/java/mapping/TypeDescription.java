package mapping;

/**
 * Describes the polymorphic type information of a value.
 */
public interface TypeDescription {
    ValueType getType();
}
