/*
 * Copies a list of files, each a content URI, a file URL or a plain path, into a destination
 * folder on an AsyncTask worker, while a non-cancelable dialog shows a file counter and a per-file
 * percentage. onPreExecute builds the dialog, doInBackground walks the list through hideFiles and
 * hideFile, publishProgress reaches updateProgress through onProgressUpdate, and onPostExecute
 * passes the batch result to showResult. The worker and the UI callbacks share the counts, the
 * cancel and destroyed flags, and the lists of moved destinations and of sources still to delete.
 * The listener gets onComplete at once on cancel, otherwise only when OK is tapped on the summary.
 */
package app.unhide;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;

import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.ads.TemplateView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import secret.hide.calculator.FileUtils;
import secret.hide.calculator.MyApplication;
import secret.hide.calculator.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import util.FileNames;

public class HideFilesTask extends AsyncTask {

  private AlertDialog dialog;
  /**
   * Set by the cancel button on the UI thread and read by the copy loop after each chunk is
   * written.
   */
  private boolean cancelled = false;
  /**
   * Refreshed from activity.isDestroyed() on every progress update; once true, counter updates
   * stop and showResult does nothing.
   */
  private boolean destroyed = false;
  /**
   * When true, a source is not deleted directly but queued in pendingPaths; for audio files
   * hideFile overwrites it with whether the parent folder lies outside storageRoot.
   */
  private boolean needsCopy;
  /**
   * Last percentage drawn; -1 so that a first value of 0 still counts as a rise.
   */
  private int lastProgress = -1;
  private int failCount = 0;
  private int successCount = 0;
  boolean deleteOriginal;
  private int totalCount = 0;
  /**
   * One-based number of the file that updateProgressCounter shows next.
   */
  private int currentIndex = 1;
  private final Activity activity;
  private final ArrayList<String> files;
  private LinearProgressIndicator progressBar;
  private final String destinationDir;
  private final HideCallback listener;
  private final String storageRoot;
  private MaterialTextView progressText;
  private MaterialTextView countText;
  /**
   * Absolute source paths still present after their copy; on Android 11 and later they go to a
   * MediaStore delete request and the list is replaced by an empty one.
   */
  private ArrayList<String> pendingPaths = new ArrayList<>();
  private final ArrayList<String> movedPaths = new ArrayList<>();

  /**
   * deleteFile is optional, only its first value is read, and it defaults to false.
   */
  public HideFilesTask(Activity activity, ArrayList<String> paths,
      boolean needToCopy, String destinationFolder,
      HideCallback resultListener, boolean... deleteFile) {
    this.activity = activity;
    this.files = paths;
    this.needsCopy = needToCopy;
    this.destinationDir = destinationFolder;
    this.listener = resultListener;
    this.storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    if (deleteFile.length > 0) {
      deleteOriginal = deleteFile[0];
    }
  }

