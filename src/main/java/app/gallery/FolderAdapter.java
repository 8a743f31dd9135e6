/*
 * Feeds a RecyclerView grid that mixes folder tiles with up to three shortcut tiles: add folder,
 * app lock and browser. getItemViewType turns each FolderItem's flags into view types 1 to 3,
 * which share one shortcut layout, or 0, which uses the folder layout. Binding a folder tile lists
 * that directory there and then through loadFolder. loadFolder sorts the entries, stores the first
 * one's path in the shared firstPath field and returns the count, and the bind reads firstPath to
 * choose the thumbnail and the video badge. setSortOrder changes the time order both here and in
 * the global FileUtils flag.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.example.browser.MainBrowserActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import secret.applock.ListApplicationActivity;
import secret.hide.calculator.AllItemActivity;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;

import app.unhide.MediaType;

/**
 * Each element of items is cast to FolderItem when the view type is chosen and when a folder tile
 * is bound.
 */
public class FolderAdapter
    extends RecyclerView.Adapter {

  private final LayoutInflater inflater;
  private final List items;
  private final Activity activity;
  /**
   * The two listeners serve folder tiles only, through FolderViewHolder; shortcut tiles get their
   * own click handlers in onBindViewHolder.
   */
  private ItemLongClickListener longClickListener;
  private ItemClickListener clickListener;
  private boolean oldestFirst;
  /**
   * Holds the absolute path of the first entry of the folder loaded last, after sorting. It is
   * empty when listing failed or the folder was empty.
   */
  private String firstPath;
  /**
   * Screen width less 50 px; each tile side is a third of this.
   */
  private final int gridWidth = FileUtils.screenWidth - 50;
  private final int screenHeight = FileUtils.screenHeight;

  /**
   * Tiles are squares of gridWidth / 3. For example, FileUtils.screenWidth 1130 gives gridWidth
   * 1080 and 360 px tiles.
   */
  public FolderAdapter(Activity activity, List items, boolean oldestFirst) {
    this.activity = activity;
    this.oldestFirst = oldestFirst;
    this.items = items;
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * The view argument is unused. It lets the method serve as the tile's click lambda body.
   */
  private void openBrowser(View view){
    activity.startActivity(new Intent(activity,MainBrowserActivity.class));
  }
  private void openAppLock(View view){
    activity.startActivity(new Intent(activity, ListApplicationActivity.class));
  }

  /**
   * Does nothing when no AllItemActivity instance is registered, so the tap is then silently
   * ignored.
   */
  private static void showCreateFolderDialog(View view){
    AllItemActivity allItems = AllItemActivity.currentInstance;
    if (allItems == null) {
      return;
    }

    allItems.showCreateFolderDialog();
  }

  /**
   * oldestFirst true puts older files first, and false puts newest first. Equal times
   * return 0.
   */
  private int compareByModified(File a, File b) {
    long timeA = a.lastModified();
    long timeB = b.lastModified();
    if (timeA == timeB) return 0;

    // Example: with oldestFirst true, timeA 100 and timeB 200 give -1, so a sorts first. With
    // false the same times give 1, so b comes first.
    return this.oldestFirst
        ? timeA < timeB ? -1 : 1
        : timeA > timeB ? -1 : 1;
  }

  private int compareByFileType(File a, File b) {

    int typeA = FileUtils.getFileTypeIndex(FileUtils.getFileType(activity, a.getName()));
    int typeB = FileUtils.getFileTypeIndex(FileUtils.getFileType(activity, b.getName()));
    // Ascending by type index, so the type with the lower index is grouped first.
    return typeA - typeB;
  }

  /**
   * Counts every entry that listFiles returns, subfolders included. listFiles gives null for a
   * path that is not a readable directory, which throws at files.length. An empty directory throws
   * at files[0]. Both land in the catch, giving 0 and an empty firstPath.
   */
  private int loadFolder(String path) {
    try {
      File[] files = new File(path).listFiles();
      int len = files.length;

      // With zero or one entry there is nothing to order.
      if (len > 1) {
        // Sort by modification time, then group by file type when enabled
        Arrays.sort(files, (a, b) -> compareByModified(a, b));
        if (FileUtils.groupByType) {
          // Arrays.sort on objects is stable, so this second pass groups by type while keeping the
          // time order from the first pass within each type.
          Arrays.sort(files, (first, second) -> compareByFileType(first, second));
        }
      }
      // After sorting, this is the newest or oldest file of the first type group, and it becomes
      // the folder thumbnail.
      this.firstPath = files[0].getAbsolutePath();
      return len;
    }
    catch (Exception ex) {
      this.firstPath = "";
      return 0;
    }
  }

  public void setOnItemClickListener(ItemClickListener listener) {
    this.clickListener = listener;
  }

  public void setOnItemLongClickListener(ItemLongClickListener listener) {
    this.longClickListener = listener;
  }

  /**
   * Also writes FileUtils.oldestFirst, which MediaItem.compareMedia reads. This one switch sets the
   * time order for both folders and media items.
   */
  public void setSortOrder(boolean oldestFirst) {
    FileUtils.oldestFirst = oldestFirst;
    this.oldestFirst = oldestFirst;
    // A full rebind relists every folder, so the new order shows in the thumbnails straight away.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return this.items.size();
  }

  @Override
  public long getItemId(int pos) {
    return pos;
  }

  @Override
  public int getItemViewType(int pos) {
    // When several flags are set, browser wins over app lock, which wins over add folder.
    return ((FolderItem)items.get(pos)).isBrowser ? 3
      : ((FolderItem)items.get(pos)).isAppLock ? 2
      : ((FolderItem)items.get(pos)).isAddFolder ? 1 : 0;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;

    // All three shortcut kinds share one layout; onBindViewHolder fills in their icon, label and
    // action.
    switch (viewType) {
      case 1:
      case 2:
      case 3:
        view = inflater.inflate(
          R.layout.raw_item_applock_browser,
          parent,
          false
        );

        return new ShortcutViewHolder(view);

      default:
        view = inflater.inflate(
          R.layout.raw_item_folders,
          parent,
          false
        );

        return new FolderViewHolder(view);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    switch (getItemViewType(position)) {
      case 1:
        ShortcutViewHolder addFolderHolder = (ShortcutViewHolder) holder;
        addFolderHolder.thumb.setImageResource(R.drawable.add_folder_new);
        addFolderHolder.label.setText(R.string.new_folder);
        addFolderHolder.itemView.setOnClickListener(v -> showCreateFolderDialog(v));
        // The layout params are written directly so the tile is square, gridWidth / 3 on each
        // side.
        addFolderHolder.container.getLayoutParams()
          .width = this.gridWidth / 3;
        addFolderHolder.container
          .getLayoutParams()
          .height = this.gridWidth / 3;
        break;

      case 2:
        ShortcutViewHolder appLockHolder = (ShortcutViewHolder) holder;
        appLockHolder.thumb.setImageResource(R.drawable.applock_new);
        appLockHolder.label.setText(R.string.app_lock);
        appLockHolder.itemView.setOnClickListener(v -> openAppLock(v));
        appLockHolder.container.getLayoutParams()
          .width = this.gridWidth / 3;
        appLockHolder.container
          .getLayoutParams()
          .height = this.gridWidth / 3;
        break;

      case 3:
        ShortcutViewHolder browserHolder = (ShortcutViewHolder) holder;
        browserHolder.thumb.setImageResource(R.drawable.browser_new);
        browserHolder.label.setText(R.string.descr_browser);
        browserHolder.itemView.setOnClickListener(v -> openBrowser(v));
        browserHolder.container.getLayoutParams()
          .width = this.gridWidth / 3;
        browserHolder.container
          .getLayoutParams()
          .height = this.gridWidth / 3;
        break;

      default:
        FolderViewHolder folderHolder = (FolderViewHolder) holder;
        int tileSize = gridWidth / 3;
        folderHolder.container.getLayoutParams().width = tileSize;
        folderHolder.container.getLayoutParams().height = tileSize;

        FolderItem folder = (FolderItem) this.items.get(position);
        String folderName = folder.name;
        this.firstPath = "";
        int count = loadFolder(folder.path);
        // The fresh count is written back onto the FolderItem on every bind.
        folder.count = count;

        folderHolder.nameText.setText(folderName);
        folderHolder.countText.setText("(" + count + ")");

        File firstFile = new File(this.firstPath);
        String fileName = firstFile.getName();
        MediaType type = FileUtils.getFileType(activity, fileName);

        // Glide loads the first file and shows the type's folder icon on failure. The signature is
        // keyed on lastModified, so a changed file does not reuse a stale cached thumbnail.
        if (count > 0) {
          int thumbResId = FileUtils.getFolderIcon(type);
          com.bumptech.glide.Glide
              .with(this.activity)
              .load(this.firstPath)
              .error(thumbResId)
              .signature(
                new com.bumptech.glide.signature.ObjectKey(
                  new File(this.firstPath).lastModified()
                )
              )
              .transition(
                com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(120)
              )
              .into(folderHolder.thumb);
        }
        else {
         folderHolder.thumb.setImageResource(R.drawable.transparent);
          int fallbackRes;
          // The checks are case-sensitive substring matches taken in order. For example, "My
          // Pictures" gets images_new, while "pictures" falls through to empty_folder_icon.
          if (folderName.contains("Pictures")) {
            fallbackRes = R.drawable.images_new;
          }
          else if (folderName.contains("Videos")) {
            fallbackRes = R.drawable.videos_new;
          }

          else if (folderName.contains("Files")) {
            fallbackRes = R.drawable.files_new;
          } 

else {
            fallbackRes = R.drawable.empty_folder_icon;
          }

          // Going through Glide replaces any request still attached to this recycled ImageView
          // from an earlier bind. The fallback drawable is shown as both placeholder and error.
          com.bumptech.glide.Glide
              .with(this.activity)
              .load("")
              .placeholder(fallbackRes)
              .error(fallbackRes)
              .into(folderHolder.thumb);
        }

        // The play badge shows only when the folder's first file is a video.
        folderHolder.videoIcon.setVisibility(type == MediaType.VIDEO
          ? View.VISIBLE
          : View.GONE
        );
        break;
    }
  }


  /**
   * It is an inner class so that its handlers can reach the adapter's listener fields.
   */
  public class FolderViewHolder
      extends  RecyclerView.ViewHolder {

    TextView countText;
    TextView nameText;
    ImageView thumb;
    ImageView videoIcon;
    FrameLayout container;

    public FolderViewHolder(View v) {
      super(v);
      this.countText = v.findViewById(R.id.tvFilesCount);
      this.thumb = v.findViewById(R.id.ivAlbumThumb);
      this.videoIcon = v.findViewById(R.id.iv_thumb);
      this.container = v.findViewById(R.id.layout_main);
      this.nameText = v.findViewById(R.id.tvAlbumName);
      
      // The handlers are attached once per holder and look up the adapter position at tap time, so
      // they stay right after the holder is recycled.
      v.setOnClickListener(vv -> onItemClick(vv));
      v.setOnLongClickListener(vv -> onItemLongClick(vv));
    }

    private void onItemClick(View v) {
      // NO_POSITION comes up while the item is being removed or a layout is pending, and such taps
      // are dropped.
      if (this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
      // setOnItemClickListener must have been called before any folder tile is tapped.
      clickListener.onItemClick(v, this.getAdapterPosition());
    }

    /**
     * Returning true consumes the long press, so Android delivers no click on
     * release. setOnItemLongClickListener must be set first.
     */
    private boolean onItemLongClick(View v) {
      if (this.getAdapterPosition() == RecyclerView.NO_POSITION) return true;
      longClickListener.onItemLongClick(this.getAdapterPosition());
      return true;
    }
  }

  /**
   * It is static because it needs no adapter state; its click action is set on every bind.
   */
  public static class ShortcutViewHolder
      extends RecyclerView.ViewHolder {

    ConstraintLayout container;
    ImageView thumb;
    TextView label;

    public ShortcutViewHolder(View v) {
      super(v);
      this.container = v.findViewById(R.id.layout_main);
      this.thumb = v.findViewById(R.id.ivAlbumThumb);
      this.label = v.findViewById(R.id.tvAlbumName);
    }
  }
}
