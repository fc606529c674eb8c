/*
 * Forwards JavaScript calls to the web client, wrapping the passed string as the query of a fixed
 * URL.
 */
package com.mz.jix.web;

import android.webkit.JavascriptInterface;

class WebViewLuaHandler {
    private WebViewClientImpl webViewClient;

    WebViewLuaHandler(WebViewClientImpl webViewClientIn){
        webViewClient = webViewClientIn;
    }

    @JavascriptInterface
    public void dispatchURL(String url){
        webViewClient.dispatchToHandler("mz://fake_url.com?" + url);
    }
}
