package platform;

import java.util.Hashtable;

/**
 * Holds the config's actions, global prompts and lookups by uid, and runs actions.
 */
public class OQActionManager {

	private final Hashtable<String, OQAction> actions = new Hashtable<>();
	private final Hashtable<String, OQPrompt> globalPrompts = new Hashtable<>();
	private final Hashtable<String, OQLookup> globalLookups = new Hashtable<>();

	private int runningActions;
	private int runningLists;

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

	public void invokeActionWithInputDict(OQAction action, Hashtable inputDict) {
		OQLog.logNotYetImplemented(action.type);
	}

	public void userDidSaveForm(Hashtable<String, Object> values) {
	}

	public void userDidCancelForm(Hashtable<String, Object> values) {
	}

	public void scanCodeDidSucceed(String format, String contents) {
		OQApp.appDelegate().status.put("last_scan_code_result", contents);
	}

	public void scanCodeDidCancel(Exception e) {
	}
}
