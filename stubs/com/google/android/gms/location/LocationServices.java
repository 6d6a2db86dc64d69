// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
	private LocationServices() {
	}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new FusedLocationProviderClient(activity);
	}
}
