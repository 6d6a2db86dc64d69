// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps.model;

/** What GoogleMap.addMarker makes a marker from; a position is required, the rest may stay null. */
public final class MarkerOptions {
	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	/** A null icon means the default marker. */
	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
