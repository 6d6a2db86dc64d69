package platform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONException;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import controllers.OQCollectionViewController;
import controllers.OQFormViewController;
import controllers.OQItemListViewController;
import controllers.OQItemViewController;
import controllers.OQMainActivity;
import controllers.OQViewController;

/**
 * Holds the config's actions, global prompts and lookups by uid, and runs actions.
 */
public class OQActionManager {

	private final Hashtable<String, OQAction> actions = new Hashtable<>();
	private final Hashtable<String, OQPrompt> globalPrompts = new Hashtable<>();
	private final Hashtable<String, OQLookup> globalLookups = new Hashtable<>();

	private int runningActions;
	private int runningLists;

	/** The action waiting on its prompt form, and the one waiting on a scan. */
	private OQFormViewController form;
	private OQAction formAction;
	private Hashtable formInput;
	private Hashtable scanInput;

	public static OQActionManager sharedInstance() {
		return OQApp.actionManager();
	}

	public void removeAllObjects() {
		actions.clear();
		globalPrompts.clear();
		globalLookups.clear();
	}

	public void addAction(OQAction action) {
		actions.put(action.uid, action);
	}

	public void addGlobalPrompt(OQPrompt prompt) {
		globalPrompts.put(prompt.uid, prompt);
	}

	public void addGlobalLookup(OQLookup lookup) {
		globalLookups.put(lookup.uid, lookup);
	}

	/** Null when no action has that uid. */
	public OQAction getAction(String uid) {
		return uid == null ? null : actions.get(uid);
	}

	public OQLookup getGlobalLookup(String uid) {
		return uid == null ? null : globalLookups.get(uid);
	}

	/** True while an action runs. */
	public boolean actionRunning() {
		return runningActions > 0;
	}

	/** True while an actionList runs. */
	public boolean listRunning() {
		return runningLists > 0;
	}

