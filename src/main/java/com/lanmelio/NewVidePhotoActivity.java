/*
 * Lists the videos of one media-store bucket in a three-column grid, lets the user select them by
 * tap, long-press drag or select-all, and hides the selection into the vault. Outside an album, a
 * folder chooser dialog runs with this activity as its callbacks. Inside an album, a HideFilesTask
 * copies into currentPath under its own callback. Originals still left (pendingPaths) are deleted
 * through a stored Storage Access Framework tree URI, or the user is asked to grant one and
 * onActivityResult resumes with oldFilePaths. A face-down accelerometer action and an onStop timer
 * that may close the task run alongside.
 */
package com.lanmelio;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ads.TemplateView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import gallery.ImageAdapter;
import gallery.SelectionHelper;
import gallery.GestureHelper;
import app.gallery.SpacingItemDecoration;

import selection.SelectionListener;

import media.MediaBucketContents;
import media.MediaType;

import secret.hide.calculator.AlbumViewerActivity;
import secret.hide.calculator.AppLockPolicy;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.MyApplication;
import secret.hide.calculator.R;

import app.files.DeleteFilesTask;

import app.unhide.HideCallback;
import app.unhide.HideFilesTask;
import app.unhide.HideResult;

import app.vault.dialog.AppUtils;
import app.vault.dialog.DialogHelper;

import common.DensityUtils;
import common.FileItem;

import ads.AdDisplayHelper;

