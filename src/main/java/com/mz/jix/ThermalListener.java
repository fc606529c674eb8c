package com.mz.jix;

import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.RequiresApi;

/**
 * Hands each thermal status change to the engine.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class ThermalListener implements PowerManager.OnThermalStatusChangedListener
{
	@Override
	public void onThermalStatusChanged(int status) {
		Core.fireThermalEventCallbacks(status);
	}
}
