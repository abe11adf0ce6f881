package mapping;

/**
 * A type a value is mapped to.
 */
public class ValueType {
    protected final Class rawClass;

    public ValueType(Class rawClass) {
        this.rawClass = rawClass;
    }

    public Class getRawClass() {
        return rawClass;
    }

    @Override
    public String toString() {
        return "[type " + rawClass.getName() + "]";
    }
}
