/*
 * One type carries three kinds of row, told apart by the constructor that built it. With a
 * PackageItemInfo it is an app whose label and icon can be loaded. With only a title and a
 * category it is a header. With isAd it is a house ad with text and links. Sorting and equality
 * both depend on category, which keeps headers and their apps grouped together.
 */
package app.vault.dialog;

import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.Objects;

/**
 * One row of AppListAdapter: an app of a category, the title of a category, or a house ad.
 * Rows sort by descending category, so each title (odd number) comes right before its apps, and
 * the apps of a category by label.
 */
public class AppEntry implements Comparable<AppEntry> {
    public String title;
    public String packageName;
    public int category;
    public boolean locked;
    public boolean isAd;
    public String description;
    public String storeUrl;
    public String iconUrl;
    /**
     * Non-null only for app rows; isApp and getIcon test it.
     */
    private PackageItemInfo info;

    public AppEntry(String label, PackageItemInfo info, int category) {
        this.title = label;
        this.info = info;
        // Read from info, so this constructor needs a non-null info.
        this.packageName = info.packageName;
        this.category = category;
    }

    public AppEntry(String title, int category) {
        this.title = title;
        this.category = category;
    }

    /**
     * category stays 0 here, so house ads sort after every row with a positive category.
     */
    public AppEntry(boolean isAd, String title, String description, String storeUrl, String iconUrl) {
        this.isAd = isAd;
        this.title = title;
        this.description = description;
        this.storeUrl = storeUrl;
        this.iconUrl = iconUrl;
    }

    public boolean isApp() {
        return info != null;
    }

    public String getLabel(PackageManager packageManager) {
        // A set title wins; only a null title makes it load the app's label from info.
        return title != null ? title : String.valueOf(info.loadLabel(packageManager));
    }

    public Drawable getIcon(PackageManager packageManager) {
        return info == null ? null : info.loadIcon(packageManager);
    }

    @Override
    public int compareTo(AppEntry other) {
        if (category != other.category) {
            // The arguments are swapped to get descending order: category 3 sorts before category
            // 2.
            return Integer.compare(other.category, category);
        }
        // String.valueOf turns a null title into the text "null", so a null title sorts as that
        // word and does not throw.
        return String.valueOf(title).compareToIgnoreCase(String.valueOf(other.title));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppEntry)) {
            return false;
        }
        AppEntry other = (AppEntry) o;
        // App rows match on category, ad flag and package name. Other rows have a null
        // packageName, so they must also share the same title.
        return category == other.category && isAd == other.isAd
                && Objects.equals(packageName, other.packageName)
                && (isApp() || Objects.equals(title, other.title));
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals always compares, so equal entries hash alike; rows that
        // differ only by title share a hash but stay unequal.
        return Objects.hash(category, packageName);
    }
}
