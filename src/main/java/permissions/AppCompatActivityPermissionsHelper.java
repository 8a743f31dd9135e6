/*
 * Connects the permission helper to an AppCompatActivity host: requests and rationale checks go
 * through ActivityCompat with the activity, and rationale dialogs are shown through the activity's
 * support fragment manager.
 */
package permissions;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

/**
 * Activity host that shows its rationale through the support fragment manager. Requests go through
 * ActivityCompat, so results arrive at the activity.
 */
class AppCompatActivityPermissionsHelper extends BaseSupportPermissionsHelper {
   public AppCompatActivityPermissionsHelper(AppCompatActivity activity) {
      super(activity);
   }

   public Context getContext() {
      // The host is the activity itself, so it also serves as the Context.
      return (Context)this.getHost();
   }

   public FragmentManager getSupportFragmentManager() {
      return ((AppCompatActivity)this.getHost()).getSupportFragmentManager();
   }

   public void directRequestPermissions(int requestCode, String... permissions) {
      ActivityCompat.requestPermissions((Activity)this.getHost(), permissions, requestCode);
   }

   public boolean shouldShowRequestPermissionRationale(String permission) {
      // Per Android behaviour, this is false before the first request and after the user has
      // chosen not to be asked again.
      return ActivityCompat.shouldShowRequestPermissionRationale((Activity)this.getHost(), permission);
   }
}
