/*
 * Manages the app's configuration objects and the settings stored for them. It loads a master
 * config from a bundled property-list asset, keeps master, working and current configs, and
 * switches the shown config through a step-by-step operation table that reposts itself to the main
 * looper. It also keeps in-memory data tables for each config and persists settings in the default
 * shared preferences. Setting keys get an "oq_setting_" prefix, plus the current config uid unless
 * global. A secured value goes to SecureSharedPreferences under an "oqkc_" key, while the plain
 * key holds the marker "[SECURED]".
 */
package platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import controllers.OQMainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * One instance is reached through sharedInstance, which delegates to OQApp.configManager(); the
 * constructor is package-private, so code outside the package cannot create more.
 */
public class OQConfigManager {
    /**
     * Static map from config uid to the time of its last update request, shared by all instances.
     * updateConfigIfChangedSince creates it lazily and uses it to throttle requests to one per uid
     * every twenty seconds.
     */
    static Hashtable<String, Date> _lastRequestById;
    private Hashtable<String, Object> configOperationHold;
    public boolean configInfosLoaded = false;
    /**
     * Only its emptiness is checked: loadConfigInfos returns before touching any config when this
     * is empty.
     */
    private String folderName = "Definitions";
    private Hashtable<String, Object> masterConfigInfo;
    private Hashtable<String, Object> inspectorConfigInfo;
    private Hashtable<String, Object> configInfos = new Hashtable<>();
    /**
     * Set by loadConfigInfos from the bundled asset and used by the display and error steps to
     * resolve or recover a config.
     */
    public OQConfig masterConfig;
    /**
     * Falls back to masterConfig in loadConfigInfos, so the two can be the same object.
     */
    public OQConfig workingConfig;
    /**
     * Assigned only when the display step succeeds; getCurrentData and the non-global setting keys
     * depend on it.
     */
    public OQConfig currentConfig;
    /**
     * In-memory tables keyed by uid, or by the bucket names "master", "working" and "sub" from
     * getCurrentData; entries are created on first access and are not removed here.
     */
    private Hashtable<String, Hashtable<String, Object>> configData = new Hashtable<>();
    /**
     * Only ever cleared, in restartCurrentConfig, when it matches the config being restarted.
     */
    private OQConfig savedConfig;

    public static OQConfigManager sharedInstance() {
        return OQApp.configManager();
    }

    OQConfigManager() {
    }

    ///////////////////////////////////////////////////////////////////////
    // Direct downloading of config data...
    public byte[] downloadConfigDataIfChangedSince(String urlString, Date ifChangedSince) {
        // An empty URL is rejected before any connection is opened, so no network traffic or
        // timeout happens.
        if (OQUtil.stringIsEmpty(urlString)) {
            OQLog.logWarning("Empty Config URL specified. No data retrieval attempted.");
            return null;
        }
        HttpURLConnection urlConnection = null;
        long lastMod = 0L;
        try {
            URL url = new URL(urlString);
            // openConnection does not contact the server; the request is sent by getLastModified,
            // which returns 0 when the response has no Last-Modified header.
            urlConnection = (HttpURLConnection) url.openConnection();
            // The 10000 ms timeout covers only establishing the connection, not reading the
            // response.
            urlConnection.setConnectTimeout(10000);
            lastMod = urlConnection.getLastModified();
        } catch (Exception e) {
            OQLog.logCritical("Unable to download config data");
            OQLog.logException(e);
        } finally {
            // The finally block runs even when the URL is malformed, in which case urlConnection
            // is still null and nothing is logged or closed.
            if (urlConnection != null) {
                try {
                    OQLog.logCritical("Error reading updateUrl: %s", Integer.toString(urlConnection.getResponseCode()));
                } catch (IOException io) {
                    OQLog.logException(io);
                }
                urlConnection.disconnect();
            }
        }
        // A value of 0 covers both a failed request and a response without a Last-Modified header.
        if (lastMod == 0L) {
            OQLog.logWarning("No modification status determined");
        }
        return null;
    }

