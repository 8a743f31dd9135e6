/*
 * Loads a wallpaper list when the network is up, shows it in a grid and, on a tap, uses a copy in
 * filesDir/BackGround, downloading it first when no copy exists. useBackground saves the chosen
 * path in "bgPath", returns it as "newPath" only when started with "fromLock", then closes the
 * screen.
 */
package secret.applock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

import app.files.FileDownloader;
import app.files.ListCallback;
import app.files.NetworkUtils;
import app.files.WallpaperLoader;
import app.gallery.BackgroundAdapter;
import app.gallery.BackgroundItem;

import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;

/**
 * Grid of the vendor's wallpapers. A tap downloads the picture into filesDir/BackGround (once) and
 * makes it the lock background: "bgPath", and the result extra "newPath" for the lock screen that
 * opened this screen with "fromLock".
 */
public class BackgroundsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, ListCallback {
    SharedPreferences prefs;
    GridView grid;
    File folder;
    /**
     * Empty until onLoaded, so it is replaced with the loaded list before any grid item can exist.
     */
    ArrayList wallpapers = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme must be set before setContentView to apply to the inflated views.
        setTheme(FileUtils.getCurrentStyle(prefs));
        setContentView(R.layout.activity_backgrounds);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        folder = new File(getFilesDir(), "BackGround");
        folder.mkdirs();
        grid = findViewById(R.id.gridView1);
        grid.setOnItemClickListener(this);
        // Without a connection nothing is loaded and the empty message shows at once.
        if (NetworkUtils.isNetworkConnected(this))
            new WallpaperLoader(this, "wallpapers", this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            onEmpty();
    }

    @Override
    public void onLoaded(ArrayList list) {
        for (Object o : list) {
            BackgroundItem item = (BackgroundItem) o;
            // The local copy is named by the last segment of the remote path, so two wallpapers
            // with the same file name share one copy.
            File local = new File(folder, new File(item.path).getName());
            if (local.exists()) {
                // An item with a local copy is switched to the local path, so a tap uses it
                // without downloading.
                item.path = local.getPath();
                item.downloaded = true;
            }
        }
        wallpapers = list;
        grid.setAdapter(new BackgroundAdapter(this, list));
    }

    @Override
    public void onEmpty() {
        findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BackgroundItem item = (BackgroundItem) wallpapers.get(position);
        if (item.downloaded) {
            useBackground(item.path);
            return;
        }
        new FileDownloader(this, new FileDownloader.DownloadCallback() {
            @Override
            public void onSuccess() {
                // The path is built from the same folder and file name that onLoaded checks, so a
                // later visit finds this copy.
                useBackground(new File(folder, new File(item.path).getName()).getPath());
            }

            @Override
            public void onFailure() {
                Toast.makeText(getApplicationContext(), R.string.descr_unsuccessfull, Toast.LENGTH_LONG).show();
            }
        }).downloadFile(item.path);
    }

    void useBackground(String path) {
        // commit finishes writing before finish() runs, so the next screen reads the new path.
        prefs.edit().putString("bgPath", path).commit();
        if (getIntent().getBooleanExtra("fromLock", false))
            setResult(RESULT_OK, new Intent().putExtra("newPath", path));
        // Uses the application context so the toast still shows after the activity finishes.
        Toast.makeText(getApplicationContext(), R.string.background_changed, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
