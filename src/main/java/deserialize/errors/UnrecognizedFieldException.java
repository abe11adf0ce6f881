package deserialize.errors;

import java.util.Collection;

import streaming.TokenLocation;
import streaming.TokenParser;

public class UnrecognizedFieldException extends UnknownFieldException {
    public UnrecognizedFieldException(TokenParser deserializer, String msg, TokenLocation loc, Class beanOrClass, String fieldName, Collection collection) {
        super(deserializer, msg, loc, beanOrClass, fieldName, collection);
    }

    public static UnrecognizedFieldException ofUnrecognizedField(TokenParser deserializer, Object beanOrClass, String fieldName, Collection collection) {
        // A Class is used directly, any other object gives its runtime class; null beanOrClass
        // throws.
        Class cls = (Class) (beanOrClass instanceof Class ? beanOrClass : beanOrClass.getClass());
        UnrecognizedFieldException exc = new UnrecognizedFieldException(deserializer, String.format("Unrecognized field \"%s\" (class %s), not marked as ignorable", fieldName, cls.getName()), deserializer.getLocation(), cls, fieldName, collection);
        // The path uses the original bean or class argument, not the resolved cls.
        exc.addPathReference(beanOrClass, fieldName);
        return exc;
    }
}
