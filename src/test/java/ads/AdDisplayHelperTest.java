/*
 * Robolectric tests of AdDisplayHelper's shared instance on a bare Activity. Each call to showAd
 * or showLoadingAd gets a Runnable, and the tests count how often it runs and check which dialog
 * ShadowDialog reports as latest. The throttling state is the static
 * MyApplication.lastAdTimeMillis, which setUp resets to 0 and the tests move to make the bouncer
 * time pass or not. A callback held behind a shown dialog runs only after that dialog is dismissed
 * and the main looper idles.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import secret.hide.calculator.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class AdDisplayHelperTest {
    private Activity activity;
    private int callbacks;
    /**
     * Counts runs of the callback handed to every call; JUnit makes a fresh instance per test, so
     * it starts at 0.
     */
    private final Runnable callback = () -> callbacks++;

    @Before
    public void setUp() {
        // Runs whatever the main looper has queued before the activity is built, so no earlier
        // posted task fires during the test.
        idle();
        // 0 puts the last ad far in the past, so the bouncer time has passed when each test
        // starts.
        MyApplication.lastAdTimeMillis = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialShowsOnEveryBounceCountthRequestOnceTheBouncerTimeHasPassed() {
        AdDisplayHelper ads = AdDisplayHelper.instance;
        assertTrue(ads.isLoaded());
        // The first request shows no ad and runs the callback at once.
        ads.showAd(activity, callback);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, callbacks);

        // The second request shows the ad; its callback waits until the dialog is dismissed and
        // the looper idles, after which an ad is loaded again.
        ads.showAd(activity, callback);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(1, callbacks);
        shown.dismiss();
        idle();
        assertEquals(2, callbacks);
        assertTrue(ads.isLoaded());

        // Right after an ad, further requests skip it: the latest dialog is unchanged and both
        // callbacks run at once, bringing the count to 4.
        ads.showAd(activity, callback);
        ads.showAd(activity, callback);
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertEquals(4, callbacks);

        // Moving the last ad time back by adBouncerTime makes the bouncer time pass, and the next
        // request shows a new dialog.
        MyApplication.lastAdTimeMillis -= MyApplication.adBouncerTime;
        ads.showAd(activity, callback);
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadingScreenShowsTheAdAtOnceAndClosesWithIt() {
        // With the last ad just now, the loading screen still shows its ad at once; dismissing it
        // finishes the activity and runs the callback once.
        MyApplication.lastAdTimeMillis = System.currentTimeMillis();
        AdDisplayHelper.instance.showLoadingAd(activity, callback, true);
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, callbacks);
    }

    @Test
    public void hideAdShowsNoAd() {
        // commit() writes synchronously, so the flag is set before the first call; the three
        // showAd calls and the loading call then run their callbacks at once, 4 in all, with no
        // dialog and no finish.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("hideAd", true).commit();
        for (int i = 0; i < 3; i++) {
            AdDisplayHelper.instance.showAd(activity, callback);
        }
        AdDisplayHelper.instance.showLoadingAd(activity, callback, true);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(4, callbacks);
        assertFalse(activity.isFinishing());
    }
}
