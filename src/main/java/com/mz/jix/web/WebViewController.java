/*
 * Hosts a single in-app web view over the activity's content, with each operation handed to the UI
 * thread. The constructor posts init, which builds the view, its client and the JavaScript bridge,
 * and adds the view at zero size; setWebViewPosition later gives it a frame. Most posted tasks
 * re-check the shared _webView field, so calls queued before init runs or after removeWebView has
 * nulled it return quietly. Results come back as events, such as the version reply, rather than as
 * return values.
 */
package com.mz.jix.web;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;

import com.mz.jix.Core;
import com.mz.jix.EventManager;

import java.util.HashMap;

public class WebViewController {
    /**
     * Event name under which asyncGetWebViewVersionInfo posts the user agent string.
     */
    private static final String kJavaWebEventGetVersionResponse = "webviewcontroller.getversioninfo";

    /**
     * Null until init runs and again after removeWebView; it is read and written only from init
     * and from tasks posted to the UI thread.
     */
    private WebView _webView = null;
    private WebViewClientImpl _webViewClientImpl = null;

    public WebViewController(final WebView.Settings settings, final int nativeWebViewId)
    {
        // The constructor returns before the view exists, because init is deferred to the UI
        // thread where views must be created.
        Core.runOnUiThread(new Runnable() {
            public void run() {
                init(settings, nativeWebViewId);
            }
        });
    }

    private void addJavaScriptInterface(WebViewClientImpl webViewClient){
        this._webView.setWebViewClient(webViewClient);
        // Pages reach the bridge as the global WebViewLuaInterface, so a call to
        // WebViewLuaInterface.dispatchURL in page script lands in WebViewLuaHandler.
        this._webView.addJavascriptInterface(new WebViewLuaHandler(webViewClient), "WebViewLuaInterface");
    }

