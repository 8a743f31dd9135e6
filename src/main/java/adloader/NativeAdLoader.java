/*
 * Builds an AdLoader for the native ad unit named in the app's string resources and sends one
 * request; the loaded ad reaches the caller only through the listener given to load.
 */
package adloader;

import android.content.Context;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;

import secret.hide.calculator.MyApplication;
import secret.hide.calculator.R;

/** Loads one native ad and hands it to the callback on the main thread. */
public final class NativeAdLoader {
    private NativeAdLoader() {
    }

    public static void load(NativeAd.OnNativeAdLoadedListener callback) {
        // Uses the context kept by MyApplication, so callers need no Activity of their own.
        Context context = MyApplication.instance;
        new AdLoader.Builder(context, context.getString(R.string.native_ad))
                .forNativeAd(callback)
                .build()
                .loadAd(new AdRequest.Builder().build());
    }
}
