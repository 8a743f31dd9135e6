/*
 * Full-screen pager over the static images list of hidden pictures, offering slideshow, shuffle,
 * share, delete and unhide plus a banner or native ad. onCreate reads the page effect, slide
 * interval and face-down settings from the default preferences, finishes at once if images is
 * null, and opens at the intent's position. The slideshow is a java.util.Timer whose task posts
 * each step to the UI thread. currentPosition is shared by page selection, slideshow steps and the
 * share, delete and unhide actions. Unhide goes chooser, permission check, RestoreTask; delete
 * goes two dialogs, then DeleteImageTask, both ending with an album reload and finish.
 */
package secret.hide.calculator;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ToxicBakery.viewpager.transforms.ABaseTransformer;
import com.ToxicBakery.viewpager.transforms.AccordionTransformer;
import com.ToxicBakery.viewpager.transforms.BackgroundToForegroundTransformer;
import com.ToxicBakery.viewpager.transforms.CubeOutTransformer;
import com.ToxicBakery.viewpager.transforms.DefaultTransformer;
import com.ToxicBakery.viewpager.transforms.DepthPageTransformer;
import com.ToxicBakery.viewpager.transforms.DrawerTransformer;
import com.ToxicBakery.viewpager.transforms.FlipHorizontalTransformer;
import com.ToxicBakery.viewpager.transforms.FlipVerticalTransformer;
import com.ToxicBakery.viewpager.transforms.ForegroundToBackgroundTransformer;
import com.ToxicBakery.viewpager.transforms.RotateDownTransformer;
import com.ToxicBakery.viewpager.transforms.RotateUpTransformer;
import com.ToxicBakery.viewpager.transforms.StackTransformer;
import com.ToxicBakery.viewpager.transforms.TabletTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomInTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomOutSlideTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomOutTransformer;

import com.ads.TemplateView;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.customphotoview.TrickyViewPager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.gallery.MediaItem;
import app.gallery.PathListAdapter;
import app.unhide.HideCallback;
import app.unhide.HideResult;
import app.unhide.RestoreTask;
import app.vault.dialog.AppUtils;
import app.vault.dialog.DialogHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import pub.devrel.easypermissions.AppSettingsDialog;

import pub.devrel.easypermissions.EasyPermissions;

import ads.AdDisplayHelper;

