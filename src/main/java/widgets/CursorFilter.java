/*
 * A Filter that hands its work to a CursorSource. performFiltering runs the query and wraps the
 * resulting cursor. publishResults then hands that cursor back to the source.
 * convertResultToString asks the source for a row's label.
 */
package widgets;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {

    CursorSource provider;

    CursorFilter(CursorSource provider) {
        this.provider = provider;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return provider.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = provider.runQuery(constraint);

        FilterResults results = new FilterResults();
        // A null cursor gives a count of 0 and null values.
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = provider.getCursor();
        Object val = results.values;
        // A null result, or the cursor already held, leaves the source unchanged.
        if (val != null && val != oldCursor) {
            provider.changeCursor((Cursor) results.values);
        }
    }

}
