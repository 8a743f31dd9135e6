/*
 * Downloads one URL into a BackGround folder under the app's private files directory, naming the
 * file after the last segment of the URL. It runs on the thread-pool executor, so it does not wait
 * behind serially queued AsyncTasks. A dialog that cannot be cancelled shows the percentage
 * published from the copy loop. When the task ends, the dialog is dismissed and DownloadCallback
 * gets onSuccess or onFailure. Both UI steps first check that the activity still exists, since the
 * download can outlive it.
 */
package app.files;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import secret.hide.calculator.R;

public class FileDownloader {
    Activity activity;
    DownloadCallback callback;

    public interface DownloadCallback {
        void onSuccess();
        void onFailure();
    }

    public FileDownloader(Activity activity, DownloadCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void downloadFile(String fileUrl) {
        new AsyncTask<Void,String,Boolean>(){
            AlertDialog dialog;
            MaterialTextView progressText;
            protected Boolean downloadInBackground(Void... params) {
                // The folder is not created here; if it is missing, opening the output stream
                // throws and the download fails.
                String backgroundDir = activity.getFilesDir() + "/BackGround";
                try {
                    URL url = new URL(fileUrl);
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    int fileLength = conn.getContentLength();
                    // The bytes come from a second stream opened by url.openStream; conn is used
                    // only to read the content length.
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    // new File(fileUrl).getName() keeps the text after the last slash, so a URL
                    // ending in /a/b.jpg is saved as b.jpg.
                    OutputStream output = new FileOutputStream(new File(backgroundDir + "/" + new File(fileUrl).getName()));
                    byte[] data = new byte[1024];
                    long total = 0;
                    while (true) {
                        int count = input.read(data);
                        if (count == -1) {
                            break;
                        }
                        total += count;
                        // This is the percent of bytes copied so far: 4096 of 16384 publishes 25.
                        // It is sent as a String because that is the task's progress type.
                        publishProgress((int) ((100 * total) / fileLength)+"");
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                } catch (Exception e) {
                    // Any partly written file is removed, so a failed download leaves no file
                    // behind.
                    new File(backgroundDir + "/" + new File(fileUrl).getName()).delete();
                    return false;
                }
                return true;
            }

            protected void onDownloadFinished(Boolean success) {
                // Once the activity is destroyed, neither callback is called.
                if (activity == null || activity.isDestroyed())
                    return;
                // Exceptions from dismissing the dialog or from the callback are swallowed.
                try {
                    dialog.dismiss();
                    if (success)
                        callback.onSuccess();
                    else
                        callback.onFailure();
                } catch (Exception e) { }
                super.onPostExecute(success);
            }

            protected void updateProgressText(String... values) {
                if (activity != null && !activity.isDestroyed()) {
                    if (progressText != null)
                        progressText.setText(values[0] + "%");
                }
                super.onProgressUpdate(values);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return downloadInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onDownloadFinished(success);
            }

            @Override
            protected void onPreExecute() {
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
                alertDialogBuilder.setView(R.layout.download_progress_dialog);
                alertDialogBuilder.setCancelable(false);
                dialog = alertDialogBuilder.create();
                dialog.show();
                // The view is looked up only after show(), when the dialog's layout has been
                // inflated.
                progressText = dialog.findViewById(R.id.tvDownloading);
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate( String[] values) {
                updateProgressText(values);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
