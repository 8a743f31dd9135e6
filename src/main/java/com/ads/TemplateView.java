/*
 * A card view that inflates one of three native-ad layouts, requests an ad from NativeAdLoader and
 * binds its headline, body, call-to-action, icon, media and rating to the layout's child views.
 * showForScreen uses the activity's simple name to look up a size in
 * MyApplication.actNamesContainer, then either hides the view or inflates a layout and loads.
 * inflateLayout must run before an ad arrives, since setNativeAd uses the child views it finds.
 * Loads are limited by an 8-second window and the isLoading flag, and lifecycle callbacks retry or
 * release loads and destroy the ad.
 */
package com.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.example.browser.MainBrowserActivity;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.concurrent.atomic.AtomicBoolean;

import adloader.NativeAdLoader;
import logging.Logger;
import secret.hide.calculator.AlbumViewerActivity;
import secret.hide.calculator.AllItemActivity;
import secret.hide.calculator.MyApplication;
import secret.hide.calculator.R;
import templates.TemplateStyle;

public class TemplateView extends MaterialCardView implements DefaultLifecycleObserver {
    /**
     * Set when a load starts and cleared only in onStop, so a finished load alone does not allow the
     * next one.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean();
    /**
     * Ad currently bound to the views; it is destroyed before each new request and in onDestroy.
     */
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private TextView headlineView, bodyView;
    private MaterialButton callToActionView;
    private MediaView mediaView;
    private ImageView iconView;
    private RatingBar starRatingView;
    /**
     * Starts at 0, so the first loadAd always passes the 8-second check.
     */
    private long lastLoadTime = 0;
    /**
     * Set by every loadAd call and never cleared here, so after the first request each onStart
     * with no load in progress loads again.
     */
    private boolean reloadRequested;

    public TemplateView(Context context) {
        super(context);
    }

    public TemplateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TemplateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Always fails with a NullPointerException.
    private void applyStyles() {
        throw null;
    }

    /**
     * Only these three activity types count; any exception while checking gives false.
     */
    private boolean isSupportedContext() {
        try {
            Context context = getContext();
            return context instanceof AlbumViewerActivity || context instanceof AllItemActivity || context instanceof MainBrowserActivity;
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // On other screens isLoading stays set after the first load, so onStart and later loadAd
        // calls skip until the view is rebuilt.
        if (isSupportedContext()) {
            Logger.d("Ad can now reload due to refresh flag");
            isLoading.set(false);
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        if (reloadRequested && !isLoading.get()) {
            Logger.d("Reloading ad...");
            loadAd();
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        destroyAd();
    }

    /**
     * Shows the native ad on a screen that actNamesContainer names, in the size it gives there
     * ("<Screen>_size:<small|medium|big>-"), and hides this view on any other screen.
     */
    public void showForScreen(AppCompatActivity activity) {
        String name = activity.getClass().getSimpleName();
        String config = MyApplication.actNamesContainer;
        // This is a substring test, so a name contained in another screen's entry also matches.
        if (!config.contains(name)) {
            setVisibility(GONE);
            return;
        }
        // Example: config "AllItemActivity_size:small-" gives key "AllItemActivity_size:", and the
        // text up to the next "-" is "small".
        String key = name + "_size:";
        int start = config.indexOf(key) + key.length();
        String size = config.substring(start, config.indexOf("-", start));
        // Any size other than "small" or "big", including an empty one, selects the medium layout.
        inflateLayout(activity, size.equals("small") ? R.layout.gnt_small_template_view
                : size.equals("big") ? R.layout.gnt_large_template_view : R.layout.gnt_medium_template_view);
        loadAd();
    }

    public void destroyAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    public void loadAd() {
        // Set before the debounce check, so a skipped call still counts as a request for onStart.
        this.reloadRequested = true;
        // Example: a load started at 10,000 ms blocks calls until 18,000 ms; a call at 17,500
        // returns here but still leaves reloadRequested set.
        if (System.currentTimeMillis() - lastLoadTime <= 8000) {
            Logger.d("Reload debounce found");
            return;
        }

        // getAndSet returns the old value, so only one caller gets past here until onStop clears
        // the flag.
        if (isLoading.getAndSet(true)) return;

        lastLoadTime = System.currentTimeMillis();

        // The destroyed ad stays in nativeAd until the callback replaces it.
        destroyAd();
        NativeAdLoader.load(this::setNativeAd);
    }

    public void inflateLayout(@NonNull Context context, int layoutId) {
        // The first inflated layout stays, and later calls neither switch layouts nor add the
        // observer again.
        if (this.getChildCount() > 0) {
            return;
        }

        LayoutInflater.from(context).inflate(layoutId, this);

        nativeAdView = findViewById(R.id.native_ad_view);
        headlineView = findViewById(R.id.primary);
        bodyView = findViewById(R.id.body);
        callToActionView = findViewById(R.id.cta);
        iconView = findViewById(R.id.icon);
        // Media, rating and body views may be absent from a layout and are null-checked later; the
        // ad view, headline, call-to-action and icon are used unchecked, so every layout needs
        // them.
        mediaView = findViewById(R.id.media_view);
        starRatingView = findViewById(R.id.rating_bar);

        // Without an AppCompatActivity context, no lifecycle callbacks arrive, so onStop never
        // clears isLoading.
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).getLifecycle().addObserver(this);
        }
    }

    public void setStyles(@NonNull TemplateStyle styles) {
        applyStyles();
    }

    private void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;

        String headline = nativeAd.getHeadline();
        String body = nativeAd.getBody();
        String cta = nativeAd.getCallToAction();
        Double starRating = nativeAd.getStarRating();
        NativeAd.Image icon = nativeAd.getIcon();

        nativeAdView.setCallToActionView(callToActionView);
        nativeAdView.setHeadlineView(headlineView);
        if (mediaView != null) {
            nativeAdView.setMediaView(mediaView);
        }
        if (starRatingView != null) {
            // A null or zero rating hides the bar and does not register it with the ad view.
            if (starRating != null && starRating > 0) {
                starRatingView.setVisibility(VISIBLE);
                nativeAdView.setStarRatingView(starRatingView);
                starRatingView.setRating(starRating.floatValue());
            } else {
                starRatingView.setVisibility(GONE);
            }
        }
        // Looked up on each bind, so every layout must contain this id.
        findViewById(R.id.ad_notification_view).setVisibility(VISIBLE);

        headlineView.setText(headline);

        callToActionView.setVisibility(VISIBLE);
        callToActionView.setText(cta);

        if (icon != null) {
            iconView.setVisibility(VISIBLE);
            iconView.setImageDrawable(icon.getDrawable());
        } else {
            iconView.setVisibility(GONE);
        }

        if (bodyView != null) {
            bodyView.setText(body);
            nativeAdView.setBodyView(bodyView);
        }

        // Called after all asset views are registered on the ad view.
        nativeAdView.setNativeAd(nativeAd);

        // Stores the display time for these two screens; the browser screen records none.
        if (getContext() instanceof AlbumViewerActivity) {
            MyApplication.albumAdTimeMillis = System.currentTimeMillis();
        } else if (getContext() instanceof AllItemActivity) {
            MyApplication.lastAdTimeMillis = System.currentTimeMillis();
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }
}
