/*
 * Builds a local-search request URL from a base template, a search type, the query text and extra
 * type-specific arguments, and runs it through the JSON source pipeline. processData keeps only
 * the list at responseData.results, copying each result's first phone number to a top-level
 * phoneNumber key. getDataUrl rebuilds the URL on every call from the current fields, so changing
 * searchExpression changes the next request. setDataUrl is overridden to do nothing, so only the
 * constructor stores a URL, through super.
 */
package model;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

import platform.OQJsonHelper;
import platform.OQLog;
import platform.OQUtil;

public class OQGoogleSearch extends OQJsonSource
{
	public OQGoogleSearch()
	{
		this.searchType = "local";
		this.baseUrl = "http://ajax.googleapis.com/ajax/services/search/%s?";
		this.searchExpression = null;
		this.standardArguments = "q=%s&v=1.0&rsz=large";
		this.typeSpecificArguments = new Hashtable<String, String>();
		this.typeSpecificArguments.put("sll", "$LOCATION(coordinate)");
		
		this.pages = 1;
		
		super.setDataUrl("*");
		this.rootType = "dict";
	}
	
	/**
	 * Example: with searchType "local" and searchExpression "pizza" the result is the base URL for
	 * "local" followed by "q=pizza&v=1.0&rsz=large&sll=$LOCATION(coordinate)"; a null expression
	 * gives "q=". Extra arguments follow in Hashtable order.
	 */
	public Object getDataUrl()
	{
		// Assemble data URL
		String url = String.format(this.baseUrl, this.searchType);
		String searchString = this.searchExpression != null ? this.searchExpression : "";
		url += String.format(this.standardArguments, searchString);
		for (String key : this.typeSpecificArguments.keySet())
		{
			url += String.format("&%s=%s", key, this.typeSpecificArguments.get(key));
		}
		return url;
	}
	
	public void getData()
	{
		Object urlObject = this.getDataUrl();
		// Reports a load with no data through onResourceLoaded, so the loading path still
		// completes.
		if (urlObject == null || !(urlObject instanceof String))
		{
			OQLog.logCritical("OQGoogleSearch can only be used with a string URL");
			this.onResourceLoaded(null);
			return;
		}
		
		// pages is clamped to 1..4 and then forced to 1, so the loop runs once; later pages would
		// add start=i*8, for example start=8 for the second page.
		if (this.pages < 1)
		{
			this.pages = 1;
		}
		// Upper limit on number of pages
		if (this.pages > 4)
		{
			this.pages = 4;
		}
		if (this.pages > 1)
		{
			OQLog.logNotYetImplemented("Support for 'pages' greater than 1");
			this.pages = 1;
		}
		
		for (int i = 0; i < this.pages; i++)
		{
			String url;
			if (i > 0)
			{
				url = String.format("%s&start=%d", urlObject, i * 8);
			}
			else
			{
				url = (String)urlObject;
			}
			// This call reaches the no-op override, so it leaves the stored URL unchanged.
			this.setDataUrl(url);
			OQLog.logInfo("OQGoogleSearch page %s url: %s", i, url);
			super.getData();
		}
	}
	
	/**
	 * Decodes like OQJsonSource but always parses a JSON object, never a top-level array. Returns
	 * a new list of the results, or null when responseData.results is missing.
	 */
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
		
		try
		{
			json = new JSONObject(s);
			ret = OQJsonHelper.fromJson(json);
		}
		catch (Exception ex)
		{
			OQLog.logException(ex);
		}
		if (ret == null)
		{
			OQLog.logCritical("Invalid JSONValue");
		}
		
		// Copy the first phone number of each result into "phoneNumber"
		ArrayList<Hashtable<String, Object>> results = (ArrayList<Hashtable<String, Object>>)OQUtil.valueForKeyPath(ret, "responseData.results");
		if (results != null)
		{
			for (Hashtable<String, Object> result : results)
			{
				ArrayList<Hashtable<String, Object>> phoneNumbers = (ArrayList<Hashtable<String, Object>>)result.get("phoneNumbers");
				// Only results with a non-empty phoneNumbers list get phoneNumber; the first
				// entry's number is used.
				if (phoneNumbers != null && phoneNumbers.size() > 0)
				{
					Hashtable<String, Object> firstPhone = phoneNumbers.get(0);
					Object number = firstPhone.get("number");
					result.put("phoneNumber", number);
				}
			}
		}
		
		ArrayList<Object> array = (results == null) ? null : new ArrayList<Object>();
		if (array != null && results != null)
		{
			for (int i = 0, l = results.size(); i < l; i++)
			{
				array.add(results.get(i));
			}
		}
		
		return array;
	}
	
	public String getRootKeyPath() { return "root"; }
	
	public void setDataUrl(Object url) { }
	
	public int pages;
	public String searchExpression;
	public String searchType;
	public String baseUrl;
	public String standardArguments;
	public Hashtable<String, String> typeSpecificArguments;
}
