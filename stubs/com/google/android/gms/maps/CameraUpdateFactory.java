// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	/**
	 * Fits bounds into a width x height pixel view, keeping padding pixels free on every side: the
	 * target is the bounds' centre on the Web Mercator map and the zoom is the largest (fractional)
	 * one at which the bounds fit. GoogleMap keeps the zoom within its limits when applying it, so
	 * bounds of zero size give the maximum zoom.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		int fitWidth = width - 2 * padding;
		int fitHeight = height - 2 * padding;
		if (fitWidth <= 0 || fitHeight <= 0)
			throw new IllegalStateException("a " + width + "x" + height
					+ " view has no room left after padding " + padding);

		// Spans as fractions of the world's width and height
		double west = Projection.worldX(bounds.southwest.longitude);
		double spanX = Projection.worldX(bounds.northeast.longitude) - west;
		if (spanX < 0) spanX += 1; // the bounds cross the 180th meridian
		double north = Projection.worldY(bounds.northeast.latitude);
		double south = Projection.worldY(bounds.southwest.latitude);
		double spanY = south - north;

		// At zoom z the world is TILE_SIZE * 2^z pixels across.
		double zoom = Math.min(log2(fitWidth / (Projection.TILE_SIZE * spanX)),
				log2(fitHeight / (Projection.TILE_SIZE * spanY)));
		LatLng centre = new LatLng(Projection.latitude((north + south) / 2),
				Projection.longitude(west + spanX / 2));
		return new CameraUpdate(centre, (float) zoom);
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
}
