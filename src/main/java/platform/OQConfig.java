/*
 * Holds one whole app configuration, whose fields are filled through OQSerialize using the names
 * in serializableProperties. apply installs a configuration into the app-wide managers: it clears
 * the resource, style, action, data and controller managers in turn, then re-adds this config's
 * definitions to each, adding global prompts and lookups to the action manager after the actions.
 * Fields without initializers stay null until set, and apply reads only the definition lists and
 * the root controller id.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

final public class OQConfig
implements OQSerialize.OQSerializeInfo
{
  public String type;

  public String uid;

  public String name;

  public String description;

  public Integer version;

  public Integer installVersion;

  public String iconUrl;

  public String updateUrl;

  /**
   * Only portrait has a default, true; the other orientations stay null unless set.
   */
  public Boolean orientationPortrait          = true;
  public Boolean orientationPortraitUpsideDown;
  public Boolean orientationLandscapeRight;
  public Boolean orientationLandscapeLeft;

  public ArrayList<OQStyle> styles = new ArrayList<>();

  public ArrayList<OQLayout> layouts = new ArrayList<>();

  public ArrayList<OQAction> actions = new ArrayList<>();

  public ArrayList<OQPrompt> prompts = new ArrayList<>();

  public ArrayList<OQLookup> lookups = new ArrayList<>();

  public ArrayList<OQResourceDefinition> resourceDefinitions = new ArrayList<>();

  public ArrayList<OQDataSourceDefinition> dataSourceDefinitions = new ArrayList<>();

  public ArrayList<OQControllerDefinition> controllerDefinitions = new ArrayList<>();

  public Hashtable<String,Object> tags = new Hashtable<>();

  public Hashtable<String,Object> ostrings = new Hashtable<>();

  public ArrayList<Object> ojsls = new ArrayList<>();

  public Hashtable<String,OQOScr> oscrs = new Hashtable<>();

  public String rootControllerDefinitionId;

  public String shakeActionId;

  public OQConfiguredAction appDidWakeAction;

  public OQConfiguredAction configDidShowAction;

  public OQConfiguredAction notifyWasReceivedAction;

  public ArrayList<Object> suppressAnalytics = new ArrayList<>();

  public Boolean logAnalyticsToConsole;

  /**
   * The -1 levels and the logging sizes and intervals below are defaults only; apply does not read
   * them.
   */
  public Integer logConsoleLevel = -1;

  public Integer logReportLevel = -1;
  public Integer logRecordBatchSize = 25;
  public Integer logWWANSleepInterval = 30;
  public Integer logWiFiSleepInterval = 15;
  public Integer logWiFiSendBatchSize = 25;

  public Integer logMaxFiles = 200;

  public String configurationUrl;

  public String masterConfigurationUrl;

  public String pushRegistrationUrl;

  public String notificationUrl;

  public String defaultWorkingConfigId;

  public OQConfiguredAction appDidStartAction;

  /**
   * Unlike most fields, this one, scriptLoaded, lastResult and lastResults are absent from
   * serializableProperties.
   */
  public Boolean startupResourceFailed;

  public Boolean scriptLoaded;

  public Boolean displayViaShakeAction;

  public Boolean displayViaSetting;

  public Boolean displayViaStatusDoubleTap;

  public Boolean displayViaOverlay;

  public Boolean preserveMasterState;

  public Boolean preserveWorkingState;

  public String lastResult = "";

  public String userDataSourceId;

  /**
   * Package-private and not serialized.
   */
  Hashtable<String,Object> lastResults = new Hashtable<>();

  /**
   * Static and returns true on every path; each manager is cleared before its entries are added,
   * so a second apply replaces the previous config rather than merging with it.
   */
  public static boolean apply(OQConfig config)
  {
    OQResourceManager resources = OQApp.resourceManager();

    resources.removeAllObjects();

    for (int i = 0, sz = config.resourceDefinitions.size(); i < sz; i++)
    {
      resources.addResourceDefinition(config.resourceDefinitions.get(i));
    }

    OQStyleManager styles = OQApp.styleManager();

    styles.removeAllObjects();

    for(int i = 0, sz = config.styles.size(); i < sz; i++)
    {
      styles.addStyle(config.styles.get(i));
    }

    OQActionManager actions = OQApp.actionManager();

    actions.removeAllObjects();

    for(int i = 0, sz = config.actions.size(); i < sz; i++)
    {
      actions.addAction(config.actions.get(i));
    }

    for(int i = 0, sz = config.prompts.size(); i < sz; i++)
    {
      actions.addGlobalPrompt(config.prompts.get(i));
    }

    for(int i = 0, sz = config.lookups.size(); i < sz; i++)
    {
      actions.addGlobalLookup(config.lookups.get(i));
    }

    OQDataStore data = OQApp.dataStore();

    data.removeAllObjects();

    for(int i = 0, sz = config.dataSourceDefinitions.size(); i < sz; i++)
    {
      data.addDefinition(config.dataSourceDefinitions.get(i));
    }

    OQControllerManager controllers = OQApp.controllerManager();

    controllers.removeAllObjects();

    for(int i = 0, sz = config.controllerDefinitions.size(); i < sz; i++)
    {
      controllers.addDefinition(config.controllerDefinitions.get(i));
    }

    // A null or empty id skips setRootControllerDefinitionId entirely.
    if (config.rootControllerDefinitionId != null &&
        !config.rootControllerDefinitionId.equals(""))
    {
      controllers.setRootControllerDefinitionId(config.rootControllerDefinitionId);
    }

    return true;
  }

  // OQSerializeInfo
  @Override
  public ArrayList<String> serializableProperties()
  {
    return new ArrayList<String>(Arrays.asList(new String[] {
    "uid","type","name","description","version",
    "installVersion","iconUrl","updateUrl","orientationPortrait",
    "orientationPortraitUpsideDown","orientationLandscapeRight","orientationLandscapeLeft",
    "styles","layouts","actions",
    "prompts","lookups","dataSourceDefinitions",
    "resourceDefinitions","controllerDefinitions","tags",
    "ostrings","ojsls","oscrs",
    "rootControllerDefinitionId","shakeActionId","appDidWakeAction",
    "configDidShowAction","notifyWasReceivedAction","suppressAnalytics",
    "logAnalyticsToConsole","logConsoleLevel","logReportLevel",
    "logRecordBatchSize","logWWANSleepInterval","logWiFiSleepInterval",
    "logWiFiSendBatchSize","logMaxFiles","configurationUrl",
    "masterConfigurationUrl","pushRegistrationUrl","notificationUrl",
    "defaultWorkingConfigId","appDidStartAction","displayViaShakeAction",
    "displayViaSetting","displayViaStatusDoubleTap","displayViaOverlay",
    "preserveMasterState","preserveWorkingState","userDataSourceId"
    }));
  }
}
