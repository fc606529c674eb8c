package com.mz.jix;

/**
 * Whether the device has Samsung's edge panel, as its package manager reports the feature.
 */
class SamsungEdgeDetect
{
	private static final String kEdgePanelFeature = "com.sec.feature.cocktailpanel";

	static boolean isSamsungEdgeEnabled() {
		return Core.getApp().getPackageManager().hasSystemFeature(kEdgePanelFeature);
	}
}
