package com.mz.jix.libload;

import android.content.Context;

import com.mz.jix.Core;

/**
 * Loads the app's native libraries in order and keeps the first failure, so that MainActivity can
 * show the bad-install page instead of starting the engine.
 */
public class LibLoader
{
	public static class NativeLoadFailure {
		public final Throwable throwable;

		NativeLoadFailure(Throwable throwable) {
			this.throwable = throwable;
		}
	}

	private static boolean _loaded = false;
	private static NativeLoadFailure _nativeLoadFailure = null;

	/**
	 * Stops at the first library that fails to load; the ones after it are not tried.
	 */
	public static void load(Context context, String[] names) {
		_loaded = false;
		_nativeLoadFailure = null;
		for (String name : names) {
			try {
				System.loadLibrary(name);
			} catch (UnsatisfiedLinkError e) {
				Core.loge("native load failed: " + name + ": " + e);
				_nativeLoadFailure = new NativeLoadFailure(e);
				return;
			}
		}
		_loaded = true;
	}

	public static boolean loaded() {
		return _loaded;
	}

	public static NativeLoadFailure nativeLoadFailure() {
		return _nativeLoadFailure;
	}
}
