/*
 * Binds album entries to tiles that show a cover image, the album name and its item count, and
 * forwards tile taps by position to an ItemClickListener set through setOnItemClickListener.
 */
package gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import app.gallery.ItemClickListener;
import common.FileItem;
import secret.hide.calculator.R;

/**
 * Album tiles: the newest item of each bucket as cover, the folder name and the item count.
 */
public class VideoAlbumAdapter extends RecyclerView.Adapter<VideoAlbumAdapter.Holder> {
    private final Context context;
    /**
     * Elements are cast to FileItem when bound, so the list must hold only FileItem objects.
     */
    private final ArrayList albums;
    private ItemClickListener listener;

    public VideoAlbumAdapter(Context context, ArrayList albums) {
        this.context = context;
        this.albums = albums;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_video_album, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        FileItem album = (FileItem) albums.get(position);
        // The cover is whatever the entry's uri points to, cropped to fill the tile.
        Glide.with(context).load(album.uri).centerCrop().into(holder.cover);
        holder.name.setText(album.name);
        // String.valueOf is needed: setText with an int would look the number up as a string
        // resource id.
        holder.count.setText(String.valueOf(album.count));
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView name, count;

        Holder(View view) {
            super(view);
            cover = view.findViewById(R.id.ivCover);
            name = view.findViewById(R.id.tvAlbumName);
            count = view.findViewById(R.id.tvCount);
            view.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                // Taps before a listener is set, or while the holder has no position, are ignored.
                if (listener != null && position != RecyclerView.NO_POSITION) listener.onItemClick(v, position);
            });
        }
    }
}
