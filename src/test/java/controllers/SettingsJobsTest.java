/*
 * Drives the sample config's "youhome" tab under Robolectric: each test launches the app through
 * AppRunner, presses views by their text and settles the main looper, then checks titles, row
 * texts, dialogs and stored preferences. Dialogs are read back through the Robolectric shadows,
 * either as the latest alert or from the list of shown dialogs. The helpers keep one order: switch
 * the tab or press, then settle, so that posted work has run before anything is read.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import platform.OQApp;

/** The "You" tab of the sample config: macros in titles, settings, variables, config switching, opt-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	@Test
	public void planTitleShowsItemVarSettingAndAppValuesAfterTheirActions() {
		OQMainActivity activity = openYouTab();
		AppRunner.press(activity, "Family");
		// The profile is saved before the item opens because the expected title takes the nickname
		// from the saved settings.
		editProfile(activity, "Sam", "4321");

		ListView list = (ListView) activity.viewController().mainView();
		// Position 1 is the list's second row, and the settle lets the pushed screen set its title
		// and toolbar before they are read.
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppRunner.settle();
		assertEquals("River Museum for Sam, family, start 1", activity.getTitle().toString());
		assertTrue(AppRunner.texts(activity.toolbar()).contains("\u2B1C Check in")); // $OSCR(checked_in)

		// Check in asks about the tapped place; once done, its row shows it and the button is disabled.
		AppRunner.press(activity, "\u2B1C Check in");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Check in at River Museum?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.settle();
		List<String> rows = AppRunner.texts(activity.viewController().mainView());
		// Row texts come in screen order with each value right after its label, so the label's
		// index plus one reads the check-in value.
		assertEquals("\u2714", rows.get(rows.indexOf("Checked in") + 1));
		// Child 0 of the toolbar is the check-in button; after the positive answer it stays shown
		// with a changed marker but no longer takes taps.
		assertFalse(activity.toolbar().getChildAt(0).isEnabled());
		assertEquals("\u2714 Check in", AppRunner.texts(activity.toolbar().getChildAt(0)).get(0));
	}

	@Test
	public void securedSettingReadsBackAndIsNotStoredPlain() throws Exception {
		OQMainActivity activity = openYouTab();
		editProfile(activity, "Sam", "4321");

		assertEquals("4321", OQApp.macroManager().resolveMacro("$SETTINGS(pin)"));
		// Default shared preferences live in <package>_preferences.xml under the data directory,
		// and the raw XML is read so the check sees what is on disk rather than what the macro
		// returns.
		File prefs = new File(activity.getDataDir(), "shared_prefs/" + activity.getPackageName() + "_preferences.xml");
		String stored = new String(Files.readAllBytes(prefs.toPath()), "UTF-8");
		assertTrue(stored.contains("Sam"));
		assertFalse(stored.contains("4321"));
	}

	@Test
	public void restartAndHomeBringTheHomeScreenBack() {
		OQMainActivity activity = openYouTab();
		AppRunner.press(activity, "Restart");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Restart the app?", shadowOf(ask).getTitle().toString());
		// The negative answer must leave the activity running; only the positive answer on the
		// second press finishes it.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRunner.settle();
		assertFalse(activity.isFinishing());
		AppRunner.press(activity, "Restart");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.settle();
		assertTrue(activity.isFinishing());
		Intent splash;
		// Started intents are taken off the shadow's queue in order until one names the splash
		// activity.
		while (!(splash = shadowOf(activity).getNextStartedActivity()).getComponent().getClassName().endsWith("OQSplashActivity")) {
			// the location permission request of the start
		}
		// The splash is built from the captured intent, so the restart runs the real launch path
		// up to a new main activity.
		OQSplashActivity restarted = Robolectric.buildActivity(OQSplashActivity.class, splash).setup().get();
		activity = AppRunner.follow(AppRunner.awaitStartedActivity(restarted)).get();
		assertEquals("placeslist", activity.tabHost.getCurrentTabTag());
		assertEquals("Places", activity.getTitle().toString());

		activity.tabHost.setCurrentTabByTag("youhome");
		AppRunner.settle();
		AppRunner.press(activity, "Home");
		OQMainActivity home = AppRunner.follow(AppRunner.awaitStartedActivity(activity)).get();
		assertTrue(activity.isFinishing());
		assertEquals("placeslist", home.tabHost.getCurrentTabTag());
	}

	/** A later start runs the launch path again: a re-created splash reloads the config. */
	@Test
	public void optInAskedOnSecondStartOnlyAndAnswerSticks() {
		AppRunner.launch();
		assertNull(optInDialog());

		AppRunner.launch();
		optInDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Clearing the recorded dialogs keeps the second start's opt-in dialog from being found
		// after the third start.
		ShadowDialog.reset();
		OQApp.appDelegate().optInAnswered = false; // a new process knows only what was kept
		OQMainActivity third = AppRunner.launch().get();
		assertNull(optInDialog());
		// The start count covers all three launches, while the answer comes back only from the
		// preference that the positive button saved.
		assertEquals(3, OQApp.appDelegate().appStarts);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(third).getBoolean("oq_opt_in", false));
	}

	private static AlertDialog optInDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing() && "Usage data".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	private static OQMainActivity openYouTab() {
		OQMainActivity activity = AppRunner.launch().get();
		activity.tabHost.setCurrentTabByTag("youhome");
		AppRunner.settle();
		return activity;
	}

	/** Fills the Profile form and sends it as its page's submit script does, through OQBridge. */
	private static void editProfile(OQMainActivity activity, String nickname, String pin) {
		AppRunner.press(activity, "Profile");
		// The JSON is built by plain concatenation, so the nickname and pin must hold no quote or
		// backslash.
		AppRunner.submitForm(activity, "{\"nickname\": \"" + nickname + "\", \"pin\": \"" + pin + "\"}");
	}
}
