/*
 * Loads every link opened in the WebView back into that same view, so no other app handles it.
 */
package com.obretor.push;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links of the URL screen in its WebView.
 */
final class WebClient extends WebViewClient {

    /**
     * The screen's links need nothing from the screen itself.
     */
    WebClient(RichpushActivityImpl activity) {
        super();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true after loadUrl stops the WebView from also handling the link itself.
        view.loadUrl(request.getUrl().toString());
        return true;
    }
}
