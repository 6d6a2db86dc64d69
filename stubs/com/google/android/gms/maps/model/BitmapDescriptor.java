// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps.model;

/**
 * A marker image. Nothing is drawn, so it only records what it stands for: a drawable resource,
 * the default marker in a hue, or the plain default marker. Descriptors that stand for the same
 * image are equal, so a test host can compare a marker's icon (Marker.getIcon) with one from
 * BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {
	/** The drawable resource id, or 0 for a default marker. */
	final int resourceId;
	/** The default marker's hue in degrees, or NaN for a resource or the plain default marker. */
	final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BitmapDescriptor)) return false;
		BitmapDescriptor other = (BitmapDescriptor) o;
		return resourceId == other.resourceId && Float.compare(hue, other.hue) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * resourceId + Float.hashCode(hue);
	}

	@Override
	public String toString() {
		if (resourceId != 0) return "BitmapDescriptor(resource 0x" + Integer.toHexString(resourceId) + ")";
		if (!Float.isNaN(hue)) return "BitmapDescriptor(default marker, hue " + hue + ")";
		return "BitmapDescriptor(default marker)";
	}
}
