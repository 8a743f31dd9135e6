/*
 * Permission helper for a plain Activity host, chosen by PermissionHelper.newInstance when the
 * activity is not an AppCompatActivity; requests and rationale checks go through ActivityCompat.
 */
package permissions;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import pub.devrel.easypermissions.RationaleDialogFragment;

class ActivityPermissionHelper extends PermissionHelper {
   public ActivityPermissionHelper(Activity activity) {
      super(activity);
   }

   public Context getContext() {
      return (Context)this.getHost();
   }

   public void directRequestPermissions(int requestCode, String... permissions) {
      ActivityCompat.requestPermissions((Activity)this.getHost(), permissions, requestCode);
   }

   public boolean shouldShowRequestPermissionRationale(String permission) {
      return ActivityCompat.shouldShowRequestPermissionRationale((Activity)this.getHost(), permission);
   }

   public void showRequestPermissionRationale(String message, String positiveLabel, String negativeLabel, int themeId, int requestCode, String... permissions) {
      FragmentManager fragmentManager = ((Activity)this.getHost()).getFragmentManager();
      // An existing rationale fragment under the same tag blocks a second one, so repeated calls
      // show one dialog.
      if (fragmentManager.findFragmentByTag("RationaleDialogFragment") instanceof RationaleDialogFragment) {
         Log.d("ActPermissionHelper", "Found existing fragment, not showing rationale.");
      } else {
         // Committing with state loss allowed lets the dialog appear even after the activity has
         // saved its state.
         RationaleDialogFragment.newInstance(positiveLabel, negativeLabel, message, themeId, requestCode, permissions).showAllowingStateLoss(fragmentManager, "RationaleDialogFragment");
      }

   }
}
