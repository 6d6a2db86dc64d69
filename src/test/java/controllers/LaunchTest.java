/*
 * Launches the app from the splash screen through AppRunner and checks the tab bar and the first
 * screen's bundled places. It also checks that a system-item tab put at the front does not shift
 * which screen a later tab selects, and that the settings screen shows the version and app id.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

import platform.OQApp;
import platform.OQTabDefinition;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsTabsAndBundledItems() {
		OQMainActivity activity = AppRunner.launch().get();

		// Compares the visible tab texts in tab order.
		assertEquals(Arrays.asList("Places", "Grid", "Map", "Data", "You", "More"), AppRunner.texts(activity.tabHost.getTabWidget()));
		assertEquals("Places", activity.getActionBar().getTitle());
		List<String> texts = AppRunner.texts(activity.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Old Town Plaza", "River Museum", "Botanic Garden")));
	}

	@Test
	public void tabsAfterASystemItemTabStillSelectTheirOwnScreen() {
		OQMainActivity first = AppRunner.launch().get();
		OQTabDefinition system = new OQTabDefinition();
		system.controllerId = "systemitem";
		system.name = "UITabBarSystemItemSearch";
		((List<OQTabDefinition>) OQApp.controllerManager().getDefinition(null).properties.get("tabs")).add(0, system);

		// Restarting the config starts the main activity again; awaitStartedActivity takes that
		// intent and follow builds the new activity from it.
		OQApp.configManager().restartCurrentConfig(false);
		OQMainActivity activity = AppRunner.follow(AppRunner.awaitStartedActivity(first)).get();
		AppRunner.selectTab(activity, "More");
		assertEquals("more", activity.tabHost.getCurrentTabTag());
	}

	@Test
	public void settingsShowsVersionAndAppId() {
		OQMainActivity activity = AppRunner.launch().get();

		// Calls the handler directly with a RoboMenuItem for id 10000 rather than through the
		// shown menu.
		activity.onOptionsItemSelected(new RoboMenuItem(10000));
		// The settings intent is read from the application's shadow.
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(OQSettingsActivity.class.getName(), intent.getComponent().getClassName());

		PreferenceActivity settings = Robolectric.buildActivity(OQSettingsActivity.class, intent).setup().get();
		assertEquals("1.0", settings.findPreference("version").getSummary());
		assertEquals("sampleapp-1", settings.findPreference("appId").getSummary());
	}
}
