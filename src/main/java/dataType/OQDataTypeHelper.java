/*
 * Maps the app's data types to their format codes and localized names, and hands each value off to
 * a text, number, date-time, boolean or image helper for display, parsing, defaults and sizing.
 * The constructor fills static lookup tables once from parallel lists, so every instance shares
 * them. Values are usually read through getTypedPathObjectFromObject, which follows a key path and
 * coerces the result to the requested type or format. The display, emptiness and sizing methods
 * then classify that value by its Java class and dispatch to the matching helper.
 */
package dataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;

import platform.OQApp;
import platform.OQJsonHelper;
import platform.OQLog;
import platform.OQSize;
import platform.OQStyle;
import platform.OQUtil;

public class OQDataTypeHelper {
    /**
     * Delegates to OQApp for the instance, so callers share one helper and the tables it fills.
     */
    public static OQDataTypeHelper sharedInstance() {
        return OQApp.dataTypeHelper();
    }

    /**
     * Helper fields are static but are replaced by every constructor call, so the most recently
     * built instance's helpers serve all instances.
     */
    private static OQDataTypeTextHelper _textHelper;
    private static OQDataTypeNumberHelper _numberHelper;
    private static OQDataTypeDateTimeHelper _dateTimeHelper;
    private static OQDataTypeBooleanHelper _booleanHelper;
    private static OQDataTypeImageHelper _imageHelper;

    /**
     * The lookup tables below are static and filled only once, by the first constructor call. The
     * getters return these shared lists directly, so a caller that changes a returned list changes
     * it for every user.
     */
    private static ArrayList<Object> oqTypes;
    private static ArrayList<String> oqTypeNames;
    private static Hashtable<Object, ArrayList<String>> oqFormatsByType;
    private static Hashtable<Object, ArrayList<String>> oqFormatNamesByType;
    private static ArrayList<String> oqFormats;
    private static ArrayList<String> oqFormatNames;
    private static Hashtable<String, String> oqFormatNamesByFormat;
    private static Hashtable<String, Object> oqTypesByFormat;
    private static Hashtable<Object, String> oqTypeNamesByType;

    private static Hashtable<Object, String> oqDefaultFormatsByType;

    /**
     * Tables must exist before the helpers are used; every query method reads them, so no method
     * works on the class until one instance has been built.
     */
    public OQDataTypeHelper(){
        setupTypeArrays();

        _textHelper = new OQDataTypeTextHelper();
        _numberHelper = new OQDataTypeNumberHelper();
        _dateTimeHelper = new OQDataTypeDateTimeHelper();
        _booleanHelper = new OQDataTypeBooleanHelper();
        _imageHelper = new OQDataTypeImageHelper();
    }

