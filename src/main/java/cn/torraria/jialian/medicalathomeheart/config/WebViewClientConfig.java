/*
 * Same link handling as BaseWebActivity's inline client, as a reusable class: each URL loads in
 * the current WebView, and returning true tells the system the load is handled.
 */
package cn.torraria.jialian.medicalathomeheart.config;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps tapped links inside the WebView instead of handing them to a browser.
 */
public class WebViewClientConfig extends WebViewClient {

    public WebViewClientConfig() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
