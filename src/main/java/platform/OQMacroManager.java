/*
 * Expands `$NAME(keypath[,format])` macros, plus the `$KEY_NAME` and `$KEY_VALUE` placeholders,
 * inside strings and inside nested ArrayList, Hashtable and copyable object trees. Values come
 * from item records, device and app info, shared preferences, the current config, the active view,
 * location, variables and the last stored response. `resolveMacro` first replaces the key
 * placeholders from the item context. It then hands the string to `resolveMacroCommandInString`, a
 * single regex loop that dispatches each macro by its enum name, recurses into replacement text
 * that holds further macros, and turns escaped `\r`/`\n` into control characters. `$PROMPT`
 * macros, and `$LOOKUP` macros when lookups are off, stay in the text for a second stage. That
 * stage collects them with the `get...Macros` methods and fills them from a dictionary through
 * `resolveMacroCommandsInObjectWithValues`. The `has...Macro` methods let callers test strings and
 * object trees before resolving.
 */
package platform;

import android.content.SharedPreferences;
import android.location.Address;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import controllers.OQViewController;

import dataType.OQDataType;
import dataType.OQDataTypeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance owns its compiled patterns and the `lastResolveSecure` flag, which are shared
 * across one resolve loop and the settings lookup it calls.
 */
@SuppressWarnings("deprecation")
public class OQMacroManager
{
	// A "macro" is any substitutable string in the format $MACRONAME(keypath[,format])
	// Examples:
	//   $ITEM(my_key)
	//   $APP(my_key)
	//   $APP(my_date,Short)
	
	public class OQMacro
	{
		/**
		 * When built by `getMacrosForCommandFromString`, `type` is the command being collected,
		 * `uid` is the key path (or the whole trimmed argument text when no recognised format
		 * follows a single comma), and `format` stays null unless a known data-type format was
		 * found.
		 */
		public MacroName type;
		public String uid;
		public String format;
		
		public String description()
		{
			// Renders without the leading dollar sign, e.g. type `APP`, uid `my_date`, format
			// `Short` gives `APP(my_date,Short)`; with an empty format it gives `APP(my_date)`.
			String typeStr = (type == null) ? "[NULL]" : type.toString();
			String keyStr;
			if (OQUtil.stringIsEmpty(format))
				keyStr = String.format("%s(%s)", typeStr, uid);
			else
				keyStr = String.format("%s(%s,%s)", typeStr, uid, format);
			
			return keyStr;
		}
	}

	/**
	 * Matches only the opening `$NAME(`, so `$APP(x` with no closing parenthesis still counts as
	 * present for the `has...` checks even though the full parser below will not match it.
	 */
	public static final String kOQRegexMacroPresent = "\\$([A-Z]+)\\(";
	/**
	 * Group 1 is the upper-case name and group 2 the argument text, which must be non-empty and
	 * cannot contain `)`: `$APP(my_date,Short)` gives `APP` and `my_date,Short`, while `$APP()`
	 * does not match.
	 */
	public static final String kOQRegexMacroParser = "\\$([A-Z]+)\\(([^\\)]+)\\)";
	public static final String kOQMacroKeyName = "$KEY_NAME";
	/**
	 * The backslash escapes the dollar sign, giving the regex `\$KEY_NAME`, so the dollar sign is
	 * matched literally instead of acting as an end-of-input anchor.
	 */
	public static final String kOQRegexKeyNameParser = "\\" + kOQMacroKeyName;
	public static final String kOQMacroKeyValue = "$KEY_VALUE";
	public static final String kOQRegexKeyValueParser = "\\" + kOQMacroKeyValue;
	/**
	 * Used only as a fast `indexOf` test for the formatted form before the formatted regex is run.
	 */
	public static final String kOQMacroKeyValueFormatted = kOQMacroKeyValue + "(";
	/**
	 * Captures the format of a formatted value placeholder, e.g. `$KEY_VALUE(Short)` gives group 1
	 * `Short`.
	 */
	public static final String kOQRegexKeyValueFormattedParser = "\\" + kOQMacroKeyValue + "\\(([^\\)]+)\\)";
	
	/**
	 * Matched names go through `valueOf`, so a name must equal one of these constants exactly; the
	 * `[A-Z]+` regex already limits candidates to upper-case letters, and any other letter run
	 * such as `FOO` throws and is logged.
	 */
	public static enum MacroName
	{
		ITEM,
		DEVICE,
		APP,
		OSTR,
		SETTINGS,
		CONFIG,
		VIEW,
		STATUS,
		LOCATION,
		USER,
		VAR,
		OSCR,
		RESPONSE,
		RESULTS,
		PROMPT,
		LOOKUP,
	}
	
	/**
	 * Compiled once per instance and reused by every call, because the same five patterns run on
	 * every string resolved.
	 */
	private Pattern pMacroPresent;
	private Pattern pMacroParser;
	private Pattern pKeyNameParser;
	private Pattern pKeyValueParser;
	private Pattern pKeyValueFormattedParser;
	
	/**
	 * Set to true by `resolveSettingsValueForKeyPath` when it reads a secured preference. The
	 * resolve loop clears it before each macro and checks it after, to log `[SECURED]` instead of
	 * the value.
	 */
	private boolean lastResolveSecure;
	
	public OQMacroManager()
	{
		pMacroPresent = Pattern.compile(kOQRegexMacroPresent);
		pMacroParser = Pattern.compile(kOQRegexMacroParser);
		
		pKeyNameParser = Pattern.compile(kOQRegexKeyNameParser);
		pKeyValueParser = Pattern.compile(kOQRegexKeyValueParser);
		pKeyValueFormattedParser = Pattern.compile(kOQRegexKeyValueFormattedParser);
	}
	
	/**
	 * Returns the manager the app holds, so callers share its patterns and secure flag; the public
	 * constructor can still create separate instances.
	 */
	public static OQMacroManager sharedInstance()
	{
		return OQApp.macroManager();
	}
	
	
	// ============================================================================================
	// region Determine if Macro is Present
    // ============================================================================================
	
	public boolean hasMacro(String str)
	{
		// Empty or null input is never a macro. The key placeholders are found with a plain
		// substring test because `$KEY_NAME` has an underscore after `KEY`, so the `$NAME(`
		// pattern cannot match it.
		if (OQUtil.stringIsEmpty(str))
			return false;
		
		// Check for key/value macro
		if (str.indexOf(kOQMacroKeyName) >= 0 || str.indexOf(kOQMacroKeyValue) >= 0)
			return true;
		
		// Check for named macro
		Matcher m = pMacroPresent.matcher(str);
		// The loop keeps scanning past `PROMPT`, `LOOKUP` and unknown names, so `$PROMPT(a)
		// $APP(b)` returns true because of the second match, while `$PROMPT(a)` alone returns
		// false.
		while (m.find())
		{
			try
			{
				// `valueOf` throws `IllegalArgumentException` for an unknown name; the catch logs
				// it and the loop moves to the next match instead of failing the check.
				MacroName macroName = OQMacroManager.MacroName.valueOf(m.group(1));
				// PROMPT and LOOKUP macros are ignored when checking for the presence of an $ macro
				if (macroName == MacroName.PROMPT ||
					macroName == MacroName.LOOKUP)
					continue;
				return true;
			}
			catch (Exception ex)
			{
				OQLog.logCritical("Unknown macro found: %s", m.group(1));
			}
		}
		
		return false;
	}

