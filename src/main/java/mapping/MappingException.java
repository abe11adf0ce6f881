package mapping;

import java.io.IOException;
import java.util.LinkedList;

import streaming.TokenGenerator;
import streaming.TokenLocation;
import streaming.TokenParser;

/**
 * A problem mapping between tokens and values; the message gives the known properties, the path
 * of references down to the problem and the location in the input.
 */
public class MappingException extends IOException {
    protected final TokenLocation location;
    // outermost reference first
    protected LinkedList<Reference> path;

    public MappingException(TokenParser parser, String message) {
        this(parser, message, parser == null ? null : parser.getLocation());
    }

    public MappingException(TokenParser parser, String message, Throwable cause) {
        super(message, cause);
        this.location = parser == null ? null : parser.getLocation();
    }

    public MappingException(TokenParser parser, String message, TokenLocation location) {
        super(message);
        this.location = location;
    }

    public MappingException(TokenGenerator generator, String message) {
        super(message);
        this.location = null;
    }

    /**
     * Adds the field of the bean or class that led to the problem, as the new outermost step.
     */
    public void addPathReference(Object beanOrClass, String fieldName) {
        if (path == null) {
            path = new LinkedList<Reference>();
        }
        path.addFirst(new Reference(beanOrClass, fieldName));
    }

    /**
     * Text appended to the message, listing the properties that were expected; none here.
     */
    public String describeKnownProperties() {
        return null;
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder(String.valueOf(super.getMessage()));
        String known = describeKnownProperties();
        if (known != null) {
            sb.append(known);
        }
        if (path != null) {
            sb.append(" (through reference chain: ");
            for (int i = 0; i < path.size(); i++) {
                if (i > 0) {
                    sb.append("->");
                }
                sb.append(path.get(i));
            }
            sb.append(')');
        }
        if (location != null) {
            sb.append("\n at ").append(location);
        }
        return sb.toString();
    }

    protected static class Reference {
        protected final Object from;
        protected final String fieldName;

        protected Reference(Object from, String fieldName) {
            this.from = from;
            this.fieldName = fieldName;
        }

        @Override
        public String toString() {
            Class cls = from instanceof Class ? (Class) from : from.getClass();
            return cls.getName() + "[\"" + fieldName + "\"]";
        }
    }
}
