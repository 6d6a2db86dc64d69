package platform;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A data item shown as a pin, the counterpart of OQKMLParser.KMLPlacemark's markers. The callout's
 * title and snippet are filled from the item when the pin is tapped (OQMapViewController).
 */
public class OQPlacemark {

	public Object item;

	public final LatLng location;

	/** The marker on the map, null while the placemark is not shown. */
	public Marker marker;

	private String image;

	public OQPlacemark(LatLng location) {
		this.location = location;
	}

	/** A drawable name for the pin; an unknown or null name gives the default red pin. */
	public void setImage(String drawableName) {
		this.image = drawableName;
	}

	/** Adds the marker once; repeated calls keep the one already added. */
	public void addToMap(GoogleMap map) {
		if (marker != null) {
			return;
		}
		BitmapDescriptor icon = null;
		if (image != null) {
			int resId = OQUtil.resourceIdFromName(image, "drawable");
			if (resId != 0) {
				icon = BitmapDescriptorFactory.fromResource(resId);
			}
		}
		if (icon == null) {
			icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
		}
		marker = map.addMarker(new MarkerOptions().position(location).icon(icon));
	}

	public void removeFromMap() {
		if (marker != null) {
			marker.remove();
			marker = null;
		}
	}

	/** Drops the marker reference without touching the map, so the next addToMap adds anew. */
	public void forgetMap() {
		marker = null;
	}
}
