/*
 * onCreate sets up a WebView with JavaScript and DOM storage, keeps the address bar in step with
 * each page start and logs each finished page to HistoryDatabase. Page downloads and long-pressed
 * images both become DownloadInfo and pass through download. download may first ask for the
 * notification permission and park the request in pendingDownload until the answer arrives. The
 * history screen returns a chosen URL through onActivityResult, and back moves through the page
 * history before leaving.
 */
package com.example.browser;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ads.TemplateView;

import java.io.File;

import download.DownloadInfo;
import download.DownloadTask;
import download.HistoryDatabase;
import secret.hide.calculator.AlbumViewerActivity;
import secret.hide.calculator.AppLockPolicy;
import secret.hide.calculator.FileUtils;
import secret.hide.calculator.R;

/**
 * The private browser: an address bar (a URL, or words to search), back, forward, reload and
 * history; every page it finishes loading goes into HistoryDatabase, and downloads (the page's
 * own, or a long-pressed image) go into the vault through DownloadTask.
 */
public class MainBrowserActivity extends AppCompatActivity {
    static final int REQUEST_HISTORY = 11;
    static final int REQUEST_NOTIFICATIONS = 12;
    /**
     * Words typed into the bar are URL-encoded and appended to this query address.
     */
    static final String SEARCH_URL = "https://www.google.com/search?q=";

    WebView webView;
    EditText etUrl;
    HistoryDatabase historyDb;
    /**
     * Holds at most one download waiting for the permission answer; while one waits, later
     * downloads skip the prompt and start at once.
     */
    DownloadInfo pendingDownload;
    /**
     * Each download takes the next number, starting at 100, so every task gets a distinct id.
     */
    int notificationId = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_browser);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        TemplateView template = findViewById(R.id.my_template);
        // The ad template is shown unless the hideAd preference is set.
        if (!prefs.getBoolean("hideAd", false)) {
            template.showForScreen(this);
        } else {
            template.setVisibility(View.GONE);
        }
        historyDb = new HistoryDatabase(this);
        etUrl = findViewById(R.id.etUrl);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Keeps the bar showing the address that is actually loading, not just what was
                // typed.
                etUrl.setText(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Records the page title and URL each time a load finishes.
                historyDb.addHistory(view.getTitle(), url);
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) ->
                download(new DownloadInfo(url, null, mimeType, typeOf(url, mimeType))));
        webView.setOnLongClickListener(v -> {
            WebView.HitTestResult hit = webView.getHitTestResult();
            // Only image hits that carry a URL are taken; returning false lets the WebView handle
            // every other long press as usual.
            if (hit != null && hit.getExtra() != null && (hit.getType() == WebView.HitTestResult.IMAGE_TYPE
                    || hit.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                // Long-pressed images are always typed 342, pictures, whatever their actual
                // format.
                download(new DownloadInfo(hit.getExtra(), null, "image/*", 342));
                return true;
            }
            return false;
        });
        etUrl.setOnEditorActionListener((v, actionId, event) -> {
            // Any editor action, not only Go, loads the text in the bar.
            webView.loadUrl(toUrl(etUrl.getText().toString()));
            return true;
        });
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            if (webView.canGoBack()) webView.goBack();
        });
        findViewById(R.id.btnForward).setOnClickListener(v -> {
            if (webView.canGoForward()) webView.goForward();
        });
        findViewById(R.id.btnReload).setOnClickListener(v -> webView.reload());
        findViewById(R.id.btnHistory).setOnClickListener(v -> startActivityForResult(
                new Intent(this, HistoryActivity.class).putExtra("fromBrowser", true), REQUEST_HISTORY));
    }

    /** A URL as it is (https:// added where the scheme is missing); anything else is searched. */
    static String toUrl(String input) {
        String text = input.trim();
        if (text.contains("://")) return text;
        if (!text.contains(" ") && Patterns.WEB_URL.matcher(text).matches()) return "https://" + text;
        return SEARCH_URL + Uri.encode(text);
    }

    /** DownloadTask's types: 342 for pictures, 64 for audio, anything else for video. */
    static int typeOf(String url, String mimeType) {
        // data:image URLs count as pictures even without a MIME type. Example: audio/mpeg gives
        // 64, while video/mp4 or a null type gives 0.
        if (url.startsWith("data:image") || (mimeType != null && mimeType.startsWith("image"))) return 342;
        return mimeType != null && mimeType.startsWith("audio") ? 64 : 0;
    }

    void download(DownloadInfo info) {
        // On Android 13 and later notifications need a runtime grant; the first download without
        // it is parked while the prompt is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED && pendingDownload == null) {
            pendingDownload = info;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
            return;
        }
        // Into the album that is open behind the browser, else into the vault folder of its type.
        boolean intoAlbum = AlbumViewerActivity.instance != null && FileUtils.currentPath != null;
        // Example: a type-64 download with no album open goes to the app's files directory under
        // lockerVault/Files.
        String folder = intoAlbum ? FileUtils.currentPath : getFilesDir() + "/lockerVault/"
                + (info.type == 342 ? "Pictures" : info.type == 64 ? "Files" : "Videos");
        // Creates missing parent folders and does nothing when the folder already exists.
        new File(folder).mkdirs();
        DownloadTask task = new DownloadTask(getApplicationContext(), info.url, info.type, notificationId++, folder);
        // Only downloads into the open album are set to open when done.
        task.setOpenWhenDone(intoAlbum);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_NOTIFICATIONS && pendingDownload != null) {
            // Runs whatever the answer was: pendingDownload is still set during the retry, so
            // download skips the prompt and starts the task even when permission was denied.
            download(pendingDownload);
            // Cleared only after the retry, because download reads it to skip the prompt.
            pendingDownload = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_HISTORY && resultCode == RESULT_OK && data != null) {
            // The history screen returns the chosen address in the url extra.
            webView.loadUrl(data.getStringExtra("url"));
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves through the page history first and leaves the browser only when there is
        // nothing to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        // Hands the stopping activity to AppLockPolicy before the normal stop runs.
        AppLockPolicy.closeWhenLeft(this);
        super.onStop();
    }
}
