package platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dd.plist.PropertyListParser;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import controllers.OQMainActivity;
import controllers.OQViewController;
import dataType.OQDataTypeHelper;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The application: holds one of each manager, the foreground activity, the app's info dictionary
 * (assets/Info.plist) and device facts, and does the start-up bookkeeping read by $APP(...).
 */
public class OQApp extends Application {

	private static OQApp instance;
	private static Activity currentActivity;
	private static OQViewController viewMacroController;

	private OQActionManager actionManager;
	private OQConfigManager configManager;
	private OQControllerManager controllerManager;
	private OQDataStore dataStore;
	private OQDataTypeHelper dataTypeHelper;
	private OQMacroManager macroManager;
	private OQResourceManager resourceManager;
	private OQStyleManager styleManager;
	private Hashtable<String, Object> infoDictionary;
	private Hashtable<String, String> device;

	/** True from process start until the first config is displayed. */
	public boolean launching = true;
	public boolean reloadNeeded;
	public boolean optInAnswered;
	public int appStarts;
	public boolean blockShake;
	public boolean forceUpdate;
	public boolean locationAvailable;
	public boolean googlePlayServicesAvailable;
	public Map<String, String> status = new Hashtable<>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		configManager = new OQConfigManager();
		dataTypeHelper = new OQDataTypeHelper();
		macroManager = new OQMacroManager();
		resourceManager = new OQResourceManager();
		styleManager = new OQStyleManager();
		actionManager = new OQActionManager();
		dataStore = new OQDataStore();
		controllerManager = new OQControllerManager();
		googlePlayServicesAvailable = MapsInitializer.initialize(this) == 0;
	}

	public static OQApp appDelegate() {
		return instance;
	}

	public static OQApp sharedInstance() {
		return instance;
	}

	public static Context context() {
		return instance.getApplicationContext();
	}

	public static Resources resources() {
		return instance.getResources();
	}

	/** The activity in front (set by each activity's onResume). */
	public static Activity activity() {
		return currentActivity;
	}

	public static void setAppActivity(Activity activity) {
		currentActivity = activity;
	}

	/** The main activity when it is in front, else null. */
	public static OQMainActivity mainActivity() {
		return currentActivity instanceof OQMainActivity ? (OQMainActivity) currentActivity : null;
	}

	public static OQActionManager actionManager() {
		return instance.actionManager;
	}

	public static OQConfigManager configManager() {
		return instance.configManager;
	}

	public static OQControllerManager controllerManager() {
		return instance.controllerManager;
	}

	public static OQDataStore dataStore() {
		return instance.dataStore;
	}

	public static OQDataTypeHelper dataTypeHelper() {
		return instance.dataTypeHelper;
	}

	public static OQMacroManager macroManager() {
		return instance.macroManager;
	}

	public static OQResourceManager resourceManager() {
		return instance.resourceManager;
	}

	public static OQStyleManager styleManager() {
		return instance.styleManager;
	}

	/** The bundled assets/Info.plist: CFBundleVersion, OQAppId, OQConfigurationUrl. */
	public static synchronized Hashtable<String, Object> infoDictionary() {
		if (instance.infoDictionary == null) {
			instance.infoDictionary = new Hashtable<>();
			try (InputStream in = context().getAssets().open("Info.plist")) {
				instance.infoDictionary.putAll((Hashtable<String, Object>) OQSerialize.objectFromPropertyList(PropertyListParser.parse(in)));
			} catch (Exception e) {
				OQLog.logException(e);
			}
		}
		return instance.infoDictionary;
	}

	/** Device facts read by $DEVICE(key). uniqueOQIdentifier is made once and kept in prefs. */
	public static synchronized Hashtable<String, String> Device() {
		if (instance.device == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
			String uniqueId = prefs.getString("oq_unique_identifier", null);
			if (uniqueId == null) {
				uniqueId = UUID.randomUUID().toString();
				prefs.edit().putString("oq_unique_identifier", uniqueId).apply();
			}
			Hashtable<String, String> facts = new Hashtable<>();
			facts.put("uniqueOQIdentifier", uniqueId);
			facts.put("model", String.valueOf(Build.MODEL));
			facts.put("systemName", "Android");
			facts.put("systemVersion", String.valueOf(Build.VERSION.RELEASE));
			instance.device = facts;
		}
		return instance.device;
	}

	/** The controller $VIEW(...) reads; after each navigation the main activity's current one. */
	public static OQViewController viewMacroViewController() {
		if (viewMacroController == null && mainActivity() != null) {
			return mainActivity().viewController();
		}
		return viewMacroController;
	}

	public static void setViewMacroViewController(OQViewController controller) {
		viewMacroController = controller;
	}

	/**
	 * Start-up bookkeeping read by $APP(...): counts app starts and records the first run, which is
	 * also the last reset of the count (nothing else resets it).
	 */
	public void applicationDidFinishLaunchingWithOptions(Object options) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		appStarts = prefs.getInt("oq_appstarts", 0) + 1;
		optInAnswered = prefs.getBoolean("oq_opt_in_answered", false);
		SharedPreferences.Editor editor = prefs.edit().putInt("oq_appstarts", appStarts);
		if (!prefs.contains("oq_first_run_datetime")) {
			String now = dataTypeHelper.getDisplayStringForPathObject(OQUtil.now(), "dt[gmt]");
			editor.putString("oq_first_run_datetime", now).putString("oq_last_reset_datetime", now);
		}
		editor.apply();
	}

	/** After the splash's background load: shows the working config, which replaces the splash. */
	public void loadConfigurationIfNeeded() {
		if (!launching && !reloadNeeded) {
			return;
		}
		if (configManager.workingConfig == null) {
			OQLog.logCritical("No configuration to display");
			return;
		}
		launching = false;
		reloadNeeded = false;
		configManager.displayWorkingConfig(false);
	}

	/** Asks once whether the user opts in; the answer is kept in prefs oq_opt_in. */
	public void promptForOptIn(Activity activity) {
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				optInAnswered = true;
				PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("oq_opt_in_answered", true)
						.putBoolean("oq_opt_in", which == DialogInterface.BUTTON_POSITIVE).apply();
			}
		};
		new AlertDialog.Builder(activity).setCancelable(false).setTitle(OQUtil.localizedString("strOptInTitle"))
				.setMessage(OQUtil.localizedString("strOptInMessage")).setPositiveButton(OQUtil.localizedString("strYes"), answer)
				.setNegativeButton(OQUtil.localizedString("strNo"), answer).show();
	}

	public void setStatusValue(String value, String key) {
		status.put(key, value);
	}

	public String statusValueForKey(String key) {
		return status.get(key);
	}

	/** The last known location, or 0,0 when none is known. */
	public LatLng getCurrentLocation() {
		OQMainActivity main = mainActivity();
		Location location = main == null ? null : main.getLocation();
		return location == null ? new LatLng(0.0, 0.0) : new LatLng(location.getLatitude(), location.getLongitude());
	}

	public Address getCurrentAddress() {
		OQMainActivity main = mainActivity();
		return main == null ? null : main.getAddress();
	}

	/** "lat,lng" text, else the geocoder's first match for the text; 0,0 when neither gives one. */
	public LatLng locationFromString(String text) {
		String[] parts = text.split(",");
		if (parts.length == 2) {
			try {
				return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
			} catch (NumberFormatException e) {
				// not coordinates: geocode the text below
			}
		}
		// Only commas and white space (an item without coordinates): nothing to look up.
		if (text.matches("[,\\s]*")) {
			return new LatLng(0.0, 0.0);
		}
		try {
			List<Address> found = new Geocoder(this, Locale.getDefault()).getFromLocationName(text, 1);
			if (found != null && !found.isEmpty() && found.get(0).hasLatitude()) {
				return new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
			}
		} catch (Exception e) {
			OQLog.logWarning("Unable to geocode: %s", text);
		}
		return new LatLng(0.0, 0.0);
	}

	/** The current config's ostrings entry for id, as stored; nothing is decoded. */
	public String obfuscatedString(String id) {
		OQConfig config = configManager.currentConfig;
		Object stored = config == null || id == null ? null : config.ostrings.get(id);
		return stored == null ? null : stored.toString();
	}
}
