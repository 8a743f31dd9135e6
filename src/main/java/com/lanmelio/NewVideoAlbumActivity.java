/*
 * Builds a two-column grid of video albums from a media bucket query and passes the chosen album
 * on to NewVidePhotoActivity, forwarding its result back to the caller. Albums load on a
 * background AsyncTask into the albums list, and the UI step then binds them to a
 * VideoAlbumAdapter or shows a no-videos message. When the faceDown preference is set, an
 * accelerometer listener watches for the device being turned face down and runs the chosen action:
 * going to the home screen, launching a stored package or opening a stored URL. The listener is
 * registered in onCreate and onResume and removed in onStop, where a one-second delayed check
 * closes the task if the screen is off or another app is in front.
 */
package com.lanmelio;

import media.MediaBucketQuery;
import media.MediaType;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import app.gallery.SpacingItemDecoration;
import gallery.VideoAlbumAdapter;
import app.vault.dialog.AppUtils;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.gallery.ItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;

import common.FileItem;
import common.DensityUtils;

public class NewVideoAlbumActivity extends AppCompatActivity implements ItemClickListener {

    TextView statusText;
    /**
     * Filled on a worker thread in doInBackground and read on the UI thread after the task
     * finishes or when an item is clicked.
     */
    private ArrayList albums;
    VideoAlbumAdapter adapter;
    PowerManager powerManager;
    int clickedPosition;
    /**
     * Set in onCreate and used as the context for the loading-hint animation.
     */
    public static NewVideoAlbumActivity instance = null;
    SharedPreferences prefs;
    FastScrollRecyclerView recyclerView;
    int requestCode = 800;
    String currentPath;
    boolean fromAlbum;

    SensorManager sensorManager;
    Sensor sensor;
    /**
     * 0 goes to the home screen, 1 launches a stored package, 2 opens a stored URL; any other
     * value does nothing.
     */
    public int faceDownAction;
    /**
     * Only the face-down branch sets this, and nothing in this class clears it, so the action
     * fires at most once per instance.
     */
    boolean actionTriggered;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme must be applied before setContentView so the layout inflates with that style.
        setTheme(FileUtils.getCurrentStyle(prefs));


        currentPath = getIntent().getStringExtra("currentPath");
        fromAlbum = getIntent().getBooleanExtra("fromAlbum", false);
        setContentView(R.layout.activity_video_albums);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        instance = this;

