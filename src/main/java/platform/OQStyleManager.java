/*
 * Holds the built-in style table and looks styles up by uid, with the application's active styles
 * taking precedence over those built-ins. The constructor turns a property map for each uid into
 * an OQStyle through key-path assignment and keeps the results privately. addStyle completes an
 * incoming style from the matching built-in before storing it in the active map. getStyle checks
 * the active map first and falls back to the built-in. The active map is not held here: each call
 * reaches it through the config manager, so adding, clearing and lookup all act on whatever
 * dictionary the config manager currently returns for "styles".
 */
package platform;

import java.util.ArrayList;
import java.util.Hashtable;

public class OQStyleManager
{

/**
 * Style uids. Each one used in the constructor names a built-in style, and the same string is the
 * key under which addStyle stores an added style in the active map.
 */
public static final String  kOQStyleGlobal = "global";
public static final String  kOQStyleDefault = "oqdefault";
public static final String  kOQStyleChrome = "chrome";

public static final String  kOQStyleLabel = "label";
public static final String  kOQStyleValue = "value";
public static final String  kOQStylePopover = "popover";
public static final String  kOQStylePopoverMenu = "popover_menu";

public static final String  kOQStyleListDefault = "list_default";
public static final String  kOQStyleListValue1Text = "list_value1_text";
public static final String  kOQStyleListValue1Detail = "list_value1_detail";
public static final String  kOQStyleListValue2Text = "list_value2_text";
public static final String  kOQStyleListValue2Detail = "list_value2_detail";
public static final String  kOQStyleListSubtitleText = "list_subtitle_text";
public static final String  kOQStyleListSubtitleDetail = "list_subtitle_detail";
public static final String  kOQStyleListAccessory = "list_accessory";

public static final String  kOQStyleImage = "image";
public static final String  kOQStyleEdit = "edit";
public static final String  kOQStylePrompt = "prompt";
public static final String  kOQStyleErrorView = "error_view";

public static final String  kOQStyleBadge = "badge";
public static final String  kOQStyleImageBadge = "image_badge";
public static final String  kOQStyleTextBadge = "text_badge";

public static final String  kOQStyleTableHeaderFooter = "tableHeaderFooter";

public static final String  kOQStyleStretchImage = "stretch_image";
public static final String  kOQStyleWhiteImage = "white_image";
public static final String  kOQStyleClearImage = "clear_image";
public static final String  kOQStyleBackImage = "back_image";
public static final String  kOQStyleForeImage = "fore_image";

public static final String  kOQStyleWait = "wait";
public static final String  kOQStyleEmpty = "empty";

/**
 * Shared values copied into several built-in styles below, so changing one of these changes every
 * style that uses it.
 */
public static final String  kOQStyleDefaultFontName = "Helvetica";
public static final String  kOQStyleDefaultBoldFontName = "Helvetica-Bold";
public static final String  kOQStyleDefaultForeColor = "#ff000000";
public static final String  kOQStyleDefaultBackColor = "#ffffffff";
public static final String  kOQStyleDefaultBorderColor = "#ffa8abad";
public static final String  kOQStyleDefaultActionColor = "#ff007aff";
public static final String  kOQStyleDefaultForeHighlightColor = "#ffffffff";
public static final String  kOQStyleDefaultBackHighlightColor = "#ff0000ee";

/**
 * Uids for bar styles. The constructor builds no built-in style under these, so getStyle returns
 * null for them unless a style has been added under that uid.
 */
public static final String  kOQStyleOQTitleBar = "OQTitleBar";
public static final String  kOQStyleOQSearchBar = "OQSearchBar";
public static final String  kOQStyleOQCountBar = "OQCountBar";
public static final String  kOQStyleOQTabBar = "OQTabBar";
public static final String  kOQStyleOQToolBar = "OQToolBar";

/**
 * Built-in styles keyed by uid, filled once in the constructor and only read afterwards. getStyle
 * falls back to this table, and addStyle takes completion values from it.
 */
private Hashtable<String,OQStyle>  _defaultStyles;
private ArrayList<Object>  oqSizes;
private ArrayList<String>  oqSizeNames;
private Hashtable<Object,String>  oqSizeNamesBySize;
private ArrayList<Object>  oqAlignments;
private ArrayList<String>  oqAlignmentNames;
private Hashtable<Object,String>  oqAlignmentNamesByAlignment;
private ArrayList<Object>  oqPositions;
private ArrayList<String>  oqPositionNames;
private Hashtable<Object,String>  oqPositionNamesByPosition;
private ArrayList<Object>  oqScales;
private ArrayList<String>  oqScaleNames;
private Hashtable<Object,String>  oqScaleNamesByScale;

/**
 * Returns the instance OQApp hands out rather than creating one here, so it depends on OQApp
 * already having one ready.
 */
public static OQStyleManager sharedInstance()
{
    return OQApp.styleManager();
}

/**
 * Builds every built-in style in two steps: first a map from uid to a plain property map, then one
 * OQStyle per entry. Keeping the values as maps lets each style list only the properties it sets;
 * anything not listed is left as OQStyle's own constructor sets it.
 */
public OQStyleManager()
{
  _defaultStyles = new Hashtable<String,OQStyle>();
  oqSizes = new ArrayList<Object>();
  oqSizeNames = new ArrayList<String>();
  oqSizeNamesBySize = new Hashtable<Object,String>();
  oqAlignments = new ArrayList<Object>();
  oqAlignmentNames = new ArrayList<String>();
  oqAlignmentNamesByAlignment = new Hashtable<Object,String>();
  oqPositions = new ArrayList<Object>();
  oqPositionNames = new ArrayList<String>();
  oqPositionNamesByPosition = new Hashtable<Object,String>();
  oqScales = new ArrayList<Object>();
  oqScaleNames = new ArrayList<String>();
  oqScaleNamesByScale = new Hashtable<Object,String>();

  Hashtable<String,Object>  values;
  Hashtable<String,Hashtable<String,Object>>  dlist;
  Hashtable<String,Object>  properties;
  
  dlist = new Hashtable<String,Hashtable<String,Object>>();
  
  // Default sets the widest set of properties, thirteen in all. addStyle completes an added global
  // style from default, and the constructor completes the built-in global style from the built-in
  // default after the loop.
  properties = new Hashtable<String,Object>();
  properties.put("fontName",kOQStyleDefaultBoldFontName);
  properties.put("fontSize", OQStyle.kFontSizeSmall);
  properties.put("imageScale", OQStyle.kElementScaleStretchToFit);
  properties.put("foreColor",kOQStyleDefaultForeColor);
  properties.put("backColor",kOQStyleDefaultBackColor);
  properties.put("actionColor",kOQStyleDefaultActionColor);
  properties.put("foreHighlightColor",kOQStyleDefaultForeHighlightColor);
  properties.put("backHighlightColor",kOQStyleDefaultBackHighlightColor);
  properties.put("borderColor",kOQStyleDefaultBorderColor);
  properties.put("elementAlignment", OQStyle.kElementAlignmentLeft);
  properties.put("elementPosition", OQStyle.kElementPositionTop);
  properties.put("elementSize", OQStyle.kElementSizeSmall);
  properties.put("borderSize", -2);
  dlist.put(kOQStyleDefault, properties);
  
  // Global and chrome start from empty maps. Global receives its values after the loop, while
  // chrome gets no values here, so an added chrome style is completed from an empty style.
  dlist.put(kOQStyleGlobal,new Hashtable<String,Object>());
  
  dlist.put(kOQStyleChrome,new Hashtable<String,Object>());

  properties = new Hashtable<String,Object>();
  properties.put("foreColor", "#ff404040");
  properties.put("backColor",  "#00000000");
  properties.put("fontSize", OQStyle.kFontSizeSmall);
  properties.put("elementAlignment", OQStyle.kElementAlignmentLeft);
  properties.put("elementPosition", OQStyle.kElementPositionTop);
  dlist.put(kOQStyleLabel, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("foreColor", kOQStyleDefaultForeColor);
  properties.put("fontSize", OQStyle.kFontSizeSmall);
  dlist.put(kOQStyleValue, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("backColor", kOQStyleDefaultBackColor);
  dlist.put(kOQStylePopover, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("fontName",kOQStyleDefaultBoldFontName);
  properties.put("fontSize", OQStyle.kFontSizeSmall);
  properties.put("foreColor", "#ffffffff");
  properties.put("backColor", "#00000000");
  properties.put("borderColor", "#00000000");
  properties.put("borderSize", 0);
  dlist.put(kOQStylePopoverMenu, properties);
  
  // The list styles set little beyond color and font size. Only list_default and list_accessory
  // also set alignment and position, both using the middle position.
  properties = new Hashtable<String,Object>();
  properties.put("foreColor", kOQStyleDefaultForeColor);
  properties.put("fontSize", OQStyle.kFontSizeMedium);
  properties.put("elementAlignment", OQStyle.kElementAlignmentLeft);
  properties.put("elementPosition", OQStyle.kElementPositionMiddle);
  dlist.put(kOQStyleListDefault, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("foreColor", kOQStyleDefaultForeColor);
  properties.put("fontSize", OQStyle.kFontSizeMedium);
  dlist.put(kOQStyleListValue1Text, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("foreColor", "#ff385487");
  properties.put("fontSize", OQStyle.kFontSizeSmall);
  dlist.put(kOQStyleListValue1Detail, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("foreColor", kOQStyleDefaultForeColor);
  properties.put("fontSize", OQStyle.kFontSizeMedium);
  dlist.put(kOQStyleListValue2Text, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("foreColor", "#ff516691");
  properties.put("fontSize", OQStyle.kFontSizeSmall);
  dlist.put(kOQStyleListValue2Detail, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("foreColor", kOQStyleDefaultForeColor);
  properties.put("fontSize", OQStyle.kFontSizeMedium);
  dlist.put(kOQStyleListSubtitleText, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("foreColor", "#ff404040");
  properties.put("fontSize", OQStyle.kFontSizeSmall);
  dlist.put(kOQStyleListSubtitleDetail, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("foreColor", "#ff404040");
  properties.put("fontSize", OQStyle.kFontSizeExtraSmall);
  properties.put("elementAlignment", OQStyle.kElementAlignmentRight);
  properties.put("elementPosition", OQStyle.kElementPositionMiddle);
  properties.put("fontSize", -2);
  properties.put("imageScale", OQStyle.kElementScaleShrinkToFit);
  dlist.put(kOQStyleListAccessory, properties);
  
  // The six image styles share the same four keys and differ only in backColor and imageScale;
  // every one of them centers its content at the middle position.
  properties = new Hashtable<String,Object>();
  properties.put("backColor", "#ff000000");
  properties.put("elementAlignment", OQStyle.kElementAlignmentCenter);
  properties.put("elementPosition", OQStyle.kElementPositionMiddle);
  properties.put("imageScale", OQStyle.kElementScaleToFit);
  dlist.put(kOQStyleImage, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("backColor", "#ff000000");
  properties.put("elementAlignment", OQStyle.kElementAlignmentCenter);
  properties.put("elementPosition", OQStyle.kElementPositionMiddle);
  properties.put("imageScale", OQStyle.kElementScaleStretchToFit);
  dlist.put(kOQStyleStretchImage, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("backColor", "#ffffffff");
  properties.put("elementAlignment", OQStyle.kElementAlignmentCenter);
  properties.put("elementPosition", OQStyle.kElementPositionMiddle);
  properties.put("imageScale", OQStyle.kElementScaleShrinkToFit);
  dlist.put(kOQStyleWhiteImage, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("backColor", "#00000000");
  properties.put("elementAlignment", OQStyle.kElementAlignmentCenter);
  properties.put("elementPosition", OQStyle.kElementPositionMiddle);
  properties.put("imageScale", OQStyle.kElementScaleShrinkToFit);
  dlist.put(kOQStyleClearImage, properties);

  properties = new Hashtable<String,Object>();
  properties.put("backColor", "#00000000");
  properties.put("elementAlignment", OQStyle.kElementAlignmentCenter);
  properties.put("elementPosition", OQStyle.kElementPositionMiddle);
  properties.put("imageScale", OQStyle.kElementScaleStretchToFit);
  dlist.put(kOQStyleBackImage, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("backColor", "#00000000");
  properties.put("elementAlignment", OQStyle.kElementAlignmentCenter);
  properties.put("elementPosition", OQStyle.kElementPositionMiddle);
  properties.put("imageScale", OQStyle.kElementScaleActualSize);
  dlist.put(kOQStyleForeImage, properties);
  
  // Edit sets ten of the properties that default sets, using the regular rather than the bold font
  // name and its own borderSize and imageScale. An added edit style is completed from this
  // built-in, not from default, so only these values reach it.
  properties = new Hashtable<String,Object>();
  properties.put("fontName", kOQStyleDefaultFontName);
  properties.put("fontSize", OQStyle.kFontSizeSmall);
  properties.put("foreColor", kOQStyleDefaultForeColor);
  properties.put("backColor", kOQStyleDefaultBackColor);
  properties.put("borderColor", kOQStyleDefaultBorderColor);
  properties.put("elementAlignment", OQStyle.kElementAlignmentLeft);
  properties.put("elementPosition", OQStyle.kElementPositionTop);
  properties.put("elementSize", OQStyle.kElementSizeSmall);
  properties.put("borderSize", -3);
  properties.put("imageScale", OQStyle.kElementScaleShrinkToFit);
  dlist.put(kOQStyleEdit, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("borderColor", "#00000000");
  properties.put("borderSize", 0);
  properties.put("imageScale", OQStyle.kElementScaleShrinkToFit);
  properties.put("elementAlignment", OQStyle.kElementAlignmentCenter);
  properties.put("elementPosition", OQStyle.kElementPositionMiddle);
  dlist.put(kOQStylePrompt, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("fontName", kOQStyleDefaultBoldFontName);
  properties.put("fontSize", OQStyle.kFontSizeExtraSmall);
  properties.put("foreColor", "#ff404040");
  properties.put("backColor", "#ffc0c0c0");
  properties.put("elementAlignment", OQStyle.kElementAlignmentCenter);
  properties.put("elementPosition", OQStyle.kElementPositionMiddle);
  dlist.put(kOQStyleErrorView, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("fontName", kOQStyleDefaultBoldFontName);
  properties.put("fontSize", OQStyle.kFontSizeExtraSmall);
  properties.put("foreColor", "#ffffffff");
  properties.put("backColor", "%(270,#ffff0000,0.3,#ffff9f9f,1.0)");
  properties.put("borderColor", "#ffffffff");
  properties.put("borderSize", 2);
  properties.put("imageScale", OQStyle.kElementScaleShrinkToFit);
  properties.put("elementAlignment", OQStyle.kElementAlignmentRight);
  properties.put("elementPosition", OQStyle.kElementPositionTop);
  dlist.put(kOQStyleBadge, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("backColor", "#ffffffff");
  properties.put("elementAlignment", OQStyle.kElementAlignmentRight);
  properties.put("elementPosition", OQStyle.kElementPositionTop);
  dlist.put(kOQStyleImageBadge, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("fontName", kOQStyleDefaultBoldFontName);
  properties.put("fontSize", OQStyle.kFontSizeExtraSmall);
  properties.put("foreColor", "#ffffffff");
  properties.put("backColor", "#00000000");
  properties.put("borderColor", "#ffffffff");
  properties.put("elementAlignment", OQStyle.kElementAlignmentCenter);
  properties.put("elementPosition", OQStyle.kElementPositionBottom);
  dlist.put(kOQStyleTextBadge, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("fontName", kOQStyleDefaultBoldFontName);
  properties.put("fontSize", OQStyle.kFontSizeSmall);
  properties.put("foreColor", "#ffffffff");
  properties.put("backColor", "#bb000000");
  properties.put("elementAlignment", OQStyle.kElementAlignmentCenter);
  properties.put("elementPosition", OQStyle.kElementPositionBottom);
  properties.put("elementSize", OQStyle.kElementSizeExtraSmall);
  properties.put("borderSize", -1);
  dlist.put(kOQStyleWait, properties);
  
  properties = new Hashtable<String,Object>();
  properties.put("fontName", kOQStyleDefaultBoldFontName);
  properties.put("fontSize", OQStyle.kFontSizeMedium);
  properties.put("foreColor", "#ffffffff");
  properties.put("backColor", "%(90,#cc94a3ae,0.0,#ccb3bcc4,1.0)");
  properties.put("borderSize", -1);
  properties.put("elementAlignment", OQStyle.kElementAlignmentLeft);
  properties.put("elementPosition", OQStyle.kElementPositionMiddle);
  dlist.put(kOQStyleTableHeaderFooter, properties);
  
  // Empty is built from an empty map, so getStyle("empty") returns an OQStyle with none of these
  // properties set rather than null.
  dlist.put(kOQStyleEmpty, new Hashtable<String,Object>());
  
  // Hashtable iteration order is unspecified, so styles are built in no fixed order. Nothing in
  // this loop can rely on another style already existing, which is why global is completed only
  // after the loop ends.
  for(String key : dlist.keySet())
  {
    // The uid is taken from the map key, so each built-in style carries the same uid it is stored
    // under in _defaultStyles.
    OQStyle  style = new OQStyle();
    style.uid = key;
    values = dlist.get(key);
    
    // Each property name is applied to the style as a key path, and the string argument is a
    // context label passed with every call.
    for(String keyPath : values.keySet())
      OQUtil.setValueForKeyPath(style, keyPath, values.get(keyPath), "Setting default style values");
    
    _defaultStyles.put(key, style);
  }
  
  // This must run after the loop because both global and default have to exist first. Global is
  // the only built-in style completed from another built-in style.
  _defaultStyles.get(kOQStyleGlobal).completeFromStyle(_defaultStyles.get(kOQStyleDefault));

}

  /**
   * The map is fetched from the config manager on every call rather than cached, so addStyle,
   * removeAllObjects and getStyle always work on the config manager's current "styles" dictionary.
   */
  public Hashtable<String,Object> activeStyles()
  {
    return OQApp.configManager().getCurrentDataDict("styles");
  }

  /**
   * Completes the style before storing it, so later lookups get the completed object. Any uid
   * other than global is completed only from the built-in style of the same uid. A uid with no
   * built-in style, such as "OQTitleBar", is stored without completion. Adding a uid that is
   * already active replaces the earlier style. Hashtable rejects null keys, so style.uid must be
   * non-null.
   */
  public void addStyle(OQStyle style)
  {
    OQStyle  defaultStyle = null;

    // Global is completed through getStyle, so an added default wins over the built-in one. Order
    // matters here: global added after a custom default picks up that default, while global added
    // before it takes the built-in values.
    if (OQUtil.OQEqual(style.uid,  kOQStyleGlobal))
      defaultStyle = getStyle(kOQStyleDefault);
    else
      defaultStyle = _defaultStyles.get(style.uid);

    if (defaultStyle != null)
      style.completeFromStyle(defaultStyle);

    activeStyles().put(style.uid, style);
  }

  /**
   * Clears only the active map. Built-in styles stay in place, so getStyle still returns them for
   * their uids afterwards.
   */
  public void removeAllObjects()
  {
    activeStyles().clear();
  }

  /**
   * An active style under uid wins; otherwise the built-in style is returned, or null if neither
   * map has it. For example, after adding a "label" style, getStyle("label") returns that style,
   * and after removeAllObjects it returns the built-in label again. The stored instance itself is
   * returned, so changing it changes what later lookups see. A null uid throws, since
   * Hashtable.get rejects null.
   */
  OQStyle getStyle(String uid)
  {
    OQConfigManager.sharedInstance();

    OQStyle  result = (OQStyle) activeStyles().get(uid);

    if (result != null)
      return result;

    // fall back to the built-in defaults
    result = _defaultStyles.get(uid);

    return result;
  }
}
