/*
 * Keeps at most one interstitial at a time. The constructor, every skipped showAd and every
 * dismissed ad call load, which starts a request only when none is pending, none is held and ads
 * are not hidden. show takes the held ad out of its field before showing it, so the next load can
 * run as soon as the ad closes. show also resets requests and MyApplication's timestamps, which
 * are the values the count and time gates in showAd read.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import secret.hide.calculator.MyApplication;
import secret.hide.calculator.R;

/**
 * The app's one interstitial. showAd shows it on every bounceCount-th request, and only when
 * adBouncerTime has passed since the last ad (MyApplication.lastAdTimeMillis); with "hideAd" set no
 * ad is loaded or shown. The callback runs when the ad is closed, or at once when none is shown.
 */
public class AdDisplayHelper {
    public static AdDisplayHelper instance;
    private final Context context;
    private InterstitialAd interstitialAd;
    /**
     * Set while a request is in flight, so load does not start a second one.
     */
    private boolean loading;
    /**
     * Counts showAd calls since the last ad was shown; show resets it to 0.
     */
    private long requests;

    public AdDisplayHelper(Context context) {
        // Keeps the application context, so the helper holds no reference to the activity that
        // created it.
        this.context = context.getApplicationContext();
        load();
    }

    public boolean isLoaded() {
        return interstitialAd != null;
    }

    public void showAd(Activity activity, Runnable callback) {
        if (adsHidden()) {
            done(callback);
            return;
        }
        // Counted before the gates, so a skipped call still brings the next ad closer. Example:
        // with bounceCount 3, the third call after a shown ad is the first one that can show,
        // provided an ad is loaded and adBouncerTime has passed.
        requests++;
        if (!isLoaded() || requests < MyApplication.bounceCount
                || System.currentTimeMillis() - MyApplication.lastAdTimeMillis < MyApplication.adBouncerTime) {
            // A skipped call also retries loading; this does nothing while an ad is held or a load
            // is pending.
            load();
            done(callback);
            return;
        }
        show(activity, callback, false);
    }

    /** Shows a loaded ad at once (the loading screen waits for it); finishActivity closes the activity with the ad. */
    public void showLoadingAd(Activity activity, Runnable callback, boolean finishActivity) {
        // Ignores the request count and the time gap; only hidden ads or no loaded ad skip it.
        if (adsHidden() || !isLoaded()) {
            done(callback);
            return;
        }
        show(activity, callback, finishActivity);
    }

    private void show(Activity activity, Runnable callback, boolean finishActivity) {
        // Clears the field before showing, so isLoaded turns false and the load started on
        // dismissal can fetch a fresh ad.
        InterstitialAd ad = interstitialAd;
        interstitialAd = null;
        requests = 0;
        // Both timestamps are taken when the ad starts, not when it closes, so adBouncerTime
        // counts from the moment of showing.
        MyApplication.lastAdTimeMillis = MyApplication.lastShownMillis = System.currentTimeMillis();
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Starts fetching the next ad before control returns to the caller.
                load();
                // The activity finishes before the callback runs.
                if (finishActivity) {
                    activity.finish();
                }
                done(callback);
            }
        });
        ad.show(activity);
    }

    private void load() {
        if (loading || isLoaded() || adsHidden()) {
            return;
        }
        loading = true;
        InterstitialAd.load(context, context.getString(R.string.interstitial_ad), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                loading = false;
                interstitialAd = ad;
            }
        });
    }

    private boolean adsHidden() {
        // Read on every call, so a change to the preference takes effect at once without
        // rebuilding the helper.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hideAd", false);
    }

    /**
     * A null callback is allowed and skipped.
     */
    private static void done(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