    private void setupTypeArrays(){
        // The null check on oqTypes makes the table setup run once per process, even when more
        // instances are built.
        if (oqTypes==null){
            oqTypes = new ArrayList<Object>(Arrays.asList(
                OQDataType.Text,
                OQDataType.Number,
                OQDataType.DateTime,
                OQDataType.Boolean,
                OQDataType.Image,
                OQDataType.Reference
            ));

            // Invoked for its effect before the first localizedString call below; its return value
            // is ignored.
            OQApp.resources();
            // Index-aligned with oqTypes: position 2 of each list is DateTime and its name, so a
            // new type must go in at the same position in both lists and in oqDefaultFormats.
            oqTypeNames = new ArrayList<String>(Arrays.asList(
                    OQUtil.localizedString("strTypeText"),
                    OQUtil.localizedString("strTypeNumber"),
                    OQUtil.localizedString("strTypeDateTime"),
                    OQUtil.localizedString("strTypeBoolean"),
                    OQUtil.localizedString("strTypeImage"),
                    OQUtil.localizedString("strTypeReference")
            ));

            // The enum values are stored as Object keys. Lookups with an OQDataType still match,
            // because Hashtable compares keys with equals.
            oqTypeNamesByType = new Hashtable<Object, String>();
            for (int ix=0; ix<oqTypes.size(); ix++){
                oqTypeNamesByType.put(oqTypes.get(ix), oqTypeNames.get(ix));
            }

            // One default per entry of oqTypes, in the same order. Each default except the
            // Reference one also appears in that type's own format list.
            final ArrayList<String> oqDefaultFormats = new ArrayList<String>(Arrays.asList(
                    "t[A9@]",
                    "n[num]",
                    "dt[dt]",
                    "b[Yes/No]",
                    "p[std]",
                    "r[contact]"
            ));

            oqDefaultFormatsByType = new Hashtable<Object, String>();
            for (int ix=0; ix<oqTypes.size(); ix++){
                oqDefaultFormatsByType.put(oqTypes.get(ix), oqDefaultFormats.get(ix));
            }

            // Each type's format list is paired index by index with its names list below, so
            // "t[phone]" (index 13) shows the name at index 13, strTypeText_Phone.
            ArrayList<String> textFormats = new ArrayList<String>(Arrays.asList(
                    "t[A9@]",
                    "t[*]",
                    "t[A9@+]",
                    "t[A9@+*]",
                    "t[A9@+$]",
                    "t[sentence]",
                    "t[title]",
                    "t[urlencode]",
                    "t[img]",
                    "t[photo]",
                    "t[html]",
                    "t[url]",
                    "t[yt]",
                    "t[phone]"
            ));

            ArrayList<String> textFormatNames = new ArrayList<String>(Arrays.asList(
                    OQUtil.localizedString("strTypeText_SingleLine"),
                    OQUtil.localizedString("strTypeText_SingleLineSecure"),
                    OQUtil.localizedString("strTypeText_MultipleLines"),
                    OQUtil.localizedString("strTypeText_MultipleLinesRaw"),
                    OQUtil.localizedString("strTypeText_MultipleLinesClean"),
                    OQUtil.localizedString("strTypeText_Prettify"),
                    OQUtil.localizedString("strTypeText_PrettifyTitle"),
                    OQUtil.localizedString("strTypeText_URLEncode"),
                    OQUtil.localizedString("strTypeText_Image"),
                    OQUtil.localizedString("strTypeText_Photo"),
                    OQUtil.localizedString("strTypeText_Html"),
                    OQUtil.localizedString("strTypeText_Url"),
                    OQUtil.localizedString("strTypeText_YouTube"),
                    OQUtil.localizedString("strTypeText_Phone")
            ));

            final ArrayList<String> numberFormats = new ArrayList<String>(Arrays.asList(
                    "n[num]",
                    "n[posnum]",
                    "n[int]",
                    "n[posint]",
                    "n[$]",
                    "n[0-5]",
                    "n[bytes]",
                    "n[%]"
            ));

            final ArrayList<String> numberFormatNames = new ArrayList<String>(Arrays.asList(
                    OQUtil.localizedString("strTypeNumber_AnyNumber"),
                    OQUtil.localizedString("strTypeNumber_PositiveNumber"),
                    OQUtil.localizedString("strTypeNumber_Integer"),
                    OQUtil.localizedString("strTypeNumber_PositiveInteger"),
                    OQUtil.localizedString("strTypeNumber_MoneyValue"),
                    OQUtil.localizedString("strTypeNumber_Rating"),
                    OQUtil.localizedString("strTypeNumber_ByteValue"),
                    OQUtil.localizedString("strTypeNumber_Percentage")
            ));

            final ArrayList<String> dateTimeFormats = new ArrayList<String>(Arrays.asList(
                    "dt[sdt]",
                    "dt[dt]",
                    "dt[ldt]",
                    "dt[sd]",
                    "dt[d]",
                    "dt[ld]",
                    "dt[t]",
                    "dt[mt]",
                    "dt[gmt]",
                    "dt[ut]",
                    "dt[rfc822]",
                    "dt[w3ciso]",
                    "dt[cmpiso]",
                    "dt[urldt]",
                    "dt[urld]",
                    "dt[urlt]"
            ));

            final ArrayList<String> dateTimeFormatNames = new ArrayList<String>(Arrays.asList(
                    OQUtil.localizedString("strTypeDateTime_ShortDateTime"),
                    OQUtil.localizedString("strTypeDateTime_DateTime"),
                    OQUtil.localizedString("strTypeDateTime_LongDateTime"),
                    OQUtil.localizedString("strTypeDateTime_ShortDate"),
                    OQUtil.localizedString("strTypeDateTime_Date"),
                    OQUtil.localizedString("strTypeDateTime_LongDate"),
                    OQUtil.localizedString("strTypeDateTime_Time"),
                    OQUtil.localizedString("strTypeDateTime_MilitaryTime"),
                    OQUtil.localizedString("strTypeDateTime_StandardGMT"),
                    OQUtil.localizedString("strTypeDateTime_UnixTime"),
                    OQUtil.localizedString("strTypeDateTime_RFC822"),
                    OQUtil.localizedString("strTypeDateTime_W3CISO"),
                    OQUtil.localizedString("strTypeDateTime_CompactISO"),
                    OQUtil.localizedString("strTypeDateTime_URLDateTime"),
                    OQUtil.localizedString("strTypeDateTime_URLDate"),
                    OQUtil.localizedString("strTypeDateTime_URLTime")
            ));

            final ArrayList<String> booleanFormats = new ArrayList<String>(Arrays.asList(
                    "b[Yes/No]",
                    "b[True/False]",
                    "b[On/Off]",
                    "b[1/0]"
            ));

            final ArrayList<String> booleanFormatNames = new ArrayList<String>(Arrays.asList(
                    OQUtil.localizedString("strTypeBoolean_YesNo"),
                    OQUtil.localizedString("strTypeBoolean_TrueFalse"),
                    OQUtil.localizedString("strTypeBoolean_OnOff"),
                    OQUtil.localizedString("strTypeBoolean_OneZero")
            ));

            final ArrayList<String> imageFormats = new ArrayList<String>(Arrays.asList(
                    "p[std]",
                    "p[40x40]",
                    "p[80x80]",
                    "p[160x160]",
                    "p[320x320]",
                    "p[640x640]"
            ));

            final ArrayList<String> imageFormatNames = new ArrayList<String>(Arrays.asList(
                    OQUtil.localizedString("strSizeStandardImage"),
                    OQUtil.localizedString("strSizeExtraSmallImage"),
                    OQUtil.localizedString("strSizeSmallImage"),
                    OQUtil.localizedString("strSizeMediumImage"),
                    OQUtil.localizedString("strSizeLargeImage"),
                    OQUtil.localizedString("strSizeExtraLargeImage")
            ));

            // Reference gets no format list here, so getFormatsForType(OQDataType.Reference)
            // returns null.
            oqFormatsByType = new Hashtable<Object, ArrayList<String>>();
            oqFormatsByType.put(OQDataType.Text, textFormats);
            oqFormatsByType.put(OQDataType.Number, numberFormats);
            oqFormatsByType.put(OQDataType.DateTime, dateTimeFormats);
            oqFormatsByType.put(OQDataType.Boolean, booleanFormats);
            oqFormatsByType.put(OQDataType.Image, imageFormats);

            oqFormatNamesByType = new Hashtable<Object, ArrayList<String>>();
            oqFormatNamesByType.put(OQDataType.Text, textFormatNames);
            oqFormatNamesByType.put(OQDataType.Number, numberFormatNames);
            oqFormatNamesByType.put(OQDataType.DateTime, dateTimeFormatNames);
            oqFormatNamesByType.put(OQDataType.Boolean, booleanFormatNames);
            oqFormatNamesByType.put(OQDataType.Image, imageFormatNames);

            // The flattened lists keep the order text, number, date-time, boolean, image, so
            // oqFormats and oqFormatNames stay aligned, which the loop at 246 depends on.
            oqFormats = new ArrayList<String>();
            oqFormats.addAll(textFormats);
            oqFormats.addAll(numberFormats);
            oqFormats.addAll(dateTimeFormats);
            oqFormats.addAll(booleanFormats);
            oqFormats.addAll(imageFormats);

            oqFormatNames = new ArrayList<String>();
            oqFormatNames.addAll(textFormatNames);
            oqFormatNames.addAll(numberFormatNames);
            oqFormatNames.addAll(dateTimeFormatNames);
            oqFormatNames.addAll(booleanFormatNames);
            oqFormatNames.addAll(imageFormatNames);

            oqFormatNamesByFormat = new Hashtable<String, String>();
            // Both lists have 48 entries (14 text, 8 number, 16 date-time, 4 boolean, 6 image),
            // and each format is unique, so every format gets exactly one name.
            for (int ix = 0; ix<oqFormats.size(); ix++){
                oqFormatNamesByFormat.put(oqFormats.get(ix), oqFormatNames.get(ix));
            }

            // Reverse index used by getDataTypeForFormat. Each type's formats carry their own
            // prefix, so no format is claimed by two types and the loop order does not matter.
            // "r[contact]" is never added, so it maps to Unknown.
            oqTypesByFormat = new Hashtable<String, Object>();
            oqTypesByFormat.put("", OQDataType.Text);   //include default format, even if it isn't otherwise listed.
            // This calls the public getter, which works here only because oqFormatsByType was
            // filled a few lines above.
            for (String format : getFormatsForType(OQDataType.Text)){
                oqTypesByFormat.put(format, OQDataType.Text);
            }
            for (String format : getFormatsForType(OQDataType.DateTime)){
                oqTypesByFormat.put(format, OQDataType.DateTime);
            }
            for (String format : getFormatsForType(OQDataType.Number)){
                oqTypesByFormat.put(format, OQDataType.Number);
            }
            for (String format : getFormatsForType(OQDataType.Boolean)){
                oqTypesByFormat.put(format, OQDataType.Boolean);
            }
            for (String format : getFormatsForType(OQDataType.Image)){
                oqTypesByFormat.put(format, OQDataType.Image);
            }
        }
    }

