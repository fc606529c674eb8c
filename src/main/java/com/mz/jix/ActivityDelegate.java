/*
 * Passes the main activity's lifecycle, surface, activity-result, back-press, permission and
 * intent callbacks to the native engine, each through its own native method. onResume and onPause
 * also call Core before the engine. It keeps a process-wide splash-shown flag and sets the window
 * up for display cutouts and immersive full screen. No call order is checked here: the engine gets
 * the calls in the order the activity makes them.
 */
package com.mz.jix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.util.HashMap;

/**
 * Hands the main activity's lifecycle, its surface and its intents to the engine.
 */
public class ActivityDelegate
{
	/**
	 * The extra names read by checkIntentForExtraData; a launcher sets them with `--es arguments
	 * JSON` and `--es environment JSON`.
	 */
	private static final String kExtrasArgumentsKey = "arguments", kExtrasEnvironmentKey = "environment";

	/**
	 * Static, so it outlives any one activity instance and lasts for the process; it starts false
	 * and only setSplashShown writes it.
	 */
	private static boolean _splashShown = false;

	public static boolean isSplashShown() {
		return _splashShown;
	}

	public static void setSplashShown(boolean shown) {
		_splashShown = shown;
	}

	/**
	 * Lets the window draw into the display cutout area (API 28+).
	 */
	public static void prepareCutouts(Activity activity) {
		// LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES exists only from API 28. The changed
		// attributes are written back with setAttributes so that the window applies them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams params = activity.getWindow().getAttributes();
			params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			activity.getWindow().setAttributes(params);
		}
	}

	/**
	 * Immersive full screen: the system bars are hidden and come back only for a swipe.
	 */
	@SuppressWarnings("deprecation")
	public static void hideSystemUI(View view, Window window) {
		// From API 30 the insets controller takes over from the deprecated visibility flags;
		// systemBars covers both the status bar and the navigation bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController controller = window.getInsetsController();
			controller.hide(WindowInsets.Type.systemBars());
			controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		} else {
			// The LAYOUT flags lay the content out under the bars so it does not move when they
			// appear. HIDE_NAVIGATION and FULLSCREEN hide the bars, and IMMERSIVE_STICKY lets a
			// swipe show them only for a while.
			view.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	public static void onCreate(Activity activity) {
		nativeOnCreate();
	}

	public static void appStart(Application app, HashMap<String,String> launchOptions) {
		nativeAppStart(launchOptions);
	}

	public static void onStart(Activity activity) {
		nativeOnStart();
	}

	public static void onResume(Activity activity) {
		// Core.resumed runs before the engine hears of the resume.
		Core.resumed();
		nativeOnResume();
	}

	public static void onPause(Activity activity) {
		// As in onResume, Core comes first and the engine second.
		Core.paused();
		nativeOnPause();
	}

	public static void onStop(Activity activity) {
		nativeOnStop();
	}

	public static void onRestart(Activity activity) {
		nativeOnRestart();
	}

	public static void surfaceOnCreated(Activity activity, Surface surface) {
		nativeSurfaceOnCreated(surface);
	}

	public static void surfaceOnChanged(Activity activity, Surface surface, int format, int width, int height) {
		nativeSurfaceOnChanged(surface, format, width, height);
	}

	public static void surfaceOnDestroyed(Activity activity) {
		nativeSurfaceOnDestroyed();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		nativeOnActivityResult(requestCode, resultCode, data);
	}

	public static void onBackPressed() {
		nativeOnBackPressed();
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		nativeOnRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * A new intent's `arguments` and `environment` extras, as MainActivity reads them at launch.
	 */
	public static void checkIntentForExtraData(Intent intent) {
		Bundle extras = intent.getExtras();
		// An intent with no extras at all makes no native call.
		if (extras == null) {
			return;
		}
		// Bundle.getString gives null for a missing key, so an intent that carries only one of the
		// two extras hands null for the other.
		nativeCheckIntentForExtraData(
			extras.getString(kExtrasArgumentsKey), extras.getString(kExtrasEnvironmentKey));
	}

	/**
	 * These are bound in the engine's native library; calling one before that library is loaded
	 * throws UnsatisfiedLinkError.
	 */
	private static native void nativeOnCreate();
	private static native void nativeAppStart(HashMap<String,String> launchOptions);
	private static native void nativeOnStart();
	private static native void nativeOnResume();
	private static native void nativeOnPause();
	private static native void nativeOnStop();
	private static native void nativeOnRestart();
	private static native void nativeSurfaceOnCreated(Surface surface);
	private static native void nativeSurfaceOnChanged(Surface surface, int format, int width, int height);
	private static native void nativeSurfaceOnDestroyed();
	private static native void nativeOnActivityResult(int requestCode, int resultCode, Intent data);
	private static native void nativeOnBackPressed();
	private static native void nativeOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	private static native void nativeCheckIntentForExtraData(String arguments, String environment);
}
