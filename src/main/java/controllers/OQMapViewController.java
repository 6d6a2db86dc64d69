/*
 * Shows the items of a data source, plus any configured KML layers, as markers and overlays on a
 * Google Map inside a controller view, and answers named property queries and action strings that
 * drive map type, user location and layer visibility. When the map becomes ready, setUpMapIfNeeded
 * seeds layerVisibility and calls processDataAndKml. That call either waits for a still-loading
 * data source to report an update, or starts a ProcessTask that builds placemarks and parses KML
 * off the main thread. The task's result replaces locations, and layersDidFinishProcessing then
 * shows the visible KML layers, zooms and drops the data pins. Visibility is kept per layer name
 * in layerVisibility, with kOQDataLayer standing for the data placemarks, while
 * locationsByMarkerCode maps marker hash codes back to placemarks for taps.
 */
package controllers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import platform.OQApp;
import platform.OQConfiguredAction;
import platform.OQDataStore;
import platform.OQKMLParser;
import platform.OQKMLParser.KMLPlacemark;
import platform.OQLog;
import platform.OQMacroManager;
import platform.OQPlacemark;
import platform.OQResourceManager;
import platform.OQUtil;

import views.OQImageView;

/**
 * Registers itself as the map's marker, info window and my-location listener in setUpMapIfNeeded,
 * and as a data store observer in processDataAndKml and onResume. The map-dependent methods do
 * nothing until onMapReady has set googleMap.
 */