    //===[Data Type Helper Data]======================================================================================================================================================

    public ArrayList<Object> getTypes(){
        return oqTypes;
    }

    public ArrayList<String> getLocalizedTypeNames(){
        return oqTypeNames;
    }

    /**
     * Unknown and Reference both fall back to the localized plcUnknown text, since neither...
     * correction: Unknown has no entry and falls back to the localized plcUnknown text. A null
     * argument throws NullPointerException, because Hashtable rejects null keys.
     */
    public String getLocalizedTypeNameForType(OQDataType oqDataType){
        String localizedTypeName = oqTypeNamesByType.get(oqDataType);
        if (localizedTypeName==null){
            localizedTypeName = OQUtil.localizedString("plcUnknown");
        }
        return localizedTypeName;
    }

    /**
     * Classification is by Java class only, so a Hashtable or an image object reports the Unknown
     * name.
     */
    public String getLocalizedTypeNameForObject(Object object){
        return getLocalizedTypeNameForType(getDataTypeForObject(object));
    }

    public ArrayList<String> getFormats(){
        return oqFormats;
    }

    public ArrayList<String> getLocalizedFormatNames(){
        return oqFormatNames;
    }

    /**
     * Returns null for Reference, Unknown or any other type without a list. Callers that iterate
     * the result must check for that.
     */
    public ArrayList<String> getFormatsForType(OQDataType oqDataType){
        return oqFormatsByType.get(oqDataType);
    }

