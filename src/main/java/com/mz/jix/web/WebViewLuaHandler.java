package com.mz.jix.web;

import android.webkit.JavascriptInterface;

class WebViewLuaHandler {
    private WebViewClientImpl wbci;

    WebViewLuaHandler(WebViewClientImpl wbciIn){
        wbci = wbciIn;
    }

    @JavascriptInterface
    public void dispatchURL(String url){
        wbci.dispatchToHandler("mz://fake_url.com?" + url);
    }
}
