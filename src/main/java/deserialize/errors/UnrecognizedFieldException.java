/*
 * Reports an input field that the target class does not know and that is not marked ignorable. It
 * is built the same way as IgnoredFieldException, with a different message.
 */
package deserialize.errors;

import java.util.Collection;

import streaming.TokenLocation;
import streaming.TokenParser;

public class UnrecognizedFieldException extends UnknownFieldException {
    public UnrecognizedFieldException(TokenParser parser, String msg, TokenLocation loc, Class beanOrClass, String fieldName, Collection propertyIds) {
        super(parser, msg, loc, beanOrClass, fieldName, propertyIds);
    }

    public static UnrecognizedFieldException ofUnrecognizedField(TokenParser parser, Object beanOrClass, String fieldName, Collection propertyIds) {
        // A null beanOrClass throws NullPointerException here.
        Class cls = (Class) (beanOrClass instanceof Class ? beanOrClass : beanOrClass.getClass());
        // The location is the parser's position when the error is created.
        UnrecognizedFieldException exc = new UnrecognizedFieldException(parser, String.format("Unrecognized field \"%s\" (class %s), not marked as ignorable", fieldName, cls.getName()), parser.getLocation(), cls, fieldName, propertyIds);
        exc.addPathReference(beanOrClass, fieldName);
        return exc;
    }
}
