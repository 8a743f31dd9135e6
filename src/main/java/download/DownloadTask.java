/*
 * Downloads one URL on a background thread into a save directory, showing progress in a
 * notification and the result in a toast. The constructor picks a file name, posts a notification
 * with a cancel action, and registers a receiver for that action. doInBackground then streams the
 * body over HTTP GET, or decodes an inline image data URI and writes it as a JPEG. Progress
 * updates rebuild the same notification by its id. onPostExecute removes the notification, can
 * pass the saved path to the album viewer, and shows the outcome.
 */
package download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import secret.hide.calculator.AlbumViewerActivity;
import secret.hide.calculator.R;

public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

    Context context;
    Notification notification;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    String fileName;
    String saveDirectory;
    String downloadUrl;
    /**
     * Last percentage published, so the notification is refreshed only when progress rises by at
     * least one point.
     */
    float lastProgress = 0.0f;
    int notificationId;
    int downloadType;
    /**
     * True for URLs starting with data:image; only these take the Base64 path when URL parsing
     * fails.
     */
    private final boolean isDataUri;
    File outputFile;
    private boolean openWhenDone;

    /**
     * Listens for this task's own cancel broadcast, then removes the notification, cancels the
     * task with thread interruption and unregisters itself; getTask is needed because this inside
     * the anonymous receiver means the receiver.
     */
    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notificationManager.cancel(notificationId);
            getTask().cancel(true);
            DownloadTask.this.context.unregisterReceiver(cancelReceiver);
        }
    };

    // downloadType: 342 for pictures, 64 for audio, anything else for video
    public DownloadTask(Context context, String downloadUrl, int downloadType,
                        int notificationId, String saveDirectory) {
        this.downloadType = downloadType;
        this.context = context;
        this.notificationId = notificationId;
        this.saveDirectory = saveDirectory;
        this.downloadUrl = downloadUrl;
        isDataUri = downloadUrl.startsWith("data:image");

        // Characters that are illegal in file names, such as slashes, colons and quotes, become
        // underscores.
        fileName = URLUtil.guessFileName(downloadUrl, null, null)
                .replaceAll("[\\\\/:*?\"<>|]", "_");
        // Outside audio, an extension longer than six characters counts as a bad guess, and the
        // name becomes the current time in milliseconds with .jpg for pictures or .mp4 for video.
        // So clip.mp4 stays, but page.streamdata becomes a numeric name ending in .mp4.
        if (downloadType != 64 && (fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase().length() > 6 || fileName.startsWith("?")))
            fileName = System.currentTimeMillis() + (downloadType == 342 ? ".jpg" : ".mp4");

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //create notification channel for device of api level 26 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = ChannelFactory.createChannel("downloads_channel", "Downloads Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder = new NotificationCompat.Builder(context, "downloads_channel");
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setContentTitle(downloadType == 342 ? context.getResources().getString(R.string.picture_download) :
                (downloadType == 64 ? context.getResources().getString(R.string.audio_download) : context.getResources().getString(R.string.video_download)))
                .setContentText(context.getResources().getString(R.string.text_download_starting))
                .setSmallIcon(R.drawable.download_icon);
        notificationBuilder.setProgress(0, 0, true);
        notificationBuilder.setOngoing(false);
        // The action is the class name plus the notification id, so each task's receiver hears
        // only its own cancel button; distinct actions also keep the PendingIntents apart despite
        // the shared request code 0.
        Intent intent = new Intent(getClass().getName() + notificationId);
        intent.putExtra("nId", notificationId);
        ContextCompat.registerReceiver(context, cancelReceiver, new IntentFilter(getClass().getName() + notificationId), ContextCompat.RECEIVER_NOT_EXPORTED);
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(R.drawable.cancel_icon, context.getString(R.string.cancel), cancelIntent);
        notification = notificationBuilder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = ChannelFactory.createChannel("applock_channel", "Applock Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(notificationId, notification);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The params are ignored; everything comes from constructor fields.
        return downloadFile();
    }

    private boolean downloadFile() {
        try {
            URL url = new URL(downloadUrl);
            outputFile = new File(saveDirectory, fileName);
            // A taken name gets " (2)" before the extension, so "clip.mp4" becomes "clip (2).mp4".
            // The number rises until the name is free, so a third copy becomes "clip (3).mp4".
            for (int copy = 2; outputFile.exists(); copy++) {
                // The lookahead splits at the last dot only, so archive.tar.gz gives archive.tar
                // and gz.
                String name = fileName.split("\\.(?=[^\\.]+$)")[0];
                String ext = fileName.split("\\.(?=[^\\.]+$)")[1];
                String newFilePath = outputFile.getParent() + "/" + name + " (" + copy + ")." + ext;
                outputFile = new File(newFilePath);
            }

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            // The length is -1 when the server sends none; then every computed percentage is
            // negative, nothing is published, and the bar stays indeterminate.
            int fileLength = connection.getContentLength();

            FileOutputStream output = new FileOutputStream(outputFile);
            boolean saved = false;
            try {

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = inputStream.read(data)) > 0) {

                // stop when the task has been cancelled
                if (isCancelled()) {
                    return false;
                }

                total += count;
                output.write(data, 0, count);
                // Example: with a 4096-byte body, total is 1024 after the first read, so progress
                // is 25.
                int progress = (int) (total * 100 / fileLength);
                if (progress - lastProgress > 0) {
                    publishProgress(progress);
                    lastProgress = progress;
                }
            }

            saved = true;
            } finally {
            inputStream.close();
            output.close();
            connection.disconnect();
            // A cancelled or broken transfer leaves no partial file behind.
            if (!saved) outputFile.delete();
            }

            return true;
        } catch (MalformedURLException e) {
            // Java's URL has no handler for the data scheme, so a data URI lands here; the text
            // after the first comma is decoded as Base64.
            if (isDataUri) {
                String encodedData = downloadUrl.substring(downloadUrl.indexOf(",") + 1);

                Bitmap bitmap;
                try {
                    // Bad Base64 throws IllegalArgumentException, and bytes that are not an image
                    // make decodeStream return null; both fail the download.
                    bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(encodedData.getBytes(), Base64.DEFAULT)));
                } catch (IllegalArgumentException badData) {
                    return false;
                }
                if (bitmap == null) {
                    return false;
                }
                // The decoded image is re-encoded as JPEG at quality 100 under a time-based name,
                // whatever format the data URI carried.
                outputFile = new File(saveDirectory, System.currentTimeMillis() + ".jpg");
                FileOutputStream outputStream;
                try {
                    outputStream = new FileOutputStream(outputFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                } catch (IOException writeError) {
                    return false;
                }
            } else {
                e.printStackTrace();
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs on the main thread before the work starts and posts the starting text again.
     */
    @Override
    protected void onPreExecute() {
        notificationBuilder.setContentText(context.getResources().getString(R.string.text_download_starting));
        notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // A determinate bar of 100 steps replaces the indeterminate bar set in the constructor.
        notificationBuilder.setProgress(100, progress[0], false);
        notificationBuilder.setContentText(context.getResources().getString(R.string.text_downloading) + "... " + progress[0] + "%");
        notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * AsyncTask does not call this after cancel(true) but calls onCancelled, so a cancelled
     * download gets no toast.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            notificationBuilder.setContentText(context.getResources().getString(R.string.text_download_completed));
            // The path goes to the album viewer only when openWhenDone is set and the album is
            // still open; a closed album lists the saved file when it opens again.
            if (openWhenDone && AlbumViewerActivity.instance != null) AlbumViewerActivity.instance.addImportedFile(outputFile.getAbsolutePath());
        } else notificationBuilder.setContentText(context.getResources().getString(R.string.text_download_failed));
        notificationBuilder.setOngoing(false);
        notification = notificationBuilder.build();
        // The notification is removed, so the outcome reaches the user through the toast, for
        // example the photo, download and completed strings joined by spaces.
        notificationManager.cancel(notificationId);
        Toast.makeText(context, (downloadType == 342 ? context.getResources().getString(R.string.text_photo) :
                (downloadType == 64 ? context.getResources().getString(R.string.text_audio) : context.getResources().getString(R.string.text_video))) +
                " " + context.getResources().getString(R.string.text_download) + " " +
                (result ? context.getResources().getString(R.string.text_completed) : context.getResources().getString(R.string.text_failed)), Toast.LENGTH_SHORT).show();
    }

    public DownloadTask getTask() {
        return this;
    }

    /**
     * Must be set before the task finishes to take effect in onPostExecute.
     */
    public void setOpenWhenDone(boolean openWhenDone) {
        this.openWhenDone = openWhenDone;
    }
}
