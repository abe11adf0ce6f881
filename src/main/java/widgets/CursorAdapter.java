/*
 * Feeds an Android list or spinner from the rows of a Cursor, and leaves subclasses to create row
 * views (newView, newDropDownView) and fill them (bindView). Every cursor enters through
 * changeCursor, which moves the content and data-set observers from the old cursor to the new one,
 * caches the "_id" column index, sets dataValid and notifies listeners, and only then closes the
 * old cursor. getCount, getItem and getItemId report nothing while dataValid is false. getView and
 * getDropDownView share rowView, which moves the one shared cursor to the requested row before
 * binding. With autoRequery, a content change requeries the cursor in place, and the requery
 * result becomes the new dataValid.
 */
package widgets;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

/**
 * Adapter that shows the rows of a Cursor, which must have an "_id" column.
 */
public abstract class CursorAdapter extends BaseAdapter implements Filterable, CursorSource {
    // whether the cursor's data is valid
    boolean dataValid;
    /**
     * Fixed at construction; when false, content changes are ignored and the data changes only
     * when another cursor is passed to changeCursor.
     */
    private final boolean autoRequery;
    private Cursor cursor;
    private Context context;
    /**
     * Index of "_id" in the current cursor, or -1 after changeCursor(null); if the constructor got
     * null it keeps the default 0, since changeCursor then returns early without any notification.
     */
    private int rowIdColumn;
    private final ChangeObserver dataSetObserver = new ChangeObserver(this);
    private final ContentObserver contentObserver = new ContentObserver(null) {
        @Override
        public boolean deliverSelfNotifications() {
            // Returning true makes this observer also receive change notifications marked as
            // self-changes.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // with auto-requery, the cursor is requeried when its content changes
            if (autoRequery && cursor != null && !cursor.isClosed()) {
                // A failed requery stores false here, so getCount returns 0 and rowView throws
                // until a later requery succeeds or a new cursor is set.
                dataValid = cursor.requery();
            }
        }
    };
    private CursorFilter filter;

    public CursorAdapter(Context context, Cursor c, boolean autoRequery) {
        this.context = context;
        this.autoRequery = autoRequery;
        changeCursor(c);
    }

    /**
     * Makes a new view for the row the cursor is on.
     */
    public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

    /**
     * Makes a new drop-down view for the row the cursor is on.
     */
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return newView(context, cursor, parent);
    }

    /**
     * Shows the row the cursor is on in the view.
     */
    public abstract void bindView(View view, Context context, Cursor cursor);

    @Override
    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (dataValid && cursor != null) {
            // The same cursor object is returned for every position, just moved, so a caller must
            // read it before asking for another item.
            cursor.moveToPosition(position);
            return cursor;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when the data is invalid or the position is outside the cursor; for example,
        // position 5 of a 5-row cursor fails moveToPosition.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // True because ids come from each row's "_id" value, not from its position.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return rowView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return rowView(position, convertView, parent, true);
    }

    private View rowView(int position, View convertView, ViewGroup parent, boolean dropDown) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        // A recycled view is reused for either kind of row, and only a missing view is made (by
        // newDropDownView for drop-downs, newView otherwise); every view is then bound.
        View v = convertView != null ? convertView
                : dropDown ? newDropDownView(context, cursor, parent) : newView(context, cursor, parent);
        bindView(v, context, cursor);
        return v;
    }

    /**
     * Replaces the cursor and closes the old one.
     */
    @Override
    public void changeCursor(Cursor newCursor) {
        Cursor old = cursor;
        // Passing the current cursor again does nothing, so it is neither closed nor registered
        // twice.
        if (newCursor == old) {
            return;
        }
        if (old != null) {
            // Observers leave the old cursor before the new one gets them, so later changes to the
            // old cursor no longer reach this adapter.
            old.unregisterContentObserver(contentObserver);
            old.unregisterDataSetObserver(dataSetObserver);
        }
        cursor = newCursor;
        if (newCursor != null) {
            newCursor.registerContentObserver(contentObserver);
            newCursor.registerDataSetObserver(dataSetObserver);
            // Throws if the column is missing; by then the new cursor is already stored and
            // observed, while dataValid and the old cursor are untouched.
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;
            notifyDataSetInvalidated();
        }
        // The old cursor is closed only after listeners have been told about the new state.
        if (old != null) {
            old.close();
        }
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    /**
     * The rows matching the constraint: here the whole cursor.
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
        return cursor;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // Made on the first request and reused afterwards.
            filter = new CursorFilter(this);
        }
        return filter;
    }
}
