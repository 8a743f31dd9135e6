/*
 * Moves hidden files back to a public folder on a background thread, while a non-cancelable dialog
 * shows per-file percent, an n/total count and, unless turned off in preferences, an ad.
 * onPreExecute builds the dialog and fixes totalCount. doInBackground walks the given paths
 * through restorePaths, restoreDirectory and restoreFile, publishing progress that updateProgress
 * draws on the UI thread, and onPostExecute turns the dialog into a summary. The worker polls the
 * cancelled flag, set by the dialog button, and the stopped flag, set when the activity finishes.
 * HideCallback hears onStarted, onFileHidden per restored file and, at most once, onComplete.
 */
package app.unhide;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.ads.TemplateView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.MyApplication;
import secret.hide.calculator.R;
import files.FileCopier;

public class RestoreTask extends AsyncTask {
    private final Activity activity;
    private final HideCallback listener;
    /**
     * Paths to restore, read as Strings; each may be a single hidden file or a folder.
     */
    private final ArrayList paths;
    private final boolean useDocumentFile;
    private AlertDialog dialog;
    private final String hiddenRoot;
    private final String folderName;
    private LinearProgressIndicator progressBar;
    private MaterialTextView percentText;
    private MaterialTextView countText;
    /**
     * Highest percent drawn for the current file; -1 lets the first update, 0, through.
     */
    private int lastPercent = -1;
    /**
     * Written on the UI thread by the cancel button and polled by the worker before each top-level
     * path, before each folder entry and after each copied chunk; a move by renameTo is not
     * interrupted.
     */
    private boolean cancelled = false;
    /**
     * Set by updateProgress when the activity has finished; restorePaths then returns CANCELLED at
     * the next path, and showResult leaves the dialog and listener untouched.
     */
    private boolean stopped = false;
    /**
     * processedCount rises on every restoreFile call, including failed and cancelled ones, and
     * drives the n/total label; restoredCount and failedCount feed the summary and onComplete.
     */
    private int failedCount = 0, restoredCount = 0, totalCount = 0, processedCount = 0;
    /**
     * Holds the hidden locations of top-level single files restored with SUCCESS; files inside
     * folders are reported only through onFileHidden.
     */
    private final ArrayList restoredPaths = new ArrayList();

    public RestoreTask(
            Activity activity,
            ArrayList paths,
            boolean useDocumentFile,
            HideCallback listener,
            String hiddenRoot,
            String folderName) {
        this.activity = activity;
        this.paths = paths;
        this.useDocumentFile = useDocumentFile;
        this.listener = listener;
        this.hiddenRoot = hiddenRoot;
        this.folderName = folderName;
    }

    /**
     * Shown when a folder is about to be walked, before any of its files raises processedCount.
     */
    private void showInitialCount() {
        this.countText.setText("1/" + this.totalCount);
    }

