/*
 * Robolectric tests of app startup and lifecycle wiring. Each test launches MainActivity through
 * the launcher helpers and uses EngineLog to see which native calls the engine received and in
 * what order. A static splash flag decides whether most lifecycle calls are forwarded, so it is
 * reset before each test and set by hand where forwarding is needed. The tests also cover a failed
 * native library load, a deep link reaching an activity that is already running, and observer
 * dispatch by event name.
 */
package com.mz.jix;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.mz.jix.launcher.AppTestRunner;
import com.mz.jix.launcher.Start;
import com.mz.jix.libload.LibLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class AppShellTest
{
	@Before
	public void splashNotShown() {
		// The flag is static and outlives the activity of an earlier test.
		ActivityDelegate.setSplashShown(false);
	}

	@Test
	public void appStartsFromManifestAndEngineGetsCreateSurfaceAndAppStart() {
		// Reads from the start of the run, because the application was created before this test
		// could make its own log; only the last JixApplication line is checked.
		List<String> app = new ArrayList<>();
		for (String line : EngineLog.all()) {
			if (line.startsWith("JixApplication.")) {
				app.add(line);
			}
		}
		assertEquals("JixApplication.nativeOnCreate()", app.get(app.size() - 1));
		assertTrue(RuntimeEnvironment.getApplication() instanceof JixApplication);

		// Made before the launch, so only the calls the launch causes are counted.
		EngineLog engine = new EngineLog();
		Start.launch(Start.launchIntent("mz://open?page=shop",
			"--es", "arguments", "[\"-debug\"]", "--es", "environment", "{\"LEVEL\":\"2\"}"));

		// The expected order is create, surface created, app start with the launch URL and the
		// arguments extra, start, resume, and the surface change last; the environment extra does
		// not appear in nativeAppStart's data.
		assertEquals(Arrays.asList(
			"ActivityDelegate.nativeOnCreate()",
			"ActivityDelegate.nativeSurfaceOnCreated(null)",
			"ActivityDelegate.nativeAppStart({args=[\"-debug\"], launchUrl=mz://open?page=shop})",
			"ActivityDelegate.nativeOnStart()",
			"ActivityDelegate.nativeOnResume()",
			"ActivityDelegate.nativeSurfaceOnChanged(null, 1, 320, 470)"),
			engine.lines("ActivityDelegate."));
		assertTrue(ActivityDelegate.isSplashShown());
		assertTrue(Core.isVisible());
	}

	@Test
	public void nativeLoadFailureShowsTheBadInstallPage() {
		// Runs the loader before any activity exists, with a library list that this test expects
		// to fail.
		LibLoader.load(RuntimeEnvironment.getApplication(), new String[] { "fmod", "ix.ixengine.missing" });
		EngineLog engine = new EngineLog();

		MainActivity activity = Start.launch(Start.launchIntent()).get();

		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof com.mz.jix.web.WebView);
		assertEquals("file:///android_asset/badinstall_android.html",
			shadowOf((android.webkit.WebView) content).getLastLoadedUrl());
		// Once the native load has failed, the engine gets no call at all and the splash is never
		// marked shown.
		assertEquals(new ArrayList<String>(), engine.lines());
		assertFalse(ActivityDelegate.isSplashShown());
	}

	@Test
	public void lifecycleReachesTheEngineOnlyOnceTheSplashIsShown() {
		JixApplication app = (JixApplication) RuntimeEnvironment.getApplication();
		EngineLog engine = new EngineLog();
		ActivityController<MainActivity> controller =
			Robolectric.buildActivity(MainActivity.class, Start.launchIntent()).setup();
		// A full pause, stop, restart and resume cycle plus two memory warnings, all while the
		// splash flag is off.
		controller.pause().stop().restart().resume();
		app.onLowMemory();
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		// Only nativeOnCreate gets through; lifecycle and memory callbacks are held back until the
		// splash is shown.
		assertEquals(Arrays.asList("ActivityDelegate.nativeOnCreate()"), engine.lines("ActivityDelegate."));
		assertEquals(new ArrayList<String>(), engine.lines("JixApplication."));

		// The same calls are repeated with the flag on; now each one reaches the engine, and so
		// does the back press.
		ActivityDelegate.setSplashShown(true);
		engine = new EngineLog();
		controller.pause().stop().restart().resume();
		app.onLowMemory();
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		controller.get().onBackPressed();
		assertEquals(Arrays.asList(
			"ActivityDelegate.nativeOnPause()",
			"ActivityDelegate.nativeOnStop()",
			"ActivityDelegate.nativeOnRestart()",
			"ActivityDelegate.nativeOnStart()",
			"ActivityDelegate.nativeOnResume()",
			"ActivityDelegate.nativeOnBackPressed()"),
			engine.lines("ActivityDelegate."));
		// The trim level constant, 10, is forwarded unchanged.
		assertEquals(Arrays.asList(
			"JixApplication.nativeOnLowMemory()",
			"JixApplication.nativeOnTrimMemory(10)"),
			engine.lines("JixApplication."));
	}

	@Test
	public void newDeepLinkPostsDeeplinkUpdateAvailableAndHandsTheExtrasOn() {
		ActivityController<MainActivity> controller = Start.launch(Start.launchIntent());
		EngineLog engine = new EngineLog();

		// As Android delivers a link from a browser, a notification or Adjust: resolved through the manifest.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mz://gift?id=7"))
			.addCategory(Intent.CATEGORY_BROWSABLE).putExtra("arguments", "[\"-b\"]");
		// Resolving through the package manager shows that the manifest's intent filter matches
		// the link, instead of the test naming MainActivity directly.
		ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager()
			.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);
		// Delivered to the running activity as a new intent, not as a fresh launch.
		controller.newIntent(link.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name));

		// The arguments extra goes to nativeCheckIntentForExtraData, and the engine is only told
		// that a deep link is available; the link itself is kept in JixAdjust.deeplink.
		assertEquals(Arrays.asList(
			"ActivityDelegate.nativeCheckIntentForExtraData([\"-b\"], null)",
			"EventManager.nativePostIxNote(DeeplinkUpdateAvailable, null)"),
			engine.lines());
		assertEquals("mz://gift?id=7", JixAdjust.deeplink);
	}

	@Test
	public void engineEventReachesTheObserversOfItsNameOnly() {
		final List<String> received = new ArrayList<>();
		EventManager.instance().registerObserver("Fired", new EventObserver() {
			@Override
			public void onIxEvent(String event, Object data) {
				received.add("first " + event + " " + data);
			}
		});
		EventManager.instance().registerObserver("Fired", new EventObserver() {
			@Override
			public void onIxEvent(String event, Object data) {
				received.add("second " + event + " " + data);
			}
		});
		EventManager.instance().registerObserver("Other", new EventObserver() {
			@Override
			public void onIxEvent(String event, Object data) {
				received.add("other " + event + " " + data);
			}
		});

		// Observers registered for Fired are called in registration order with the data; the Other
		// observer gets nothing.
		EventManager.fireIxEvent("Fired", 42);

		assertEquals(Arrays.asList("first Fired 42", "second Fired 42"), received);
	}
}
