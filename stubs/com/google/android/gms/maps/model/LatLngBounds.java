// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude box. When southwest.longitude is greater than northeast.longitude the box
 * crosses the 180th meridian.
 */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (southwest.latitude > northeast.latitude)
			throw new IllegalArgumentException("southern latitude " + southwest.latitude
					+ " is north of northern latitude " + northeast.latitude);
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		if (!(point.latitude >= southwest.latitude && point.latitude <= northeast.latitude)) return false;
		return spans(southwest.longitude, northeast.longitude, point.longitude);
	}

	static boolean spans(double west, double east, double longitude) {
		if (west <= east) return longitude >= west && longitude <= east;
		return longitude >= west || longitude <= east;
	}

	/** Grows the smallest box around the included points. */
	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double longitude = point.longitude;
			if (Double.isNaN(west)) {
				west = east = longitude;
			} else if (!spans(west, east, longitude)) {
				// Widen on whichever side needs the shorter step; that step may cross the 180th meridian.
				if (degreesEastward(east, longitude) <= degreesEastward(longitude, west)) east = longitude;
				else west = longitude;
			}
			return this;
		}

		private static double degreesEastward(double from, double to) {
			return ((to - from) % 360 + 360) % 360;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) throw new IllegalStateException("no points included");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
