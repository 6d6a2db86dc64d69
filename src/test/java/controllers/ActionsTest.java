package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import model.OQPlistSource;
import platform.OQAction;
import platform.OQApp;
import platform.OQConfiguredAction;
import platform.OQControllerDefinition;
import platform.OQPrompt;

/** The configured actions of the sample config, run from the app's start through OQMainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	private OQMainActivity activity;

	@Before
	public void launch() {
		activity = AppRunner.launch().get();
	}

	@Test
	public void rowTapOpensItemScreenWhosePickButtonSetsTitleVar() {
		ListView list = (ListView) activity.viewController().mainView();
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppRunner.settle();

		assertTrue(activity.viewController() instanceof OQItemViewController);
		assertEquals("River Museum | pick: ", activity.getTitle().toString());
		assertTrue(AppRunner.texts(activity.getWindow().getDecorView()).contains("Exhibits on the river and its valley."));

		AppRunner.press(activity, "Pick");
		assertEquals("River Museum | pick: River Museum", activity.getTitle().toString());

		// Tapping the shown tab again pops it to its root.
		AppRunner.selectTab(activity, "Places");
		assertTrue(activity.viewController() instanceof OQItemListViewController);
		assertEquals("Places", activity.getTitle().toString());
		assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void approvalRunsTheActionOnlyOnYes() {
		OQApp.configManager().saveSettingValue("Ann", "visitor", false, false);

		AppRunner.press(activity, "Forget");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Forget your name?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRunner.settle();
		assertEquals("Ann", OQApp.configManager().getSettingValueForKey("visitor", false));
		assertFalse(OQApp.actionManager().actionRunning());

		AppRunner.press(activity, "Forget");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Forget", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.settle();
		assertNull(OQApp.configManager().getSettingValueForKey("visitor", false));
	}

	@Test
	public void formDoneSavesTheSettingAndCancelChangesNothing() {
		AppRunner.press(activity, "Name");
		submit("{ \"visitor\": \"\" }");
		assertEquals("Please fill in every required value.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(activity.viewController() instanceof OQFormViewController);

		submit("{ \"visitor\": \"Ann\" }");
		assertEquals("Ann", OQApp.configManager().getSettingValueForKey("visitor", false));
		assertTrue(activity.viewController() instanceof OQItemListViewController);
		assertTrue(menuTitles().contains("Forget Ann"));

		AppRunner.press(activity, "Name");
		AppRunner.press(activity, "Cancel");
		assertEquals("Ann", OQApp.configManager().getSettingValueForKey("visitor", false));
		assertTrue(activity.viewController() instanceof OQItemListViewController);
		assertFalse(OQApp.actionManager().actionRunning());
	}

	@Test
	public void scanReturnsCodeShownBySettingsMacroAndLookedUp() {
		scan("2");
		assertTrue(AppRunner.texts(activity.toolbar()).contains("Scan 2"));
		assertEquals("River Museum", OQApp.macroManager().resolveMacro("$VAR(pick)"));

		// The lookup's matchValue macro resolves afresh for each scan.
		scan("3");
		assertEquals("Botanic Garden", OQApp.macroManager().resolveMacro("$VAR(pick)"));

		// Ids kept as numbers match the code as text.
		((Hashtable<String, Object>) ((ArrayList<?>) ((OQPlistSource) OQApp.dataStore().getSource("places", "")).root).get(0)).put("id", 1);
		scan("1");
		assertEquals("Old Town Plaza", OQApp.macroManager().resolveMacro("$VAR(pick)"));
	}

	@Test
	public void cancelledScanEndsItsActionList() {
		AppRunner.press(activity, "Scan");
		activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		AppRunner.settle();

		assertEquals("", OQApp.macroManager().resolveMacro("$VAR(pick)"));
		assertFalse(OQApp.actionManager().actionRunning());
		assertFalse(OQApp.actionManager().listRunning());
	}

	@Test
	public void inputOverridesPropertiesAndCompleteKeyIsSetOnlyOnCompletion() {
		OQConfiguredAction pick = new OQConfiguredAction();
		pick.actionId = "pickplace";
		pick.propertyOverrides.put("value", "$ITEM(category)");
		pick.approveActionTitleOverride = "Pick it?";
		pick.completeKey = "picked";
		pick.completeValue = "yes";
		Hashtable<String, Object> item = new Hashtable<>();
		item.put("title", "Tower");
		item.put("category", "Landmark");

		pick.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(item, null, null, null, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRunner.settle();
		assertEquals("", OQApp.macroManager().resolveMacro("$VAR(pick)"));
		assertNull(item.get("picked"));

		pick.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(item, null, null, null, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.settle();
		assertEquals("Landmark", OQApp.macroManager().resolveMacro("$VAR(pick)"));
		assertEquals("yes", item.get("picked"));
	}

	@Test
	public void promptAnswersWithPersistKeyAreSavedAndShownOrSkippedNextTime() {
		OQPrompt who = new OQPrompt();
		who.uid = "who";
		who.persistKey = "who";
		// A value source without a picker mode gives a text field.
		who.legalValueSourceId = "places";
		OQConfiguredAction pick = new OQConfiguredAction();
		pick.actionId = "pickplace";
		pick.propertyOverrides.put("value", "$PROMPT(who)");
		pick.promptOverrides.add(who);

		pick.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(null, null, null, null, null);
		AppRunner.settle();
		submit("{ \"who\": \"Ann\" }");
		assertEquals("Ann", OQApp.configManager().getSettingValueForKey("who", false));

		pick.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(null, null, null, null, null);
		AppRunner.settle();
		assertTrue(formPage().contains("value=\"Ann\""));
		AppRunner.press(activity, "Cancel");

		who.persistMode = OQPrompt.PromptPersistMode.PromptOnEmpty;
		OQApp.macroManager().setValueForVar("", "pick");
		pick.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(null, null, null, null, null);
		AppRunner.settle();
		assertFalse(formPage().contains("id=\"who\""));
		submit("{ }");
		assertEquals("Ann", OQApp.macroManager().getValueForVar("pick"));
	}

	@Test
	public void formWaitsForEveryLegalValueSourceStillLoading() {
		OQConfiguredAction pick = new OQConfiguredAction();
		pick.actionId = "pickplace";
		for (String source : Arrays.asList("places", "events")) {
			OQPrompt prompt = new OQPrompt();
			prompt.uid = source;
			prompt.legalValueSourceId = source;
			prompt.legalValueKeyPath = "title";
			prompt.pickerMode = OQPrompt.PickerMode.List;
			pick.promptOverrides.add(prompt);
		}
		OQApp.dataStore().markReloadForSource("places", null);

		pick.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(null, null, null, null, null);
		assertTrue(activity.viewController().isActivityIndicatorShowing());
		AppRunner.settle();
		assertFalse(activity.viewController().isActivityIndicatorShowing());
		assertTrue(formPage().contains("River Museum"));
		assertTrue(formPage().contains("Spring Market"));
	}

	@Test
	public void formOverATappedPlaceFillsItsPromptThroughItsKeyPath() {
		OQControllerDefinition form = OQApp.controllerManager().getDefinition("placeitem");
		form.className = "OQFormViewController";
		OQPrompt name = new OQPrompt();
		name.uid = "name";
		Hashtable<String, String> keyPaths = new Hashtable<>();
		keyPaths.put("name", "title");
		form.properties = new Hashtable<>();
		form.properties.put("prompts", new ArrayList<>(Arrays.asList(name)));
		form.properties.put("keyPaths", keyPaths);

		ListView list = (ListView) activity.viewController().mainView();
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppRunner.settle();
		assertTrue(formPage(), formPage().contains("value=\"River Museum\""));
	}

	@Test
	public void valuesHoldingDollarsAndBackslashesAreInsertedAsGiven() {
		OQConfiguredAction pick = new OQConfiguredAction();
		pick.actionId = "pickplace";
		pick.propertyOverrides.put("value", "$PROMPT(price) at $KEY_VALUE, $ITEM(title)");
		Hashtable<String, Object> item = new Hashtable<>();
		item.put("title", "C:\\$1");

		pick.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(item, "title", null, null, null);
		AppRunner.settle();
		submit("{ \"price\": \"$5.00\" }");

		assertEquals("$5.00 at C:\\$1, C:\\$1", OQApp.macroManager().getValueForVar("pick"));
	}

	@Test
	public void promptAnswerKeepsTheOtherValuesBesideIt() {
		OQAction plan = new OQAction();
		plan.uid = "planparty";
		plan.type = "setVars";
		Hashtable<String, Object> values = new Hashtable<>();
		values.put("who", "$PROMPT(who)");
		values.put("party", 2);
		plan.properties.put("values", values);
		OQApp.actionManager().addAction(plan);
		OQConfiguredAction configured = new OQConfiguredAction();
		configured.actionId = "planparty";

		configured.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(null, null, null, null, null);
		AppRunner.settle();
		submit("{ \"who\": \"Ann\" }");
		assertEquals("Ann", OQApp.macroManager().getValueForVar("who"));
		assertEquals(2, OQApp.macroManager().getValueForVar("party"));
	}

	@Test
	public void fetchDataKeepsResponseAndKeyPathForResponseMacro() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{ \"place\": { \"title\": \"Tower\" } }".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		OQAction fetch = new OQAction();
		fetch.uid = "fetchplace";
		fetch.type = "fetchData";
		fetch.properties.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		fetch.properties.put("keyPath", "place");
		OQApp.actionManager().addAction(fetch);
		OQConfiguredAction configured = new OQConfiguredAction();
		configured.actionId = "fetchplace";

		configured.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(null, null, null, null, null);
		for (int i = 0; i < 50 && OQApp.actionManager().actionRunning(); i++) {
			AppRunner.settle();
		}
		server.stop(0);
		assertEquals("Tower", OQApp.macroManager().resolveMacro("$RESPONSE(title)"));
	}

	private void submit(String json) {
		AppRunner.submitForm(activity, json);
	}

	private String formPage() {
		return shadowOf(AppRunner.formView(activity)).getLastLoadDataWithBaseURL().data;
	}

	private void scan(String code) {
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
			// the location permission request of the start
		}
		AppRunner.press(activity, "Scan");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);

		Intent result = new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, result);
		AppRunner.settle();
	}

	private String menuTitles() {
		Menu menu = shadowOf(activity).getOptionsMenu();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			titles.append(menu.getItem(i).getTitle()).append('|');
		}
		return titles.toString();
	}
}
