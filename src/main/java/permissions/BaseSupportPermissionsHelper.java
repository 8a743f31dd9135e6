/*
 * Shows the permission rationale as a RationaleDialogFragmentCompat in the host's androidx
 * FragmentManager, with subclasses supplying which manager that is.
 */
package permissions;

import android.util.Log;

import androidx.fragment.app.FragmentManager;

import pub.devrel.easypermissions.RationaleDialogFragmentCompat;

/**
 * Shared rationale display for hosts whose fragments are managed by an androidx FragmentManager.
 */
public abstract class BaseSupportPermissionsHelper extends PermissionHelper {
   public BaseSupportPermissionsHelper(Object host) {
      super(host);
   }

   /**
    * Subclasses return the activity's manager or a fragment's child manager, which decides where
    * the dialog is attached.
    */
   public abstract FragmentManager getSupportFragmentManager();

   public void showRequestPermissionRationale(String message, String positiveLabel, String negativeLabel, int themeId, int requestCode, String... permissions) {
      // showAllowingStateLoss lets the dialog be shown even after the host saved its state; the
      // dialog may then be missing after the host is restored.
      FragmentManager fragmentManager = this.getSupportFragmentManager();
      // Only one compat rationale is shown at a time, found by the same tag used to show it.
      if (fragmentManager.findFragmentByTag("RationaleDialogFragmentCompat") instanceof RationaleDialogFragmentCompat) {
         Log.d("BSPermissionsHelper", "Found existing fragment, not showing rationale.");
      } else {
         // Here the message comes first, before the labels.
         RationaleDialogFragmentCompat.newInstance(message, positiveLabel, negativeLabel, themeId, requestCode, permissions).showAllowingStateLoss(fragmentManager, "RationaleDialogFragmentCompat");
      }

   }
}
