/*
 * Hosts the app's screens either in a bottom tab host, where each tab's container fragment keeps
 * its own stack, or in a single content frame driven by the fragment back stack. The choice is
 * made once in onCreate from the root controller definition's class name and kept in tabbed, which
 * every navigation method branches on. pushController, popController and the pop-to methods move
 * between screens and keep the action bar's Up arrow in step with controllerStackDepth. Back and
 * Up both go through popController, which uses finishWarning to require a second press before
 * leaving. onActivityResult routes barcode scan and WebView file-chooser results, and getLocation
 * and getAddress cache the last known fix and its geocoded address.
 */
package controllers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import platform.OQActionManager;
import platform.OQApp;
import platform.OQControllerDefinition;
import platform.OQLog;
import platform.OQUtil;
import platform.PermissionUtils;

public class OQMainActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener, FragmentManager.OnBackStackChangedListener {

	/**
	 * Set in onCreate only when tabbed and null otherwise, so every tabbed-only path must check
	 * tabbed before using it.
	 */
	FragmentTabHost tabHost;
	OQTabBarController tabBarController;
	/**
	 * True from a tab change until the posted tabDidChange runs on the main looper.
	 */
	public boolean suppressControllerAnimation;
	boolean tabbed;

	/**
	 * Written only in tabDidChange, so while onTabChanged runs it still holds the previous tab's
	 * id.
	 */
	String currentTabId;

	/**
	 * Set before a location permission request so that getLocation does not ask a second time;
	 * onStart sets it on each start that finds the permission missing.
	 */
	public boolean alreadyRequested = false;

	/**
	 * While true, the next back press that pops nothing shows a toast and clears it, and the press
	 * after that leaves; pushController and onTabChanged set it back to true.
	 */
	boolean finishWarning = true;

	int logServiceRequestCode = 106;

	WebView web;

	ProgressBar progressBar;

	/**
	 * Callback for API 21 and higher that onActivityResult fills from a REQUEST_SELECT_FILE result
	 * and then clears, so it is answered only once.
	 */
	public ValueCallback<Uri[]> uploadMessage; // used for file uploads 5+

	/**
	 * Request code that onActivityResult matches for file-chooser results on API 21 and higher.
	 */
	public static final int REQUEST_SELECT_FILE = 100;
	/**
	 * Request code for the pre-API 21 single-file chooser path.
	 */
	protected static final int FILECHOOSER_RESULTCODE = 1;

	private FusedLocationProviderClient mFusedLocationClient;

	/**
	 * Written only by the success listener in getLocation, and only with a non-null fix, so an
	 * empty lookup keeps the previous value.
	 */
	private Location lastLocation;
	/**
	 * Once set, getAddress returns it without geocoding again, even after lastLocation moves.
	 */
	private Address lastAddress;

	/**
	 * Request code passed to PermissionUtils for the fine location request.
	 */
	private static final int ACCESS_LOCATION_CODE = 17;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Note: Need to handle this result from separate activity for barcode
		// reader

