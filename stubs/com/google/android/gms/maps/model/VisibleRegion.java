// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps.model;

/** The part of the earth the map view shows, as the box around it. */
public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
