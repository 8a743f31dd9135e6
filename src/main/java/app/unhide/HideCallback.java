/*
 * Events from the hide task: start, cancel, each hidden file, and final counts with path lists.
 */
package app.unhide;

import java.util.ArrayList;

public interface HideCallback {
   void onCancel();

   void onStarted();

   void onComplete(HideResult hideResult, int successCount, int failCount, ArrayList<String> pendingPaths, ArrayList<String> movedPaths);

   void onFileHidden(String path);
}