	/**
	 * Runs an action for an input dict (OQConfiguredAction): the properties (the action's, with the
	 * input's laid over them, macros resolved against the item and key), an approval dialog when a
	 * title is given (resolved the same way), a prompt form when prompts are named or the
	 * properties hold $PROMPT macros, and last the hardwired custom actions or the dispatch on the
	 * action's type.
	 */
	@SuppressWarnings("unchecked")
	public void invokeActionWithInputDict(final OQAction action, final Hashtable inputDict) {
		runningActions++;
		OQMacroManager macros = OQApp.macroManager();
		Object item = inputDict.get("item");
		String key = (String) inputDict.get("key");
		Hashtable<String, Object> properties = new Hashtable<>(action.properties);
		properties.putAll((Hashtable<String, Object>) inputDict.get("properties"));
		inputDict.put("properties", macros.resolveMacrosInObject(properties, item, key, true));

		String title = (String) macros.resolveMacrosInObject(inputDict.containsKey("title") ? inputDict.get("title") : action.approveActionTitle, item, key, true);
		if (OQUtil.stringIsEmpty(title)) {
			prompt(action, inputDict);
			return;
		}
		String approve = (String) macros.resolveMacrosInObject(inputDict.containsKey("approve") ? inputDict.get("approve") : action.approveAction, item, key, true);
		new AlertDialog.Builder(OQApp.activity()).setTitle(title).setCancelable(false)
				.setPositiveButton(OQUtil.stringIsEmpty(approve) ? OQUtil.localizedString("strYes") : approve,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								prompt(action, inputDict);
							}
						})
				.setNegativeButton(OQUtil.localizedString("strNo"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish(inputDict, false);
					}
				}).show();
	}

	/** Presents the prompts the action, the input and the $PROMPT macros name; runs at once without any. */
	@SuppressWarnings("unchecked")
	private void prompt(OQAction action, Hashtable input) {
		LinkedHashMap<Object, OQPrompt> prompts = new LinkedHashMap<>();
		ArrayList<Object> named = new ArrayList<Object>(action.prompts);
		named.addAll((ArrayList<Object>) input.get("prompts"));
		for (Object p : named) {
			OQPrompt prompt = p instanceof OQPrompt ? (OQPrompt) p : promptNamed((String) p);
			prompts.put(prompt.uid == null ? prompt : prompt.uid, prompt);
		}
		for (OQMacroManager.OQMacro m : OQApp.macroManager().getPromptMacrosFromObject(input.get("properties"))) {
			if (!prompts.containsKey(m.uid)) {
				prompts.put(m.uid, promptNamed(m.uid));
			}
		}
		if (prompts.isEmpty()) {
			run(action, input);
			return;
		}
		form = new OQFormViewController();
		form.setUid(action.uid);
		form.prompts = new ArrayList<>(prompts.values());
		form.dataSource = input.get("item");
		form.addModalButtons(false, true);
		formAction = action;
		formInput = input;
		OQApp.mainActivity().presentModalController(form);
	}

	/** The config's global prompt of that uid, else a plain text prompt asking for it. */
	private OQPrompt promptNamed(String uid) {
		OQPrompt prompt = globalPrompts.get(uid);
		if (prompt == null) {
			prompt = new OQPrompt();
			prompt.uid = uid;
			prompt.prompt = uid;
		}
		return prompt;
	}

	/** The form's values resolve the $PROMPT macros; the action then runs (after the form is gone). */
	@SuppressWarnings("unchecked")
	public void userDidSaveForm(Hashtable<String, Object> values) {
		if (form == null || form.outputValues != values) {
			return;
		}
		final OQAction action = formAction;
		final Hashtable input = formInput;
		form = null;
		Hashtable<String, Object> properties = (Hashtable<String, Object>) input.get("properties");
		properties.putAll((Hashtable<String, Object>) OQApp.macroManager().resolvePromptMacrosInObjectWithValues(properties, values));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				OQActionManager.this.run(action, input);
			}
		});
	}

	public void userDidCancelForm(Hashtable<String, Object> values) {
		if (form == null || form.outputValues != values) {
			return;
		}
		form = null;
		finish(formInput, false);
	}

	public void scanCodeDidSucceed(String format, String contents) {
		OQApp.appDelegate().status.put("last_scan_code_result", contents);
		if (scanInput != null) {
			Hashtable input = scanInput;
			scanInput = null;
			finish(input, true);
		}
	}

	public void scanCodeDidCancel(Exception e) {
		if (scanInput != null) {
			Hashtable input = scanInput;
			scanInput = null;
			finish(input, false);
		}
	}

	/**
	 * The dispatch on the action's type, with the property keys each type reads (README). Types
	 * that wait (scanCode, invokeUrl, fetchData, actionList) finish when their result comes.
	 */
	@SuppressWarnings("unchecked")
	private void run(OQAction action, final Hashtable input) {
		if (OQUtil.oqHardwireInvokeCustomAction(action, input)) {
			finish(input, true);
			return;
		}
		final Hashtable<String, Object> p = (Hashtable<String, Object>) input.get("properties");
		String key = (String) p.get("key");
		boolean global = Boolean.parseBoolean(String.valueOf(p.get("global")));
		OQMainActivity main = OQApp.mainActivity();
		OQConfigManager settings = OQApp.configManager();
		OQMacroManager vars = OQApp.macroManager();
		final OQDataStore store = OQApp.dataStore();
		boolean done = true;
		try {
			switch (action.actionType()) {
			case pushController:
			case showController:
			case drilldown:
			case modalController:
				Fragment controller = OQApp.controllerManager().controllerFromDefinition((String) p.get("controllerId"));
				boolean modal = action.actionType() == OQAction.ActionType.modalController;
				if (controller instanceof OQViewController) {
					OQViewController vc = (OQViewController) controller;
					if (vc.dataSource == null && OQUtil.stringIsEmpty(vc.dataSourceId)) {
						vc.dataSource = input.get("item");
						// An item screen steps (prev/next) through the sort manager of the list or grid the item was tapped in.
						Fragment from = main.viewController();
						if (vc instanceof OQItemViewController && (from instanceof OQItemListViewController || from instanceof OQCollectionViewController)) {
							((OQItemViewController) vc).sortManager = (OQSortManager) OQUtil.valueForKeyPath(from, "sortManager");
						}
					}
					if (modal) {
						vc.addModalButtons(true, true);
					}
				}
				if (modal) {
					main.presentModalController(controller);
				} else {
					main.pushController(controller);
				}
				break;
			case saveSetting:
				settings.saveSettingValue(p.get("value"), key, global, Boolean.parseBoolean(String.valueOf(p.get("secured"))));
				break;
			case clearSetting:
				settings.clearSettingValueForKey(key, global);
				break;
			case saveSettings:
				settings.saveSettings((Hashtable<String, Object>) p.get("values"), global, (ArrayList<String>) p.get("securedKeys"));
				break;
			case clearSettings:
				settings.clearSettingsForKeys((ArrayList<String>) p.get("keys"), global);
				break;
			case setVar:
				vars.setValueForVar(p.get("value"), key);
				break;
			case setVars:
				vars.setValuesForVarsWithDictionary((Hashtable<String, Object>) p.get("values"));
				break;
			case incrementVar:
				vars.incrementVar(key);
				break;
			case decrementVar:
				vars.decrementVar(key);
				break;
			case displayConfig:
				settings.displayConfig((String) p.get("configId"), true);
				break;
			case displayWorkingConfig:
				settings.displayWorkingConfig(true);
				break;
			case invokeMethod:
				main.viewController().processInvokeMethodAction((String) p.get("selector"), p.get("arg1"), p.get("arg2"));
				break;
			case invokeRootMethod:
				main.tabBarController().processInvokeMethodAction((String) p.get("selector"), p.get("arg1"), p.get("arg2"));
				break;
			case invokeUrl:
			case fetchData:
				OQApp.resourceManager().loadResourceDataAsynchronous(new OQResourceManager.OQResourceNotification() {
					public void onResourceLoaded(Hashtable<String, Object> result) {
						byte[] data = result == null ? null : (byte[]) result.get("data");
						if (data != null) {
							store.addSource(response(data), "oq_lastresponse", null);
							store.addSource(p.get("keyPath") == null ? "" : p.get("keyPath"), "oq_lastresponsekeypath", null);
						}
						finish(input, data != null);
					}
				}, p.get("url"), false);
				return;
			case loadDataSource:
				String sourceId = (String) p.get("dataSourceId");
				String shareKey = (String) p.get("shareKey");
				store.markReloadForSource(sourceId, shareKey);
				store.getSource(sourceId, shareKey);
				// The current screen watches the source again, so its rows change when the new data comes.
				if (main.viewController() instanceof OQDataStore.OQOnDataSourceUpdatedListener) {
					store.notifyWhenDataSourceUpdated((OQDataStore.OQOnDataSourceUpdatedListener) main.viewController(), sourceId, shareKey);
				}
				break;
			case fetchDataSource:
				store.getSource((String) p.get("dataSourceId"), (String) p.get("shareKey"));
				break;
			case scanCode:
				scanInput = input;
				if (new IntentIntegrator(main).initiateScan() == null) {
					return;
				}
				// No scanner app: the integrator offers to install one, and no scan comes back.
				scanInput = null;
				done = false;
				break;
			case actionList:
				runningLists++;
				next(((ArrayList<Object>) p.get("actions")).iterator(), input, true);
				return;
			case safariUrl:
			case browserUrl:
			case customUrl:
				main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OQUtil.oqHardwireAdjustBrowserUrl((String) p.get("url")))));
				break;
			default:
				OQLog.logNotYetImplemented(action.type);
				done = false;
			}
		} catch (Exception e) {
			OQLog.logException(e);
			done = false;
		}
		finish(input, done);
	}

	/** Runs the list's next action once the one before has completed; a dropped action ends the list. */
	private void next(Iterator<Object> list, Hashtable listInput, boolean go) {
		if (!go || !list.hasNext()) {
			runningLists--;
			finish(listInput, go);
			return;
		}
		Object uid = list.next();
		OQAction action = getAction((String) uid);
		if (action == null) {
			OQLog.logCritical("Unable to invoke action: %s", uid);
			next(list, listInput, true);
			return;
		}
		Hashtable input = new Hashtable(listInput);
		input.keySet().removeAll(Arrays.asList("title", "approve", "completeKey", "completeValue"));
		input.put("properties", new Hashtable());
		input.put("prompts", new ArrayList());
		input.put("list", list);
		input.put("listInput", listInput);
		invokeActionWithInputDict(action, input);
	}

	/** A response is kept as JSON objects when it reads as a JSON object or array, else as text. */
	private static Object response(byte[] data) {
		String text = new String(data, StandardCharsets.UTF_8);
		try {
			if (text.trim().startsWith("{") || text.trim().startsWith("[")) {
				return OQJsonHelper.fromJson(new JSONTokener(text).nextValue());
			}
		} catch (JSONException e) {
			OQLog.logException(e);
		}
		return text;
	}

	/** Ends an action: on completion sets completeKey/completeValue on the item and refreshes the screen, its rows included. */
	private void finish(Hashtable input, boolean done) {
		if (done && input.get("completeKey") != null) {
			OQUtil.setValueForKeyPath(input.get("item"), (String) input.get("completeKey"), input.get("completeValue"));
		}
		runningActions--;
		OQMainActivity main = OQApp.mainActivity();
		if (done && main != null && main.viewController() != null) {
			main.refreshTitle();
			main.viewController().resolveControls(true);
			View rows = main.viewController().mainView();
			if (rows instanceof AdapterView) {
				((BaseAdapter) ((AdapterView<?>) rows).getAdapter()).notifyDataSetChanged();
			}
		}
		if (input.get("list") != null) {
			next((Iterator<Object>) input.get("list"), (Hashtable) input.get("listInput"), done);
		}
	}
}
