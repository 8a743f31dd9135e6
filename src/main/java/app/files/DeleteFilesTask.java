/*
 * Deletes a list of file paths through the document tree granted by treeUri, behind a dialog that
 * cannot be cancelled. onPreExecute builds the dialog and records total. doInBackground maps each
 * path to its DocumentFile by listing every distinct parent folder once, then deletes the files
 * one by one and publishes a 1-based count that updateProgress shows as a bar, a percentage and
 * n/total. onPostExecute closes the dialog and reports the overall outcome to DeleteCallback.
 */
package app.files;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.unhide.MediaType;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;

@SuppressWarnings("unchecked")
public class DeleteFilesTask extends AsyncTask<Void, Integer, Boolean> {
    private Activity activity;
    private ArrayList paths;
    private AlertDialog dialog;
    private LinearProgressIndicator progressBar;
    private MaterialTextView progressText, countText;
    private int total;
    private Uri treeUri;
    private DeleteCallback callback;

    public DeleteFilesTask(Activity activity, ArrayList paths, Uri treeUri, DeleteCallback deleteCallback) {
        this.activity = activity;
        this.paths = paths;
        this.treeUri = treeUri;
        this.callback = deleteCallback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            ArrayList fileNames = new ArrayList();
            ArrayList folders = new ArrayList();
            Iterator it = paths.iterator();
            while (it.hasNext()) {
                // Each path is split into folder and name so that each folder needs listing only
                // once, not once per file.
                File file = new File((String) it.next());
                folders.add(file.getParent());
                fileNames.add(file.getName());
            }
            // A HashSet removes repeated folders; their order is lost, which does not matter
            // because they only fill a map.
            if (folders.size() > 1) {
                HashSet uniqueFolders = new HashSet();
                uniqueFolders.addAll(folders);
                folders.clear();
                folders.addAll(uniqueFolders);
            }
            HashMap documentsByPath = new HashMap();
            Iterator folderIt = folders.iterator();
            while (folderIt.hasNext()) {
                String folder = (String) folderIt.next();
                // The folder's document is resolved through a placeholder child path
                DocumentFile[] children = FileUtils.getParentDocumentFile(activity.getApplicationContext(), new File(folder + "/dummy.txt"),treeUri).listFiles();
                int count = children.length;

                int i = 0;
                while (i < count) {
                    DocumentFile documentFile = children[i];
                    // fileNames mixes names from all folders, so the key joins folder and name.
                    // For example, a/x.jpg and b/x.jpg are stored under separate keys, and each
                    // path finds only the document from its own folder.
                    if (fileNames.contains(documentFile.getName())) {
                        documentsByPath.put(new File(folder, documentFile.getName()).getPath(), documentFile);
                    }
                    i++;
                }
            }

            Iterator pathIt = paths.iterator();
            int index = 0;
            while (pathIt.hasNext()) {
                String path = (String) pathIt.next();
                // Progress is published before the delete, so the first update already shows
                // 1/total.
                publishProgress(index + 1);
                File file = new File(path);
                index++;
                String name = file.getName();
                // Each path gets the document of its own folder; one missing there is skipped.
                DocumentFile document = (DocumentFile) documentsByPath.get(file.getPath());
                // Only a successful delete triggers a MediaStore scan of that path. A missing or
                // failed delete does not stop the loop, and the task still returns true.
                if (document != null && document.delete()) {
                    MediaType type = FileUtils.getFileType(activity, name);
                    FileUtils.scanFileToMediaStore(activity, new File(path), type);
                }
            }
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    private void updateProgress(Integer... values) {
        int progress = values[0];
        progressBar.setProgress(progress);
        // Integer percent: with 3 of 8 done, 3*100/8 gives 37. An empty list publishes nothing, so
        // total is never zero here.
        progressText.setText((((progress * 100) / total) + "%"));
        countText.setText(progress + "/" + total);
        super.onProgressUpdate(values);
    }

    private void onDeleteFinished(Boolean success) {
        try {
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        } catch (Exception e) {}
        callback.onResult(success);
        super.onPostExecute(success);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        onDeleteFinished(success);
    }

    @Override
    protected void onPreExecute() {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.delete_sd_progress_dialog, null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setView(dialogView)
                .setCancelable(false);
        dialog = builder.create();
        dialog.show();
        progressBar = dialogView.findViewById(R.id.progressBar1);
        countText = dialogView.findViewById(R.id.tvCount);
        progressText = dialogView.findViewById(R.id.tvProgress);
        total = paths.size();
        // Starts at 1/total to match the first value doInBackground publishes.
        countText.setText("1/" + total);
        progressBar.setMax(total);
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    public interface DeleteCallback  {
        void onResult(boolean result);
    }
}
