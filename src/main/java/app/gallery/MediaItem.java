package app.gallery;

import secret.hide.calculator.FileUtils;

import app.unhide.MediaType;

public class MediaItem implements Comparable {
  public String path;
  public long modifiedTime;
  public MediaType fileType;
  public boolean selected;
  int height = 0;

  public MediaItem(String path) {
    this.path = path;
  }

  /**
   * With FileUtils.groupByType set, items of different types order by type index before time. Only
   * equal types or equal times fall through.
   */
  public int compareMedia(MediaItem other) {
    if (FileUtils.groupByType) {
      MediaType thisType = fileType;
      MediaType otherType = other.fileType;
      if (thisType != otherType) {
        int index = FileUtils.getFileTypeIndex(thisType);
        return index - FileUtils.getFileTypeIndex(otherType);
      }
    }

    long otherTime = other.modifiedTime;
    long thisTime = this.modifiedTime;
    if (otherTime != thisTime) {
      // oldestFirst true puts older items first, and false puts newest first. Equal times compare
      // as 0.
      return FileUtils.oldestFirst
          ? otherTime < thisTime ? 1 : -1
          : otherTime > thisTime ? 1 : -1;
    }
    return 0;
  }
  @Override
  public int compareTo(Object obj) {
    MediaItem  other = (MediaItem) obj;
    return compareMedia(other) ;
  }
  
  public int getHeight() {
    return height;
  }

  public void setSelected(boolean isSelected) {
    selected = isSelected;
  }

  public void setHeight(int height) {
    this.height = height;
  }

}
