/*
 * Shows the images of one media bucket in a three-column grid and hides the selected ones, either
 * straight into currentPath when opened from an album or into a folder the user picks. onCreate
 * reads the intent extras and queries MediaStore off the main thread. showImages then builds the
 * adapter, and tap and drag gestures update the selection that enables the hide button. After a
 * hide, source files still left on the SD card are deleted through a stored document-tree URI. If
 * no URI is stored, the user is sent to the system picker (request code 42), and the deletion
 * resumes in onActivityResult. The activity can also react to the phone being laid face down, and
 * it closes the app from onStop once it is no longer in the foreground.
 */
package com.dalvidex;

import android.content.ContentUris;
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
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ads.TemplateView;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import app.files.DeleteFilesTask;
import gallery.GestureHelper;
import gallery.ImageAdapter;
import gallery.SelectionHelper;
import app.gallery.SpacingItemDecoration;
import app.unhide.HideCallback;
import app.unhide.HideFilesTask;
import app.unhide.HideResult;
import app.vault.dialog.AppUtils;
import app.vault.dialog.DialogHelper;
import selection.SelectionListener;
import media.MediaBucketContents;
import media.MediaType;
import common.DensityUtils;
import common.FileItem;
import ads.AdDisplayHelper;

import secret.hide.calculator.AlbumViewerActivity;
import secret.hide.calculator.AppLockPolicy;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.MyApplication;
import secret.hide.calculator.R;

/**
 * Serves as its own hide callback for the folder-chooser path, as the selection listener, as the
 * DialogHelper choice callback and as the click listener of the hide button.
 */
public class NewImagePhotoActivity extends AppCompatActivity implements HideCallback, SelectionListener, DialogHelper.ChoiceCallback, View.OnClickListener {
    /**
     * Used as the toolbar title whenever nothing is selected.
     */
    String albumName;
    MaterialButton hideButton;
    RecyclerView recyclerView;
    ImageAdapter imageAdapter;
    private GestureHelper touchHelper;
    boolean completed;

    /**
     * Collects the extras handed back to the caller: newDirPath when a folder is created, plus
     * doRefresh and selectedAlbumName. Only the finishing paths that pass this intent to setResult
     * return them.
     */
    Intent resultIntent = new Intent();

    private final SelectionHelper.SelectionMode selectionMode = SelectionHelper.SelectionMode.FirstItemDependentToggleAndUndo;
    /**
     * busy is true from onStarted until onComplete, and onBackPressed refuses to leave while it is
     * set. fromSdCard decides whether originals must still be deleted after a direct hide, and it
     * is passed on to HideFilesTask and the folder chooser.
     */
    boolean busy, fromSdCard;

    /**
     * Source paths still waiting for deletion. They are kept across the round trip to the SD-card
     * picker so that onActivityResult can delete them once access is granted.
     */
    ArrayList oldFilePaths = new ArrayList();

    PowerManager powerManager;
    String currentPath;
    ArrayList images;
    /**
     * Name of the last folder chosen in the folder chooser, returned to the caller so it can
     * refresh that album.
     */
    String selectedAlbumName;
    /**
     * Read from the fromAlbum extra; true sends startHide down the direct-hide path.
     */
    private boolean fromAlbum;

    @Override
    public void onCancel() {
    }

    @Override
    public boolean onItemLongClick(View v, int pos) {
        touchHelper.startDragSelection(pos);
        return false;
    }

