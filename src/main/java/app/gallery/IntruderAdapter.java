/*
 * Lists intruder records, each showing a text line naming the app, the capture time and the photo,
 * center-cropped by Glide. The list must hold IntruderRecord objects. Tapping a row opens
 * ExpandIntruderActivity with the record's path, time, app name and position as extras.
 */
package app.gallery;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;

import secret.hide.calculator.ExpandIntruderActivity;
import secret.hide.calculator.R;

public class IntruderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for string lookup, Glide and starting the detail screen.
     */
    Context context;
    private final ArrayList items;

    public IntruderAdapter(Context hostContext, ArrayList records) {
        items = records;
        context = hostContext;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new IntruderHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.intr_rawitem, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        IntruderHolder intruderHolder = (IntruderHolder) viewHolder;
        MaterialTextView titleView = intruderHolder.titleView;
        MaterialTextView timeView = intruderHolder.timeView;
        ImageView imageView = intruderHolder.thumbView;
        IntruderRecord intruderRecord = (IntruderRecord) items.get(position);
        // For appName "Gallery" the text is the text_this_guy string, then " Gallery.".
        titleView.setText(context.getResources().getString(R.string.text_this_guy) + " " + intruderRecord.appName + ".");
        timeView.setText(intruderRecord.time);
        Glide.with(context).load(intruderRecord.path).centerCrop().into(imageView);
    }

    public class IntruderHolder extends RecyclerView.ViewHolder {

        MaterialTextView titleView;
        MaterialTextView timeView;
        ImageView thumbView;

        public IntruderHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.tvTitle);
            this.timeView = itemView.findViewById(R.id.tvTime);
            this.thumbView = itemView.findViewById(R.id.imageView);

            itemView.setOnClickListener(view -> this.openIntruder(view));
        }

        /**
         * Opens the full view of the clicked intruder record.
         */
        private void openIntruder(View view) {

            // The position from the binding adapter, also sent as the "pos" extra.
            int pos = this.getBindingAdapterPosition();
            IntruderRecord intruderRecord = (IntruderRecord) items.get(pos);
            Intent intent = new Intent(context, ExpandIntruderActivity.class);
            intent.putExtra("path", intruderRecord.path);
            intent.putExtra("time", intruderRecord.time);
            intent.putExtra("appName", intruderRecord.appName);
            intent.putExtra("pos", pos);

            // NEW_TASK allows starting the activity from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
