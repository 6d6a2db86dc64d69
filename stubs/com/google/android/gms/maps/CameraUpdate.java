// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move made by CameraUpdateFactory: where the camera ends up and at what zoom. */
public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