    /**
     * The isShowing check makes a second tap do nothing, so onComplete is reported once per
     * finished run.
     */
    private void onOkClicked(final HideResult result, final View view) {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
            this.listener.onComplete(result, this.restoredCount, this.failedCount, null, this.restoredPaths);
        }
    }

    /**
     * Only raises the flag; the worker notices it at its next check, and the dialog keeps the wait
     * label until showResult runs.
     */
    private void onCancelClicked(final View view) {
        ((MaterialButton) view.findViewById(R.id.btn_cancel)).setText(R.string.please_wait);
        this.cancelled = true;
    }

    private void updateCount() {
        this.countText.setText(this.processedCount + "/" + this.totalCount);
    }


    /**
     * Reads the ad size from MyApplication.actNamesContainer by this class's simple name. For a
     * container holding RestoreTask_size:small- the text between the colon and the next dash is
     * small, which picks the small template; big picks the large one, and any other text the
     * medium one. Without the name, the ad view is hidden.
     */
    private void setupAd() {
        String sizeKey;

        int start;
        final TemplateView templateView = this.dialog.findViewById(R.id.my_template);
        String className = getClass().getSimpleName();
        if(MyApplication.actNamesContainer.contains(className)) {
            sizeKey = className + "_size:";
            start = MyApplication.actNamesContainer.indexOf(sizeKey) + sizeKey.length();
            int endIndex = MyApplication.actNamesContainer.indexOf("-", start);
            String size = MyApplication.actNamesContainer.substring(start,endIndex);
            templateView.inflateLayout(this.dialog.getContext(), size.equals("small") ? R.layout.gnt_small_template_view : size.equals("big") ? R.layout.gnt_large_template_view : R.layout.gnt_medium_template_view);
            templateView.loadAd();
        }else{
            templateView.setVisibility(View.GONE);
        }
    }

    /**
     * Restores one file to the path built by swapping the hidden folder prefix for
     * FileUtils.sourcePath, which defaults to a folder under public Downloads when unset. It tries
     * a rename first and streams a copy otherwise, then removes the hidden file, requests a media
     * scan and counts the result. It returns CANCELLED when the activity is gone or the user
     * cancels mid-copy, FAIL on any copy error, and SUCCESS otherwise.
     */
    private HideResult restoreFile(File file) {
        String hiddenPath = file.getAbsolutePath();
        this.processedCount++;

        if(FileUtils.sourcePath==null){
            FileUtils.sourcePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + "Calculator";
        }
        // With folderName empty, all of hiddenRoot is swapped; for example hiddenRoot /h,
        // folderName pics, file /h/pics/a/b.jpg and sourcePath /s give /s/a/b.jpg.
        String folderPathInsideHiddenDir = folderName.equals("") ? hiddenRoot : hiddenRoot+"/"+folderName;
        String targetPath = hiddenPath.replace(folderPathInsideHiddenDir, FileUtils.sourcePath);
        // A target that starts with the text null, as Java string joining yields for a null
        // prefix, falls back to the app-named folder under Downloads with the bare file name.
        if (targetPath.startsWith("null")) {
            targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + this.activity.getResources().getString(R.string.app_name_no_translate) + "/" + file.getName();
        }
        // processedCount has already risen when this returns CANCELLED.
        if (this.activity==null||FileUtils.isActivityFinished(this.activity)) return HideResult.CANCELLED;
        this.activity.runOnUiThread(this::updateCount);
        File targetFile = new File(targetPath);
        File parentFile = targetFile.getParentFile();
        if (!parentFile.exists()) {
            targetFile.getParentFile().mkdirs();
        }
        long fileLength = file.length();
        // Large files, or files that cannot simply be moved, are copied instead
        if (fileLength > 60445900 || !file.renameTo(targetFile)) {
            OutputStream fileOutputStream = null;
            FileInputStream fileInputStream = null;
            try {
                // useDocumentFile selects writing through the content resolver to a document URI instead of a
                // direct file stream.
                if (this.useDocumentFile) {
                    ContentResolver resolver = activity.getContentResolver();
                    fileOutputStream = resolver.openOutputStream(FileUtils.getDocumentFileForFile(targetFile,
                            false,
                            this.activity).getUri());
                } else {
                    fileOutputStream = new FileOutputStream(targetFile);
                }
                fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[4096];
                // This local prevPercent gates publishing inside one file. The field is reset to
                // -1 so updateProgress accepts low values again after a previous file reached 100.
                int read = 0, prevPercent = 0;
                long totalRead = 0;
                this.lastPercent = -1;
                publishProgress(new Integer[]{0});
                while (true) {
                    if ((read = fileInputStream.read(buffer)) == -1) {
                        break;
                    } else {
                        totalRead += read;
                        // An empty file publishes only the initial 0, which also avoids dividing
                        // by zero.
                        if (fileLength > 0) {
                            // The product is computed in long so that 100 * totalRead cannot
                            // overflow int on large files. For example, 2048 of 8192 bytes gives
                            // 25.
                            int percent = (int) ((100 * totalRead) / fileLength);
                            // Only whole-percent rises are published; a 1000-byte file, read in
                            // one 4096-byte chunk, publishes just 100 after the initial 0.
                            if (percent - prevPercent > 0) {
                                publishProgress(new Integer[]{percent});
                                prevPercent = percent;
                            }
                        }
                        fileOutputStream.write(buffer, 0, read);
                        // The check follows the write of each chunk; on cancel the partial target
                        // is closed and deleted, and the loop ends.
                        if (this.cancelled) {
                            try {
                                fileOutputStream.flush();
                                fileOutputStream.close();
                                fileInputStream.close();
                                targetFile.delete();
                            } catch (Exception e) {
                                continue;
                            }
                            break;
                        }
                    }

                }
                // A cancelled copy counts as failed and leaves the hidden file in place.
                if (this.cancelled) {
                    this.failedCount++;
                    return HideResult.CANCELLED;
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                fileInputStream.close();
            } catch (Exception e) {
                // Both streams are closed and a partial target is removed; the hidden file stays.
                try { if (fileInputStream != null) fileInputStream.close(); } catch (Exception ignored) { }
                try { if (fileOutputStream != null) { fileOutputStream.close(); targetFile.delete(); } } catch (Exception ignored) { }
                this.failedCount++;
                return HideResult.FAIL;
            }
        } else {
            // A rename finishes at once, so progress jumps straight to 100.
            publishProgress(new Integer[]{100});
        }
        // After a rename the hidden file no longer exists, so delete returns false and forceDelete
        // is still called, with its errors ignored.
        if (!file.delete()) {
            try { FileCopier.forceDelete(file); } catch (Exception ignored) { }
        }
        MediaType fileType = FileUtils.getFileType(this.activity,
                file.getName());
        FileUtils.scanFileForMedia(this.activity, targetFile, fileType);
        this.restoredCount++;
        if (this.listener != null) {
            // Reports the restored location, not the hidden path, for every restored file,
            // including those inside folders.
            this.listener.onFileHidden(targetFile.getPath());
        }
        return HideResult.SUCCESS;
    }

    /**
     * This walks the directory recursively. Cancel, checked before each entry, or a CANCELLED
     * result from a file or subfolder stops the walk. Failed files are skipped, and the directory
     * still reports SUCCESS.
     */
    private HideResult restoreDirectory(File file) {
        // Subfolders are walked depth-first before later siblings; no folder is deleted here.
        for (File child : file.listFiles()) {
            if (this.cancelled) {
                return HideResult.CANCELLED;
            }
            if (child.isDirectory()) {
                if (restoreDirectory(child) == HideResult.CANCELLED) {
                    return HideResult.CANCELLED;
                }
            } else {
                HideResult result = restoreFile(child);
                if (result == HideResult.CANCELLED) {
                    return HideResult.CANCELLED;
                }
            }
        }
        return HideResult.SUCCESS;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs on the worker thread; the HideResult returned is handed to onPostExecute.
        return restorePaths();
    }

    /**
     * Restores each top-level path in order and stops at the first CANCELLED. A file that fails is
     * skipped and left out of restoredPaths. A folder is walked only while totalCount is above
     * zero and is then deleted, which succeeds only if the walk emptied it; when totalCount is
     * zero, an empty folder is deleted and the whole run ends with FAIL.
     */
    protected HideResult restorePaths() {
        Iterator it = this.paths.iterator();
        while (true) {
            if (!it.hasNext()) break;
            String path = (String) it.next();
            // stopped is checked too, so a finished activity ends the run before the next path.
            if (this.cancelled || this.stopped) {
                return HideResult.CANCELLED;
            } else {
                File file = new File(path);
                if (!file.isDirectory()) {
                    HideResult result = restoreFile(file);
                    if (result != HideResult.SUCCESS) {
                        if (result == HideResult.CANCELLED) {
                            return HideResult.CANCELLED;
                        }
                        continue;
                    }
                } else if (this.totalCount > 0) {
                    if (!this.stopped)
                        this.activity.runOnUiThread(this::showInitialCount);
                    HideResult dirResult = restoreDirectory(file);
                    if (dirResult == HideResult.CANCELLED) {
                        return HideResult.CANCELLED;
                    }
                    if (dirResult != HideResult.FAIL) {
                        file.delete();
                        continue;
                    }
                } else {
                    if (file.listFiles().length <= 0)
                        file.delete();
                    return HideResult.FAIL;
                }
                this.restoredPaths.add(file.getPath());
            }
        }
        return HideResult.SUCCESS;
    }

    /**
     * Runs on the UI thread after the worker. Unless stopped, a run that was not cancelled turns
     * the dialog into a summary and waits for the OK tap to call onComplete, while a cancelled run
     * dismisses at once and reports right away. Any exception here is swallowed.
     */
    protected void showResult(final HideResult hideResult) {
        super.onPostExecute(hideResult);
        try {
            if (this.stopped) {
                return;
            }
            if (hideResult != HideResult.CANCELLED) {
                ((MaterialButton) this.dialog.findViewById(R.id.btn_cancel)).setText(R.string.ok);
                this.dialog.findViewById(R.id.process_layout).setVisibility(View.GONE);
                this.dialog.findViewById(R.id.tv_finish).setVisibility(View.VISIBLE);
                MaterialTextView titleText = this.dialog.findViewById(R.id.tvTitle);
                titleText.setTextSize(16.0f);
                if (this.totalCount > 0) {
                    if (this.failedCount > 0) {
                        ((MaterialTextView) this.dialog.findViewById(R.id.tv_finish)).setText(this.failedCount + this.activity.getString(R.string.files_failed_to_restore));
                        titleText.setText(R.string.descr_unsuccessfull);
                    } else {
                        titleText.setText(R.string.task_complete);
                    }
                    // The restored line is appended to the text already in tv_finish, so 2 failed
                    // and 3 restored show the failure line followed by the restored one; with no
                    // failures it follows whatever tv_finish held before.
                    if (this.restoredCount > 0) {
                        ((MaterialTextView) this.dialog.findViewById(R.id.tv_finish)).setText(((MaterialTextView) this.dialog.findViewById(R.id.tv_finish)).getText().toString() + this.restoredCount + this.activity.getString(R.string.files_were_restored_to_public_gallery));
                    }
                } else {
                    ((MaterialTextView) this.dialog.findViewById(R.id.tv_finish)).setText(R.string.no_files_remaining_to_restore);
                }

                this.dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> onOkClicked(hideResult, v));
            } else {
                if (this.dialog != null && this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
                this.listener.onComplete(hideResult, this.restoredCount, this.failedCount, null, this.restoredPaths);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the UI thread. Assigning stopped here is how the worker learns the activity has
     * finished, and no progress is drawn while it is.
     */
    protected void updateProgress(Integer... progress) {
        if (this.activity==null||(this.stopped = FileUtils.isActivityFinished(this.activity))) {
            return;
        }
        int percent = progress[0];
        // 0 starts a new file, so the reset follows any late update of the previous file.
        if (percent == 0) this.lastPercent = -1;
        // Only rises are drawn, so a late lower value is ignored: with lastPercent at 40, an
        // update of 35 is dropped and 41 is shown.
        if (percent - this.lastPercent > 0) {
            this.progressBar.setProgress(percent);
            this.percentText.setText(percent + "%");
            this.lastPercent = percent;
        }
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((HideResult) result);
    }

    @Override
    protected void onPreExecute() {
        if (this.listener != null) {
            this.listener.onStarted();
        }
        View dialogView = activity.getLayoutInflater().inflate(R.layout.progress_dialog, null);
        // Back presses and outside taps do not close it, so stopping goes through the cancel
        // button.
        this.dialog = new MaterialAlertDialogBuilder(activity).setView(dialogView).setCancelable(false).create();
        this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> onCancelClicked(v));
        this.dialog.show();
        if (this.paths.size() > 0) {
            // Only the first path decides. A folder counts its direct entries, so ten files plus
            // one subfolder give 11, whatever the subfolder holds; otherwise the count is the
            // number of paths.
            this.totalCount = new File((String) this.paths.get(0)).isDirectory() ? new File((String) this.paths.get(0)).list().length : this.paths.size();
        } else {
            this.totalCount = 0;
        }
        this.progressBar = dialogView.findViewById(R.id.progressBar1);
        MaterialTextView messageText = dialogView.findViewById(R.id.textView2);
        MaterialTextView titleText = dialogView.findViewById(R.id.tvTitle);
        titleText.setText(R.string.please_wait_unhiding_files);
        this.countText = dialogView.findViewById(R.id.tvCount);
        this.percentText = dialogView.findViewById(R.id.tvProgress);
        messageText.setVisibility(View.VISIBLE);
        boolean hideAd = PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("hideAd", false);
        if (!hideAd) {
            setupAd();
        } else {
            this.dialog.findViewById(R.id.my_template).setVisibility(View.GONE);
        }
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }
}