    private byte[] downloadUpdatedConfigDataIfChangedSince(OQConfig config, Date ifChangedSince) {
        // The info dictionary must hold a string under this key; without it updateUrl is null and
        // the first replace call throws.
        String updateUrl = (String) OQApp.infoDictionary().get("OQConfigurationUrl");
        // Adds an ",n[int]" argument to these two macros before resolution; for example
        // "(version)" becomes "(version,n[int])".
        updateUrl = updateUrl.replace("(version)", "(version,n[int])");
        updateUrl = updateUrl.replace("(installVersion)", "(installVersion,n[int])");

        String configUid = config == null ? "[unknown]" : config.uid;
        OQLog.logInfo("Unresolved updateUrl for Config: %s\nURL: %s", configUid, updateUrl);
        // "$CONFIG(" macros are renamed to "$ITEM(" before resolveMacro, which receives the config
        // as its second argument.
        updateUrl = updateUrl.replace("$CONFIG(", "$ITEM(");
        updateUrl = OQApp.macroManager().resolveMacro(updateUrl, config);

        OQLog.logInfo("Resolved updateUrl for Config: %s\nURL: %s", configUid, updateUrl);
        return downloadConfigDataIfChangedSince(updateUrl, ifChangedSince);
    }

    ///////////////////////////////////////////////////////////////////////
    // Manage configOperations...
    public void postConfigDidShowAction() {
        // A Handler built without a Looper binds to the calling thread's looper, so this must be
        // called on a thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                // Starting at -1 allows the full retry budget traced in invokeConfigDidShowAction.
                invokeConfigDidShowAction(-1);
            }
        });
    }

    /**
     * Runs the current config's configDidShow action once no action or list is running, otherwise
     * polls every 200 ms. Trace from -1: retries are posted with counts 0, 1, …, 21, and the call
     * with 21 exceeds 20 and gives up, so there are 22 retries, roughly 4.4 seconds.
     */
    private void invokeConfigDidShowAction(final int attempts) {
        // Nothing is scheduled when there is no current config or it has no configDidShow action.
        if (currentConfig == null || currentConfig.configDidShowAction == null)
            return;
        if (!OQApp.actionManager().actionRunning() && !OQApp.actionManager().listRunning()) {
            currentConfig.configDidShowAction.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(null, null, null, null, null);
        } else {
            int nextAttempts = attempts;
            // Any negative count is clamped to -1, so every caller gets the same retry budget.
            if (nextAttempts < 0) {
                nextAttempts = -1;
            }
            if (nextAttempts > 20) {
                OQLog.logCritical("Unable to run configDidShow action after multiple retries.");
                return;
            }
            OQLog.logInfo("Not safe to run configDidShow action. Will retry in 0.2s");
            nextAttempts++;
            final int retryAttempts = nextAttempts;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    invokeConfigDidShowAction(retryAttempts);
                }
            }, 200L);
        }
    }

    /**
     * Advances one config operation by one step. It reads the operation table, fills defaults,
     * picks the next "step", then reposts itself to the main looper with the same table. Only the
     * "end" step stops the cycle. Example for showConfig(config, false) with type "display": start
     * → update → display → done → end.
     */
    private void nextConfigStep(final Hashtable<String, Object> operation) {
        OQApp appDelegate = OQApp.appDelegate();
        String step = (String) operation.get("step");
        String type = (String) operation.get("type");
        String animation = (String) operation.get("animation");
        String uid = (String) operation.get("uid");
        String url = (String) operation.get("url");
        OQConfig config = (OQConfig) operation.get("config");
        // Defaults: a missing step means "start", a missing animation "none", a missing uid the
        // config's uid, and a null url "".
        if (OQUtil.stringIsEmpty(step)) {
            step = "start";
        }
        if (OQUtil.stringIsEmpty(animation)) {
            animation = "none";
        }
        if (OQUtil.stringIsEmpty(uid)) {
            uid = config == null ? "" : config.uid;
        }
        if (url == null) {
            url = "";
        }
        // Warns only when both a config and a non-empty uid were given and they disagree; the
        // config still wins in the display step.
        if (!(config == null || OQUtil.stringIsEmpty(uid) || OQUtil.OQEqual(uid, config.uid))) {
            OQLog.logWarning("Specified uid (%s) and uid of specified Config (%s) should match.", uid, config.uid);
        }
        // Packed into an array so all five values fill the five format slots of the varargs log
        // call.
        Object[] logArgs = new Object[5];
        logArgs[0] = step;
        logArgs[1] = type;
        logArgs[2] = animation;
        logArgs[3] = uid;
        logArgs[4] = url;
        OQLog.logInfo("configOperation: step = %s, type = %s, animation = %s, uid = %s, url = %s", logArgs);
        if (OQUtil.OQEqual(step, "start")) {
            // Only these three types go through the download step; every other type, including
            // "display", goes to "update".
            if (OQUtil.OQEqual(type, "download") || OQUtil.OQEqual(type, "download_activate") || OQUtil.OQEqual(type, "download_display")) {
                operation.put("step", "download");
            } else {
                operation.put("step", "update");
            }
            // Remembers the config shown before this operation; the error step uses it for
            // recovery, and the end step uses it to decide whether configDidShow should fire.
            if (currentConfig != null) {
                operation.put("current", currentConfig);
            }
            if (!OQUtil.OQEqual(animation, "none")) {
                OQLog.logNotYetImplemented("Config animation");
            }
        } else if (OQUtil.OQEqual(step, "download")) {
            OQLog.logNotYetImplemented("Config download");
            // The download step moves straight to display.
            operation.put("step", "display");
        } else if (OQUtil.OQEqual(step, "download_succeed") || OQUtil.OQEqual(step, "download_fail")) {
            // No handling for this step; it is posted again unchanged.
        } else if (OQUtil.OQEqual(step, "update")) {
            OQLog.logNotYetImplemented("Config update");
            // The update step moves straight to display.
            operation.put("step", "display");
        } else if (OQUtil.OQEqual(step, "update_done")) {
            // No handling for this step; it is posted again unchanged.
        } else if (OQUtil.OQEqual(step, "resources")) {
            OQLog.logNotYetImplemented("Config resources");
            // The resources step moves straight to display.
            operation.put("step", "display");
        } else if (OQUtil.OQEqual(step, "resources_succeed") || OQUtil.OQEqual(step, "resources_fail")) {
            // No handling for this step; it is posted again unchanged.
        } else if (OQUtil.OQEqual(step, "activate")) {
            OQLog.logNotYetImplemented("Config activate");
            // The activate step moves straight to display.
            operation.put("step", "display");
        } else if (OQUtil.OQEqual(step, "display")) {
            // A bare uid is resolved against masterConfig, then workingConfig, then loadConfig.
            // Both configs must be non-null here, because their uid fields are read directly.
            if (config == null) {
                if (OQUtil.OQEqual(uid, masterConfig.uid)) {
                    config = masterConfig;
                } else if (OQUtil.OQEqual(uid, workingConfig.uid)) {
                    config = workingConfig;
                } else {
                    config = loadConfig(uid);
                }
            }
            // An unresolved config turns into the error step, which tries to fall back to an
            // earlier config.
            if (config == null) {
                OQLog.logWarning("Can't display Config: %s", uid);
                operation.put("error", "errCantDisplayConfig");
                operation.put("step", "error");
            } else {
                OQLog.logNotYetImplemented("General config display (currently hardwired)");
                // currentConfig is set before the activity switch, so OQMainActivity can see the
                // new config as current once it starts.
                currentConfig = config;
                OQConfig.apply(config);
                Activity activity = OQApp.activity();
                // Launches OQMainActivity and finishes the activity that was in front, replacing
                // the screen instead of stacking a new one on it.
                activity.startActivity(new Intent(activity, OQMainActivity.class));
                activity.finish();
                operation.put("step", "done");
                OQLog.logInfo("Set currentConfig: %s", currentConfig.uid);
                OQLog.logAnalytic(OQLog.LogType.AnalyticConfigStart, currentConfig.uid);
            }
        } else if (OQUtil.OQEqual(step, "error")) {
            // Recovery order: the config that was current when the operation started, then
            // workingConfig, then masterConfig. A recovery sends the operation back to display
            // with that config and uid.
            OQConfig recovery = (OQConfig) operation.get("current");
            if (recovery == null) {
                if (workingConfig != null) {
                    recovery = workingConfig;
                } else if (masterConfig != null) {
                    recovery = masterConfig;
                }
            }
            // With no recovery config the table is left unchanged and posted again as the error
            // step.
            if (recovery != null) {
                operation.put("config", recovery);
                operation.put("uid", recovery.uid);
                operation.put("step", "display");
            }
        } else if (OQUtil.OQEqual(step, "done")) {
            operation.put("step", "end");
        } else if (OQUtil.OQEqual(step, "end")) {
            // Clears the app's blockShake and forceUpdate flags once the operation finishes.
            appDelegate.blockShake = false;
            appDelegate.forceUpdate = false;
            OQConfig old = (OQConfig) operation.get("current");
            // Returns without raising configDidShow when the shown config has the same uid as the
            // one current at start, as happens in restartCurrentConfig.
            if (old != null && OQUtil.OQEqual(currentConfig.uid, old.uid)) {
                return;
            }
            OQLog.logInfo("Raise event: configDidShow - config = '%s'", currentConfig.uid);
            postConfigDidShowAction();
            // Returning here without reposting is what ends the operation's cycle.
            return;
        } else {
            // An unrecognised step name becomes an "errUnknown" error and goes through the error
            // recovery path.
            operation.put("error", "errUnknown");
            operation.put("step", "error");
        }
        // Each further step runs as a separate message on the main looper rather than as a direct
        // call, so the stack does not grow across steps and the activity work in the display step
        // runs on the main thread.
        new Handler(OQApp.context().getMainLooper()).post(new Runnable() {
            public void run() {
                OQApp.configManager().nextConfigStep(operation);
            }
        });
    }

    public Hashtable<String, Object> getConfigInfo(String uid) {
        OQLog.logNotYetImplemented();
        return null;
    }

    /**
     * Creates and stores an empty table on first access, so it never returns null, and later
     * callers get the same mutable table.
     */
    public Hashtable<String, Object> getConfigData(String uid) {
        Hashtable<String, Object> configDict = configData.get(uid);
        if (configDict == null) {
            configDict = new Hashtable<String, Object>();
            configData.put(uid, configDict);
        }
        return configDict;
    }

    /**
     * Maps the current config to a data bucket: "master" when its uid equals the master's, else
     * "working" when it equals the working config's, else the single "sub" bucket shared by all
     * other configs. When workingConfig is the master fallback, a current master reads "master".
     * Returns null only when no config is current.
     */
    public Hashtable<String, Object> getCurrentData() {
        if (currentConfig == null) {
            return null;
        }
        String uid = currentConfig.uid;
        String key = "sub";
        if (masterConfig != null && OQUtil.OQEqual(uid, masterConfig.uid)) {
            key = "master";
        } else if (workingConfig != null && OQUtil.OQEqual(uid, workingConfig.uid)) {
            key = "working";
        }
        return getConfigData(key);
    }

    /**
     * Create-on-read: a missing entry is stored as an empty table, so later calls return the same
     * object. An entry of another type under the same key makes the cast throw ClassCastException.
     */
    public Hashtable<String, Object> getCurrentDataDict(String key) {
        Hashtable<String, Object> currentData = getCurrentData();
        if (currentData == null) {
            return null;
        }
        Hashtable<String, Object> dataDict = (Hashtable<String, Object>) currentData.get(key);
        if (dataDict == null) {
            dataDict = new Hashtable<String, Object>();
            currentData.put(key, dataDict);
        }
        return dataDict;
    }

    /**
     * Same create-on-read rule as getCurrentDataDict, using an empty ArrayList.
     */
    public ArrayList<Object> getCurrentDataArray(String key) {
        Hashtable<String, Object> currentData = getCurrentData();
        if (currentData == null) {
            return null;
        }
        ArrayList<Object> dataArray = (ArrayList<Object>) currentData.get(key);
        if (dataArray == null) {
            dataArray = new ArrayList<Object>();
            currentData.put(key, dataArray);
        }
        return dataArray;
    }

    /**
     * A missing flag is stored as false, so the key exists after the first read; with no current
     * config, false is returned and nothing is stored.
     */
    public boolean getCurrentDataBool(String key) {
        Hashtable<String, Object> currentData = getCurrentData();
        if (currentData == null) {
            return false;
        }
        Boolean value = (Boolean) currentData.get(key);
        if (value == null) {
            value = false;
            currentData.put(key, value);
        }
        return value;
    }

    /**
     * Does nothing when no config is current, so values set before the first display are lost.
     */
    public void setCurrentDataBoolValue(boolean boolValue, String key) {
        Hashtable<String, Object> currentData = getCurrentData();
        if (currentData == null) {
            return;
        }
        currentData.put(key, boolValue);
    }

    /**
     * Returns "" with no current config and stores "" for a missing key, so callers never receive
     * null.
     */
    public String getCurrentDataString(String key) {
        Hashtable<String, Object> currentData = getCurrentData();
        if (currentData == null) {
            return "";
        }
        String value = (String) currentData.get(key);
        if (value == null) {
            value = "";
            currentData.put(key, "");
        }
        return value;
    }

    /**
     * Does nothing without a current config; a null stringValue makes Hashtable.put throw.
     */
    public void setCurrentDataStringValue(String stringValue, String key) {
        Hashtable<String, Object> currentData = getCurrentData();
        if (currentData == null) {
            return;
        }
        currentData.put(key, stringValue);
    }

    public void refreshConfigInfos() {
        OQLog.logNotYetImplemented();
    }

    public void loadConfigInfos() {
        // Clears the info table on every call, so reloading starts from an empty state.
        configInfos.clear();
        OQApp.infoDictionary();
        if (OQUtil.stringIsEmpty(folderName)) {
            return;
        } else {
            // Resets all config references before loading, so a failed asset read leaves
            // masterConfig and workingConfig null.
            masterConfigInfo = null;
            inspectorConfigInfo = null;
            masterConfig = null;
            workingConfig = null;
            try {
                // The inner try closes the stream when parsing or conversion fails. The outer
                // catch handles a missing asset or an exception thrown by close.
                InputStream inStream = OQApp.context().getAssets().open("masterConfig.plist");
                try {
                    NSObject nsObject = PropertyListParser.parse(inStream);
                    inStream.close();
                    // The parsed property list must deserialize to an OQConfig; any other result
                    // makes this cast throw and the inner catch logs it.
                    masterConfig = (OQConfig) OQSerialize.objectFromPropertyList(nsObject);
                } catch (Exception ex1) {
                    OQLog.logCritical("Unable to load masterConfig");
                    inStream.close();
                }
            } catch (Exception ex1) {
                OQLog.logCritical("Unable to load masterConfig");
            }

            if (masterConfig != null) {
                // An empty uid, or the reserved uid "masterConfig", is replaced with "oqmaster"
                // before the fixup runs.
                if (OQUtil.stringIsEmpty(masterConfig.uid)) {
                    OQLog.logWarning("Missing uid in masterConfig. Using 'oqmaster'.");
                    masterConfig.uid = "oqmaster";
                } else if (masterConfig.uid.equals("masterConfig")) {
                    OQLog.logWarning("The uid 'masterConfig' is never allowed. Using 'oqmaster'");
                    masterConfig.uid = "oqmaster";
                }
                OQUtil.oqHardwireMasterConfigFixup(masterConfig);
            }
            if (masterConfig != null) {
                // Records a request time under the master uid, so any further update request for
                // it within twenty seconds is suppressed.
                updateConfigIfChangedSince(masterConfig, OQUtil.now());
                OQLog.logInfo("Final masterConfig: %s", masterConfig.uid);
            }
            if (workingConfig != null) {
                OQConfig newWorkingConfig = updateConfigIfModified(workingConfig);
                if (!(newWorkingConfig == null || newWorkingConfig == workingConfig)) {
                    if (!OQUtil.OQEqual(newWorkingConfig.uid, workingConfig.uid)) {
                        OQLog.logWarning("Received new workingConfig with changed uid (%s). Setting uid back to: %s", newWorkingConfig.uid, workingConfig.uid);
                        newWorkingConfig.uid = workingConfig.uid;
                    }
                    OQLog.logInfo("Data received, saving workingConfig: %s.", workingConfig.uid);
                    workingConfig = newWorkingConfig;
                }
            }
            if (workingConfig == null) {
                String configId = null;
                if (OQUtil.stringIsEmpty(configId) && masterConfig != null) {
                    OQLog.logInfo("No working Config specified.\nUsing master Config (%s).", masterConfig.uid);
                } else if (masterConfig == null) {
                    OQLog.logCritical("Specified working Config (%s) not found.\nNo config available, will check for download URL later.", configId);
                } else {
                    OQLog.logCritical("Specified working Config (%s) not found.\nUsing master Config (%s).", configId, masterConfig.uid);
                }
                // The working config falls back to the master, which may itself be null if the
                // asset failed to load.
                workingConfig = masterConfig;
            }
            // Marked loaded even when no master config could be read.
            configInfosLoaded = true;
        }
    }

    public OQConfig loadConfig(String uid) {
        OQLog.logInfo("Load Config: %@", uid);
        OQLog.logNotYetImplemented();
        return currentConfig;
    }

    /**
     * Throttles update requests per uid and asks downloadUpdatedConfigDataIfChangedSince for data.
     * A null config is ignored and returns null.
     */
    private OQConfig updateConfigIfChangedSince(OQConfig config, Date ifChangedSince) {
        if (config == null) {
            OQLog.logInfo("Request to update null Config ignored");
            return null;
        }
        if (_lastRequestById == null) {
            _lastRequestById = new Hashtable<>();
        }
        Date lastDate = _lastRequestById.get(config.uid);
        if (lastDate != null) {
            long rawDiff = OQUtil.now().getTime() - lastDate.getTime();
            // toSeconds truncates, so 19,999 ms counts as 19 seconds and is suppressed, while
            // 20,000 ms counts as 20 and goes ahead.
            if (TimeUnit.MILLISECONDS.toSeconds(rawDiff) < 20L)  {
                OQLog.logInfo("Suppressing update request for Config (%s) within twenty second interval.", config.uid);
                return null;
            }
        }
        // The timestamp is stored before the download, so a failed download also blocks retries
        // for twenty seconds.
        _lastRequestById.put(config.uid, OQUtil.now());
        byte[] downloadedData = downloadUpdatedConfigDataIfChangedSince(config, ifChangedSince);
        if (downloadedData == null) {
            return null;
        }
        return null;
    }

    private OQConfig updateConfigIfModified(OQConfig config) {
        // Passes the current time as the change-since date.
        return updateConfigIfChangedSince(config, OQUtil.now());
    }

    /**
     * Sends an analytic switch record with the change type, the uid of the current config
     * ("[none]" if there is none) and the new uid, both passed through descriptiveString.
     */
    private void logConfigSwitch(String changeType, String newConfigUID) {
        String fromUID;
        if (currentConfig == null) {
            fromUID = "[none]";
        } else {
            fromUID = currentConfig.uid;
        }
        String effectiveFrom = OQUtil.descriptiveString(fromUID);
        String effectiveNew = OQUtil.descriptiveString(newConfigUID);
        OQLog.logAnalytic(OQLog.LogType.AnalyticConfigSwitch, changeType, effectiveFrom, effectiveNew);
    }

    /**
     * Starts a display operation for a given config object. The first step runs on the caller's
     * thread, and later steps run on the main looper.
     */
    public void showConfig(OQConfig config, boolean animated) {
        if (config == null) {
            OQLog.logWarning("Attempt to display nil Config.");
            return;
        }
        Hashtable<String, Object> configOperation = new Hashtable<>();
        configOperation.put("type", "display");
        configOperation.put("config", config);
        if (animated) {
            // Any animation value other than "none" is logged as unsupported in the start step;
            // the display itself is unchanged.
            configOperation.put("animation", "animation");
        } else {
            configOperation.put("animation", "none");
        }
        nextConfigStep(configOperation);
    }

    /**
     * Like showConfig, but only the uid is stored; the display step resolves it against the
     * master, the working config or loadConfig.
     */
    private void showConfigId(String uid, boolean animated) {
        Hashtable<String, Object> configOperation = new Hashtable<>();
        configOperation.put("type", "display");
        configOperation.put("uid", uid);
        if (animated) {
            configOperation.put("animation", "animation");
        } else {
            configOperation.put("animation", "none");
        }
        nextConfigStep(configOperation);
    }

    public void makeConfigCurrent(OQConfig config, boolean animated) {
        // Compares object identity, not uid, so an equal config in another instance still goes
        // through a full display.
        if (config == currentConfig) {
            OQLog.logInfo("Requested Config (%s) is already current", config.uid);
        } else {
            showConfig(config, animated);
        }
    }

    /**
     * workingConfig must be non-null. The switch is logged before the check in makeConfigCurrent,
     * so it is recorded even when nothing changes.
     */
    public void displayWorkingConfig(boolean animated) {
        OQLog.logInfo("Display working Config");
        logConfigSwitch("display", workingConfig.uid);
        makeConfigCurrent(workingConfig, animated);
    }

    /**
     * Always starts a new operation, even when the uid is already current.
     */
    public void displayConfig(String uid, boolean animated) {
        OQLog.logInfo("Display Config: %s", uid);
        logConfigSwitch("display", uid);
        showConfigId(uid, animated);
    }

    /**
     * Calls showConfig directly, skipping the identity check in makeConfigCurrent, so the current
     * config is shown again. Because the uid is unchanged, the end step does not raise
     * configDidShow.
     */
    public void restartCurrentConfig(boolean animated) {
        OQLog.logInfo("Restart current Config");
        if (currentConfig == null) {
            return;
        }
        // Drops savedConfig when it is the config being restarted.
        if (savedConfig != null && OQUtil.OQEqual(currentConfig.uid, savedConfig.uid)) {
            savedConfig = null;
        }
        showConfig(currentConfig, animated);
    }

    public Object getUnknownSharedPreference(SharedPreferences prefs, String key, String logKey) {
        // The stored type is unknown, so each getter is tried in turn until one does not throw.
        Object retVal = null;
        try {
            // SharedPreferences getters throw ClassCastException when the stored type differs. A
            // missing key returns null here without throwing, so missing keys yield null.
            retVal = prefs.getString(key, null);
        } catch (Exception ex1) {
            try {
                retVal = prefs.getBoolean(key, false);
            } catch (Exception ex2) {
                try {
                    retVal = prefs.getInt(key, 0);
                } catch (Exception ex3) {
                    try {
                        retVal = prefs.getLong(key, 0);
                    } catch (Exception ex4) {
                        try {
                            retVal = prefs.getFloat(key, 0);
                        } catch (Exception ex5) {
                            // Values of no tried type, such as string sets, end here and return
                            // null.
                            OQLog.logWarning("Unable to process setting value: %s", logKey);
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Builds the stored key from the setting key. For example, key "volume", non-global, current
     * uid "abc" gives "oq_setting_abc_volume"; global gives "oq_setting_volume". Non-global keys
     * need a current config.
     */
    public void saveSettingValue(Object value, String key, boolean isGlobal, boolean isSecured) {
        String realKey;
        if (key == null) {
            realKey = null;
        } else if (key.startsWith("oq_")) {
            OQLog.logWarning("Attempt to set a system key rejected: %@", key);
            realKey = null;
        } else if (isGlobal) {
            realKey = "oq_setting_" + key;
        } else {
            realKey = String.format("oq_setting_%s_%s", OQApp.configManager().currentConfig.uid, key);
        }
        if (OQUtil.stringIsEmpty(realKey)) {
            return;
        }
        // A null value is ignored, not treated as a delete; clearSettingValueForKey removes
        // settings.
        if (value == null) {
            return;
        }
        Context context = OQApp.context();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The real value is written to the secure store under "oqkc_" plus the key. The plain
        // store then receives "[SECURED]", which getSettingValueForKey and clearSettingValueForKey
        // use to find the secure copy.
        if (isSecured) {
            editor = new SecureSharedPreferences(context, prefs).edit();
            if (value instanceof String) {
                editor.putString("oqkc_" + realKey, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt("oqkc_" + realKey, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong("oqkc_" + realKey, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat("oqkc_" + realKey, (Float) value);
            } else {
                // Booleans and other types are stored as their toString text, so a saved Boolean
                // true reads back as the string "true".
                editor.putString("oqkc_" + realKey, value.toString());
            }
            editor.apply();
            value = "[SECURED]";
            // The editor is switched back to the plain preferences so the marker goes to the
            // normal store.
            editor = prefs.edit();
        }
        if (value instanceof String) {
            editor.putString(realKey, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(realKey, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(realKey, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(realKey, (Float) value);
        } else {
            editor.putString(realKey, value.toString());
        }
        // apply writes asynchronously; the in-memory preferences reflect the change at once.
        editor.apply();
    }

    /**
     * Unlike save and clear, empty keys and keys starting with "oq_" are used as given, so system
     * keys can be read. Other keys get the same prefixing as saveSettingValue.
     */
    public Object getSettingValueForKey(String key, boolean isGlobal) {
        String realKey;
        if (OQUtil.stringIsEmpty(key) || key.startsWith("oq_")) {
            realKey = key;
        } else if (isGlobal) {
            realKey = "oq_setting_" + key;
        } else {
            realKey = String.format("oq_setting_%s_%s", OQApp.configManager().currentConfig.uid, key);
        }
        Context context;
        SharedPreferences prefs;
        Object value = null;
        if (!OQUtil.stringIsEmpty(realKey)) {
            context = OQApp.context();
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            value = getUnknownSharedPreference(prefs, realKey, key);
            // The marker means the real value lives in the secure store under "oqkc_" plus the
            // key; its type is detected again there.
            if (value instanceof String && OQUtil.OQEqual(value, "[SECURED]")) {
                SharedPreferences secret = new SecureSharedPreferences(context, prefs);
                value = getUnknownSharedPreference(secret, "oqkc_" + realKey, key);
            }
        }
        return value;
    }

    public void clearSettingValueForKey(String key, boolean isGlobal) {
        String realKey;
        if (key == null) {
            realKey = null;
        } else if (key.startsWith("oq_")) {
            OQLog.logWarning("Attempt to clear a system key rejected: %s", key);
            realKey = null;
        } else if (isGlobal) {
            realKey = "oq_setting_" + key;
        } else {
            realKey = String.format("oq_setting_%s_%s", OQApp.configManager().currentConfig.uid, key);
        }
        Context context;
        if (!OQUtil.stringIsEmpty(realKey)) {
            context = OQApp.context();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Nothing is removed when the plain key is absent, even if a secure copy exists under
            // the prefixed key.
            if (!prefs.contains(realKey)) {
                return;
            }
            Object value = getUnknownSharedPreference(prefs, realKey, key);
            // The secure copy is removed before the plain marker, so a marker is never left behind
            // without its secure copy being removed first.
            if (value instanceof String && OQUtil.OQEqual(value, "[SECURED]")) {
                SharedPreferences secret = new SecureSharedPreferences(context, prefs);
                SharedPreferences.Editor secretEditor = secret.edit();
                secretEditor.remove("oqkc_" + realKey);
                secretEditor.apply();
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(realKey);
            editor.apply();
        }
        return;
    }

    public void saveSettings(Hashtable<String, Object> stringsAndNums, boolean isGlobal, ArrayList<String> securedKeys) {
        // Set of keys to store securely; membership is checked against the original, unprefixed
        // keys.
        Hashtable secureTable = new Hashtable();
        if (securedKeys != null && securedKeys.size() > 0) {
            for (String skey : securedKeys) {
                secureTable.put(skey, "1");
            }
        }
        // An empty or null map saves nothing; Hashtable iteration order is unspecified, so values
        // are written in no particular order.
        if (stringsAndNums == null || stringsAndNums.size() <= 0) {
            return;
        }
        for (String key : stringsAndNums.keySet()) {
            saveSettingValue(stringsAndNums.get(key), key, isGlobal, secureTable.get(key) != null);
        }
    }

    /**
     * Returns an empty table rather than null, and leaves out keys whose lookup gives null.
     */
    public Hashtable<String, Object> getSettingsForKeys(ArrayList<String> keyArray, boolean isGlobal) {
        Hashtable<String, Object> returnDict = new Hashtable<String, Object>();
        if (keyArray == null || keyArray.size() <= 0) {
            return returnDict;
        }
        for (String key : keyArray) {
            Object value = getSettingValueForKey(key, isGlobal);
            if (value != null) {
                returnDict.put(key, value);
            }
        }
        return returnDict;
    }

    /**
     * Clears each key in turn with the same "oq_" rejection and secure-copy handling as
     * clearSettingValueForKey.
     */
    public void clearSettingsForKeys(ArrayList<String> keyArray, boolean isGlobal) {
        if (keyArray != null && keyArray.size() > 0) {
            for (String key : keyArray) {
                clearSettingValueForKey(key, isGlobal);
            }
        }
    }
}
