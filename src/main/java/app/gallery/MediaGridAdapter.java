/*
 * Shows the files of an album in a RecyclerView grid whose cell shape follows
 * AlbumViewerActivity.itemType. Mode 1 gives quarter-width cells with an info block, mode 2
 * half-width cells of random height, mode 3 full width, mode 4 half-width squares, and any other
 * value thirds. bindItem sizes each cell, chooses the type icon and starts exactly one Glide load.
 * Photo and video tiles outside mode 1 get a ThumbLoadListener that adjusts the scale type and
 * reveals the name on failure. Selection lives in each MediaItem.selected, with selectedCount,
 * totalCount, allSelected and checkboxVisibility shared across holders. While checkboxes are
 * visible, taps and long presses toggle the checkbox instead of reaching the item listeners.
 */
package app.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import com.bumptech.glide.load.engine.GlideException;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import secret.hide.calculator.AlbumViewerActivity;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;

import app.unhide.MediaType;

import app.vault.dialog.AppUtils;

public class MediaGridAdapter
    extends RecyclerView.Adapter {

  private final LayoutInflater inflater;
  /**
   * These two fields bound the random heights used in mode 2: 120 dp and 250 dp converted to
   * pixels.
   */
  private final int thumbMin;
  private final int thumbMax;
  private final List items;
  private final Context context;
  private final Random random;
  private ItemLongClickListener longClickListener;
  private ItemClickListener clickListener;
  private SelectionListener selectionListener;
  private int gridWidth;
  /**
   * Serves both as the visibility applied to every checkbox and as the selection-mode flag read by
   * the holders.
   */
  private int checkboxVisibility = View.GONE;
  /**
   * Refreshed on each getItemCount call; toggleSelectAll and onCheckBoxClick compare against it.
   */
  private int totalCount;
  private int selectedCount;
  private boolean allSelected;

  public MediaGridAdapter(Context context, List items) {
    this.random = new Random();
    this.context = context;
    this.items = items;
    this.totalCount = items.size();
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    this.thumbMin = (int) AppUtils.dpToPx(120, context);
    this.thumbMax = (int) AppUtils.dpToPx(250, context);
    this.gridWidth = FileUtils.screenWidth - 40;

    // When FileUtils.screenWidth is 40 or less, the window's display width is used instead. This
    // needs AlbumViewerActivity.instance to be set.
    if (gridWidth < 1) {
      DisplayMetrics metrics = new DisplayMetrics();
      AlbumViewerActivity activity = AlbumViewerActivity.instance;
      WindowManager wm = activity.getWindowManager();
      wm.getDefaultDisplay().getMetrics(metrics);
      gridWidth = metrics.widthPixels;
    }
  }

  private String getFormattedFileSize(String path) {
    try {
      long size = new File(path).length();
      return formatFileSize(size);
    } catch (Exception e) {
      return "";
    }
  }

  // Layout type 2 is staggered and uses a random height per item
  private int computeHeight(int itemType, MediaItem item) {
    // Example with gridWidth 1040: mode 1 gives 260, modes 3 and 4 give 520, and the default gives
    // 346.
    if(itemType == 1){
      return  gridWidth / 4;
    }
    if(itemType == 2){
      return randomHeight(item);
    }
    if(itemType == 3 || itemType == 4){
      return gridWidth / 2;
    }
    return
      gridWidth / 3;
  }


  /**
   * A height of 0 means none has been chosen yet. The random value is stored on the item so the
   * staggered layout stays the same across rebinds. nextInt's bound is exclusive, so for thumbMin
   * 360 and thumbMax 750, nextInt(391) yields 360 to 750 inclusive.
   */
  private int randomHeight(MediaItem item) {
    if (item.getHeight() == 0) {
      int height = this.thumbMin + this.random.nextInt(this.thumbMax - this.thumbMin + 1);
      item.setHeight(height);
      return height;
    } else {
      return item.getHeight();
    }
  }

  private String formatDate(String path) {
    try {

      File file = new File(path);

      SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
      return format.format(file.lastModified());
    } catch (Exception ex) {
      return "";
    }
  }

  /**
   * Example with gridWidth 1040: mode 1 gives 260, mode 3 gives 1040, modes 2 and 4 give 520, and
   * others give 346.
   */
  private int computeWidth(int itemType) {
    if (itemType == 1) {
      return gridWidth / 4;
    }
    if(itemType == 3){
      return gridWidth;
    }
    if(itemType == 2 || itemType == 4){
      return gridWidth / 2;
    }
    else{
      return gridWidth / 3;
    }
  }

  private void applySize(View view, int itemType, MediaItem item) {
    view.getLayoutParams()
        .width = computeWidth(itemType);
    view.getLayoutParams()
        .height = computeHeight(itemType, item);
  }

  public ArrayList getSelectedItems() {
    ArrayList<MediaItem> list = new ArrayList<>();

    // Skips the scan when the counter says nothing is selected.
    if (this.selectedCount < 1) {
      return list;
    }

    for (int i = 0; i < this.items.size(); i++) {
      MediaItem item = (MediaItem) this.items.get(i);
      if (item.selected) {

        list.add(item);
      }
    }

    return list;
  }

  public ArrayList getSelectedPaths() {
    ArrayList<String> list = new ArrayList<>();

    if (this.selectedCount < 1) {
      return list;
    }

    // Only the first thousand items are looked at
    int cap = 0;
    // cap counts items examined, not items selected. With 1500 items, a selection at index 1200 is
    // therefore not returned.
    for (int i = 0; i < this.items.size(); i++) {
      if (cap > 999) {
        return list;
      }
      MediaItem item = (MediaItem) this.items.get(i);
      if (item.selected) {

        list.add(item.path);
      }
      cap++;
    }

    return list;
  }

  public void bindItem(
      MediaViewHolder holder,
      int position) {

    // The layout mode is read from the static field on every bind, so a mode change takes effect
    // only when items are rebound.
    int itemType = AlbumViewerActivity.itemType;
    MediaItem item = (MediaItem) this.items.get(holder.getAdapterPosition());

    int computedWidth = computeWidth(itemType);
    int computedHeight = computeHeight(itemType, item);

    String path = item.path;
    String fileName = new java.io.File(path)
        .getName();
    MediaType type = FileUtils.getFileType(this.context,
      fileName);

    // The border, thumbnail and checkbox all get the same size so they overlap as one cell.
    applySize(holder.border, itemType, item);
    applySize(holder.thumb, itemType, item);
    applySize(holder.checkBox, itemType, item);

    // Reset on every bind because ThumbLoadListener.onLoadFailed switches a recycled holder to FIT_XY.
    holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);

    ImageView playBtn = holder.playIcon;

    if (type ==  MediaType.VIDEO) {
      playBtn.setVisibility(View.VISIBLE);
    }
    else {
      playBtn.setVisibility(View.GONE);
    }

    int iconRes = FileUtils.getFileIcon(type);
    LinearLayout infoLayout = holder.infoLayout;

    // Mode 1 always shows the info block and hides the name. The other modes show the name only
    // for files that are neither photo nor video.
    if (itemType ==  1) {
      infoLayout.setVisibility(View.VISIBLE);
      holder.fileName.setVisibility(View.GONE);
    }
    else {
      infoLayout.setVisibility(View.GONE);

      if (type !=  MediaType.VIDEO && type !=  MediaType.PHOTO) {
        holder.fileName.setVisibility(View.VISIBLE);
      }
      else {
        holder.fileName.setVisibility(View.GONE);
        com.bumptech.glide.Glide.
          with(this.context)
            .load(item.path)
            .override(computedWidth, computedHeight)
            .error(iconRes)
        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(100))

            .listener(
              new ThumbLoadListener(
                this.context,
                holder
                 
              )
            )
            .into(holder.thumb);
      }
    }

    // This covers mode 1 and non-media files in the other modes. Together with the branch above,
    // each bind starts exactly one Glide load.
    if ((type !=  MediaType.VIDEO && type !=  MediaType.PHOTO)
        || itemType ==  1) {
      com.bumptech.glide.Glide.with(this.context)
        .load(item.path)
            .override(computedWidth, computedHeight)
            .error(iconRes)
        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(100))

            .into(holder.thumb);
    }
    holder.fileName
        .setText(fileName);
    holder.title.setText(fileName);
    holder.size.setText(getFormattedFileSize(path));
    holder.date.setText(formatDate(path));
    holder.checkBox.setVisibility(this.checkboxVisibility);
    // The tag stores the bind position, which onCheckBoxClick reads back to find the item.
    holder.checkBox.setTag(position);
    CheckBox checkBox = holder.checkBox;
    boolean isSelected = item.selected;
    // setChecked does not fire the checkbox's OnClickListener, so rebinding never changes
    // selectedCount.
    checkBox.setChecked(isSelected);
  }
  @Override
  public MediaViewHolder onCreateViewHolder(
      ViewGroup parent, int viewType) {
    View itemView = this.inflater.inflate(R.layout.raw_item_images, parent, false);

    return new MediaViewHolder(itemView);
  }

  /**
   * Leaves selection mode by clearing every flag, the count and the checkboxes, without calling
   * selectionListener.
   */
  public void clearSelection() {
    for (int i = 0; i < items.size(); i++) {
      ((MediaItem) this.items.get(i)).selected = false;
    }

    this.allSelected = false;
    this.checkboxVisibility = View.GONE;
    this.selectedCount = 0;
    notifyDataSetChanged();
  }

  public void toggleSelectAll() {
    this.allSelected = !this.allSelected;

    for (int i = 0; i < items.size(); i++) {
      ((MediaItem) this.items.get(i)).selected = this.allSelected;
    }

    // totalCount is whatever the last getItemCount call stored. selectionListener must be set,
    // since it is called without a null check.
    this.selectedCount = this.allSelected ?
      this.totalCount : 0;

    this.selectionListener.onSelectionChanged(this.selectedCount);

    notifyDataSetChanged();
  }

  public void setOnItemClickListener(ItemClickListener listener) {
    this.clickListener = listener;
  }

  public void setOnItemLongClickListener(ItemLongClickListener listener) {
    this.longClickListener = listener;
  }

  public void setSelectionListener(SelectionListener listener) {
    this.selectionListener = listener;
  }

  /**
   * Each call adds one to selectedCount whatever the item's state was, so it is meant for an item
   * not yet selected. It also turns on selection mode.
   */
  public void selectItem(int position) {
    ((MediaItem) this.items.get(position))
        .setSelected(true);
    this.checkboxVisibility = View.VISIBLE;

    this.selectedCount++;
    if (this.selectionListener != null) {
      this.selectionListener.onSelectionChanged(this.selectedCount);
    }

    notifyDataSetChanged();
  }

  /**
   * Resets the count to 0 and reports 0 without touching the item flags. selectionListener must be
   * set.
   */
  public void setCheckboxVisibility(int visibility) {
    this.checkboxVisibility = visibility;
    this.selectedCount = 0;

    this.selectionListener.onSelectionChanged(0);

    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    this.totalCount = this.items.size();
    return this.totalCount;
  }

  /**
   * The unit index is floor(log base 1024 of bytes). Example: 1536 gives index 1 and 1536 / 1024 =
   * 1.5, so "1.5 kB". 1023 gives index 0, so "1,023 B".
   */
  public String formatFileSize(long bytes) {
    if (bytes <= 0) {
      return "0 B";
    }

    String[] units = {
        "B",
        "kB",
        "MB",
        "GB",
        "TB"
    };
    int unitIndex = (int) (Math.log10(bytes) / Math.log10(1024));

    return new DecimalFormat("#,##0.#").format((double) bytes /
      Math.pow(1024, unitIndex)) + " " + units[unitIndex];
  }

  @Override
  public long getItemId(int pos) {
    return pos;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((MediaViewHolder) holder, position);
  }

  public class MediaViewHolder
      extends RecyclerView.ViewHolder {

    private final ImageView thumb;
    private final FrameLayout border;
    private final ImageView playIcon;
    private final LinearLayout infoLayout;
    private final MaterialTextView fileName;
    private final MaterialTextView title;
    private final MaterialTextView date;
    private final MaterialTextView size;
    private final CheckBox checkBox;
    public MediaViewHolder(
        View v) {

      super(v);

      this.thumb = v.findViewById(R.id.ivAlbumThumb);
      this.border = v.findViewById(R.id.fl_border);
      this.playIcon = v.findViewById(R.id.ivPlaybtn);
      this.infoLayout = v.findViewById(R.id.layoutInfo);
      this.fileName = v.findViewById(R.id.tvFileName);
      this.title = v.findViewById(R.id.title);
      this.date = v.findViewById(R.id.date);
      this.size = v.findViewById(R.id.size);
      this.checkBox = v.findViewById(R.id.checkBox1);
      this.checkBox.setOnClickListener(
        vv -> onCheckBoxClick(vv));

      v.setOnClickListener(vv -> onItemClick(vv));
      v.setOnLongClickListener(vv -> onItemLongClick(vv));
    }

    private void onCheckBoxClick(View view) {
      int pos = (int)view.getTag();

      MediaItem item = (MediaItem) MediaGridAdapter.this.items.get(pos);
      // nowSelected is the flipped selection as 1 or 0, and it drives both the item flag and the
      // counter change.
      int nowSelected = !item.selected ? 1
        : 0;


      ((MediaItem) MediaGridAdapter.this.items.get(pos)).setSelected(nowSelected == 1);

      if (nowSelected == 1) {
        MediaGridAdapter.this.selectedCount++;
      } else {
        MediaGridAdapter.this.selectedCount--;
      }

      // Kept in step so that a later toggleSelectAll flips from the state the user actually built.
      MediaGridAdapter.this.allSelected =
        MediaGridAdapter.this.selectedCount == MediaGridAdapter.this.totalCount;

      if (MediaGridAdapter.this.selectionListener != null) {
        MediaGridAdapter.this.selectionListener.onSelectionChanged(MediaGridAdapter.this.selectedCount);
      }
    }

    private void onItemClick(View v) {
      // CheckBox.performClick toggles the box and then runs onCheckBoxClick, so a tap in selection
      // mode updates the item and the counts.
      if (MediaGridAdapter.this.checkboxVisibility == View.VISIBLE) {
        this.checkBox.performClick();
        return;
      }
      ItemClickListener listener = MediaGridAdapter.this.clickListener;
      // clickListener must be set before taps arrive outside selection mode.
      listener.onItemClick(v, this.getAdapterPosition());
    }

    private boolean onItemLongClick(View v) {
      if (MediaGridAdapter.this.checkboxVisibility == View.VISIBLE) {
        this.checkBox.performClick();
      } else {
        ItemLongClickListener listener = MediaGridAdapter.this.longClickListener;
        listener.onItemLongClick(this.getAdapterPosition());
      }
      // Consuming the long press in both branches stops a click from following on release.
      return true;
    }
  }

  /**
   * It is attached only to photo and video loads outside mode 1, and it keeps the holder it was
   * created for.
   */
  public class ThumbLoadListener
      implements com.bumptech.glide.request.RequestListener {
    ThumbLoadListener(Context context, MediaViewHolder holder) {
      this.holder = holder;
      this.context = context;
    }

    @Override
    public boolean onResourceReady(Object res, Object model,
                                   com.bumptech.glide.request.target.Target target,
                                   com.bumptech.glide.load.DataSource dataSource,
                                   boolean isFirst) {
      // Returning false from setCenterCrop lets Glide go on to set the drawable and run the
      // cross-fade.
      return setCenterCrop(
        (Drawable)res,
        model,
        target,
        dataSource,
        isFirst
      );
    }

    @Override
    public boolean onLoadFailed(
        GlideException e,
        Object model,
        com.bumptech.glide.request.target.Target target,
        boolean isFirst) {

      // FIT_XY stretches the error icon to fill the cell, and the file name fades in. Returning
      // false lets Glide show the error drawable.
      this.holder.thumb
        .setScaleType(ImageView.ScaleType.FIT_XY);
      this.holder.fileName
        .setVisibility(View.VISIBLE);
      this.holder.fileName.startAnimation(
        AnimationUtils.loadAnimation(this.context,
        android.R.anim.fade_in
      ));

      return false;
    }

    MediaViewHolder holder;
    Context context;

/**
 * Restores CENTER_CROP on a holder that an earlier onLoadFailed call may have set to FIT_XY. Returning false
 * leaves the load to continue normally.
 */
public boolean setCenterCrop(Drawable res, Object model,
                             com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource,
                             boolean isFirst) {
  this.holder.thumb
      .setScaleType(ImageView.ScaleType.CENTER_CROP);
  return false;
}
}
}
