/*
 * Base for permission helpers: newInstance picks a subclass from the host type, and
 * requestPermissions shows a rationale when any permission needs one, otherwise asks the system
 * directly. Subclasses cast the stored host and supply the rationale check, the request and the
 * rationale dialog.
 */
package permissions;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.List;

public abstract class PermissionHelper {
   private Object host;

   public PermissionHelper(Object host) {
      this.host = host;
   }

   public static PermissionHelper newInstance(Activity activity) {
      return activity instanceof AppCompatActivity ? new AppCompatActivityPermissionsHelper((AppCompatActivity)activity) : new ActivityPermissionHelper(activity);
   }

   public static PermissionHelper newInstance(Fragment fragment) {
      return new SupportFragmentPermissionHelper(fragment);
   }

   /**
    * True as soon as one permission needs a rationale; an empty list gives false.
    */
   private boolean shouldShowRationale(String... permissions) {
      for (String permission : permissions) {
         if (this.shouldShowRequestPermissionRationale(permission)) {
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
    * The platform also reports no rationale for permissions never asked or already granted, so
    * this means permanent denial only after a refusal.
    */
   public boolean permissionPermanentlyDenied(String permission) {
      return !this.shouldShowRequestPermissionRationale(permission);
   }

   public abstract void directRequestPermissions(int requestCode, String... permissions);

   public void requestPermissions(String message, String positiveLabel, String negativeLabel, int themeId, int requestCode, String... permissions) {
      if (this.shouldShowRationale(permissions)) {
         this.showRequestPermissionRationale(message, positiveLabel, negativeLabel, themeId, requestCode, permissions);
      } else {
         this.directRequestPermissions(requestCode, permissions);
      }

   }

   public abstract boolean shouldShowRequestPermissionRationale(String permission);

   public abstract void showRequestPermissionRationale(String message, String positiveLabel, String negativeLabel, int themeId, int requestCode, String... permissions);

   /**
    * Here "denied" means the rationale check returned true for at least one permission.
    */
   public boolean somePermissionDenied(String... permissions) {
      return this.shouldShowRationale(permissions);
   }

   /**
    * True if any permission lacks a rationale flag; an empty list gives false.
    */
   public boolean somePermissionPermanentlyDenied(List<String> permissions) {
      for (String permission : permissions) {
         if (this.permissionPermanentlyDenied(permission)) {
            return true;
         }
      }

      return false;
   }
}
