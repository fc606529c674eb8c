/*
 * Hosts a SurfaceView, keeps the system UI hidden, and relays Android lifecycle, input, permission
 * and surface callbacks to ActivityDelegate. onCreate starts the analytics and ad SDKs, then
 * either hands a native load failure to Core and stops, or builds the view, starts FMOD and
 * records the device size. The first surfaceChanged calls startDelegate, which gathers launch
 * options from the start intent, starts the delegate and sets the splash-shown flag. Until that
 * flag is set, start, stop, pause, resume, restart, touch and surface-destroyed events skip the
 * delegate. The start, restart, resume, pause, stop, destroy and top-resumed callbacks return
 * early when LibLoader reports the native library as not loaded.
 */
package com.mz.jix;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.CrashReporter;
import com.mz.jix.report.Device;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.util.HashMap;
import java.util.Iterator;

import org.fmod.FMOD;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements SurfaceHolder.Callback
{
	/**
	 * Landscape is the orientation treated as wrong at startup; onCreate reports it and requests
	 * user portrait when the activity is created in it.
	 */
	private static final int kOppositeOrientation=Configuration.ORIENTATION_LANDSCAPE;

	/**
	 * Keys for the launch-option map given to ActivityDelegate.appStart (launchUrl, args), for
	 * reading the start intent's extras (arguments, environment), and for the note posted when a
	 * new intent brings a deeplink.
	 */
	private static final String kLaunchOptionsURLKey="launchUrl",
	kLaunchOptionsArgsKey="args",kExtrasArgumentsKey="arguments",kExtrasEnvironmentKey="environment",kDeeplinkUpdateAvailable="DeeplinkUpdateAvailable";

	private SurfaceView _surfaceView;	
	/**
	 * Runs startDelegate's work on the looper of the thread that constructs the activity;
	 * onDestroy clears its queue and sets it to null.
	 */
	private Handler _handler=new Handler(Looper.myLooper());
	private FirebaseAnalytics _firebaseAnalytics;
	
	/**
	 * From API 30 (R) the display comes from the base context; earlier releases use the window
	 * manager's default display, whose getter is deprecated from R on.
	 */
	private Display GetDefaultDisplay()
	{
		Display display;
		
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R ) {
			display = getBaseContext().getDisplay();
		}
		else {
			WindowManager wm = getWindowManager();
			display = wm.getDefaultDisplay();
		}

		return display;
	}
	
	private void HideSystemUI() {
		ActivityDelegate.hideSystemUI(_surfaceView, getWindow());
	}

	/**
	 * getRealSize gives the full display size, including areas under system bars. It is stored in
	 * Device at create time and on every surface change after the splash is shown.
	 */
	private void UpdateDeviceDimensions()
	{
		Point outSize = new Point();
		
		Display display = GetDefaultDisplay();
		
		display.getRealSize(outSize);
		Device.setRealDeviceSize(outSize.x, outSize.y);
	}

	/**
	 * Below API 28 (P) the platform has no display cutout API, so no listener is set. From P on,
	 * each insets pass stores the current cutout in Device and returns the insets unchanged, so
	 * normal dispatch continues.
	 */
	private static void listenAndCacheCutouts(View view) {
		if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P ) {
			return;
		}
		view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Device.setDisplayCutout(insets.getDisplayCutout());
				return insets;
			}
		});
	}

	/**
	 * Returns quietly when Play services are available, or when they are missing and Core says
	 * they are not expected. Otherwise it logs the error and leaves a warning breadcrumb for later
	 * Sentry events. Only if the user can resolve the error does it show the platform's error
	 * notification; a failure while showing it goes to Sentry as a warning instead of being
	 * thrown.
	 */
	protected void checkGooglePlay() {
		int status = Core.getGooglePlayServicesAvailability();
		if ( status == ConnectionResult.SUCCESS ) {
			return;
		}
		if ( status == ConnectionResult.SERVICE_MISSING && !Core.expectsGooglePlayServices() ) {
			return;
		}

		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		String error = "Google Play services unavailable: " + googleApiAvailability.getErrorString(status);
		Core.loge(error);
    final Breadcrumb breadcrumb = new Breadcrumb(error);
		breadcrumb.setLevel(SentryLevel.WARNING);
		Sentry.addBreadcrumb(breadcrumb);
		if ( !googleApiAvailability.isUserResolvableError(status) ) {
			return;
		}
		try {
			googleApiAvailability.showErrorNotification(this, status);
		} catch ( Exception e ) {
      Core.sendToSentry("MainActivity", "checkGooglePlay: " + e, SentryLevel.WARNING);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		ActivityDelegate.onActivityResult(requestCode,resultCode,data);
	}
	
	/**
	 * Back handling goes wholly to ActivityDelegate; super is not called, so the activity does not
	 * finish here.
	 */
	@Override
	public void onBackPressed()
	{
		ActivityDelegate.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		_firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// MAX mediation is selected before initializeSdk. The completion listener is empty, so
		// nothing here waits for the ad SDK.
		AppLovinSdk.getInstance(this).setMediationProvider( AppLovinMediationProvider.MAX );

		// Fire up sdk initialization
		AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
			@Override
			public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
			}
		});
		
		Core.setActivity( this );
		Core.setDisplaySleepEnabled(false);

		Core.logr( String.format( Core.getCurrentLocale(), "lifecycle: main act: on create" ) );

		// When the native library failed to load, Core gets the failure to handle and the rest of
		// setup is skipped. Any exception from that handling is captured by Sentry, so onCreate
		// still returns normally. The later lifecycle callbacks check the same flag, so FMOD and
		// the delegate are never touched in this state.
		if (!LibLoader.loaded()) {
      try {
        Core.handleNativeLoadFailure(this, LibLoader.nativeLoadFailure().throwable);
      } catch ( Exception e ) {
        // Report to Sentry for further diagnosis
        Sentry.captureException(e);
      }
    	return;
		}

		// setupView registers this activity as the surface's callback; the first surfaceChanged
		// after that is what starts the delegate.
		setupView();
		
		FMOD.init(this);
		
		ActivityDelegate.onCreate(this);
		
		// deeplink may have come in from start intent data
		JixAdjust.initialize(Core.getApp());
		Uri deepLinkUri = getIntent().getData();
    if ( deepLinkUri != null ) {
    	JixAdjust.deeplink = deepLinkUri.toString();
    }

		int orientation = getResources().getConfiguration().orientation;
		
		// The landscape case is reported by throwing and catching an IllegalStateException, so the
		// Sentry message carries the exception text with the current and requested orientations.
		// For example, landscape (2) with an unspecified request (-1) gives "Opposite Orientation:
		// 2 (-1)". The catch then requests user portrait.
		if ( orientation == kOppositeOrientation ) {
			try {
				throw new IllegalStateException(String.format("Opposite Orientation: %d (%d)", orientation, getRequestedOrientation()));
			} catch ( Exception e ) {
        Core.sendToSentry("MainActivity", "onCreate: " + e, SentryLevel.WARNING);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
			}
		}

		UpdateDeviceDimensions();
		
		// Checked last; its outcome only logs or notifies and never stops startup.
		checkGooglePlay();
	}

	@Override
	protected void onDestroy() {
		Core.logr("lifecycle: main activity: on destroy");
		super.onDestroy();

		if (!LibLoader.loaded()) {
			return;
		}

		// Removing all callbacks and messages (the null token) drops a startDelegate runnable that
		// is still queued, so it cannot run against a destroyed activity.
		if (_handler!=null)
		{
			_handler.removeCallbacksAndMessages(null);
			_handler=null;
		}
		
		// Pairs with FMOD.init in onCreate; on a load failure both are skipped.
		FMOD.close();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// super.onNewIntent does not replace getIntent(), so startDelegate keeps reading the
		// original start intent.
		ActivityDelegate.checkIntentForExtraData( intent );
		
		// Check for deeplink data in the new intent.
    Uri deepLinkUri = intent.getData();
    if ( deepLinkUri != null ) {
			JixAdjust.deeplink = deepLinkUri.toString();
			// Unlike the start-intent path in onCreate, a new intent also posts
			// kDeeplinkUpdateAvailable, so listeners learn that JixAdjust.deeplink changed after
			// startup.
			EventManager.instance().postIxNote( kDeeplinkUpdateAvailable );
    }
	}

	@Override
	protected void onPause()
	{
		Core.logr( "lifecycle: main act on pause" );
		super.onPause();

		if (!LibLoader.loaded()) {
			return;
		}
		
		// Pairs with the markAppStart calls in onStart and onResume.
		CrashReporter.instance().markAppEnd();

		// Before the splash is shown the delegate has not been started, so the event is not
		// forwarded; startDelegate sends the delegate its own onStart and onResume when it runs.
		if (ActivityDelegate.isSplashShown()) {
			ActivityDelegate.onPause(this);
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode,permissions,grantResults );
		// Hides the system UI again before handing the permission result to the delegate.
		HideSystemUI();
		ActivityDelegate.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}

	@Override
	protected void onRestart()
	{
		Core.logr( "lifecycle: main act on restart" );
		super.onRestart();

		if (!LibLoader.loaded()) {
			return;
		}
		
		if (ActivityDelegate.isSplashShown()) {
			ActivityDelegate.onRestart(this);
		}

	}

	@Override
	protected void onResume()
	{
		Core.logr( "lifecycle: main activity on resume" );
    super.onResume();

		final boolean loaded = LibLoader.loaded();
		if ( !loaded ) {
			Core.logw( "splash: not starting main activity due to native load failure" );
			return;
		}

		CrashReporter.instance().markAppStart();

		if (ActivityDelegate.isSplashShown()) {
			ActivityDelegate.onResume(this);
		}

	}

	@Override
	protected void onStart()
	{
		Core.logr( "lifecycle: main act on start" );
		super.onStart();

		if (!LibLoader.loaded()) {
			return;
		}
		
		CrashReporter.instance().markAppStart();

		if (ActivityDelegate.isSplashShown()) {
			ActivityDelegate.onStart(this);
		}
	}

	@Override
	protected void onStop()
	{
		Core.logr( "lifecycle: main act on stop" );
		super.onStop();

		if (!LibLoader.loaded()) {
			return;
		}

		if (ActivityDelegate.isSplashShown()) {
			ActivityDelegate.onStop(this);
		}

	}

	@Override
	public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
		Core.logr("lifecycle: main activity onTopResumedActivityChanged");
		super.onTopResumedActivityChanged(isTopResumedActivity);
		
		if (!LibLoader.loaded()) {
			return;
		}

		if (isTopResumedActivity) {
			Core.logr("Gained the top resumed Activity position");
		} else {
			Core.logr("Lost the top resumed Activity position");
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are consumed (true) and dropped until the splash is shown; after that,
		// InputDispatcher's return value decides whether the event counts as handled.
		if (!ActivityDelegate.isSplashShown()) {
			return true;
		}
	
		return InputDispatcher.instance().processTouchEvent(event);
	}

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Each time the window regains focus the system UI is hidden again.
    if ( hasFocus ) {
      HideSystemUI();
    }
  }

	protected void setupView()
	{
		// The null check keeps a repeat call from inflating the layout again or adding a second
		// surface callback and layout listener. prepareCutouts runs before setContentView inflates
		// the layout.
		if (_surfaceView==null)
		{
			ActivityDelegate.prepareCutouts(this);
			setContentView(R.layout.splashdialog);

			_surfaceView = findViewById(R.id.surface);
			listenAndCacheCutouts(_surfaceView);

			SurfaceHolder holder = _surfaceView.getHolder();
			holder.addCallback(this);
			ViewTreeObserver observer = _surfaceView.getViewTreeObserver();
			// Each global layout pass hides the system UI again, so it stays hidden after size or
			// inset changes.
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout()
				{
					HideSystemUI();
				}
			});
			HideSystemUI();		
		}
	}

	/**
	 * Posted to the handler rather than run inline, so the delegate starts after the current
	 * surfaceChanged callback returns. The runnable calls appStart, onStart, onResume and
	 * surfaceOnChanged in that order and sets the splash-shown flag last. That flag is what
	 * switches surfaceChanged to forwarding plain resizes and turns on lifecycle forwarding.
	 */
	protected void startDelegate( final Surface surface, final int format,final int width,final int height )
	{
		final MainActivity activity = this;

		_handler.post( new Runnable() {

			@Override
			public void run()
			{
				// Collect launch options from the start intent and forward them to the delegate
				// before the first startup.
        HashMap<String, String> launchOptions = new HashMap<>();
				Intent intent = activity.getIntent();

        Uri deepLinkUri = intent.getData();
        if ( deepLinkUri != null ) {
          String launchUrl = deepLinkUri.toString();
          Core.logr( "onStart: Got launch url: " + launchUrl );
					launchOptions.put(kLaunchOptionsURLKey, launchUrl);
        }
				else {
          Core.logr( "onStart: Unable to get intent data to get launchUrl" );
        }

				// Fetch Arguments and Environment off of the extras

				Bundle extras = activity.getIntent().getExtras();
				// When extras exist but hold no arguments string, "[]" is passed as args. With no
				// extras at all, the args key is absent and no environment variables are
				// processed.
				if ( extras != null ) {
					String arguments = extras.getString(kExtrasArgumentsKey, "[]");
					Core.logr(String.format("Activity received command line arguments: %s", arguments));
					launchOptions.put(kLaunchOptionsArgsKey, arguments);

          (new EnvironmentVariableProcessor()).processEnvironmentVariables(extras);
				}

				// Device's surface size is set before appStart, so the delegate starts with the
				// new width and height already recorded.
				Device.setSurfaceSize(width,height);
				ActivityDelegate.appStart(Core.getApp(), launchOptions);
				ActivityDelegate.onStart(activity);
				ActivityDelegate.onResume(activity);

				ActivityDelegate.surfaceOnChanged(activity, surface, format, width, height);

				ActivityDelegate.setSplashShown(true);

			}
		});
				
	}
	
	/**
	 * Reads the surface from the view's holder rather than from the holder argument. After the
	 * splash is shown, each change is forwarded and the real display size refreshed, for example
	 * after a rotation; before that, the change starts the delegate with this size.
	 */
	@Override
	public void surfaceChanged( SurfaceHolder holder, final int format, final int width, final int height)
	{
		Core.logr("lifecycle: surfaceChanged");
		SurfaceHolder h = _surfaceView.getHolder();

		final Surface surface = h.getSurface();

		if (ActivityDelegate.isSplashShown()) {
			ActivityDelegate.surfaceOnChanged(this, surface, format, width, height);
			UpdateDeviceDimensions();
		}
		else {
			startDelegate( surface, format, width, height);
		}
	}

	/**
	 * Forwarded whatever the splash flag, unlike surfaceChanged and surfaceDestroyed. Since the
	 * platform reports creation before any change, the delegate sees surfaceOnCreated before
	 * startDelegate's first surfaceOnChanged.
	 */
	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
		Core.logr("lifecycle: surfaceCreated");
		SurfaceHolder h = _surfaceView.getHolder();

		Surface surface = h.getSurface();

		ActivityDelegate.surfaceOnCreated(this, surface);
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		Core.logr("lifecycle: surfaceDestroyed");
		// A surface torn down before the delegate started is not reported to it.
		if (ActivityDelegate.isSplashShown()) {
			ActivityDelegate.surfaceOnDestroyed(this);
		}
	}

	/**
	 * Copies the environment extra, a JSON object of name-to-value pairs, into the process
	 * environment with Os.setenv. A malformed object logs an error and sets nothing; a failing
	 * entry logs an error and the loop moves on to the next key. For example, {"A":"1"} sets A to
	 * 1 unless A already exists.
	 */
	public class EnvironmentVariableProcessor {
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		private void processEnvironmentVariables(Bundle extras) {
      // Import environment variables passed as a JSON object in the extras; those the process
      // already has are kept.
      String variablesAsJsonString = extras.getString(kExtrasEnvironmentKey, "{}");
      Core.logr(String.format("Activity received environment variables: %s", variablesAsJsonString));
      try {
        JSONObject varsJsonObject = new JSONObject(variablesAsJsonString);
        Iterator<String> keys = varsJsonObject.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          try {
            Os.setenv(key, varsJsonObject.getString(key), false);
          } catch (ClassCastException e) {
            Core.loge(String.format("Failed casting environment variable to string: '%s'", e.getMessage()));
          } catch (ErrnoException e) {
            Core.loge(String.format("Failed to set environment variable '%s': %s", key, e.getMessage()));
          }
        }
      } catch (JSONException e) {
        Core.loge(String.format("Failed to decode environment variables: %s", e.getMessage()));
      }
    }
  }

}
