/*
 * Checks that a ResourceCursorAdapter subclass turns MatrixCursor rows into inflated views bound
 * by bindView, with item ids taken from the _id column. It also checks that the count drops once
 * the cursor closes and that changeCursor swaps in a new cursor.
 */
package widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CursorAdapterTest {
    /**
     * Puts column 1, the name, as the row's text; the cast works because simple_list_item_1
     * inflates to a TextView.
     */
    static class NameAdapter extends ResourceCursorAdapter {
        NameAdapter(Context context, Cursor c) {
            super(context, android.R.layout.simple_list_item_1, c, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view).setText(cursor.getString(1));
        }
    }

    @Test
    public void rowsBecomeInflatedBoundViewsUntilTheCursorCloses() {
        Context context = RuntimeEnvironment.getApplication();
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
        cursor.addRow(new Object[] {7L, "first"});
        cursor.addRow(new Object[] {9L, "second"});
        NameAdapter adapter = new NameAdapter(context, cursor);
        FrameLayout parent = new FrameLayout(context);

        assertEquals(2, adapter.getCount());
        assertEquals(9L, adapter.getItemId(1));
        View row = adapter.getView(1, null, parent);
        assertEquals("second", ((TextView) row).getText().toString());
        // Passing the row back as convertView makes the adapter rebind that same view to row 0
        // instead of inflating a new one.
        assertSame(row, adapter.getView(0, row, parent));
        assertEquals("first", ((TextView) row).getText().toString());
        assertEquals("second", ((TextView) adapter.getDropDownView(1, null, parent)).getText().toString());

        cursor.close();
        // A closed cursor counts as empty; changeCursor then gives the adapter the single row of
        // the new cursor.
        assertEquals(0, adapter.getCount());
        MatrixCursor next = new MatrixCursor(new String[] {"_id", "name"});
        next.addRow(new Object[] {1L, "only"});
        adapter.changeCursor(next);
        assertEquals(1, adapter.getCount());
    }
}