    /**
     * Returns null for types outside oqTypes, such as Unknown.
     */
    public String getDefaultFormatForType(OQDataType type){
        return oqDefaultFormatsByType.get(type);
    }

    public ArrayList<String> getLocalizedFormatNamesForType(OQDataType type){
        return oqFormatNamesByType.get(type);
    }

    /**
     * Any format not in the built-in lists, for example "t[custom]", is labelled with the
     * localized plcCustom text. A null format throws NullPointerException from the Hashtable.
     */
    public String getLocalizedFormatNameForFormat(String format){
        String localizedFormatName = oqFormatNamesByFormat.get(format);
        if (localizedFormatName==null){
            localizedFormatName = OQUtil.localizedString("plcCustom");
        }
        return localizedFormatName;
    }

    /**
     * A null format and the empty string both resolve to Text: null through the early return, ""
     * through the entry added at setup. An unlisted format such as "n[hex]" gives Unknown.
     */
    public OQDataType getDataTypeForFormat(String format){
        if (format==null){ return OQDataType.Text; }
        OQDataType dataType = (OQDataType)oqTypesByFormat.get(format);

        if (dataType==null){
            dataType = OQDataType.Unknown;
        }
        return dataType;
    }

    /**
     * Checks run in order and match subclasses, so Integer, Double and any other Number subclass
     * all give Number. Image and Reference are never returned here.
     */
    public OQDataType getDataTypeForObject(Object object){

        if (object==null){
            return OQDataType.Unknown;
        } else if (object instanceof String){
            return OQDataType.Text;
        } else if (object instanceof Number){
            return OQDataType.Number;
        } else if (object instanceof Boolean){
            return OQDataType.Boolean;
        } else if (object instanceof Date){
            return OQDataType.DateTime;
        } else {
            return OQDataType.Unknown;
        }
    }

