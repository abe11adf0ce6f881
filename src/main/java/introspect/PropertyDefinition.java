package introspect;

/**
 * Describes how a property's value is read.
 */
public interface PropertyDefinition {
}