	private boolean hasNamedMacro(String str, MacroName commandType)
	{
		// Unlike `hasMacro`, this ignores the key placeholders and tests only for the opening
		// `$NAME(` of the requested command, so it also counts `PROMPT` and `LOOKUP` when those
		// are asked for.
		if (OQUtil.stringIsEmpty(str))
			return false;
		
		Matcher m = pMacroPresent.matcher(str);
		while (m.find())
		{
			try
			{
				MacroName macroName = OQMacroManager.MacroName.valueOf(m.group(1));
				if (macroName == commandType)
					return true;
			}
			catch (Exception ex)
			{
				OQLog.logCritical("Unknown macro found: %s", m.group(1));
			}
		}
		
		return false;
	}
	
	/**
	 * Thin wrappers over `hasNamedMacro`, each fixed to one command.
	 */
	public boolean hasItemMacro(String str) { return hasNamedMacro(str, OQMacroManager.MacroName.ITEM); }
	public boolean hasLocationMacro(String str) { return hasNamedMacro(str, OQMacroManager.MacroName.LOCATION); }
	public boolean hasPromptMacro(String str) { return hasNamedMacro(str, OQMacroManager.MacroName.PROMPT); }
	public boolean hasLookupMacro(String str) { return hasNamedMacro(str, OQMacroManager.MacroName.LOOKUP); }
    public boolean hasOscrMacro(String str) { return hasNamedMacro(str, OQMacroManager.MacroName.OSCR); }
	
	// Recurse any arrays, hashtables, OQMacroResolve, OQSerializeInfo objects as need be
	public boolean objectHasMacro(Object obj, MacroName commandType)
	{
		// A null `commandType` means "any macro", which for strings follows `hasMacro` and so
		// skips `PROMPT` and `LOOKUP`; a set command tests only that name.
		boolean hasMacro = false;
		if (obj == null)
			return false;
		else if (obj instanceof String)
		{
			if (commandType == null)
				hasMacro = hasMacro((String)obj);
			else
				hasMacro = hasNamedMacro((String)obj, commandType);
		}
		else if (obj instanceof ArrayList)
		{
			ArrayList arr = (ArrayList)obj;
			for (int i = 0; i < arr.size(); i++)
			{
				// Search stops at the first element that reports a macro; an element of an
				// unsupported type contributes false after a warning.
				hasMacro = objectHasMacro(arr.get(i), commandType);
				if (hasMacro)
					break;
			}
		}
		else if (obj instanceof Hashtable)
		{
			Hashtable dict = (Hashtable)obj;
			// Only values are searched; keys are never checked for macros.
			for (Map.Entry<Object, Object> entry : (Iterable<Map.Entry<Object, Object>>)dict.entrySet())
			{
				hasMacro = objectHasMacro(entry.getValue(), commandType);
				if (hasMacro)
					break;
			}
		}
		else if (obj instanceof OQMacroResolve)
		{
			OQMacroResolve macroObject = (OQMacroResolve)obj;
			// The object answers for itself, through the `has...` method that matches the
			// requested command.
			if (commandType == null)
				hasMacro = macroObject.hasMacro();
			else
			{
				switch (commandType)
				{
				case PROMPT:
					hasMacro = macroObject.hasPromptMacro();
					break;
				case LOOKUP:
					hasMacro = macroObject.hasLookupMacro();
					break;				
				case OSCR:
					hasMacro = macroObject.hasOscrMacro();
					break;				
				case ITEM:
					hasMacro = macroObject.hasItemMacro();
					break;				
				case LOCATION:
					hasMacro = macroObject.hasLocationMacro();
					break;				
				// Commands without a matching interface method, such as `VAR` or `APP`, leave the
				// result false.
				default:
					OQLog.logWarning("Attempt to test for %s macro in OQMacroResolve object not supported", commandType);
					break;				
				}
			}
		}
		else if (obj instanceof OQSerialize.OQSerializeInfo)
		{
			OQSerialize.OQSerializeInfo serializer = (OQSerialize.OQSerializeInfo)obj;

			ArrayList<String> serializableProperties = serializer.serializableProperties();
			for (int i = 0; i < serializableProperties.size(); i++)
			{
				String propKey = serializableProperties.get(i);
				// Each serializable property is read by key path and searched recursively; null
				// properties are skipped.
				Object propValue = OQUtil.valueForKeyPath(obj, propKey, "Checking OQSerializeInfo object properties for macros");
				if (propValue != null)
				{
					hasMacro = objectHasMacro(propValue, commandType);
					if (hasMacro)
						break;
				}
			}
		}
		else
		{
			// Any other type, for example an Integer, is reported as having no macro.
			OQLog.logWarning("Attempt to check unsupported object type for macros: %s", obj.getClass().getName());
		}
		
		return hasMacro;
	}
	
	/**
	 * The no-argument form searches for any macro, with the same `PROMPT` and `LOOKUP` exclusion
	 * for strings as `hasMacro`.
	 */
	public boolean objectHasMacro(Object obj)				{ return objectHasMacro(obj, null); }
	public boolean objectHasItemMacro(Object obj) 			{ return objectHasMacro(obj, OQMacroManager.MacroName.ITEM); }
	public boolean objectHasLocationMacro(Object obj) 		{ return objectHasMacro(obj, OQMacroManager.MacroName.LOCATION); }
	public boolean objectHasPromptMacro(Object obj) 		{ return objectHasMacro(obj, OQMacroManager.MacroName.PROMPT); }
	public boolean objectHasLookupMacro(Object obj) 		{ return objectHasMacro(obj, OQMacroManager.MacroName.LOOKUP); }
    public boolean objectHasOscrMacro(Object obj) 			{ return objectHasMacro(obj, OQMacroManager.MacroName.OSCR); }


	// endregion

	// ============================================================================================
	// region Vars
    // ============================================================================================

	public Hashtable<String, Object> activeVariables()
	{
		// Every variable method goes through this dictionary from the config manager's current
		// data, so variables follow whichever config is current at the time of the call.
		return OQApp.configManager().getCurrentDataDict("variables");
	}
	
	public void setValueForVar(Object value, String key)
	{
		Hashtable<String, Object> vars = activeVariables();
		// The key is treated as a key path, so a dotted key can reach into nested dictionaries.
		OQUtil.setValueForKeyPath(vars, key, value, "Setting variable value");
	}
	
	public void setValuesForVarsWithDictionary(Hashtable<String, Object> dict)
	{
		if (dict != null)
		{
			Hashtable<String, Object> vars = activeVariables();
			Set<String> keys = dict.keySet();
			// Each entry is written separately by key path; keys missing from `dict` keep their
			// existing variable values.
			for (String key : keys)
			{
				Object val = dict.get(key);
				OQUtil.setValueForKeyPath(vars, key, val, "Setting variable value from dictionary");
			}
		}
		else
		{
			OQLog.logWarning("Attempt to set variable dictionary with null pointer");
		}
	}
	
	public Object getValueForVar(String key)
	{
		Hashtable<String, Object> vars = activeVariables();
		// Reads by direct key rather than by key path, so only top-level variable names are found
		// here; a missing name logs a warning and yields null.
		Object val = vars.get(key);
		if (val == null)
			OQLog.logWarning("Requested var not found: %s", key);
		
		return val;
	}
	
	public void incrementVar(String key)
	{
		// A missing variable is left untouched. Otherwise the value goes to a Number, is stepped
		// as an int and is coerced back to the type it had; e.g. a stored `"4"` becomes 4, then 5,
		// then is stored again as that original type.
		Object val = getValueForVar(key);
		if (val != null)
		{
			OQDataTypeHelper helper = OQApp.dataTypeHelper();
			OQDataType dataType = helper.getDataTypeForObject(val);
			// `Number.intValue` drops any fraction before the step is applied.
			Number numVal = (Number)helper.coerceObjectToType(val, OQDataType.Number);
			Object incrementVal = helper.coerceObjectToType(numVal.intValue() + 1, dataType);
			setValueForVar(incrementVal, key);
		}
	}
	
