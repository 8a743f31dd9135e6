/*
 * Shows a caller-owned list of NamePair entries, key as title and value as URL, and routes each
 * gesture to one of three callbacks supplied at construction. The list is kept, not copied, so the
 * caller must notify the adapter after changing it.
 */
package com.example.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import download.NamePair;
import secret.hide.calculator.R;

/**
 * The history rows: a tap opens the page, a long press shows the swipe hint, the bin deletes it.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {
    /**
     * One callback shape serves all three actions and receives the row's NamePair.
     */
    public interface ItemCallback {
        void onItem(NamePair item);
    }

    private final Context context;
    /**
     * The same list object the caller passed in; adapter positions index into it directly.
     */
    private final List<NamePair> items;
    private final ItemCallback onOpen;
    private final ItemCallback onHint;
    private final ItemCallback onDelete;

    public HistoryAdapter(Context context, List<NamePair> items, ItemCallback onOpen, ItemCallback onHint, ItemCallback onDelete) {
        this.context = context;
        this.items = items;
        this.onOpen = onOpen;
        this.onHint = onHint;
        this.onDelete = onDelete;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        NamePair item = items.get(position);
        holder.title.setText(item.key == null || item.key.isEmpty() ? item.value : item.key);
        holder.url.setText(item.value);
        // Listeners are rebound on every bind and capture the item at that moment, so a recycled
        // row always acts on the item it now shows.
        holder.itemView.setOnClickListener(v -> onOpen.onItem(item));
        holder.itemView.setOnLongClickListener(v -> {
            onHint.onItem(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        holder.delete.setOnClickListener(v -> onDelete.onItem(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the three child views, so binding does not search the row each time.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView url;
        final ImageView delete;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.tvTitle);
            url = view.findViewById(R.id.tvUrl);
            delete = view.findViewById(R.id.ivDelete);
        }
    }
}