    /**
     * Default preferences holding treeUri, extSdCardPath, faceDown, selectedPos, Package_Name,
     * URL_Name and hideAd.
     */
    SharedPreferences prefs;
    boolean albumOnSdCard;
    Sensor sensor;
    SensorManager sensorManager;
    /**
     * Copied from the selectedPos preference in onCreate, with 0 (go home) as the default.
     */
    public int faceDownAction;
    /**
     * Latch that lets the face-down action fire only once per activity instance; nothing in this
     * class sets it back to false.
     */
    boolean actionDone;
    String url;
    /**
     * Registered in onCreate and onResume only when the faceDown preference is on, and
     * unregistered in onStop.
     */
    private final SensorEventListener faceDownListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // Accelerometer z reading in m/s². Lying face up gives about +9.8, lying face down
                // about -9.8.
                float z = event.values[2];
                // Device lies face down: gravity on the z axis is close to -9.8
                if (!(z > 9 && z < 10) && (z > -10 && z < -9)) {
                    // Example: z = -9.6 passes the test above and runs the action once, while z =
                    // -8.5 or +9.7 does nothing.
                    if (actionDone) return;
                    actionDone = true;
                    // faceDownAction 1 opens the stored package, 2 opens the stored URL and 0 goes to
                    // the home screen. Any other value does nothing, and all exceptions are
                    // swallowed.
                    if (faceDownAction == 1) {
                        // Package name saved under Package_Name, or null if none was ever stored.
                        String packageName = prefs.getString("Package_Name", null);
                        FileUtils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                    }
                    if (faceDownAction == 2) {
                        // The URL stored under Package_Name's sibling key URL_Name is opened in
                        // whatever app handles ACTION_VIEW for it.
                        url = prefs.getString("URL_Name", null);
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(urlIntent);
                    }
                    if (faceDownAction == 0) {
                        // Sends the user to the launcher. The resulting onStop timer then sees
                        // another package in the foreground and closes this app.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }
            } catch (Exception ignored) {

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public void onStarted() {
        // Blocks back navigation while the hide task runs.
        busy = true;
    }

    @Override
    public void onDecision(boolean granted) {
        // A granted decision ends the screen with RESULT_OK but without resultIntent, so no
        // refresh extras are sent.
        if (granted) {
            setResult(RESULT_OK);
            finish();
            AdDisplayHelper.instance.showAd(this, null);
        }
    }

    @Override
    public void onComplete(HideResult status, int successCount, int failCount, ArrayList pendingPaths, ArrayList movedPaths) {
        busy = false;
        completed = true;
        if (pendingPaths == null || !pendingPaths.isEmpty()) {
            oldFilePaths = pendingPaths;
            // A stored tree URI from an earlier grant lets the deletion run at once in the
            // background, and finishAfterTreeMove closes the screen afterwards.
            String treeUriText = prefs.getString("treeUri", null);
            if (treeUriText != null) {
                new DeleteFilesTask(this, pendingPaths, Uri.parse(treeUriText), success -> finishAfterTreeMove(success)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                oldFilePaths = pendingPaths;
                // Suspends the close check in onStop while the SD-card dialog and system picker
                // cover this activity.
                AppLockPolicy.allowExternalActivity();
                requestSdPermission();
            }
        } else {
            // Nothing is left to delete, so the caller is told to refresh and which album received
            // the files.
            resultIntent.putExtra("doRefresh", true);
            resultIntent.putExtra("selectedAlbumName", selectedAlbumName);
            setResult(RESULT_OK, resultIntent);
            finish();
            AdDisplayHelper.instance.showAd(this, null);
        }
    }

    @Override
    public void onFileHidden(String destination) {

    }

    @Override
    public void onSelectionChanged(int count) {
        // Example: count 3 gives the title 3 followed by the selected string, and the hide button
        // is enabled; count 0 restores the album name and disables the button.
        if (count != 0) {
            getSupportActionBar().setTitle(count + getString(R.string.selected));
            hideButton.setEnabled(true);
        } else {
            getSupportActionBar().setTitle("" + albumName);
            hideButton.setEnabled(false);
        }
    }

    /**
     * Receives the SD-card dialog's checkbox state. If it is checked, the tree picker opens with
     * request code 42, handled in onActivityResult. Otherwise the user is offered manual deletion.
     */
    private void requestSdCardAccess(boolean isCheckBoxChecked) {
        if (isCheckBoxChecked) {
            AppLockPolicy.allowExternalActivity();
            FileUtils.openExternalStorageTree(this, 42);
        } else {
            DialogHelper.showManualDeleteDialog(this, deleted -> onDeleteResult(deleted));
        }
    }

    /**
     * false means the user did not confirm a manual delete, so instructions are shown and the
     * screen stays open. true returns a refresh result with a toast.
     */
    private void onDeleteResult(boolean deleted) {
        if (!deleted) {
            DialogHelper.showHowToDeleteDialog(this);
            return;
        }
        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.descr_delete_files_manually_toast),
                Toast.LENGTH_LONG).show();
        resultIntent.putExtra("doRefresh", true);
        resultIntent.putExtra("selectedAlbumName", selectedAlbumName);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void startHide() {
        ArrayList selectedPaths;
        // imageAdapter stays null until showImages gets a non-empty list, so an empty bucket or a
        // query still running ends here.
        if (imageAdapter == null) {
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_SHORT).show();
            return;
        }
        selectedPaths = imageAdapter.getSelectedPaths();
        if (selectedPaths.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.text_atleast_one_picture), Toast.LENGTH_LONG).show();
            return;
        }
        // With fromAlbum set, files are hidden straight into currentPath. Otherwise DialogHelper
        // asks for a target folder and reports back to this activity through onStarted, onComplete
        // and onDecision.
        if (fromAlbum) {
            // Callback for the direct path, separate from the activity's own HideCallback methods.
            // It reports the moved files to the open album viewer instead of returning extras.
            HideFilesTask hideFilesTask = new HideFilesTask(this, selectedPaths, fromSdCard, currentPath, new HideCallback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onStarted() {
                    busy = true;
                }

                @Override
                public void onComplete(HideResult status, int successCount, int failCount, ArrayList pendingPaths, ArrayList movedPaths) {
                    busy = false;
                    // Only acts while the album viewer is still alive. Otherwise busy is cleared
                    // but this screen stays open.
                    if (AlbumViewerActivity.instance != null && !FileUtils.isActivityFinished(AlbumViewerActivity.instance)) {

                        AlbumViewerActivity.instance.addImportedFiles(movedPaths);
                        // Originals on internal storage need no extra deletion, so the screen can
                        // close at once.
                        if (!fromSdCard) {

                            setResult(RESULT_OK);
                            finish();
                            AdDisplayHelper.instance.showAd(NewImagePhotoActivity.this, null);
                        } else {
                            String treeUriText = prefs.getString("treeUri", null);
                            if (treeUriText != null) {
                                new DeleteFilesTask(NewImagePhotoActivity.this, pendingPaths, Uri.parse(treeUriText), success -> this.finishAfterCopy(success)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {

                                // No tree URI is stored yet, so the pending paths are kept for
                                // onActivityResult and the SD-card dialog is shown.
                                oldFilePaths = pendingPaths;

                                requestSdPermission();
                            }
                        }
                    }
                }

                @Override
                public void onFileHidden(String destination) {

                }

                // Clears the pending list, reports success or failure of the SD deletion and
                // closes with RESULT_OK without extras.
                private void finishAfterCopy(boolean success) {
                    oldFilePaths.clear();
                    Toast.makeText(getApplicationContext(), success ? getResources().getString(R.string.text_success) : getResources().getString(R.string.text_unsusuccess_sdcard), Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                    AdDisplayHelper.instance.showAd(NewImagePhotoActivity.this, null);
                }
            });
            hideFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            DialogHelper.showFolderChooser(this, selectedPaths, false, new DialogHelper.FolderCallback() {

                @Override
                public void onFolderChosen(String folderPath) {
                    // Keeps only the last path segment; for example folderPath
                    // /storage/emulated/0/Vault/Trips gives Trips.
                    selectedAlbumName = new File(folderPath).getName();
                }

                @Override
                public void onFolderCreated(String newDir) {
                    // Remembered so the caller can show a folder created during this hide.
                    resultIntent.putExtra("newDirPath", newDir);
                }
            }, this, true, fromSdCard);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 42 is the request code used by FileUtils.openExternalStorageTree in requestSdCardAccess.
        if (requestCode == 42) {
            // Pairs with allowExternalActivity before the picker was opened with request code 42. It runs
            // whether or not the user granted access.
            AppLockPolicy.resetExternalActivity();
            if (resultCode == RESULT_OK) {
                Uri treeUri = resultData.getData();
                // Only a tree at the SD-card root is accepted, because deletions of arbitrary
                // pending paths go through this one URI.
                if (FileUtils.isSdCardRoot(treeUri)) {

                    // Keeps only the read and write grant bits from the returned flags, the form
                    // takePersistableUriPermission accepts, so the grant survives restarts.
                    int grantFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    getContentResolver().takePersistableUriPermission(treeUri, grantFlags);

                    SharedPreferences.Editor edit = prefs.edit();
                    // Stored so that later hides find treeUri and skip the picker entirely.
                    edit.putString("treeUri", "" + treeUri);
                    edit.putString("extSdCardPath", FileUtils.extSdCardPath);
                    edit.apply();
                    // Resumes the deletion that was waiting for this grant, if any paths are
                    // pending.
                    if (oldFilePaths != null && !oldFilePaths.isEmpty()) {
                        new DeleteFilesTask(this, oldFilePaths, treeUri, success -> finishAfterMove(success)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    // A non-root choice is rejected and the dialog reopens, repeating until the
                    // root is picked or the user declines.
                    Toast.makeText(getApplicationContext(), R.string.grant_failed_please_choose_the_root_directory_of_sd_card, Toast.LENGTH_SHORT).show();
                    requestSdPermission();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void requestSdPermission() {
        // Shows the SD-card explanation dialog, and its answer goes to requestSdCardAccess.
        DialogHelper.showSdCardDialog(this, isCheckBoxChecked -> requestSdCardAccess(isCheckBoxChecked), false);
    }

    /**
     * Closes after a deletion that ran right after the picker grant, returning the refresh extras
     * with a success or failure toast.
     */
    private void finishAfterMove(boolean success) {
        oldFilePaths.clear();
        Toast.makeText(getApplicationContext(), success ? getResources().getString(R.string.text_success) : getResources().getString(R.string.text_unsusuccess_sdcard), Toast.LENGTH_LONG).show();
        resultIntent.putExtra("doRefresh", true);
        resultIntent.putExtra("selectedAlbumName", selectedAlbumName);
        setResult(RESULT_OK, resultIntent);
        finish();
        AdDisplayHelper.instance.showAd(this, null);
    }

    /**
     * Same outcome as finishAfterMove, used when the deletion ran with a tree URI stored earlier.
     */
    private void finishAfterTreeMove(boolean success) {
        oldFilePaths.clear();
        Toast.makeText(getApplicationContext(), success ? getResources().getString(R.string.text_success) : getResources().getString(R.string.text_unsusuccess_sdcard), Toast.LENGTH_LONG).show();
        resultIntent.putExtra("doRefresh", true);
        resultIntent.putExtra("selectedAlbumName", selectedAlbumName);
        setResult(RESULT_OK, resultIntent);
        finish();
        AdDisplayHelper.instance.showAd(this, null);
    }

    @Override
    public void onBackPressed() {
        try {

            if (busy) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_please_wait), Toast.LENGTH_SHORT).show();
            } else if (imageAdapter.getSelectedCount() > 0) {
                imageAdapter.clearSelection();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        startHide();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before setTheme, and setTheme runs before setContentView so the
        // chosen style applies to the inflated layout.
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setTheme(FileUtils.getCurrentStyle(prefs));
        currentPath = getIntent().getStringExtra("currentPath");

        fromAlbum = getIntent().getBooleanExtra("fromAlbum", false);

        fromSdCard = getIntent().getBooleanExtra("fromSdCard", false);

        // Read from the fromSdCard1 extra, separate from the fromSdCard flag above.
        albumOnSdCard = getIntent().getBooleanExtra("fromSdCard1", false);

        setContentView(R.layout.activity_video_images);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        hideButton = findViewById(R.id.buttonHide);
        hideButton.setOnClickListener(this);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        recyclerView = findViewById(R.id.recyclerView);
        // Three columns with 1dp gaps on each side of every cell.
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        final int leftTopSpacing = DensityUtils.dpToPx(this, 1);
        final int rightBottomSpacing = DensityUtils.dpToPx(this, 1);
        recyclerView.addItemDecoration(new SpacingItemDecoration(leftTopSpacing, rightBottomSpacing, leftTopSpacing, rightBottomSpacing));
        // Selection state lives in the adapter, and positions double as selected ids. These
        // callbacks run only after gestures on grid items, which exist only once showImages has
        // set the adapter.
        SelectionHelper selectionHelper = new SelectionHelper(new SelectionHelper.SelectionCallbacks() {
            @Override
            public void onToggle(int start, int end, boolean selected, boolean refreshLayout) {
                imageAdapter.toggleRange(start, end, selected);
                onSelectionChanged(imageAdapter.getSelectedCount());
            }

            @Override
            public boolean isSelected(int pos) {
                return imageAdapter.getSelectedIds().contains(pos);
            }

            @Override
            public HashSet getSelectedSet() {
                return imageAdapter.getSelectedIds();
            }
        }).setMode(selectionMode);
        // GestureHelper turns touch drags started by onItemLongClick into range toggles through
        // selectionHelper.
        touchHelper = new GestureHelper().attach(selectionHelper);
        recyclerView.addOnItemTouchListener(touchHelper);
        albumName = getIntent().getStringExtra("albumName");
        final String bucketId = getIntent().getStringExtra("bucketId");
        getSupportActionBar().setTitle("" + albumName);
        // The MediaStore query runs on the thread pool, and onPostExecute applies the result on
        // the main thread.
        new AsyncTask<Void, Void, ArrayList>() {

            @Override
            protected ArrayList doInBackground(Void... voids) {
                return queryImages(bucketId);
            }

            @Override
            protected void onPostExecute(ArrayList images) {
                showImages(images);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        try {
            // If the device has no accelerometer, get(0) throws and the catch leaves the face-down
            // feature off.
            boolean faceDownEnabled = prefs.getBoolean("faceDown", false);
            if (faceDownEnabled) {

                faceDownAction = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        boolean hideAd = prefs.getBoolean("hideAd", false);
        if (!hideAd) {
            loadTemplateAd();
        }
    }

    /**
     * Loads a native ad only when this class name appears in actNamesContainer, with the size read
     * from a fragment of the form <name>_size:<size>-. Example: NewImagePhotoActivity_size:small-
     * yields small and the small layout. big picks the large layout, and any other text keeps the
     * medium one.
     */
    private void loadTemplateAd() {
        TemplateView templateView = findViewById(R.id.my_template);
        String actName = getClass().getSimpleName();
        if (MyApplication.actNamesContainer.contains(actName)) {
            String sizeKey = actName + "_size:";
            int start = MyApplication.actNamesContainer.indexOf(sizeKey) + sizeKey.length();
            String adSize = MyApplication.actNamesContainer.substring(start, MyApplication.actNamesContainer.indexOf("-", start));
            int layoutId = R.layout.gnt_medium_template_view;
            if (adSize.equals("small")) layoutId = R.layout.gnt_small_template_view;
            else if (adSize.equals("big")) layoutId = R.layout.gnt_large_template_view;
            templateView.inflateLayout(this, layoutId);
            templateView.loadAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_video_photo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (menuItem.getItemId() == R.id.item_selectall) {
            if (imageAdapter != null) {
                // Select-all toggles: with 4 of 10 items selected, all 10 become selected; with 10
                // of 10, the selection is cleared.
                if (imageAdapter.getSelectedCount() != imageAdapter.getItemCount()) {
                    imageAdapter.selectAll();
                } else {
                    imageAdapter.clearSelection();
                }
            } else {
                Toast.makeText(this, R.string.please_wait, Toast.LENGTH_SHORT).show();
            }
        } else if (menuItem.getItemId() == R.id.item_lock) {
            startHide();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        // Re-registers the face-down listener that onStop removed; sensorManager is null when the
        // feature is off.
        try {
            if (sensorManager != null) {
                sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored) {

        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Unregistering here keeps the sensor from firing while the activity is hidden.
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(faceDownListener);
            }
        } catch (Exception ignored) {

        }
        // Close the app when it left the foreground or the screen is off, unless locking is suspended
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside run ends the timer's thread after this single check.
                timer.cancel();
                try {
                    if (
                            (!AppUtils.getCurrentForegroundPackage(getApplicationContext()).equals(getPackageName())
                                    || !AppUtils.isScreenOn(powerManager)) && !AppLockPolicy.isExternalActivityAllowed()
                    ) {
                        // finishAffinity closes every activity of this task, so the app has to be
                        // unlocked again on return.
                        finishAffinity();
                    }
                } catch (Exception e) {
                }
            }
        };
        // The one-second delay gives another screen of this app or the system picker time to reach
        // the foreground before the check.
        timer.schedule(timerTask, 1000);
        super.onStop();
    }

    /**
     * Runs on a background thread. It returns an empty list for an empty bucket or when the query
     * throws, and the exception is only printed.
     */
    private ArrayList queryImages(String bucketId) {
        ArrayList bucketImages = new ArrayList();
        try {
            Cursor cursor = MediaBucketContents.queryBucketItems(getApplicationContext(), bucketId, MediaType.TYPE_IMAGE);
            Uri contentUri;
            // moveToFirst also guards against a cursor that reports rows but cannot be positioned.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                contentUri = MediaBucketContents.getTypeUri(MediaType.TYPE_IMAGE);
                int idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                int titleColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE);
                int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                do {
                    long id = cursor.getLong(idColumn);
                    String title = cursor.getString(titleColumn);
                    String path = cursor.getString(dataColumn);
                    // Builds the item's content URI from its row id; for example id 57 becomes the
                    // image collection URI followed by /57.
                    Uri uri = ContentUris.withAppendedId(contentUri, id);
                    bucketImages.add(new FileItem(path, true, title, true, uri, 0));
                } while (cursor.moveToNext());
                cursor.close();

            } else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bucketImages;
    }

    private void showImages(ArrayList result) {
        images = result;
        // An empty result shows the no-images text and leaves imageAdapter null, so hide and
        // select-all answer with a please-wait toast.
        if (images.size() < 1) {
            findViewById(R.id.tvNoImage).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }
        imageAdapter = new ImageAdapter(this, images, false);
        // Registers this activity as the adapter's callback, through which onItemLongClick is
        // delivered.
        imageAdapter.setCallback(this);
        imageAdapter.setMode(0);
        recyclerView.setAdapter(imageAdapter);

    }
}
