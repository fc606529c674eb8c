/*
 * A broadcast receiver that, for each broadcast it gets, posts a note without user data to the
 * engine through EventManager.
 */
package com.mz.jix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the engine that the device's locale changed.
 */
class LocaleChangedReceiver extends BroadcastReceiver
{
	private static final String kLocaleChangedNote = "LocaleChangedNote";

	@Override
	public void onReceive(Context context, Intent intent) {
		EventManager.instance().postIxNote(kLocaleChangedNote);
	}
}
