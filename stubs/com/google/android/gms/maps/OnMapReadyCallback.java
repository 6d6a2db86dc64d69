// Stand-in for the Google Play services client (which needs the Play services app these machines lack).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
