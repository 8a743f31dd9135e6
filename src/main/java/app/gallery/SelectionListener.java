/*
 * Reports how many items are selected after each change.
 */
package app.gallery;

public interface SelectionListener {
    void onSelectionChanged(int selectedCount);
}
