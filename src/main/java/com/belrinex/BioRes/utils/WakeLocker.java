/*
 * Keeps one static wake lock that switches the screen on and holds it until release; release only
 * clears the field when no lock is held.
 */
package com.belrinex.BioRes.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the screen on for a scheduled send that an alarm started.
 */
public class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	public static void acquire(Context ctx) {
		// Releasing first keeps a second acquire from leaving an earlier lock held with nothing
		// pointing at it.
		release();
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "BioRes:send");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		wakeLock = null;
	}
}
