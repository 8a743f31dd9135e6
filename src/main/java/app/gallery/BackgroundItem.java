/*
 * Holds one background's thumbnail path, remote URL, downloaded flag and a selection flag that
 * BackgroundAdapter shows as a tick.
 */
package app.gallery;

public class BackgroundItem {
    public boolean downloaded;
    public String path;
    public String url;
    private boolean selected = false;

    /**
     * This constructor leaves downloaded false.
     */
    public BackgroundItem(String thumbPath, String imageUrl) {
        path = thumbPath;
        url = imageUrl;
    }

    public BackgroundItem(String thumbPath, String imageUrl, boolean isDownloaded) {
        path = thumbPath;
        url = imageUrl;
        downloaded = isDownloaded;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
