// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of one MapView. Nothing is drawn: it keeps what a renderer would show (markers, lines,
 * map type, camera, my-location layer, settings and listeners), and works out the visible region
 * from the camera and the MapView's size.
 *
 * Test-host hooks (not in the real client), standing in for the screen a user would tap:
 * - getMarkers(), getPolylines(): what is on the map now, in the order added (live, read-only).
 * - clickMarker(Marker): a tap on a marker, handled as the renderer does.
 * - clickInfoWindow(Marker): a tap on a marker's info window.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;

	/** Camera zoom is kept within these limits. */
	static final float MIN_ZOOM = 0;
	static final float MAX_ZOOM = 21;

	public interface OnMarkerClickListener {
		/** Returns true if it handled the tap; false lets the map centre the marker and open its info window. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationButtonClickListener {
		/** Returns true if it handled the tap; false lets the map move to the user's location. */
		boolean onMyLocationButtonClick();
	}

	/** Supplies info window views: a whole window, else (when that is null) the contents of the standard frame. */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private boolean myLocationEnabled;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	/** Removes every marker and line. */
	public void clear() {
		for (Marker marker : new ArrayList<>(markers))
			marker.remove();
		for (Polyline polyline : new ArrayList<>(polylines))
			polyline.remove();
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom)));
	}

	/** Nothing is drawn, so there is nothing to animate: the camera is at its destination on return. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** A snapshot of the current camera over the MapView's current size. */
	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** null brings back the standard info window. */
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		onMyLocationButtonClickListener = listener;
	}

	/** Test-host hook: the markers on the map now, in the order added (live, read-only). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/** Test-host hook: the lines on the map now, in the order added (live, read-only). */
	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	/**
	 * Test-host hook: a tap on marker. The marker click listener is asked first; unless it returns
	 * true, the camera centres on the marker (zoom unchanged) and the info window opens: the
	 * adapter, if one is set, is asked for getInfoWindow and, when that is null, getInfoContents.
	 * Returns the view the adapter supplied, or null (tap handled by the listener, no adapter, or
	 * the adapter left the standard window). A marker not on this map cannot be tapped: nothing
	 * happens and null is returned.
	 */
	public View clickMarker(Marker marker) {
		if (!markers.contains(marker)) return null;
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return null;
		camera = new CameraPosition(marker.getPosition(), camera.zoom);
		if (infoWindowAdapter == null) return null;
		View window = infoWindowAdapter.getInfoWindow(marker);
		return window != null ? window : infoWindowAdapter.getInfoContents(marker);
	}

	/**
	 * Test-host hook: a tap on marker's info window, passed to the info window click listener if
	 * the marker is on this map. It does not check that clickMarker opened the window first.
	 */
	public void clickInfoWindow(Marker marker) {
		if (markers.contains(marker) && onInfoWindowClickListener != null)
			onInfoWindowClickListener.onInfoWindowClick(marker);
	}
}
