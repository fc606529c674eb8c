/*
 * Checks what JixAdjust hands the Adjust SDK. Before each test a dynamic proxy becomes the SDK's
 * activity handler: it keeps the config passed to init, formats each tracked event and records
 * every method call with its arguments, and then the activity is launched. Tests read these lists,
 * or read EngineLog for the notes that the SDK callbacks post. After each test the SDK is torn
 * down and its real handler is restored.
 */
package com.mz.jix;

import android.Manifest;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.mz.jix.launcher.AppTestRunner;
import com.mz.jix.launcher.Start;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's own test hook (AdjustFactory.setActivityHandler) takes the place of its activity
 * handler, so what JixAdjust hands the SDK is seen without a network.
 */
@RunWith(AppTestRunner.class)
public class JixAdjustTest
{
	/**
	 * Every handler method called, with its arguments, in call order.
	 */
	private final List<String> _calls = new ArrayList<>();
	private final List<String> _events = new ArrayList<>();
	private AdjustConfig _config;
	private ActivityController<MainActivity> _controller;

	@Before
	public void launchWithARecordingHandler() {
		ActivityDelegate.setSplashShown(false);
		// A device grants INTERNET at install; without it the SDK refuses the config.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// Clears SDK state left over from an earlier test before the recording handler goes in.
		Adjust.getDefaultInstance().teardown();
		AdjustFactory.setActivityHandler((IActivityHandler) Proxy.newProxyInstance(
			IActivityHandler.class.getClassLoader(), new Class<?>[] { IActivityHandler.class }, (proxy, m, args) -> {
				if (m.getName().equals("init")) {
					_config = (AdjustConfig) args[0];
				} else if (m.getName().equals("trackEvent")) {
					AdjustEvent e = (AdjustEvent) args[0];
					_events.add(e.eventToken + " " + e.revenue + " " + e.currency + " " + e.orderId + " "
						+ e.callbackId + " " + e.callbackParameters + " " + e.partnerParameters);
				}
				_calls.add(m.getName() + (args == null ? "" : Arrays.toString(args)));
				// Boolean methods answer false and all others null, so the SDK never unboxes a
				// null.
				return m.getReturnType() == boolean.class ? (Object) false : null;
			}));
		_controller = Start.launch(Start.launchIntent());
	}

	@After
	public void realHandler() {
		Adjust.getDefaultInstance().teardown();
		AdjustFactory.setActivityHandler(null);
	}

	@Test
	public void initializeAtAppStartConfiguresTheSdkAndForwardsPauseAndResume() {
		assertEquals(_controller.get().getString(R.string.adjust_app_token), JixAdjust.getAppToken());
		// Configured for production with delayStart 10.0.
		assertEquals(Arrays.asList(JixAdjust.getAppToken(), "production", 10.0),
			Arrays.asList(_config.appToken, _config.environment, _config.delayStart));
		assertTrue(_calls.contains("onResume"));
		_calls.clear();
		_controller.pause();
		assertEquals(Arrays.asList("onPause"), _calls);
		// With no attribution received from the SDK, getAttribution gives an empty string.
		assertEquals("", JixAdjust.getAttribution());
	}

	@Test
	public void trackEventNeedsATokenAndRevenueWithCurrency() {
		// Missing tokens and non-JSON text are dropped; revenue and currency are set only when
		// both are present, so a1 and b2 are tracked without revenue.
		JixAdjust.trackEvent("{\"revenue\":1.5,\"currency\":\"EUR\"}");
		JixAdjust.trackEvent("not json");
		JixAdjust.trackEvent("{\"eventToken\":\"a1\",\"revenue\":1.5}");
		JixAdjust.trackEvent("{\"eventToken\":\"b2\",\"currency\":\"EUR\"}");
		// transactionId is passed on as the SDK's orderId.
		JixAdjust.trackEvent("{\"eventToken\":\"c3\",\"revenue\":2.5,\"currency\":\"EUR\",\"transactionId\":\"t9\","
			+ "\"callbackId\":\"cb\",\"callbackParameters\":{\"k\":\"v\"},\"partnerParameters\":{\"p\":\"q\"}}");

		assertEquals(Arrays.asList(
			"a1 null null null null null null",
			"b2 null null null null null null",
			"c3 2.5 EUR t9 cb {k=v} {p=q}"), _events);
	}

	@Test
	public void startAddsSessionParametersAndAlwaysSendsTheFirstPackages() {
		_calls.clear();
		JixAdjust.start("{\"level\":\"3\"}");
		// Session parameters come from the JSON object; text that does not parse adds none, but
		// sendFirstPackages is still called.
		JixAdjust.start("broken");
		assertEquals(Arrays.asList("addSessionCallbackParameter[level, 3]", "sendFirstPackages", "sendFirstPackages"),
			_calls);
	}

	@Test
	public void sdkCallbacksReachTheEngineAsNotes() throws Exception {
		AdjustAttribution attribution = new AdjustAttribution();
		attribution.trackerToken = "tt";
		attribution.costAmount = 0.5;
		AdjustEventFailure failure = new AdjustEventFailure();
		failure.eventToken = "e1";
		failure.willRetry = true;
		failure.jsonResponse = new JSONObject("{\"error\":\"x\"}");
		EngineLog engine = new EngineLog();

		// The listeners that JixAdjust registered on the config are called directly.
		_config.onAttributionChangedListener.onAttributionChanged(attribution);
		_config.onEventTrackingFailedListener.onFinishedEventTrackingFailed(failure);

		List<String> notes = engine.lines();
		assertEquals(2, notes.size());
		// Attribution goes out as a JSON string holding only the fields that were set, each value
		// as text, so costAmount 0.5 becomes "0.5".
		assertEquals("EventManager.nativePostIxNote(AdjustAttributionDataAvailable, "
			+ "{attributionData={\"trackerToken\":\"tt\",\"costAmount\":\"0.5\"}})", notes.get(0));
		// Each failure field is checked on its own, so the order of fields in the note does not
		// matter.
		assertTrue(notes.get(1), notes.get(1).startsWith("EventManager.nativePostIxNote(AdjustEventTrackingFailed, {"));
		for (String field : new String[] { "eventToken=e1", "willRetry=true", "jsonResponse={\"error\":\"x\"}" }) {
			assertTrue(notes.get(1), notes.get(1).contains(field));
		}
	}
}
