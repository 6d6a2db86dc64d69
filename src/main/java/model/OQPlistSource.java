/*
 * Loads a property-list resource through the app's resource manager, parses it into plain objects
 * and publishes the result as root for the data store. initializeDataSourceWithProperties,
 * applyDataSourceContextProperties and reload set isLoading, and the first two apply properties
 * through the macro manager; all three then call loadDataAtURL, which resolves macros in the URL
 * and passes it to getData for an asynchronous request. The resource manager answers through
 * onResourceLoaded, which parses into workingRoot and falls back to an empty value of rootType.
 * done, posted to the main looper, then swaps workingRoot into root, clears isLoading and notifies
 * observers. The isLoading flag is the shared busy marker that the entry points wait on or check.
 */
package model;

import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQDataStore;
import platform.OQLog;
import platform.OQResourceDefinition;
import platform.OQResourceManager;
import platform.OQSerialize;
import platform.OQURL;
import platform.OQUtil;

import com.dd.plist.PropertyListParser;

public class OQPlistSource implements
    OQResourceManager.OQResourceNotification
    ,OQDataStore.OQDataSource
{
  /* OQDataStore.OQDataSource implementation */
  @Override
  public String getSourceId() { return sourceId; }
  @Override
  public void setSourceId(String sourceId) { this.sourceId = sourceId; }

  /**
   * Identifier passed with shareKey when observers are notified in done.
   */
  public String sourceId;

  @Override
  public String getShareKey() { return shareKey; }
  @Override
  public void setShareKey(String shareKey) { this.shareKey = shareKey; }

  public String shareKey;

  /**
   * Holds either a String resource name or an OQURL; dataAvailable and unavailableReason treat any
   * non-String value as an OQURL.
   */
  public Object dataUrl = null;

  public void setDataUrl(Object url) { dataUrl = url; }
  public Object getDataUrl() { return dataUrl; }

  @Override
  public String getRootKeyPath() {
    return "root";
  }

  // Default: dict
  public String rootType = "dict";

  /**
   * Published result, replaced in done and reset to an empty value in
   * applyDataSourceContextProperties.
   */
  public Object root = null;

  // Buffer for incoming before assigned to root object
  public Object workingRoot = null;

  /**
   * Builds an empty value for a type name, for example "array" gives an empty ArrayList and "date"
   * the current time; null is treated as "" and, like any unknown name, yields an empty Hashtable.
   */
  public Object emptyRootFromRootType(String rootType)
  {
    Object result;

    if (rootType == null)
      rootType = "";

    if (rootType.equals("array")) {
      result = new ArrayList();
    } else if (rootType.equals("data")) {
      result = new byte[0];
    } else if (rootType.equals("string")) {
      result = "";
    } else if (rootType.equals("date")) {
      result = OQUtil.now();
    } else if (rootType.equals("int")) {
      result = 0;
    } else if (rootType.equals("real")) {
      // Stored as a float, so it boxes to Float rather than Double.
      result = (float)0.0;
    } else if (rootType.equals("bool")) {
      result = false;
    } else { // Default to dict
      result = new Hashtable();
    }

    return result;
  }

  public void getData()
  {
    // Without a data URL, there is nothing to load.

    Object url = getDataUrl();

    // Calling onResourceLoaded(null) still runs the normal completion path, so root becomes an
    // empty rootType value, isLoading is cleared and observers are notified.
    if (url == null) {
      OQLog.logWarning("Can't load data source");

      onResourceLoaded(null);

      return;
    }

    OQResourceDefinition def = null;
    OQResourceManager mgr = OQApp.resourceManager();

    // Starts from this source's own policy and expiry; a registered resource definition for a
    // String name overrides both, while an OQURL skips the lookup.
    OQResourceDefinition.OQCachePolicy policy = this.policy;
    double expiry = this.expiry;

    if (url instanceof String) {
      // If resource definition exists, use its properties
      def = mgr.getResourceDefinition((String)url);

      if (def != null) {
        policy = def.cachePolicy;
        expiry = def.expiry;
      }
    }

    // The result comes back through onResourceLoaded, since this object is passed as the
    // notification target.
    mgr.loadResourceDataAsynchronous(this,url,policy,expiry,forceReload);
  }

  /**
   * Parses the bytes with dd-plist and converts the NSObject tree through OQSerialize; a parse or
   * conversion exception is logged and gives null, as null input does, so the caller substitutes
   * an empty root.
   */
  public Object processData(byte[] data)
  {
    if (data == null) return null;

    Object result = null;

    try {
      com.dd.plist.NSObject plist = PropertyListParser.parse(new ByteArrayInputStream(data));

      result = OQSerialize.objectFromPropertyList(plist);
    }
    catch (Exception e) {
      OQLog.logCritical("Unable to process plist source byte stream");

      return null;
    }

    return result;
  }

  public void loadDataAtURL(Object url)
  {
    // In synchronous mode nothing is requested and the method only logs.
    if (!processAsynchronous) {
      OQLog.logNotYetImplemented("Synchronous datasource processing");
      return;
    }

    Object urlResolved = OQApp.macroManager().resolveMacrosInObject(url,null);

    // A null macro result is stored as "", which getData treats as a non-null name and requests.
    if (urlResolved == null)
      setDataUrl("");
    else
      setDataUrl(urlResolved);

    getData();
  }

  @Override
  public void onResourceLoaded(Hashtable<String,Object> resourceData)
  {
    byte[] data = (resourceData != null) ? (byte[])resourceData.get("data") : null;

    // Cleared as soon as any result arrives, so only the load started by reload carries the flag.
    forceReload = false;

    workingRoot = processData(data);

    // Keeps root non-null after every load; a parsed value of a different type than rootType is
    // kept as it is.
    if (workingRoot == null) {
      workingRoot = emptyRootFromRootType(rootType);
    }
    else if (workingRoot instanceof ArrayList) {
      if (((ArrayList)workingRoot).size() > 0) {

        // A non-empty array with an item id key path is only logged, not processed further.
        if (!OQUtil.stringIsEmpty(itemIdKeyPath)) {
          OQLog.logNotYetImplemented("Managed items (e.g. oqmi_viewDate setting)");
        }
      }
    }

    // Asynchronous results are handed to the main looper so that root changes and observer
    // callbacks happen on that thread; otherwise done runs on the calling thread.
    if(processAsynchronous) {
      final OQPlistSource self = this;

      Handler mainHandler = new Handler(OQApp.context().getMainLooper());
      mainHandler.post(new Runnable() {
        @Override public void run() { self.done(); }
      });
    } else { done(); }
  }

  public void done()
  {
    OQLog.logInfo("OQPlistSource assigning retrieved object");

    // root is assigned before isLoading is cleared and observers are notified, so observers read
    // the new value.
    root = workingRoot;

    workingRoot = null;

    lastUpdate = OQUtil.now();

    isLoading = false;

    OQApp.dataStore().notifyObserversOfDataSourceUpdate(sourceId, shareKey);
  }

  public OQResourceDefinition.OQConnectivityRequired connectivityRequired = OQResourceDefinition.OQConnectivityRequired.NetworkCacheOK;

  public String managedItemCategory = null;

  /**
   * Returns null whatever managedItemCategory holds, matching isGetManagedItemCategorySupported
   * returning false.
   */
  @Override
  public String getManagedItemCategory()
  {
    return null;
  }

  @Override
  public boolean isGetManagedItemCategorySupported() { return false; }
  @Override
  public boolean isApplyDataSourceContextPropertiesSupported() { return true; }

  @Override
  public OQResourceDefinition.OQConnectivityRequired getConnectivityRequired() { return connectivityRequired; }

  public OQResourceDefinition.OQCachePolicy policy = OQResourceDefinition.OQCachePolicy.ChangeOrExpiry;

  public double expiry = 0.0;

  /**
   * Resolves the name the same way getData does, but consults only the cache policy, not expiry.
   */
  @Override
  public boolean dataAvailable()
  {
    OQResourceManager mgr = OQApp.resourceManager();
    OQResourceDefinition.OQCachePolicy policy = this.policy;

    Object url = getDataUrl();
    String dataName;

    if (url instanceof String) {
      dataName = (String)url;

      OQResourceDefinition def = mgr.getResourceDefinition(dataName);

      if (def != null)
        policy = def.cachePolicy;
    } else {
      dataName = ((OQURL)url).fullUrlString();
    }

    return mgr.dataIsAvailableForName(
        dataName,
        policy,
        connectivityRequired);
  }

  @Override
  public String unavailableReason()
  {
    OQResourceDefinition.OQCachePolicy policy = this.policy;

    Object url = getDataUrl();
    String dataName;

    if (url instanceof String) {
      dataName = (String)url;

      OQResourceManager mgr = OQApp.resourceManager();
      OQResourceDefinition def = mgr.getResourceDefinition(dataName);

      if (def != null)
        policy = def.cachePolicy;
    } else {
      dataName = ((OQURL)url).fullUrlString();
    }

    return OQApp.resourceManager().unavailableReasonForDataNamed(
        dataName,
        policy,
        connectivityRequired);
  }

  @Override
  public void applyDataSourceContextProperties(Hashtable<String,Object> contextProperties)
  {
    // A null or empty table is ignored, so root and the URL stay as they are.
    if (contextProperties == null || contextProperties.size() == 0) {
      OQLog.logInfo("Attempt to apply empty context properties to %s.",getClass().getSimpleName());
      return;
    }

    int poll = 0;

    // Waits for an in-flight asynchronous load in 100 ms steps; poll passes 100 on the 101st step,
    // about 10.1 s, after which isLoading is forced false. An interrupted sleep also clears
    // isLoading and ends the wait.
    while (processAsynchronous && isLoading) {
      try {
        Thread.sleep(100);
      }
      catch (Exception e) {
        OQLog.logException(e);
        isLoading = false;
      }

      if (++poll > 100) {
        OQLog.logWarning("Timed out waiting for loading to complete");
        isLoading = false;
        break;
      }
    }

    isLoading = true;

    // root is emptied before the new load, but observers are told only when done runs.
    root = emptyRootFromRootType(rootType);

    OQLog.logInfo("Applying new properties to %s:\n%s",getClass().getSimpleName(),contextProperties);

    OQApp.macroManager().applyValues(contextProperties,this);

    // Read after applyValues so that any URL change made by the properties is used.
    Object url = getDataUrl();

    loadDataAtURL(url);
  }

  @Override
  public void initializeDataSourceWithProperties(Hashtable<String,Object> defaultProperties)
  {
    int poll = 0;

    // Same wait as in applyDataSourceContextProperties; unlike there, null properties are accepted
    // and root is not emptied first.
    while (processAsynchronous && isLoading) {
      try {
        Thread.sleep(100);
      }
      catch (Exception e) {
        OQLog.logException(e);
        isLoading = false;
      }

      if (++poll > 100) {
        OQLog.logWarning("Timed out waiting for loading to complete");
        isLoading = false;
        break;
      }
    }

    isLoading = true;

    if (defaultProperties == null)
      OQLog.logInfo("Initializing datasource with original properties.");
    else
      OQLog.logInfo("Initializing datasource with new properties:\n%s",defaultProperties);

    OQApp.macroManager().applyValues(defaultProperties,this);

    loadDataAtURL(getDataUrl());
  }

  public Date lastUpdate = null;

  @Override
  public Date getLastUpdate() { return lastUpdate; }
  @Override
  public void setLastUpdate(Date date) {
    lastUpdate = date;
  }

  // Implementation detail

  public boolean isLoading = false;

  @Override
  public boolean isLoading() { return isLoading; }

  @Override
  public void setIsLoading(boolean isLoading) {
    this.isLoading = isLoading;
  }

  /**
   * When false, loadDataAtURL requests nothing and the wait loops are skipped.
   */
  public boolean processAsynchronous = true;

  @Override
  public boolean getProcessAsynchronous() {
    return processAsynchronous;
  }

  @Override
  public void setProcessAsynchronous(boolean async) {
    processAsynchronous = async;
  }

  @Override
  public void reload() {
    // A reload requested while a load is running is dropped, not queued.
    if (isLoading) return;

    OQLog.logInfo("Reloading datasource");

    isLoading = true;

    Object url = getDataUrl();

    // Passed to the resource manager by getData and cleared in onResourceLoaded.
    forceReload = true;

    loadDataAtURL(url);
  }

  /**
   * Only tested for emptiness when a non-empty array arrives.
   */
  public String itemIdKeyPath = null;

  @Override
  public String getItemIdKeyPath() { return itemIdKeyPath; }

  public boolean forceReload = false;
}