    //===[Query Methods]======================================================================================================================================================================

    public OQDataType getDataTypeForObjectAtKeyPath(Object object, String keyPath){

        Object pathObject = getTypedPathObjectFromObject(OQDataType.Unknown, null, object, keyPath);
        if (pathObject==null){
            return OQDataType.Unknown;
        }

        return getDataTypeForObject(pathObject);
    }

    /**
     * The type must not be null, because a switch on a null enum throws NullPointerException. A
     * null format is replaced by the type's default, e.g. Number uses "n[num]". Image, Reference
     * and Unknown yield null.
     */
    public Object getDefaultValueForType(OQDataType type, String format){

        if (format==null){ format = getDefaultFormatForType(type); }
        switch(type){
            case Text:
                return _textHelper.getDefaultValueForFormat(format);
            case Number:
                return _numberHelper.getDefaultValueForFormat(format);
            case DateTime:
                return _dateTimeHelper.getDefaultValueForFormat(format);
            case Boolean:
                return _booleanHelper.getDefaultValueForFormat(format);
            case Image:
                return null;
            default:
                return null;
        }
    }

    /**
     * Same dispatch as getDefaultValueForType, but it asks each helper for an example value for
     * the format instead of a default.
     */
    public Object getSampleValueForType(OQDataType type, String format){

        if (format==null){ format = getDefaultFormatForType(type); }
        switch(type){
            case Text:
                return _textHelper.getSampleValueForFormat(format);
            case Number:
                return _numberHelper.getSampleValueForFormat(format);
            case DateTime:
                return _dateTimeHelper.getSampleValueForFormat(format);
            case Boolean:
                return _booleanHelper.getSampleValueForFormat(format);
            case Image:
                return null;
            default:
                return null;
        }
    }

