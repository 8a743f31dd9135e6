package com.example.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import download.HistoryDatabase;
import download.NamePair;
import secret.hide.calculator.R;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private MainBrowserActivity startBrowser() {
        return Robolectric.buildActivity(MainBrowserActivity.class).setup().get();
    }

    private void type(MainBrowserActivity browser, String text) {
        EditText address = browser.findViewById(R.id.etUrl);
        address.setText(text);
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void addressBarOpensUrlsAndSearchesWords() {
        MainBrowserActivity browser = startBrowser();
        ShadowWebView web = shadowOf((WebView) browser.findViewById(R.id.webView));
        type(browser, "example.com/page");
        assertEquals("https://example.com/page", web.getLastLoadedUrl());
        type(browser, "http://127.0.0.1:8080/a");
        assertEquals("http://127.0.0.1:8080/a", web.getLastLoadedUrl());
        type(browser, "hidden photos");
        assertEquals(MainBrowserActivity.SEARCH_URL + "hidden%20photos", web.getLastLoadedUrl());

        browser.findViewById(R.id.btnReload).performClick();
        assertEquals(1, web.getReloadInvocations());
        browser.findViewById(R.id.btnBack).performClick();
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
        for (String page : new String[]{"first.example", "second.example"}) {
            type(browser, page);
            web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        }
        assertEquals(2, new HistoryDatabase(browser).getAllHistory().size());

        browser.findViewById(R.id.btnHistory).performClick();
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("fromBrowser", false));
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("https://second.example", ((NamePair) history.history.get(0)).value);

        // Delete the newest row with its bin; the database follows.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDelete).performClick();
        assertEquals(1, new HistoryDatabase(history).getAllHistory().size());

        // Opening the remaining row hands its URL back to the browser.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        assertEquals("https://first.example", shadowOf(history).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void clearAllAsksFirstAndOpeningFromHistoryStartsSimpleBrowser() {
        HistoryDatabase db = new HistoryDatabase(RuntimeEnvironment.getApplication());
        db.addHistory("One", "https://one.example");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(SimpleBrowserActivity.class.getName(), open.getComponent().getClassName());
        SimpleBrowserActivity simple = Robolectric.buildActivity(SimpleBrowserActivity.class, open).setup().get();
        assertEquals("https://one.example", shadowOf((WebView) simple.findViewById(R.id.webView)).getLastLoadedUrl());

        HistoryActivity again = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        shadowOf(again).clickMenuItem(R.id.item_clear);
        assertEquals(1, new HistoryDatabase(again).getAllHistory().size());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new HistoryDatabase(again).getAllHistory().isEmpty());
    }

    @Test
    public void downloadsFromThePageAndLongPressedImagesLandInTheVault() throws Exception {
        byte[] body = new byte[2048];
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainBrowserActivity browser = startBrowser();
        WebView webView = browser.findViewById(R.id.webView);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "video/mp4", body.length);
        File video = new File(browser.getFilesDir(), "lockerVault/Videos/clip.mp4");
        for (int i = 0; i < 100 && video.length() < body.length; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(body.length, video.length());

        // A long-pressed data: image is decoded and saved as a picture.
        String png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, png));
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        File pictures = new File(browser.getFilesDir(), "lockerVault/Pictures");
        for (int i = 0; i < 100 && (pictures.list() == null || pictures.list().length == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, pictures.list().length);
        assertFalse(pictures.listFiles()[0].length() == 0);
    }
}
