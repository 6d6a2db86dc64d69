/*
 * Loads an XML feed through the app resource manager and turns each item node chosen by an XPath
 * expression into a string table of its attributes, child-element text and configured derived
 * properties. A load starts when initializeDataSourceWithProperties, reload or
 * applyDataSourceContextProperties sets isLoading and calls parseXMLAtURL, which resolves macros
 * in the URL and requests the data asynchronously. The loaded bytes arrive in onResourceLoaded,
 * which parses them into workItems, runs the postProcessItems hook and then calls done, normally
 * posted to the main looper. done swaps workItems into items, stamps lastUpdate, clears isLoading
 * and notifies data store observers. isLoading is the shared guard: entry points wait for it to
 * clear, for about ten seconds at most, before starting another load.
 */
package model;

import android.os.Handler;

import dataType.OQDataType;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import platform.OQApp;
import platform.OQDataStore;
import platform.OQLog;
import platform.OQNamespaceContextMap;
import platform.OQResourceDefinition;
import platform.OQResourceManager;
import platform.OQURL;
import platform.OQUtil;

public class OQFeed implements OQResourceManager.OQResourceNotification, OQDataStore.OQDataSource
{
	/**
	 * Applies the RSS defaults so an instance can load a standard feed once dataUrl is set.
	 */
	public OQFeed()
	{
		this.setDefaults();
	}
	
	private void setDefaults()
	{
		this.items = new ArrayList<Object>();
		this.processAsynchronous = true;
		this.workItems = new ArrayList<Object>();
		
		this.connectivityRequired = OQResourceDefinition.OQConnectivityRequired.NetworkCacheOK;
		this.policy = OQResourceDefinition.OQCachePolicy.ChangeOrExpiry;
		// Used only when parseXMLAtURL finds no named resource definition that supplies its own
		// expiry.
		this.expiry = 10.0 * 60; // 10 minutes
		this.itemSelector = "//item";
		
		// Each property definition is a table: elementSelector is an XPath evaluated relative to
		// the item node, and valueSelector is "." for the element's text or else the name of an
		// attribute to read.
		Hashtable<String, Object> titleDef = new Hashtable<String, Object>();
		titleDef.put("elementSelector", "title"); // Item
		titleDef.put("valueSelector", "."); // Element
		titleDef.put("dataType", OQDataType.Text); 
		Hashtable<String, Object> linkDef = new Hashtable<String, Object>();
		linkDef.put("elementSelector", "link");
		linkDef.put("valueSelector", ".");
		linkDef.put("dataType", OQDataType.Text); 
		Hashtable<String, Object> descDef = new Hashtable<String, Object>();
		descDef.put("elementSelector", "description");
		descDef.put("valueSelector", ".");
		descDef.put("dataType", OQDataType.Text);
		Hashtable<String, Object> dateDef = new Hashtable<String, Object>();
		dateDef.put("elementSelector", "pubDate");
		dateDef.put("valueSelector", ".");
		dateDef.put("dataType", OQDataType.DateTime);
		
		this.propertyDefinitions = new Hashtable<String, Object>();
		this.propertyDefinitions.put("title", titleDef);
		this.propertyDefinitions.put("link", linkDef);
		this.propertyDefinitions.put("description", descDef);
		this.propertyDefinitions.put("pubDate", dateDef);
	}
	
	/**
	 * Appends the trimmed text under node to existing. Text and CDATA nodes are appended directly,
	 * other non-element nodes leave existing unchanged, and an element's descendants are gathered
	 * first and then joined to existing with one space. Example: for <title>Hi<b>
	 * there</b></title> the text child gives "Hi", then b is visited with "Hi" as existing, its
	 * trimmed "there" is joined with a space, and the result is "Hi there". Adjacent text nodes
	 * are joined with no space, so "a" and "b" become "ab".
	 */
	private String TextForNode(Node node, String existing)
	{
		String val = existing;
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
		{
			String textContent = node.getTextContent();
			textContent = textContent == null ? "" : textContent;
			val += textContent.trim();
		}
		else if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			String toAdd = "";
			NodeList nl = node.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				toAdd = this.TextForNode(n, toAdd);
			}
			
