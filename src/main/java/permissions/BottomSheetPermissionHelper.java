package permissions;

import android.util.Log;

import androidx.fragment.app.FragmentManager;

import pub.devrel.easypermissions.RationaleDialogFragmentCompat;

/**
 * Shared rationale display for hosts whose fragments are managed by an androidx FragmentManager.
 */
public abstract class BottomSheetPermissionHelper extends PermissionHelper {
   public BottomSheetPermissionHelper(Object host) {
      super(host);
   }

   public abstract FragmentManager getFragmentManager();

   public void showRationale(String message, String positiveLabel, String negativeLabel, int themeId, int requestCode, String... permissions) {
      FragmentManager fragmentManager = this.getFragmentManager();
      // Only one compat rationale is shown at a time, found by the same tag used to show it.
      if (fragmentManager.findFragmentByTag("RationaleDialogFragmentCompat") instanceof RationaleDialogFragmentCompat) {
         Log.d("BSPermissionsHelper", "Found existing fragment, not showing rationale.");
      } else {
         // Here the message comes first, before the labels.
         RationaleDialogFragmentCompat.newInstance(message, positiveLabel, negativeLabel, themeId, requestCode, permissions).showAllowingStateLoss(fragmentManager, "RationaleDialogFragmentCompat");
      }

   }
}
