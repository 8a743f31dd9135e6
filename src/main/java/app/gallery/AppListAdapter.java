/*
 * Builds and shows a RecyclerView list of the device's apps, grouped into categories with title
 * rows, showing each app's lock state, with optional ad rows. The constructor starts a background
 * AsyncTask that collects installed and launcher apps into loadedApps and sets each entry's lock
 * state from AppLockStore. On the UI thread, finishLoad copies that set into items, sorts it and
 * inserts ads every ten rows starting at index 15. View types 0, 1 and 2 map each AppEntry to an
 * app, title or ad holder. App-row taps go to OnItemClickListener, title select-all taps send that
 * category's apps to the ListItemCallback, ad taps open a store page, and listListener hears about
 * select-all changes and about loading finishing.
 */
package app.gallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.vault.dialog.ActionCallback;
import app.vault.dialog.AppEntry;
import app.vault.dialog.AppLockStore;
import app.vault.dialog.AppUtils;
import app.vault.dialog.ListItemCallback;
import app.vault.dialog.AdGift;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.MyApplication;
import secret.hide.calculator.R;

/**
 * Raw RecyclerView.Adapter, so each holder is cast according to the view type that getItemViewType
 * returns.
 */
public class AppListAdapter extends RecyclerView.Adapter {

    /**
     * Receives the tapped view, the category number and that category's app entries from a title's
     * select-all button. It is called with no null check, so it must be set before any tap.
     */
    ListItemCallback selectListener;
    /**
     * Receives app-row taps with the row view and its adapter position. It must be set before the
     * first tap.
     */
    OnItemClickListener itemClickListener;
    private final Activity activity;
    /**
     * Filled by loadApps on the background thread. finishLoad copies it into items on the UI
     * thread, and after that the list reads only items.
     */
    private final Set<AppEntry> loadedApps;
    /**
     * When true, finishLoad inserts no ad rows.
     */
    private final boolean hideAds;
    /**
     * Last select-all state reported through listListener. updateSelectAll compares against it, so
     * a repeated value is not reported again.
     */
    private boolean allSelected;
    private final PackageManager packageManager;
    private final LayoutInflater inflater;
    /**
     * Rows in display order: app entries, category titles and ads. It stays empty until finishLoad
     * replaces it, and every position passed to this adapter indexes it.
     */
    private List<AppEntry> items;
    /**
     * Gets onToggled when select-all changes and onClicked once loading finishes. It may be null.
     */
    private ActionCallback listListener;

