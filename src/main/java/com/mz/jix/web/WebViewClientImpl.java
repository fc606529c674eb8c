package com.mz.jix.web;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import com.mz.jix.Core;
import com.mz.jix.EventManager;

import java.util.HashMap;

class WebViewClientImpl extends WebViewClient {
    private static final String kJavaWebEventDispatchUrl = "webviewcontroller.dispatchurl";

    private final int _nativeWebViewId;
    // Serves https://appassets.androidplatform.net/assets/... (see WebViewController.loadUrl).
    private final WebViewAssetLoader _assetLoader;

    WebViewClientImpl(int nativeWebViewId, WebViewController controller) {
        _nativeWebViewId = nativeWebViewId;
        _assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(Core.getActivity()))
                .build();
    }

    void dispatchToHandler(String url) {
        HashMap<String, Object> userData = new HashMap<>();
        userData.put("url", url);
        userData.put("id", _nativeWebViewId);
        EventManager.instance().postIxNote(kJavaWebEventDispatchUrl, userData);
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Returning true stops the web view from loading the link itself; any other URL returns
        // false and loads as usual.
        if (url.startsWith("mz://")) {
            dispatchToHandler(url);
            return true;
        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
        // The loader returns null for URLs outside its domain and path, which leaves the web view
        // to fetch them itself.
        return _assetLoader.shouldInterceptRequest(request.getUrl());
    }
}
