/*
 * Moves a list of file paths into destinationDir by renaming them on the thread-pool executor.
 * Afterwards it either passes the destination to MoveCallback.onComplete or shows a short error
 * toast. Every file is tried even after a failure. One failure makes the whole result false, while
 * the files already moved stay where they are.
 */
package app.files;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.move.MoveCallback;
import secret.hide.calculator.R;

public class FileMover {
    Activity activity;
    String destinationDir, name;
    /**
     * The constructor replaces this list with the caller's own list rather than a copy, so changes
     * made to it before the task runs are seen.
     */
    private ArrayList files = new ArrayList();

    public FileMover(Activity activity, String name, String destinationDir, ArrayList files) {
        this.activity = activity;
        this.name = name;
        this.destinationDir = destinationDir;
        this.files = files;
    }

    public void moveFiles(MoveCallback callback) {
        new AsyncTask<Void,Void,Boolean>(){
            protected Boolean moveInBackground(Void... params) {
                boolean moved = true;
                Iterator it = FileMover.this.files.iterator();
                while (it.hasNext()) {
                    File file = new File((String) it.next());
                    // The target keeps the source's name, so two sources with the same name from
                    // different folders collide and the second one fails.
                    File target = new File(FileMover.this.destinationDir + "/" + file.getName());
                    // A file of the same name already there is kept, as renameTo would replace it.
                    if (target.exists() || !file.renameTo(target)) moved = false;
                }
                return moved;
            }
            protected void onPreExecute() {
                super.onPreExecute();
            }
            protected void onMoveFinished(Boolean moved) {
                if (moved) callback.onComplete(FileMover.this.destinationDir);
                else Toast.makeText(activity, R.string.something_went_wrong_please_try_later, Toast.LENGTH_SHORT).show();
                super.onPostExecute(moved);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return moveInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean moved) {
                onMoveFinished(moved);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