		IntentResult barcodeResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, data);
		// IntentIntegrator returns a result only for its own scan request code; inside that
		// branch, null contents means the user backed out of the scanner.
		if (barcodeResult != null) {
			if (barcodeResult.getContents() == null) {
				OQActionManager.sharedInstance().scanCodeDidCancel(
						new Exception());
			} else {
				OQActionManager.sharedInstance().scanCodeDidSucceed(
						barcodeResult.getFormatName(),
						barcodeResult.getContents());
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// upload from webview result for api 21 and higher
			if (requestCode != REQUEST_SELECT_FILE) {
				return;
			}
			// A REQUEST_SELECT_FILE result with no pending callback is dropped, and on API 21 and
			// higher other request codes never reach super.
			if (uploadMessage == null)
				return;
			uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams
					.parseResult(resultCode, data));
			// Cleared after delivery so that a later result cannot answer the same chooser twice.
			uploadMessage = null;

		} else {
			// old pre-5.0 upload
			if (requestCode == FILECHOOSER_RESULTCODE) {

				if (mUploadMessage == null)
					return;

				// A cancelled chooser (resultCode RESULT_CANCELED) or missing data passes null,
				// which tells the web view that no file was chosen.
				Uri result = data == null || resultCode != RESULT_OK ? null
						: data.getData();
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;

			} else {
				// Only the pre-API 21 branch forwards unrelated request codes to super.
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/*
	 * Restarts the app when recreated from a saved state; otherwise builds
	 * either the tab host with its tabs or a single content fragment.
	 * 
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		final String packageName = OQApp.context().getPackageName();
		// When recreated from saved state, the app relaunches its launch intent as a cleared new
		// task and kills its own process, so no restored fragment state is used; the return skips
		// all the setup below.
		if (savedInstanceState != null && packageName != null) {
			Intent i = getPackageManager().getLaunchIntentForPackage(
					packageName);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}

		super.onCreate(savedInstanceState);

		// Passing null selects the root controller definition, and its class name alone decides
		// between the tabbed and single layouts.
		OQControllerDefinition controllerDefinition = OQApp
				.controllerManager().getDefinition(null);
		tabbed = controllerDefinition.className.equals("OQTabBarController");

		if (tabbed) {
			setContentView(OQUtil.resourceIdFromName("bottom_tabs", "layout"));
			tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
			tabHost.setOnTabChangedListener(this);
			// tabHost.setup binds the host to the fragment manager and its content container; it
			// has to come before setupTabs, which adds the tabs.
			tabHost.setup(this, getSupportFragmentManager(),
					OQUtil.resourceIdFromName("realtabcontent", "id"));
			tabBarController = new OQTabBarController();
			// The definition's properties are applied to the controller before it builds the tabs
			// from them.
			OQApp.macroManager().applyUnresolvedValuesToObject(
					controllerDefinition.properties, tabBarController);
			tabBarController.setupTabs(tabHost);

			// Pads the top of the tab host by 1 dp.
			tabHost.setPadding(0, OQUtil.convertDpToPx(1), 0, 0);

			OQUtil.oqHardwireTabHostColor(tabHost);

		} else {
			tabHost = null;
			tabBarController = null;
			setContentView(OQUtil.resourceIdFromName("single_content", "layout"));
			// The root fragment is added under the tag "viewController", the tag that
			// viewController, refreshTitle and onRequestPermissionsResult look up later.
			Fragment contentFragment = OQApp.controllerManager()
					.controllerFromDefinition(null);
			getSupportFragmentManager()
					.beginTransaction()
					.add(OQUtil.resourceIdFromName("current_fragment", "id"),
							contentFragment, "viewController").commit();
		}

		// Each back stack change reaches onBackStackChanged, which refreshes the title.
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		OQApp app = OQApp.appDelegate();
		// The opt-in prompt appears only while it is unanswered and from the second recorded app
		// start onward.
		if (!app.optInAnswered && app.appStarts >= 2) {
			OQApp.appDelegate().promptForOptIn(this);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(OQUtil.resourceIdFromName("main", "menu"), menu);
		return true;
	}

	//
	// Gives access to the toolbar layout of this activity
	//
	public LinearLayout toolbar() {
		return (LinearLayout) findViewById(OQUtil.resourceIdFromName("toolbar",
				"id"));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The current controller fills both the options menu and the toolbar layout with its
		// actions on each preparation.
		viewController().deployActions(menu,
				(LinearLayout) findViewById(OQUtil.resourceIdFromName(
						"toolbar", "id")));

		// The method runs on every menu preparation, so Settings is added only when it is missing,
		// which keeps it from appearing twice.
		if (menu.findItem(OQViewController.kSettingsMenuId) == null) {
			menu.add(Menu.NONE, OQViewController.kSettingsMenuId,
					OQViewController.kSettingsMenuOrder, "Settings").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_NEVER);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Up pops only when a screen has been pushed; at the root the id falls through to
			// super.
			if (controllerStackDepth() > 0) {
				popController();
				return true;
			}
			break;

		case OQViewController.kSettingsMenuId:
			Intent i = new Intent(OQApp.context(), OQSettingsActivity.class);
			// NEW_TASK is set because the activity is started from the application context, not
			// from this activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			OQApp.context().startActivity(i);
			return true;

		case OQViewController.kLegalNoticesMenuId:
			i = new Intent(OQApp.context(), OQAboutActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			OQApp.context().startActivity(i);
			return true;

		default:
			// Any other id is offered to the current controller's title bar actions before super
			// gets it.
			OQViewController currentViewController = viewController();
			if (currentViewController != null
					&& currentViewController.invokeTitleBarAction(item
							.getItemId())) {
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity as the app's current one on every resume.
		OQApp.setAppActivity(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean isTabbed() {
		return tabbed;
	}

	public OQTabBarController tabBarController() {

		// Returns null for the single-content layout, even though the field is already null there.
		if (tabbed) {
			return tabBarController;
		}

		return null;
	}

	public void setupTab(String tabId, OQTabContainerFragment tabFragment) {
		// Needs the tabbed layout; tabBarController is null otherwise.
		tabBarController.setupTab(tabId, tabFragment);
	}

	@Override
	public void onTabChanged(final String newId) {

		// The Up arrow follows the stack depth of the tab that is now current.
		getActionBar().setDisplayHomeAsUpEnabled(controllerStackDepth() > 0);
		refreshTitle();

		suppressControllerAnimation = true;
		finishWarning = true;

		final String oldId = currentTabId;

		// oldId is captured now, and the update is posted so that currentTabId changes and
		// controller animation turns back on only after the current tab-change handling has
		// finished.
		new Handler(OQApp.context().getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				tabDidChange(oldId, newId);
			}
		});

	}

	private void tabDidChange(String oldId, String newId) {

		currentTabId = newId;
		suppressControllerAnimation = false;
	}

	/**
	 * For either tabbed or non-tabbed sets the title based on either the
	 * current view/tab controller or application/tab name. Don't call this if
	 * the view controller is going to manipulate the title manually.
	 */
	public void refreshTitle() {

		OQViewController currentController = null;
		boolean setTitle = true;
		// This local shadows the field and reads the tab host's current tag directly.
		String currentTabId = null;

		if (tabbed) {

			currentTabId = tabHost.getCurrentTabTag();
			OQTabContainerFragment tab = (OQTabContainerFragment) getSupportFragmentManager()
					.findFragmentByTag(currentTabId);

			// With no container yet or an empty stack, the title is the tab's name; if the tag is
			// empty, setTitle stays true and the app label fallback below is used.
			if (tab == null || tab.stackDepth() == 0) {
				// tab root shows the tab name
				if (!OQUtil.stringIsEmpty(currentTabId)) {
					setTitle(tabBarController.tabsById
							.get(currentTabId).name);
					setTitle = false;
				}
			} else {
				currentController = tab.viewController();
			}
		} else {
			Fragment f = getSupportFragmentManager().findFragmentByTag(
					"viewController");
			if (f == null || !(f instanceof OQViewController)) {
				setTitle = false;
			} else {
				currentController = (OQViewController) f;
			}
		}

		if (setTitle) {

			if (currentController != null) {
				currentController.setTopTitle();
			} else {
				PackageManager packageManager = OQApp.context()
						.getPackageManager();
				ApplicationInfo applicationInfo = null;
				try {
					applicationInfo = packageManager.getApplicationInfo(
							getPackageName(), 0);
				} catch (final Exception e) {
				}
				// A label of "Foo" yields "Foo - [title]"; if the package lookup failed, the title
				// is " - [title]".
				final String title = (applicationInfo != null ? (String) packageManager
						.getApplicationLabel(applicationInfo) : "") + " - [title]";
				setTitle(title);
			}
		}
	}

	/*
	 * called on back stack changes
	 */
	public void onFragmentChanged() {
		refreshTitle();
	}

	public void onBackStackChanged() {
		onFragmentChanged();
	}

	@Override
	public void onBackPressed() {
		popController();
	}

	@Override
	protected void onStart() {
		try {
			OQLog.logInfo("OQMainActivity onStart");
			super.onStart();

		} catch (final Exception e) {
			OQLog.logException(e);
			OQLog.logCritical("Exception attempting to start OQMainActivity");
		}

		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			alreadyRequested = true;
			OQApp.sharedInstance().locationAvailable = false;
			PermissionUtils.requestPermission(this, ACCESS_LOCATION_CODE,
					Manifest.permission.ACCESS_FINE_LOCATION, false,
					"Location is required.",
					"Location is used to find nearby places. The app will still function but may effect user experience.");

		} else {
			OQApp.sharedInstance().locationAvailable = true;
			getLocation(); // starts the lookup, so the last location is known when a screen asks
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	public OQViewController viewController() {
		OQViewController result = null;
		if (tabbed) {
			String tabId = tabHost.getCurrentTabTag();
			OQTabContainerFragment tabFragment = (OQTabContainerFragment) getSupportFragmentManager()
					.findFragmentByTag(tabId);
			if (tabFragment != null) {
				result = tabFragment.viewController();
			}
		} else {
			Fragment f = getSupportFragmentManager().findFragmentByTag(
					"viewController");
			if (f != null && f instanceof OQViewController) {
				result = (OQViewController) f;
			}
		}
		return result;
	}

	public int controllerStackDepth() {

		int result;
		FragmentManager fm = getSupportFragmentManager();

		if (tabbed) {
			OQTabContainerFragment fragment = (OQTabContainerFragment) fm
					.findFragmentByTag(tabHost.getCurrentTabTag());
			result = fragment != null ? fragment.stackDepth() : 0;
		} else {
			result = getSupportFragmentManager().getBackStackEntryCount();
		}

		return result;
	}

	public void pushController(Fragment fragment) {

		// YouTube urls are opened in an external viewer.
		if (fragment instanceof OQWebViewController) {
			OQWebViewController wv = (OQWebViewController) fragment;
			if (wv.contentTemplate != null
					&& wv.contentTemplate.contains("youtube.com")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(wv.contentTemplate)));
				return;
			}
		}

		FragmentManager fm = getSupportFragmentManager();

		if (tabbed) {
			OQTabContainerFragment tabFragment = (OQTabContainerFragment) fm
					.findFragmentByTag(tabHost.getCurrentTabTag());
			tabFragment.replaceFragment(fragment, true);
		} else {
			FragmentTransaction ft = fm.beginTransaction();
			// The four animations are, in order, enter and exit for the push, then enter and exit
			// for the later pop.
			ft.setCustomAnimations(
					OQUtil.resourceIdFromName("slide_in_left", "anim"),
					OQUtil.resourceIdFromName("slide_out_left", "anim"),
					OQUtil.resourceIdFromName("slide_in_right", "anim"),
					OQUtil.resourceIdFromName("slide_out_right", "anim"));
			ft.replace(
					OQUtil.resourceIdFromName("current_fragment", "id"),
					fragment,
					"viewController");

			// The back stack entry is named with the controller's uid; other fragments get an
			// unnamed entry.
			ft.addToBackStack(fragment instanceof OQViewController ? ((OQViewController) fragment).uid
					: null);
			ft.commit();
		}

		// A push re-arms the exit warning, so leaving again takes two unhandled presses.
		finishWarning = true;
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The view macro controller is reset after every push or pop.
		OQApp.setViewMacroViewController(null);

	}

	/**
	 * Pops the current tab's stack, or the back stack when not tabbed; when nothing pops, the first
	 * press warns and the next one finishes. After a warning, each press goes to
	 * super.onBackPressed until a push or tab change turns the warning back on.
	 */
	public void popController() {

		boolean handled = false;

		if (tabbed) {
			String tabId = tabHost.getCurrentTabTag();
			OQTabContainerFragment fragment = (OQTabContainerFragment) getSupportFragmentManager()
					.findFragmentByTag(tabId);
			// Without a tab container it returns early, leaving the Up arrow and the macro
			// controller unchanged.
			if (fragment == null) {
				OQLog.logWarning("Current tab not established");
				return;
			}

			handled = fragment.popFragment();
			if (!handled) {
				if (finishWarning) {
					finishWarning = false;
					Toast.makeText(this, "Press again to exit",
							Toast.LENGTH_LONG).show();
				} else {
					// Tabbed mode finishes the activity directly, while the single layout below
					// defers to super.onBackPressed.
					finish();
				}
			}

			// The tab widget is shown again after every tabbed pop, which undoes the INVISIBLE set
			// by presentModalController.
			tabHost.getTabWidget().setVisibility(View.VISIBLE);

		} else {
			handled = getSupportFragmentManager().popBackStackImmediate();
			if (!handled) {
				if (finishWarning) {
					finishWarning = false;
					Toast.makeText(this, "Press again to exit",
							Toast.LENGTH_LONG).show();
				} else {
					super.onBackPressed();
				}
			}
		}

		// Up is shown while a pushed screen remains: the tab's pop is still pending, the back stack's is done.
		getActionBar().setDisplayHomeAsUpEnabled(controllerStackDepth() > (tabbed ? 1 : 0));
		// Cleared after every pop, as in pushController.
		OQApp.setViewMacroViewController(null);
	}

	public void popToRootViewController() {

		if (tabbed) {
			String tabId = tabHost.getCurrentTabTag();
			OQTabContainerFragment fragment = (OQTabContainerFragment) getSupportFragmentManager()
					.findFragmentByTag(tabId);
			if (fragment == null) {
				OQLog.logWarning("Current tab not established");
				return;
			}
			fragment.popToRootFragment();
			getActionBar().setDisplayHomeAsUpEnabled(false);
		} else {
			// In the single layout this only logs and leaves the Up arrow as it is.
			OQLog.logNotYetImplemented("Non-tabbed pop to root");
		}
	}

	public boolean popToViewController(String uid) {

		boolean handled = false;
		if (tabbed) {
			String tabId = tabHost.getCurrentTabTag();
			OQTabContainerFragment fragment = (OQTabContainerFragment) getSupportFragmentManager()
					.findFragmentByTag(tabId);
			if (fragment == null) {
				OQLog.logWarning("Current tab not established");
				return handled;
			}

			// Returns whether the tab container popped to the controller with this uid; the single
			// layout always returns false.
			handled = fragment.popFragment(uid);

		} else {
			OQLog.logNotYetImplemented("Non-tabbed pop to controller");
		}

		// Uses the same depth threshold of 1 that the tabbed branch of popController uses.
		getActionBar().setDisplayHomeAsUpEnabled(controllerStackDepth() > 1);
		OQApp.setViewMacroViewController(null);

		return handled;
	}

	public void presentModalController(Fragment fragment) {
		if (tabbed) {
			// The tab bar is hidden while the modal screen is shown; popController makes it
			// visible again.
			tabHost.getTabWidget().setVisibility(View.INVISIBLE);
		}
		pushController(fragment);
		OQApp.setViewMacroViewController(null);
	}

	public void dismissModalController() {
		if (tabbed) {
			tabHost.setVisibility(View.VISIBLE);
		}
		popController();
		OQApp.setViewMacroViewController(null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The grant check runs for every request code, so any permission result updates
		// locationAvailable.
		if (PermissionUtils.isPermissionGranted(permissions, grantResults,
				Manifest.permission.ACCESS_FINE_LOCATION)) {
			OQApp.sharedInstance().locationAvailable = true;
			getLocation();
		} else {
			OQApp.sharedInstance().locationAvailable = false;

		}

		// The current tab's container, or the single "viewController" fragment, is detached and
		// reattached so that its view is rebuilt and can read the new locationAvailable;
		// commitAllowingStateLoss lets the commit proceed even if state has already been saved.
		String tabId = tabbed ? tabHost.getCurrentTabTag() : "viewController";
		Fragment f = getSupportFragmentManager().findFragmentByTag(tabId);

		final FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.detach(f);
		ft.attach(f);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Returns the cached lastLocation at once, while the listener fills it in later, so the first
	 * call after a grant may still return null.
	 */
	public Location getLocation() {

		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mFusedLocationClient = LocationServices
					.getFusedLocationProviderClient(this);
			// Registering the listener with this activity ties it to the activity's lifecycle, so
			// it is removed when the activity stops.
			mFusedLocationClient.getLastLocation().addOnSuccessListener(this,
					new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location location) {
							if (location != null) {
								lastLocation = location;
							}
						}
					});
		} else if (!alreadyRequested) {
			alreadyRequested = true;
			PermissionUtils.requestPermission(
					this,
					ACCESS_LOCATION_CODE,
					Manifest.permission.ACCESS_FINE_LOCATION,
					false,
					"Location is required.",
					"Location is used to find nearby places. The app will still function but may effect experience.");
		}

		return lastLocation;
	}

	public Address getAddress() {

		if (lastAddress != null) {
			return lastAddress;
		}

		final Location location = getLocation();
		if (location == null) {
			return null;
		}

		// Starting from an empty list means that an IOException from the geocoder produces a null
		// result instead of an error.
		List<Address> addresses = new ArrayList<>();
		final Geocoder gcd = new Geocoder(this, Locale.getDefault());
		try {
			// Asks for at most one address for the fix.
			addresses = gcd.getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
		} catch (IOException e) {
			// bad location
		}

		if (addresses.size() == 0) {
			return null;
		} else {
			lastAddress = addresses.get(0);
			return addresses.get(0);
		}
	}

	/**
	 * Pre-API 21 single-Uri file callback, used once and cleared in onActivityResult.
	 */
	ValueCallback<Uri> mUploadMessage;

}
