// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps.model;

/** Where the map camera looks: the point at the centre of the view, and the zoom level there. */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		return "CameraPosition(" + target + ", zoom " + zoom + ")";
	}
}