public class ImageViewerActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * Deletes one image file off the UI thread behind a non-cancelable progress dialog. Afterwards
     * it reloads the album, finishes this viewer and asks the ad helper to show an ad.
     */
    public class DeleteImageTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        MediaItem image;

        public DeleteImageTask(MediaItem image) {
            this.image = image;
        }

        /**
         * Runs on the background thread through doInBackground. The path comes from the MediaItem
         * given at construction, and the task carries no result.
         */
        protected Void deleteImage(Void... params) {
            File f = new File(this.image.path);
            f.delete();
            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute. The dismiss and reload sit in a try whose
         * exceptions are dropped, so finish and the ad still run even if the album screen's static
         * instance is unavailable.
         */
        protected void onImageDeleted(Void result) {
            try {

                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                AlbumViewerActivity.instance.reloadOnUiThread();
            } catch (Exception e) {
            }
            ImageViewerActivity.this.finish();
            AdDisplayHelper.instance.showAd(ImageViewerActivity.this, null);
            super.onPostExecute(result);
        }

        protected Void doInBackground(Void... params) {
            return deleteImage(params);
        }

        protected void onPostExecute(Void result) {
            onImageDeleted(result);
        }

        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before the background work, so the dialog is
            // created and shown there.
            this.progressDialog = new ProgressDialog(ImageViewerActivity.this);
            this.progressDialog.setTitle(ImageViewerActivity.this.getString(R.string.deleting));
            this.progressDialog.setMessage(ImageViewerActivity.this.getString(R.string.deleting_picture));
            this.progressDialog.setCancelable(false);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Supplies one GestureImageView per page from the static images list. The page object is the
     * view itself, which is why isViewFromObject is a plain identity check.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        Context context;

        public ImagePagerAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return ImageViewerActivity.images.size();
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Uses the View-based instantiateItem overload. Rotation is enabled but restricted by the
         * gesture settings. Glide loads the file path with both memory and disk caching off, so
         * each page decodes its file anew.
         */
        public Object instantiateItem(View container, int position) {
            String path = ((MediaItem) ImageViewerActivity.images.get(position)).path;
            GestureImageView imageView = new GestureImageView(this.context);
            imageView.getController().getSettings().setRotationEnabled(true).setRestrictRotation(true);
            com.bumptech.glide.Glide.with(ImageViewerActivity.this.getApplicationContext())
                    .load(path)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .into(imageView);
            ((ViewPager) container).addView(imageView);
            imageView.setTag("iv" + position);
            return imageView;
        }

        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        /**
         * Returning null means the adapter keeps no state of its own across the pager's save and
         * restore.
         */
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Set in onCreate to the newest viewer. showRestoreChooser uses it as the context and inflater
     * for its dialog.
     */
    public static ImageViewerActivity instance;
    /**
     * Raw list of MediaItem shared statically. It must be filled before this activity starts:
     * onCreate finishes when it is null, and the adapter, slideshow, share, delete and unhide all
     * index into it.
     */
    public static ArrayList images;
    private boolean hideAds;
    private AdView adView;
    /**
     * isSlideshowRunning decides whether the slide button starts or stops the slideshow and which
     * icon it shows. shuffleEnabled makes each step jump to a random index.
     */
    boolean isSlideshowRunning,
            shuffleEnabled;
    /**
     * Taken from the "selectedPos" preference. 0 opens the home screen, 1 launches the app stored
     * under "Package_Name", and 2 views the URL stored under "URL_Name".
     */
    public int faceDownAction;
    /**
     * Set on the first face-down reading and never cleared in this class, so the action fires at
     * most once per activity instance.
     */
    boolean faceDownTriggered;
    /**
     * slideInterval is the slideshow period in ms, and slideDelay the extra ms added per step in
     * shuffle. The initializer applies only to slideDelay; the other fields start at Java's
     * default 0.
     */
    int currentPosition,
            imageCount,
            screenWidth,
            screenHeight,
            slideInterval,
            slideDelay = 0;
    MediaItem currentImage;
    TrickyViewPager viewPager;
    ViewPager.PageTransformer pageTransformer;
    String faceDownUrl;
    String currentPath;
    ImagePagerAdapter pagerAdapter;
    Random random;
    /**
     * Created eagerly so stopSlideshow and onDestroy can cancel it before any slideshow has run.
     */
    Timer slideTimer = new Timer();
    TimerTask slideTask;
    FrameLayout bannerContainer;
    PowerManager powerManager;
    SensorManager sensorManager;
    Sensor sensor;
    TextView imageNameText;
    SharedPreferences prefs;
    boolean slideshowPaused;


    // Indexed by the "effect" preference; the null slot at index 1 means a random effect
    ViewPager.PageTransformer[] transformers = new ViewPager.PageTransformer[]{
            effect(new DefaultTransformer()),
            null,
            effect(new AccordionTransformer()),
            effect(new BackgroundToForegroundTransformer()),
            effect(new CubeOutTransformer()),
            effect(new DepthPageTransformer()),
            effect(new DrawerTransformer()),
            effect(new FlipHorizontalTransformer()),
            effect(new FlipVerticalTransformer()),
            effect(new ForegroundToBackgroundTransformer()),
            effect(new RotateDownTransformer()),
            effect(new RotateUpTransformer()),
            effect(new StackTransformer()),
            effect(new TabletTransformer()),
            effect(new ZoomInTransformer()),
            effect(new ZoomOutSlideTransformer()),
            effect(new ZoomOutTransformer())
    };

    /**
     * Wraps a library transformer in a method reference so the array holds plain
     * ViewPager.PageTransformer values.
     */
    private static ViewPager.PageTransformer effect(ABaseTransformer transformer) {
        return transformer::transformPage;
    }
    /**
     * Registered in onStart and removed in onStop. Both steps are skipped when face-down is off,
     * because sensorManager then stays null.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is the z-axis acceleration in m/s². The test below reduces to -10 < z
                // < -9, so -9.8 passes while -10.2 and 9.5 do not.
                float z = event.values[2];
                // Device lying face down: gravity on the z axis is close to -9.8
                if (!((z > 9.0f && z < 10.0f) || z <= -10.0f) && z < -9.0f) {
                    if (!faceDownTriggered) {
                        faceDownTriggered = true;


                        // The three action checks are separate ifs, but only one can match because
                        // faceDownAction holds a single value.
                        if (faceDownAction == 1) {
                            String packageName = prefs.getString(
                                    "Package_Name", null);
                            FileUtils.launchApp(getApplicationContext(),
                                    getPackageManager(), packageName);
                        }

                        // The URL is also kept in faceDownUrl. A null or unusable value makes
                        // Uri.parse or startActivity throw, and the outer catch swallows it.
                        if (faceDownAction == 2) {
                            faceDownUrl = prefs.getString("URL_Name", null);
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(faceDownUrl));
                            startActivity(viewIntent);
                        }
                        // Sends the user to the home screen in a new task, leaving this activity
                        // in the background, where onStop's timer may then close the app.
                        if (faceDownAction == 0) {
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startMain);
                        }
                        return;
                    }
                    return;
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Offers one destination, a Calculator folder under the public Downloads directory, in a list
     * dialog. Tapping an entry continues in onRestoreFolderSelected with the same index into the
     * parallel name and path lists. currentImage is captured here so later permission and picker
     * callbacks restore the same image.
     */
    private void showRestoreChooser() {
        this.currentImage = (MediaItem) images.get(this.currentPosition);
        ArrayList dirNames = new ArrayList();
        ArrayList dirPaths = new ArrayList();
        dirNames.add(getString(R.string.calc_folder_internal));
        dirPaths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Calculator");
        Dialog dialog = new Dialog(instance);
        View view = instance.getLayoutInflater().inflate(R.layout.dialog_restore_chooser, null);
        ListView dirList = view.findViewById(R.id.lvDirs);
        dirList.setAdapter(new PathListAdapter(dirNames, dirPaths, this));
        dirList.setOnItemClickListener((parent, item, position, id) ->
                onRestoreFolderSelected(dialog, dirPaths, parent, item, position, id));
        dialog.setContentView(view);
        dialog.show();

    }

    /**
     * XOR flips the light-status-bar bit, so two calls return it to its original state. onCreate
     * calls it once.
     */
    private void toggleLightStatusBar(Activity activity) {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        flags ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.625 gives 411 dp after truncation.
     */
    private AdSize buildBannerAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private boolean hasStoragePermission() {
        String[] permissions = AppUtils.getStoragePermissions();
        return EasyPermissions.hasPermissions(this, permissions);
    }

    /**
     * Dismisses the chooser and stores the chosen path in the static FileUtils.sourcePath. A null
     * entry falls back to the Downloads Calculator folder. The folder is created if missing before
     * the restore starts.
     */
    private void onRestoreFolderSelected(Dialog dialog, ArrayList dirPaths, AdapterView parent, View item, int position, long id) {
        dialog.dismiss();
        FileUtils.sourcePath = (String) dirPaths.get(position);
        if (FileUtils.sourcePath == null) {
            FileUtils.sourcePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Calculator";
        }
        File outDir = new File(FileUtils.sourcePath);
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        // Uses plain file mode, with useDocumentFile false. The SD card tree mode is used only
        // from onActivityResult. FileUtils.currentPath is passed as the hidden root, not this
        // activity's currentPath field.
        restoreImage(this.currentImage, false, FileUtils.currentPath, "");
        // restoreImage only starts an asynchronous task or a permission request, so this second
        // check runs before the restore itself has done its work.
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
    }

    private void onUnhideConfirmed(DialogInterface dialog, int which) {
        showRestoreChooser();
    }

    private void onUnhideCancelled(DialogInterface dialog, int which) {
        // slideshowPaused is only true if a slideshow was stopped by the delete button, so
        // cancelling resumes it.
        if (this.slideshowPaused) {
            this.slideshowPaused = false;
            startSlideshow();
        }
    }

    /**
     * Reads the image from currentPosition at confirm time. The delete button stops any running
     * slideshow, so the index cannot advance while the dialogs are open.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        new DeleteImageTask((MediaItem) images.get(this.currentPosition))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Second, stronger confirmation, opened from the first delete dialog's positive button.
     * ConfirmButtonShowListener keeps its confirm button disabled for about six seconds after it
     * appears. Its cancel only dismisses, so slideshowPaused stays set and the slideshow is not
     * resumed from this dialog.
     */
    private void showDeleteConfirm(DialogInterface di, int which) {
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(this);
        dBuilder.setTitle(R.string.confirm_delete);
        dBuilder.setMessage(R.string.files_will_be_deleted_permanently);
        dBuilder.setPositiveButton(R.string.text_confirm, (dialog, button) ->
                onDeleteConfirmed(dialog, button));
        dBuilder.setNegativeButton(R.string.cancel, (dialog, button) ->
                dismissDialog(dialog, button));
        Dialog confirmationDialog = dBuilder.create();
        confirmationDialog.setOnShowListener(new ConfirmButtonShowListener(this));
        confirmationDialog.show();
    }

    /**
     * Cancel path of the first delete dialog. It mirrors onUnhideCancelled and resumes only a
     * slideshow that the delete button itself paused.
     */
    private void onDeleteCancelled(DialogInterface dialog, int which) {
        if (this.slideshowPaused) {
            this.slideshowPaused = false;
            startSlideshow();

        }
    }

    /**
     * Answer from the SD card dialog. On grant, external activity is allowed, which the check in
     * onStop reads, so the system tree picker does not close the app. The picker then starts under
     * request 142, handled in onActivityResult. On refusal, a toast asks for internal storage and
     * the folder chooser reopens.
     */
    private void onStorageAccessResult(boolean granted) {
        if (granted) {
            AppLockPolicy.allowExternalActivity();
            FileUtils.openExternalStorageTree(this, 142);
        } else {
            FileUtils.showToast(getApplicationContext(), getString(R.string.choose_internal_storage_to_restore_1));
            showRestoreChooser();
        }
    }

    /**
     * The ad size has to be set on the AdView before loadAd. When the remote flag
     * "expandableBnImgVi" is true, the request carries AdMob's "collapsible" extra with "bottom";
     * otherwise a plain request is sent.
     */
    private void loadBannerAd() {
        AdSize adSize = buildBannerAdSize();
        adView.setAdSize(adSize);
        Bundle extras;
        if (FirebaseRemoteConfig.getInstance().getBoolean("expandableBnImgVi")) {
            extras = new Bundle();
            extras.putString("collapsible", "bottom");
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            adView.loadAd(adRequest);
        } else {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Shows a native template only when this class's simple name occurs in
     * MyApplication.actNamesContainer. The size is read from after "ImageViewerActivity_size:" up
     * to the next "-". For example, "...ImageViewerActivity_size:small-..." picks the small
     * layout, "big" picks the large one, and any other value keeps the medium one.
     */
    private void showTemplateAd() {
        TemplateView template = findViewById(R.id.my_template);
        String adName = getClass().getSimpleName();
        if (MyApplication.actNamesContainer.contains(adName)) {
            template.setVisibility(View.VISIBLE);
            String prefix = adName + "_size:";
            int start = MyApplication.actNamesContainer.indexOf(prefix);
            int end = MyApplication.actNamesContainer.indexOf("-", start);
            String size = MyApplication.actNamesContainer.substring(start + prefix.length(), end);
            int layoutRes = R.layout.gnt_medium_template_view;
            if (size.equals("small")) {
                layoutRes = R.layout.gnt_small_template_view;
            } else if (size.equals("big")) {
                layoutRes = R.layout.gnt_large_template_view;
            }

            template.inflateLayout(this, layoutRes);
            template.loadAd();
        } else {
            template.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the SD card dialog. Its yes or no answer arrives in onStorageAccessResult.
     */
    private void requestStorageAccess() {
        DialogHelper.showSdCardDialog(this, (grant) ->
                onStorageAccessResult(grant), true);
    }

    /**
     * Code 124 is the storage request made by restoreImage, so a grant retries the restore for the
     * image held in currentImage, again in plain file mode.
     */
    public void onPermissionsGranted(int requestCode, @NonNull List perms) {
        if (requestCode == 124) restoreImage(this.currentImage, false, FileUtils.currentPath, "");
    }

    public void onRationaleAccepted(int requestCode) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Switches the theme to a light alert dialog style, then opens the app-settings dialog only
     * when some permission was permanently denied. Otherwise nothing happens until the user tries
     * to unhide again.
     */
    public void onPermissionsDenied(int requestCode, @NonNull List perms) {
        setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * The "isSSOff" preference defaults to true, so FLAG_SECURE blocks screenshots and screen
     * recording unless the preference was stored as false.
     */
    public void applySecureFlag() {
        if (this.prefs.getBoolean("isSSOff", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public void onRationaleDenied(int requestCode) {
    }

    /**
     * Without storage permission it only requests permission with code 124 and returns, so the
     * restore does not run until it is triggered again. useDocumentFile is true only after an SD
     * card tree URI has been granted.
     */
    public void restoreImage(MediaItem image, boolean useDocumentFile, String hiddenRoot, String folderName) {
        if (hasStoragePermission()) {
            ArrayList<String> list = new ArrayList();
            list.add(image.path);
            // The task gets a one-element path list plus the hidden root and folder name.
            // onComplete is the only callback in this block that does anything.
            RestoreTask task = new RestoreTask(this, list, useDocumentFile, new HideCallback() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onComplete(HideResult result, int successCount, int failCount, ArrayList pendingPaths, ArrayList movedPaths) {
                    // The album is only reloaded when the callback reports a positive success count.
                    if (successCount > 0) {
                        AlbumViewerActivity.instance.reloadOnUiThread();
                    }
                    // Reset whether or not anything was restored, so a folder chosen in
                    // onRestoreFolderSelected applies to this one restore only. The viewer then
                    // finishes and the ad helper is asked to show an ad.
                    FileUtils.sourcePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Calculator";
                    finish();
                    AdDisplayHelper.instance.showAd(ImageViewerActivity.this, null);
                }

                @Override
                public void onFileHidden(String path) {

                }

                @Override
                public void onCancel() {

                }
            }, hiddenRoot, folderName);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            return;
        }
        // onPermissionsGranted retries the restore for request 124. onPermissionsDenied may open
        // the app settings.
        String justification = getString(R.string.storage);
        int permissionCode = 124;
        String[] permissions = AppUtils.getStoragePermissions();
        EasyPermissions.requestPermissions(this, justification, permissionCode, permissions);
    }

    /**
     * Cancels any earlier task and timer before scheduling, so repeated calls never leave two
     * timers stepping the pager. The fade-in animation and pause icon are applied on every start.
     */
    public void startSlideshow() {
        this.isSlideshowRunning = true;
        ((ImageView) findViewById(R.id.slide)).setImageResource(R.drawable.slide_pause);
        this.viewPager.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
        try {
            if (this.slideTask != null) {
                this.slideTask.cancel();
            }
            if (this.slideTimer != null) {
                this.slideTimer.cancel();
            }
        } catch (Exception e) {
        }
        // A cancelled java.util.Timer cannot take new tasks, so each start needs a fresh one.
        this.slideTimer = new Timer();


        this.slideTask = new TimerTask() {

            // Shuffle draws from nextInt(imageCount), always below imageCount, so it runs until
            // stopped. In order mode with 5 images at index 4, a tick sets currentPosition to 5
            // and the pager stays on its last page. The next tick sees 5 >= 5, steps back to 4 and
            // cancels both the task and the timer.
            private void advance() {

                // A tick can already be queued on the UI thread when the activity finishes. This
                // check drops it.
                if (FileUtils.isActivityFinished(ImageViewerActivity.this)) {
                    return;
                }
                if (ImageViewerActivity.this.currentPosition >= ImageViewerActivity.this.imageCount) {
                    ImageViewerActivity.this.currentPosition = ImageViewerActivity.this.currentPosition - 1;
                    ImageViewerActivity.this.slideTask.cancel();
                    ImageViewerActivity.this.slideTimer.cancel();
                } else if (!ImageViewerActivity.this.shuffleEnabled) {
                    ImageViewerActivity.this.viewPager.setCurrentItem(++ImageViewerActivity.this.currentPosition, true);
                } else {
                    ImageViewerActivity.this.currentPosition = ImageViewerActivity.this.random.nextInt(ImageViewerActivity.this.imageCount);
                    ImageViewerActivity.this.viewPager.setCurrentItem(ImageViewerActivity.this.currentPosition, true);
                }

            }

            // Runs on the timer's own thread, which must not touch views, so each step is posted
            // to the UI thread.
            public void run() {
                ImageViewerActivity.this.runOnUiThread(() -> advance());
            }
        };
        // The first advance comes after slideInterval, then every slideInterval plus slideDelay.
        // With the default "interval" of 2 that is 2000 ms, or 4000 ms in shuffle.
        this.slideTimer.scheduleAtFixedRate(this.slideTask,
                (long) this.slideInterval, ((long) this.slideInterval) + ((long) this.slideDelay));
    }

    /**
     * Keeps currentPosition in step with swipes and slideshow moves, which share, delete and
     * unhide read. The label is 1-based, so index 0 of 12 images shows "1/12".
     */
    public void onPageSelected(int currentPosition) {
        this.currentPosition = currentPosition;

        try {
            imageNameText.setText((currentPosition + 1) + "/" + images.size());
        } catch (Exception ex) {
            imageNameText.setText("");
        }
    }

    /**
     * Works even if no slideshow has run, since both cancels are null-checked. It leaves
     * shuffleEnabled and slideDelay as they are, so callers reset those themselves.
     */
    public void stopSlideshow() {
        ((ImageView) findViewById(R.id.slide)).setImageResource(R.drawable.slide_play);
        this.isSlideshowRunning = false;

        if (this.slideTask != null) {
            this.slideTask.cancel();
        }
        if (this.slideTimer != null) {
            this.slideTimer.cancel();
        }
    }

    /**
     * Handles the SD card tree picker, request 142. A tree accepted by FileUtils.isSdCardRoot gets
     * its grant persisted and its URI and card path saved as "treeUri" and "extSdCardPath", then
     * the restore reruns in document-file mode. Any other tree shows a toast and reopens the SD
     * card dialog, repeating until the root is picked or the user refuses.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppLockPolicy.resetExternalActivity();
        if (requestCode == 142 && resultCode == RESULT_OK) {
            Uri uri = intent.getData();
            if (FileUtils.isSdCardRoot(uri)) {
                // Keeps only the read and write grant bits from the result, the only flags
                // takePersistableUriPermission accepts.
                int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(uri, takeFlags);
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putString("treeUri", "" + uri);
                editor.putString("extSdCardPath", FileUtils.extSdCardPath);
                editor.apply();
                try {
                    // Exceptions from this restore are swallowed, so a failure leaves the viewer
                    // open with no message.
                    restoreImage(this.currentImage, true, FileUtils.currentPath, "");
                } catch (Exception e) {
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.grant_failed_please_choose_the_root_directory_of_sd_card, Toast.LENGTH_SHORT).show();
                requestStorageAccess();
            }

        }
        // resetExternalActivity runs first, so the temporary access allowance ends once the picker
        // returns.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBackPressed() {
        super.onBackPressed();
        // The ad helper is called after the default back handling has begun finishing this
        // activity.
        AdDisplayHelper.instance.showAd(this, null);

    }

    /**
     * One click handler for the six toolbar buttons, chosen by view id.
     */
    public void onClick(View v) {
        MaterialAlertDialogBuilder builder;
        DialogInterface.OnClickListener negativeAction;
        int id = v.getId();
        if (id == R.id.flShare) {
            // The slideshow is stopped first so the shared image is the one on screen. The size
            // check skips sharing when currentPosition has run past the end, which an in-order
            // slideshow can leave for one tick.
            stopSlideshow();
            if (images.size() > this.currentPosition) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(this, "secret.hide.calculator.provider", new File(((MediaItem) images.get(this.currentPosition)).path)));
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "Share image via"));
            }
        } else if (id == R.id.slide) {
            String message;
            // The play button always turns shuffle off and drops the extra delay, then toggles
            // between running and stopped.
            this.shuffleEnabled = false;
            this.slideDelay = 0;
            if (this.isSlideshowRunning) {
                stopSlideshow();
                message = getString(R.string.slideshow_stopped);
            } else {
                startSlideshow();
                message = getString(R.string.slideshow_started);
            }
            FileUtils.showToast(this, message);
        } else if (id == R.id.flShuffle) {
            // Shuffle adds 2000 ms to each step. A tap starts a shuffle slideshow unless one is
            // already running, in which case it stops. During a plain slideshow, the first tap
            // switches to shuffle rather than stopping.
            boolean wasShuffle = this.shuffleEnabled;
            this.shuffleEnabled = true;
            this.slideDelay = 2000;
            if (!this.isSlideshowRunning || !wasShuffle) {
                FileUtils.showToast(this, getString(R.string.random_slideshow_started));
                stopSlideshow();
                startSlideshow();
            } else {
                stopSlideshow();
                FileUtils.showToast(this, getString(R.string.slideshow_stopped));
            }

        } else if (id == R.id.btnBack) {
            finish();
            AdDisplayHelper.instance.showAd(this, null);
        } else if (id == R.id.unlock) {
            // The positive button opens showRestoreChooser, which reads currentPosition only when
            // tapped. The cancel button resumes a slideshow only if slideshowPaused is already
            // set.
            builder = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.text_unhide)
                    .setMessage(R.string.text_unhide_picture_back)
                    .setPositiveButton(R.string.text_unhide,
                            (dialog, which) -> onUnhideConfirmed(dialog, which));
            negativeAction = (dialog, which) -> onUnhideCancelled(dialog, which);
            builder.setNegativeButton(R.string.cancel, negativeAction)
                    .create()
                    .show();
        } else if (id == R.id.delete) {

            // The slideshow is paused so the image cannot change under the dialog. slideshowPaused
            // lets either cancel path resume it.
            if (isSlideshowRunning) {
                stopSlideshow();
                slideshowPaused = true;
            }
            builder = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.text_delete)
                    .setMessage(R.string.descr_delete_selected)
                    .setPositiveButton(R.string.delete,
                            (dialog, which) -> showDeleteConfirm(dialog, which));
            negativeAction = (dialog, which) -> onDeleteCancelled(dialog, which);
            builder.setNegativeButton(R.string.cancel, negativeAction)
                    .create()
                    .show();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!hideAds) {
            // Follows onCreate's portrait-only rule: the container is hidden in landscape and
            // shown in portrait, unless ads are switched off.
            bannerContainer.setVisibility(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep-screen-on lasts for the viewer's lifetime and is cleared again in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.text_black));
        // The remote flag "hideNavIV" turns on sticky immersive mode here. onWindowFocusChanged
        // applies it again under the same flag.
        if (FirebaseRemoteConfig.getInstance().getBoolean("hideNavIV")) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        toggleLightStatusBar(this);
        this.currentPath = getIntent().getStringExtra("currentPath");
        setContentView(R.layout.activity_image_viewer);

        // Set before any dialog can open, since showRestoreChooser builds its dialog from this
        // static reference.
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        bannerContainer = findViewById(R.id.flBannerContainer);
        // Ads appear only when "hideAd" is false and the screen starts in portrait. "ImgViNative"
        // picks the native template over a banner, so adView stays null in the native and hidden
        // cases, which the lifecycle methods check.
        hideAds = prefs.getBoolean("hideAd", false);
        if (!hideAds && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (FirebaseRemoteConfig.getInstance().getBoolean("ImgViNative")) {
                showTemplateAd();
            } else {
                adView = new AdView(this);
                adView.setAdUnitId(getString(R.string.banner_iv));

                bannerContainer.addView(adView);
                loadBannerAd();
            }
        } else {
            bannerContainer.setVisibility(View.GONE);
        }


        this.random = new Random();
        // The stored value counts seconds, e.g. 2 × 1000 = 2000 ms.
        this.slideInterval = this.prefs.getInt("interval", 2) * 1000;
        // Without the static list there is nothing to page through. Returning here also skips the
        // listeners, pager and sensor setup, so sensorManager stays null.
        if (images == null) {
            finish();
            Toast.makeText(this, R.string.something_went_wrong_please_restart_app, Toast.LENGTH_LONG).show();
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        imageNameText = findViewById(R.id.tv_imagename);
        findViewById(R.id.flShare).setOnClickListener(this);
        findViewById(R.id.slide).setOnClickListener(this);
        findViewById(R.id.flShuffle).setOnClickListener(this);
        findViewById(R.id.unlock).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        // The count is fixed at creation. Slideshow bounds use it rather than the live list size.
        this.imageCount = images.size();
        this.viewPager = findViewById(R.id.viewPager);
        this.viewPager.addOnPageChangeListener(this);
        // The stored "effect" must be an index into the 17-entry array, 0 to 16. Index 1 selects a
        // random effect.
        this.pageTransformer = this.transformers[this.prefs.getInt("effect", 0)];
        if (this.pageTransformer != null) {
            this.viewPager.setPageTransformer(true, this.pageTransformer);
        } else {
            // Random effect: step over the empty slot at index 1
            int effectIndex = this.random.nextInt(transformers.length - 1);
            // nextInt(16) gives 0 to 15. 0 stays the default effect and 1 to 15 shift to 2 to 16,
            // so every real effect is equally likely and the null slot is never picked.
            if (effectIndex >= 1) {
                effectIndex++;
            }

            this.viewPager.setPageTransformer(true, transformers[effectIndex]);
        }
        this.pagerAdapter = new ImagePagerAdapter(this);
        this.viewPager.setAdapter(this.pagerAdapter);
        if (savedInstanceState != null) {
            // The pager lock comes back from the saved "isLocked" flag and defaults to unlocked.
            boolean locked = savedInstanceState.getBoolean("isLocked", false);
            this.viewPager.setLocked(locked);
        }
        // The start index comes from the "position" extra and defaults to 0. The label is set
        // right below, in the same 1-based form as onPageSelected.
        this.currentPosition = getIntent().getIntExtra("position", 0);
        this.viewPager.setCurrentItem(this.currentPosition);
        try {
            imageNameText.setText((currentPosition + 1) + "/" + images.size());
        } catch (Exception ex) {
            imageNameText.setText("");
        }
        // The "play" extra starts a slideshow at once, in order mode with no extra delay.
        if (getIntent().getBooleanExtra("play", false)) {
            startSlideshow();
            FileUtils.showToast(this, getString(R.string.slideshow_started));
        }

        try {
            // Face-down handling is set up only when the "faceDown" preference is on. The first
            // accelerometer is used; on a device without one, get(0) throws and the catch leaves
            // sensor null.
            if (this.prefs.getBoolean("faceDown", false)) {
                this.faceDownAction = this.prefs.getInt("selectedPos",
                        0);
                this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                this.sensor = this.sensorManager.getSensorList(
                        Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception e) {
        }
        applySecureFlag();
        // Adds SmartSwipe's sliding-back gesture, enabled on the left side, with a relative move
        // factor of 0.
        com.billy.android.swipe.SmartSwipe.wrap(this)
                .addConsumer(new com.billy.android.swipe.consumer.ActivitySlidingBackConsumer(this))
                .setRelativeMoveFactor(0f)
                .enableLeft();
    }

    /**
     * slideTask is null if no slideshow ever ran; the timer is cancelled either way.
     * Keep-screen-on is cleared so it does not outlive the viewer.
     */
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        try {
            if (slideTask != null) slideTask.cancel();
            slideTimer.cancel();
        } catch (Exception e) {
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    protected void onResume() {
        if (adView != null)
            adView.resume();
        super.onResume();
    }

    protected void onStart() {
        // Any allowance for an external screen ends when the viewer starts again, before the
        // face-down listener is re-registered.
        AppLockPolicy.resetExternalActivity();
        try {
            if (this.sensorManager != null) {
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onStart();
    }

    protected void onStop() {
        try {
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this.sensorListener);
            }
        } catch (Exception e) {
        }
        // Close the app if it has left the foreground and no external access was granted
        Timer timer = new Timer();
        TimerTask destroyApp = new TimerTask() {
            @Override
            public void run() {
                // The timer is cancelled first so its thread ends after this single run.
                timer.cancel();
                try {

                    // One second after stopping, every activity in the task is finished unless the
                    // screen is on with this app's package in front, or AppLockPolicy allows
                    // external activity. Pressing Home closes the app, but opening the SD card
                    // picker after allowExternalActivity does not.
                    if (!(AppUtils.isScreenOn(powerManager) && AppUtils.getCurrentForegroundPackage(getApplicationContext()).equals(getPackageName())) && !AppLockPolicy.isExternalActivityAllowed()) {
                        finishAffinity();
                    }
                } catch (Exception e) {
                }

            }
        };
        // The one-second wait lets a screen of this same app come to the front before the
        // foreground check runs.
        timer.schedule(destroyApp, 1000);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only acts under the same "hideNavIV" flag as onCreate, reapplying the immersive flags
        // each time the window gains focus, such as after a dialog closes.
        if (!FirebaseRemoteConfig.getInstance().getBoolean("hideNavIV"))
            return;

        View decorView = getWindow().getDecorView();
        if (hasFocus) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

}
