/*
 * Converts between Boolean values and text for the boolean data-type formats.
 * getDisplayStringForObject turns true or false into localized word pairs, or into "1" and "0".
 * objectFromString parses those words, case-insensitively, back into a Boolean. Every size method
 * returns a fixed 100 by 20 OQSize.
 */
package dataType;

import platform.OQLog;
import platform.OQSize;
import platform.OQStyle;
import platform.OQUtil;

public class OQDataTypeBooleanHelper {
	
	/**
	 * Both this and the sample value ignore the format: the default is false and the sample is
	 * true.
	 */
	public Object getDefaultValueForFormat(String format)
	{
		return false;
	}
	
	public Object getSampleValueForFormat(String format)
	{
		return true;
	}
	
	public String getDisplayStringForObject(Boolean obj, String format)
	{
		String displayString = "";
		
		// A null value shows as the empty string, whatever the format.
		if (obj == null) return displayString;
		
		// Boolean_OneZero, and any format not matched below, keeps "1" and "0". The format must be
		// non-null, since equals is called on it.
		String trueString = "1";
		String falseString = "0";
		
		if (format.equals(OQDataType.Boolean_YesNo))
		{
			trueString = OQUtil.localizedString("strYes");
			falseString = OQUtil.localizedString("strNo");
		}
		else if (format.equals(OQDataType.Boolean_TrueFalse))
		{
			trueString = OQUtil.localizedString("strTrue");
			falseString = OQUtil.localizedString("strFalse");
		}
		else if (format.equals(OQDataType.Boolean_OnOff))
		{
			trueString = OQUtil.localizedString("strOn");
			falseString = OQUtil.localizedString("strOff");
		}
		
		displayString = obj ? trueString : falseString;
		return displayString;
	}
	
	public Object objectFromString(String str)
	{
		// Both sides are lower-cased, so "ON" matches the localized strOn word. The localized
		// pairs are tried first, then the fixed y/n and 1/0 forms. Input with no match returns
		// null rather than false, and str must be non-null.
		String loweredStrVal = str.toLowerCase();
		
		if (loweredStrVal.equals(OQUtil.localizedString("strYes").toLowerCase())) return true;
		if (loweredStrVal.equals(OQUtil.localizedString("strNo").toLowerCase())) return false;
		
		if (loweredStrVal.equals(OQUtil.localizedString("strTrue").toLowerCase())) return true;
		if (loweredStrVal.equals(OQUtil.localizedString("strFalse").toLowerCase())) return false;
		
		if (loweredStrVal.equals(OQUtil.localizedString("strOn").toLowerCase())) return true;
		if (loweredStrVal.equals(OQUtil.localizedString("strOff").toLowerCase())) return false;
		
		// These fixed forms are accepted in every locale, whatever the localized words are.
		if (loweredStrVal.equals("y")) return true;
		if (loweredStrVal.equals("n")) return false;
		
		if (loweredStrVal.equals("1")) return true;
		if (loweredStrVal.equals("0")) return false;
		
		OQLog.logWarning("Unable to interpret string as a boolean: %@", str);
		return null;
	}
	
	public OQSize getOQSizeForObject(Object val, String format, String text, OQStyle oqStyle, Float breakWidth)
	{
		OQLog.logNotYetImplemented();
		return new OQSize(100.0f, 20.0f);
	}
	
	public OQSize getDefaultOQSizeForFormatAndStyle(String format, OQStyle oqStyle, Float breakWidth)
	{
		OQLog.logNotYetImplemented();
		return new OQSize(100.0f, 20.0f);
	}
	
	public OQSize getPreferredOQSizeForFormatAndStyle(String format, OQStyle oqStyle)
	{
		OQLog.logNotYetImplemented();
		return new OQSize(100.0f, 20.0f);
	}
	
	public OQSize getMinimumOQSizeForFormatAndStyle(String format, OQStyle oqStyle)
	{
		OQLog.logNotYetImplemented();
		return new OQSize(100.0f, 20.0f);
	}
}