    private void asyncGetWebViewVersionInfo()
    {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_webView == null) return;
                HashMap map = new HashMap<>();
                // The user agent string is what gets reported as the version, under the key
                // webviewVersion.
                map.put("webviewVersion", _webView.getSettings().getUserAgentString());
                EventManager.instance().postIxNote(kJavaWebEventGetVersionResponse, map);
            }
        });
    }

    private void executeJS(final String code){
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_webView == null) return;
                _webView.evaluateJavascript(code, null);
            }
        });
    }
    private void goBack()
    {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_webView == null) return;
                // A redraw is forced right after navigating so the new page state is shown.
                _webView.goBack();
                _webView.invalidate();
            }
        });
    }

    private void goForward()
    {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_webView == null) return;
                _webView.goForward();
                _webView.invalidate();
            }
        });
    }

    private void hide() {
        Core.runOnUiThread(new Runnable() {
            public void run() {
                if(_webView == null) return;
                _webView.hide();
            }
        });
    }

    private void ignoreNativeTouch(final boolean value){
        Core.runOnUiThread(new Runnable() {
            public void run() {
                if(_webView == null) return;
                _webView.ignoreNativeTouch(value);
            }
        });
    }

    @UiThread
    private void init(final WebView.Settings settings, int nativeWebViewId){
        Activity mainActivity = Core.getActivity();
        this._webViewClientImpl = new WebViewClientImpl(nativeWebViewId, this);
        this._webView = new WebView(mainActivity, settings);
        // Zero width and height keep the view at no size in layout until setWebViewPosition
        // supplies real margins and dimensions.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(0, 0));
        this._webView.setLayoutParams(params);
        WebSettings webSettings = this._webView.getSettings();
        // With caching off every load fetches fresh content, and media may autoplay without a tap.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // A transparent background lets whatever is underneath show through transparent parts of
        // the page.
        this._webView.setBackgroundColor(Color.TRANSPARENT);
        // This guard lets older devices skip the method that needs API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setRendererPriorityPolicy();
        }
        // The client and bridge are attached before the view is added to the window.
        addJavaScriptInterface(this._webViewClientImpl);
        mainActivity.addContentView(this._webView, params);
    }

    public void loadHTMLString(final String htmlString)
    {
        Core.runOnUiThread(new Runnable() {
            public void run() {
                if(_webView == null) return;
                _webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
                _webView.invalidate();
            }
        });
    }

    public void loadUrl(final String url) {
        String finalURL = url.startsWith("file://")
                ? "https://appassets.androidplatform.net/assets/" + url.split("file://")[1]
                : url;
        Core.runOnUiThread(new Runnable() {
            public void run() {
                if(_webView == null) return;
                _webView.loadUrl(finalURL);
                _webView.invalidate();
            }
        });
    }

    private void reload(){
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_webView == null) return;
                _webView.reload();
                _webView.invalidate();
            }
        });
    }

    public void removeWebView() {
        Core.runOnUiThread(new Runnable() {
            public void run() {
                // The view is detached from the content root first, then its cache and history are
                // cleared and it is destroyed. Nulling the field makes later queued tasks that
                // check it return early.
                removeFromHierarchy();

                _webView.clearCache(true);
                _webView.clearHistory();
                _webView.destroy();
                _webView = null;
            }
        });
    }

    private boolean removeFromHierarchy()
    { Activity mainActivity = Core.getActivity();
        final ViewGroup root = mainActivity.findViewById(android.R.id.content);
        // This is an identity scan over the content root's direct children. It returns true at the
        // first match and false when the view was never attached or is already gone.
        for (int i=0; i < root.getChildCount(); i++)
        {
            if (root.getChildAt(i) == this._webView)
            {
                root.removeViewAt(i);
                return true;
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setRendererPriorityPolicy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this._webView != null) {
                // The renderer is kept at important priority, and the true flag waives that while
                // the view is not visible.
                this._webView.setRendererPriorityPolicy(android.webkit.WebView.RENDERER_PRIORITY_IMPORTANT, true);
            }
        }
    }

    private void setUseWideViewport(final boolean value){
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_webView == null) return;
                // Both flags are set together, so the page is laid out on a wide viewport and
                // zoomed out to fit.
                _webView.getSettings().setLoadWithOverviewMode(value);
                _webView.getSettings().setUseWideViewPort(value);
                _webView.invalidate();
            }
        });
    }

    private void setWebViewInitialScale(final float value) {
        Core.runOnUiThread(new Runnable() {
            public void run() {
                if(_webView == null) return;
                // The fractional part is truncated, so 150.7 becomes 150, and the value is read as
                // a percentage.
                _webView.setInitialScale((int)value);
            }
        });
    }

    private void setWebViewPosition(final PointF pos, final PointF size)
    {
        Core.runOnUiThread(new Runnable() {
            public void run() {
                if(_webView == null) return;
                // The cast relies on the parent having given the view frame-layout params when
                // init added it.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)_webView.getLayoutParams();
                layoutParams.gravity = Gravity.NO_GRAVITY;
                // With no gravity the margins are offsets from the parent's top-left. For example,
                // pos (100, 50) and size (640, 360) place a 640 by 360 view 100 right and 50 down,
                // with floats truncated.
                layoutParams.setMargins((int) pos.x, (int) pos.y, 0 , 0);
                layoutParams.width = (int) size.x;
                layoutParams.height = (int) size.y;
                _webView.setLayoutParams(layoutParams);
                // The view's own size handling is told the new width and height along with the
                // layout change.
                _webView.sizeUpdated(layoutParams.width, layoutParams.height);
                _webView.invalidate();
            }
        });
    }

    public void setScrollEnabled(final boolean enabled)
    {
        Core.runOnUiThread(new Runnable() {
            public void run() {
                if(_webView == null) return;
                _webView.setHorizontalScrollBarEnabled(enabled);
                _webView.setVerticalScrollBarEnabled(enabled);
                // Scrollbars and the view's own scroll handling are toggled together.
                _webView.setScrollEnabled(enabled);
            }
        });
    }

    private void setWebViewRtt(final boolean value) {
        Core.runOnUiThread(new Runnable() {
            public void run() {
                if(_webView == null) return;
                _webView.setRtt(value);
            }
        });
    }

    private void setWebViewWidgetSize(final PointF size) {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Let's just check this is still around.
                if(_webView == null) return;
                // The width and height are truncated to whole pixels.
                _webView.setWidgetSize((int)size.x, (int)size.y);
            }
        });
    }

    private void show() {
        Core.runOnUiThread(new Runnable() {
            public void run() {
                // Let's just check this is still around.
                if(_webView == null) return;
                _webView.show();
            }
        });
    }

    private void stopLoading()
    {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_webView == null) return;
                _webView.stopLoading();
                // After stopping, a redraw shows whatever part of the page had loaded.
                _webView.invalidate();
            }
        });
    }

    private void updateWebViewTexture() {
        Core.runOnUiThread(new Runnable() {
            public void run() {
                if(_webView == null) return;
                _webView.updateTexture();
            }
        });
    }
}
