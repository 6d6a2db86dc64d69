// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A line through points on a GoogleMap. */
public final class Polyline {
	private final List<LatLng> points;
	private final int color;
	private final float width;
	private boolean visible = true;
	/** The map's list of polylines while the line is on it, null once removed. */
	private Collection<Polyline> onMap;

	/** GoogleMap.addPolyline makes polylines; remove() takes the line back out of onMap. */
	public Polyline(PolylineOptions options, Collection<Polyline> onMap) {
		this.points = new ArrayList<>(options.points);
		this.color = options.color;
		this.width = options.width;
		this.onMap = onMap;
	}

	/** A copy of the points the line runs through. */
	public List<LatLng> getPoints() {
		return new ArrayList<>(points);
	}



	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Takes the line off its map; later calls do nothing. */
	public void remove() {
		if (onMap == null) return;
		onMap.remove(this);
		onMap = null;
	}
}
