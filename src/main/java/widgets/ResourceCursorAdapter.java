/*
 * A CursorAdapter that creates each row view by inflating a fixed layout resource. It inflates
 * through the system LayoutInflater taken from the context.
 */
package widgets;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ResourceCursorAdapter extends CursorAdapter {
    private int layout;
    private int dropDownLayout;
    private LayoutInflater inflater;

    public ResourceCursorAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        // Both ids start as the same layout, so drop-down rows look like normal rows.
        this.layout = dropDownLayout = layout;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false, so parent only supplies layout parameters and the new view is not
        // added to it here.
        return inflater.inflate(layout, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(dropDownLayout, parent, false);
    }
}