        statusText = findViewById(R.id.textView2);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        // Items get 5 dp on the left and top and 3 dp on the right and bottom.
        int leftTopSpacing = DensityUtils.dpToPx(NewVideoAlbumActivity.this, 5);
        int rightBottomSpacing = DensityUtils.dpToPx(NewVideoAlbumActivity.this, 3);
        recyclerView.addItemDecoration(new SpacingItemDecoration(leftTopSpacing, rightBottomSpacing, leftTopSpacing, rightBottomSpacing));
        albums = new ArrayList<>();

        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Void> loadAlbumsTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(getResources().getString(R.string.text_loading_gallery));
                // The Handler is created in onPreExecute, on the UI thread, so the hint runs there
                // five seconds later.
                new Handler().postDelayed(this::showLoadingHint, 5000);
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Any failure shows a toast via runOnUiThread, since this method runs off the
                    // main thread; onPostExecute still runs with whatever albums were collected.
                    loadVideoAlbums();
                } catch (Exception e) {
                    runOnUiThread(this::showError);
                }
                return null;
            }

            private void showError() {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_error_video_albums), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onPostExecute(Void result) {
                showResults(result);
            }

            private void showLoadingHint() {
                // The hint replaces the loading text only if some albums are already in and the
                // status text is still visible.
                if (albums.size() > 0 && statusText.getVisibility() == View.VISIBLE) {
                    statusText.startAnimation(AnimationUtils.loadAnimation(instance, R.anim.fade_in));
                    statusText.setText(getResources().getString(R.string.text_just_few_moments));
                }
            }

            private void showResults(Void result) {
                // With zero albums the status text stays visible and shows the no-videos message.
                if (albums.size() < 1) {
                    statusText.setText(getResources().getString(R.string.text_no_videos));
                } else {
                    adapter = new VideoAlbumAdapter(NewVideoAlbumActivity.this, albums);
                    adapter.setOnItemClickListener(NewVideoAlbumActivity.this);
                    recyclerView.setAdapter(adapter);
                    statusText.setVisibility(View.GONE);
                }
            }
        };

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // the serial queue.
        loadAlbumsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        //FaceDown

        try {
            // Any exception here, such as getSensorList returning no accelerometer so get(0)
            // throws, is swallowed.
            if (prefs.getBoolean("faceDown", false)) {
                faceDownAction = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }


    private void loadVideoAlbums() {


        MediaType mediaType = MediaType.TYPE_VIDEO;
        String externalRoot = Environment.getExternalStorageDirectory().getPath();
        Cursor cursor = MediaBucketQuery.queryBuckets(getApplicationContext(), mediaType);


        if (cursor != null) {
            try {

            if (cursor.moveToFirst()) {

                int bucketIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
                // getColumnIndex returns -1 when the cursor lacks that column.
                int countIndex = cursor.getColumnIndex("count");
                int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

                do {
                    Uri itemUri = MediaBucketQuery.getItemUri(cursor, mediaType);
                    String filePath = cursor.getString(dataIndex);


                    String bucket = cursor.getString(bucketIndex);
                    // Rows with a null or empty bucket id are skipped.
                    if (bucket != null && bucket.length() > 0) {



                        File rowFile = new File(filePath);
                        // Each album is built from the row file's parent folder: its path and its
                        // name, plus the row's item Uri and the count column.
                        FileItem album = new FileItem(rowFile.getParent(), false, rowFile.getParentFile().getName(), false, itemUri, cursor.getInt(countIndex));


                        album.setBucketId(bucket);

                        // Albums outside the primary external storage are on the SD card
                        if (!rowFile.getParentFile().getAbsolutePath().startsWith(externalRoot)) {
                            album.setOnSdCard(true);
                        }


                        albums.add(album);

                    }
                } while (cursor.moveToNext());
            }
            } finally {
                // The finally block closes the cursor even if reading a row throws.
                cursor.close();
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        clickedPosition = position;
        FileItem clickedAlbum = (FileItem) albums.get(position);
        // "fromSdCard" is always false; the album's SD-card flag travels in "fromSdCard1".
        Intent pickerIntent = new Intent(getApplicationContext(), NewVidePhotoActivity.class);
        pickerIntent.putExtra("albumName", clickedAlbum.name);
        pickerIntent.putExtra("bucketId", clickedAlbum.getBucketId());
        pickerIntent.putExtra("fromSdCard", false);
        pickerIntent.putExtra("fromSdCard1", clickedAlbum.isOnSdCard());
        pickerIntent.putExtra("currentPath", currentPath);
        pickerIntent.putExtra("fromAlbum", fromAlbum);
        startActivityForResult(pickerIntent, requestCode);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result that carries data is forwarded and closes this screen; otherwise the
        // album list stays open.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private final SensorEventListener faceDownListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                float z = event.values[2];
                // True only for z between -10 and -9 m/s², where gravity lies along the screen
                // axis and the screen faces down; the first test never excludes such a value.
                if (!(z > 9 && z < 10) && (z > -10 && z < -9)) {
                    if (actionTriggered) {
                        return;
                    }
                    actionTriggered = true;
                    if (faceDownAction == 1) {
                        String packageName = prefs.getString("Package_Name", null);
                        FileUtils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                    }
                    if (faceDownAction == 2) {
                        url = prefs.getString("URL_Name", null);

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    if (faceDownAction == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        // FLAG_ACTIVITY_NEW_TASK starts the home screen in its own task.
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    protected void onResume() {
        try {
            // Registration is repeated on every resume because onStop unregisters; sensorManager
            // stays null when the feature is off.
            if (sensorManager != null) {
                sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        // refresh adapter
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                // Unregistering here keeps the listener from acting while the screen is stopped.
                sensorManager.unregisterListener(faceDownListener);
            }
        } catch (Exception e) {
        }

        // One second after the screen stops, the task checks whether the screen is off or another
        // package is in front, and if so finishAffinity() closes the task's activities; the timer
        // cancels itself inside run.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                try {
                    if (!AppUtils.isScreenOn(powerManager) || !AppUtils.getCurrentForegroundPackage(getApplicationContext()).equals(getPackageName()))
                        finishAffinity();
                } catch (Exception e) {
                }
            }
        };

        timer.schedule(task, 1000);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