    /**
     * The host Activity is used to inflate rows, to get the PackageManager, to look up title
     * strings and to start store intents.
     */
    public AppListAdapter(Activity hostActivity, boolean adsHidden) {
        activity = hostActivity;
        hideAds = adsHidden;
        inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        packageManager = hostActivity.getPackageManager();
        // A HashSet keeps entries distinct by AppEntry's equals and hashCode, so the row order
        // before sortApps is not defined.
        loadedApps = new HashSet();
        items = new ArrayList();
        // Loading starts at construction. getItemCount returns 0 until finishLoad replaces items.
        new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Adds the installed social, important and system apps and the category titles.
     *
     * @param entries collection the entries are added to
     */
    private void addInstalledApps(Collection<AppEntry> entries) {

        // A package counts as social only if it is a key of AppUtils.packageColors.
        List<String> socialPackages = new ArrayList<>(AppUtils.packageColors.keySet());
        // Fixed package lists for the important group (category 6) and the system group (category
        // 4).
        List<String> importantPackages = Arrays.asList(
                "com.android.vending",  // play store
                "com.android.settings"); // settings
        List<String> systemPackages = Collections.singletonList(
                "com.android.dialer");
        // These record whether an app of each group has been seen yet. A group's title row is
        // added only once that flag is set.
        boolean hasAddedSystemApp = false;
        boolean hasAddedImportantApp = false;
        boolean hasAddedSocialApp = false;

        // Flags of 0 asks for all installed applications with no extra metadata. A package found
        // in more than one list gets one entry per list.
        for (ApplicationInfo applicationInfo : packageManager
                .getInstalledApplications(0)) {

            // Social apps take category 8, and their title uses 9.
            if (socialPackages.contains(applicationInfo.packageName)) {
                String label = applicationInfo
                        .loadLabel(packageManager)
                        .toString();
                entries.add(new AppEntry(label,
                        applicationInfo,
                        8));
                hasAddedSocialApp = true;
            }

            if (importantPackages.contains(applicationInfo.packageName)) {
                entries.add(new AppEntry(applicationInfo.loadLabel(packageManager).toString(),
                        applicationInfo,
                        6));
                hasAddedImportantApp = true;
            }
            if (systemPackages.contains(applicationInfo.packageName)) {
                entries.add(new AppEntry(applicationInfo.loadLabel(packageManager).toString(),
                        applicationInfo,
                        4));
                hasAddedSystemApp = true;
            }

            // Title rows use category 3 for the general apps title, 9 for social, 7 for important
            // and 5 for system. Where they land after sorting depends on AppEntry's ordering.
            entries.add(new AppEntry(activity.getString(R.string.applist_tit_apps),
                    3));
            if (hasAddedSocialApp) entries.add(new AppEntry(activity.getString(R.string.applist_tit_social),
                    9));
            if (hasAddedImportantApp) entries.add(new AppEntry(activity.getString(R.string.applist_tit_important),
                    7));
            if (hasAddedSystemApp) entries.add(new AppEntry(activity.getString(R.string.applist_tit_system),
                    5));
        }
    }

    /**
     * Takes the category from the row just after the title, so a title must be directly followed
     * by one of its apps, and position + 1 must be in range. Example: a title at 0 whose row 1 has
     * category 8 sends every app row with category 8 to selectListener, wherever those rows are.
     */
    private void selectCategory(int position, View view) {
        int targetCategory = ((AppEntry) items.get(position + 1)).category;
        ArrayList categoryApps = new ArrayList();
        for (AppEntry appEntry : items) {
            if (appEntry.isApp() && appEntry.category == targetCategory) {
                categoryApps.add(appEntry);
            }
        }
        selectListener.onItemsChanged(view, targetCategory, categoryApps);
    }

    /**
     * Updates the select-all state and notifies the list listener when it changes.
     *
     * @param selected whether every app is now selected
     */
    private void updateSelectAll(boolean selected) {
        // Only a real change is stored and reported, so calling this twice with the same value
        // notifies listListener once.
        if (allSelected != selected) {
            allSelected = selected;
            if (listListener != null) {
                listListener.onToggled(allSelected);
            }
        }
    }

    /**
     * Opens the market page of the app id in the given URL, falling back to the URL itself.
     *
     * @param storeUrl the ad's store URL
     */
    private void openMarket(String storeUrl) {
        try {
            // The package id is everything after the last "?id=". For a URL ending in
            // "details?id=com.example.app", adding 4 to the marker's index skips the marker and
            // leaves "com.example.app".
            String packageName = storeUrl.substring(storeUrl.lastIndexOf("?id=") + 4);
            Intent targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            // NEW_TASK is set on both intents, so the store or the browser opens in its own task.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(targetIntent);
        } catch (ActivityNotFoundException e) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(webIntent);
        }
    }

    /**
     * The returned entry may be a title or ad row, not only an app; isApp tells them apart.
     */
    public AppEntry getAppAt(int position) {
        return this.items.get(position);
    }