public class NewVidePhotoActivity extends androidx.appcompat.app.AppCompatActivity
        implements DialogHelper.ChoiceCallback,
        HideCallback,
        View.OnClickListener{

    /**
     * Enabled exactly while the selection is non-empty, so onBackPressed also reads its enabled
     * state as "a selection exists".
     */
    com.google.android.material.button.MaterialButton hideButton;
    /**
     * True from onStarted until onComplete of the outer HideCallback; onBackPressed refuses to
     * leave while it is set.
     */
    boolean busy;
    SharedPreferences prefs;
    /**
     * Set on the first face-down reading; nothing here resets it, so the face-down action fires at
     * most once per activity instance.
     */
    boolean sensorActionDone;
    /**
     * Read from preferences and applied in onCreate before any view is inflated.
     */
    int themeId;
    /**
     * Destination folder from the "currentPath" extra, handed to HideFilesTask in album mode.
     */
    String currentPath;

    /**
     * Stays null until the background load finds at least one video, which is why hideSelected and
     * select-all check it first.
     */
    ImageAdapter adapter;
    /**
     * From the "fromSdCard" extra; passed to the folder chooser and HideFilesTask, and in album
     * mode it forces the deletion step.
     */
    boolean fromSdCard;
    /**
     * From the "fromSdCard1" extra.
     */
    boolean albumOnSdCard;
    /**
     * Filled from the "URL_Name" preference when face-down action 2 fires.
     */
    String urlName;

    /**
     * ChoiceCallback from the folder chooser flow; only a granted decision finishes with
     * RESULT_OK, with no result extras. Otherwise the activity stays open.
     */
    @Override
    public void onDecision(boolean granted) {
        if (granted) {
            setResult(RESULT_OK);
            finish();
            AdDisplayHelper.instance.showAd(this, null);
        }
    }

    /**
     * Stays null unless the "faceDown" preference is on, so onStart and onStop skip listener
     * registration.
     */
    SensorManager sensorManager;
    Sensor sensor;

    /**
     * Used by the onStop timer to check whether the screen is still on.
     */
    PowerManager powerManager;

    /**
     * Shows the SD card access dialog; the user's answer arrives in requestSdCardAccess.
     */
    private void requestStoragePermission() {
        DialogHelper.showSdCardDialog(
                this,
                this::requestSdCardAccess,
                false
        );
    }
    /**
     * On agreement, external activity is allowed first so the onStop timer does not close the task
     * while the system tree picker is in front. The picker then opens with request code 42, which
     * onActivityResult handles. On refusal, the manual-delete dialog is offered instead.
     */
    private void requestSdCardAccess(boolean checked) {
        if (checked) {
            AppLockPolicy.allowExternalActivity();
            FileUtils.openExternalStorageTree(this, 42);
        } else {
            DialogHelper.showManualDeleteDialog(this, this::onDeleteResult);
        }
    }


    /**
     * A false answer shows instructions and keeps the activity open. A true answer finishes with
     * the refresh extras so the caller reloads the album.
     */
    private void onDeleteResult(boolean deleted) {
        if (!deleted) {
            DialogHelper.showHowToDeleteDialog(this);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.descr_delete_files_manually_toast), Toast.LENGTH_LONG).show();
            resultIntent.putExtra("doRefresh", true);
            resultIntent.putExtra("selectedAlbumName", selectedAlbumName);
            setResult(RESULT_OK, resultIntent);
            finish();
            AdDisplayHelper.instance.showAd(this, null);
        }
    }

    /**
     * DeleteFilesTask callback after a fresh tree grant. Clearing oldFilePaths keeps a later grant
     * from deleting the same paths again. Both outcomes finish with refresh extras; only the toast
     * differs.
     */
    private void finishAfterSdGrant(boolean deleted) {
        oldFilePaths.clear();
        if (deleted) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_success), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_unsusuccess_sdcard), Toast.LENGTH_LONG).show();
        }
        resultIntent.putExtra("doRefresh", true);
        resultIntent.putExtra("selectedAlbumName", selectedAlbumName);
        setResult(RESULT_OK, resultIntent);
        finish();
        AdDisplayHelper.instance.showAd(this, null);
    }

    /**
     * Used when a stored tree URI already allowed deletion without a dialog.
     */
    private void finishAfterCopy(boolean deleted) {
        // Same finishing steps as finishAfterSdGrant; only the callback source differs.
        oldFilePaths.clear();
        if (deleted) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_success), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_unsusuccess_sdcard), Toast.LENGTH_LONG).show();
        }
        resultIntent.putExtra("doRefresh", true);
        resultIntent.putExtra("selectedAlbumName", selectedAlbumName);
        setResult(RESULT_OK, resultIntent);
        finish();
        AdDisplayHelper.instance.showAd(this, null);
    }

    /**
     * From the "fromAlbum" extra; hideSelected uses it to choose between the folder chooser and a
     * direct HideFilesTask.
     */
    boolean fromAlbum;
    /**
     * Copied from the "selectedPos" preference; 0, 1 and 2 select the face-down actions handled in
     * faceDownListener.
     */
    public int faceDownAction;
    /**
     * Collects extras across the flow ("newDirPath" from the folder chooser, "doRefresh",
     * "selectedAlbumName") and is passed to setResult on most finishing paths.
     */
    android.content.Intent resultIntent=new android.content.Intent();
    ArrayList videoList;
    /**
     * Originals that still must be deleted. It is replaced by pendingPaths when a grant is needed,
     * and onActivityResult reads it after the user picks a tree.
     */
    ArrayList oldFilePaths=new ArrayList<>();
    /**
     * Set to the last path segment of the folder picked in the chooser, e.g. "/x/Vault/Trips"
     * gives "Trips".
     */
    String selectedAlbumName;
    /**
     * Created in showVideos after the adapter exists; the adapter's long-click callback starts
     * drag selection through it.
     */
    private GestureHelper selectionTouchListener;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == 42) {
            // Reset before the result is checked, so the lock policy returns to normal whether the
            // picker succeeded or was cancelled.
            AppLockPolicy.resetExternalActivity();
            if (resultCode == RESULT_OK) {
                // Get Uri from Storage Access Framework.
                Uri treeUri = result.getData();

                // A tree that is not the SD card root cannot reach the files, so the user is told
                // and asked again.
                if (!FileUtils.isSdCardRoot(treeUri)) {
                    Toast.makeText(getApplicationContext(), R.string.grant_failed_please_choose_the_root_directory_of_sd_card, Toast.LENGTH_SHORT).show();
                    requestStoragePermission();
                } else {
                    // Persist access permissions.
                    final int takeFlags = (result.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    // Takes only the read/write grants the result actually carries, making the URI
                    // usable after the app restarts.
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    // Stores the tree URI as a string under "treeUri". onComplete and the album
                    // callback read this key and skip the dialog next time.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("treeUri", "" + treeUri);
                    edit.putString("extSdCardPath", FileUtils.extSdCardPath);
                    edit.apply();

                    // Deletion resumes only when files are waiting. A grant with nothing pending
                    // is saved and the activity stays open.
                    if (oldFilePaths != null && !oldFilePaths.isEmpty()) {
                        new DeleteFilesTask(this, oldFilePaths, treeUri, this::finishAfterSdGrant)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onStarted() {
        busy=true;
    }

    @Override
    public void onComplete(HideResult status, int successCount, int failCount,
                           ArrayList pendingPaths, ArrayList movedPaths) {
        busy=false;
        resultReceived=true;
        // An empty pendingPaths means every original is already gone. With zero successes and no
        // cancel, no toast shows, but the activity still finishes with refresh extras.
        if (pendingPaths != null && pendingPaths.isEmpty()) {
            if (status == HideResult.CANCELLED) {
                Toast.makeText(getApplicationContext(), R.string.operation_cancelled, Toast.LENGTH_LONG).show();
            } else if (successCount > 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_success), Toast.LENGTH_LONG).show();
            }
            resultIntent.putExtra("doRefresh", true);
            resultIntent.putExtra("selectedAlbumName", selectedAlbumName);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            // Kept so onActivityResult can delete these paths once the user grants a tree.
            oldFilePaths = pendingPaths;
            String treeUriText = prefs.getString("treeUri", null);
            if (treeUriText != null) {
                // SAF permission already granted — delete directly without dialog
                Uri treeUri = Uri.parse(treeUriText);
                new DeleteFilesTask(this, pendingPaths, treeUri, this::finishAfterCopy)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Allowed before the dialog so the coming tree picker does not trigger
                // finishAffinity in the onStop timer.
                AppLockPolicy.allowExternalActivity();
                requestStoragePermission();
            }
        }

    }



    /**
     * No action is taken on cancel here; onComplete still receives the CANCELLED status.
     */
    @Override
    public void onCancel() {

    }

    /**
     * No per-file progress is shown.
     */
    @Override
    public void onFileHidden(String path) {

    }



    @Override
    public void onBackPressed() {
        try {
            // busy is true from onStarted until onComplete. Back is refused during that time so a
            // running hide is not left mid-way.
            if (busy) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_please_wait), Toast.LENGTH_SHORT).show();
                return;
            }
            // An enabled hide button means a selection exists, so the first back clears it and
            // stays. The next back leaves.
            if (hideButton != null && hideButton.isEnabled())
                adapter.clearSelection();
            else
                super.onBackPressed();
        }catch (Exception e){
            // Any exception while handling back falls through to finishing the activity.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        hideSelected();
    }


    RecyclerView recyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView because a theme applied after inflation does not
        // restyle existing views.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.themeId = FileUtils.getCurrentStyle(prefs);
        setTheme(themeId);
        currentPath = getIntent().getStringExtra("currentPath");
        fromAlbum = getIntent().getBooleanExtra("fromAlbum",false);
        albumOnSdCard = getIntent().getBooleanExtra("fromSdCard1",false);
        fromSdCard = getIntent().getBooleanExtra("fromSdCard",false);
        setContentView(R.layout.activity_video_images);

        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        hideButton = findViewById(R.id.buttonHide);
        hideButton.setOnClickListener(this);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        recyclerView= findViewById(R.id.recyclerView);
        // Three columns with 1 dp spacing on every side of each cell.
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        int leftTopSpacing = DensityUtils.dpToPixels(this,1.0F);
        int rightBottomSpacing = DensityUtils.dpToPixels(this,1.0F);
        recyclerView.addItemDecoration(new SpacingItemDecoration(leftTopSpacing, rightBottomSpacing,leftTopSpacing,rightBottomSpacing));

        String albumName = getIntent().getStringExtra("albumName");
        String bucketId=getIntent().getStringExtra("bucketId");
        getSupportActionBar().setTitle(""+albumName);
        // The media query runs on the thread pool; onPostExecute then builds the adapter and
        // selection helpers on the main thread.
        new android.os.AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadVideos();
            }
            @Override
            protected void onPostExecute(Object result) {
                showVideos((ArrayList)result);
            }

            protected ArrayList loadVideos(Void ...params){
                return loadVideosFromBucket(bucketId);
            }

            protected void showVideos(ArrayList videos){
                // The activity can be destroyed while the query runs; returning here avoids
                // touching its views.
                if (isDestroyed()) return;
                videoList=videos;
                // With no videos, only a toast appears and adapter stays null, so hide and
                // select-all later refuse to act.
                if(videoList.size()>0) {
                    adapter = new ImageAdapter(NewVidePhotoActivity.this, videos, true);
                    adapter.setMode(0);
                    recyclerView.setAdapter(adapter);
                    adapter.setCallback(new SelectionListener() {
                        @Override
                        public boolean onItemLongClick(View view, int index) {
                            // A long press starts drag selection at the pressed index.
                            selectionTouchListener.startDragSelection(index);
                            return false;
                        }

                        @Override
                        public void onSelectionChanged(int count) {
                            if (count != 0) {
                                // The title shows the count followed by the "selected" string,
                                // e.g. 3 selected gives "3" plus that string. A count of 0
                                // restores the album name.
                                getSupportActionBar().setTitle(count+getString(R.string.selected));
                                hideButton.setEnabled(true);
                            } else {
                                getSupportActionBar().setTitle("" + albumName);
                                hideButton.setEnabled(false);
                            }
                        }
                    });
                    SelectionHelper selectionHelper = new SelectionHelper(new SelectionHelper.SelectionCallbacks() {
                        @Override
                        public void onToggle(int start, int end, boolean selected, boolean refreshLayout) {
                            // Called as a drag sweeps a range; the adapter flips start..end, then
                            // title and button are recomputed from the new count, as in
                            // onSelectionChanged.
                            adapter.toggleRange(start, end, selected);
                            int selectedCount = adapter.getSelectedCount();
                            hideButton.setEnabled(selectedCount != 0);
                            if (selectedCount != 0) {
                                getSupportActionBar().setTitle(selectedCount+getString(R.string.selected));
                            } else {
                                getSupportActionBar().setTitle("" + albumName);
                            }
                        }

                        @Override
                        public boolean isSelected(int position) {
                            // The selection helper asks about single positions; the answer comes
                            // from the adapter's set of selected ids.
                            return adapter.getSelectedIds().contains(position);
                        }

                        @Override
                        public HashSet getSelectedSet() {
                            return adapter.getSelectedIds();
                        }
                    }).setMode(selectionMode);
                    // The gesture helper feeds touch movement to the selection helper, and it is
                    // also the touch listener the grid uses during drags.
                    selectionTouchListener = new GestureHelper().attach(selectionHelper);
                    recyclerView.addOnItemTouchListener(selectionTouchListener);
                }else{
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.text_error_no_videos),Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);

        try {
            // Face-down detection is set up only when enabled in preferences. If no accelerometer
            // is listed, get(0) throws and the catch ignores it.
            if (prefs.getBoolean("faceDown", false)) {
                faceDownAction = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        }catch (Exception e){}

        // The template ad loads unless the "hideAd" preference is set.
        if (!prefs.getBoolean("hideAd", false))
            loadTemplateAd();

    }

    /**
     * Shared by the hide button and the lock menu item.
     */
    private void hideSelected() {
        // Nothing happens while the videos are still loading or when none were found.
        if (adapter == null) return;
        ArrayList selectedPaths = adapter.getSelectedPaths();
        if (!selectedPaths.isEmpty()) {
            if (!fromAlbum) {
                // Non-album path: the chooser receives this activity as both ChoiceCallback and
                // HideCallback. The anonymous callbacks only record the chosen album name or the
                // new folder path.
                DialogHelper.showFolderChooser(
                        this, selectedPaths, false,
                        new DialogHelper.FolderCallback() {
                            @Override
                            public void onFolderChosen(String path) {
                                selectedAlbumName = new File(path).getName();
                            }

                            @Override
                            public void onFolderCreated(String path) {
                                resultIntent.putExtra("newDirPath", path);
                            }
                        },
                        this, true, fromSdCard
                );
            } else {
                // Album path: the selection is hidden straight into currentPath, and completion is
                // handled by this inline callback instead of the activity's own.
                new HideFilesTask(
                        this, selectedPaths,
                        fromSdCard, currentPath,
                        new HideCallback() {
                            @Override
                            public void onStarted() {}

                            @Override public void onFileHidden(String path) {}

                            @Override
                            public void onCancel() {}

                            @Override
                            public void onComplete(HideResult status, int successCount, int failCount,
                                                   ArrayList pendingPaths, ArrayList movedPaths) {
                            // If the album viewer is gone or finishing, the callback stops here,
                            // and this activity neither deletes nor finishes.
                            if (AlbumViewerActivity.instance == null || FileUtils.isActivityFinished(AlbumViewerActivity.instance))
                                return;
                                // The moved files are pushed into the open album viewer, so it
                                // shows them without a reload.
                                AlbumViewerActivity.instance.addImportedFiles(movedPaths);
                                // The deletion step runs for SD card sources even when
                                // pendingPaths is empty, and for any source with pending paths.
                                if (fromSdCard || pendingPaths.size() != 0) {
                                    String treeUriText = prefs.getString("treeUri", null);
                                    if (treeUriText != null) {
                                        // SAF permission already granted — delete directly
                                        Uri treeUri = Uri.parse(treeUriText);
                                        new DeleteFilesTask(
                                                NewVidePhotoActivity.this, pendingPaths, treeUri,
                                                deleted -> onCopyFinished(deleted)
                                        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        // Kept for onActivityResult, which deletes them once the
                                        // user grants a tree.
                                        oldFilePaths = pendingPaths;
                                        requestStoragePermission();
                                    }
                                } else {
                                    if (status == HideResult.CANCELLED) {
                                        Toast.makeText(getApplicationContext(), R.string.operation_cancelled, Toast.LENGTH_LONG).show();
                                    } else if (successCount > 0) {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_success), Toast.LENGTH_LONG).show();
                                    }
                                    // Finishes with resultIntent as it stands; this path adds no
                                    // refresh extras.
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                    AdDisplayHelper.instance.showAd(NewVidePhotoActivity.this, null);
                                }
                            }
                            // Like finishAfterCopy, but the result carries no refresh extras.
                            private void onCopyFinished(boolean deleted) {
                                oldFilePaths.clear();
                                if (deleted) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_success), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_unsusuccess_sdcard), Toast.LENGTH_LONG).show();
                                }
                                setResult(RESULT_OK, resultIntent);
                                finish();
                                AdDisplayHelper.instance.showAd(NewVidePhotoActivity.this, null);
                            }
                        }
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // Shown when the hide is requested with nothing selected.
            Toast.makeText(this, getResources().getString(R.string.text_atleast_one_video), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set only by the outer onComplete.
     */
    boolean resultReceived;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_video_photo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()== android.R.id.home) {
            onBackPressed();
        }else if(item.getItemId()==R.id.item_selectall){
            if(adapter!=null){
                // Select-all acts as a toggle. With 10 items and 4 selected it selects all 10;
                // with 10 of 10 it clears the selection.
                if(adapter.getSelectedCount()!=adapter.getItemCount())
                    adapter.selectAll();
                else
                    adapter.clearSelection();
            }else{
                Toast.makeText(this,R.string.please_wait,Toast.LENGTH_SHORT).show();
            }
        }else if(item.getItemId()==R.id.item_lock){
            hideSelected();
        }else{
            Toast.makeText(this,R.string.please_wait,Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart(){
        AppLockPolicy.resetExternalActivity();
        try {
            if (sensorManager != null)
                sensorManager.registerListener(faceDownListener,
                        sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {}
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(faceDownListener);
        } catch (Exception e) { }
        try {
            Timer timer = new Timer();
            TimerTask task=new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside run makes the timer one-shot and ends its thread.
                    timer.cancel();
                    try {
                        if (!AppUtils.isScreenOn(powerManager) ||
                                !AppUtils
                                        .getCurrentForegroundPackage(getApplicationContext())
                                        .equals(getPackageName())) {
                            if (!AppLockPolicy.isExternalActivityAllowed()) {
                                finishAffinity();
                            }
                        }
                    }catch (Exception e){}
                }
            };
            timer.schedule(task,500);
        } catch (Exception ignored) {}

        super.onStop();
    }
    /**
     * Used when building the SelectionHelper in showVideos.
     */
    private final SelectionHelper.SelectionMode selectionMode = SelectionHelper.SelectionMode.FirstItemDependentToggleAndUndo;

    /**
     * Reacts to the phone being laid face down while the activity is started.
     */
    private final android.hardware.SensorEventListener faceDownListener = new android.hardware.SensorEventListener() {
        @Override
        public void onSensorChanged(android.hardware.SensorEvent event) {
            try {
                float z = event.values[2];
                // values[2] is the z acceleration in m/s²; face-down needs it strictly between -10
                // and -9, so -9.8 counts and -8.5 does not.
                boolean isFaceDown = z > -10 && z < -9;
                if (isFaceDown) {
                    // Later face-down readings are ignored once an action has fired.
                    if (sensorActionDone) return;
                    sensorActionDone=true;
                    // faceDownAction (from "selectedPos") picks the action: 0 (the default) goes to the home
                    // screen, 1 launches the stored "Package_Name" app, 2 opens the stored
                    // "URL_Name" link.
                    if (faceDownAction == 1) {
                        // The stored package name may be null; FileUtils.launchApp receives it as
                        // is.
                        String packageName= prefs.getString("Package_Name",null);
                        FileUtils.launchApp(getApplicationContext(),
                                getPackageManager(), packageName);
                    }
                    if (faceDownAction == 2) {
                        urlName= prefs.getString("URL_Name",null);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(urlName));
                        startActivity(viewIntent);
                    }
                    if(faceDownAction==0){
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        // NEW_TASK is required here because the home screen runs in its own task.
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }}catch (Exception e){}
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };

    /**
     * Loads videos from a media bucket.
     */
    private ArrayList<FileItem> loadVideosFromBucket(String bucketId) {
        // Returned empty when the bucket has no videos or the query fails.
        ArrayList<FileItem> videos = new ArrayList<>();
        try {
            Context context = getApplicationContext();
            Cursor cursor = MediaBucketContents.queryBucketItems(context, bucketId, MediaType.TYPE_VIDEO);
            // Column indexes are looked up once, then each row becomes a FileItem with its file
            // path, title and content URI.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                Uri contentUri = MediaBucketContents.getTypeUri(MediaType.TYPE_VIDEO);
                int idCol = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                int titleCol = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
                int dataCol = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                do {
                    long id = cursor.getLong(idCol);
                    String title = cursor.getString(titleCol);
                    String data = cursor.getString(dataCol);
                    // The item URI is the video collection URI with the row id appended.
                    Uri uri = ContentUris.withAppendedId(contentUri, id);
                    videos.add(new FileItem(data, true, title, true, uri,0));
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videos;
    }

    /**
     * Loads and displays the template AD.
     */
    private void loadTemplateAd() {
        TemplateView template = findViewById(R.id.my_template);
        String actName = this.getClass().getSimpleName();
        // The container string holds entries of the form "<SimpleName>_size:<value>-". For
        // example, "NewVidePhotoActivity_size:small-" yields "small", which picks the small
        // layout.
        if (MyApplication.actNamesContainer.contains(actName)) {
            String keyToSearch = actName + "_size:";
            int startIndex = MyApplication.actNamesContainer.indexOf(keyToSearch) + keyToSearch.length();
            int endIndex = MyApplication.actNamesContainer.indexOf("-", startIndex);
            String adSize = MyApplication.actNamesContainer.substring(startIndex, endIndex);
            // Any value other than "small" or "big" falls back to the medium layout.
            if(adSize.equals("small"))
                template.inflateLayout(this, R.layout.gnt_small_template_view);
            else if(adSize.equals("big"))
                template.inflateLayout(this, R.layout.gnt_large_template_view);
            else
                template.inflateLayout(this, R.layout.gnt_medium_template_view);
            // The ad is requested only after a layout has been inflated into the template.
            template.loadAd();
        }
    }
}
