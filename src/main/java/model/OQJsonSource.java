/*
 * Decodes response bytes to text and parses them as JSON into platform objects through
 * OQJsonHelper, extending OQPlistSource's data processing. A leading "[" selects array parsing;
 * anything else is parsed as an object, and failures are logged and yield null.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

import platform.OQJsonHelper;
import platform.OQLog;

public class OQJsonSource extends OQPlistSource
{
	public Object processData(byte[] data)
	{
		Object ret = null;
		JSONObject json = null;
		String s = null;
		try
		{
			s = new String(data, "UTF-8");
		}
		catch (Exception ex) { }
		// The ASCII attempt runs only if the UTF-8 decode threw.
		if (s == null)
		{
			try
			{
				s = new String(data, "ASCII");
			}
			catch (Exception ex) { }
		}
		
		if (s == null)
		{
			OQLog.logCritical("Unable to interpret response as JSON string");
			return null;
		}
		
		// Trimmed first so leading whitespace does not hide a "[" and send an array to object
		// parsing.
		s = s.trim();
		try
		{
			if (s.startsWith("["))
			{
				JSONArray a = new JSONArray(s);
				ret = OQJsonHelper.fromJson(a);
			}
			else
			{
				json = new JSONObject(s);
				ret = OQJsonHelper.fromJson(json);
			}
		}
		catch (Exception ex)
		{
			OQLog.logException(ex);
		}
		if (ret == null)
		{
			OQLog.logCritical("Invalid JSONValue");
		}
		
		return ret;
	}
}
