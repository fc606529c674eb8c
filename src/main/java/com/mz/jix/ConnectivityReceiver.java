package com.mz.jix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Below API 26: tells the engine of each connectivity change, with the active connection type.
 */
class ConnectivityReceiver extends BroadcastReceiver
{
	private static final String kConnectivityChangedNote = "ConnectivityChangedNote";

	static void postConnectivityChanged() {
		final HashMap<String,Object> userData = new HashMap<>();
		userData.put("type", Core.getActiveConnectivityType());
		EventManager.instance().postIxNote(kConnectivityChangedNote, userData);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		postConnectivityChanged();
	}
}
