/*
 * Logs location provider status and availability changes. It sends the two failure signals, a
 * provider going out of service and a provider being disabled, to the abstract onError hook.
 * Subclasses supply onError and the location callback itself.
 */
package com.belrinex.BioRes.utils;

import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;

/**
 * Implementation der Location-Listener-Methoden
 */
@SuppressWarnings("CanBeFinal")
public abstract class LocationListener implements android.location.LocationListener {
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { // Nur für SDK < 29 ausgewertet
		// On Q and later a status change is ignored completely, so there a disabled provider is
		// the only path to onError.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					DebugUtility.log(provider, "out");
					this.onError();
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					DebugUtility.log(provider, "temp down");
					break;
				case LocationProvider.AVAILABLE:
					DebugUtility.log(provider, "available");
					break;
				default:
					DebugUtility.log(provider, "unknown status "+status);
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		DebugUtility.log(provider, "enabled");
	}

	@Override
	public void onProviderDisabled(String provider) {
		DebugUtility.log(provider, "disabled");
		this.onError();
	}

	public abstract void onError();
}