	public void decrementVar(String key)
	{
		Object val = getValueForVar(key);
		if (val != null)
		{
			OQDataTypeHelper helper = OQApp.dataTypeHelper();
			OQDataType dataType = helper.getDataTypeForObject(val);
			Number numVal = (Number)helper.coerceObjectToType(val, OQDataType.Number);
			// Same steps as `incrementVar`, with one subtracted instead of added.
			Object decrementVal = helper.coerceObjectToType(numVal.intValue() - 1, dataType);
			setValueForVar(decrementVal, key);
		}
	}
	
	// endregion

	// ============================================================================================
	// region Resolve Values Directly
	// ============================================================================================
	
	public String replaceReturnsAndNewlines(String str)
	{
		// Turns the two-character sequences backslash-r and backslash-n into real control
		// characters, e.g. the text `a\nb` (four characters) becomes `a`, a line break, then `b`.
		str = str.replace("\\r", "\r");
		str = str.replace("\\n", "\n");
		return str;
	}

	public String resolveItemValueForKeyPath(String keyPath, Object item, String format)
	{
		OQDataTypeHelper helper = OQApp.dataTypeHelper();
		// The helper walks `keyPath` inside `item` and formats the value it finds with `format`.
		return helper.getDisplayStringForObjectAtKeyPath(item, keyPath, format);
	}
	
	public String resolveDeviceValueForKeyPath(String keyPath, String format)
	{
		// Values are taken from the app's device table, which holds strings, so no formatting
		// applies outside the two date keys.
		Hashtable<String, String> device = OQApp.Device();
		
		// It is allowable to specify "uniqueIdentifier" instead of "uniqueOQIdentifier".
		// We correct it here so the correct value is obtained
		if (OQUtil.OQEqual(keyPath, "uniqueIdentifier"))
			keyPath = "uniqueOQIdentifier";

		// "datetime" always uses the Standard GMT format "dt[gmt]" and ignores the caller's format,
		// while "localDatetime" uses the caller's format. Other keys come straight from the device
		// table with no formatting.
		if (OQUtil.OQEqual(keyPath, "datetime"))
		{
			Date now = OQUtil.now();
			return OQApp.dataTypeHelper().getDisplayStringForPathObject(now, OQDataType.DateTime_StandardGMT);
		}
		else if (OQUtil.OQEqual(keyPath, "localDatetime"))
		{
			{
				Date now = OQUtil.now();
				return OQApp.dataTypeHelper().getDisplayStringForPathObject(now, format);
			}
		}
		else
		{
			// An unknown key gives null, which the resolve loop logs and replaces with an empty
			// string.
			return device.get(keyPath);
		}
	}
	
	public String resolveAppValueForKeyPath(String keyPath, String format)
	{
		// These three names are aliases for stored settings; the mapped keys start with `oq_`, so
		// the settings lookup uses them verbatim without a config prefix.
		if (keyPath.equals("appStarts"))
		{
			return resolveSettingsValueForKeyPath("oq_appstarts", format);
		}
		else if (keyPath.equals("firstRunDatetime"))
		{
			return resolveSettingsValueForKeyPath("oq_first_run_datetime", format);
		}
		else if (keyPath.equals("lastResetDatetime"))
		{
			return resolveSettingsValueForKeyPath("oq_last_reset_datetime", format);
		}

		Hashtable<String, Object> info = OQApp.infoDictionary();
		// Any other key is read from the app info dictionary; a missing key returns null.
		Object obj = info.get(keyPath);
		if (obj == null)
			return null;

		// A null key path formats the value itself rather than a sub-value of it.
		return OQApp.dataTypeHelper().getDisplayStringForObjectAtKeyPath(obj, null, format);
	}
	
	public String resolveOstrValueForKeyPath(String keyPath, String format)
	{
		OQLog.logNotYetImplemented(keyPath);
		return "";
	}
	
	public String resolveSettingsValueForKeyPath(String keyPath, String format)
	{
		// Special case $SETTINGS(scancode) to return the last scan code result
		if (keyPath.equalsIgnoreCase("scancode"))
		{
			// This case ignores `format` and returns the raw string from the app's status table.
			OQApp dg = OQApp.appDelegate();
			return dg.status.get("last_scan_code_result");
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OQApp.context());
		String finalKeyPath;
		// Keys with the `oq_` prefix are used as they are; other keys get a prefix naming the
		// current config.
		if (keyPath.startsWith("oq_"))
		{
			// User specified oq_blah explicitly
			finalKeyPath = keyPath;
		}
		else
		{
			// User used a shortcut
			OQConfig cfg = OQApp.configManager().currentConfig;
			if (cfg == null)
				return null;
			
			// E.g. key `volume` with config uid `abc` becomes `oq_setting_abc_volume`.
			finalKeyPath = String.format("oq_setting_%s_%s", cfg.uid, keyPath);
		}
		
		// A key not in the preferences returns null before any read is attempted.
		if (!prefs.contains(finalKeyPath))
			return null;

		OQConfigManager cfgMgr = OQApp.configManager();
		Object sett = cfgMgr.getUnknownSharedPreference(prefs, finalKeyPath, keyPath);
		if (sett == null)
			return null;
		else if (sett instanceof String && OQUtil.OQEqual(sett, "[SECURED]"))
		{
			// A stored `[SECURED]` value is a marker: the real value is read through
			// `SecureSharedPreferences` under the key with `oqkc_` added in front, e.g.
			// `oqkc_oq_setting_abc_volume`.
			prefs = new SecureSharedPreferences(OQApp.context(), prefs);
			finalKeyPath = "oqkc_" + finalKeyPath;
			sett = cfgMgr.getUnknownSharedPreference(prefs, finalKeyPath, keyPath);
			// Tells the resolve loop to hide this value in its info log.
			lastResolveSecure = true;
		}
		
		OQDataTypeHelper helper = OQApp.dataTypeHelper();
		
		// The setting, plain or secured, is formatted as a whole value with the caller's format.
		return helper.getDisplayStringForObjectAtKeyPath(sett, null, format);
	}
	
	public String resolveConfigValueForKeyPath(String keyPath, String format)
	{
		OQConfigManager cfgMgr = OQApp.configManager();
		
		OQConfig cfg = cfgMgr.currentConfig;
		if (cfg == null)
			return null;
			
		OQDataType dt = OQDataType.Unknown; 
		OQDataTypeHelper helper = OQApp.dataTypeHelper();
		// The config object is searched first and its stored info dictionary only when that fails,
		// so a key found in both resolves from the config object.
		Object result = helper.getTypedPathObjectFromObject(dt, format, cfg, keyPath);
		if (result == null)
		{
			// The key was not found in the main config object. Look in the stored config info
			Hashtable<String, Object> storedConfigInfo = cfgMgr.getConfigInfo(cfg.uid);
			if (storedConfigInfo != null)
				result = helper.getTypedPathObjectFromObject(dt, format, storedConfigInfo, keyPath);
		}
		
		if (result == null)
			return null;
		
		// The raw value found is formatted with the caller's format.
		return helper.getDisplayStringForPathObject(result, format);
	}
	
	public String resolveViewValueForKeyPath(String keyPath, String format)
	{
		OQViewController vc = OQApp.viewMacroViewController();
		// Without a current view controller for view macros, or a property value from it, the
		// macro resolves to null.
		if (vc == null)
			return null;
		
		Object viewVal = vc.processViewProperty(keyPath);
		if (viewVal == null)
			return null;
		
		OQDataTypeHelper helper = OQApp.dataTypeHelper();
		
		if (OQUtil.stringIsEmpty(format))
		{
			// Get a default format from the data type
			OQDataType dataType = helper.getDataTypeForObject(viewVal);
			format = helper.getDefaultFormatForType(dataType);
		}
		
		return helper.getDisplayStringForObjectAtKeyPath(viewVal, null, format);
	}
	
