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
class AppCompatPermissionHelper extends BottomSheetPermissionHelper {
   public AppCompatPermissionHelper(AppCompatActivity appcompatactivity) {
      super(appcompatactivity);
   }

   public Context getContext() {
      return (Context)this.getHost();
   }

   public FragmentManager getFragmentManager() {
      return ((AppCompatActivity)this.getHost()).getSupportFragmentManager();
   }

   public void requestPermissions(int requestCode, String... permissions) {
      ActivityCompat.requestPermissions((Activity)this.getHost(), permissions, requestCode);
   }

   public boolean shouldShowRationale(String permission) {
      return ActivityCompat.shouldShowRequestPermissionRationale((Activity)this.getHost(), permission);
   }
}
