package permissions;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * Base for host-specific permission requests and rationale dialogs. The host is stored untyped,
 * and each subclass casts it to its own kind.
 */
public abstract class PermissionHelper {
   private Object host;

   public PermissionHelper(Object host) {
      this.host = host;
   }

   /**
    * AppCompat activities take the support-fragment path, so their rationale uses the compat
    * dialog.
    */
   public static PermissionHelper forActivity(Activity activity) {
      return (PermissionHelper)(activity instanceof AppCompatActivity ? new AppCompatPermissionHelper((AppCompatActivity)activity) : new ActivityPermissionHelper(activity));
   }

   public static PermissionHelper forFragment(Fragment fragment) {
      return new FragmentPermissionHelper(fragment);
   }

   /**
    * Returns true at the first permission that needs a rationale. An empty list returns false.
    */
   private boolean hasAnyPermission(String... permissions) {
      for (String permission : permissions) {
         if (this.shouldShowRationale(permission)) {
            return true;
         }
      }

      return false;
   }

   public abstract Context getContext();

   public Object getHost() {
      return this.host;
   }

   /**
    * Any permission that needs no rationale counts as denied, including one that was never
    * requested.
    */
   public boolean isPermissionDenied(String permission) {
      return !this.shouldShowRationale(permission);
   }

   public abstract void requestPermissions(int requestCode, String... permissions);

   public void requestPermissionsWithRationale(String message, String positiveLabel, String negativeLabel, int themeId, int requestCode, String... permissions) {
      // The rationale is shown only when some permission calls for one. Otherwise the request goes
      // straight out.
      if (this.hasAnyPermission(permissions)) {
         this.showRationale(message, positiveLabel, negativeLabel, themeId, requestCode, permissions);
      } else {
         this.requestPermissions(requestCode, permissions);
      }

   }

   public abstract boolean shouldShowRationale(String permission);

   public abstract void showRationale(String message, String positiveLabel, String negativeLabel, int themeId, int requestCode, String... permissions);

   /**
    * Returns the rationale check from above, not a grant check.
    */
   public boolean hasPermissions(String... permissions) {
      return this.hasAnyPermission(permissions);
   }

   public boolean anyPermissionDenied(List<String> permissions) {
      for (String permission : permissions) {
         if (this.isPermissionDenied(permission)) {
            return true;
         }
      }

      return false;
   }
}
