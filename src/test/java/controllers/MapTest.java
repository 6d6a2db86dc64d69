/*
 * Checks the Map tab: the markers and polylines shown for the bundled places and trail, and how
 * the camera fits them. It also covers callouts and info-window taps, the toolbar buttons for map
 * type, user location and the trail layer, and the KML parser on its own. The helpers share
 * `activity` and `map`: `selectTab` shows a tab, then asks every MapView on screen for its
 * GoogleMap and stores it in `map`, so `map` is only set once a tab with a map has been selected.
 * Tests that change data do so after launch and before the Map tab opens.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import model.OQPlistSource;
import platform.OQApp;
import platform.OQKMLParser;
import platform.OQUtil;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private OQMainActivity activity;
	/**
	 * Filled in by the getMapAsync callback in selectTab; if no MapView is on screen it keeps its
	 * last value.
	 */
	private GoogleMap map;

	/** Launches the app and opens the Map tab. */
	private void openMap() {
		activity = AppRunner.launch().get();
		selectTab("Map");
	}

	/** Selects a tab and takes the map from the MapView on screen, if any. */
	private void selectTab(String name) {
		AppRunner.selectTab(activity, name);
		for (MapView view : findAll(activity.getWindow().getDecorView(), MapView.class))
			view.getMapAsync(m -> map = m);
		// Lets callbacks posted to the main looper run before returning, so `map` is set when the
		// caller reads it.
		AppRunner.idle();
	}

	private Marker marker(double lat, double lng) {
		for (Marker m : map.getMarkers())
			if (m.getPosition().equals(new LatLng(lat, lng))) return m;
		// A missing marker fails the test at once rather than returning null.
		throw new AssertionError("no marker at " + lat + "," + lng);
	}

	private static <T extends View> List<T> findAll(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth first, with the view itself ahead of its descendants.
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
		return found;
	}

	@Test
	public void mapShowsPinsAndTrailZoomedToFit() {
		openMap();

		int pin = OQUtil.resourceIdFromName("pin_place", "drawable");
		int trail = OQUtil.resourceIdFromName("pin_trail", "drawable");
		int pins = 0, trailPoints = 0;
		for (Marker m : map.getMarkers()) {
			// Each marker's icon is compared with a descriptor made from each drawable; a marker
			// with any other icon is counted in neither total.
			if (m.getIcon().equals(BitmapDescriptorFactory.fromResource(pin))) pins++;
			if (m.getIcon().equals(BitmapDescriptorFactory.fromResource(trail))) trailPoints++;
		}
		assertEquals(3, pins);
		assertEquals(3, trailPoints);
		// The trail's three points also make up the one polyline.
		assertEquals(1, map.getPolylines().size());
		List<LatLng> line = map.getPolylines().get(0).getPoints();
		assertEquals(3, line.size());

		LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
		for (Marker m : map.getMarkers())
			assertTrue(m + " outside " + shown.southwest + shown.northeast, shown.contains(m.getPosition()));
		assertTrue(map.getCameraPosition().zoom > 12);
	}

	@Test
	public void itemWithoutCoordinatesGetsNoPinAndTheOthersShow() {
		activity = AppRunner.launch().get();
		// Index 1 of the places source's root list is taken as the museum, and its coordinates are
		// removed before the map is built.
		Hashtable<?, ?> museum = (Hashtable<?, ?>) ((List<?>) ((OQPlistSource) OQApp.dataStore().getSource("places", null)).root).get(1);
		museum.remove("lat");
		museum.remove("lng");
		selectTab("Map");

		// The other places' pins and the trail's three points.
		marker(35.0961, -106.6700);
		marker(35.0931, -106.6846);
		// 5 markers: the two remaining place pins plus the three trail points.
		assertEquals(5, map.getMarkers().size());
	}

	@Test
	public void mapPausedWhileItsPlacesLoadShowsThemWhenTheyArrive() throws Exception {
		CountDownLatch held = new CountDownLatch(1);
		HttpServer server = AppRunner.slowServer(Files.readAllBytes(Paths.get("src/main/assets/items.plist")), held);
		ActivityController<OQMainActivity> main = AppRunner.launch();
		activity = main.get();
		OQPlistSource places = (OQPlistSource) OQApp.dataStore().getSource("places", null);
		// The places source is pointed at the slow server and reloaded, so it is still loading
		// when the Map tab opens.
		places.setDataUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		places.reload();
		selectTab("Map");
		main.pause().resume();
		held.countDown();

		// Up to 50 settles, ending early once any marker shows; the server is stopped before the
		// assertion either way.
		for (int i = 0; i < 50 && map.getMarkers().isEmpty(); i++)
			AppRunner.settle();
		server.stop(0);
		// 6 markers: the three place pins and the three trail points.
		assertEquals(6, map.getMarkers().size());
	}

	@Test
	public void tappingPinShowsCalloutAndInfoWindowPushesItem() throws Exception {
		openMap();

		Marker museum = marker(35.0943, -106.6823);
		// clickMarker answers the callout view, whose texts are the place's name and category.
		assertEquals(Arrays.asList("River Museum", "Museum"), AppRunner.texts(map.clickMarker(museum)));

		// A later KML point is looked up too: its callout shows its own name and description.
		Marker footbridge = marker(35.0950, -106.6905);
		assertEquals(Arrays.asList("Footbridge", "Crosses the river."), AppRunner.texts(map.clickMarker(footbridge)));
		// Reads the private selectedPlacemark field by reflection to confirm which placemark the
		// tap resolved to.
		Field selected = OQMapViewController.class.getDeclaredField("selectedPlacemark");
		selected.setAccessible(true);
		OQKMLParser.KMLPlacemark placemark = (OQKMLParser.KMLPlacemark) selected.get(activity.viewController());
		// The placemark's shape must be the very marker tapped, not just an equal one.
		assertSame(footbridge, placemark.getShape());

		// Tapping the info window pushes the item screen, whose title and About text are checked.
		map.clickInfoWindow(museum);
		AppRunner.settle();
		assertTrue(activity.viewController() instanceof OQItemViewController);
		assertEquals("River Museum", activity.getActionBar().getTitle());
		assertTrue(AppRunner.texts(activity.getWindow().getDecorView()).contains("Exhibits on the river and its valley."));
	}

	@Test
	public void mapTypeButtonsChangeTypeAndKeepItInStatus() {
		openMap();

		AppRunner.press(activity, "Satellite");
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		// The chosen type is kept in the app status under map_display_type, so leaving the tab and
		// coming back keeps satellite.
		assertEquals("satellite", OQApp.appDelegate().statusValueForKey("map_display_type"));
		selectTab("Places");
		selectTab("Map");
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		AppRunner.press(activity, "Hybrid");
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		assertEquals("hybrid", OQApp.appDelegate().statusValueForKey("map_display_type"));
		AppRunner.press(activity, "Standard");
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		assertEquals("standard", OQApp.appDelegate().statusValueForKey("map_display_type"));
	}

	@Test
	public void userLocationShowsAndZoomsOnceGranted() {
		Application app = RuntimeEnvironment.getApplication();
		// The permission and the last known location are set before openMap so the map finds them
		// when it opens.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.11);
		here.setLongitude(-106.65);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		openMap();

		assertTrue(OQApp.appDelegate().locationAvailable);
		assertTrue(map.isMyLocationEnabled());
		LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
		assertTrue(shown.contains(new LatLng(35.11, -106.65)));
		// A point far from the user is outside the view, so the camera moved to the user rather
		// than fitting everything.
		assertFalse(shown.contains(new LatLng(0, 0)));
		// A null item is passed because $LOCATION needs no item values.
		assertEquals("at 35.11,-106.65", OQApp.macroManager().resolveMacro("at $LOCATION(latlng)", null));
		AppRunner.press(activity, "Hide me");
		assertFalse(map.isMyLocationEnabled());
		AppRunner.press(activity, "Toggle me");
		assertTrue(map.isMyLocationEnabled());
		AppRunner.press(activity, "Zoom to me");
		assertEquals(new LatLng(35.11, -106.65), map.getCameraPosition().target);
		// Zoom to me centres exactly on the user at zoom 15.
		assertEquals(15f, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void userLocationDeniedChangesNothing() {
		openMap();
		// The camera target before any button is pressed, used to show that nothing moved.
		LatLng centre = map.getCameraPosition().target;

		AppRunner.press(activity, "Show me");
		AppRunner.press(activity, "Toggle me");
		AppRunner.press(activity, "Zoom to me");
		// Without the permission every location button leaves the location unavailable and the
		// camera where it was.
		assertFalse(OQApp.appDelegate().locationAvailable);
		assertFalse(map.isMyLocationEnabled());
		assertEquals(centre, map.getCameraPosition().target);
	}

	@Test
	public void layerButtonsChangeTrailVisibility() {
		openMap();

		AppRunner.press(activity, "Hide trail");
		// Hiding the trail removes its three markers and its polyline; the three place pins stay.
		assertEquals(3, map.getMarkers().size());
		assertEquals(0, map.getPolylines().size());
		AppRunner.press(activity, "Show trail");
		assertEquals(6, map.getMarkers().size());
		assertEquals(1, map.getPolylines().size());
		AppRunner.press(activity, "Toggle trail");
		assertEquals(3, map.getMarkers().size());
		assertEquals(0, map.getPolylines().size());
	}

	@Test
	public void legalNoticesOpens() {
		openMap();

		// Looks up the menu item with id 11000 in the options menu the activity built.
		MenuItem legal = shadowOf(activity).getOptionsMenu().findItem(11000);
		assertEquals("Legal Notices", legal.getTitle());
		activity.onOptionsItemSelected(legal);
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(OQAboutActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Legal Notices", Robolectric.buildActivity(OQAboutActivity.class, intent).setup().get().getTitle());
	}

	@Test
	public void kmlParserReadsPrefixedNamespacesAndLineBreakSeparatedCoordinates() {
		// The prefixed namespace and the coordinate lists separated by a newline and a tab are the
		// cases under test, and the last point has no altitude.
		String kml = "<k:kml xmlns:k='http://www.opengis.net/kml/2.2'><k:Document>"
				+ "<k:Placemark><k:name>A</k:name><k:Point><k:coordinates>-1.5,2.5,0</k:coordinates></k:Point></k:Placemark>"
				+ "<k:Placemark><k:LineString><k:coordinates>-1,2,0\n-3,4,0\t-5,6</k:coordinates></k:LineString></k:Placemark>"
				+ "</k:Document></k:kml>";
		OQKMLParser parser = new OQKMLParser();
		parser.parseKML(kml.getBytes());

		// KML gives longitude first, so -1.5,2.5 becomes LatLng(2.5, -1.5).
		assertEquals(Arrays.asList(new LatLng(2.5, -1.5)), parser.points().get(0).locations());
		assertEquals(Arrays.asList(new LatLng(2, -1), new LatLng(4, -3), new LatLng(6, -5)),
				parser.overlays().get(0).locations());
	}
}
