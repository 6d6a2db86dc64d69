// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps.model;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A marker on a GoogleMap. Each marker gets its own serial number as its hash code, so the hash
 * code stays the same for the marker's whole life (also after remove()) and no two markers share
 * one. There is a single Marker object per marker, so equality is identity.
 *
 * Test-host hook (not in the real client): getIcon(), the image the marker was given.
 */
public final class Marker {
	private static final AtomicInteger serialNumbers = new AtomicInteger();

	private final int serialNumber = serialNumbers.incrementAndGet();
	private final LatLng position;
	private final BitmapDescriptor icon;
	private String title;
	private String snippet;
	/** The map's list of markers while the marker is on it, null once removed. */
	private Collection<Marker> onMap;

	/** GoogleMap.addMarker makes markers; remove() takes the marker back out of onMap. */
	public Marker(MarkerOptions options, Collection<Marker> onMap) {
		if (options.position == null) throw new IllegalArgumentException("a marker needs a position");
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon == null ? BitmapDescriptorFactory.defaultMarker() : options.icon;
		this.onMap = onMap;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	/** Test-host hook: the image the marker shows (the default marker when none was given). */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	/** Takes the marker off its map; later calls do nothing. */
	public void remove() {
		if (onMap == null) return;
		onMap.remove(this);
		onMap = null;
	}

	@Override
	public int hashCode() {
		return serialNumber;
	}

	@Override
	public String toString() {
		return "Marker " + serialNumber + " at " + position + (onMap == null ? " (removed)" : "");
	}
}