    /**
     * Steps: read the value at keyPath (or use the object itself when keyPath is empty). Map 1 or
     * 0 to a Boolean when a boolean is wanted. Let the format decide the type when the type is
     * Unknown. Finally coerce any mismatched value through its display string.
     */
    public Object getTypedPathObjectFromObject(OQDataType type, String format, Object object, String keyPath){

        Object pathObject = object;
        Class expectedClass = null;

        if (pathObject==null){
            OQLog.logInfo("Can't obtain pathObject at keyPath (%s) from nil Object", keyPath);
            return null;
        }
        // With an empty keyPath the object itself is the value, which lets the method check and
        // coerce plain values too.
        if (!OQUtil.stringIsEmpty(keyPath)){
            pathObject = OQUtil.valueForKeyPath(object, keyPath, "Attempting to obtain keyPath value");
            // Fallbacks apply only when the key-path lookup returned null: "className" yields the
            // simple class name, and "description" yields toString() unless the object is a
            // Hashtable.
            if ((pathObject==null) && (OQUtil.OQEqual(keyPath, "className"))) {
                pathObject = object.getClass().getSimpleName();
            } else if ((pathObject==null) && (OQUtil.OQEqual(keyPath, "description")) && (!(object instanceof Hashtable))) {
                pathObject = object.toString();
            }
        }

        if (pathObject!=null){
            // A boolean is wanted when the type is Boolean, or when the type is Unknown and the
            // format is a "b[...]" one. For example, Integer 1 becomes TRUE and Double 0.4 becomes
            // FALSE, since intValue truncates it to 0. A value such as 2 stays a Number and is
            // coerced below.
            if ((pathObject instanceof Number)
                    && ((type == OQDataType.Boolean)
                    || ((type == OQDataType.Unknown) && (getDataTypeForFormat(format) == OQDataType.Boolean)))) {
                if (((Number)pathObject).intValue()==1) {
                    pathObject = Boolean.TRUE;
                } else if (((Number)pathObject).intValue()==0) {
                    pathObject = Boolean.FALSE;
                }
            }
        }

        if (pathObject!=null){
            OQDataType formatType = OQDataType.Unknown;
            // The format overrides only an Unknown type. An explicit type that disagrees with the
            // format is kept, and only a warning is logged.
            if (!OQUtil.stringIsEmpty(format)) {
                formatType = getDataTypeForFormat(format);
                if ((type != OQDataType.Unknown) && (type != formatType)) {
                    OQLog.logWarning("Attempting to retrieve pathObject, requested type (%s) and format (%s) do not agree", getLocalizedTypeNameForType(type), format);
                }
                if (type == OQDataType.Unknown) {
                    type = formatType;
                }
            }

            // When the type is still Unknown here (no type and no listed format), or is Image or
            // Reference, the switch returns the value unchanged without a class check.
            switch (type) {
                case Text:
                    expectedClass = String.class;
                    break;
                case Number:
                    expectedClass = Number.class;
                    break;
                case DateTime:
                    expectedClass = Date.class;
                    break;
                case Boolean:
                    expectedClass = Boolean.class;
                    break;
                case Image:
                default:
                    return pathObject;
            }

            // Any instance of the expected class (an Integer for Number) is kept; other values go
            // through the string round trip below.
            if (!expectedClass.isInstance(pathObject)) {
                if ((type==OQDataType.Text) && (pathObject==null)){
                    pathObject = "";
                } else {
                    if (OQUtil.stringIsEmpty(keyPath)) {
                        OQLog.logWarning("Unexpected pathObject type. Expected %s but got %s.", expectedClass.getSimpleName(), pathObject.getClass().getSimpleName());
                    } else {
                        OQLog.logWarning("Error attempting to obtain pathObject from keypath (%s). Expected %s but got %s.", keyPath, expectedClass.getSimpleName(), pathObject.getClass().getSimpleName());
                    }
                    OQLog.logInfo("Attempting to coerce");

                    // Non-string values are first rendered with the default format of their own
                    // class. Integer 2 requested as Boolean becomes the string from "n[num]" and
                    // is then parsed by the boolean helper. The result may be null if parsing
                    // fails.
                    if (!(pathObject instanceof String)) {
                        pathObject = getDisplayStringForPathObject(pathObject, getDefaultFormatForType(getDataTypeForObject(pathObject)));
                    }
                    pathObject = objectFromString((String) pathObject, type);
                }
            }
        }
        return pathObject;
    }

    /**
     * Emptiness is judged on the raw key-path value, because a null format and an Unknown type
     * skip all coercion.
     */
    public boolean objectIsEmptyAtKeyPath(Object object, String keyPath) {
        if (object==null){
            return true;
        }

        Object pathObject = getTypedPathObjectFromObject(OQDataType.Unknown, null, object, keyPath);

        if (pathObject==null){
            return true;
        }

        OQDataType type = getDataTypeForObject(pathObject);

        switch(type){
            case Text:
                return OQUtil.stringIsEmpty((String)pathObject);
            case Number:
                // Any number below 0.0001, including zero and every negative value, counts as
                // empty.
                if (((Number)pathObject).floatValue()<0.0001){ return true; }
                break;
            // Booleans and any Date reach the final return and so count as non-empty, whatever
            // their value.
            case Boolean:
                break;
            case Image:
                break;
        }
        return false;
    }