	public String resolveStatusValueForKeyPath(String keyPath, String format)
	{
		// TODO: Implement $STATUS()
		OQLog.logNotYetImplemented(keyPath);
		return "";
	}
	
	public String resolveLocationValueForKeyPath(String keyPath, String format)
	{
		String result;

		OQApp dg = OQApp.appDelegate();
		// Returning null here matters: the resolve loop keeps null `LOCATION` results as the
		// original macro text, so the macro stays in the string.
		if (dg.locationAvailable == false || keyPath == null)
			return null;
		
		// This logic is reached only if a location was requested and a location is available
		
		boolean isCoord, isLngLat, isLat, isLng;

		// Coordinate keys are matched case-sensitively, while the address keys below ignore case;
		// `format` is not used anywhere in this method.
		isCoord = keyPath.equals("coordinate") || keyPath.equals("location") || keyPath.equals("latlng");
		isLngLat = keyPath.equals("lnglat");
		isLat = keyPath.equals("latitude");
		isLng = keyPath.equals("longitude");

		if (isCoord || isLat || isLng || isLngLat)
		{
			LatLng coord = dg.getCurrentLocation();

			if (isLat)
			{
				result = String.valueOf(coord.latitude);
			}
			else if (isLng)
			{
				result = String.valueOf(coord.longitude);
			}
			else if (isLngLat)
			{
				// Order differs by key: with latitude 40.5 and longitude -73.9, `latlng` gives
				// `40.5,-73.9` and `lnglat` gives `-73.9,40.5`.
				result = String.valueOf(coord.longitude) + "," + String.valueOf(coord.latitude);
			}
			else
			{
				result = String.valueOf(coord.latitude) + "," + String.valueOf(coord.longitude);
			}
		}
		else
		{
			// No reverse-geocoded address gives an empty string instead of null, so the macro text
			// is replaced rather than kept.
			Address loc = dg.getCurrentAddress();
			if (loc == null)
				return "";

			// Only these three address fields are supported; any other key logs and returns null.
			if (keyPath.equalsIgnoreCase("PostalCodeNumber"))
			{
				result = loc.getPostalCode();
			}
			else if (keyPath.equalsIgnoreCase("ThoroughfareName"))
			{
				result = loc.getThoroughfare();
			}
			else if (keyPath.equalsIgnoreCase("SubThoroughfareName"))
			{
				result = loc.getSubThoroughfare();
			}
			else
			{
				OQLog.logNotYetImplemented(keyPath);
				result = null;
			}
		}
		
		return result;
	}
	
	public String resolveUserValueForKeyPath(String keyPath, String format)
	{
		// TODO: Implement $USER()
		OQLog.logNotYetImplemented(keyPath);
		return "";
	}
	
	public String resolveVarValueForKeyPath(String keyPath, String format)
	{
		Hashtable<String, Object> vars = activeVariables();
		// With no variables dictionary the macro resolves to null; otherwise the key path is
		// walked inside the variables and formatted.
		if (vars == null)
			return null;
		
		OQDataTypeHelper helper = OQApp.dataTypeHelper();
		return helper.getDisplayStringForObjectAtKeyPath(vars, keyPath, format);
	}
	
	public String resolveResponseValueForKeyPath(String keyPath, String format)
	{
		OQDataStore store = OQApp.dataStore();

		// Get the last response source object and the key path within it. If no key path was stored,
		// use the root key path of the data source, if it is one
		
		Object lastRespData = store.getSource("oq_lastresponse", null);
		// Both values come from the data store under fixed source names; the stored key path is
		// cast to String.
		String lastRespPath = (String)store.getSource("oq_lastresponsekeypath", null);
		
		if (OQUtil.stringIsEmpty(lastRespPath))
		{
			if (lastRespData instanceof OQDataStore.OQDataSource)
			{
				OQDataStore.OQDataSource srcObj = (OQDataStore.OQDataSource)lastRespData;
				lastRespPath = srcObj.getRootKeyPath();
			}
			else
				lastRespPath = null;
		}

		// When a path is known, the response is narrowed to that sub-object first, and the macro's
		// key path is then read relative to it.
		if (lastRespPath != null)
			lastRespData = OQUtil.valueForKeyPath(lastRespData, lastRespPath, "Getting response subobject value");

		OQDataType dt = OQDataType.Unknown;
		OQDataTypeHelper helper = OQApp.dataTypeHelper();
		
		// The response value is fetched by key path and, when no format was given, formatted with
		// the default format for its detected type.
		Object respVal = helper.getTypedPathObjectFromObject(dt, format, lastRespData, keyPath);
		if (respVal == null)
			return null;
		
		if (OQUtil.stringIsEmpty(format))
		{
			// Get a default format from the data type
			dt = OQApp.dataTypeHelper().getDataTypeForObject(respVal);
			format = OQApp.dataTypeHelper().getDefaultFormatForType(dt);
		}

		return helper.getDisplayStringForObjectAtKeyPath(respVal, null, format);
	}
	
	public String resolveResultsValueForKeyPath(String keyPath, String format)
	{
		// TODO: Implement $RESULTS()
		OQLog.logNotYetImplemented(keyPath);
		return "";
	}
	
	public String resolveLookupValueForId(String lookupId, Object item, String format)
	{
		// TODO: Implement OQLookup here
		OQLog.logNotYetImplemented(lookupId);
		return OQUtil.oqHardwireLookupForId(lookupId, item, format);
	}
	
	// endregion

	// ============================================================================================
	// region Process Command Macros
	// ============================================================================================
	
	public String resolveMacro(String str, Object item, String itemKey)
	{
		// Lookups are allowed by default.
		return resolveMacro(str, item, itemKey, true);
	}
	
	// Replaces $KEY_NAME and $KEY_VALUE macros using the item context, then resolves the named macros
	public String resolveMacro(String str, Object item, String itemKey, boolean resolveLookups)
	{
		// Null or empty input yields an empty string instead of null.
		if (OQUtil.stringIsEmpty(str))
			return "";

		String original = str;

		if (str.indexOf(kOQMacroKeyName) >= 0)
		{
			String itemName = itemKey;
			// A missing item key is logged as critical and every `$KEY_NAME` becomes an empty
			// string.
			if (OQUtil.stringIsEmpty(itemName))
			{
				OQLog.logCritical("%s macro specified but no context provided: %s", kOQMacroKeyName, original);
				itemName = "";
			}

			Matcher m = pKeyNameParser.matcher(str);
			// `quoteReplacement` keeps a dollar sign or backslash in the item name from being read
			// as a group reference by `replaceAll`.
			str = m.replaceAll(Matcher.quoteReplacement(itemName));
		}
		
		if (str.indexOf(kOQMacroKeyValue) >= 0)
		{
			// Both an item and a non-empty item key are needed; without them every value
			// placeholder becomes an empty string.
			boolean hasContext = (item != null) && (!OQUtil.stringIsEmpty(itemKey));
			if (!hasContext)
				OQLog.logCritical("%s macro specified but no context provided: %s", kOQMacroKeyValue, original);

			// Formatted placeholders must go first, because the plain pattern would also match the
			// start of `$KEY_VALUE(Short)` and leave `(Short)` behind.
			if (str.indexOf(kOQMacroKeyValueFormatted) >= 0)
			{
				Matcher m = pKeyValueFormattedParser.matcher(str);
				StringBuffer sb = new StringBuffer();
				while (m.find())
				{
					// Each formatted occurrence is resolved with its own format, so
					// `$KEY_VALUE(Short)` and `$KEY_VALUE(Long)` in one string can give different
					// text.
					String val = (hasContext) ? resolveItemValueForKeyPath(itemKey, item, m.group(1)) : "";
					m.appendReplacement(sb, Matcher.quoteReplacement(val));
				}
				m.appendTail(sb);
				str = sb.toString();
			}

			Matcher m = pKeyValueParser.matcher(str);
			// The unformatted value is computed once and used for every remaining plain
			// occurrence.
			String val = (hasContext) ? resolveItemValueForKeyPath(itemKey, item, null) : "";
			str = m.replaceAll(Matcher.quoteReplacement(val));
		}
			
		// Named macros are resolved after the key placeholders, so a key value that contains a
		// named macro is expanded too.
		return resolveMacro(str, item, resolveLookups);
	}

