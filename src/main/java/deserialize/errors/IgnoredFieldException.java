/*
 * Reports an input field that the mapping is set to ignore yet not to allow. ofIgnoredField
 * accepts either a bean or its Class, uses the Class in the message, and takes the location from
 * the parser.
 */
package deserialize.errors;

import java.util.Collection;

import streaming.TokenLocation;
import streaming.TokenParser;

public class IgnoredFieldException extends UnknownFieldException {
    public IgnoredFieldException(TokenParser parser, String msg, TokenLocation loc, Class beanOrClass, String fieldName, Collection propertyIds) {
        super(parser, msg, loc, beanOrClass, fieldName, propertyIds);
    }

    public static IgnoredFieldException ofIgnoredField(TokenParser parser, Object beanOrClass, String fieldName, Collection propertyIds) {
        // A null beanOrClass fails here with NullPointerException from getClass.
        Class cls = (Class) (beanOrClass instanceof Class ? beanOrClass : beanOrClass.getClass());
        IgnoredFieldException ignoredFieldException = new IgnoredFieldException(parser, String.format("Ignored field \"%s\" (class %s) encountered; mapper configured not to allow this", fieldName, cls.getName()), parser.getLocation(), cls, fieldName, propertyIds);
        // The path reference gets the object as passed in, not the derived Class.
        ignoredFieldException.addPathReference(beanOrClass, fieldName);
        return ignoredFieldException;
    }
}
