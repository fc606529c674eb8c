package com.mz.jix;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * From API 26: tells the engine when the default network comes or goes, with the active
 * connection type.
 */
class ConnectivityCallback extends ConnectivityManager.NetworkCallback
{
	@Override
	public void onAvailable(Network network) {
		ConnectivityReceiver.postConnectivityChanged();
	}

	@Override
	public void onLost(Network network) {
		ConnectivityReceiver.postConnectivityChanged();
	}
}
