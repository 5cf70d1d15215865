package com.valnozo.core;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app wall of the dashboard menu: a web page inside the app, the intent's address or else the
 * store page that openStorePage opens.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(ResourceIds.webview_title);
        WebView webView = new WebView(this);
        webView.setId(ViewIds.webview);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        Uri address = getIntent().getData();
        webView.loadUrl(address != null ? address.toString()
                : "http://play.google.com/store/apps/details?id=com.valnozo.speedometerpro");
    }
}
