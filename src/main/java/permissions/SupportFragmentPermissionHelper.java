/*
 * Connects the permission helper to an androidx Fragment host, so the rationale dialog is nested
 * in the fragment's child fragment manager and requests are made through the fragment.
 */
package permissions;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment host that requests through the fragment itself, so the fragment's own result callback
 * receives the outcome.
 */
class SupportFragmentPermissionHelper extends BaseSupportPermissionsHelper {
   public SupportFragmentPermissionHelper(Fragment fragment) {
      super(fragment);
   }

   public Context getContext() {
      // getActivity returns null while the fragment is not attached.
      return ((Fragment)this.getHost()).getActivity();
   }

   public FragmentManager getSupportFragmentManager() {
      // The child manager ties the rationale dialog to the fragment's lifecycle.
      return ((Fragment)this.getHost()).getChildFragmentManager();
   }

   public void directRequestPermissions(int requestCode, String... permissions) {
      ((Fragment)this.getHost()).requestPermissions(permissions, requestCode);
   }

   public boolean shouldShowRequestPermissionRationale(String permission) {
      return ((Fragment)this.getHost()).shouldShowRequestPermissionRationale(permission);
   }
}
