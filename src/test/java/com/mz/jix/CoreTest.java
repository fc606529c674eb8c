/*
 * Robolectric tests of the Core helpers and of the receivers and callbacks the app registers. They
 * cover app facts, number formatting, map-to-Bundle conversion, connectivity and locale notes,
 * screen-on and thermal state, native threads, activity and permission results, the licenses
 * screen and Sentry reports. Most tests launch MainActivity and then compare the EngineLog lines
 * with the native calls they expect. The static splash flag is reset before each test.
 */
package com.mz.jix;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.mz.jix.launcher.AppTestRunner;
import com.mz.jix.launcher.Start;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class CoreTest
{
	@Before
	public void splashNotShown() {
		ActivityDelegate.setSplashShown(false);
	}

	/**
	 * Builds capabilities holding exactly the given transport types, for the network callback or
	 * for Core.getConnectionType.
	 */
	private static NetworkCapabilities transports(int... types) {
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		for (int type : types) {
			shadowOf(capabilities).addTransportType(type);
		}
		return capabilities;
	}

	@Test
	public void deviceAndAppFacts() {
		Start.launch(Start.launchIntent());
		assertEquals(Arrays.asList("badinstall_android.html"), Arrays.asList(Core.assetList("")));
		// An unknown resource name gives null instead of throwing.
		assertEquals(Arrays.asList("9.1.3.96", 16579L, "com.mobilewaronline.wwr", "Open source licenses", null),
			Arrays.asList(Core.appVersion(), Core.appVersionCode(), Core.appPackageName(),
				Core.appResString("custom_license_title"), Core.appResString("missing")));
		// With a German locale the group separator is a dot and the decimal separator a comma, so
		// 1234.5 becomes 1.234,5.
		Core.setNumberFormatterLocale("de-DE");
		assertEquals("1.234,5", Core.localizeNumber(1234.5));
		assertEquals("android.resource://com.mobilewaronline.wwr/" + R.raw.events_push,
			String.valueOf(Core.getSoundUri("events_push.aac")));
		Map<String, Object> map = new HashMap<>();
		map.put("s", "x");
		map.put("d", 1.5);
		map.put("i", 2);
		map.put("f", 2.5f);
		map.put("l", 3L);
		map.put("n", null);
		Bundle bundle = Core.mapToBundle(map);
		// The null value and the long 3L are both left out, so only the string, double, int and
		// float keys reach the Bundle.
		assertEquals(new TreeSet<>(Arrays.asList("d", "f", "i", "s")), new TreeSet<>(bundle.keySet()));
		assertEquals(Arrays.asList("x", 1.5, 2, 2.5f), Arrays.asList(
			bundle.getString("s"), bundle.getDouble("d"), bundle.getInt("i"), bundle.getFloat("f")));
		ShadowBuild.setSupportedAbis(new String[] { "arm64-v8a", "armeabi-v7a" });
		// The first ABI in the supported list is the one reported.
		assertEquals("arm64-v8a", Core.getCpuAbi());
		assertEquals("", Core.getLastApplicationExitInfo());
	}

	@Test
	public void connectivityTypeAndReceiversReachTheEngine() {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		Network network = manager.getActiveNetwork();
		// The callback the app registered at startup; the test calls it directly after changing
		// the shadow's capabilities.
		ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
		EngineLog engine = new EngineLog();

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		// The broadcast is queued on the main looper, and idling the looper is what delivers the
		// locale note.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(manager).setNetworkCapabilities(network, transports(NetworkCapabilities.TRANSPORT_CELLULAR));
		callback.onAvailable(network);
		// Cellular and Wi-Fi together report wifi, so Wi-Fi wins over cellular.
		shadowOf(manager).setNetworkCapabilities(network,
			transports(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI));
		callback.onAvailable(network);
		// Ethernet maps to no named type and reports unknown.
		shadowOf(manager).setNetworkCapabilities(network, transports(NetworkCapabilities.TRANSPORT_ETHERNET));
		callback.onAvailable(network);
		shadowOf(manager).setDefaultNetworkActive(false);  // calls onLost

		assertEquals(Arrays.asList(
			"EventManager.nativePostIxNote(LocaleChangedNote, null)",
			"EventManager.nativePostIxNote(ConnectivityChangedNote, {type=mobile})",
			"EventManager.nativePostIxNote(ConnectivityChangedNote, {type=wifi})",
			"EventManager.nativePostIxNote(ConnectivityChangedNote, {type=unknown})",
			"EventManager.nativePostIxNote(ConnectivityChangedNote, {type=unreachable})"),
			engine.lines());
		// Core.getConnectionType counts LOWPAN as Wi-Fi.
		assertEquals(ConnectionType.kWiFi, Core.getConnectionType(transports(NetworkCapabilities.TRANSPORT_LOWPAN)));
	}

	@Test
	public void displaySleepAndThermalStatus() {
		Activity activity = Start.launch(Start.launchIntent()).get();
		// Display sleep starts off; turning it on clears FLAG_KEEP_SCREEN_ON from the window.
		assertFalse(Core.isDisplaySleepEnabled());
		Core.setDisplaySleepEnabled(true);
		assertTrue(Core.isDisplaySleepEnabled());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Core.setDisplaySleepEnabled(false);
		assertFalse(Core.isDisplaySleepEnabled());

		PowerManager power = activity.getSystemService(PowerManager.class);
		EngineLog engine = new EngineLog();
		// Only the change seen while registered reaches the engine, as status 3 (SEVERE); the
		// LIGHT change after unregistering is not passed on.
		Core.platformThermalEventReg(true);
		shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
		shadowOf(Looper.getMainLooper()).idle();
		Core.platformThermalEventReg(false);
		shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Core.nativeFireThermalEventCallbacks(3)"), engine.lines());
	}

	@Test
	public void nativeThreadRunsTheProcedureThenTerminatesAndRefusesANullHandle() throws Exception {
		EngineLog engine = new EngineLog();
		// Both numbers are handed to nativeThreadProc and then to nativeThreadTerminate; join
		// makes sure both calls ran before the log is read.
		NativeThread thread = new NativeThread("engine", 11, 22);
		thread.start();
		thread.join();
		assertEquals(Arrays.asList(
			"NativeThread.nativeThreadProc(11, 22)",
			"NativeThread.nativeThreadTerminate(11, 22)"), engine.lines());
		try {
			// The constructor refuses a first handle of 0 with InvalidParameterException.
			new NativeThread("engine", 0, 22);
			fail();
		} catch (InvalidParameterException expected) {
		}
	}

	@Test
	public void activityAndPermissionResultsReachTheEngine() {
		MainActivity activity = Start.launch(Start.launchIntent()).get();
		Intent request = new Intent("pick");
		activity.startActivityForResult(request, 7);
		EngineLog engine = new EngineLog();
		// RESULT_OK arrives as -1 together with request code 7; the permission result keeps its
		// arrays.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		activity.onRequestPermissionsResult(3, new String[] { "android.permission.CAMERA" }, new int[] { 0 });
		assertEquals(Arrays.asList(
			"ActivityDelegate.nativeOnActivityResult(7, -1, null)",
			"ActivityDelegate.nativeOnRequestPermissionsResult(3, [android.permission.CAMERA], [0])"),
			engine.lines());
	}

	@Test
	public void openSourceLicensesScreenGetsTheCustomTitle() {
		MainActivity activity = Start.launch(Start.launchIntent()).get();
		Core.displayOpenSourceLicenses();
		// Core starts the licenses activity itself and takes the title extra from the
		// custom_license_title string.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(OssLicensesMenuActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Open source licenses", started.getStringExtra("title"));
	}

	@Test
	public void sentryStartedByTheAppGetsTheReportWithTheStartWarningAndTheCrashData() {
		Start.launch(Start.launchIntent());  // checkGooglePlay warns: Robolectric has no Play Store
		List<SentryEvent> captured = new ArrayList<>();
		// Sentry as the app started it, from the manifest: its own hook sees each event before sending.
		Sentry.getCurrentScopes().getOptions().setBeforeSend((event, hint) -> {
			captured.add(event);
			// Returning null drops the event, so nothing is sent, but the test still sees it.
			return null;
		});
		// A 4-byte array for a 2x2 texture makes the copy fail; the report sent next must carry
		// that IndexOutOfBoundsException in its PlatformText extra.
		assertFalse(PlatformText.copyTextureToStream(new byte[4], 2, 2, new ByteArrayOutputStream()));
		Core.sendToSentry("Core", "getSoundUri: boom", SentryLevel.WARNING);

		assertEquals(1, captured.size());
		SentryEvent event = captured.get(0);
		assertEquals(Arrays.asList("getSoundUri: boom", SentryLevel.WARNING, "Core"),
			Arrays.asList(event.getMessage().getMessage(), event.getLevel(), event.getLogger()));
		assertTrue(String.valueOf(event.getExtra("PlatformText")).contains("IndexOutOfBoundsException"));
		List<String> breadcrumbs = new ArrayList<>();
		event.getBreadcrumbs().forEach(breadcrumb -> breadcrumbs.add(breadcrumb.getMessage()));
		// The Google Play warning logged at launch comes along as a breadcrumb; the list is the
		// assertion message, so a failure shows what was recorded.
		assertTrue(breadcrumbs.toString(), breadcrumbs.contains("Google Play services unavailable: SERVICE_INVALID"));
	}
}
