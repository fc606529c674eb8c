/*
 * Application subclass that starts the native engine and routes process-level events to it.
 * onCreate stores the singleton, logs build identifiers from string resources, sets up push
 * channels and the advertising-id fetch, and checks the manifest for fine-location permission. It
 * then loads the native libraries; native create and the locale and connectivity listeners are set
 * up only when that load succeeds. Memory warnings reach native code only once ActivityDelegate
 * reports the splash as shown, and onTerminate undoes the registrations. setActivity stores the
 * current activity, which getActivity returns to main-thread callers.
 */
package com.mz.jix;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.annotation.MainThread;
import androidx.fragment.app.FragmentActivity;

import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.Device;

public class JixApplication extends Application
{
	static final  String kOpenUrlNote          = "OpenUrlNote";

	static final  String kRegisterPush         = "RegisterPush";
	static final  String kUnregisterPush       = "UnregisterPush";

	private static final String TAG = "[jix]";

	/**
	 * Set in onCreate when the manifest requests ACCESS_FINE_LOCATION; it stays false if the
	 * permission is absent or the package lookup fails.
	 */
	private static boolean _gpsAccuracyDesired = false;
	private static LocaleChangedReceiver _localeChangedReceiver = new LocaleChangedReceiver();

	/**
	 * onCreate sets at most one of these two, chosen by API level, and only after a successful
	 * native load.
	 */
	private static ConnectivityCallback _connectivityCallback = null;	//api 26+
	private static ConnectivityReceiver _connectivityReceiver = null;	//api <26
	private static JixApplication _instance = null;

	private FragmentActivity _activity = null;

	public static JixApplication getInstance() {
		return _instance;
	}

	static boolean gpsAccuracyDesired() {
		return _gpsAccuracyDesired;
	}

	/**
	 * Implemented in the engine library loaded in onCreate; calling one before a successful load
	 * throws UnsatisfiedLinkError.
	 */
	private native void nativeOnCreate();
	private native void nativeOnTerminate();
	private native void nativeOnLowMemory();
	private native void nativeOnTrimMemory(int level);

	@MainThread
	public FragmentActivity getActivity() 
		{ return _activity; }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		// Assigned before super.onCreate so getInstance already works for anything started during
		// the rest of onCreate.
		_instance = this;
		super.onCreate();

		// Resource ids are looked up by name at runtime through Core.resId; ixVersionName and
		// lib_name_suffix also go into the engine library name below.
		final String applicationId =
			getString(Core.resId(this, "applicationId", "string"));
		final String versionName =
			getString(Core.resId(this, "versionName", "string"));
		final String nameSuffix =
			getString(Core.resId(this, "lib_name_suffix", "string"));
		final String ixVersionName =
			getString(Core.resId(this, "ixVersionName", "string"));
		Core.logr(
			"lifecycle: app on create ->" +
			" applicationId = " + applicationId +
			" versionName = " + versionName +
			" nameSuffix = " + nameSuffix
		);

		Core.registerExitObserver();
		Core.updateGooglePlayServicesAvailability(this);

		PushChannelManager.instance().initializeDefaultChannel(
			getApplicationContext()
		);

		//fine location accuracy is desired if the manifest requests it
		try {
			PackageInfo packageInfo =
				getPackageManager().getPackageInfo(
					getPackageName(),
					PackageManager.GET_PERMISSIONS
				);
			String[] requestedPermissions = packageInfo.requestedPermissions;
			if (requestedPermissions != null) {
				for (String requestedPermission : requestedPermissions) {
					if (
						Manifest.permission.ACCESS_FINE_LOCATION.equals(requestedPermission)
					) {
						_gpsAccuracyDesired = true;
						break;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException err) {
			Core.loge("Unable to check for permissions in the manifest");
		}

		// Schedule the advertising id fetch.
		Core.scheduleGadidFetch(this);
		
		// The engine library name takes the form ix.ixengine.<ixVersionName>.<lib_name_suffix>,
		// built from the string resources read above.
		LibLoader.load(this, new String[] {
			"fmod",
			String.format("ix.%s.%s.%s", "ixengine", ixVersionName, nameSuffix)
		});

		// Native create and the receivers run only after a successful load. onTerminate checks the
		// same condition before unregistering the locale receiver and calling native code.
		if (LibLoader.loaded()) {
			nativeOnCreate();

			IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
			registerReceiver(_localeChangedReceiver, filter);

			// API 26 and up get a default-network callback, and older versions get the
			// CONNECTIVITY_ACTION broadcast; onTerminate unregisters whichever one was created.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				_connectivityCallback = new ConnectivityCallback();
				ConnectivityManager manager =
					(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				manager.registerDefaultNetworkCallback(_connectivityCallback);
			} else {
				_connectivityReceiver = new ConnectivityReceiver();
				IntentFilter connectivityFilter =
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				registerReceiver(_connectivityReceiver, connectivityFilter);
			}

			SamsungEdgeDetect.isSamsungEdgeEnabled();
		} else {
			Core.logw("skipping native create due to native load failure");
		}
	}

	@Override
	public void onLowMemory() {
		Core.logr("[jix] low mem");
		super.onLowMemory();
		// Native code is told about memory pressure only after the splash is shown; earlier calls
		// only log.
		if (!ActivityDelegate.isSplashShown()) {
			return;
		}
		Core.logw("lifecycle: app: on low memory");
		nativeOnLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Core.logr("lifecycle: app: on terminate");
		// The connectivity listeners are released before the load check and then set to null, so a
		// second onTerminate skips them.
		if (_connectivityCallback != null) {
			ConnectivityManager manager =
				(ConnectivityManager)
					getSystemService(Context.CONNECTIVITY_SERVICE);
			manager.unregisterNetworkCallback(_connectivityCallback);
			_connectivityCallback = null;
		}
		if (_connectivityReceiver != null) {
			unregisterReceiver(_connectivityReceiver);
			_connectivityReceiver = null;
		}
		if (!LibLoader.loaded()) {
			return;
		}
		unregisterReceiver(_localeChangedReceiver);
		nativeOnTerminate();
	}

	@Override
	public void onTrimMemory(int level) {
		Core.logr(
			String.format(Core.getCurrentLocale(), "%s on trim mem %d", TAG, level)
		);
		super.onTrimMemory(level);
		if (!ActivityDelegate.isSplashShown()) {
			return;
		}
		Core.logw("lifecycle: app: on trim memory");
		nativeOnTrimMemory(level);
	}

	/**
	 * activity must be non-null, since its resources are read at once to pass the current
	 * configuration to Device.
	 */
	public void setActivity(FragmentActivity activity) {
		_activity = activity;
		Device.setConfiguration(_activity.getResources().getConfiguration());
	}
}
