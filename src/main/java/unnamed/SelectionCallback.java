package unnamed;

/**
 * Told when the row at a position of a list is checked or unchecked.
 */
public interface SelectionCallback {
    void onSelectionChanged(int position, boolean checked);
}
