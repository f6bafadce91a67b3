/*
 * Screen whose only view is a WebView created in code, with JavaScript enabled, which loads the
 * "link" extra under the "header_text" title.
 */
package com.lanteTec.android.lanteTec.classes;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page of extra "link", titled with extra "header_text".
 */
public class WebLinkNew extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        setTitle(getIntent().getStringExtra("header_text"));
        // JavaScript is switched on before loadUrl, so the first page load already runs with it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("link"));
    }
}
