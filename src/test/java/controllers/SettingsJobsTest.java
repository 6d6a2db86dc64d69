package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import platform.OQApp;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	private static AlertDialog optInDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing() && "Usage data".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** A later start runs the launch path again: a re-created splash reloads the config. */
	@Test
	public void optInAskedOnSecondStartOnlyAndAnswerSticks() {
		AppRunner.launch();
		assertNull(optInDialog());

		AppRunner.launch();
		optInDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		ShadowDialog.reset();
		OQApp.appDelegate().optInAnswered = false; // a new process knows only what was kept
		OQMainActivity third = AppRunner.launch().get();
		assertNull(optInDialog());
		assertEquals(3, OQApp.appDelegate().appStarts);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(third).getBoolean("oq_opt_in", false));
	}
}
