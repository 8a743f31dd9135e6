/*
 * Drives the in-app browser under Robolectric: how the address bar tells URLs from search words,
 * how visits are stored and listed, and how downloads are written into vault folders under the
 * app's files directory. Pages are never really loaded. Tests reach the WebView through its shadow
 * and call its registered client, download listener and long-click listener directly. Downloads
 * finish on background threads, so waitFor alternates sleeping with draining the main looper until
 * a file or toast appears. Two tests use a loopback HttpServer that holds back the second half of
 * a file until the shared latch opens, so a download can be cancelled or outlived midway.
 */
package com.example.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import download.HistoryDatabase;
import secret.hide.calculator.AlbumViewerActivity;
import secret.hide.calculator.R;
import vendor.LocalVendorServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Set only by the download test and closed after each test when present.
     */
    private LocalVendorServer server;
    private HttpServer stalling;
    /**
     * Gate for the stalling handler; JUnit builds a new instance per test method, so each test
     * gets a fresh, closed latch.
     */
    private final CountDownLatch resume = new CountDownLatch(1);

    @After
    public void stopServer() {
        if (server != null) server.close();
        // Counting down before stop releases any handler thread still parked in await, so it does
        // not hold its exchange for up to ten seconds.
        resume.countDown();
        if (stalling != null) stalling.stop(0);
    }

    /** Serves /big.mp4 (4096 bytes): the first half at once, the rest once resume is counted down. */
    private String stallingUrl() throws Exception {
        // Port 0 lets the system choose a free loopback port; the chosen port is read back from
        // getAddress when the URL is built.
        stalling = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stalling.createContext("/big.mp4", exchange -> {
            // Declaring a length of 4096 makes the client expect the full body, so after the first
            // 2048 bytes the transfer is incomplete rather than ended.
            exchange.sendResponseHeaders(200, 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2048]);
                out.flush();
                // Waits at most ten seconds; if the latch never opens, the second half is still
                // written once the wait times out.
                resume.await(10, TimeUnit.SECONDS);
                out.write(new byte[2048]);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        stalling.start();
        return "http://" + stalling.getAddress().getHostString() + ":" + stalling.getAddress().getPort() + "/big.mp4";
    }

    /**
     * Polls at most 100 times, 50 ms apart, so about five seconds in all, and returns silently on
     * timeout so the following assertion reports the failure. Idling the main looper each round
     * lets callbacks posted from download threads run.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MainBrowserActivity startBrowser() {
        // setup() runs the activity through create, start, resume and visible, so its views and
        // listeners exist when it is returned.
        return Robolectric.buildActivity(MainBrowserActivity.class).setup().get();
    }

    private void type(MainBrowserActivity browser, String text) {
        EditText address = browser.findViewById(R.id.etUrl);
        address.setText(text);
        // Fires the GO action as the keyboard would, which is what makes the activity load the
        // typed text.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void addressBarOpensUrlsAndSearchesWords() {
        MainBrowserActivity browser = startBrowser();
        ShadowWebView web = shadowOf((WebView) browser.findViewById(R.id.webView));
        type(browser, "example.com/page");
        // A bare host with a path gains an https scheme.
        assertEquals("https://example.com/page", web.getLastLoadedUrl());
        type(browser, "http://127.0.0.1:8080/a");
        // Text that already carries a scheme and a port is loaded unchanged.
        assertEquals("http://127.0.0.1:8080/a", web.getLastLoadedUrl());
        type(browser, "hidden photos");
        // Text with a space counts as a search, and the space is percent-encoded as %20 after
        // SEARCH_URL.
        assertEquals(MainBrowserActivity.SEARCH_URL + "hidden%20photos", web.getLastLoadedUrl());

        browser.findViewById(R.id.btnReload).performClick();
        assertEquals(1, web.getReloadInvocations());
        browser.findViewById(R.id.btnBack).performClick();
        // Back does nothing while the WebView reports it cannot go back; setCanGoBack changes that
        // for the second press.
        assertEquals(0, web.getGoBackInvocations());
        web.setCanGoBack(true);
        browser.findViewById(R.id.btnBack).performClick();
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void visitedPagesGoToHistoryNewestFirstAndCanBeDeleted() {
        MainBrowserActivity browser = startBrowser();
        ShadowWebView web = shadowOf((WebView) browser.findViewById(R.id.webView));
        WebView webView = browser.findViewById(R.id.webView);
        // first.example is visited twice, so three visits should produce two history rows.
        for (String page : new String[]{"first.example", "second.example", "first.example"}) {
            type(browser, page);
            // The shadow WebView never finishes pages on its own, so onPageFinished is called by
            // hand; this is what records each visit.
            web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        }
        assertEquals(2, new HistoryDatabase(browser).getAllHistory().size());

        browser.findViewById(R.id.btnHistory).performClick();
        Intent intent = shadowOf(browser).getNextStartedActivity();
        // With this extra, HistoryActivity returns the chosen URL as a result; the next test shows
        // that without it a tap opens SimpleBrowserActivity instead.
        assertTrue(intent.getBooleanExtra("fromBrowser", false));
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        assertEquals(history.getString(R.string.action_history), history.getSupportActionBar().getTitle());
        RecyclerView list = history.findViewById(R.id.recyclerView);
        // A RecyclerView creates view holders only after measure and layout; without these calls
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: the revisited first.example is at position 0, ahead of second.example.
        assertEquals("https://first.example", history.history.get(0).value);

        // The revisit stands once, on top. Delete it with its bin; the database follows.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDelete).performClick();
        assertEquals(1, new HistoryDatabase(history).getAllHistory().size());

        // Opening the remaining row hands its URL back to the browser.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        assertEquals("https://second.example", shadowOf(history).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void clearAllAsksFirstAndOpeningFromHistoryStartsSimpleBrowser() {
        // Seeds one row straight into the database, so the history screen has something to list
        // without a browser.
        HistoryDatabase db = new HistoryDatabase(RuntimeEnvironment.getApplication());
        db.addHistory("One", "https://one.example");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // This activity was built without the fromBrowser extra, so a tap starts
        // SimpleBrowserActivity rather than setting a result.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(SimpleBrowserActivity.class.getName(), open.getComponent().getClassName());
        SimpleBrowserActivity simple = Robolectric.buildActivity(SimpleBrowserActivity.class, open).setup().get();
        assertEquals("https://one.example", shadowOf((WebView) simple.findViewById(R.id.webView)).getLastLoadedUrl());

        HistoryActivity again = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        shadowOf(again).clickMenuItem(R.id.item_clear);
        // The clear menu item only opens a confirmation dialog, so the row is still present until
        // the positive button is pressed.
        assertEquals(1, new HistoryDatabase(again).getAllHistory().size());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the dialog's button posted to the main looper before the database is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new HistoryDatabase(again).getAllHistory().isEmpty());
    }

    @Test
    public void downloadsFromThePageAndLongPressedImagesLandInTheVault() throws Exception {
        String body = "a video's bytes, served by the local server";
        server = new LocalVendorServer().serve("/clip.mp4", body);
        // Granting POST_NOTIFICATIONS lets the download post its notification, which the cancel
        // test reads back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Clearing the static album reference sends the download to the default Videos folder
        // rather than into an open album.
        AlbumViewerActivity.instance = null;
        MainBrowserActivity browser = startBrowser();
        WebView webView = browser.findViewById(R.id.webView);
        String url = server.baseUrl() + "/clip.mp4";
        // Calls the download listener directly with a video/mp4 type, as a page-started download
        // would; the saved file takes its name from the URL's last path segment.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "video/mp4", body.length());
        File video = new File(browser.getFilesDir(), "lockerVault/Videos/clip.mp4");
        waitFor(() -> video.length() >= body.length());
        assertEquals(body.length(), video.length());

        // With an album open, a long-pressed data: image is saved into it and added to its grid.
        File folder = new File(browser.getFilesDir(), "lockerVault/Holiday");
        folder.mkdirs();
        // Building the album activity makes it the open album, so the next saved image goes into
        // its folder.
        AlbumViewerActivity album = Robolectric.buildActivity(AlbumViewerActivity.class,
                new Intent().putExtra("folderPath", folder.getPath())).setup().get();
        // A base64 data: URL, saved without any network request.
        String png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, png));
        // onLongClick returns true when it takes an image hit; the save itself then runs in the
        // background.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        waitFor(() -> !album.items.isEmpty());
        // Exactly one file on disk and one item in the album's grid.
        assertEquals(1, folder.list().length);
        assertEquals(1, album.items.size());
    }

    @Test
    public void cancellingADownloadMidwayLeavesNoPartOfIt() throws Exception {
        String url = stallingUrl();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        AlbumViewerActivity.instance = null;
        MainBrowserActivity browser = startBrowser();
        WebView webView = browser.findViewById(R.id.webView);
        // The expected length matches the 4096 bytes the server declares.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "video/mp4", 4096);
        File video = new File(browser.getFilesDir(), "lockerVault/Videos/big.mp4");
        waitFor(() -> video.length() >= 2048);
        // Exactly the first half has arrived while the server holds back the rest.
        assertEquals(2048, video.length());

        // The notification's cancel button stops the task; the rest of the file then arrives.
        NotificationManager manager = browser.getSystemService(NotificationManager.class);
        // The test reads notification id 100; its first action is the cancel button, and sending
        // its PendingIntent does what a tap would.
        shadowOf(manager).getNotification(100).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The server is released only after the cancel has been handled, showing that the
        // cancelled task deletes its partial file instead of completing it.
        resume.countDown();
        waitFor(() -> !video.exists());
        assertFalse(video.exists());
    }

    @Test
    public void aDownloadIntoAnAlbumClosedMeanwhileIsStillSaved() throws Exception {
        String url = stallingUrl();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainBrowserActivity browser = startBrowser();
        File folder = new File(browser.getFilesDir(), "lockerVault/Trip");
        folder.mkdirs();
        // The controller is kept so the album can be driven through the rest of its lifecycle
        // later.
        ActivityController<AlbumViewerActivity> album = Robolectric.buildActivity(AlbumViewerActivity.class,
                new Intent().putExtra("folderPath", folder.getPath())).setup();
        WebView webView = browser.findViewById(R.id.webView);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "video/mp4", 4096);

        // The album is left before the download ends.
        album.pause().stop().destroy();
        resume.countDown();
        // The expected toast joins the same three string resources with single spaces.
        String done = browser.getString(R.string.text_video) + " " + browser.getString(R.string.text_download)
                + " " + browser.getString(R.string.text_completed);
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        // All 4096 bytes land in the destroyed album's folder.
        assertEquals(4096, new File(folder, "big.mp4").length());
    }

    @Test
    public void aLongPressedImageThatIsNotBase64CountsAsAFailedDownload() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        AlbumViewerActivity.instance = null;
        MainBrowserActivity browser = startBrowser();
        WebView webView = browser.findViewById(R.id.webView);
        // A plain, non-base64 data: URL, which the save cannot decode.
        String svg = "data:image/svg+xml,<svg xmlns='http://www.w3.org/2000/svg'/>";
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, svg));
        // The long press is still taken; the failure is reported afterwards.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        // The failure toast uses the photo string, not the video one.
        String failed = browser.getString(R.string.text_photo) + " " + browser.getString(R.string.text_download)
                + " " + browser.getString(R.string.text_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }
}