    /**
     * Populate app list; finishLoad puts it in use.
     */
    void loadApps() {

        // Runs on the AsyncTask worker thread, so it must not touch views. It only fills
        // loadedApps and writes to the lock store.
        AppLockStore lockStore = AppLockStore.getInstance(this.activity);

        // add installed popular apps, dialer, markets.
        addInstalledApps(loadedApps);

        // Launcher activities are the apps a user can open. The adapter's own package is skipped
        // so it never lists itself.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            if (!activity.getPackageName().equals(resolveInfo.activityInfo.packageName)) {
                AppEntry entry = new AppEntry(resolveInfo.loadLabel(packageManager).toString(),
                        resolveInfo.activityInfo,
                        1
                );
                loadedApps.add(entry);
                lockStore.setLocked(entry.packageName, 0);
            }
        }
        // Each collected entry's locked flag is set by whether its packageName is in the store's
        // locked set, and onBindViewHolder shows that flag as the lock or unlock drawable.
        HashSet lockedPackages = lockStore.getLockedPackages();
        for (AppEntry appEntry : loadedApps) {
            appEntry.locked = lockedPackages.contains(appEntry.packageName);
        }
    }

    public void setSelectListener(ListItemCallback listener) {
        selectListener = listener;
    }

    public void setListListener(ActionCallback listener) {
        listListener = listener;
    }

    public void setItemClickListener(OnItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    /**
     * Sorts by AppEntry's Comparable order and redraws the whole list. It then resets select-all
     * to false, which notifies listListener only if it was true before.
     */
    @SuppressWarnings("unchecked")
    public void sortApps() {
        Collections.sort(items);
        notifyDataSetChanged();
        updateSelectAll(false);
    }

    /**
     * Number of list rows, including category titles and ads.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        AppEntry appEntry = items.get(position);
        // Type 0 is an app row, 2 an ad row, and 1 any other row, which is a category title.
        // onCreateViewHolder chooses holders by the same numbers.
        return appEntry.isApp() ? 0 : appEntry.isAd ? 2 : 1;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // onCreateViewHolder built this holder from the same type number, so the casts in each
        // branch below hold.
        int itemViewType = getItemViewType(position);
        AppEntry item = this.items.get(position);

        if (itemViewType != 0) {
            if (itemViewType != 1) {
                //  Ads item
                if (itemViewType == 2) {
                    AdHolder adHolder = (AdHolder) viewHolder;

                    Glide.with(activity).load(item.iconUrl).into(adHolder.iconView);
                    // Appending "" turns the ad text into a String for setText.
                    adHolder.titleView.setText(item.title + "");
                    adHolder.descView.setText(item.description + "");
                }
            } else {
                //  Category title
                CategoryHolder categoryHolder = (CategoryHolder) viewHolder;

                categoryHolder.titleView.setText(item.title);
                // Replaces the listener set in CategoryHolder. Both collect the same category, and
                // this one uses the bound position.
                categoryHolder.selectAllButton.setOnClickListener(view -> selectCategory(position, view));
            }
        } else {
            //  App item
            AppRowHolder appRowHolder = (AppRowHolder) viewHolder;
            // Shows the locked flag that loadApps set.
            appRowHolder.lockView.setBackgroundResource(item.locked ? R.drawable.app_lock : R.drawable.app_unlock);
            appRowHolder.labelView.setText(item.getLabel(this.packageManager));
            Drawable icon = item.getIcon(this.packageManager);
            ImageView imageView = appRowHolder.iconView;
            // Both branches set visibility, so a recycled row that hid its icon for an earlier
            // entry shows it again when the new entry has one.
            if (icon == null) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                // The icon is set as the view's background, not its image source.
                imageView.setBackground(icon);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case 0:
                return new AppRowHolder(this.inflater.inflate(R.layout.applist_item_app, viewGroup, false));
            case 1:
                return new CategoryHolder(this.inflater.inflate(R.layout.applist_item_category, viewGroup, false));
            case 2:
                return new AdHolder(this.inflater.inflate(R.layout.applist_item_ad, viewGroup, false));
            default:
                // An unknown view type falls back to the app row layout.
                return new AppRowHolder(this.inflater.inflate(R.layout.applist_item_app, viewGroup, false));
        }
    }

    /**
     * Implemented by the host to handle taps on app rows; position indexes items.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Holder for title rows. Its button reports the category of the row that follows the title.
     */
    private class CategoryHolder extends RecyclerView.ViewHolder {
        ImageButton selectAllButton;
        MaterialTextView titleView;

        public CategoryHolder(View itemView) {
            super(itemView);

            this.selectAllButton = itemView.findViewById(R.id.btnSelectAll);
            this.titleView = itemView.findViewById(R.id.listName);

            selectAllButton.setOnClickListener(view -> this.onSelectAllClick(view));
        }

        @SuppressWarnings("unchecked")
        private void onSelectAllClick(View view) {

            // Reads the row after this title at tap time. As in selectCategory, that row's
            // category decides which apps are collected.
            int targetCategory = ((AppEntry) AppListAdapter.this.items.get(this.getAdapterPosition() + 1)).category;
            ArrayList categoryApps = new ArrayList();
            for (AppEntry item : AppListAdapter.this.items) {
                if (item.isApp() && item.category == targetCategory) {
                    categoryApps.add(item);
                }
            }
            AppListAdapter.this.selectListener.onItemsChanged(view, targetCategory, categoryApps);
        }
    }

    /**
     * Holder for app rows: the lock image, label and icon. The whole row responds to taps.
     */
    private class AppRowHolder extends RecyclerView.ViewHolder {
        ImageView lockView;
        MaterialTextView labelView;
        ImageView iconView;

        public AppRowHolder(View rowView) {
            super(rowView);
            this.lockView = rowView.findViewById(R.id.applist_item_image);
            this.labelView = rowView.findViewById(R.id.listName);
            this.iconView = rowView.findViewById(R.id.listIcon);

            rowView.setOnClickListener(clicked -> onRowClick(rowView, clicked));
        }

        private void onRowClick(View rowView, View clicked) {
            // NO_POSITION means the holder is no longer tied to a row, for example while it is
            // being removed, so the tap is dropped.
            if (this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            itemClickListener.onItemClick(rowView, this.getAdapterPosition());
        }
    }

    /**
     * Holder for ad rows. The install button and a tap anywhere on the row both open the ad's
     * store page.
     */
    private class AdHolder extends RecyclerView.ViewHolder {
        MaterialTextView titleView;
        MaterialTextView descView;
        ImageView iconView;
        MaterialButton installButton;

        public AdHolder(View itemView) {
            super(itemView);

            this.titleView = itemView.findViewById(R.id.tvAppName);
            this.descView = itemView.findViewById(R.id.tvShortDesc);
            this.iconView = itemView.findViewById(R.id.ivAdIcon);

            this.installButton = itemView.findViewById(R.id.btnInstall);
            this.installButton.setOnClickListener(view -> this.onInstallClick(view));

            itemView.setOnClickListener(view -> this.onAdClick(view));
        }

        private void onInstallClick(View view) {
            if (this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // storeUrl is the appUrl that finishLoad gave the ad entry.
            openMarket(items.get(this.getAdapterPosition()).storeUrl);
        }

        private void onAdClick(View view) {
            if (this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            openMarket(items.get(this.getAdapterPosition()).storeUrl);
        }
    }

    /**
     * Loading apps list async instead of UI thread.
     */
    private class LoadAppsTask extends AsyncTask {

        /**
         * Runs loadApps off the UI thread. The result carries nothing; loadApps' only output is
         * loadedApps and the lock store.
         */
        protected Void loadInBackground(Void... params) {
            loadApps();
            return null;
        }

        protected void finishLoad(Void result) {
            // If the host activity is already finishing, nothing is updated, so a closed screen
            // gets no rows or callbacks.
            if (activity != null && !FileUtils.isActivityFinished(activity)) {
                // A copy of the set, made on the UI thread, so the order follows set iteration
                // until sortApps runs.
                items = new ArrayList<>(loadedApps);
                sortApps();

                // The first ad goes at index 15 and each later one ten rows further on, counted
                // after the earlier inserts. Example: 20 rows and 5 ads give one ad at 15 (21
                // rows), then 25 is past the end and the loop stops. With 40 rows and 3 ads, they
                // land at 15, 25 and 35.
                if (!hideAds && !MyApplication.cachedItems.isEmpty()) {
                    final int insertAdAt = 15;
                    int itemIndex = insertAdAt;
                    int adIndex = 0;

                    while (itemIndex < items.size() && adIndex < MyApplication.cachedItems.size()) {
                        // Each cached item is cast to AdGift and becomes an ad AppEntry built from
                        // its name, description, app URL and icon URL.
                        AdGift gift = (AdGift) MyApplication.cachedItems.get(adIndex);
                        AppEntry ad = new AppEntry(true,
                                gift.name,
                                gift.description,
                                gift.appUrl,
                                gift.iconUrl);
                        items.add(itemIndex, ad);

                        adIndex++;
                        itemIndex += 10;
                    }
                }
                // onClicked tells the listener the list is ready. It is sent after sorting and
                // after the ads are inserted.
                if (listListener != null) {
                    listListener.onClicked();
                }
            }
        }

        @Override
        //  Method called on a background thread.
        protected Object doInBackground(Object[] params) {
            // The task was started with null params, so the cast to Void[] gets null and cannot
            // fail.
            return loadInBackground((Void[]) params);
        }

        @Override
        //  Method called on the UI thread with
        //  the result from doInBackground().
        protected void onPostExecute(Object result) {

            finishLoad((Void) result);
        }
    }
}
