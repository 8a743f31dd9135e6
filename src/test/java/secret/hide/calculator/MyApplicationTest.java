/*
 * Robolectric checks of app-wide state that MyApplication sets up at start: remote config defaults
 * copied into its static fields, native and banner ad placement on several screens, the manifest
 * entry for the messaging service, and the cross-promotion list fetched when the calculator opens.
 * The tests read and reset static fields of MyApplication and its shared preferences directly.
 * Work posted to the main looper only runs when idle() drains it, so every check that follows an
 * action idles first.
 */
package secret.hide.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ads.TemplateView;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.vault.dialog.AdGift;
import secret.applock.ThemesActivity;
import secret.applock.TroubleShootingActivity;
import vendor.LocalVendorServer;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    /**
     * Robolectric's paused looper keeps posted callbacks queued until idled, so without this,
     * asserts made right after an action would read state from before the callbacks ran.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteConfigDefaultsAreRead() {
        // Drained first so that callbacks posted during application start have run before the
        // statics are read.
        idle();
        assertEquals(10000, MyApplication.adBouncerTime);
        assertEquals(2, MyApplication.bounceCount);
        assertTrue(MyApplication.actNamesContainer.contains("TroubleShootingActivity_size:medium-"));
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        assertTrue(config.getBoolean("calcBanner"));
        assertFalse(config.getBoolean("hideNav"));
        assertEquals(5000, config.getLong("LoadTime"));
    }

    @Test
    public void nativeAdShowsOnANamedScreenUnlessHideAd() {
        // setup() drives the activity through create, start, resume and making it visible, so the
        // ad template is inflated and filled by the time the looper is idled.
        TroubleShootingActivity screen = Robolectric.buildActivity(TroubleShootingActivity.class).setup().get();
        idle();
        TemplateView template = screen.findViewById(R.id.my_template);
        assertEquals("Ad", ((TextView) template.findViewById(R.id.primary)).getText().toString());
        assertEquals(View.VISIBLE, template.findViewById(R.id.ad_notification_view).getVisibility());
        assertEquals(View.VISIBLE, template.findViewById(R.id.cta).getVisibility());

        // commit() writes synchronously, so the flag is stored before the next screen is built. A
        // new activity is needed because the first one has already filled its template.
        MyApplication.sharedPrefs.edit().putBoolean("hideAd", true).commit();
        screen = Robolectric.buildActivity(TroubleShootingActivity.class).setup().get();
        idle();
        // With hideAd set, the template is left with no children at all, not merely with a hidden
        // ad view.
        assertEquals(0, ((TemplateView) screen.findViewById(R.id.my_template)).getChildCount());
    }

    /**
     * The banner is taken as the container's last child, so views added to the container before it
     * don't matter. Its first child must be a TextView reading "Ad", or the casts or the equality
     * check fail.
     */
    private static void assertBanner(ViewGroup container) {
        AdView banner = (AdView) container.getChildAt(container.getChildCount() - 1);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    @Test
    public void bannersLoadWhereTheirSwitchIsOn() {
        // A password is stored first so the calculator opens with one already set.
        MyApplication.sharedPrefs.edit().putString("password", "1234").commit();
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        idle();
        assertBanner(calc.findViewById(R.id.flContainer));
        assertBanner(themes.findViewById(R.id.flContainer));
        // The static image list is cleared before the viewer is built. Only create() runs, so the
        // banner has to be in place once onCreate alone has finished.
        ImageViewerActivity.images = null;
        assertBanner(Robolectric.buildActivity(ImageViewerActivity.class).create().get().findViewById(R.id.flBannerContainer));
    }

    @Test
    public void messagingServiceIsDeclared() {
        // Looks up the service by the event action, limited to this app's package. resolveService
        // returns null when nothing matches, and the test then fails on serviceInfo.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveService(event, 0).serviceInfo.name);
    }

    @Test
    public void crossPromotionListComesFromTheVendorServer() throws Exception {
        String json = "{\"success\":1,\"apps\":["
                + "{\"name\":\"com.other.notes\",\"link\":\"https://store.example/com.other.notes\",\"icon\":\"i.png\",\"shortDesc\":\"Notes\",\"imageurl\":\"b.png\"},"
                + "{\"name\":\"self\",\"link\":\"https://store.example/secret.hide.calculator\",\"icon\":\"s.png\",\"shortDesc\":\"Self\",\"imageurl\":\"s.png\"}]}";
        // Replacing the shared static list drops any entries from earlier work, so the wait loop
        // below ends only once this fetch has filled it.
        MyApplication.cachedItems = new ArrayList();
        // try-with-resources closes the local server as soon as the list fills or the wait runs
        // out.
        try (LocalVendorServer server = new LocalVendorServer().serve("/ads/ad_gifts.php", json).useAsVendor()) {
            Robolectric.buildActivity(CalculatorActivity.class).setup();
            // Up to 250 rounds of 20 ms, about 5 seconds. Each round idles the main looper so that
            // results handed back to the main thread get applied.
            for (int i = 0; i < 250 && MyApplication.cachedItems.isEmpty(); i++) {
                Thread.sleep(20);
                idle();
            }
        }
        // Two apps are served, but only one is kept. The entry that is dropped is the one whose
        // link ends with this app's own package.
        assertEquals(1, MyApplication.cachedItems.size());
        AdGift row = (AdGift) MyApplication.cachedItems.get(0);
        // JSON keys map onto AdGift fields: name to name, shortDesc to description, and link to
        // appUrl.
        assertEquals("com.other.notes", row.name);
        assertEquals("Notes", row.description);
        assertEquals("https://store.example/com.other.notes", row.appUrl);
    }
}
