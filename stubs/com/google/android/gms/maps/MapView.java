// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * The view that holds one GoogleMap. Nothing is drawn in it; its size is what the map's projection
 * uses. The host forwards its lifecycle calls; the map's camera and type are saved in
 * onSaveInstanceState and brought back by onCreate.
 */
public class MapView extends FrameLayout {
	private static final String STATE_KEY = "MapView.state";

	private final GoogleMap map = new GoogleMap(this);
	private boolean destroyed;

	public MapView(Context context) {
		super(context);
	}

	public void onCreate(Bundle savedInstanceState) {
		Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_KEY);
		if (state == null) return;
		map.setMapType(state.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(state.getDouble("latitude"), state.getDouble("longitude")), state.getFloat("zoom")));
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition camera = map.getCameraPosition();
		Bundle state = new Bundle();
		state.putInt("mapType", map.getMapType());
		state.putDouble("latitude", camera.target.latitude);
		state.putDouble("longitude", camera.target.longitude);
		state.putFloat("zoom", camera.zoom);
		outState.putBundle(STATE_KEY, state);
	}

	/** Nothing is rendered, so there is nothing to start. */
	public void onResume() {
	}

	/** Nothing is rendered, so there is nothing to stop. */
	public void onPause() {
	}

	/** No tiles are cached, so there is nothing to free. */
	public void onLowMemory() {
	}

	/** Maps asked for but not yet delivered are no longer delivered. */
	public void onDestroy() {
		destroyed = true;
	}

	/** Hands this view's map to callback later on the main thread, never during this call. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!destroyed) callback.onMapReady(map);
		});
	}
}