	public String resolveMacro(String str)
	{
		// Resolves named macros only, with no item, so `$ITEM` macros and the key placeholders get
		// no item context here.
		return resolveMacro(str, null, true);
	}
	
	public String resolveMacro(String str, Object item)
	{
		// Resolves named macros against `item` but skips the `$KEY_NAME` and `$KEY_VALUE`
		// handling, because that needs an item key.
		return resolveMacro(str, item, true);
	}
	
	public String invokeOscr(String oscrNameOrId, Hashtable<String, Object> inputParams, Object item, String itemKey, boolean allowLookups)
	{
		OQApp app = OQApp.appDelegate();
		OQConfigManager cfgMgr = OQApp.configManager();
		OQConfig cfg = cfgMgr.currentConfig;
		
		String script = null;
		// Inputs are merged in order: the stored script's defaults first, then the caller's
		// inputs, so a caller value overrides a default with the same key.
		Hashtable<String,Object> finalInputParams = new Hashtable<String,Object>();

		if (cfg == null)
			return null;

		// Returns null when no config is current; otherwise the argument is first tried as a known
		// script name or id in the config.
		OQOScr oscr = cfg.oscrs.get(oscrNameOrId);
		if (oscr != null)
		{
			// The stored script's text is fetched from the app by the script's string id, and its
			// declared inputs become the defaults.
			script = app.obfuscatedString(oscr.ostringId);
			if (oscr.inputs != null)
				finalInputParams.putAll(oscr.inputs);
		}
		else
		{
			// Not found in the known $OSCR() scripts. Treat it as a new script we should execute
			script = app.obfuscatedString(oscrNameOrId);
		}

		// Allow overriding the defaults with provided inputs
		if (inputParams != null)
			finalInputParams.putAll(inputParams);
		
		// Check for other $OSCR macros in the input parameters and in the script itself before
		// resolving anything. Nested $OSCR macros are not allowed, so the script is not executed.
		
		boolean allowExec = true;
		
		// The loop does not stop at the first offending input, so every input holding an `$OSCR`
		// macro is logged before execution is refused.
		Set<String> keys = finalInputParams.keySet();
		for (String key : keys)
		{
			Object obj = finalInputParams.get(key);
			boolean hasOscr = objectHasOscrMacro(obj);
			if (hasOscr)
			{
				OQLog.logCritical("Input '%s' of OQOScr '%s' contains another $OSCR macro. $OSCR macros are not allowed as inputs to other scripts", key, oscrNameOrId);
				allowExec = false;
			}
		}

		// A script whose own text holds an `$OSCR` macro is refused as well, which stops one
		// script from triggering another.
		if (hasOscrMacro(script))
		{
			OQLog.logCritical("Script '%s' contains another $OSCR macro. $OSCR nesting is not allowed", oscrNameOrId);
			allowExec = false;
		}
		
		if (!allowExec)
			return null;
			
		// Inputs are resolved into a new dictionary, so `finalInputParams` keeps the unresolved
		// values.
		Hashtable<String,Object> resolvedInputParams = (Hashtable<String,Object>)resolveMacrosInObject(finalInputParams, item, itemKey, allowLookups);
		// When called from the resolve loop, `itemKey` is null, so any `$KEY_NAME` in the script
		// logs a critical message and becomes an empty string.
		script = resolveMacro(script, item, itemKey, allowLookups);

		// TODO: Execute the script here
		OQLog.logNotYetImplemented("OQConfig.invokeScriptEngineScript");

		String result = OQUtil.oqHardwireInvokeOscr(oscrNameOrId, item, (Hashtable) resolvedInputParams);
		return result;
	}
	
