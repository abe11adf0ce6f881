/*
 * Shared base for the unrecognized and ignored field errors. It holds the field's class and name
 * and the known property ids, and builds a suffix listing those ids for use in messages.
 */
package deserialize.errors;

import java.util.Collection;
import java.util.Iterator;

import streaming.TokenLocation;
import streaming.TokenParser;

public abstract class UnknownFieldException extends PropertyException {
    /**
     * Transient, so after Java serialization the cache is empty and the text is rebuilt on the
     * next call.
     */
    protected transient String _description;
    protected final Class _fieldClass;
    protected final String _fieldName;
    protected final Collection _propertyIds;

    protected UnknownFieldException(TokenParser parser, String message, TokenLocation loc, Class fieldClass, String fieldName, Collection propertyIds) {
        super(parser, message, loc);
        this._fieldClass = fieldClass;
        this._fieldName = fieldName;
        this._propertyIds = propertyIds;
    }

    // Built once and cached; the list is cut off after about 1000 characters
    @Override
    public String describeKnownProperties() {
        String desc = this._description;
        // With null propertyIds this returns null and nothing is cached.
        if (desc != null || this._propertyIds == null) {
            return desc;
        }
        StringBuilder builder = new StringBuilder(100);
        int len = this._propertyIds.size();
        // Zero ids also take this branch and give " (0 known properties: ])"; two ids "a" and "b"
        // give " (2 known properties: \"a\", \"b\"])".
        if (len != 1) {
            builder.append(" (");
            builder.append(len);
            builder.append(" known properties: ");
            Iterator it = this._propertyIds.iterator();
            while (it.hasNext()) {
                builder.append('\"');
                builder.append(String.valueOf(it.next()));
                builder.append('\"');
                // The length check runs after an id is appended, so one long id can push the text
                // past the limit before " [truncated]" is added, and no comma follows.
                if (builder.length() > 1000) {
                    builder.append(" [truncated]");
                    break;
                } else if (it.hasNext()) {
                    builder.append(", ");
                }
            }
        } else {
            builder.append(" (one known property: \"");
            builder.append(String.valueOf(this._propertyIds.iterator().next()));
            builder.append('\"');
        }
        // Closes the text in every branch, including after truncation.
        builder.append("])");
        String description = builder.toString();
        this._description = description;
        return description;
    }
}
