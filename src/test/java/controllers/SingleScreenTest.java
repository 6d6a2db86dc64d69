/*
 * Switches the running config's root to the "grid" definition, restarts it and checks the
 * single-screen path: no tabs, the root's title and bar colour, a grid cell that pushes the place
 * view, and back stepping out one screen at a time without finishing.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import platform.OQApp;
import platform.OQConfigManager;

@RunWith(RobolectricTestRunner.class)
public class SingleScreenTest {

	@Test
	public void singleScreenRootShowsCellsPushesTheItemAndBackReturns() throws Exception {
		OQMainActivity tabbed = AppRunner.launch().get();
		OQConfigManager configs = OQApp.configManager();
		configs.currentConfig.rootControllerDefinitionId = "grid";
		// Restarting starts a new main activity, so the test follows that one instead of the
		// tabbed activity it began with.
		configs.restartCurrentConfig(false);
		OQMainActivity activity = AppRunner.follow(AppRunner.awaitStartedActivity(tabbed)).get();

		assertFalse(activity.isTabbed());
		assertEquals("Grid", activity.getActionBar().getTitle());
		// The root's action bar has the chrome style's colour from its first show.
		View bar = activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier("action_bar_container", "id", "android"));
		// The action bar container keeps its background in a private framework field, which is
		// read here by reflection to see that a PaintDrawable was set.
		Field background = bar.getClass().getDeclaredField("mBackground");
		background.setAccessible(true);
		assertTrue(background.get(bar) instanceof PaintDrawable);
		List<String> texts = AppRunner.texts(activity.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("River Museum"));

		GridView grid = (GridView) activity.viewController().mainView();
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		AppRunner.settle();
		assertEquals("placeview", activity.viewController().uid);
		assertTrue(AppRunner.texts(activity.toolbar()).contains("Photo"));

		// Back from a second pushed screen leaves the first with Up.
		AppRunner.press(activity, "Photo");
		// Photo pushes a second screen, and one back pops only that, leaving the place view above
		// the root and so still showing Up.
		activity.onBackPressed();
		AppRunner.settle();
		assertEquals("placeview", activity.viewController().uid);
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		activity.onBackPressed();
		AppRunner.settle();
		assertTrue(activity.viewController() instanceof OQCollectionViewController);
		assertEquals("Grid", activity.getTitle().toString());
		assertFalse(activity.isFinishing());
	}
}
