package widgets;

import android.database.DataSetObserver;

/**
 *  Listens for changes to the adapter's data set.
 */
class ChangeObserver extends DataSetObserver {
    final CursorAdapter owner;
    /**
     *  Constructs a new ChangeObserver.
     */
    ChangeObserver(CursorAdapter owner){
        super();
        this.owner = owner;
    }

    /**
     * A change sets owner.dataValid to true and an invalidation sets it to false, each before notifying.
     */
    @Override
    public void onChanged() {
        owner.dataValid = true;
        owner.notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
        owner.dataValid = false;
        owner.notifyDataSetInvalidated();
    }
}