	private String resolveMacroCommandInString(MacroName macroToResolve, String str, Object item, Hashtable<String, Object> dict, boolean allowLookups)
	{
		// Empty or null input returns an empty string.
		if (OQUtil.stringIsEmpty(str))
			return "";
	
		// Output is built with `appendReplacement`: a match that is skipped with `continue` never
		// advances the append position, so its original text is copied through with the next
		// replacement or the tail and stays in the result.
		Matcher m = pMacroParser.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			MacroName macro;
			try
			{
				macro = OQMacroManager.MacroName.valueOf(m.group(1));
			}
			catch (Exception ex)
			{
				// An unknown name, such as `$FOO(x)`, is logged and left in the string as it was.
				OQLog.logCritical("Unknown macro (%s) encountered in string: %s", m.group(1), str);
				continue;
			}
			
			String argsString = m.group(2);

			// Arguments are split on commas and trimmed: `$APP(my_date, Short)` gives key path
			// `my_date` and format `Short`; any third part is ignored.
			String[] args = argsString.split(",");
			String keyPath = args[0].trim();
			// An argument with a blank key path, e.g. `$VAR( ,Short)`, is logged and left in the
			// string.
			if (OQUtil.stringIsEmpty(keyPath))
			{
				OQLog.logInfo("Missing macro command argument: %s(%s)", macro, argsString);
				continue;
			}
			
			// The fixup receives the key path as well, so the same format text can be adjusted
			// differently for different keys.
			String format = (args.length > 1) ? args[1].trim() : null;
			// Correct known formatting mistakes in the format argument
			format = OQUtil.oqHardwireMacroFormatFixup(keyPath, format);
			
			String resolvedValue = null;
			String descriptiveName = null;
			
			// Set while resolving a secured setting so its value is kept out of the info log
			lastResolveSecure = false;
			
			if (macroToResolve == null || macroToResolve == macro)
			{
				// In the second stage (`macroToResolve` set) with a values dictionary, the key
				// path is a direct key into that dictionary, used for both `$PROMPT` and
				// `$LOOKUP`.
				if (macroToResolve != null && dict != null)
				{
					// For both $PROMPT and $LOOKUP we know we want the value out of the prompts dictionary
					Object obj = dict.get(keyPath);
					OQDataTypeHelper helper = OQApp.dataTypeHelper();
					resolvedValue = helper.getDisplayStringForPathObject(obj, format);
				}
				else
				{
					// Reached in the generic pass, or in a targeted pass with no dictionary; each
					// case hands the key path and format to its resolver.
					switch (macro)
					{
					case ITEM:
						resolvedValue = resolveItemValueForKeyPath(keyPath, item, format);
						break;

					case DEVICE:
						resolvedValue = resolveDeviceValueForKeyPath(keyPath, format);
						break;

					case APP:
						resolvedValue = resolveAppValueForKeyPath(keyPath, format);
						break;

					case OSTR:
						resolvedValue = resolveOstrValueForKeyPath(keyPath, format);
						break;

					case SETTINGS:
						resolvedValue = resolveSettingsValueForKeyPath(keyPath, format);
						break;

					case CONFIG:
						resolvedValue = resolveConfigValueForKeyPath(keyPath, format);
						break;

					case VIEW:
						resolvedValue = resolveViewValueForKeyPath(keyPath, format);
						break;

					case STATUS:
						resolvedValue = resolveStatusValueForKeyPath(keyPath, format);
						break;

					case LOCATION:
						resolvedValue = resolveLocationValueForKeyPath(keyPath, format);
						break;

					case USER:
						resolvedValue = resolveUserValueForKeyPath(keyPath, format);
						break;

					case VAR:
						resolvedValue = resolveVarValueForKeyPath(keyPath, format);
						break;

					case OSCR:
						// The key path names the script, with no extra inputs and no item key; the
						// macro's format argument is not passed on.
						resolvedValue = invokeOscr(keyPath, null, item, null, allowLookups);
						break;

					case RESPONSE:
						resolvedValue = resolveResponseValueForKeyPath(keyPath, format);
						break;

					case RESULTS:
						resolvedValue = resolveResultsValueForKeyPath(keyPath, format);
						break;

					// Leaving `$PROMPT` in place lets `getPromptMacrosFromObject` collect it and a
					// later values pass fill it in.
					case PROMPT:
						// $PROMPT() macros are not resolved here; they are left in place for later resolution
						continue;

					case LOOKUP:
						// With lookups off, `$LOOKUP` stays in the text just like `$PROMPT`.
						if (allowLookups)
							resolvedValue = resolveLookupValueForId(keyPath, item, format);
						else
							continue;
						break;

					default:
						resolvedValue = "";
						break;
					}
				}
			}
			
			// Built from the trimmed key path and the fixed-up format, e.g. `APP(my_date,Short)`;
			// used for logging and for putting back macros that were not targeted.
			if (OQUtil.stringIsEmpty(format))
				descriptiveName = String.format("%s(%s)", macro, keyPath);
			else
				descriptiveName = String.format("%s(%s,%s)", macro, keyPath, format);

			// Null results become empty strings, except `LOCATION`, whose null is kept so the
			// macro text survives.
			if (resolvedValue == null && macro != MacroName.LOCATION)
			{
				OQLog.logWarning("Macro did not resolve: %s. Replacing with empty string.", descriptiveName);
				resolvedValue = "";
			}

			if (lastResolveSecure)
			{
				// The secured value itself is never written to the info log.
				OQLog.logInfo("Parsed macro: %s. Resolved value: [SECURED]", descriptiveName);
				lastResolveSecure = false;
			}
			else
				OQLog.logInfo("Parsed macro: %s. Resolved value: %s", descriptiveName, resolvedValue);
			
			// In a targeted pass other macros are written back in normalized form, e.g.
			// `$ITEM(name, Short)` returns as `$ITEM(name,Short)` while `PROMPT` is being filled.
			if (macroToResolve != null && macroToResolve != macro)
			{
				// Keep the macro in the string so it can be resolved in a later stage
				resolvedValue = "$" + descriptiveName;
			}
			else if (hasPromptMacro(resolvedValue) || (allowLookups && hasLookupMacro(resolvedValue)))
			{
				// Nested $PROMPT() and $LOOKUP() macros are not supported
				OQLog.logWarning("Unable to resolve nested $PROMPT or $LOOKUP macros\n Original: %s\n Replacement: %s", str, resolvedValue);
			}
			else if (hasMacro(resolvedValue))
			{
				// Our replacement also has macros in it. Recurse into the new string and keep going
				resolvedValue = resolveMacro(resolvedValue, item, allowLookups);
			}

			// Only a `LOCATION` result can still be null here; it is not appended, so the original
			// macro text passes through.
			if (resolvedValue != null)
				m.appendReplacement(sb, Matcher.quoteReplacement(resolvedValue));
		}			
		
