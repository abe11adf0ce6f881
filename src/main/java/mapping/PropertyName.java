/*
 * Holds a property's simple name; the getter and toString both return it unchanged, including
 * null.
 */
package mapping;

/**
 * Name of a property.
 */
public class PropertyName {
    protected final String simpleName;

    public PropertyName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getSimpleName() {
        return simpleName;
    }

    @Override
    public String toString() {
        return simpleName;
    }
}
