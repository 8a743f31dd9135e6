/*
 * Receives files shared into the app and moves them into a folder under the app's private files
 * directory. They arrive through the standard single or multiple send actions, or through an
 * internal action that carries a list of paths. onCreate runs storageTask, which either handles
 * the launch intent at once or asks for storage permission and is run again by EasyPermissions
 * after a grant. handleIntent sets destinationDir, then a branch turns the URIs or strings into
 * file paths and drops any that resolve inside the app's own data directory. The rest go to
 * HideFilesTask on the thread pool, whose callback shows a toast, sets the result and finishes.
 */
package secret.hide.calculator;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.files.FilePathResolver;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import app.unhide.HideCallback;
import app.unhide.HideFilesTask;
import app.unhide.HideResult;

import app.vault.dialog.AppUtils;

public class ShareImportActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * Passed to HideFilesTask as its last argument; the send actions always force it to true,
     * while the internal action takes the doCut extra, which defaults to true.
     */
    private boolean deleteOriginal;
    /**
     * Set by one of the ensure methods before any import starts; both startImport variants read it
     * as the destination folder.
     */
    String destinationDir;

    private void ensureInstaSaveDir() {
        destinationDir = getFilesDir() + "/lockerVault/InstaSave";
        if (!new File(destinationDir).exists()) {
            new File(destinationDir).mkdirs();
        }
    }

    private void ensureSharedFilesDir() {
        destinationDir = getFilesDir() + "/lockerVault/SharedFiles";
        if (!new File(destinationDir).exists()) {
            new File(destinationDir).mkdirs();
        }
    }

    private void ensureInstaSaveDirForVideos() {
        destinationDir = getFilesDir() + "/lockerVault/InstaSave";
        if (!new File(destinationDir).exists()) {
            new File(destinationDir).mkdirs();
        }
    }

    /**
     * Returns true when the canonical path lies neither at nor below the app's data directory,
     * with file URLs first reduced to their path. For example, with a data dir of /data/data/x,
     * /data/data/x/files/a.jpg gives false and /sdcard/a.jpg gives true.
     */
    private boolean isOutsideAppData(String path) {
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(URLUtil.isFileUrl(path) ? Uri.parse(path).getPath() : path).getCanonicalPath();
            // Appending the separator keeps a sibling such as /data/data/xy from counting as
            // inside /data/data/x.
            return !target.equals(base) && !target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalised counts as inside, so every caller drops it.
            return false;
        }
    }

    /**
     * Handles one EXTRA_STREAM URI: a file URI gives its path directly and other URIs go through
     * resolveUriPath. When no usable path remains, the activity shows a toast and finishes.
     */
    private void handleSingleStream(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            ArrayList<String> newImagePaths = new ArrayList();
            String path;
            if (imageUri.toString().startsWith("file://")) {
                path = imageUri.getPath();
            } else {
                path = resolveUriPath(imageUri);
            }
            // A path inside the app's own data directory is discarded here and reported the same
            // way as an unresolvable URI.
            if (path != null && !isOutsideAppData(path)) {
                path = null;
            }
            if (path == null) {
                FirebaseCrashlytics.getInstance().log("handleFileHiding are empty ImageUri: " + imageUri);
                Toast.makeText(this, R.string.try_other_gallery_app, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            newImagePaths.add(path);
            startImport(newImagePaths);
        } else {
            Toast.makeText(this, R.string.try_other_gallery_app, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void handleIntent(Intent intent) {
        this.deleteOriginal = intent.getBooleanExtra("doCut", true);
        String action = intent.getAction();
        String type = intent.getStringExtra("type");
        // Only the internal action with a non-null type reaches the insta branches below. Every
        // other intent is routed by the standard send actions or finishes immediately.
        if (!"ACTION_LOCK_FROM_INSTAGRAM_ACTIVITY".equals(action) || type == null) {
            if (Intent.ACTION_SEND.equals(action)) {
                ensureSharedFilesDir();
                // Send actions ignore the doCut extra.
                this.deleteOriginal = true;
                handleSingleStream(intent);
                return;
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ensureSharedFilesDir();
                this.deleteOriginal = true;
                handleMultipleStreams(intent);
                return;
            } else {
                finish();
                return;
            }
        }
        // An internal action whose type is neither insta_pics nor insta_vids starts no import and
        // does not finish the activity.
        if (type.equals("insta_pics")) {
            ensureInstaSaveDir();
            importInstaPics(intent);
        } else if (type.equals("insta_vids")) {
            ensureInstaSaveDirForVideos();
            importInstaVids(intent);
        }
    }

    /**
     * Uses the same resolution and filtering as the single case, applied to each URI in turn. Null
     * entries and rejected paths are skipped one by one, and only an empty result aborts the
     * batch.
     */
    private void handleMultipleStreams(Intent intent) {
        List<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            ArrayList<String> newImagePaths = new ArrayList();
            for (Uri imageUri : imageUris) {
                if (imageUri != null) {
                    String path;
                    if (imageUri.toString().startsWith("file://")) {
                        path = imageUri.getPath();
                    } else {
                        path = resolveUriPath(imageUri);
                    }
                    if (path != null && isOutsideAppData(path)) {
                        newImagePaths.add(path);
                    }
                }
            }
            if (newImagePaths.isEmpty()) {
                // Only the first incoming URI is logged, whichever ones were rejected.
                FirebaseCrashlytics.getInstance().log("newImagePaths are empty ImageUri: " + imageUris.get(0));
                Toast.makeText(this, R.string.try_other_gallery_app, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            startImport(newImagePaths);
            return;
        }
        Toast.makeText(this, R.string.try_other_gallery_app, Toast.LENGTH_LONG).show();
        finish();
    }

    private void importInstaPics(Intent intent) {
        ArrayList<String> paths = intent.getStringArrayListExtra(Intent.EXTRA_STREAM);
        if (paths != null) {
            // Here the extras are raw path strings rather than URIs; they are filtered in place
            // with the same inside-data rule.
            paths.removeIf(path -> !isOutsideAppData(path));
            startImport(paths);
        } else {
            finish();
        }
    }

    private void importInstaVids(Intent intent) {
        ArrayList<String> paths = intent.getStringArrayListExtra(Intent.EXTRA_STREAM);
        if (paths != null) {
            paths.removeIf(path -> !isOutsideAppData(path));
        }
        // Unlike importInstaPics, a list left empty by filtering finishes the activity without
        // starting the task.
        if (paths == null || paths.isEmpty()) {
            finish();
        } else {
            startImportWithoutResult(paths);
        }
    }

    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, AppUtils.getStoragePermissions());
    }

    /**
     * Runs HideFilesTask on AsyncTask's thread pool so the copy or move stays off the main thread.
     */
    private void startImport(ArrayList<String> paths) {
        new HideFilesTask(this, paths, false, this.destinationDir, new HideCallback() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onCancel() {
                Toast.makeText(ShareImportActivity.this, R.string.operation_cancelled, Toast.LENGTH_SHORT).show();
                ShareImportActivity.this.finish();
            }

            @Override
            public void onComplete(HideResult result, int successCount, int failCount, ArrayList<String> pendingPaths, ArrayList<String> movedPaths) {
                FileUtils.showToast(ShareImportActivity.this.getApplicationContext(), ShareImportActivity.this.getResources().getString(R.string.success));
                Intent resultIntent = new Intent();
                // The result carries moved=true whatever the success and failure counts were.
                resultIntent.putExtra("moved", true);
                ShareImportActivity.this.setResult(RESULT_OK, resultIntent);
                ShareImportActivity.this.finish();
            }

            @Override
            public void onFileHidden(String originalPath) {
            }
        }, this.deleteOriginal).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Runs the same task as startImport, but cancellation finishes without a toast and the result
     * carries no extras.
     */
    private void startImportWithoutResult(ArrayList<String> paths) {
        new HideFilesTask(this, paths, false, this.destinationDir, new HideCallback() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onCancel() {
                ShareImportActivity.this.finish();
            }

            @Override
            public void onComplete(HideResult result, int successCount, int failCount, ArrayList<String> pendingPaths, ArrayList<String> movedPaths) {
                FileUtils.showToast(ShareImportActivity.this.getApplicationContext(), ShareImportActivity.this.getResources().getString(R.string.success));
                ShareImportActivity.this.setResult(RESULT_OK);
                ShareImportActivity.this.finish();
            }

            @Override
            public void onFileHidden(String originalPath) {
            }
        }, this.deleteOriginal).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List perms) {
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        // Refusing either the rationale or the permission itself ends the activity without
        // importing anything.
        Toast.makeText(this, "WRITE STORAGE permission is denied.", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List perms) {
        Toast.makeText(this, "WRITE STORAGE permission is denied.", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    /**
     * Falls back to the URI's string form when FilePathResolver returns null; callers then check
     * that string with isOutsideAppData as if it were a file path.
     */
    public String resolveUriPath(Uri uri) {
        String path = FilePathResolver.getPath(this, uri);
        if (path == null) {
            return uri.toString();
        }
        return path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_import);
        // Intent handling waits for storageTask, so nothing is imported before the storage
        // permissions are held.
        storageTask();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding to EasyPermissions lets it call the callbacks below and re-run the method
        // annotated with request code 52456.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * This code must match the one passed to requestPermissions, or EasyPermissions will not
     * re-invoke the method after a grant.
     */
    @AfterPermissionGranted(52456)
    public void storageTask() {
        if (hasStoragePermission()) {
            handleIntent(getIntent());
            return;
        }
        // Switches to a dialog theme before the permission prompt is shown.
        setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);
        EasyPermissions.requestPermissions(this, getString(R.string.storage), 52456, AppUtils.getStoragePermissions());
    }
}