    //===[Conversion Methods]=================================================================================================================================================================

    public String getDisplayStringForPathObject(Object pathObject, String format){

        OQDataType dataType = getDataTypeForObject(pathObject);
        if (OQUtil.stringIsEmpty(format)){
            format = getDefaultFormatForType(dataType);
        }

        switch(dataType){
            case Text:
                return _textHelper.getDisplayStringForObject((String)pathObject, format);
            case Number:
                return _numberHelper.getDisplayStringForObject((Number)pathObject, format);
            case DateTime:
                return _dateTimeHelper.getDisplayStringForObject((Date)pathObject, format);
            case Boolean:
                return _booleanHelper.getDisplayStringForObject((Boolean)pathObject, format);
            case Image:
                // getDataTypeForObject never returns Image or Reference, so these two branches are
                // not reached from this method.
                return "";
            case Reference:
                return "";
            default:
                return getCustomDisplayStringForObject(pathObject, null, format);
        }
    }

    /**
     * Passing the format to the fetch makes the value match the format's type first. With format
     * "dt[d]", a date string at the key path is parsed into a Date before the date-time helper
     * formats it.
     */
    public String getDisplayStringForObjectAtKeyPath(Object object, String keyPath, String format){

        Object pathObject = getTypedPathObjectFromObject(OQDataType.Unknown, format, object, keyPath);

        // A null value classifies as Unknown. Its default format is then null, and it falls to the
        // custom branch, which returns an empty string.
        OQDataType dataType = getDataTypeForObject(pathObject);
        if (OQUtil.stringIsEmpty(format)){
            format = getDefaultFormatForType(dataType);
        }

        switch(dataType){
            case Text:
                return _textHelper.getDisplayStringForObject((String)pathObject, format);
            case Number:
                return _numberHelper.getDisplayStringForObject((Number)pathObject, format);
            case DateTime:
                return _dateTimeHelper.getDisplayStringForObject((Date)pathObject, format);
            case Boolean:
                return _booleanHelper.getDisplayStringForObject((Boolean)pathObject, format);
            default:
                return getCustomDisplayStringForObject(pathObject, null, format);
        }
    }