			if (!OQUtil.stringIsEmpty(val))
			{
				val += " " + toAdd;
			}
			else
			{
				val = toAdd;
			}
		}
		return val;
	}
	
	/**
	 * Builds the raw table for one item: every attribute, trimmed, then every child element keyed
	 * by tag name with its TextForNode text. Child elements are stored after attributes, so a
	 * child with the same name as an attribute replaces it, and when a tag repeats only the last
	 * occurrence is kept.
	 */
	private Hashtable<String, String> ItemDictionaryForItemNode(Node itemNode)
	{
		Hashtable<String, String> ret = new Hashtable<String, String>();
		NamedNodeMap attrs = itemNode.getAttributes();
		for (int i = 0, l = attrs.getLength(); i < l; i++)
		{
			Attr attr = (Attr)attrs.item(i);
			String nodeName = attr.getName();
			String text = attr.getTextContent();
			text = text == null ? "" : text;
			text = text.trim();
			ret.put(nodeName, text);
		}
		NodeList nl = itemNode.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				ret.put(n.getNodeName(), TextForNode(n, ""));
			}
		}
		return ret;
	}
	
	/**
	 * Parses data as XML, selects item nodes with query, builds each item's raw table and then
	 * overlays one value per entry in valueDefs, keyed by that entry's name. Returns null when
	 * parsing or evaluation throws or when nothing matches, never an empty list.
	 */
	private ArrayList<Hashtable<String, String>> PerformXPathQuery(byte[] data, String query, Hashtable<String, Object> valueDefs, String namespacePrefix, String namespaceUri)
	{
		OQLog.logInfo("OQFeed - Performing XPath query: %s", query);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		InputSource is = new InputSource(bais);
		XPath xpath = XPathFactory.newInstance().newXPath();
		// The namespace map is installed only when both prefix and URI are non-empty.
		if (!OQUtil.stringIsEmpty(namespacePrefix) && !OQUtil.stringIsEmpty(namespaceUri))
		{
			xpath.setNamespaceContext(new OQNamespaceContextMap(namespacePrefix, namespaceUri));
		}
		NodeList nodes = null;
		try
		{
			// Parse without resolving external entities
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for prefixed names in the selectors to match elements
			// through the namespace context.
			factory.setNamespaceAware(true);
			// The features are set inside their own try so that a parser that rejects them still
			// goes on to parse the document.
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception ignored) { }
			Document document = factory.newDocumentBuilder().parse(is);
			nodes = (NodeList)xpath.evaluate(query, document, XPathConstants.NODESET);
		}
		catch (Exception e)
		{
			OQLog.logException(e);
			OQLog.logWarning("Unable to evaluate XPath query: %s", query);
			return null;
		}
		// No matches yield null rather than an empty list; onResourceLoaded then adds nothing to
		// workItems.
		if (nodes == null || nodes.getLength() == 0)
		{
			OQLog.logInfo("No results found for XPath query: %s", query);
			return null;
		}
		else
		{
			ArrayList<Hashtable<String, String>> ret = new ArrayList<Hashtable<String, String>>();
			for (int i = 0, l = nodes.getLength(); i < l; i++)
			{
				Hashtable<String, String> itemValues = this.ItemDictionaryForItemNode(nodes.item(i));
				if (itemValues == null)
				{
					continue;
				}
				
				// Apply item -> element transformations per valueDefs
				if (valueDefs != null)
				{
					Node itemNode = nodes.item(i);
					// Keys are visited in Hashtable order, and each derived value overwrites any
					// raw entry with the same name, so a definition named "title" replaces the raw
					// title text. A NODE evaluation yields the first match in document order.
					for (String pKey : valueDefs.keySet())
					{
						Hashtable<String, Object> pValue = (Hashtable<String, Object>)valueDefs.get(pKey);
						String elementSelector = (String)pValue.get("elementSelector");
						Node targetElement = null;
						try
						{
							targetElement = (Node)xpath.evaluate(elementSelector, itemNode, XPathConstants.NODE);
						}
						catch (Exception ex)
						{
							OQLog.logException(ex);
						}
						// A missing element skips only this key; any raw value under the same name
						// stays, so with the defaults an item lacking pubDate simply has no
						// pubDate entry.
						if (targetElement == null)
						{
							OQLog.logWarning("No results for elementSelector: %s", elementSelector);
							continue;
						}
						String valueSelector = (String)pValue.get("valueSelector");
						// Perform some action as specified by elementSelector/valueSelector
						String returnValue = "";
						// Example: valueSelector "href" on <link href=" x "/> yields "x", and an
						// absent attribute yields an empty string.
						if (OQUtil.OQEqual(valueSelector, "."))
						{
							// return value of targetElement
							returnValue = TextForNode(targetElement, "");
						}
						else
						{
							NamedNodeMap attrs = targetElement.getAttributes();
							boolean found = false;
							for (int j = 0, l1 = attrs.getLength(); j < l1; j++)
							{
								Attr attr = (Attr)attrs.item(j);
								if (OQUtil.OQEqual(attr.getName(), valueSelector))
								{
									found = true;
									String text = attr.getTextContent();
									text = text == null ? "" : text;
									returnValue = text.trim();
									break;
								}
							}
							if (!found)
							{
								returnValue = "";
							}
						}
						
						if (pKey.startsWith("routedirection") && !OQUtil.stringIsEmpty(returnValue))
						{
							OQLog.logInfo("TEST");
						}
						itemValues.put(pKey, returnValue);
					}
				}
				
				ret.add(itemValues);
			}
			
			return ret;
		}
	}
	
	private ArrayList<Hashtable<String, String>> PerformHTMLXPathQuery(byte[] data, String query, Hashtable<String, Object> valueDefs, String namespacePrefix, String namespaceUri)
	{
		OQLog.logNotYetImplemented();
		return null;
	}
	
	private ArrayList<Hashtable<String, String>> PerformXMLXPathQuery(byte[] data, String query, Hashtable<String, Object> valueDefs, String namespacePrefix, String namespaceUri)
	{
		return this.PerformXPathQuery(data, query, valueDefs, namespacePrefix, namespaceUri);
	}
	
	/**
	 * Starts a load for url when asynchronous processing is on. A String is first looked up as a
	 * named resource definition whose cache policy and expiry then replace the feed's own values;
	 * any other object keeps the feed's policy and expiry.
	 */
	private void parseXMLAtURL(Object url)
	{
		if (!this.processAsynchronous)
		{
			OQLog.logNotYetImplemented("Synchronous datasource processing");
			return;
		}
		
		// Resolve macros in URL
		url = OQApp.macroManager().resolveMacrosInObject(url, null);
		// Storing the resolved value means reload, dataAvailable and unavailableReason work with
		// the resolved URL, not the macro form.
		this.dataUrl = url;
		
		// Cleared so leftovers from an unfinished earlier load are not mixed into this result.
		this.workItems.clear();
		
		OQLog.logInfo("OQFeed processing URL: %s", OQUtil.descriptiveString(String.valueOf(url)));
		
		// Perform retrieval of resources
		if (url != null)
		{
			OQResourceManager manager = OQApp.resourceManager();
			OQResourceDefinition.OQCachePolicy policy = this.policy;
			double expiry = this.expiry;
			if (url instanceof String)
			{
				OQResourceDefinition resDef = manager.getResourceDefinition((String)url);
				if (resDef != null)
				{
					policy = resDef.cachePolicy;
					expiry = resDef.expiry;
				}
			}
			// forceReload is passed through here and reset in onResourceLoaded, so it affects only
			// the load that reload started.
			manager.loadResourceDataAsynchronous(this, url, policy, expiry, this.forceReload);
		}
		else
		{
			OQLog.logWarning("Can't load data source");
			// With no URL nothing is requested and done never runs, so observers are not notified;
			// clearing isLoading here keeps later loads from waiting.
			this.isLoading = false;
		}
	}
	
	// ****************************************
	// OQResourceNotification methods
	@Override
	public void onResourceLoaded(Hashtable<String, Object> retrievedData)
	{
		byte[] data = null;
		if (retrievedData != null)
		{
			data = (byte[])retrievedData.get("data");
		}
		
		// Cleared whether or not data arrived, so the next load uses the cache normally unless
		// reload asks again.
		this.forceReload = false;
		if (data != null)
		{
			// Parse data and add to workItems array
			ArrayList<Hashtable<String, String>> result;
			if (!this.parseHtml)
			{
				result = this.PerformXMLXPathQuery(data, this.itemSelector, this.propertyDefinitions, this.contextNamespacePrefix, this.contextNamespaceUri);
			}
			else
			{
				result = this.PerformHTMLXPathQuery(data, this.itemSelector, this.propertyDefinitions, this.contextNamespacePrefix, this.contextNamespaceUri);
			}
			
			if (result != null)
			{
				this.workItems.addAll(result);
			}
			
			// Allow subclass to post-process workItems as desired
			this.postProcessItems(this.workItems);
		}
		else
		{
			this.workItems.clear();
		}
		
		if (this.workItems.size() > 0 && !OQUtil.stringIsEmpty(this.itemIdKeyPath))
		{
			OQLog.logNotYetImplemented("Managed items (e.g. oqmi_viewDate setting)");
		}
		
		if (this.processAsynchronous)
		{
			final OQFeed self = this;
			// Posting to the main looper means items is replaced and observers are notified on the
			// main thread, after this callback returns.
			Handler h = new Handler(OQApp.context().getMainLooper());
			h.post(new Runnable()
			{
				@Override
				public void run()
				{
					self.done();
				}
			});
		}
		else
		{
			this.done();
		}
	}
	
	/**
	 * Publishes a new list copied from workItems, so clearing workItems for the next load leaves
	 * items intact.
	 */
	private void done()
	{
		OQLog.logInfo("OQFeed assigning retrieved items, %s items found", this.workItems.size());
		this.items = new ArrayList<Object>(this.workItems);
		this.workItems.clear();
		this.lastUpdate = OQUtil.now();
		this.isLoading = false;
		
		OQApp.dataStore().notifyObserversOfDataSourceUpdate(this.sourceId, this.shareKey);
	}
	
	/**
	 * Hook that does nothing here; subclasses may change the list in place, whose entries come
	 * from the XPath parse as string tables.
	 */
	public void postProcessItems(ArrayList<Object> items) { }
	
	// ****************************************
	// OQDataSource methods
	public String getSourceId() { return this.sourceId; }
	
	public void setSourceId(String sourceId) { this.sourceId = sourceId; }
	
	public String getShareKey() { return this.shareKey; }
	
	public void setShareKey(String sharingKey) { this.shareKey = sharingKey; }
	
	public OQResourceDefinition.OQConnectivityRequired getConnectivityRequired() { return this.connectivityRequired; }
	
	/**
	 * Resolves dataUrl to a resource name the same way parseXMLAtURL picks its policy: a String is
	 * used as is and may bring a named definition's cache policy, and any other value is treated
	 * as an OQURL and named by its full URL string.
	 */
	public boolean dataAvailable()
	{
		OQResourceManager manager = OQApp.resourceManager();
		String name = null;
		OQResourceDefinition.OQCachePolicy policy = this.policy;
		if (this.dataUrl instanceof String)
		{
			name = (String)this.dataUrl;
			OQResourceDefinition resDef = manager.getResourceDefinition(name);
			if (resDef != null)
			{
				policy = resDef.cachePolicy;
			}
		}
		else
		{
			name = ((OQURL)this.dataUrl).fullUrlString();
		}
		return manager.dataIsAvailableForName(name, policy, this.connectivityRequired);
	}
	
	/**
	 * Uses the same name and policy resolution as dataAvailable, so the reason given matches the
	 * availability check.
	 */
	public String unavailableReason()
	{
		String name = null;
		OQResourceDefinition.OQCachePolicy policy = this.policy;
		if (this.dataUrl instanceof String)
		{
			name = (String)this.dataUrl;
			OQResourceDefinition resDef = OQApp.resourceManager().getResourceDefinition(name);
			if (resDef != null)
			{
				policy = resDef.cachePolicy;
			}
		}
		else
		{
			name = ((OQURL)this.dataUrl).fullUrlString();
		}
		return OQApp.resourceManager().unavailableReasonForDataNamed(name, policy, this.connectivityRequired);
	}
	
	/**
	 * Names the items field, where done publishes results.
	 */
	public String getRootKeyPath() { return "items"; }
	
	/**
	 * Waits for any running load, marks a new one as started, copies the given properties onto
	 * this object's fields through the macro manager and loads from the resulting dataUrl.
	 */
	public void initializeDataSourceWithProperties(
			Hashtable<String, Object> properties)
	{
		if (properties == null)
		{
			OQLog.logInfo("Initializing OQFeed with original properties.");
		}
		else
		{
			OQLog.logInfo("Initializing OQFeed with new properties:\n%s", properties);
		}
		
		// Wait for existing processing to complete
		int loopCount = 0;
		// Each pass sleeps 100 ms; after more than 100 passes, about ten seconds, isLoading is
		// forced false to end the wait, and an interrupted sleep clears it too.
		while (this.processAsynchronous && this.isLoading())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception ex)
			{
				OQLog.logException(ex);
				this.isLoading = false;
			}
			loopCount++;
			if (loopCount > 100)
			{
				OQLog.logWarning("Timed out waiting for loading to complete");
				this.isLoading = false;
			}
		}
		
		// Set before the load starts, so reload and other callers see a load in progress; it is
		// cleared in done, or in parseXMLAtURL when there is no URL.
		this.isLoading = true;
		
		OQApp.macroManager().applyValues(properties, this);
		this.parseXMLAtURL(this.dataUrl);
	}
	
	public boolean isApplyDataSourceContextPropertiesSupported() { return true; }
	
	public Date getLastUpdate() { return this.lastUpdate; }
	
	public void setLastUpdate(Date lastUpdate) { this.lastUpdate = lastUpdate; }
	
	public boolean isGetManagedItemCategorySupported() { return false; }
	
	public boolean isLoading() { return this.isLoading; }
	public void setIsLoading(boolean value) { this.isLoading = value; }
	
	public boolean getProcessAsynchronous() { return this.processAsynchronous; }
	public void setProcessAsynchronous(boolean value) { this.processAsynchronous = value; }
	
	/**
	 * Does nothing while a load is running; otherwise it requests the same URL again with
	 * forceReload set.
	 */
	public void reload()
	{
		if (this.isLoading)
		{
			// already loading
			return;
		}
		OQLog.logInfo("Reloading OQFeed");
		this.isLoading = true;
		Object url = this.dataUrl;
		this.forceReload = true;
		this.parseXMLAtURL(url);
	}
	
	public String getManagedItemCategory() { return null; }
	
	public String getItemIdKeyPath() { return this.itemIdKeyPath; }
	
	/**
	 * Reloads only when a property that shapes the result changes. Example: passing only
	 * itemSelector equal to the current "//item" clears isLoading and returns, while any dataUrl
	 * key, a different itemSelector or different propertyDefinitions triggers a new load.
	 */
	public void applyDataSourceContextProperties(Hashtable<String, Object> contextProperties)
	{
		if (contextProperties == null || contextProperties.size() == 0)
		{
			// nothing to do
			OQLog.logInfo("Attempt to apply empty context properties to OQFeed.");
			return;
		}
		
		// Wait for existing processing to complete
		int loopCount = 0;
		// Same bounded wait as in initializeDataSourceWithProperties: up to about ten seconds in
		// 100 ms steps.
		while (this.processAsynchronous && this.isLoading())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception ex)
			{
				OQLog.logException(ex);
				this.isLoading = false;
			}
			loopCount++;
			if (loopCount > 100)
			{
				OQLog.logWarning("Timed out waiting for loading to complete");
				this.isLoading = false;
			}
		}
		
		this.isLoading = true;
		
		if (!contextProperties.containsKey("dataUrl") &&
			(!contextProperties.containsKey("itemSelector") || OQUtil.OQEqual(contextProperties.get("itemSelector"), this.itemSelector)) &&
			(!contextProperties.containsKey("propertyDefinitions") || OQUtil.OQEqual(contextProperties.get("propertyDefinitions"), this.propertyDefinitions)))
		{
			// Nothing to do
			OQLog.logInfo("New properties for OQFeed do not require reload");
			this.isLoading = false;
			return;
		}
		
		OQLog.logInfo("Applying new properties to OQFeed:\n%s", contextProperties);
		OQApp.macroManager().applyValues(contextProperties, this);
		
		// Reset the items before reloading
		this.items = new ArrayList<Object>();
		
		this.parseXMLAtURL(this.dataUrl);
	}
	
	// ****************************************
	// Properties
	/* itemSelector means the XPath expression to select items from the feed
	 * Defaults to a standard RSS query if not overridden */
	public String itemSelector;
	/* propertyDefinitions means how to translate specific XPath queries into properties (values)
	 * Defaults to the standard RSS title, link, description and pubDate if not overridden
	 */
	public Hashtable<String, Object> propertyDefinitions;
	/**
	 * Set by done each time a load is published.
	 */
	public Date lastUpdate;
	
	public String sourceId;
	public String shareKey;
	public ArrayList<String> elementStack;
	public String elementPath;
	public Hashtable<String, Object> item;
	
	/**
	 * Replaced as a whole in done, and emptied when new context properties trigger a reload.
	 */
	public ArrayList<Object> items;
	/* If false, data source processing will be synchronous */
	public boolean processAsynchronous;
	
	/** If parseHtml is true, then PerformHTMLXPathQuery will be used instead of PerformXMLXPathQuery */
	public boolean parseHtml;
	/** dataUrl may be an OQURL or a String, resolved after macro expansion. */
	public Object dataUrl;
	/** Cache policy. Set in setDefaults.
	 */
	public OQResourceDefinition.OQCachePolicy policy;
	/** Expiry time (seconds). Set in setDefaults.
	 */
	public double expiry;
	/** Optional namespace prefix and URI used for the XPath queries. */
	public String contextNamespacePrefix;
	public String contextNamespaceUri;
	public String managedItemCategory;
	public String itemIdKeyPath;
	/** connectivityRequired defines the network connectivity requirements for this data source. */
	public OQResourceDefinition.OQConnectivityRequired connectivityRequired;
	/* Used for processing */
	public ArrayList<Object> workItems;
	
	/**
	 * True only between reload and the next onResourceLoaded.
	 */
	public boolean forceReload;
	
	/**
	 * Guards against overlapping loads; see the wait loops and reload.
	 */
	public boolean isLoading;
}
