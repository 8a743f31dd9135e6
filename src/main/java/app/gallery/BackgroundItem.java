package app.gallery;

public class BackgroundItem {
    public boolean downloaded;
    public String path;
    public String url;
    private boolean selected = false;

    /**
     * Leaves downloaded false, so BackgroundAdapter loads url and shows the download overlay.
     */
    public BackgroundItem(String path2, String url2) {
        path = path2;
        url = url2;
    }

    public BackgroundItem(String path2, String url2, boolean downloaded2) {
        path = path2;
        url = url2;
        downloaded = downloaded2;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
