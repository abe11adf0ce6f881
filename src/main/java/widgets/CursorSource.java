package widgets;

import android.database.Cursor;

// The provider of a cursor.
interface CursorSource {

    /**
     * The <code>CursorFilter</code> uses this method to compute the label
     * for the specified cursor.
     */
    CharSequence convertToString(Cursor cursor);

    /**
     * Change the cursor and changes the provider state.
     */
    void changeCursor(Cursor cursor);

    /**
     * The <code>CursorFilter</code> uses this method to run a query on all
     * entries in the data set.
     *
     * @see android.widget.Filterable#getFilter()
     * @see android.widget.Filter
     */
    Cursor runQuery(CharSequence constraint);

    /**
     * Returns the cursor.
     */
    Cursor getCursor();
}
