/*
 * Tests WebViewController as the engine drives it: creating one adds a WebView to the activity's
 * content, and the tests check URL loading, the asset server, messages to the engine, visibility,
 * placement, scrolling, version reporting, removal and texture updates. Engine calls to private
 * methods go through engineCalls(), which invokes them reflectively and then runs the main looper
 * so the UI work they post is done before the checks. Messages to the engine are read from an
 * EngineLog as lines naming the native call and its arguments. The web view client and JavaScript
 * interface come from Robolectric's shadow of the WebView.
 */
package com.mz.jix.web;

import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.FrameLayout;

import com.mz.jix.ActivityDelegate;
import com.mz.jix.EngineLog;
import com.mz.jix.MainActivity;
import com.mz.jix.launcher.AppTestRunner;
import com.mz.jix.launcher.Start;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class WebViewControllerTest
{
	private MainActivity _activity;
	private WebViewController _controller;
	private WebView _webView;

	/**
	 * The controller's work is posted to the UI thread, so the looper must run before the WebView
	 * exists; it is then the last child of the content view.
	 */
	@Before
	public void engineCreatesAWebView() {
		// The flag is static and outlives the activity of an earlier test.
		ActivityDelegate.setSplashShown(false);
		_activity = Start.launch(Start.launchIntent()).get();
		// 7 is the id that the dispatch URL notes carry back to the engine as id=7.
		_controller = new WebViewController(new WebView.Settings(), 7);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = _activity.findViewById(android.R.id.content);
		_webView = (WebView) content.getChildAt(content.getChildCount() - 1);
	}

	/** Calls a method of the controller as the engine does, then lets the UI thread run. */
	private void engineCalls(String name, Object... args) throws Exception {
		for (Method method : WebViewController.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				method.invoke(_controller, args);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A main-frame GET with no headers, enough for the client's URL handling.
	 */
	private static WebResourceRequest request(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	@Test
	public void webViewStandsInTheContentAndFileUrlsAreServedFromTheAssets() throws Exception {
		_controller.loadUrl("file://index.html");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(_webView).getLastLoadedUrl());

		// The client answers requests to the asset host with the file from the app's assets,
		// compared byte for byte with the source tree.
		InputStream page = shadowOf(_webView).getWebViewClient().shouldInterceptRequest(_webView,
			request("https://appassets.androidplatform.net/assets/badinstall_android.html")).getData();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = page.read(); b != -1; b = page.read()) {
			bytes.write(b);
		}
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/badinstall_android.html")), bytes.toByteArray());
	}

	@Test
	public void pageDispatchUrlAndMzNavigationReachTheEngine() {
		EngineLog engine = new EngineLog();

		((WebViewLuaHandler) shadowOf(_webView).getJavascriptInterface("WebViewLuaInterface")).dispatchURL("a=1");
		assertTrue(shadowOf(_webView).getWebViewClient().shouldOverrideUrlLoading(_webView, request("mz://shop?item=3")));
		assertFalse(shadowOf(_webView).getWebViewClient().shouldOverrideUrlLoading(_webView, request("https://example.com/")));

		assertEquals(Arrays.asList(
			"EventManager.nativePostIxNote(webviewcontroller.dispatchurl, {id=7, url=mz://fake_url.com?a=1})",
			"EventManager.nativePostIxNote(webviewcontroller.dispatchurl, {id=7, url=mz://shop?item=3})"),
			engine.lines());
	}

	@Test
	public void engineShowsHidesPlacesVersionsAndRemovesTheWebView() throws Exception {
		engineCalls("hide");
		assertEquals(View.INVISIBLE, _webView.getVisibility());
		engineCalls("show");
		assertEquals(View.VISIBLE, _webView.getVisibility());

		// The position becomes the left and top margins and the size the layout width and height.
		engineCalls("setWebViewPosition", new PointF(10, 20), new PointF(100, 50));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _webView.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 100, 50), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));

		engineCalls("setScrollEnabled", false);
		assertFalse(_webView.isHorizontalScrollBarEnabled() || _webView.isVerticalScrollBarEnabled());

		EngineLog engine = new EngineLog();
		// The reported version is the WebView's user agent string.
		engineCalls("asyncGetWebViewVersionInfo");
		assertEquals("EventManager.nativePostIxNote(webviewcontroller.getversioninfo, {webviewVersion="
			+ _webView.getSettings().getUserAgentString() + "})", engine.lines().get(0));

		// After removal the WebView has left its parent and a version request posts nothing.
		_controller.removeWebView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, _webView.getParent());
		engine = new EngineLog();
		engineCalls("asyncGetWebViewVersionInfo");
		assertEquals(new ArrayList<String>(), engine.lines());
	}

	@Test
	public void updateTextureHandsWidgetSizePixelsToTheEngineOnlyWhileRttIsOn() throws Exception {
		// The view is 8 by 6 but the widget size of 4 by 3 sets how many pixels are sent.
		engineCalls("setWebViewPosition", new PointF(0, 0), new PointF(8, 6));
		engineCalls("setWebViewWidgetSize", new PointF(4, 3));
		EngineLog engine = new EngineLog();

		engineCalls("updateWebViewTexture");
		// With RTT off, updating the texture sends nothing.
		assertEquals(new ArrayList<String>(), engine.lines());

		engineCalls("setWebViewRtt", true);
		engineCalls("updateWebViewTexture");
		List<String> lines = engine.lines();
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("WebView.nativeUpdateTexture([") && lines.get(0).endsWith("], 4, 3)"));
		// 12 pixel values split by their 11 commas plus those before 4 and 3 give 4 * 3 + 2 = 14
		// pieces.
		assertEquals(4 * 3 + 2, lines.get(0).split(",").length);
	}
}
