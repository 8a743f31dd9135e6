/*
 * Shows media thumbnails in a grid and tracks which positions are selected; taps toggle single
 * items and report the new count to the SelectionListener, while a long press goes to the
 * listener, which can start a drag selection that arrives here through toggleRange.
 */
package gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashSet;

import common.FileItem;
import secret.hide.calculator.R;
import selection.SelectionListener;

/**
 * Grid of media files to pick for hiding. Selection is kept as a set of adapter positions; a tap
 * toggles one item, a long press is handed to the listener to start a drag selection.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {
    private final Context context;
    private final ArrayList items;
    private final boolean isVideo;
    /**
     * Keys are adapter positions, so they refer to the current order of items.
     */
    private final HashSet<Integer> selectedIds = new HashSet<>();
    private SelectionListener callback;
    /**
     * Only 0 changes the cell height; other values keep the height from the layout file.
     */
    private int mode;

    public ImageAdapter(Context context, ArrayList items, boolean isVideo) {
        this.context = context;
        this.items = items;
        this.isVideo = isVideo;
    }

    public void setCallback(SelectionListener callback) {
        this.callback = callback;
    }

    /**
     * Mode 0 shows square cells, a third of the grid's width each.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns the live set, not a copy; changes made through it skip the notifications.
     */
    public HashSet getSelectedIds() {
        return selectedIds;
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * The paths of the selected items, in grid order.
     */
    public ArrayList getSelectedPaths() {
        // Walking items by index keeps the grid order instead of the set's hash order, e.g.
        // selected {7, 2} gives the paths of items 2 then 7.
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (selectedIds.contains(i)) paths.add(((FileItem) items.get(i)).path);
        }
        return paths;
    }

    /**
     * Inclusive on both ends: start 3, end 5 changes 3, 4 and 5 and refreshes three cells. Unlike
     * toggle, this does not report the new count to the callback.
     */
    public void toggleRange(int start, int end, boolean selected) {
        for (int i = start; i <= end; i++) {
            if (selected) selectedIds.add(i);
            else selectedIds.remove(i);
        }
        notifyItemRangeChanged(start, end - start + 1);
    }

    public void selectAll() {
        for (int i = 0; i < items.size(); i++) selectedIds.add(i);
        notifySelection();
    }

    public void clearSelection() {
        selectedIds.clear();
        notifySelection();
    }

    private void toggle(int position) {
        // remove returns false when the position was not selected, and only then is it added, so
        // one call flips the state.
        if (!selectedIds.remove(position)) selectedIds.add(position);
        notifyItemChanged(position);
        if (callback != null) callback.onSelectionChanged(selectedIds.size());
    }

    private void notifySelection() {
        // Rebinds every cell, because selectAll and clearSelection can change any check mark.
        notifyDataSetChanged();
        if (callback != null) callback.onSelectionChanged(selectedIds.size());
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gallery_image, parent, false);
        // Before the grid has been measured its width is 0; the height is then left as the layout
        // file sets it.
        if (mode == 0 && parent.getMeasuredWidth() > 0) {
            // Width divided by 3 gives square cells in a three-column grid, e.g. 1080 px wide
            // gives 360 px tall cells.
            view.getLayoutParams().height = parent.getMeasuredWidth() / 3;
        }
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        FileItem item = (FileItem) items.get(position);
        // centerCrop fills the cell and trims the overflow.
        Glide.with(context).load(item.uri).centerCrop().into(holder.thumb);
        holder.play.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        // The check mark follows the selection set, so every rebind redraws the current state.
        holder.check.setVisibility(selectedIds.contains(position) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb, play, check;

        Holder(View view) {
            super(view);
            thumb = view.findViewById(R.id.ivThumb);
            play = view.findViewById(R.id.ivPlay);
            check = view.findViewById(R.id.ivCheck);
            view.setOnClickListener(v -> {
                // NO_POSITION occurs while the holder is being removed or rebound; such taps are
                // ignored.
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) toggle(position);
            });
            view.setOnLongClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && callback != null) {
                    callback.onItemLongClick(v, position);
                }
                // Returns true even without a callback, so a long press never also fires the click
                // toggle.
                return true;
            });
        }
    }
}
