/*
 * Keeps, in static fields, what the app has been told about the display: its configuration, the
 * cutout, the real screen size and the surface size. Callers write these through the setters and
 * read them back through the queries, and nothing is checked on the way in. Sizes read 0 until
 * they are set. The cutout queries treat a missing cutout as having no unsafe edges and no bottom
 * inset.
 */
package com.mz.jix.report;

import android.content.res.Configuration;
import android.view.DisplayCutout;

/**
 * What is known of the device's display: its real size, the game surface's size and the cutout.
 */
public class Device
{
	private static Configuration _configuration;
	private static DisplayCutout _displayCutout;
	private static int _realDeviceWidth, _realDeviceHeight;
	private static int _surfaceWidth, _surfaceHeight;

	public static void setConfiguration(Configuration configuration) {
		_configuration = configuration;
	}

	public static void setDisplayCutout(DisplayCutout displayCutout) {
		_displayCutout = displayCutout;
	}

	public static void setRealDeviceSize(int width, int height) {
		_realDeviceWidth = width;
		_realDeviceHeight = height;
	}

	public static void setSurfaceSize(int width, int height) {
		_surfaceWidth = width;
		_surfaceHeight = height;
	}

	public static int realDeviceWidth() {
		return _realDeviceWidth;
	}

	public static int realDeviceHeight() {
		return _realDeviceHeight;
	}

	public static int surfaceWidth() {
		return _surfaceWidth;
	}

	public static int surfaceHeight() {
		return _surfaceHeight;
	}

	/**
	 * True only when a cutout is set and at least one of its four safe insets is nonzero; a cutout
	 * whose insets are all 0 counts as none.
	 */
	public static boolean hasUnsafeEdges() {
		return _displayCutout != null &&
			(_displayCutout.getSafeInsetLeft() != 0 || _displayCutout.getSafeInsetTop() != 0 ||
			 _displayCutout.getSafeInsetRight() != 0 || _displayCutout.getSafeInsetBottom() != 0);
	}

	public static int safeAreaBottom() {
		return _displayCutout != null ? _displayCutout.getSafeInsetBottom() : 0;
	}
}
