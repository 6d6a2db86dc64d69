/*
 * Describes one configured action: a type name with properties, prompts, lookups and an approval
 * action. actionType turns the type string into an ActionType by constant name, and each constant
 * also carries a numeric code that a lazily built SparseIntArray maps back to the constant's
 * ordinal. serializableProperties names the fields that OQSerialize handles.
 */
package platform;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class OQAction
implements OQSerialize.OQSerializeInfo
{
  /**
   * Each constant has a numeric code separate from its ordinal; for example, undefined is -1 at
   * ordinal 0, and browserUrl is 15 at ordinal 3.
   */
  public static enum ActionType implements OQValueToOrdinalMap {
                undefined(-1) ,none (0),
    safariUrl(10),browserUrl(15),customUrl (20),
    dialPhone(30),sendMail  (40),mapQuery  (50),mapDirections (60),mapLocation (70),mapPin (80),

    // Media
    playMovie(100),
    saveSetting(200),clearSetting(210),saveSettings(220),clearSettings(230),
    setVar(250),setVars(255),incrementVar(260),decrementVar(265),
    setViewTag(270),setViewTags(275),incrementViewTag(280),decrementViewTag(285),
    editItemProperty(300),drilldown(350),
    displayConfig(400),callConfig(405),activateConfig(410),restoreConfig(415),
    restartCurrentConfig(420),
    displayMasterConfig(425),displayWorkingConfig(430),activateMasterConfig(435),
    downloadConfig(440),deleteConfig(445),deleteAllConfigs(450),
    pushController(500),modalController(510),showController(520),

    showActionSheet(600),showPopoverMenu(605),showPopupMessage(610),

    invokeMethod(1000),invokeRootMethod(1001),invokeAppMethod(1002),invokeScript(1003),

    // Web
    invokeUrl(1100),
    fetchData(1150),
    loadDataSource(1200),fetchDataSource(1210),

    addPass(1300),removePass(1310),replacePass(1320),
    fetchPass(1350),fetchPasses(1360),

    // Calendar
    createEvent(1400),createEditEvent(1410),viewEvent(1420),
    createReminder(1450),
    getEventAccess(1480),getReminderAccess(1490),

    scanCode(1500),

    twitterUpdate(2000),
    facebookLogin(2100),facebookLogout(2110),facebookPublishMessage(2120),
    facebookAddComment(2130),facebookAddLike(2140),
    saveItem(2200),saveCurrentItem(2210),removeItem(2220),markCurrentItemViewed(2230),

    actionList(2500);

    /**
     * Built on the first call to convertValueToOrdinal, from every constant's code to its ordinal.
     */
    private static SparseIntArray valueToOrdinalMapping = null;

    private static void initMapping() {
      valueToOrdinalMapping = new SparseIntArray();

      ActionType[] actionTypes = ActionType.values();

      for (ActionType actionType : actionTypes) {
        valueToOrdinalMapping.put(actionType.value(), actionType.ordinal());
      }
    }

    /**
     * SparseIntArray.get returns 0 for a missing key, so an unknown code maps to ordinal 0, the
     * undefined constant; for example, 15 maps to 3.
     */
    public static int convertValueToOrdinal(Integer value)
    {
      if (valueToOrdinalMapping == null)
        initMapping();

      return valueToOrdinalMapping.get(value);
    }

    private int intValue;

    ActionType(int value) {
      this.intValue = value;
    }

    @Override
    public int value() {
      return intValue;
    }

    /**
     * Every code in the list is distinct, so this round trip returns the same number as ordinal().
     */
    @Override
    public int valueToOrdinal() {
      return convertValueToOrdinal(intValue);
    }
  }

  /**
   * valueOf needs an exact, case-sensitive constant name; a null or empty type gives undefined
   * silently, and an unknown name is logged before also giving undefined.
   */
  public ActionType actionType() {
    if ( ! OQUtil.stringIsEmpty(type)) {
      try {
        return ActionType.valueOf(type);
      }
      catch (Exception e) {
        OQLog.logException(e);
      }
    }

    return ActionType.undefined;
  }

  public String uid;

  public String type;

  public Hashtable<String,Object> properties = new Hashtable<>();

  public ArrayList<OQPrompt> prompts = new ArrayList<>();
  public ArrayList<OQLookup> lookups = new ArrayList<>();

  public String approveActionTitle;
  public String approveAction;

  // OQSerializeInfo
  @Override
  public ArrayList<String> serializableProperties()
  {
    return new ArrayList<String>(Arrays.asList(new String[] {
    "uid","type","properties","prompts","lookups","approveActionTitle","approveAction"
    }));
  }
}