    /**
     * Only a Hashtable produces text, as its JSON form. Every other object, and a Hashtable whose
     * conversion throws JSONException, gives an empty string. The keyPath and format arguments are
     * not read.
     */
    public String getCustomDisplayStringForObject(Object object, String keyPath, String format){

        String displayString = "";

        if (object instanceof Hashtable) {

            try {
                displayString = OQJsonHelper.toJSON(object).toString();
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        OQLog.logNotYetImplemented();
        return displayString;
    }

    //===[Conversion Methods]=================================================================================================================================================================

    public Object objectFromString(String string, OQDataType type){

        switch(type){
            case Text:
                return _textHelper.objectFromString(string);
            case Number:
                return _numberHelper.objectFromString(string);
            case DateTime:
                return _dateTimeHelper.objectFromString(string);
            case Boolean:
                return _booleanHelper.objectFromString(string);
            case Image:
                return null;
            default:
                return null;
        }
    }

    /**
     * A value already of the target class is returned as is. Otherwise it goes through a string:
     * for example Integer 5 to Text is rendered with "n[num]" and then parsed by the text helper.
     * A null object becomes "" from the custom renderer before parsing.
     */
    public Object coerceObjectToType(Object object, OQDataType oqDataType){

        OQDataType oqFromDataType = getDataTypeForObject(object);
        if (oqFromDataType == oqDataType){
            return object;
        }

        String string;

        if (oqFromDataType != OQDataType.Text){
            string = getDisplayStringForPathObject(object, getDefaultFormatForType(oqFromDataType));
        } else {
            string = (String)object;
        }

        return objectFromString(string, oqDataType);
    }

    //--[Sizing Methods]------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public OQSize getOQSizeForObject(Object object, String keyPath, String format, OQStyle oqStyle, Float maxWidth) {

        Object pathObject = getTypedPathObjectFromObject(OQDataType.Unknown, format, object, keyPath);

        switch (getDataTypeForObject(pathObject)) {
            case Text:
                return _textHelper.getOQSizeForObject(pathObject, null, format, oqStyle, maxWidth);
            case Number:
                return _numberHelper.getOQSizeForObject(pathObject, null, format, oqStyle, maxWidth);
            case DateTime:
                return _dateTimeHelper.getOQSizeForObject(pathObject, null, format, oqStyle, maxWidth);
            case Boolean:
                return _booleanHelper.getOQSizeForObject(pathObject, null, format, oqStyle, maxWidth);
            case Image:
            default:
                return new OQSize(0.0F, 0.0F);
        }
    }

    //the sizing lookups below dispatch on the position of the type in the OQDataType declaration
    public OQSize getDefaultCGSizeForTypeAndFormat(OQDataType type, String format, OQStyle oqStyle, Float maxWidth) {

        // Ordinal 0 returns a fixed 100 by 40 size, ordinals 1 to 4 go to the text, number,
        // date-time and boolean helpers in that order, and every later ordinal gets a zero size.
        // Reordering the OQDataType constants changes which helper answers.
        switch (type.ordinal()) {
            case 0:
                OQLog.logNotYetImplemented();
                return new OQSize(100.0F, 40.0F);
            case 1:
                return _textHelper.getDefaultOQSizeForFormatAndStyle(format, oqStyle, maxWidth);
            case 2:
                return _numberHelper.getDefaultOQSizeForFormatAndStyle(format, oqStyle, maxWidth);
            case 3:
                return _dateTimeHelper.getDefaultOQSizeForFormatAndStyle(format, oqStyle, maxWidth);
            case 4:
                return _booleanHelper.getDefaultOQSizeForFormatAndStyle(format, oqStyle, maxWidth);
            default:
                return new OQSize(0.0F, 0.0F);
        }
    }

    /**
     * Uses the same ordinal-to-helper mapping as getDefaultCGSizeForTypeAndFormat, but asks for
     * the preferred size and takes no width limit.
     */
    public OQSize getPreferredOQSizeForTypeAndFormat(OQDataType type, String format, OQStyle oqStyle) {

        switch (type.ordinal()) {
            case 0:
                OQLog.logNotYetImplemented();
                return new OQSize(100.0F, 40.0F);
            case 1:
                return _textHelper.getPreferredOQSizeForFormatAndStyle(format, oqStyle);
            case 2:
                return _numberHelper.getPreferredOQSizeForFormatAndStyle(format, oqStyle);
            case 3:
                return _dateTimeHelper.getPreferredOQSizeForFormatAndStyle(format, oqStyle);
            case 4:
                return _booleanHelper.getPreferredOQSizeForFormatAndStyle(format, oqStyle);
            default:
                return new OQSize(0.0F, 0.0F);
        }
    }

    /**
     * Same ordinal mapping again, but it asks each helper for its minimum size. The fixed 100 by
     * 40 answer for ordinal 0 and the zero size for later ordinals are unchanged.
     */
    public OQSize getMinimumOQSizeForTypeAndFormat(OQDataType type, String format, OQStyle oqStyle) {

        switch (type.ordinal()) {
            case 0:
                OQLog.logNotYetImplemented();
                return new OQSize(100.0F, 40.0F);
            case 1:
                return _textHelper.getMinimumOQSizeForFormatAndStyle(format, oqStyle);
            case 2:
                return _numberHelper.getMinimumOQSizeForFormatAndStyle(format, oqStyle);
            case 3:
                return _dateTimeHelper.getMinimumOQSizeForFormatAndStyle(format, oqStyle);
            case 4:
                return _booleanHelper.getMinimumOQSizeForFormatAndStyle(format, oqStyle);
            default:
                return new OQSize(0.0F, 0.0F);
        }
    }
}
