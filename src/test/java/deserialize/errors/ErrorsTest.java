package deserialize.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mapping.PropertyName;
import mapping.ValueType;
import streaming.TokenLocation;
import streaming.TokenParser;

import org.junit.Test;

public class ErrorsTest {
    /**
     * Only the location is overridden. Its fixed 3:7 is what the location suffixes below are
     * compared against.
     */
    private final TokenParser parser = new TokenParser() {
        @Override
        public TokenLocation getLocation() {
            return new TokenLocation(3, 7);
        }
    };

    @Test
    public void unknownFieldMessagesListKnownPropertiesPathAndLocation() {
        // The expected class and chain name are java.lang.String, the class of the "bean"
        // argument.
        UnrecognizedFieldException e = UnrecognizedFieldException.ofUnrecognizedField(parser, "bean", "foo", Arrays.asList("a", "b"));
        assertEquals("Unrecognized field \"foo\" (class java.lang.String), not marked as ignorable"
                + " (2 known properties: \"a\", \"b\"])"
                + " (through reference chain: java.lang.String[\"foo\"])\n at [line: 3, column: 7]", e.getMessage());

        IgnoredFieldException one = IgnoredFieldException.ofIgnoredField(parser, Integer.class, "bar", Collections.singleton("x"));
        assertTrue(one.getMessage(), one.getMessage().startsWith("Ignored field \"bar\" (class java.lang.Integer) encountered;"
                + " mapper configured not to allow this (one known property: \"x\"]) (through reference chain: java.lang.Integer[\"bar\"])"));
        // The new reference goes before the existing one, joined by "->".
        one.addPathReference(Long.class, "outer");
        assertTrue(one.getMessage().contains("chain: java.lang.Long[\"outer\"]->java.lang.Integer[\"bar\"])"));

        List<String> many = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            many.add("property" + i);
        }
        // With 200 names, the count still says 200, but the list itself ends with "
        // [truncated]])".
        String known = new UnrecognizedFieldException(parser, "m", null, Object.class, "f", many).describeKnownProperties();
        assertTrue(known.startsWith(" (200 known properties: \"property0\", "));
        assertTrue(known.endsWith(" [truncated]])"));
        // With no parser and no property list, there is nothing to describe, and the message stays
        // exactly "m".
        assertNull(new UnrecognizedFieldException(null, "m", null, Object.class, "f", null).describeKnownProperties());
        assertEquals("m", new UnrecognizedFieldException(null, "m", null, Object.class, "f", null).getMessage());
    }

    @Test
    public void propertyErrorsNameTheirPropertyAndKeepTheirCause() {
        NullValueException e = NullValueException.ofNullValue(null, new PropertyName("size"), new ValueType(int.class));
        assertEquals("Invalid `null` value encountered for property `size`", e.getMessage());
        assertSame(int.class, e.propertyClass);
        // A missing property name is rendered as <UNKNOWN>.
        assertEquals("Invalid `null` value encountered for property <UNKNOWN>", NullValueException.ofNullValue(null, null, null).getMessage());

        IllegalArgumentException cause = new IllegalArgumentException();
        InvalidPropertyException invalid = InvalidPropertyException.create(parser, "bad", new ValueType(String.class), cause);
        assertSame(cause, invalid.getCause());
        assertEquals("bad\n at [line: 3, column: 7]", invalid.getMessage());
        // propertyClass is taken from the ValueType that is passed in.
        assertSame(Long.class, PropertyException.fromPropertyType(parser, new ValueType(Long.class), "p").propertyClass);
    }
}
