/*
 * Adds app data to the crash reports that Sentry sends. One shared instance is made lazily on
 * first use. setCrashData puts a key-value extra on Sentry's scope. The start and end marks each
 * add an app.lifecycle breadcrumb whose state is foreground or background.
 */
package com.mz.jix.report;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;

/**
 * Adds the app's own data to the crash reports sent through Sentry.
 */
public class CrashReporter
{
	private static CrashReporter _instance = null;

	public static CrashReporter instance() {
		if (_instance == null) {
			_instance = new CrashReporter();
		}
		return _instance;
	}

	public void setCrashData(String key, String value) {
		Sentry.setExtra(key, value);
	}

	public void markAppStart() {
		markAppState("foreground");
	}

	public void markAppEnd() {
		markAppState("background");
	}

	private void markAppState(String state) {
		final Breadcrumb breadcrumb = new Breadcrumb();
		breadcrumb.setCategory("app.lifecycle");
		breadcrumb.setData("state", state);
		Sentry.addBreadcrumb(breadcrumb);
	}
}
