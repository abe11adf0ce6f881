package util;

import mapping.PropertyName;
import mapping.ValueType;

public abstract class ClassHelper {
    /**
     * The name quoted in backticks for messages, or the given default when there is no name.
     */
    public static String nameOf(PropertyName name, String defaultName) {
        if (name == null || name.getSimpleName() == null) {
            return defaultName;
        }
        return "`" + name.getSimpleName() + "`";
    }

    public static Class rawClassOf(ValueType type) {
        return type == null ? null : type.getRawClass();
    }
}
