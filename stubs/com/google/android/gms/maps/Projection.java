// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The map as the camera showed it when GoogleMap.getProjection was called; later camera moves do
 * not change it. The map is Web Mercator with 256-pixel tiles: at zoom z the world is a square of
 * 256 * 2^z pixels.
 *
 * The static helpers map between degrees and world coordinates, which run from 0 to 1 west to east
 * (from longitude -180) and north to south (from the top of the square world, about 85.05 degrees).
 */
public final class Projection {
	static final double TILE_SIZE = 256;

	private final VisibleRegion visibleRegion;

	/** width and height are the map view's size in pixels. */
	Projection(CameraPosition camera, int width, int height) {
		double worldSize = TILE_SIZE * Math.pow(2, camera.zoom);
		double x = worldX(camera.target.longitude);
		double y = worldY(camera.target.latitude);
		double halfWidth = width / 2.0 / worldSize;
		double halfHeight = height / 2.0 / worldSize;

		double north = latitude(Math.max(0, y - halfHeight));
		double south = latitude(Math.min(1, y + halfHeight));
		double west = -180;
		double east = 180;
		if (halfWidth < 0.5) {
			// Narrower than the world: the box may cross the 180th meridian (west > east then).
			west = longitude(x - halfWidth);
			east = west + 720 * halfWidth;
			if (east > 180) east -= 360;
		}
		visibleRegion = new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}

	static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return Math.max(0, Math.min(1, y)); // the poles lie outside the square world
	}

	/** Wraps x into the world, so the result is from -180 up to (not including) 180. */
	static double longitude(double x) {
		return (x - Math.floor(x)) * 360 - 180;
	}

	static double latitude(double y) {
		return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI))) - 90;
	}
}
