/*
 * Holds one int id constant, referenced through its field name.
 */
package viewmodel;

public abstract class ViewTreeIds {
    public static final int view_tree_view_model_store_owner = 2131296462;
}
