// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

/** Hands on the platform LocationManager's fixes; there is no fused location service to ask. */
public class FusedLocationProviderClient {
	private static final String[] PROVIDERS = {
			LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Context context;

	FusedLocationProviderClient(Context context) {
		this.context = context;
	}

	/**
	 * The last known location of the GPS provider, else the network provider, else the passive one.
	 * The result is null when none has a fix; a provider that is missing, or that the app has no
	 * permission for (SecurityException), counts as having none.
	 */
	public Task<Location> getLastLocation() {
		return new Task<>(lastKnownLocation());
	}

	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) return null;
		for (String provider : PROVIDERS) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) return location;
			} catch (SecurityException | IllegalArgumentException e) {
				// no fix from this provider for this app
			}
		}
		return null;
	}
}
