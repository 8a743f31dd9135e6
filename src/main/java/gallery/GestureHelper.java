/*
 * Turns a finger drag across a RecyclerView into per-item range changes for a SelectionHelper;
 * attach must be called before startDragSelection, which arms the listener until the finger lifts
 * or the gesture is cancelled.
 */
package gallery;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-select touch listener: after startDragSelection, it takes over the grid's touch events and
 * reports the range between the first item and the item under the finger to its SelectionHelper.
 */
public class GestureHelper implements RecyclerView.OnItemTouchListener {
    private SelectionHelper selectionHelper;
    private boolean active;
    /**
     * startPosition is the anchor item; rangeStart..rangeEnd is the span last reported as covered.
     */
    private int startPosition, rangeStart, rangeEnd;

    public GestureHelper attach(SelectionHelper selectionHelper) {
        this.selectionHelper = selectionHelper;
        return this;
    }

    public void startDragSelection(int position) {
        active = true;
        startPosition = rangeStart = rangeEnd = position;
        selectionHelper.onDragStart(position);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!active) return false;
        onTouchEvent(rv, e);
        // Returning true makes RecyclerView send the rest of the gesture to onTouchEvent, so the
        // grid does not scroll while dragging.
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                // A finger over a gap between cells, or over a view with no adapter position,
                // leaves the range unchanged.
                int position = child == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION) dragTo(position);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
        }
    }

    /**
     * Reports only the items whose coverage changed, one at a time. Example: anchor 5 with range
     * 5..5, drag to 8 reports 6, 7 and 8 as covered; then drag to 3 walks 3..8, reporting 3 and 4
     * covered and 6, 7 and 8 uncovered.
     */
    private void dragTo(int position) {
        int newStart = Math.min(startPosition, position);
        int newEnd = Math.max(startPosition, position);
        // The loop spans the union of the old and new ranges so items leaving the range are
        // visited too.
        for (int i = Math.min(rangeStart, newStart); i <= Math.max(rangeEnd, newEnd); i++) {
            boolean wasCovered = i >= rangeStart && i <= rangeEnd;
            boolean covered = i >= newStart && i <= newEnd;
            if (wasCovered != covered) selectionHelper.onDragRange(i, i, covered);
        }
        rangeStart = newStart;
        rangeEnd = newEnd;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
