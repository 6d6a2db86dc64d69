// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What GoogleMap.addPolyline makes a line from. Unset, the line is opaque black and 10 pixels wide. */
public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<>();
	int color = 0xff000000;
	float width = 10;

	public PolylineOptions add(LatLng... points) {
		Collections.addAll(this.points, points);
		return this;
	}

	/** An ARGB colour. */
	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	/** The width in screen pixels. */
	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}
}