		m.appendTail(sb);
		// The newline conversion runs on the whole assembled string, including text that had no
		// macros.
		return replaceReturnsAndNewlines(sb.toString());
	}
	
	public String resolveMacro(String str, Object item, boolean allowLookups)
	{
		// Entry point for named macros only: no target command and no values dictionary, so every
		// known macro goes through the switch.
		return resolveMacroCommandInString(null, str, item, null, allowLookups);
	}
	
	// Takes a "before" object that is a collection of any strings, arrays, dictionaries, etc and return an "after" of the same
	// structure where all instances of strings have been resolved to their nested values. Traverses through nested arrays and 
	// dictionaries as needed so deep structures are resolved properly.
	public Object resolveMacrosInObject(Object before, Object item, String itemKey, boolean allowLookups, ArrayList<String> excludedClasses)
	{
		// Strings and collections are rebuilt instead of changed in place; objects without a
		// handled type are returned as the same instance.
		Object after = before;
		if (before == null)
			return null;
		
		// Objects whose class name is in the excluded list are copied without resolving any macros
		if (excludedClasses != null && excludedClasses.size() > 0)
		{
			Class<?> cls = before.getClass();
			// Exclusion compares simple class names, so an entry must be a bare name without its
			// package.
			String clsName = cls.getSimpleName();
			boolean excluded = false;
			int len = excludedClasses.size();
			for (int i = 0; i < len; i++)
			{
				String exCls = excludedClasses.get(i);
				if (OQUtil.OQEqual(clsName, exCls))
				{
					excluded = true;
					break;
				}
			}
		
			if (excluded)
			{
				// An excluded object that can copy itself is returned as a copy with its macros
				// unresolved; otherwise the same instance comes back after a warning.
				if (before instanceof OQCopyable)
					return ((OQCopyable)before).copy();

				OQLog.logWarning("Unable to copy object: %s", before.getClass().getSimpleName());
				return before;
			}
		}

		if (before instanceof String)
		{
			String beforeString = (String)before;
			// Strings go through the four-argument `resolveMacro`, so key placeholders are
			// replaced using `item` and `itemKey`.
			String afterString = resolveMacro(beforeString, item, itemKey, allowLookups);
			after = afterString;
		}
		else if (before instanceof ArrayList)
		{
			ArrayList<Object> beforeArray = (ArrayList<Object>)before;
			ArrayList<Object> afterArray = new ArrayList<Object>();
			after = afterArray;
			
			int len = beforeArray.size();
			if (len > 0)
			{
				for (int n = 0; n < len; n++)
				{
					Object o1 = beforeArray.get(n);
					Object o2 = resolveMacrosInObject(o1, item, itemKey, allowLookups, excludedClasses);
					// A null result falls back to the original element, so the new list keeps the
					// same length and order.
					if (o2 == null)
						afterArray.add(o1);
					else
						afterArray.add(o2);
				}
			}
		}
		else if (before instanceof Hashtable)
		{
			Hashtable beforeDict = (Hashtable)before;
			Hashtable afterDict = new Hashtable();
			after = afterDict;
			// Keys are reused as they are; only values are resolved.
			Set<Map.Entry> entries = (Set<Map.Entry>)beforeDict.entrySet();
			for (Map.Entry entry : entries)
			{
				Object o1 = entry.getValue();
				Object o2 = resolveMacrosInObject(o1, item, itemKey, allowLookups, excludedClasses);
				if (o2 == null)
					afterDict.put(entry.getKey(), o1);
				else
					afterDict.put(entry.getKey(), o2);
			}
		}
		else if (before instanceof OQMacroResolve && before instanceof OQCopyable)
		{
			// The object is copied first and the copy resolves its own fields, so `before` is left
			// unchanged.
			OQMacroResolve afterObj = (OQMacroResolve)((OQCopyable)before).copy();
			after = afterObj;
			afterObj.resolveMacrosWithItemAndKey(item, itemKey, allowLookups, excludedClasses);
		}
		else if (before instanceof OQSerialize.OQSerializeInfo && before instanceof OQCopyable)
		{
			OQSerialize.OQSerializeInfo beforeObj = (OQSerialize.OQSerializeInfo)before;
			ArrayList<String> serializableProperties = beforeObj.serializableProperties();
			// Only properties whose names end in `Template` are resolved; every other property
			// keeps the value the copy gave it.
			after = ((OQCopyable)before).copy();
			int len = serializableProperties.size();
			for (int i = 0; i < len; i++)
			{
				String propKey = serializableProperties.get(i);
				
				// Only properties whose key ends in 'Template' are resolved here
				if (propKey.endsWith("Template"))
				{
					// The property is read from the copy and written back to the copy.
					Object obj = OQUtil.valueForKeyPath(after, propKey);
					Object objResolved = resolveMacrosInObject(obj, item, itemKey, allowLookups, excludedClasses);
					if (objResolved == null)
						OQUtil.setValueForKeyPath(after, propKey, obj);
					else
						OQUtil.setValueForKeyPath(after, propKey, objResolved);
				}
			}
		}
		else if (before instanceof OQCopyable)
		{
			// Other copyable objects are copied without any macro resolution.
			after = ((OQCopyable)before).copy();
		}
		else
		{
			// Anything else, for example a Number, is returned as the same instance after the
			// warning.
			OQLog.logWarning("Unable to copy object: %s", before.getClass().getSimpleName());
		}
		
		return after;
	}

	public Object resolveMacrosInObject(Object before, Object item, String itemKey, boolean allowLookups)
	{
		return resolveMacrosInObject(before, item, itemKey, allowLookups, null);
	}
	
	public Object resolveMacrosInObject(Object before, Object item, String itemKey)
	{
		return resolveMacrosInObject(before, item, itemKey, true, null);
	}
	
	public Object resolveMacrosInObject(Object before, Object item)
	{
		// With no item key, any `$KEY_NAME` or `$KEY_VALUE` in strings logs a critical message and
		// becomes empty.
		return resolveMacrosInObject(before, item, null, true, null);
	}
	
	// endregion

	// ============================================================================================
	// region Macro Access Methods
	// ============================================================================================
	
	public ArrayList<OQMacro> getMacrosForCommandFromString(MacroName macroCommand, String str)
	{
		// A null string gives an empty list, never null.
		ArrayList<OQMacro> macroArray = new ArrayList<OQMacro>();
		if (str == null)
			return macroArray;

		Matcher m = pMacroParser.matcher(str);
		while (m.find())
		{
			try
			{
				MacroName macro = OQMacroManager.MacroName.valueOf(m.group(1));
				// Only matches of the requested command are collected; other known commands are
				// skipped quietly, and unknown names are logged.
				if (macro != macroCommand)
					continue;
			}
			catch (Exception ex)
			{
				OQLog.logCritical("Unknown macro (%s) encountered in string: %s", m.group(1), str);
				continue;
			}

			OQMacro parsedMacro = new OQMacro();
			parsedMacro.type = macroCommand;

			String argsString = m.group(2);
			if (OQUtil.stringIsEmpty(argsString))
			{
				OQLog.logCritical("Missing macro argument in string: %s", str);
				continue;
			}
			
			// We expect only the following formats:
			// $MACROCOMMAND(key_path)
			// $MACROCOMMAND(key_path,format)
			
			argsString = argsString.trim();
			// A format is split off only for exactly two comma parts whose second part is a known
			// data-type format: `name,Short` gives uid `name` and format `Short`, while `a,b` with
			// an unknown `b`, or `a,b,c`, keeps the whole text as the uid.
			if (argsString.contains(","))
			{
				String[] args = argsString.split(",");
				if (args.length == 2)
				{
					String formatCandidate = args[1].trim();
					// No format fixup is applied here, unlike in the resolve loop.
					OQDataType dt = OQApp.dataTypeHelper().getDataTypeForFormat(formatCandidate);
					if (dt != OQDataType.Unknown)
					{
						parsedMacro.format = formatCandidate;
						parsedMacro.uid = args[0].trim();
					}
					else
						parsedMacro.uid = argsString;
				}
				else
					parsedMacro.uid = argsString;
			}
			else
			{
				// No comma found in string
				parsedMacro.uid = argsString;
			}
			
			// Macros are added in the order they appear in the string, and duplicates are kept.
			macroArray.add(parsedMacro);
		}
		
		return macroArray;
	}
	
	public void getMacrosForCommandFromObjectIntoArray(MacroName macro, Object obj, ArrayList<OQMacro> macroArray)
	{
		// Appends into the caller's list, so one list can gather macros from a whole object tree.
		if (obj == null)
			return;

		if (obj instanceof String)
		{
			ArrayList<OQMacro> moreMacros = getMacrosForCommandFromString(macro, (String)obj);
			macroArray.addAll(moreMacros);
		}
		else if (obj instanceof ArrayList)
		{
			ArrayList<Object> arr = (ArrayList<Object>)obj;
			int len = arr.size();
			if (len > 0)
			{
				for (Object o : arr)
					getMacrosForCommandFromObjectIntoArray(macro, o, macroArray);
			}
		}
		else if (obj instanceof Hashtable)
		{
			Hashtable<String, Object> dict = (Hashtable<String, Object>)obj;
			Set<String> keys = dict.keySet();
			for (String key : keys)
			{
				Object o = dict.get(key);
				// Only values are searched; keys are never parsed for macros.
				getMacrosForCommandFromObjectIntoArray(macro, o, macroArray);
			}
		}
		else if (obj instanceof OQMacroResolve && obj instanceof OQCopyable)
		{
			OQMacroResolve resolveMacroObj = (OQMacroResolve)obj;
			ArrayList<OQMacro> moreMacros = null;
			// Resolvable objects supply only `PROMPT` and `LOOKUP` macros; other commands add
			// nothing.
			if (macro == MacroName.PROMPT)
				moreMacros = resolveMacroObj.getPromptMacros();
			else if (macro == MacroName.LOOKUP)
				moreMacros = resolveMacroObj.getLookupMacros();
			
			if (moreMacros != null)
				macroArray.addAll(moreMacros);
		}
		else if (obj instanceof OQSerialize.OQSerializeInfo && obj instanceof OQCopyable)
		{
			OQSerialize.OQSerializeInfo info = (OQSerialize.OQSerializeInfo)obj;
			ArrayList<String> serializableProperties = info.serializableProperties();
			for (String key : serializableProperties)
			{
				// Each serializable property, not only `Template` ones, is read by key path and
				// searched.
				Object o = OQUtil.valueForKeyPath(obj, key);
				getMacrosForCommandFromObjectIntoArray(macro, o, macroArray);
			}
		}
		else
		{
			// Unsupported types, such as numbers, add nothing beyond the warning.
			OQLog.logWarning("Unable to retrieve macros from unknown object");
		}
	}
	
	public ArrayList<OQMacro> getPromptMacrosFromObject(Object obj)
	{
		ArrayList<OQMacro> macroArray = new ArrayList<OQMacro>();
		getMacrosForCommandFromObjectIntoArray(MacroName.PROMPT, obj, macroArray);
		return macroArray;
	}

	public ArrayList<OQMacro> getLookupMacrosFromObject(Object obj)
	{
		ArrayList<OQMacro> macroArray = new ArrayList<OQMacro>();
		getMacrosForCommandFromObjectIntoArray(MacroName.LOOKUP, obj, macroArray);
		return macroArray;
	}
	
	public String resolveMacroCommandsInStringWithValues(MacroName macro, String before, Hashtable<String, Object> dict)
	{
		String after = new String(before);
		// Runs the targeted pass with no item and lookups off, so macros of other commands are
		// written back in normalized form.
		return resolveMacroCommandInString(macro, after, null, dict, false);
	}
	
	public ArrayList<OQMacro> getPromptMacrosFromString(String str)
	{
		return getMacrosForCommandFromString(MacroName.PROMPT, str);
	}

	public ArrayList<OQMacro> getLookupMacrosFromString(String str)
	{
		return getMacrosForCommandFromString(MacroName.LOOKUP, str);
	}

	/**
	 * Unlike resolveMacrosInObject, null results are dropped: null array elements and dict values
	 * vanish from the copy. An object of any other type (a number, a boolean) is kept as the
	 * same instance.
	 */
	public Object resolveMacroCommandsInObjectWithValues(MacroName macro, Object before, Hashtable<String, Object> dict)
	{
		Object after = null;
		
		if (before == null)
		{
			after = null;
		}
		else if (before instanceof String)
		{
			String beforeString = (String)before;
			String afterString = resolveMacroCommandsInStringWithValues(macro, beforeString, dict);
			after = afterString;
		}
		else if (before instanceof ArrayList)
		{
			ArrayList<Object> beforeArray = (ArrayList<Object>)before;
			ArrayList<Object> afterArray = new ArrayList<Object>();
			after = afterArray;
			
			int len = beforeArray.size();
			if (len > 0)
			{
				for (Object o1 : beforeArray)
				{
					Object o2 = resolveMacroCommandsInObjectWithValues(macro, o1, dict);
					if (o2 != null)
						afterArray.add(o2);
				}
			}
		}
		else if (before instanceof Hashtable)
		{
			Hashtable<String,Object> beforeDict = (Hashtable<String,Object>)before;
			Hashtable<String,Object> afterDict = new Hashtable<String,Object>();
			after = afterDict;
			Set<String> keys = beforeDict.keySet();
			for (String key : keys)
			{
				Object o1 = beforeDict.get(key);
				Object o2 = resolveMacroCommandsInObjectWithValues(macro, o1, dict);
				if (o2 != null)
					afterDict.put(key, o2);
			}
		}
		else if (before instanceof OQMacroResolve && before instanceof OQCopyable)
		{
			// The copy fills its own macros of the targeted command from `dict`; other commands
			// leave the copy untouched.
			OQMacroResolve afterObj = (OQMacroResolve)((OQCopyable)before).copy();
			after = afterObj;
			if (macro == MacroName.PROMPT)
				afterObj.resolvePromptMacrosWithValues(dict);
			else if (macro == MacroName.LOOKUP)
				afterObj.resolveLookupMacrosWithValues(dict);
		}
		else if (before instanceof OQSerialize.OQSerializeInfo && before instanceof OQCopyable)
		{
			OQSerialize.OQSerializeInfo beforeObj = (OQSerialize.OQSerializeInfo)before;
			ArrayList<String> serializableProperties = beforeObj.serializableProperties();
			after = ((OQCopyable)before).copy();
			for (String propKey : serializableProperties)
			{
				// Values are read from the original and written to the copy; a null result leaves
				// the value the copy already had.
				Object o1 = OQUtil.valueForKeyPath(before, propKey);
				Object o2 = resolveMacroCommandsInObjectWithValues(macro, o1, dict);
				if (o2 != null)
					OQUtil.setValueForKeyPath(after, propKey, o2);
			}
		}
		else
		{
			OQLog.logWarning("Unable to resolve macros from unknown object");
			after = before;
		}
		
		return after;
	}

	public Object resolvePromptMacrosInObjectWithValues(Object obj, Hashtable<String, Object> dict)
	{
		return resolveMacroCommandsInObjectWithValues(MacroName.PROMPT, obj, dict);
	}

	public Object resolveLookupMacrosInObjectWithValues(Object obj, Hashtable<String, Object> dict)
	{
		return resolveMacroCommandsInObjectWithValues(MacroName.LOOKUP, obj, dict);
	}

	public void applyValues(Hashtable<String, Object> dict, Object objectToUpdate, Object itemRecord, String itemRecordKey, Hashtable<String, String> skipExtraMacroResolutionKeys)
	{
		// Returns without changes when either argument is null.
		if (objectToUpdate == null || dict == null)
		{
			OQLog.logWarning("Unable to apply values to object");
			return;
		}

		Set<Map.Entry<String, Object>> entries = dict.entrySet();
		for (Map.Entry<String, Object> entry : entries)
		{
			String propertyName = entry.getKey();
			Object propertyValue = entry.getValue();

			OQLog.logInfo("dict(%s) = %s", propertyName, propertyValue);

			String skipMacroResolutionKey = null;
			if (skipExtraMacroResolutionKeys != null)
				skipMacroResolutionKey = skipExtraMacroResolutionKeys.get(propertyName);

			// An entry is skipped only when the skip table maps its property name to that same
			// name.
			if (skipMacroResolutionKey != null && OQUtil.OQEqual(propertyName, skipMacroResolutionKey))
			{
				continue;
			}
			else if (propertyValue != null && propertyValue instanceof String)
			{
				// Only string values are resolved, with lookups allowed; other values are set as
				// they are.
				propertyValue = resolveMacro((String)propertyValue, itemRecord, itemRecordKey, true);
			}
			
			// The property name is treated as a key path on the target object.
			OQUtil.setValueForKeyPath(objectToUpdate, propertyName, propertyValue);
		}
	}

	public void applyValues(Hashtable<String, Object> dict, Object objectToUpdate, Object itemRecord, String itemRecordKey)
	{
		applyValues(dict, objectToUpdate, itemRecord, itemRecordKey, null);
	}

	public void applyValues(Hashtable<String, Object> dict, Object objectToUpdate)
	{
		applyValues(dict, objectToUpdate, null, null, null);
	}

	public void applyUnresolvedValuesToObject(Hashtable<String, Object> dict, Object objectToUpdate)
	{
		if (objectToUpdate == null || dict == null)
		{
			OQLog.logWarning("Unable to apply values to object");
			return;
		}

		Set<Map.Entry<String, Object>> entries = dict.entrySet();
		for (Map.Entry<String, Object> entry : entries)
		{
			// Values are set exactly as given, with no macro resolution.
			OQUtil.setValueForKeyPath(objectToUpdate, entry.getKey(), entry.getValue());
		}
	}

	// endregion

	// Helper Interfaces
	// ================================
	public interface OQCopyable
	{
		/**
		 * Must return a separate object, because the resolve methods change the copy after taking
		 * it.
		 */
		Object copy();
	}

	public interface OQPromptContext {
		Hashtable<String, Object> promptContext();
	}

	public interface OQMacroResolve
	{
		/**
		 * Each test should report on the object's own fields, matching what the string-level
		 * `has...Macro` methods report.
		 */
		boolean hasMacro();
		boolean hasItemMacro();
		boolean hasLocationMacro();
		boolean hasPromptMacro();
		boolean hasLookupMacro();
		boolean hasOscrMacro();

		/**
		 * Called on a copy by `resolveMacrosInObject`; it changes the receiver in place and should
		 * honour the same lookup flag and excluded class names.
		 */
		void resolveMacrosWithItemAndKey(Object item, String key, boolean allowLookups, ArrayList<String> excludedFieldClasses);

		/**
		 * Supplies the `PROMPT` and `LOOKUP` macros for collection; the matching
		 * `resolve...WithValues` method fills them from the dictionary on a copy.
		 */
		ArrayList<OQMacro> getPromptMacros();
		void resolvePromptMacrosWithValues(Hashtable<String, Object> dict);

		ArrayList<OQMacro> getLookupMacros();
		void resolveLookupMacrosWithValues(Hashtable<String,Object> dict);
	}
}