public class OQMapViewController extends OQViewController implements
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        OQDataStore.OQOnDataSourceUpdatedListener,
        OQImageView.OQTapImageViewDelegate,
        OnMapReadyCallback {

    /**
     * Macro template that is resolved against each item to get a location string.
     * getPlacemarkForItem trims it before resolving, so it has to be set before any processing
     * runs.
     */
    public String locationQuery;
    /**
     * Resolved against the tapped placemark's item in onMarkerClick and written into the marker
     * title, which the info window adapter then displays.
     */
    public String calloutTitleDisplayTemplate;
    public String calloutSubtitleDisplayTemplate;
    /**
     * Fallback icon template, used only when pinIconTemplate is empty and the value map gives no
     * icon.
     */
    public String pinColorTemplate;
    public String pinIconTemplate;
    /**
     * Key path read from each item; its value is looked up in pinIconValueMap. Because the map is
     * keyed by String, a value of another type finds no entry, and the templates are used instead.
     */
    public String pinIconMapField;
    public Hashtable<String,String> pinIconValueMap = new Hashtable<String, String>();
    /**
     * Only the right action is invoked when the info window is tapped; the left one is only
     * checked and logged.
     */
    public OQConfiguredAction leftCalloutAccessoryAction;
    public OQConfiguredAction rightCalloutAccessoryAction;
    /**
     * Set when processing finishes and cleared by dropPins, so the data pins are added at most
     * once per processing run.
     */
    public boolean needsDrop;
    public boolean mapLoading;
    /**
     * Configured before the map is ready: the user-location and data-layer flags take effect in
     * setUpMapIfNeeded, and showsKmlLayers sets the starting visibility of every KML layer.
     */
    public boolean showsUserLocation = false;
    public boolean showsKmlLayers = false;
    public boolean showsDataLayer = true;
    public boolean animatesDrop = true;
    /**
     * Reset to true on each processDataAndKml call; layer show, hide and reload actions zoom only
     * while it is true.
     */
    public boolean autoZoom = true;
    /**
     * Cleared after the first layersDidFinishProcessing, so only the first finished run zooms to
     * fit regardless of autoZoom.
     */
    public boolean firstZoom = true;
    /**
     * Replaced wholesale by the list ProcessTask builds, so code holding an older reference will
     * not see the new placemarks.
     */
    public ArrayList<OQPlacemark> locations = new ArrayList<>();
    /**
     * Keyed by Marker.hashCode(), which addPlacemarkToMap records and findPlacemarkForMarker uses
     * for lookup. Only data-layer placemarks that have a marker are entered here.
     */
    public Hashtable<Integer,OQPlacemark> locationsByMarkerCode = new Hashtable<>();
    /**
     * Layer name to resource descriptor handed to the resource manager. Its keys, not those of
     * kmlParsers, define the KML layer set that the bulk actions iterate.
     */
    public Hashtable<String,Object> kmlLayers = new Hashtable<>();
    /**
     * Per-layer icon that is given to every KML point each time that layer is shown or redrawn.
     */
    public Hashtable<String,Object> kmlLayerPlacemarkIcons = new Hashtable<>();
    /**
     * Layer name to shown state. A name with no entry counts as hidden in layerIsVisible and
     * changeLayerVisibility.
     */
    public Hashtable<String,Boolean> layerVisibility = new Hashtable<>();
    /** ProcessTask parses into it off the main thread, so it must allow iterating meanwhile. */
    public ConcurrentHashMap<String,OQKMLParser> kmlParsers = new ConcurrentHashMap<>();

    /**
     * Layer key that every layer method treats as the data placemarks instead of looking up a KML
     * parser.
     */
    public final static String kOQDataLayer = "dataLayer";

    /**
     * Set by the info window adapter to whichever OQPlacemark or KMLPlacemark owns the rendered
     * marker, hence its Object type; every reload clears it.
     */
    private Object selectedPlacemark;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Custom state held until the map exists; setUpMapIfNeeded applies it once and then drops it.
     */
    private Bundle mapBundle;
    /** The task started last; an earlier one still running brings data a reload has replaced. */
    private ProcessTask processTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
	/**
	 * Builds a frame that fills its parent. Without Play Services it shows only a centred bold
	 * message and an install prompt, and mapView stays null, which is the case the lifecycle
	 * overrides check for. Otherwise it creates the MapView, forwards onCreate, initializes the
	 * maps library and requests the map asynchronously.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        FrameLayout mapFrame=new FrameLayout(this.getActivity());
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mapFrame.setLayoutParams(params);

        if (!OQApp.appDelegate().googlePlayServicesAvailable) {
            TextView errorMessage = new TextView((this.getActivity()));
            errorMessage.setText("Google Play Services required for Map View");
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            		    FrameLayout.LayoutParams.MATCH_PARENT,
            		    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            errorMessage.setLayoutParams(lp);
            errorMessage.setGravity(Gravity.CENTER);
            errorMessage.setTypeface(Typeface.DEFAULT_BOLD);
            mapFrame.addView(errorMessage);
            
            // The Install button tries the store app with a web address, then the store app with
            // the market scheme, and finally any app that can open the web address, because the
            // store app may be missing.
            new AlertDialog.Builder(this.getActivity()) 
            .setTitle("Google Play Services") 
            .setMessage("The map requires Google Play Services to be installed.") 
            .setCancelable(true)
            .setPositiveButton("Install", new DialogInterface.OnClickListener() { 
               public void onClick(DialogInterface dialog, int id) { 
                  dialog.dismiss();
                  try {
                      Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                      intent.setPackage("com.android.vending");
                      startActivity(intent);
                  }catch (ActivityNotFoundException e) {
                      try {
                          Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.google.android.gms"));
                          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                          intent.setPackage("com.android.vending");
                          startActivity(intent);
                      }catch (ActivityNotFoundException e1) {
                          Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                          startActivity(intent);
                      }
                  }
                } 
             })
             .setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
                 public void onClick(DialogInterface dialog, int id) { 
                      dialog.cancel(); 
                 } 
              }) 
             .create().show();

            // Returns before a MapView is created, so the map callbacks never arrive and googleMap
            // stays null.
            return super.standardContentView(mapFrame); 
        }
        mapView = new MapView(this.getActivity());
        // MapView needs each lifecycle call forwarded to it, beginning with onCreate and the saved
        // state.
        mapView.onCreate(savedInstanceState);
        mapView.setClickable(true);
        mapFrame.addView(mapView);

        MapsInitializer.initialize(this.getActivity());
        mapView.getMapAsync(this);
        // Left null until onMapReady, so every method that checks googleMap does nothing in the
        // meantime.
        googleMap = null;

        return super.standardContentView(mapFrame);
	}

    // Adds the Legal Notices menu item when Play Services are available
    @Override
    public void deployActions(Menu menu, LinearLayout toolbar) {
        // Read before the super call, so the Legal Notices item is added only when a deploy was
        // pending at the moment this method was entered.
        boolean needsDeploy = this.navBarNeedsDeploy;

        super.deployActions(menu, toolbar);
        // The findItem check keeps a repeated deploy from adding a second Legal Notices item.
        if (needsDeploy && OQApp.appDelegate().googlePlayServicesAvailable && menu.findItem(kLegalNoticesMenuId) == null)
            menu.add(Menu.NONE,kLegalNoticesMenuId,kLegalNoticesMenuOrder,"Legal Notices").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // This is the gms call back if Play Services
        // are available and the map can be used.
        googleMap = map;
        // All map setup waits for this callback, because the map object is only handed over here.
        setUpMapIfNeeded();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Only data-layer pins are found by the hash lookup. KML markers keep whatever title and
        // snippet they already had.
        OQPlacemark touchedPlacemark = findPlacemarkForMarker(marker);

        if (touchedPlacemark != null) {
            // Set title and subtitle of infoWindow
            OQMacroManager mm = OQApp.macroManager();
            String title = mm.resolveMacro(calloutTitleDisplayTemplate,touchedPlacemark.item);
            String subtitle = mm.resolveMacro(calloutSubtitleDisplayTemplate,touchedPlacemark.item);

            marker.setTitle(title);
            marker.setSnippet(subtitle);
        }

        // Returning false leaves the map's default handling in place, which opens the info window
        // and moves the camera to the marker.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (leftCalloutAccessoryAction != null) {
            // Left accessory taps are not handled here
        }

        if (rightCalloutAccessoryAction != null) {
            // The action receives the data item behind the pin; taps on KML markers find no
            // placemark and do nothing.
            OQPlacemark touchedPlacemark = findPlacemarkForMarker(marker);
            if (touchedPlacemark != null) {
                rightCalloutAccessoryAction.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(touchedPlacemark.item,null,null,null,null);
            }
        }
    }

    // Only handles the image views of the info window
    @Override
    public boolean didTapImageView(OQImageView imageView) {
        // Only logs when the tapped view is the left accessory image; the tap is still handed on
        // to the superclass.
        if (imageView.getId() == OQUtil.resourceIdFromName("leftAccessory","id")) {
            if (leftCalloutAccessoryAction != null)
                OQLog.logInfo("Tapped left accessory");
        }

        return super.didTapImageView(imageView);
    }
   
    @Override
	public Object processViewProperty(String propKey) { 
        // Maps each known property name to a getter; any other name is passed to the superclass.
        if (propKey.equals("userLocationVisible"))  return userLocationVisible(); 
        if (propKey.equals("mapType"))  	 	 	return mapType();
        if (propKey.equals("isMapTypeStandard")) 	return isMapTypeStandard();
        if (propKey.equals("isMapTypeSatellite"))	return isMapTypeSatellite();
        if (propKey.equals("isMapTypeHybrid"))   	return isMapTypeHybrid();

        return super.processViewProperty(propKey);
    }
    
    /**
     * Names that end in a colon take arguments: arg1 is cast to String or ArrayList, and arg2 to
     * Boolean, so an argument of the wrong type throws ClassCastException, and a null arg2 fails
     * when it is unboxed. Unknown names are passed to the superclass.
     */
    @Override
    public boolean processInvokeMethodAction(String method, Object arg1, Object arg2) {    	
		// Map View Actions
        if (method.equals("hideUserLocation")) 				hideUserLocation();
        else if (method.equals("showUserLocation")) 		showUserLocation();
        else if (method.equals("toggleUserLocationVisibility"))	toggleUserLocationVisibility();
        else if (method.equals("setUserLocationVisibility:")) 	setUserLocationVisibility ((String)arg1);	        
        else if (method.equals("mapTypeStandard")) 			mapTypeStandard();
        else if (method.equals("mapTypeSatellite")) 		mapTypeSatellite();
        else if (method.equals("mapTypeHybrid")) 			mapTypeHybrid();
        else if (method.equals("setMapType:")) 				setMapType                (   (String)arg1);
        else if (method.equals("setMapTypeToCurrent")) 		setMapTypeToCurrent();
        else if (method.equals("zoomToUser")) 				zoomToUser();
        else if (method.equals("zoomToFit")) 				zoomToFit();
        else if (method.equals("zoomToLayer:")) 			zoomToLayer               (   (String)arg1);
        else if (method.equals("removeLayer:")) 			removeLayer               (   (String)arg1);
        else if (method.equals("removeLayers:")) 			removeLayers              (   (ArrayList)arg1);
        else if (method.equals("removeAllLayers")) 			removeAllLayers();
        else if (method.equals("setLayerVisibility:toState:"))	setLayerVisibility	   ( (String)arg1, (Boolean) arg2);
        else if (method.equals("changeLayerVisibility:toState:"))changeLayerVisibility( (String)arg1, (Boolean) arg2);
        else if (method.equals("showLayer:")) 				showLayer                 (   (String)arg1);
        else if (method.equals("hideLayer:")) 				hideLayer                 (   (String)arg1);
        else if (method.equals("toggleLayerVisibility:")) 	toggleLayerVisibility     (   (String)arg1);
        else if (method.equals("reloadLayer:")) 			reloadLayer               (   (String)arg1);
        else if (method.equals("showLayers:")) 				showLayers                (   (ArrayList)arg1);
        else if (method.equals("hideLayers:")) 				hideLayers                (   (ArrayList)arg1);
        else if (method.equals("toggleLayersVisibility:")) 	toggleLayersVisibility    (   (ArrayList)arg1);
        else if (method.equals("reloadLayers:")) 			reloadLayers              (   (ArrayList)arg1);
        else if (method.equals("showAllKmlLayers")) 		showAllKmlLayers();
        else if (method.equals("hideAllKmlLayers")) 		hideAllKmlLayers();
        else if (method.equals("toggleAllKmlLayersVisibility")) 	toggleAllKmlLayersVisibility();
        else if (method.equals("reloadAllKmlLayers")) 		reloadAllKmlLayers();
        else if (method.equals("showAllLayers")) 			showAllLayers();
        else if (method.equals("hideAllLayers")) 			hideAllLayers();
        else if (method.equals("toggleAllLayersVisibility")) 			toggleAllLayersVisibility();
        else if (method.equals("reloadAllLayers")) 			reloadAllLayers();
        
        else 
        	return super.processInvokeMethodAction(method, arg1, arg2);
        
        // Tells the caller that this controller handled the method name.
        return true;
    }

    @Override
    public void onPause() {
        // With no MapView (Play Services missing) there is nothing to pause and no observer was
        // registered.
        if (mapView == null) {
            super.onPause();
            return;
        }

        mapView.onPause();
        super.onPause();
        // Stops data source notices while paused, so an update cannot start a reload in the
        // background; onResume registers again.
        OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this);
        hideActivityIndicator();
    }

    @Override
    public void onResume() {
        if (mapView == null) {
            super.onResume();
            return;
        }

        mapView.onResume();
        super.onResume();
        // onPause stopped the update notices and hid the indicator: the source is observed again,
        // with the indicator while it is still loading.
        Object dataSource = resolvedDataSource();
        // Only an OQDataSource can be observed and asked whether it is loading; any other resolved
        // source is ignored here.
        if (dataSource instanceof OQDataStore.OQDataSource) {
            OQDataStore ds = OQApp.dataStore();
            ds.notifyWhenDataSourceUpdated(this, ds.getSourceIdForSource(dataSource), ds.getShareKeyForSource(dataSource));
            if (((OQDataStore.OQDataSource) dataSource).isLoading())
                showActivityIndicator();
        }
    }
    
    @Override
    public void onDestroy() {
        // Clears markers and the custom info window adapter before the map view is destroyed.
        if (googleMap != null) {
            googleMap.clear();
            googleMap.setInfoWindowAdapter(null);
        }

        // Without a MapView there are no map objects to release.
        if (mapView == null) {
            super.onDestroy();
            return;
        }

        super.onDestroy();
        mapView.onDestroy();

        // Lets each parser and placemark drop its references to map objects that no longer exist
        // after the view is destroyed.
        Set<String> kmls = kmlParsers.keySet();
        for (String key : kmls) {
            OQKMLParser kml = kmlParsers.get(key);
            kml.forgetMapPlacemarks();
        }

        for (OQPlacemark placemark : locations)
            placemark.forgetMap();
    }

    /**
     * Writes the map type, camera centre and zoom. Nothing is written when the map is not ready,
     * and restoreMapState then falls back to its defaults.
     */
    private void saveState(Bundle outState) {

        if (googleMap != null) {
            LatLng center = googleMap.getCameraPosition().target;
            float zoom = googleMap.getCameraPosition().zoom;
            outState.putInt("map_type", googleMap.getMapType());
            outState.putDouble("lat", center.latitude);
            outState.putDouble("lng", center.longitude);
            outState.putFloat("zoom", zoom);
        }
    }

    /**
     * Missing keys give a normal map at latitude 0, longitude 0 and zoom 10. The camera moves
     * without animation, then every layer is redrawn against its current visibility.
     */
    private void restoreMapState(Bundle inState, GoogleMap map) {

        map.setMapType(inState.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL));
        double lat = inState.getDouble("lat");
        double lng = inState.getDouble("lng");
        float zoom = inState.getFloat("zoom", 10);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));

        redrawAllLayers();
    }

    private void restoreState(Bundle inState) {
        if (googleMap != null) {
            restoreMapState(inState, googleMap);
        }

    }

    /**
     * The MapView's own state and the camera keys go into the same bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView == null) return;
        mapView.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void onSaveCustomState(Bundle customState) {
        super.onSaveCustomState(customState);
        saveState(customState);
    }

    /**
     * Stored rather than applied, because the map may not exist yet; setUpMapIfNeeded applies it
     * after processing starts.
     */
    @Override
    public void onRestoreCustomState(Bundle customState) {
        super.onRestoreCustomState(customState);
        mapBundle = customState;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    	// Without a MapView there is nothing to forward the low memory notice to.
    	if (mapView == null) 
    		return;
    	
        mapView.onLowMemory();
    }

    /**
     * Shows a short toast each time the my-location button is tapped.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        Toast.makeText(this.getActivity(), "My Location", Toast.LENGTH_SHORT).show();
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    /**
     * Runs from onMapReady. Visibility is seeded before processing starts, so
     * layersDidFinishProcessing and dropPins read the configured states, and any held custom state
     * is applied once and then cleared.
     */
    private void setUpMapIfNeeded() {
        // Only proceed once the map view exists.
        if (mapView == null ) return;
        this.getActivity().getSupportFragmentManager();
        // Check if we were successful in obtaining the map.
        if (googleMap == null) return;

        // Overwrites any earlier visibility: the data layer takes showsDataLayer and each KML
        // layer takes showsKmlLayers.
        layerVisibility.put(kOQDataLayer,showsDataLayer);
        for (Map.Entry<String,Object> entry : kmlLayers.entrySet())
            layerVisibility.put(entry.getKey(), showsKmlLayers);

        // The my-location layer is enabled only when it is configured and the app reports location
        // as available.
        if (showsUserLocation && OQApp.sharedInstance().locationAvailable) {
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationButtonClickListener(this);
        }

        // Set the default info window adapter to display pin information
        googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(this));
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);

        UiSettings settings = googleMap.getUiSettings();
        // Rotation is turned off, so the map always stays north-up.
        settings.setRotateGesturesEnabled(false);

        processDataAndKml();

        if (mapBundle != null) {
            restoreState(mapBundle);
            mapBundle = null;
        }
    }
    
    /**
     * Passes the resolved name straight to the placemark, which may be null when no template or
     * map entry applied.
     */
    private void selectImageForPlacemark(OQPlacemark placemark,String iconName) {
        // The image is taken from a named drawable
        OQLog.logNotYetImplemented("Hardwired to named drawable");
        OQLog.logInfo("Hardwired drawable: %s",iconName);

        placemark.setImage(iconName);
    }

    /**
     * Relies on the same Marker hash code that addPlacemarkToMap stored; a marker that is not from
     * the data layer gives null.
     */
    private OQPlacemark findPlacemarkForMarker(Marker marker) {

        OQPlacemark markerPlacemark = null;
        Integer code = marker.hashCode();
        if (code != null)
            markerPlacemark = locationsByMarkerCode.get(code);

        return markerPlacemark;
    }

    /**
     * Called from ProcessTask's background thread for each item. An item whose query resolves to
     * an empty string, or to a point at exactly latitude 0 and longitude 0, gets no placemark and
     * so no pin.
     */
    private OQPlacemark getPlacemarkForItem(Object item) {

        OQMacroManager mm = OQApp.macroManager();
        String trimmedQuery = locationQuery.trim();
        String locationString = mm.resolveMacro(trimmedQuery, item, null);

        if (OQUtil.stringIsEmpty(locationString)) {
            OQLog.logWarning("Location query must not be empty.");
            return null;
        }

        LatLng point = OQApp.appDelegate().locationFromString(locationString);
        // A point at 0,0 is treated as an unresolved location, and the item is skipped.
        if (point.latitude == 0.0 && point.longitude == 0.0) return null;

        OQPlacemark placemark = new OQPlacemark(point);
        placemark.item = item;

        // Create a map value for placemark icon selection - could be in item for custom placemarks
        String iconName = null;
        // Icon lookup order, for example: pinIconMapField "status", an item whose status is
        // "open", and a value map {"open": "pin_green"} give "pin_green", and neither template is
        // consulted. With no match, pinIconTemplate is resolved, or else pinColorTemplate.
        if (!OQUtil.stringIsEmpty(pinIconMapField)) {
            Object fieldValue = OQUtil.valueForKeyPath(item,pinIconMapField);
            if (fieldValue != null) {
                iconName = pinIconValueMap.get(fieldValue);
            }
        }
        // If no value in pinIconMapField, use default matching precedence pinIconTemplate > pinColorTemplate
        // pinColorTemplate is more generic in that it could base on merely existence of key
        if (OQUtil.stringIsEmpty(iconName)) {

            iconName = pinIconTemplate;
            if (OQUtil.stringIsEmpty(iconName))
                iconName = pinColorTemplate;

            if (!OQUtil.stringIsEmpty(iconName)) {
                iconName = mm.resolveMacro(iconName,item);
            }
        }

        selectImageForPlacemark(placemark,iconName);

        return placemark;
    }

    /**
     * If the source is observable, it registers for updates; while the source is still loading it
     * shows the indicator, zooms to what is known and returns, and onDataSourceUpdated later
     * triggers reloadData. Otherwise it starts a fresh ProcessTask on the focused data.
     */
    public void processDataAndKml() {

        autoZoom = true;

        Object dataSource = resolvedDataSource();
        boolean doNotify = true;
        // A null source, or one that is not an OQDataSource, cannot be observed, so processing
        // starts at once.
        if (dataSource == null || !(dataSource instanceof OQDataStore.OQDataSource)) {
            doNotify = false;
        }

        if (doNotify) {
            OQDataStore ds = OQApp.dataStore();
            String sourceId = ds.getSourceIdForSource(dataSource);
            String shareKey = ds.getShareKeyForSource(dataSource);
            ds.notifyWhenDataSourceUpdated(this, sourceId, shareKey);

            boolean dataIsLoading = ((OQDataStore.OQDataSource) dataSource).isLoading();

            if (dataIsLoading) {
                showActivityIndicator();
                if (firstZoom || autoZoom) {
                    zoomToFit();
                }
                return;
            }
        }

        showActivityIndicator();

        // Storing the new task makes onPostExecute ignore the result of any task started before
        // it.
        processTask = new ProcessTask();
        processTask.execute(this, focusDataSource(), locations);
    }

    /**
     * Clearing locations and kmlParsers before processing forces the task to rebuild both the pins
     * and every KML layer.
     */
    @Override
    public void reloadAndRefreshDataSource() {
        super.reloadAndRefreshDataSource();
        removeAllLayers();
        locations.clear();
        locationsByMarkerCode.clear();
        kmlParsers.clear();
        selectedPlacemark = null;
        processDataAndKml();
    }

    /**
     * Leaves kmlParsers filled, so the task skips KML parsing and only rebuilds the data
     * placemarks.
     */
    public void reloadData() {
        removeLayer(kOQDataLayer);
        locations.clear();
        locationsByMarkerCode.clear();
        selectedPlacemark = null;
        processDataAndKml();
    }

    /**
     * Same reset as reloadAndRefreshDataSource, but without refreshing the data source through the
     * superclass.
     */
    public void reload() {
        removeAllLayers();
        locations.clear();
        locationsByMarkerCode.clear();
        kmlParsers.clear();
        selectedPlacemark = null;
        processDataAndKml();
    }

    /**
     * Loads the layer's resource synchronously, so it blocks its caller; it runs both in
     * ProcessTask and on the main thread in the reload actions. A parser is stored only when data
     * came back, so a failed load leaves any earlier parser for that layer in place.
     */
    public void parseKmlLayer(String layerName) {
        OQResourceManager rm = OQApp.resourceManager();
        Object resource = kmlLayers.get(layerName);

        byte[]kmlData = null;

        if (resource != null) {

            Hashtable<String,Object> props = rm.loadResourceDataSynchronous(resource,false);
            if (props != null)
                kmlData = (byte[])props.get("data");

            if (kmlData != null) {
                OQKMLParser parser = new OQKMLParser();
                parser.parseKML(kmlData);
                kmlParsers.put(layerName,parser);
            }
        }
    }

    /**
     * Runs on the main thread after each ProcessTask. Visible KML layers are added to the map, the
     * camera fits the content on the first run or while autoZoom is set, the stored map type is
     * reapplied, and the data pins are dropped last.
     */
    public void layersDidFinishProcessing() {

        needsDrop = true;
        Set<String> keys = kmlLayers.keySet();

        for (String key : keys)
            if (layerIsVisible(key))
                setLayerVisibility(key, true);

        // Zooming happens before dropPins, because getBoundingRegion reads placemark locations and
        // not markers.
        if (firstZoom || autoZoom)
            zoomToFit();

        firstZoom = false;

        setMapTypeToCurrent();
        resolveControls(true);
        resolveErrorView();
        hideActivityIndicator();

        // Data in DataStore may not have changed but drop new parsed overlays
        dropPins();
    }

    /**
     * Starts from the currently visible bounds, or a zero box when there is no map, and replaces
     * it only if at least one point was gathered. All data placemarks count whatever the data
     * layer's visibility; KML points and overlays count only for visible layers; the user location
     * counts when showsUserLocation is set or there is nothing else to fit.
     */
    private LatLngBounds getBoundingRegion() {

        LatLngBounds region;
        if (googleMap != null)
            region = googleMap.getProjection().getVisibleRegion().latLngBounds;
        else
            region = new LatLngBounds(new LatLng(0,0), new LatLng(0,0));

        int placemarkCount = locations.size();
        int layerCount = kmlParsers.size();
        OQApp app = OQApp.appDelegate();

        if (placemarkCount != 0 || layerCount != 0 || app.locationAvailable) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLng lastPoint = null;
            int points = 0;

            if (app.locationAvailable) {
                // With no placemarks and no parsed layers, the user location is included even when
                // it is not configured as shown.
                if (showsUserLocation || (placemarkCount == 0 && layerCount == 0)) {
                    lastPoint = app.getCurrentLocation();
                    builder.include(lastPoint);
                    points++;
                }
            }

            if (placemarkCount > 0) {
                
                for (OQPlacemark placemark : locations) {
                    lastPoint = placemark.location;
                    builder.include(lastPoint);
                    points++;
                }
            }

            if (layerCount > 0) {
                Set<Map.Entry<String,OQKMLParser>> entries = kmlParsers.entrySet();

                for (Map.Entry<String,OQKMLParser> entry : entries) {

                    String layerKey = entry.getKey();
                    OQKMLParser layer = entry.getValue();
                    if (layerIsVisible(layerKey)) {
                        ArrayList<KMLPlacemark> layerPoints = layer.points();
                        for (KMLPlacemark placemark : layerPoints)
                            for (LatLng location : placemark.locations()) {
                                lastPoint = location;
                                builder.include(lastPoint);
                                points++;
                            }

                        ArrayList<KMLPlacemark> overlays = layer.overlays();
                        for (KMLPlacemark overlay : overlays)
                            for (LatLng location : overlay.locations()) {
                                lastPoint = location;
                                builder.include(lastPoint);
                                points++;
                            }
                    }
                }
            }

            // A single point gets a small surrounding area so the bounds are not empty
            if (points == 1) {
                builder.include(new LatLng(
                        lastPoint.latitude + 0.01,
                        lastPoint.longitude + 0.01));
                builder.include(new LatLng(
                        lastPoint.latitude - 0.01,
                        lastPoint.longitude - 0.01));
            }

            if (points > 0)
                region = builder.build();

        }

        return region;
    }

    /**
     * The placemark is indexed only when adding it produced a marker, since lookups go through
     * that marker's hash code.
     */
    private void addPlacemarkToMap(OQPlacemark placemark) {
        placemark.addToMap(googleMap);

        if (placemark.marker != null) {
            int codeInt = placemark.marker.hashCode();
            locationsByMarkerCode.put(codeInt, placemark);
        }
    }

    /**
     * The index entry is removed under the same marker hash code it was stored with, before the
     * placemark leaves the map.
     */
    private void removePlacemarkFromMap(OQPlacemark placemark) {
        if (placemark.marker != null) {
            int codeInt = placemark.marker.hashCode();
            locationsByMarkerCode.remove(codeInt);
        }

        placemark.removeFromMap();
    }

    /**
     * Does nothing without a map, without placemarks or without a pending drop. When the data
     * layer is hidden, the pins are not added but needsDrop is still cleared, so they appear only
     * through a later visibility change.
     */
    private void dropPins() {

        if (googleMap == null) return;

        if (locations.size() == 0 || !needsDrop) return;

        if (layerIsVisible(kOQDataLayer)) {

            // The indicator frames the add loop only for more than 100 placemarks.
            if (locations.size() > 100)
                showActivityIndicator();

            for (OQPlacemark placemark : locations)
                addPlacemarkToMap(placemark);

            if (locations.size() > 100)
                hideActivityIndicator();
        }

        needsDrop = false;
    }

    /**
     * Stops observing, because reloadData goes through processDataAndKml, which registers again.
     */
    @Override
    public void onDataSourceUpdated(String sourceId, String shareKey) {
        OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this);

        if (isActivityIndicatorShowing())
            hideActivityIndicator();

        // Reload on the main thread
        Handler mainHandler = new Handler(OQApp.context().getMainLooper());
        Runnable layerReload = new Runnable() {
            @Override
            public void run() {
                reloadData();
            }
        };
        mainHandler.post(layerReload);
        
        resolveErrorView();
    }

    /**
     * The superclass applies the values first. Data-related keys remove and clear the placemarks,
     * and KML-related keys remove and clear every parsed layer and rebuild layerVisibility.
     * pinColorTemplate and pinIconTemplate are in both groups. Processing runs once at the end,
     * and only if either group matched.
     */
    @Override
    public void applyProperties(Hashtable<String,Object> properties) {
        super.applyProperties(properties);

        boolean needsProcessing = false;

        // Changes affecting the data layer drop the current placemarks
        if (properties.containsKey("dataSource") || properties.containsKey("dataSourceId")
                || properties.containsKey("dataSourceKeyPath") || properties.containsKey("locationQuery")
                || properties.containsKey("calloutTitleDisplayTemplate")
                || properties.containsKey("calloutSubtitleDisplayTemplate")
                || properties.containsKey("pinColorTemplate") || properties.containsKey("pinIconTemplate")
                || properties.containsKey("pinIconMapField") || properties.containsKey("pinIconValueMap")
                || properties.containsKey("leftCalloutAccessoryAction")
                || properties.containsKey("rightCalloutAccessoryAction") || properties.containsKey("animatesDrop")
                || properties.containsKey("showsUserLocation")) {

            if (locations.size() > 0) {
                removePlacemarks(locations);
                locations.clear();
                locationsByMarkerCode.clear();
            }
            needsProcessing = true;
        }

        // Changes affecting the KML layers drop the parsed layers
        if (properties.containsKey("kmlLayers") || properties.containsKey("kmlLayerPlacemarkIcons")
                || properties.containsKey("pinColorTemplate") || properties.containsKey("pinIconTemplate")
                || properties.containsKey("showsKmlLayers")) {

            for (Map.Entry<String,OQKMLParser> entry : kmlParsers.entrySet()) {
                OQKMLParser parser = entry.getValue();
                removePlacemarks(parser.overlays());
                removePlacemarks(parser.points());
            }
            kmlParsers.clear();

            // The data layer keeps its current visibility, while each KML layer goes back to
            // showsKmlLayers.
            boolean dataLayerVisible = layerIsVisible(kOQDataLayer);
            layerVisibility.clear();
            layerVisibility.put(kOQDataLayer, dataLayerVisible);

            for (Map.Entry<String,Object> entry : kmlLayers.entrySet())
                layerVisibility.put(entry.getKey(), showsKmlLayers);

            needsProcessing = true;
        }

        if (needsProcessing)
            processDataAndKml();
    }

    /**
     * Only turns off the map's my-location layer; showsUserLocation is left as it is.
     */
    public void hideUserLocation() {
        if (googleMap != null)
            googleMap.setMyLocationEnabled(false);
    }

    /**
     * When location is not available yet, the layer is not enabled in this call. A later call,
     * after location becomes available, does that.
     */
    public void showUserLocation() {
        if (googleMap == null) return;

        if (OQApp.sharedInstance().locationAvailable) {
            OQApp.sharedInstance().getCurrentLocation();
            googleMap.setMyLocationEnabled(true);
        } else {
            // Allow the location permission to be requested again
            if (OQApp.activity() != null)
                ((OQMainActivity) OQApp.activity()).alreadyRequested = false;
            OQApp.sharedInstance().getCurrentLocation();
        }
    }

    /**
     * Decides from the map's own my-location state, not from showsUserLocation.
     */
    public void toggleUserLocationVisibility() {
        if (googleMap == null) return;

        if (googleMap.isMyLocationEnabled())
            hideUserLocation();
        else
            showUserLocation();
    }

    /**
     * Case-insensitive, for example "ON" shows and "Off" hides; an empty string or any other word
     * does nothing.
     */
    public void setUserLocationVisibility(String state) {
        if (OQUtil.stringIsEmpty(state)) return;

        String lowerState = state.toLowerCase();
        if (OQUtil.OQEqual(lowerState, "on"))
            showUserLocation();
        else if (OQUtil.OQEqual(lowerState, "off"))
            hideUserLocation();
    }

    /**
     * True only when user location is configured as shown and the current location lies within the
     * visible bounds; it does not check whether the my-location layer is enabled.
     */
    public boolean userLocationVisible() {
        if (googleMap == null) return false;

        LatLngBounds region = googleMap.getProjection().getVisibleRegion().latLngBounds;
        return showsUserLocation && region.contains(OQApp.appDelegate().getCurrentLocation());
    }

    /**
     * The chosen type is also recorded in the app status value "map_display_type", which
     * setMapTypeToCurrent reads back.
     */
    public void mapTypeStandard() {
        if (googleMap != null) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            OQApp.appDelegate().setStatusValue("standard", "map_display_type");
        }
    }

    public void mapTypeSatellite() {
        if (googleMap != null) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            OQApp.appDelegate().setStatusValue("satellite", "map_display_type");
        }
    }

    public void mapTypeHybrid() {
        if (googleMap != null) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            OQApp.appDelegate().setStatusValue("hybrid", "map_display_type");
        }
    }

    /**
     * Case-insensitive match on "standard", "hybrid" or "satellite"; any other value is ignored.
     */
    public void setMapType(String type) {
        if (OQUtil.stringIsEmpty(type)) return;

        String lowerType = type.toLowerCase();
        if (OQUtil.OQEqual(lowerType, "standard"))
            mapTypeStandard();
        else if (OQUtil.OQEqual(lowerType, "hybrid"))
            mapTypeHybrid();
        else if (OQUtil.OQEqual(lowerType, "satellite"))
            mapTypeSatellite();
    }

    /**
     * Any type other than hybrid or satellite, and the no-map case, reports "standard".
     */
    public String mapType() {
        if (googleMap != null) {
            int type = googleMap.getMapType();
            if (type == GoogleMap.MAP_TYPE_HYBRID) return "hybrid";
            if (type == GoogleMap.MAP_TYPE_SATELLITE) return "satellite";
        }
        return "standard";
    }

    /**
     * Reports true with no map, which matches mapType returning "standard" in that case.
     */
    public boolean isMapTypeStandard() {
        if (googleMap == null) return true;
        return googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL;
    }

    public boolean isMapTypeSatellite() {
        if (googleMap == null) return false;
        return googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
    }

    public boolean isMapTypeHybrid() {
        if (googleMap == null) return false;
        return googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID;
    }

    /**
     * Falls back to "standard" when no type has been recorded.
     */
    public void setMapTypeToCurrent() {
        String current = OQApp.appDelegate().statusValueForKey("map_display_type");
        setMapType(OQUtil.stringIsEmpty(current) ? "standard" : current);
    }

    /**
     * Animates to the current location at zoom level 15, and only when location is available and
     * configured as shown.
     */
    public void zoomToUser() {
        if (OQApp.sharedInstance().locationAvailable && showsUserLocation && googleMap != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(OQApp.appDelegate().getCurrentLocation(), 15.0f);
            googleMap.animateCamera(update);
        }
    }

    /**
     * Fits getBoundingRegion with 40 dp of padding. It uses the newLatLngBounds form that takes
     * explicit dimensions, so it also works before the view has been laid out.
     */
    public void zoomToFit() {
        if (googleMap == null) return;

        LatLngBounds region = getBoundingRegion();
        int padding = OQUtil.dpToPx(40);
        int width = mapView.getWidth();
        int height = mapView.getHeight();

        // The map view may not be laid out yet - use the display size instead
        if (width == 0) {
            DisplayMetrics metrics = OQApp.resources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }

        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(region, width, height, padding);
        googleMap.animateCamera(update);
    }

    public void zoomToLayer(String layerKey) {
        OQLog.logNotYetImplemented();
    }

    /**
     * A layer with no entry reads as hidden.
     */
    private boolean layerIsVisible(String layerKey) {
        if (layerVisibility.containsKey(layerKey))
            return layerVisibility.get(layerKey);
        return false;
    }

    /**
     * Each element is either an OQPlacemark, which is also removed from the marker index, or is
     * cast to KMLPlacemark; any other type throws ClassCastException.
     */
    private void removePlacemarks(ArrayList<?> placemarks) {
        for (Object placemark : placemarks) {
            if (placemark instanceof OQPlacemark)
                removePlacemarkFromMap((OQPlacemark) placemark);
            else
                ((KMLPlacemark) placemark).removeFromMap();
        }
    }

    /**
     * Takes the layer's objects off the map but keeps the placemarks, the parser and the recorded
     * visibility. A KML name with no parser does nothing.
     */
    public void removeLayer(String layerKey) {
        if (OQUtil.OQEqual(layerKey, kOQDataLayer)) {
            removePlacemarks(locations);
            return;
        }

        OQKMLParser parser = kmlParsers.get(layerKey);
        if (parser != null) {
            removePlacemarks(parser.overlays());
            removePlacemarks(parser.points());
        }
    }

    public void removeLayers(ArrayList<String> layerKeys) {
        for (String layerKey : layerKeys)
            removeLayer(layerKey);
    }

    /**
     * Goes through the configured KML names; names that were never parsed do nothing in
     * removeLayer.
     */
    public void removeAllLayers() {
        removeLayer(kOQDataLayer);
        for (String layerKey : kmlLayers.keySet())
            removeLayer(layerKey);
    }

    /**
     * Each object is removed before it may be added again, so a redraw replaces what is on the map
     * rather than adding a second copy. Visibility comes from layerVisibility, with a missing
     * entry meaning hidden.
     */
    private void redrawLayer(String layerKey) {
        if (googleMap == null) return;

        boolean visible = false;

        if (OQUtil.OQEqual(layerKey, kOQDataLayer)) {
            if (layerVisibility.containsKey(layerKey))
                visible = layerVisibility.get(layerKey);

            for (OQPlacemark placemark : locations) {
                removePlacemarkFromMap(placemark);
                if (visible)
                    addPlacemarkToMap(placemark);
            }
            return;
        }

        OQKMLParser parser = kmlParsers.get(layerKey);
        Object icon = kmlLayerPlacemarkIcons.get(layerKey);

        if (parser != null) {
            ArrayList<KMLPlacemark> overlays = parser.overlays();
            ArrayList<KMLPlacemark> layerPoints = parser.points();

            if (layerVisibility.containsKey(layerKey))
                visible = layerVisibility.get(layerKey);

            for (KMLPlacemark overlay : overlays) {
                overlay.removeFromMap();
                if (visible)
                    overlay.addToMap(googleMap);
            }

            for (KMLPlacemark point : layerPoints) {
                point.removeFromMap();
                if (visible) {
                    OQLog.logNotYetImplemented("Custom pin offset");
                    // The layer's configured icon is applied to each point just before it is
                    // added.
                    point.setCustomImageWithCenterOffset(icon, null);
                    point.addToMap(googleMap);
                }
            }
        }
    }

    /**
     * KML layers are redrawn first and the data layer last.
     */
    private void redrawAllLayers() {
        for (String layerKey : kmlLayers.keySet())
            redrawLayer(layerKey);

        redrawLayer(kOQDataLayer);
    }

    /**
     * Adds or removes objects without removing them first, and records the new state. For a KML
     * name with no parser, nothing is drawn and no visibility is recorded, while the data layer's
     * state is always recorded.
     */
    public void setLayerVisibility(String layerKey, boolean visible) {
        if (googleMap == null) return;

        if (OQUtil.OQEqual(layerKey, kOQDataLayer)) {
            for (OQPlacemark placemark : locations) {
                if (visible)
                    addPlacemarkToMap(placemark);
                else
                    removePlacemarkFromMap(placemark);
            }
            layerVisibility.put(layerKey, visible);
            return;
        }

        OQKMLParser parser = kmlParsers.get(layerKey);
        Object icon = kmlLayerPlacemarkIcons.get(layerKey);

        if (parser != null) {
            ArrayList<KMLPlacemark> overlays = parser.overlays();
            ArrayList<KMLPlacemark> layerPoints = parser.points();

            for (KMLPlacemark overlay : overlays) {
                if (visible)
                    overlay.addToMap(googleMap);
                else
                    overlay.removeFromMap();
            }

            for (KMLPlacemark point : layerPoints) {
                if (visible) {
                    OQLog.logNotYetImplemented("Custom pin offset");
                    point.setCustomImageWithCenterOffset(icon, null);
                    point.addToMap(googleMap);
                } else {
                    point.removeFromMap();
                }
            }

            layerVisibility.put(layerKey, visible);
        }
    }

    // Returns true if the visibility of the layer actually changed
    public boolean changeLayerVisibility(String layerKey, boolean visible) {
        boolean changed = false;
        Boolean current = false;

        if (layerVisibility.containsKey(layerKey))
            current = layerVisibility.get(layerKey);

        if (current != null && current.booleanValue() != visible) {
            setLayerVisibility(layerKey, visible);
            changed = true;
        }

        return changed;
    }

    /**
     * Zooms only when the visibility really changed and autoZoom is set.
     */
    public void showLayer(String layerKey) {
        if (changeLayerVisibility(layerKey, true) && autoZoom)
            zoomToFit();
    }

    public void hideLayer(String layerKey) {
        if (changeLayerVisibility(layerKey, false) && autoZoom)
            zoomToFit();
    }

    public void toggleLayerVisibility(String layerKey) {
        if (changeLayerVisibility(layerKey, !layerIsVisible(layerKey)) && autoZoom)
            zoomToFit();
    }

    /**
     * For a KML layer, hiding first removes the old parser's objects from the map, reparsing
     * replaces the parser, and showing again adds the new parser's objects.
     */
    public void reloadLayer(String layerKey) {
        if (OQUtil.OQEqual(layerKey, kOQDataLayer)) {
            super.reloadAndRefreshDataSource();
            if (locations.size() > 0)
                removeLayer(kOQDataLayer);
            locations.clear();
            locationsByMarkerCode.clear();
            processDataAndKml();
        }

        boolean visible = layerIsVisible(layerKey);
        if (visible)
            setLayerVisibility(layerKey, false);

        parseKmlLayer(layerKey);

        if (visible)
            setLayerVisibility(layerKey, true);

        if (autoZoom)
            zoomToFit();
    }

    /**
     * Only names that are configured KML layers, or the data layer key, are acted on; other names
     * in the list are ignored.
     */
    public void showLayers(ArrayList<String> layerKeys) {
        boolean changed = false;

        for (String layerKey : kmlLayers.keySet())
            if (OQUtil.indexForStringInArrayList(layerKeys, layerKey) >= 0 && changeLayerVisibility(layerKey, true))
                changed = true;

        if (OQUtil.indexForStringInArrayList(layerKeys, kOQDataLayer) >= 0 && changeLayerVisibility(kOQDataLayer, true))
            changed = true;

        if (autoZoom && changed)
            zoomToFit();
    }

    /**
     * Same filtering as showLayers, but hides each matching layer.
     */
    public void hideLayers(ArrayList<String> layerKeys) {
        boolean changed = false;

        for (String layerKey : kmlLayers.keySet())
            if (OQUtil.indexForStringInArrayList(layerKeys, layerKey) >= 0 && changeLayerVisibility(layerKey, false))
                changed = true;

        if (OQUtil.indexForStringInArrayList(layerKeys, kOQDataLayer) >= 0 && changeLayerVisibility(kOQDataLayer, false))
            changed = true;

        if (autoZoom && changed)
            zoomToFit();
    }

    /**
     * Each matching layer is set to the opposite of its current visibility.
     */
    public void toggleLayersVisibility(ArrayList<String> layerKeys) {
        boolean changed = false;

        for (String layerKey : kmlLayers.keySet())
            if (OQUtil.indexForStringInArrayList(layerKeys, layerKey) >= 0
                    && changeLayerVisibility(layerKey, !layerIsVisible(layerKey)))
                changed = true;

        if (OQUtil.indexForStringInArrayList(layerKeys, kOQDataLayer) >= 0
                && changeLayerVisibility(kOQDataLayer, !layerIsVisible(kOQDataLayer)))
            changed = true;

        if (autoZoom && changed)
            zoomToFit();
    }

    /**
     * Each matching KML layer is hidden, reparsed and shown again just as in reloadLayer; the data
     * layer, if listed, goes through reloadLayer last.
     */
    public void reloadLayers(ArrayList<String> layerKeys) {
        for (String layerKey : kmlLayers.keySet()) {
            if (OQUtil.indexForStringInArrayList(layerKeys, layerKey) >= 0) {
                boolean visible = layerIsVisible(layerKey);
                if (visible)
                    setLayerVisibility(layerKey, false);

                parseKmlLayer(layerKey);

                if (visible)
                    setLayerVisibility(layerKey, true);
            }

            if (autoZoom)
                zoomToFit();
        }

        if (OQUtil.indexForStringInArrayList(layerKeys, kOQDataLayer) >= 0)
            reloadLayer(kOQDataLayer);
    }

    /**
     * Covers only the configured KML layers; the data layer is left as it is.
     */
    public void showAllKmlLayers() {
        boolean changed = false;

        for (String layerKey : kmlLayers.keySet())
            if (changeLayerVisibility(layerKey, true))
                changed = true;

        if (autoZoom && changed)
            zoomToFit();
    }

    /**
     * Unlike the other bulk actions, no zoom follows.
     */
    public void hideAllKmlLayers() {
        for (String layerKey : kmlLayers.keySet())
            changeLayerVisibility(layerKey, false);
    }

    public void toggleAllKmlLayersVisibility() {
        boolean changed = false;

        for (String layerKey : kmlLayers.keySet())
            if (changeLayerVisibility(layerKey, !layerIsVisible(layerKey)))
                changed = true;

        if (autoZoom && changed)
            zoomToFit();
    }

    /**
     * Reparses every configured layer on the calling thread, wrapping each in a hide and show when
     * it was visible.
     */
    public void reloadAllKmlLayers() {
        for (String layerKey : kmlLayers.keySet()) {
            boolean visible = layerIsVisible(layerKey);
            if (visible)
                setLayerVisibility(layerKey, false);

            parseKmlLayer(layerKey);

            if (visible)
                setLayerVisibility(layerKey, true);
        }

        if (autoZoom)
            zoomToFit();
    }

    /**
     * Shows every KML layer and the data layer, and zooms once if any of them changed.
     */
    public void showAllLayers() {
        boolean changed = false;

        for (String layerKey : kmlLayers.keySet())
            if (changeLayerVisibility(layerKey, true))
                changed = true;

        if (changeLayerVisibility(kOQDataLayer, true))
            changed = true;

        if (autoZoom && changed)
            zoomToFit();
    }

    public void hideAllLayers() {
        boolean changed = false;

        for (String layerKey : kmlLayers.keySet())
            if (changeLayerVisibility(layerKey, false))
                changed = true;

        if (changeLayerVisibility(kOQDataLayer, false))
            changed = true;

        if (autoZoom && changed)
            zoomToFit();
    }

    public void toggleAllLayersVisibility() {
        boolean changed = false;

        for (String layerKey : kmlLayers.keySet())
            if (changeLayerVisibility(layerKey, !layerIsVisible(layerKey)))
                changed = true;

        if (changeLayerVisibility(kOQDataLayer, !layerIsVisible(kOQDataLayer)))
            changed = true;

        if (autoZoom && changed)
            zoomToFit();
    }

    /**
     * The clearing here is repeated by reloadAndRefreshDataSource, which also refreshes the source
     * and starts processing.
     */
    public void reloadAllLayers() {
        removeAllLayers();
        locations.clear();
        locationsByMarkerCode.clear();
        kmlParsers.clear();
        reloadAndRefreshDataSource();
    }

    /**
     * This task rebuilds placemarks only when locations is empty, and parses KML only when
     * kmlParsers is empty. Callers clear these collections first to force a rebuild. args[0] is
     * the controller and args[1] is the data: either an ArrayList of items or a single item. The
     * result holds the rebuilt placemarks, which onPostExecute puts in place on the main thread.
     */
    private class ProcessTask extends AsyncTask<Object, Void, Hashtable<String,Object>> {

        /**
         * Assigned from args[0]; the task body itself works on the enclosing controller's fields.
         */
        OQMapViewController controller;

        /**
         * Runs on a background thread, reading locations and kmlLayers while it parses. The result
         * has a "locations" entry only when pins were rebuilt; that entry may be an empty list if
         * no item resolved to a location.
         */
        @Override
        protected Hashtable<String,Object> doInBackground(Object... args) {

            OQLog.logInfo("Starting thread: OQMapViewController processLayers thread");
            controller = (OQMapViewController)args[0];
            Object data = args[1];
            Hashtable<String,Object> result = new Hashtable<>();

            if (locations.size() == 0 && data != null) {
                ArrayList<OQPlacemark> pins = new ArrayList<>();

                // An ArrayList gives one resolution per element; any other non-null value is
                // treated as a single item.
                if (data instanceof ArrayList<?>) {

                    for (Object item : (ArrayList<?>)data) {
                        OQPlacemark placemark = getPlacemarkForItem(item);
                        if (placemark != null)
                            pins.add(placemark);
                    }

                } else {
                    OQPlacemark placemark = getPlacemarkForItem(data);
                    if (placemark != null)
                        pins.add(placemark);
                }

                result.put("locations", pins);
            }

            // Parse the KML layers if none are parsed yet
            if (kmlParsers.size() == 0) {

                // Parsed layers go straight into kmlParsers rather than into the result.
                Set<String>layers = kmlLayers.keySet();

                for (String layerKey : layers) {
                    parseKmlLayer(layerKey);
                }
            }

            return result;
        }

        /**
         * Runs on the main thread. The placemark list is swapped in here, and the finishing step
         * is posted so that it runs after this callback returns.
         */
        @Override
        protected void onPostExecute(Hashtable<String, Object> result) {
            super.onPostExecute(result);

            // A task started later by a reload or update finishes instead of this one.
            if (this != processTask) return;
            if (result.containsKey("locations"))
                locations = (ArrayList<OQPlacemark>) result.get("locations");

            // Finish processing on the main thread
            Handler mainHandler = new Handler(OQApp.context().getMainLooper());
            Runnable layerFinish = new Runnable() {
                @Override
                public void run() {
                    layersDidFinishProcessing();
                }
            };
            mainHandler.post(layerFinish);
        }
    }

    /**
     * One inflated view is reused for every marker. Because getInfoWindow always returns it, the
     * map never falls back to getInfoContents.
     */
    class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mWindow;
        private final OQMapViewController controller;

        /**
         * Inflated with no parent, because the view is handed to the map rather than placed in a
         * layout.
         */
        MapInfoWindowAdapter(OQMapViewController c) {
            controller = c;
            LayoutInflater li = controller.getActivity().getLayoutInflater();
            mWindow = li.inflate(OQUtil.resourceIdFromName("map_info_window","layout"),null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        /**
         * Finds the owner of the marker by identity: first in the data placemarks, then in each
         * parsed layer's points; overlays are not searched. The left accessory image is cleared,
         * and the right one always shows the disclosure drawable.
         */
        private void render(Marker marker, View view) {
            selectedPlacemark = null;

            for (OQPlacemark placemark : locations) {
                if (marker == placemark.marker)
                    selectedPlacemark = placemark;
            }

            if (selectedPlacemark == null) {
                // Check every point of each KML layer for the marker
                Set<String> keys = kmlParsers.keySet();
                for (String key : keys) {
                    OQKMLParser parser = kmlParsers.get(key);
                    Iterator<KMLPlacemark> pointIterator = parser.points().iterator();
                    while (pointIterator.hasNext()) {
                        KMLPlacemark kmlPlacemark = pointIterator.next();
                        if (marker == kmlPlacemark.getShape())
                            selectedPlacemark = kmlPlacemark;
                    }
                    // Stops at the first layer that contains the marker.
                    if (selectedPlacemark != null) break;
                }
            }

            OQConfiguredAction leftAction = leftCalloutAccessoryAction;
            OQConfiguredAction rightAction = rightCalloutAccessoryAction;

            int disclosure = OQUtil.resourceIdFromName("btn_accessory_disclosure_indicator","drawable");

            int leftId = OQUtil.resourceIdFromName("leftAccessory", "id");

            // A resource id of 0 is skipped, so a layout without the accessory views still
            // renders.
            if (leftId != 0) {
                ImageView left = (ImageView) view.findViewById(leftId);
                if (left != null)
                    left.setImageResource(0);
            }

            int rightId = OQUtil.resourceIdFromName("rightAccessory", "id");

            if (rightId != 0) {
                ImageView right = (ImageView) view.findViewById(rightId);
                if (right != null)
                    right.setImageResource(disclosure);
            }

            // For data pins the title comes from onMarkerClick. A null title sets empty text, so
            // the reused view does not keep the previous marker's text.
            String title = marker.getTitle();
            TextView tvTitle = ((TextView) view.findViewById(OQUtil.resourceIdFromName("title", "id")));

            if (title != null) {
                // Spannable string allows us to edit the formatting of the text.
                SpannableString titleText = new SpannableString(title);
                tvTitle.setText(titleText);            
            } else {
                tvTitle.setText("");
            }

            String snippet = marker.getSnippet();
            // Set to empty when null for the same reason: the single window view is shared by all
            // markers.
            TextView tvSnippet = ((TextView) view.findViewById(OQUtil.resourceIdFromName("subtitle", "id")));
            if (snippet != null) {
                SpannableString snippetText = new SpannableString(snippet);
                tvSnippet.setText(snippetText);
            } else {
                tvSnippet.setText("");
            }
            
        }
    }
}
