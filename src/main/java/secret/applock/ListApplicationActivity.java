package secret.applock;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.gallery.AppListAdapter;
import app.vault.dialog.ActionCallback;
import app.vault.dialog.AppEntry;
import app.vault.dialog.AppLockStore;
import app.vault.dialog.AppUtils;
import app.vault.dialog.ListItemCallback;
import secret.hide.calculator.AppLockPolicy;
import secret.hide.calculator.R;

/**
 * The "App lock" screen: a tap on an app locks or unlocks it, a title's button locks its whole
 * category (or unlocks it when all of it is locked). Changes go to AppLockStore and the service.
 */
public class ListApplicationActivity extends AppCompatActivity
        implements AppListAdapter.OnItemClickListener, ListItemCallback, ActionCallback {
    AppListAdapter adapter;
    private AppLockStore store;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_application);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        store = AppLockStore.getInstance(this);
        RecyclerView recyclerView = findViewById(R.id.rvApps);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AppListAdapter(this, prefs.getBoolean("hideAd", false));
        adapter.setItemClickListener(this);
        adapter.setSelectListener(this);
        adapter.setListListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLockPolicy.resetExternalActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view, int position) {
        AppEntry entry = adapter.getAppAt(position);
        if (entry.isApp()) {
            setLocked(entry.packageName, !entry.locked);
            applyChanges();
        }
    }

    @Override
    public void onItemsChanged(View view, int category, ArrayList entries) {
        boolean lock = false;
        for (Object entry : entries) {
            lock |= !((AppEntry) entry).locked;
        }
        for (Object entry : entries) {
            setLocked(((AppEntry) entry).packageName, lock);
        }
        // The select-all button shows whether its whole category is now locked.
        view.setSelected(lock);
        applyChanges();
    }

    @Override
    public void onToggled(boolean on) {
    }

    @Override
    public void onClicked() {
        findViewById(R.id.progressApps).setVisibility(View.GONE);
    }

    private void setLocked(String packageName, boolean lock) {
        store.putLocked(packageName, lock);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AppEntry entry = adapter.getAppAt(i);
            if (packageName.equals(entry.packageName)) {
                entry.locked = lock;
            }
        }
    }

    private void applyChanges() {
        adapter.notifyDataSetChanged();
        sendBroadcast(new Intent(AppUtils.refreshListAction).setPackage(getPackageName()));
        if (store.getLockedPackages().isEmpty() || prefs.getBoolean("isFrozen", false)) {
            return;
        }
        ContextCompat.startForegroundService(this, new Intent(this, MyAppLockService.class));
        AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName())
                != AppOpsManager.MODE_ALLOWED) {
            AppLockPolicy.allowExternalActivity();
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
    }
}
