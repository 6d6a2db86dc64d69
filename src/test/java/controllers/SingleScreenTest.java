package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import platform.OQApp;
import platform.OQConfigManager;

@RunWith(RobolectricTestRunner.class)
public class SingleScreenTest {

	@Test
	public void singleScreenRootStartsWithItsTitleAndRows() {
		OQMainActivity tabbed = AppRunner.launch().get();
		OQConfigManager configs = OQApp.configManager();
		configs.currentConfig.rootControllerDefinitionId = "placeslist";
		configs.restartCurrentConfig(false);
		OQMainActivity activity = AppRunner.follow(AppRunner.awaitStartedActivity(tabbed)).get();

		assertFalse(activity.isTabbed());
		assertEquals("Places", activity.getActionBar().getTitle());
		List<String> texts = AppRunner.texts(activity.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("River Museum"));
	}
}
