/*
 * Gives every RecyclerView item the same fixed pixel insets on each side, set at construction, so
 * neighbouring items end up with right + left pixels between them horizontally.
 */
package app.gallery;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int left, right, top, bottom;

    public SpacingItemDecoration(int leftPx, int rightPx, int topPx, int bottomPx) {
        left = leftPx;
        right = rightPx;
        top = topPx;
        bottom = bottomPx;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        rect.left = left;
        rect.right = right;
        rect.bottom = bottom;
        rect.top = top;
    }
}
