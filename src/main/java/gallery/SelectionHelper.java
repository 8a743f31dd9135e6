/*
 * Applies drag selection to the grid through callbacks: onDragStart snapshots the current
 * selection and flips the first item, then onDragRange sets each covered item to that new state
 * and restores each item the drag leaves to its snapshot state.
 */
package gallery;

import java.util.HashSet;

/**
 * Turns a drag over the grid into selection changes. In FirstItemDependentToggleAndUndo mode the
 * first item is toggled and every item the drag covers takes the first item's new state; items
 * the drag leaves again get back the state they had before the drag began.
 */
public class SelectionHelper {
    public enum SelectionMode {
        FirstItemDependentToggleAndUndo
    }

    public interface SelectionCallbacks {
        void onToggle(int start, int end, boolean isSelected, boolean refreshLayout);

        boolean isSelected(int position);

        HashSet getSelectedSet();
    }

    private final SelectionCallbacks callbacks;
    private SelectionMode mode = SelectionMode.FirstItemDependentToggleAndUndo;
    /**
     * A copy taken at drag start; later toggles do not change it.
     */
    private HashSet originalSelection = new HashSet();
    private boolean firstSelected;

    public SelectionHelper(SelectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public SelectionHelper setMode(SelectionMode mode) {
        this.mode = mode;
        return this;
    }

    void onDragStart(int position) {
        originalSelection = new HashSet(callbacks.getSelectedSet());
        // The first item's new state is the opposite of its current one, and every covered item
        // takes that state.
        firstSelected = !callbacks.isSelected(position);
        // Only the first toggle asks for a layout refresh; the per-item toggles in onDragRange
        // pass false.
        callbacks.onToggle(position, position, firstSelected, true);
    }

    /**
     * covered is true for items the drag now covers and false for items it has left.
     */
    void onDragRange(int start, int end, boolean covered) {
        for (int i = start; i <= end; i++) {
            // Example: the drag selects (firstSelected is true) and item 7 was selected before the
            // drag; covering it keeps it selected, and leaving it restores selected, not cleared.
            callbacks.onToggle(i, i, covered ? firstSelected : originalSelection.contains(i), false);
        }
    }
}