  /**
   * Copies one source into destinationDir and returns its outcome; a finished copy raises
   * successCount, while a cancel or any exception raises failCount and yields CANCELLED or FAIL.
   */
  private HideResult hideFile(String sourcePath) {
    Cursor cursor = null;
    InputStream inputStream = null;
    OutputStream out = null;
    try {

      boolean isDocument = URLUtil.isContentUrl(sourcePath);
      String name = null;
      long fileSize = 0;
      File srcFile = null, outFile;
      MediaType fileType = null;
      if (isDocument) {
        Uri contentUri = Uri.parse(sourcePath);
        cursor = activity.getContentResolver().query(contentUri, null, null, null, null);
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
        cursor.moveToFirst();
        // toFileName keeps only the text after the last separator and rejects . and .., so the
        // copy lands directly in destinationDir.
        name = toFileName(cursor.getString(nameIndex));
        fileSize = cursor.getLong(sizeIndex);
        cursor.close();
        fileType = FileUtils.getFileType(activity, name);
        outFile = new File(destinationDir + "/" + name);
        inputStream = activity.getContentResolver().openInputStream(contentUri);
      } else {
        srcFile = new File(URLUtil.isFileUrl(sourcePath) ? Uri.parse(sourcePath).getPath() : sourcePath);
        fileSize = srcFile.length();
        name = srcFile.getName();
        fileType = FileUtils.getFileType(activity, name);
        outFile = new File(destinationDir + "/" + name);
        inputStream = new FileInputStream(srcFile);
      }

      // On a name clash the current time in milliseconds goes before the extension, e.g. photo.jpg
      // becomes photo_<millis>.jpg; the new name is not checked again.
      if (outFile.exists()) {
        String fileName = FileNames.getBaseName(outFile.getName());
        String extension = FileNames.getExtension(outFile.getName());
        String newFileName = fileName + "_" + System.currentTimeMillis() + "." +
            extension;
        outFile = new File(outFile.getParentFile(), newFileName);
      }

      out = new FileOutputStream(outFile);
      byte[] buffer = new byte[4096];
      long totalRead = 0;
      int len;
      lastProgress = -1;
      int prevProgress = 0;
      publishProgress(0);
      while ((len = inputStream.read(buffer)) != -1) {
        totalRead += len;
        // With a zero size no percentages are published. Example: a 10000-byte file read in
        // 4096-byte chunks publishes 40, 81 and 100; the long product avoids int overflow.
        if (fileSize > 0) {
          int progress = (int) (totalRead * 100 / fileSize);
          if (progress - prevProgress > 0) {
            prevProgress = progress;
            publishProgress(prevProgress);
          }
        }
        out.write(buffer, 0, len);
        // Cancel is seen only after a chunk is written; the partial copy is deleted and the file
        // counts as a failure.
        if (cancelled) {
          out.flush();
          out.close();
          inputStream.close();
          try {
            outFile.delete();
          } catch (Exception ignored) {
          }
          break;
        }
      }
      if (cancelled) {
        failCount++;
        return HideResult.CANCELLED;
      }
      out.flush();
      out.close();
      inputStream.close();
      // Runs only for plain paths, when deleteOriginal is set or FileUtils.copyOnHide is false.
      if (srcFile != null && (deleteOriginal ||
          !FileUtils.copyOnHide)) {
        if (fileType == MediaType.AUDIO) {
          File parent = srcFile.getParentFile();
          needsCopy = !parent.getAbsolutePath().startsWith(storageRoot);
        }
        // Sources that cannot be deleted directly are queued for a MediaStore delete request.
        if (!needsCopy && srcFile.delete()) {
          FileUtils.scanFileToMediaStore(activity, srcFile, fileType);
        } else {
          pendingPaths.add(srcFile.getAbsolutePath());
        }
      }
      // For content URIs the source stays in place and only the destination is recorded;
      // onFileHidden runs on the worker thread.
      movedPaths.add(outFile.getPath());
      successCount++;
      if (listener != null) {
        listener.onFileHidden(outFile.getPath());
      }
      return HideResult.SUCCESS;
    } catch (Exception e) {
      // The cursor and both streams are closed on the way out; closing twice does no harm.
      if (cursor != null) cursor.close();
      try { if (inputStream != null) inputStream.close(); } catch (IOException ignored) { }
      try { if (out != null) out.close(); } catch (IOException ignored) { }
      failCount++;
      return HideResult.FAIL;
    }
  }

  /**
   * Example: "dir/photo.jpg" gives "photo.jpg"; null, empty, "." and ".." throw IOException, which
   * hideFile turns into FAIL.
   */
  private static String toFileName(String displayName) throws IOException {
    String name = displayName == null ? "" : new File(displayName).getName();
    if (name.isEmpty() || name.equals(".") || name.equals("..")) {
      throw new IOException("Invalid file name: " + displayName);
    }
    return name;
  }

