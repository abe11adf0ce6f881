package deserialize.errors;

import java.util.Collection;

import streaming.TokenLocation;
import streaming.TokenParser;

public class IgnoredFieldException extends UnknownFieldException {
    public IgnoredFieldException(TokenParser deserializer, String msg, TokenLocation loc, Class beanOrClass, String fieldName, Collection collection) {
        super(deserializer, msg, loc, beanOrClass, fieldName, collection);
    }

    public static IgnoredFieldException ofIgnoredField(TokenParser ctxt, Object beanOrClass, String fieldName, Collection collection) {
        // A Class is taken as is, any other object gives its runtime class; a null beanOrClass
        // throws here.
        Class cls = (Class) (beanOrClass instanceof Class ? beanOrClass : beanOrClass.getClass());
        IgnoredFieldException ignoredFieldException = new IgnoredFieldException(ctxt, String.format("Ignored field \"%s\" (class %s) encountered; mapper configured not to allow this", fieldName, cls.getName()), ctxt.getLocation(), cls, fieldName, collection);
        // The path entry keeps the original argument, not the resolved class.
        ignoredFieldException.addPathReference(beanOrClass, fieldName);
        return ignoredFieldException;
    }
}
