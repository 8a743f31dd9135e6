/*
 * Lists songs as rows with a checkbox, a duration, Glide album art and alternating row colors.
 * updateItems makes the held list match a scanned list in three passes. It removes entries the
 * scan lacks, inserts scanned entries missing here at their scan index, then moves each entry to
 * its scan index, working from last to first. Each step sends RecyclerView the matching
 * fine-grained notify call, and membership tests use List.contains and indexOf, so they rely on
 * SongItem.equals. Row taps flip each SongItem's selected flag, and getCheckedPaths collects the
 * paths of flagged songs.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import secret.hide.calculator.R;

   public class SongAdapter extends RecyclerView.Adapter {
    private  final List items  ;
    /**
     * Both colors are resolved once from the theme in the constructor.
     */
    int oddRowColor, evenRowColor;
    Context context;
    
    
    public SongAdapter(Context context, List songs){
      super();
      this.context = context;
      this.items = songs;
        oddRowColor= context.getColor(R.color.md_theme1_onSecondary);
        evenRowColor = context.getColor(R.color.md_theme1_secondaryContainer);
        
    }

    /**
     * The item is removed first and then added at toPosition in the shortened list. Example:
     * [A,B,C] with move(0,2) becomes [B,C,A], which matches what notifyItemMoved expects.
     */
    public void moveItem(int fromPosition, int toPosition) {
      SongItem itemToMove = (SongItem) items.remove(fromPosition);
      items.add(toPosition, itemToMove);
      notifyItemMoved(fromPosition, toPosition);
    }

   private void removeMissing(List scanned) {

    // Walking backwards means a removal never shifts the indexes still to be visited.
    for (int i = items.size() -1; i >= 0; i--) {
      SongItem item = (SongItem) items.get(i);
      if (!scanned.contains(item)) {
        removeItem(i);
      }
    }
  }


  private void insertMissing(List scanned) {

    int len = scanned.size();

    // Inserting in ascending scan order means each new item lands at its scan index among the
    // items already kept.
    for (int i = 0; i < len; i++) {

      SongItem item = (SongItem) scanned.get(i);

      if (!items.contains(item)) {
        insertItem(i, item);
      }
    }
  }

  private void reorderTo(List scanned) {

    // Moves each item to its scan position, starting from the last, until the list matches the
    // scan.
    for (int i = scanned.size() -1; i >= 0; i--) {

      SongItem item = (SongItem) scanned.get(i);
      int currentIndex = items.indexOf(item);

      // Entries absent from the list, or already in place, need no move.
      if (currentIndex < 0 || currentIndex == i) {
        continue;
      }

      moveItem(currentIndex, i);
    }
  }
    public void updateItems(List list) {
   removeMissing(list);
    insertMissing(list);
    reorderTo(list);
  }
  
    public void insertItem(int position, SongItem song) {
        items.add(position, song);
        notifyItemInserted(position);
    }

    public SongItem removeItem(int position) {
        SongItem removed = (SongItem) items.remove(position);
        notifyItemRemoved(position);
        return removed;
    }

    public ArrayList getCheckedPaths() {
        ArrayList checkedPaths = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            SongItem song = (SongItem) items.get(i);
            if (song.selected) {
                checkedPaths.add(song.path);
            }
        }
        return checkedPaths;
    }

    private String formatDuration(long duration) {
        // Hours, then minutes and seconds left over. Example: 3725000 ms gives 1 h, 62 - 60 = 2
        // min and 3725 - 3720 = 5 s, so "01:02:05".
        String hmsTime = (String.format("%02d:%02d:%02d",
          TimeUnit.MILLISECONDS.toHours(duration),
          TimeUnit.MILLISECONDS.toMinutes(duration)
            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
          TimeUnit.MILLISECONDS.toSeconds(duration)
            - TimeUnit.MINUTES
            .toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));

        return hmsTime;
    }

    public void bindSong(SongViewHolder holder, int position ) {
        SongItem song = (SongItem) items.get(position);
        holder.title.setText(song.title);
        holder.duration.setText(formatDuration(song.duration));
        holder.checkBox.setChecked(song.selected);
         com.bumptech.glide.Glide.with(context)
            .load(song.uri)
            .placeholder(R.drawable.audio_thumb)
          .error(R.drawable.audio_thumb).into(holder.thumb);
        // Odd positions use oddRowColor and even positions evenRowColor. A moved row keeps its old stripe
        // until rebound.
        holder.row.setBackgroundColor(position % 2 == 1 ? oddRowColor : evenRowColor);
        // The row's tag holds the checkbox so onRowClick can reach it from the clicked view alone.
        holder.checkBox.setTag(position);
        holder.row.setTag(holder.checkBox);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindSong((SongViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_item_song, parent,false);
        return new SongViewHolder(view);
    }

    public class SongViewHolder extends RecyclerView.ViewHolder {
        public MaterialTextView title;
        public MaterialTextView duration;
        public MaterialCheckBox checkBox;
        public View row;
        ImageView thumb;

        public SongViewHolder(View v){
            super(v);

            title = v.findViewById(R.id.tvName);
            duration = v.findViewById(R.id.tvDuration);
            checkBox = v.findViewById(R.id.checkBox1);
            row = v.findViewById(R.id.llItem);
            thumb = v.findViewById(R.id.ivThumb);
            row.setOnClickListener(clicked -> onRowClick(clicked));
        }

        /**
         * The flag is toggled on the item and then mirrored to the checkbox; row taps are the only
         * place this adapter changes it.
         */
        private void onRowClick(View v) {
          CheckBox check =  (CheckBox) v.getTag();
          int pos = this.getAdapterPosition();
          if (pos == RecyclerView.NO_POSITION) return;
          ((SongItem) items.get(pos))
            .selected = !((SongItem) items.get(pos)).selected;

          check.setChecked(((SongItem) items.get(pos)).selected);
        }
    }
}