  /**
   * Does nothing below Android 11; paths without a MediaStore URI are skipped, and with none left
   * no dialog appears. Otherwise the system delete confirmation starts and its answer returns to
   * the activity under request code 525; any exception is swallowed.
   */
  private void requestMediaDelete(List<String> paths) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
      List<Uri> uris = new ArrayList<>();
      for (String path : paths) {
        Uri uri = FileUtils.getMediaUriForPath(activity, path);
        if (uri != null) uris.add(uri);
      }
      if (uris.isEmpty()) return;
      PendingIntent pi = MediaStore.createDeleteRequest(
              activity.getContentResolver(),
              uris
      );
      IntentSenderRequest request =
              new IntentSenderRequest.Builder(pi.getIntentSender()).build();
      activity.startIntentSenderForResult(
              request.getIntentSender(),
              525,
              request.getFillInIntent(),
              request.getFlagsMask(),
              request.getFlagsValues(),
              0
      );
    } catch (Exception ignored) {
    }
  }

  /**
   * Posted to the UI thread before each file; with three files onPreExecute shows 1/3, then the
   * calls show 1/3, 2/3 and 3/3.
   */
  private void updateProgressCounter() {
    countText.setText(currentIndex + "/" + totalCount);
    currentIndex++;
  }

  /**
   * The isShowing check makes a second tap do nothing, so onComplete fires once from here.
   */
  private void onOkClicked(HideResult result, View v) {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      listener.onComplete(result, successCount, failCount, pendingPaths, movedPaths);
    }
  }

  /**
   * v is the button itself, since findViewById on a view matches its own id; the listener hears
   * onCancel before the worker notices the flag.
   */
  private void onCancelClicked(View v) {
    ((MaterialButton) v.findViewById(R.id.btn_cancel)).setText(R.string.please_wait);
    cancelled = true;
    listener.onCancel();
  }


  /**
   * If MyApplication.actNamesContainer names this class, the word after "HideFilesTask_size:" up
   * to the next dash picks the layout: small, big, or medium for anything else. Example:
   * "HideFilesTask_size:big-" loads the large template; otherwise the slot is hidden.
   */
  private void showAd() {
    TemplateView tvTemplate = dialog.findViewById(R.id.my_template);
    String className = this.getClass().getSimpleName();
    if (MyApplication.actNamesContainer.contains(className)) {
      String sizeKey = className + "_size:";
      int start = MyApplication.actNamesContainer.indexOf(sizeKey) + sizeKey.length();
      int end = MyApplication.actNamesContainer.indexOf("-", start);
      String adViewSize = MyApplication.actNamesContainer.substring(start, end);
      int layoutId;
      if (adViewSize.equals("small")) {
        layoutId = R.layout.gnt_small_template_view;
      } else if (adViewSize.equals("big")) {
        layoutId = R.layout.gnt_large_template_view;
      } else {
        layoutId = R.layout.gnt_medium_template_view;
      }
      tvTemplate.inflateLayout(dialog.getContext(), layoutId);
      tvTemplate.loadAd();
    } else {
      tvTemplate.setVisibility(View.GONE);
    }
  }

  @Override
  protected Object doInBackground(Object[] voids) {
    return hideFiles();
  }

  /**
   * Files go in list order and only CANCELLED stops the loop, so the batch result is SUCCESS
   * whenever nothing was cancelled, even if every file failed.
   */
  protected HideResult hideFiles() {
    for (String path : files) {
      if (!destroyed) {
        activity.runOnUiThread(this::updateProgressCounter);
      }
      HideResult result = hideFile(path);
      if (result == HideResult.CANCELLED) {
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }

        return HideResult.CANCELLED;
      }
    }
    return HideResult.SUCCESS;
  }

  /**
   * Runs on the UI thread after the worker ends; if the activity was destroyed, neither the
   * summary nor onComplete happens.
   */
  protected void showResult(HideResult result) {
    super.onPostExecute(result);

    try {
      if (destroyed) return;
      // The list is swapped after the delete request, so on Android 11 and later onComplete
      // receives an empty pendingPaths; below that the listener gets the full list.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        requestMediaDelete(pendingPaths);
        pendingPaths = new ArrayList<>();
      }

      if (result != HideResult.CANCELLED) {
        ((MaterialButton) dialog.findViewById(R.id.btn_cancel)).setText(R.string.ok);
        dialog.findViewById(R.id.process_layout).setVisibility(View.GONE);
        dialog.findViewById(R.id.tv_finish).setVisibility(View.VISIBLE);
        MaterialTextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setTextSize(16);
        String fileStr = activity.getString(R.string.file);
        // Plural failures append s to the file word; plural successes use a separate string
        // resource instead. Example: 2 successes and 1 failure give two lines.
        if (successCount == 0) {
          fileStr = failCount > 1 ? fileStr + "s" : fileStr;
          String text = failCount + " " + fileStr + activity.getString(R.string.failed_to_hide);
          ((MaterialTextView) dialog.findViewById(R.id.tv_finish)).setText(text);
          tvTitle.setText(R.string.descr_unsuccessfull);
        } else {
          tvTitle.setText(R.string.task_complete);
          String text;
          if (successCount > 1) {
            text = successCount + " " + fileStr +
                    activity.getString(R.string.s_moved_to_vault);
          } else {
            text = "1 " + fileStr +
                    activity.getString(R.string.move_to_vault);
          }
          if (failCount > 0) {
            fileStr = failCount > 1 ? fileStr + "s" : fileStr;
            text += "\n" + failCount + " " + fileStr + activity.getString(R.string.failed_to_hide);
          }
          ((MaterialTextView) dialog.findViewById(R.id.tv_finish)).setText(text);
        }

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> onOkClicked(result, v));
      } else {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        listener.onComplete(result, successCount, failCount, pendingPaths, movedPaths);
      }
    } catch (Exception ignored) {
    }
  }


  /**
   * Runs on the UI thread; only the first value is used, and the bar moves only when the
   * percentage rises.
   */
  protected void updateProgress(Integer... values) {

    destroyed = activity.isDestroyed();

    int progress = values[0];
    // 0 starts a new file, so the reset follows any late update of the previous file.
    if (progress == 0) lastProgress = -1;
    if (progress - lastProgress > 0 && !destroyed) {
      try {
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
        lastProgress = progress;
      } catch (Exception ignored) {
      }
    }
    super.onProgressUpdate(values);
  }


  @Override
  protected void onPostExecute(Object result) {
    showResult((HideResult) result);
  }

  /**
   * Runs on the calling UI thread before the worker starts, so the dialog and its views exist
   * before any progress arrives.
   */
  @Override
  protected void onPreExecute() {
    if (listener != null) listener.onStarted();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    int style = FileUtils.getCurrentStyle(prefs);
    Context contextThemeWrapper = new ContextThemeWrapper(activity, style);
    LayoutInflater inflater = LayoutInflater.from(contextThemeWrapper);
    View dialogView = inflater.inflate(R.layout.progress_dialog, null);
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(contextThemeWrapper);
    builder.setCancelable(false);
    builder.setView(dialogView);
    dialog = builder.create();
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    dialogView.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClicked);
    dialog.show();
    progressBar = dialogView.findViewById(R.id.progressBar1);
    MaterialTextView messageText = dialogView.findViewById(R.id.textView2);
    progressText = dialogView.findViewById(R.id.tvProgress);
    countText = dialogView.findViewById(R.id.tvCount);
    totalCount = files.size();
    countText.setText("1/" + totalCount);
    messageText.setVisibility(View.VISIBLE);
    // A true hideAd preference hides the ad slot instead of loading it.
    boolean purchase = prefs.getBoolean("hideAd", false);
    if (!purchase) {
      showAd();
    } else {
      View tvTemplate = dialog.findViewById(R.id.my_template);
      tvTemplate.setVisibility(View.GONE);
    }
    super.onPreExecute();
  }

  /**
   * The raw AsyncTask passes boxed values from publishProgress; they are unboxed into an Integer
   * array for updateProgress.
   */
  @Override
  protected void onProgressUpdate(Object[] values) {
    Integer[] percents = new Integer[values.length];
    for (int i = 0; i < values.length; ++i) {
      percents[i] = (int) values[i];
    }
    updateProgress(percents);
  }
}
