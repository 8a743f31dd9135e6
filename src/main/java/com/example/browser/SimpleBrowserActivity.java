/*
 * Shows one web page in a WebView under a toolbar that carries the page address as its title; the
 * toolbar's up arrow and the system back key both step back through the page's own history before
 * leaving the screen.
 */
package com.example.browser;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import secret.hide.calculator.R;

/** Opens the one page it is given (extra "url"), as HistoryActivity starts it. */
public class SimpleBrowserActivity extends AppCompatActivity {
    /**
     * Set in onCreate before any back press can arrive, so onBackPressed can rely on it.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_browser);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String url = getIntent().getStringExtra("url");
        getSupportActionBar().setTitle(url);
        // Routes the up arrow through onBackPressed, so it also steps back within the WebView
        // first.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient, links open inside this WebView rather than being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Leaves the activity only once the WebView has no earlier page to return to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
