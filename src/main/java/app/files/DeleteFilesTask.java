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
    protected Boolean doInBackground(Void... voidArr) {
        try {
            ArrayList arrayList = new ArrayList();
            ArrayList arrayList2 = new ArrayList();
            Iterator it = paths.iterator();
            while (it.hasNext()) {
                File file = new File((String) it.next());
                arrayList2.add(file.getParent());
                arrayList.add(file.getName());
            }
            if (arrayList2.size() > 1) {
                HashSet hashSet = new HashSet();
                hashSet.addAll(arrayList2);
                arrayList2.clear();
                arrayList2.addAll(hashSet);
            }
            HashMap arrayList3 = new HashMap();
            Iterator it2 = arrayList2.iterator();
            while (it2.hasNext()) {
                String str = (String) it2.next();
                // The folder's document is resolved through a placeholder child path
                DocumentFile[] listFiles = FileUtils.getParentDocumentFile(activity.getApplicationContext(), new File(str + "/dummy.txt"),treeUri).listFiles();
                DocumentFile[] documentFileArr = listFiles;
                int length2 = listFiles.length;

                int i3 = 0;
                while (i3 < length2) {
                    DocumentFile documentFile = documentFileArr[i3];
                    if (arrayList.contains(documentFile.getName())) {
                        arrayList3.put(new File(str, documentFile.getName()).getPath(), documentFile);
                    }
                    i3++;
                }
            }

            Iterator it3 = paths.iterator();
            int i4 = 0;
            while (it3.hasNext()) {
                String str4 = (String) it3.next();
                publishProgress(i4 + 1);
                File file = new File(str4);
                i4++;
                String str5 = file.getName();
                // Each path gets the document of its own folder; one missing there is skipped.
                DocumentFile documentFile3 = (DocumentFile) arrayList3.get(file.getPath());
                if (documentFile3 != null && documentFile3.delete()) {
                    MediaType type = FileUtils.getFileType(activity, str5);
                    FileUtils.scanFileToMediaStore(activity, new File(str4), type);
                }
            }
            return true;
        } catch(Exception e1) {
            return false;
        }
    }

    private void updateProgress(Integer... numArr) {
        int progress = numArr[0];
        progressBar.setProgress(progress);
        progressText.setText((((progress * 100) / total) + "%"));
        countText.setText(progress + "/" + total);
        super.onProgressUpdate(numArr);
    }

    private void onDeleteFinished(Boolean empty) {
        try {
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        } catch (Exception e) {}
        callback.onResult(empty);
        super.onPostExecute(empty);
    }

    @Override
    protected void onPostExecute(Boolean empty) {
        onDeleteFinished(empty);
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
        countText.setText("1/" + total);
        progressBar.setMax(total);
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... numArr) {
        updateProgress(numArr);
    }

    public interface DeleteCallback  {
        void onResult(boolean result);
    }
}
