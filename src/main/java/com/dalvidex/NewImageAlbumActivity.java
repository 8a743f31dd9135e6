/*
 * Applies the saved theme, then loads albums off the main thread with an AsyncTask and fills a
 * two-column grid when the task finishes; a status text shows while loading or when no album
 * exists. A tap starts NewImagePhotoActivity for that bucket. It passes on the currentPath and
 * fromAlbum extras this activity was started with, plus the album's storage location. Any
 * RESULT_OK that comes back is returned unchanged to this activity's caller, and this activity
 * closes as well.
 */
package com.dalvidex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;

import app.gallery.SpacingItemDecoration;
import app.gallery.ItemClickListener;
import common.DensityUtils;
import common.FileItem;
import gallery.VideoAlbumAdapter;
import media.MediaBucketCursor;
import media.MediaType;
import secret.hide.calculator.AppLockPolicy;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;

/**
 * Lists the image albums (one per media bucket) and opens NewImagePhotoActivity for the tapped
 * one; a successful pick is relayed to the caller.
 */
public class NewImageAlbumActivity extends AppCompatActivity implements ItemClickListener {
    /**
     * Filled once, on the main thread, in onPostExecute; grid positions index straight into it.
     */
    private final ArrayList<FileItem> albums = new ArrayList<>();
    private TextView statusText;
    private FastScrollRecyclerView recyclerView;
    private String currentPath;
    private boolean fromAlbum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Set after super.onCreate and before setContentView, so the views inflate with the chosen
        // theme.
        setTheme(FileUtils.getCurrentStyle(prefs));
        currentPath = getIntent().getStringExtra("currentPath");
        fromAlbum = getIntent().getBooleanExtra("fromAlbum", false);
        setContentView(R.layout.activity_video_albums);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.text_image_albums);
        statusText = findViewById(R.id.textView2);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        // Converts the 5 dp and 3 dp gaps to pixels for this screen; each value is passed twice to
        // the decoration.
        int leftTopSpacing = DensityUtils.dpToPx(this, 5);
        int rightBottomSpacing = DensityUtils.dpToPx(this, 3);
        recyclerView.addItemDecoration(new SpacingItemDecoration(leftTopSpacing, rightBottomSpacing, leftTopSpacing, rightBottomSpacing));
        // Shown while the task runs; when no album is found it stays visible with the empty text.
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.text_loading_gallery);

        // As an inner class the task holds the activity, so onPostExecute checks isDestroyed
        // before touching any view.
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, ArrayList<FileItem>> loadTask = new AsyncTask<Void, Void, ArrayList<FileItem>>() {
            @Override
            protected ArrayList<FileItem> doInBackground(Void... voids) {
                return loadImageAlbums();
            }

            @Override
            protected void onPostExecute(ArrayList<FileItem> result) {
                // The activity may be gone by the time the query finishes; its list and views are
                // then left alone.
                if (isDestroyed()) return;
                albums.addAll(result);
                if (albums.isEmpty()) {
                    statusText.setText(R.string.text_no_images);
                    return;
                }
                VideoAlbumAdapter adapter = new VideoAlbumAdapter(NewImageAlbumActivity.this, albums);
                adapter.setOnItemClickListener(NewImageAlbumActivity.this);
                recyclerView.setAdapter(adapter);
                statusText.setVisibility(View.GONE);
            }
        };
        // Runs on the shared thread pool, not the default serial executor, so it does not queue
        // behind other AsyncTasks.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * One album per bucket row; its folder, name and storage location come from the row's file.
     */
    private ArrayList<FileItem> loadImageAlbums() {
        ArrayList<FileItem> result = new ArrayList<>();
        // Used below to tell primary external storage apart from other volumes.
        String externalRoot = Environment.getExternalStorageDirectory().getPath();
        // A null cursor yields an empty list, which onPostExecute shows as the no-images text.
        Cursor cursor = MediaBucketCursor.queryBucketCursor(getApplicationContext(), MediaType.TYPE_IMAGE);
        if (cursor == null) return result;
        try {
            int bucketIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
            // count is a column supplied by MediaBucketCursor's query, not a MediaStore constant.
            int countIndex = cursor.getColumnIndex("count");
            int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            while (cursor.moveToNext()) {
                String bucket = cursor.getString(bucketIndex);
                String path = cursor.getString(dataIndex);
                // Rows without a bucket id or a path are skipped and produce no album.
                if (bucket == null || bucket.isEmpty() || path == null) continue;
                // The album is the folder holding the row's file; for
                // /storage/emulated/0/DCIM/Camera/a.jpg it is Camera at
                // /storage/emulated/0/DCIM/Camera.
                File parent = new File(path).getParentFile();
                // Built from the folder's path and name, the row's item uri and the row's count.
                FileItem album = new FileItem(parent.getPath(), false, parent.getName(), false,
                        MediaBucketCursor.getItemUri(cursor, MediaType.TYPE_IMAGE), cursor.getInt(countIndex));
                album.setBucketId(bucket);
                // A prefix test: with root /storage/emulated/0, a folder under any other volume
                // path is flagged as on the SD card.
                album.setOnSdCard(!parent.getAbsolutePath().startsWith(externalRoot));
                result.add(album);
            }
        } finally {
            // Closed in finally, so an exception during the scan still releases the cursor.
            cursor.close();
        }
        return result;
    }

    @Override
    public void onItemClick(View view, int position) {
        FileItem album = albums.get(position);
        Intent intent = new Intent(getApplicationContext(), NewImagePhotoActivity.class);
        intent.putExtra("bucketId", album.getBucketId());
        intent.putExtra("albumName", album.name);
        intent.putExtra("currentPath", currentPath);
        intent.putExtra("fromAlbum", fromAlbum);
        intent.putExtra("fromSdCard1", album.isOnSdCard());
        // onActivityResult does not check request code 800; any RESULT_OK is relayed.
        startActivityForResult(intent, 800);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Passes the picked data through unchanged and closes, so the result goes straight
            // back to whoever opened the album list.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Hands the stopping activity to AppLockPolicy before the normal stop runs.
        AppLockPolicy.closeWhenLeft(this);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like back.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
