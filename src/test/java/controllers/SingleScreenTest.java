package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import platform.OQApp;
import platform.OQConfigManager;

@RunWith(RobolectricTestRunner.class)
public class SingleScreenTest {

	@Test
	public void singleScreenRootShowsRowsPushesTheItemAndBackReturns() {
		OQMainActivity tabbed = AppRunner.launch().get();
		OQConfigManager configs = OQApp.configManager();
		configs.currentConfig.rootControllerDefinitionId = "placeslist";
		configs.restartCurrentConfig(false);
		OQMainActivity activity = AppRunner.follow(AppRunner.awaitStartedActivity(tabbed)).get();

		assertFalse(activity.isTabbed());
		assertEquals("Places", activity.getActionBar().getTitle());
		List<String> texts = AppRunner.texts(activity.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("River Museum"));
		assertTrue(activity.toolbar().getChildCount() > 0);

		ListView list = (ListView) activity.viewController().mainView();
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppRunner.settle();
		assertTrue(activity.viewController() instanceof OQItemViewController);
		assertEquals("River Museum | pick: ", activity.getTitle().toString());

		activity.onBackPressed();
		AppRunner.settle();
		assertTrue(activity.viewController() instanceof OQItemListViewController);
		assertEquals("Places", activity.getTitle().toString());
		assertFalse(activity.isFinishing());
	}
}
