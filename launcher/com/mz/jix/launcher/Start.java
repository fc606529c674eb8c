package com.mz.jix.launcher;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mz.jix.Core;
import com.mz.jix.MainActivity;
import com.mz.jix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here, the way Android does: JixApplication from the
 * manifest, then MainActivity from a launcher intent, then the surface; then pauses, stops and
 * destroys it. Arguments, as `am start` takes them: [URL] [--es arguments JSON] [--es environment JSON].
 * With --report, once the app has started, it plays the engine's test of error reporting
 * (Core.forceUIThreadJavaReporter), which Sentry sends to the DSN in the manifest.
 * What the engine stand-in receives goes to stderr.
 */
public class Start
{
	private static final String kArgsProperty = "jix.start.args", kReportProperty = "jix.start.report";

	public static void main(String[] args) {
		List<String> rest = new ArrayList<>(Arrays.asList(args));
		System.setProperty(kReportProperty, String.valueOf(rest.remove("--report")));
		System.setProperty(kArgsProperty, String.join("\n", rest));
		Result result = JUnitCore.runClasses(App.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * The launcher intent that `am start` would send for these arguments.
	 */
	public static Intent launchIntent(String... args) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--es")) {
				intent.putExtra(args[i + 1], args[i + 2]);
				i += 2;
			} else if (!args[i].isEmpty()) {
				intent.setData(Uri.parse(args[i]));
			}
		}
		return intent;
	}

	/**
	 * Creates, starts and resumes MainActivity, then plays the system's part for its surface:
	 * created, then changed to the window's size.
	 */
	public static ActivityController<MainActivity> launch(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		SurfaceView surfaceView = controller.get().findViewById(R.id.surface);
		if (surfaceView != null) {
			SurfaceHolder holder = surfaceView.getHolder();
			for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surfaceView.getWidth(), surfaceView.getHeight());
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@RunWith(AppTestRunner.class)
	public static class App
	{
		@Test
		public void run() {
			ShadowLog.stream = System.out;
			String args = System.getProperty(kArgsProperty, "");
			ActivityController<MainActivity> controller = launch(launchIntent(args.isEmpty() ? new String[0] : args.split("\n")));
			if (Boolean.getBoolean(kReportProperty)) {
				Core.forceUIThreadJavaReporter();
			}
			SurfaceView surfaceView = controller.get().findViewById(R.id.surface);
			if (surfaceView != null) {
				for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
					callback.surfaceDestroyed(surfaceView.getHolder());
				}
			}
			controller.pause().stop().destroy();
		}
	}
}
