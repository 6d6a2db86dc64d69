package platform;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Manages the registration, resolution and loading of resources.
 *
 * Resources are described by resource definitions possessing at the least:
 *
 * - A unique identifier
 * - A data URL (file: or http: scheme)
 *
 * Resources may be loaded from local files, bundled assets, the cache folders or remote URLs.
 */

public class OQResourceManager {
    /**
     * Takes two arguments in order: the base folder, then the image name.
     */
    public static final String kOQImageFolder = "%s/Images/%s";
    public final static String kOQCacheDir = "oqcache";
    public final static String kOQCachePermanent = "oqcache_perm";

    public static interface OQResourceNotification {
        public void onResourceLoaded(Hashtable<String, Object> result);
    }

    /** Typesafe singleton access to the main instance, avoiding storing on the instance object itself */
    public static OQResourceManager sharedInstance() {
        return OQApp.resourceManager();
    }

    // Standard resources are looked up by name
    // and resolved to "file://#/Relative/path/within/asset/folder"
    private Hashtable<String, String> _standardResources = new Hashtable<String, String>();

    private long cacheSize;
    private long cacheLimit;
    private long deferCacheSize;
    private boolean checking;

    // Constructor is package-private; use sharedInstance() for access.
    OQResourceManager() {

        // Cache directories created, but not necessarily used
        OQUtil.createFolderPath(kOQCacheDir);
        OQUtil.createFolderPath(kOQCachePermanent);

        // Mark cacheSize as uninitialized
        cacheSize = -1;
        // 50 * 1024 * 1024 = 52,428,800 bytes.
        cacheLimit = 50 * 1024 * 1024; // 50 MB
        deferCacheSize = 0;
        checking = false;
    }

    // Restore working environment configuration to defaults
    private void setDefaults() {
        setNeedsStartupResources(false);
        setStartupRequestFailed(false);
    }

    /**
     * Retrieves the active set of all known resources.
     * NOTE: It is not intended for calling code to modify this Hashtable directly.
     */
    private Hashtable<String, Object> activeResources() {

        // Gets the current data dict ("resources")
        return OQApp.configManager().getCurrentDataDict("resources");
    }

    /**
     * Identify whether any resources were registered as requiring
     * download as part of a startup load policy.
     */
    private boolean needsStartupResources() {
        // Gets the current value of the managed "needsStartupRes" property
        return OQApp.configManager().getCurrentDataBool("needsStartupRes");
    }

    private void setNeedsStartupResources(boolean flag) {
        OQApp.configManager().setCurrentDataBoolValue(flag, "needsStartupRes");
    }

    private boolean startupRequestFailed() {
        // Gets the current value of the managed "startupReqFailed" property
        return OQApp.configManager().getCurrentDataBool("startupReqFailed");
    }

    private void setStartupRequestFailed(boolean flag) {
        OQApp.configManager().setCurrentDataBoolValue(flag, "startupReqFailed");
    }

    /**
     * Translates the permanent flag and cache name to a cache file path
     * @param policy the cache policy (permanent or not) to resolve under
     * @param cacheName the name of the resource in the designated cache
     */
    public String cachePathForPolicy(OQResourceDefinition.OQCachePolicy policy, String cacheName) {
        String path;
        // Permanent resources go to the permanent folder; every other policy shares the ordinary
        // cache folder.
        if(policy == OQResourceDefinition.OQCachePolicy.Permanent) {
            path = kOQCachePermanent + "/" + cacheName;
        } else {
            path = kOQCacheDir + "/" + cacheName;
        }

        // Always check to see if we have a cache macro defined.
        OQMacroManager macroManager = OQMacroManager.sharedInstance();
        // A macro defined for the computed path replaces it entirely.
        if(macroManager.hasMacro(path)) {
            path = OQUtil.getFolderPathString(macroManager.resolveMacro(path));
        } else {
            // TODO: Should we cache the resolved path and reuse or let macroManager handle the reuse?
            path = OQUtil.getFolderPathString(path);
        }

        return path;
    }

    /**
     * Causes the OQResourceManager to become aware of a resource.
     *
     * @param resourceDefinition An OQResourceDefinition item with all members known (other than runtime generated) populated.
     */
    public void addResourceDefinition(OQResourceDefinition resourceDefinition) {
        // Hashtable rejects null keys, so a definition without a uid throws when stored below.
        String resourceId = resourceDefinition.uid;

        // A resource definition is invalid if it does not at least have a non-empty data URL value
        OQURL dataUrl = resourceDefinition.dataUrl;
        if(dataUrl == null
            || OQUtil.stringIsEmpty(dataUrl.urlString)) {

            // Invalid or incomplete configuration
            OQLog.logCritical("Attempt to add an incomplete resource definition: %s", resourceId);
            return;
        }

        // Handle discriminators (ignore any resource requests that specify a different platform or orientation)
        OQLog.logNotYetImplemented("Platform- and orientation-specificity");

        // Accept the resource definition
        activeResources().put(resourceDefinition.uid, resourceDefinition);

        // If necessary, flag the need for non-local startup resources.
        // TODO: Also account for WiFi-only and always-connectivity-required cases
        if(resourceDefinition.loadPolicy == OQResourceDefinition.OQLoadPolicy.Startup
                && !resourceDefinition.isCached() && !resourceDefinition.isLocal()) {
            // The flag is only ever raised here; it is cleared by removeAllObjects through
            // setDefaults.
            setNeedsStartupResources(true);
        }
    }

    /**
     * Indicates whether a given string represents a reference to a registered resource definition
     * @param text The string of interest
     * @return True if the string is a reference to a registered resource definition, otherwise false
     */
    public boolean isResourceId(String text) {
        // Hashtable.get throws on a null key, so text must not be null.
        return activeResources().get(text) != null;
    }

    /**
     * Indicates whether a give resource Id has a device- or orientation-specific resource definition
     * @param resourceId The resource Id of interest
     * @return A resource Id that matches the current device and orientation (or the original Id if specific does not exist)
     */
    public String specificResourceId(String resourceId) {
        OQLog.logNotYetImplemented();
        return resourceId;
    }

    /**
     * Gets the resource definition object for a given Id, or null if none exists
     * @param resourceId The resource Id of interest
     * @return The resource definition for the given Id, or null if none exists
     */
    public OQResourceDefinition getResourceDefinition(String resourceId) {
        OQApp.configManager();
        OQResourceDefinition definitionObj = (OQResourceDefinition)activeResources().get(resourceId);
        OQLog.logNotYetImplemented("specificObjectForId");
        OQLog.logNotYetImplemented("standardResources");
        return definitionObj;
    }


    /**
     * Clears all non-standard resources and any pending requests
     */
    public void removeAllObjects() {
        OQLog.logNotYetImplemented("startupQueue cancelAllOperations");
        activeResources().clear();
        setDefaults();
    }

    public boolean urlHasChangedSince(String urlString, Date date) {
        OQLog.logNotYetImplemented();
        return true;
    }

    /**
     * Returns null if the URL cannot be built or the stream cannot be opened. The caller owns and
     * must close the returned stream.
     */
    InputStream openRemoteURL(OQResourceDefinition resourceDefinition) {
        OQURL dataUrl = new OQURL(resourceDefinition.dataUrl);
        dataUrl.resolveMacrosWithItemAndKey(null, null, true, null);

        // Stream of the response data
        InputStream urlConnectionStream = null;

        // Transform process the data from the request here
        Object stylesheet = dataUrl.requestStylesheet;
        if(stylesheet != null && stylesheet.getClass().equals(String.class)
           && !OQUtil.stringIsEmpty((String) stylesheet)) {
            OQLog.logNotYetImplemented("requestStylesheet transform");
        }

        // Create a URL connection
        HttpURLConnection connection;
        try {
            // Complete the composition of the final URL string
            String fullUrlString = dataUrl.fullUrlString();
            URL url = new URL(fullUrlString);
            connection = (HttpURLConnection)url.openConnection();
        } catch (Exception e) {
            OQLog.logException(e);
            return null;
        }

        // Set up the URL connection
        connection.setConnectTimeout((int)(1000.0 * dataUrl.timeout)); // convert to milliseconds

        if(dataUrl.headers.size() > 0) {
            OQLog.logNotYetImplemented("OQURL headers");
        }

        // Handle POST & PUT
        if(OQUtil.OQEqual(dataUrl.method, "POST")
                || OQUtil.OQEqual(dataUrl.method, "PUT")
                || dataUrl.postParameters.size() > 0
                || !OQUtil.stringIsEmpty(dataUrl.postString)) {
            OQLog.logNotYetImplemented("OQURL method (POST/PUT, etc.)");
        }


        try {
            // Attempt opening the URL connection
            urlConnectionStream = connection.getInputStream();
        } catch (IOException e) {
            OQLog.logException(e);
        }

        return urlConnectionStream;
    }

    /**
     * Returns null when the request is refused: empty or unknown input, missing connectivity, or
     * an empty resolved URL. Otherwise it returns a map that may hold urlString, data (byte[]),
     * error (Exception), status and statusMessage. Blocking network I/O runs on the calling
     * thread.
     */
    public Hashtable<String,Object> loadResourceDataSynchronous(Object data
                                                                , OQResourceDefinition.OQCachePolicy cachePolicy
                                                                , double expirySeconds
                                                                , boolean changeCheck
                                                                )
    {
        // Result of the request
        Hashtable<String,Object> result = new Hashtable<String, Object>();

        // Complete URL string provided by the object or specified resource definition
        // Note: This may be unique ID *or* URL
        OQResourceDefinition oqResourceDefinition = null;
        String sourceString;
        OQURL oqURL = null;

        // Result of any connectivity test already made
        OQUtil.Reachability connectivityTestResult = null;

        // A null request becomes "", which then ends in the empty-Id warning and a null return.
        if (data == null)
            data = "";

        // The match is on the exact class, not instanceof, so a subclass of OQURL or String falls
        // into the unknown-object branch and yields null.
        if(data.getClass().equals(OQURL.class)) {
            // Retrieve and set the request string
            oqURL = (OQURL)data;
            sourceString = oqURL.urlString;
        } else if(data.getClass().equals(String.class)) {
            sourceString = (String)data;

            if (OQUtil.stringIsEmpty((String)data)) {
                sourceString = null;
            } else {
                oqResourceDefinition = getResourceDefinition(sourceString);

                // Analyze the resource and its network dependencies.
                if(oqResourceDefinition != null) {

                    // Only Network and WiFi refuse the load here. The cache-OK variants proceed
                    // and rely on the cache or the request itself.
                    switch (oqResourceDefinition.connectivityRequired) {
                        case Network:
                        case WiFi:
                            connectivityTestResult = OQUtil.reachability();
                            if (oqResourceDefinition.connectivityRequired == OQResourceDefinition.OQConnectivityRequired.Network
                                    && connectivityTestResult == OQUtil.Reachability.NotReachable) {
                                OQLog.logInfo("OQConnectivityRequired resource data (%s) not loaded, network not currently reachable.", data);
                                return null;
                            }
                            if (oqResourceDefinition.connectivityRequired == OQResourceDefinition.OQConnectivityRequired.WiFi
                                    && connectivityTestResult != OQUtil.Reachability.ReachableViaWiFi) {
                                OQLog.logInfo("OQConnectivityWiFi resource data (%s) not loaded, network not currently reachable via WiFi.", data);
                                return null;
                            }
                            break;
                        default:
                            break;
                    }

                    // Use the URL and cache settings of the resource definition
                    oqURL = oqResourceDefinition.dataUrl;
                    cachePolicy = oqResourceDefinition.cachePolicy;
                    expirySeconds = oqResourceDefinition.expiry;
                }
            }
        } else {
            OQLog.logWarning("Request to load resource data with unknown object");
            return null;
        }

        if(OQUtil.stringIsEmpty(sourceString)) {
            OQLog.logWarning("Request to load resource data with empty Id or URL");
            return null;
        }

        OQLog.logInfo("Request to load resource data with policy %s and expiry %s.\n URL/ID = %s",cachePolicy,expirySeconds,sourceString);

        // Resolve the string
        String urlString = resolveUrlString(sourceString,cachePolicy,expirySeconds,changeCheck);
        // Resolve again in case a macro was returned.
        OQMacroManager macroManager = OQApp.macroManager();
        // A macro can resolve to another Id or URL, so the result is resolved a second time with
        // the same policy. Only one level of macro is followed.
        if (macroManager.hasMacro(urlString) ) {
            urlString = macroManager.resolveMacro(urlString);
            urlString = resolveUrlString(urlString,cachePolicy,expirySeconds,changeCheck);
        }

        if (OQUtil.stringIsEmpty(urlString) ) {
            return null;
        }

        // Only files and URLs are loaded for now.
        byte[] loadedData = null;

        // A plain string with no definition is wrapped in an OQURL. urlString is read back from it
        // so later checks use the same text the OQURL holds.
        if (oqURL == null && oqResourceDefinition == null) {
            // This is a direct string request
            oqURL = new OQURL(urlString);
            urlString = oqURL.urlString;
        }

        // See if we are dealing with a file...
        if(urlString.startsWith("file://")) {

            // Local assets prefixed with #
            InputStream inputStream = null;
            try {
                if(urlString.startsWith("file://#")) {

                    String assetPath = urlString.replace("file://#/Custom/sampleapp-1/", "");
                    inputStream = OQApp.context().getAssets().open(assetPath);
                } else {

                    inputStream = OQURL.openFileUrlString(urlString);
                }

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] chunk = new byte[4096];

                // The loop ends when read returns -1 at end of stream. Data is read in 4096-byte
                // chunks into memory, so the whole file is held at once.
                while((nRead = inputStream.read(chunk, 0, chunk.length)) > 0) {
                    buffer.write(chunk, 0, nRead);
                }

                loadedData = buffer.toByteArray();

                inputStream.close();
            } catch (Exception e) {

                result.put("error", e);
                OQLog.logException(e);
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException closeError) {
                    OQLog.logException(closeError);
                }
            }

            // NOTE: Unlike remote, a local file result is returned even where no data was read.
            result.put("urlString",urlString);
            if (loadedData != null) {
                result.put("data",loadedData);
            }

        }
        // ...or a remote URL
        else if(urlString.indexOf("://") > 0) {

            if(oqURL == null) {
                oqURL = new OQURL(urlString);
            }

            // Unmanaged requests get a one-off definition built from the call's arguments. It is
            // never added to the active resources.
            if (oqResourceDefinition == null) {

                // Test connectivity if not already done
                if (connectivityTestResult == null)
                    connectivityTestResult = OQUtil.reachability();
                if (connectivityTestResult == OQUtil.Reachability.NotReachable) {
                    OQLog.logInfo("No resource data loaded (requested resource is unmanaged and not cached, network not currently reachable).");
                    return null;
                }

                // Construct a resource definition incorporating the request parameters
                oqResourceDefinition = new OQResourceDefinition();
                oqResourceDefinition.uid = urlString;
                oqResourceDefinition.dataUrl = oqURL;
                oqResourceDefinition.loadPolicy = OQResourceDefinition.OQLoadPolicy.OnDemand;
                oqResourceDefinition.cachePolicy = cachePolicy;
                oqResourceDefinition.expiry = expirySeconds;
                // Without a cache the data needs the network; with any cache policy a cached copy
                // is acceptable when offline.
                if (cachePolicy== OQResourceDefinition.OQCachePolicy.None)
                    oqResourceDefinition.connectivityRequired = OQResourceDefinition.OQConnectivityRequired.Network; // Data required WITHOUT cache
                else
                    oqResourceDefinition.connectivityRequired = OQResourceDefinition.OQConnectivityRequired.NetworkCacheOK;
            }

            // The copy keeps macro resolution from rewriting the URL held by the definition or the
            // caller.
            OQURL loadURL = new OQURL(oqResourceDefinition.dataUrl); // Leaves passed in object intact

            loadURL.resolveMacrosWithItemAndKey(null, null, true, null);

            // Transform process the data from the request here
            Object stylesheet = loadURL.requestStylesheet;
            if (stylesheet != null && stylesheet instanceof String
                    && !OQUtil.stringIsEmpty((String) stylesheet)) {
                OQLog.logNotYetImplemented("requestStylesheet transform");
            }

            String statusMessage = "";
            int status = 0;
            byte[] responseData = null;
            HttpURLConnection connection = null;

            try {

                URL url = new URL(loadURL.fullUrlString());
                connection = (HttpURLConnection) url.openConnection();

                // Set up the URL connection
                OQUtil.oqHardwireRequestMethod(connection, loadURL.method);
                connection.setConnectTimeout((int) (1000.0 * loadURL.timeout)); // convert to milliseconds

                // Add all the header parameters, except "accept-encoding"
                Hashtable<String, String> headers = loadURL.headers;
                if (headers.size() > 0) {
                    Set<Map.Entry<String, String>> set = headers.entrySet();
                    Iterator<Map.Entry<String, String>> i = set.iterator();
                    while (i.hasNext()) {
                        Map.Entry<String, String> me = i.next();
                        // Accept-Encoding is skipped, matched case-insensitively, so the
                        // connection's own setting applies.
                        if (!me.getKey().equalsIgnoreCase("accept-encoding")) {

                            connection.setRequestProperty(me.getKey(), me.getValue());
                        }
                    }
                }

                Hashtable<String, String> postParms = loadURL.postParameters;

                if (postParms.size() > 0 && !"GET".equalsIgnoreCase(loadURL.method)) {
                    OQUtil.oqHardwirePostParams(connection, postParms);
                }

                // Get the response
                status = connection.getResponseCode();
                statusMessage = connection.getResponseMessage();

                if (status != HttpURLConnection.HTTP_OK) {
                    result.put("error", new Exception(String.format("HttpURLConnection error: %s - %s", status, statusMessage)));
                } else {
                    // Load the response data
                    try {
                        InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        int nRead;
                        byte[] chunk = new byte[4096];

                        while ((nRead = inputStream.read(chunk, 0, chunk.length)) > 0) {
                            buffer.write(chunk, 0, nRead);
                        }

                        responseData = buffer.toByteArray();
                        inputStream.close();
                    } catch (Exception e) {

                        result.put("error", e);
                    }
                }
            } catch (Exception e) {

                result.put("error", e);

            } finally {
                // Clean up
                if (connection != null) {  // Opened, even when no status code was returned
                    OQLog.logInfo("Closing connection");
                    connection.disconnect();
                }
                else
                {
                    OQLog.logInfo("Connection is not open.");
                }
            }

            result.put("urlString", urlString);

            // "data" is added only for a 200 response with a non-empty body. An empty 200 body
            // returns status and message but no data.
            if (result.get("error") == null && status == HttpURLConnection.HTTP_OK && responseData != null && responseData.length > 0) {
                if (loadURL.responseStylesheet != null) {
                    OQLog.logNotYetImplemented("responseStylesheet transform");
                }

                result.put("data", responseData);
                loadedData = responseData;
            }

            if (status != HttpURLConnection.HTTP_OK) {
                OQLog.logWarning("Received http status code: %s - %s", status, statusMessage);
            }

            // status is 0 and statusMessage empty when no response was received.
            result.put("status", status);
            result.put("statusMessage", statusMessage);
        } else {

            // No URL, can the object be sent as a dynamic source?
            if (data.getClass().equals(String.class)) {
                OQLog.logNotYetImplemented("Direct resource load");
            }
        }

        // Any informative errors that have arisen (even if handled), logging at appropriate level.
        Exception error = (Exception)result.get("error");
        if(error != null) {
            OQLog.logWarning("Resource data not loaded: %s\nURL: %s\nError: %s\nMessage: %s", data, (String)result.get("urlString"), error.toString(), error.getMessage());
        } else if(loadedData == null) {
            OQLog.logInfo("No resource data loaded.");
        } else {
            OQLog.logInfo("Resource data loaded (%s bytes): %s", loadedData.length, data);
        }

        return result;
    }

    /**
     * Uses the Normal policy with zero expiry; a registered definition still overrides both.
     */
    public Hashtable<String,Object> loadResourceDataSynchronous(Object data, boolean changeCheck) {
        // Forward to standard resource load with policy defaulting
        return loadResourceDataSynchronous(data, OQResourceDefinition.OQCachePolicy.Normal, 0.0, changeCheck);
    }

    /**
     * AsyncTask.execute must be called on the main thread, so calls from other threads are posted
     * to the main looper. The argument order must match the casts in LoadTask.doInBackground;
     * expirySeconds and changeCheck are boxed to Double and Boolean.
     */
    public void startLoadTask(final OQResourceNotification notification, final Object data, final OQResourceDefinition.OQCachePolicy cachePolicy, final double expirySeconds, final boolean changeCheck) {
        // Tasks are started from the main thread
        if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new LoadTask().execute(notification, data, cachePolicy, expirySeconds, changeCheck);
        } else {
            Handler handler = new Handler(OQApp.context().getMainLooper());

            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        new LoadTask().execute(notification, data, cachePolicy, expirySeconds, changeCheck);
                    }
                }
            );
        }
    }

    public void loadResourceDataAsynchronous
                ( OQResourceNotification delegate
                    , final Object data
                    , boolean changeCheck)
    {
        // Defer to the load method with the normal cache policy
        if (delegate == null)
            return;

        // A null delegate means nothing is loaded, since there would be no one to notify.
        startLoadTask(delegate, data, OQResourceDefinition.OQCachePolicy.Normal, 0.0, changeCheck);
    }

    public void loadResourceDataAsynchronous(OQResourceNotification delegate, Object data, OQResourceDefinition.OQCachePolicy cachePolicy, double expirySeconds, boolean changeCheck) {
        if (delegate== null)
            return;

        // Load data in a background task; the delegate is notified when completed
        startLoadTask(delegate, data, cachePolicy, expirySeconds, changeCheck);

    }

    public boolean dataIsCachedForName(String name, OQResourceDefinition.OQCachePolicy cachePolicy) {
        OQLog.logNotYetImplemented();

        // TODO: Cache check

        return false;
    }

    /**
     * Check for availability of an item based on connectivityRequired state.
     * Returns true if the item is currently available, otherwise false.
     */
    public boolean dataIsAvailableForName(
            String name
            , OQResourceDefinition.OQCachePolicy cachePolicy
            , OQResourceDefinition.OQConnectivityRequired connectivityRequired
    )
    {
        // Adjust parameters as appropriate if the name refers to registered resource
        OQResourceDefinition definition = getResourceDefinition(name);
        // A registered definition overrides the caller's cache policy and connectivity
        // requirement.
        if(definition != null) {
            cachePolicy = definition.cachePolicy;
            connectivityRequired = definition.connectivityRequired;
        }

        // Verify resource if connectivity is required
        OQUtil.Reachability connectivityTestResult = OQUtil.reachability();
        // Cache-OK requirements pass offline only if dataIsCachedForName reports a cached copy; it
        // returns false, so they reduce to the connectivity test.
        switch (connectivityRequired) {
            case Network:
                if(connectivityTestResult == OQUtil.Reachability.NotReachable) {
                    return false;
                }
                break;
            case WiFi:
                if(connectivityTestResult != OQUtil.Reachability.ReachableViaWiFi) {
                    return false;
                }
                break;
            case WiFiCacheOK:
                if(connectivityTestResult != OQUtil.Reachability.ReachableViaWiFi
                && !dataIsCachedForName(name, cachePolicy)) {
                    return false;
                }
                break;
            case NetworkCacheOK:
                if(connectivityTestResult == OQUtil.Reachability.NotReachable
                && !dataIsCachedForName(name, cachePolicy)) {
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * Unlike dataIsAvailableForName this does not consult a registered definition, so callers pass
     * the definition's own values. The generic message is returned when no connectivity rule
     * fails.
     */
    public String unavailableReasonForDataNamed(String name, OQResourceDefinition.OQCachePolicy cachePolicy, OQResourceDefinition.OQConnectivityRequired connectivityRequired) {

        // Get the connectivity status
        OQUtil.Reachability connectivityTestResult = OQUtil.reachability();

        switch (connectivityRequired) {
            case Network:
                if(connectivityTestResult == OQUtil.Reachability.NotReachable) {
                    return OQUtil.localizedString("strNetworkRequired");
                }
                break;
            case WiFi:
                if(connectivityTestResult != OQUtil.Reachability.ReachableViaWiFi) {
                    return OQUtil.localizedString("strWiFiRequired");
                }
                break;
            case WiFiCacheOK:
                if(connectivityTestResult != OQUtil.Reachability.ReachableViaWiFi
                && !dataIsCachedForName(name, cachePolicy)) {
                    return OQUtil.localizedString("strWiFiRequired");
                }
                break;
            case NetworkCacheOK:
                if(connectivityTestResult == OQUtil.Reachability.NotReachable
                && !dataIsCachedForName(name, cachePolicy)) {
                    return OQUtil.localizedString("strNetworkRequired");
                }
                break;
        }

        return "Data cannot be accessed";
    }

    // Returns true if a local cache copy of a URL is missing or has expired, otherwise false
    boolean cacheFileIsExpired(String urlString,
                               OQResourceDefinition.OQCachePolicy cachePolicy,
                               double expirySeconds,
                               boolean changeCheck) {

        String safe = OQUtil.safeFileName(urlString);
        String cachePath = cachePathForPolicy(cachePolicy, safe);

        File cacheFile = new File(cachePath);

        boolean cacheFileIsExpired = true;

        if(cacheFile.exists()) {

            Date modificationDate = new Date(cacheFile.lastModified());

            switch(cachePolicy) {
                case None:
                    // Always expired
                    break;
                case Permanent:
                    // Permanent, never expires once file exists
                    cacheFileIsExpired = false;
                    break;
                case Change:
                    // Without a change check the file counts as expired
                    if(changeCheck) {
                        cacheFileIsExpired = urlHasChangedSince(urlString, modificationDate);
                    }
                    break;
                case Expiry:
                    Date now = new Date();

                    double timeIntervalSinceNow = now.getTime() - modificationDate.getTime();

                    // expirySeconds is in seconds and the file age is in milliseconds, hence the
                    // factor of 1000. With expirySeconds 3600 the copy expires once it is older
                    // than 3,600,000 ms, and with 0 it expires a millisecond after being written.
                    cacheFileIsExpired = timeIntervalSinceNow > expirySeconds * 1000.0;
                    break;
                case ChangeOrExpiry:
                    if(changeCheck) {
                        double expirationInterval = ( new Date().getTime() ) - (modificationDate.getTime());
                        // With a change check the file expires if the URL reports a change or the
                        // expiry interval has passed, whichever comes first.
                        cacheFileIsExpired = urlHasChangedSince(urlString, modificationDate)
                                || expirationInterval > expirySeconds * 1000.0;
                    } else {
                        // Local check for expiration (no network call, just compares file date to current date)
                        double expirationInterval = ( new Date().getTime() ) - (modificationDate.getTime());
                        cacheFileIsExpired = expirationInterval > expirySeconds * 1000.0;
                    }
                    break;
                // Policies not listed, such as Normal, never expire once the file exists, so only
                // deleting the file forces a reload.
                default:
                    // Other policies never expire once the file exists
                    cacheFileIsExpired = false;
                    break;
            }
        }

        return cacheFileIsExpired;
    }

    // Check resources & return the appropriate resolved path (local ones as file://)
    // Returns null if the object is of an unknown type
    String resolveUrlString(Object res,
                                   OQResourceDefinition.OQCachePolicy cachePolicy,
                                   double expirySeconds,
                                   boolean changeCheck) {

        // Allow implementation to override this resource resolution from here.
        String hardwired = OQUtil.oqHardwireResolveUrl(res, cachePolicy, expirySeconds, changeCheck);
        if (hardwired != null)
            return hardwired;

        // Connectivity is tested once per call and governs both the cache and the definition
        // branches.
        boolean deviceConnected = OQUtil.reachability() != OQUtil.Reachability.NotReachable;

        String urlString;
        if(res.getClass().equals(String.class)) {
            urlString = (String)res;
            OQLog.logInfo("Resolving resource: %s", urlString);
        } else if(res.getClass().equals(OQURL.class)) {
            urlString = ((OQURL)res).urlString;
            OQLog.logInfo("Resolving resource: %s", urlString);
        } else {
            OQLog.logCritical("Attempt to resolve URL from unknown object type");
            return null;
        }

        String resourceUrlString = null;

        // See if there's a related definition for the resource
        OQResourceDefinition definition = getResourceDefinition(urlString);

        // Unregistered strings are tried as local files first, then the cache, then returned
        // unchanged as a remote URL.
        if(definition == null) {

            // If this is a local file URL, resolve it
            if(urlString.startsWith("file://")) {

                // Locate the resolved local path
                String localPath= OQURL.pathForFileUrlString(urlString);
                // Verify that it does in fact exist
                File file = new File(localPath);
                // A local file URL that does not exist is returned unchanged as the original
                // string.
                if (file.exists()) {
                    resourceUrlString = "file://" + localPath;
                    OQLog.logInfo("Resolved locally: %s", resourceUrlString);
                }
            } else if(!deviceConnected || !changeCheck) {
                // See whether there's a cached version of the file

                boolean cacheFileExpired = cacheFileIsExpired(urlString, cachePolicy, expirySeconds, true);

                String cachePath = cachePathForPolicy(cachePolicy, OQUtil.safeFileName(urlString));

                if (!OQUtil.stringIsEmpty(cachePath)) {

                    File cacheFile = new File(cachePath);

                    if (!cacheFileExpired && cacheFile.exists()) {
                        resourceUrlString = "file://" + cachePath;
                        OQLog.logInfo("Resolved from cache: %s", resourceUrlString);

                    }
                }
            }

            // If we still haven't found anything, assume it's a direct online access
            if(resourceUrlString == null) {
                resourceUrlString = urlString;
                OQLog.logInfo("Requested resource is neither managed Resource Id nor local URL string. Returning unmodified: %s", resourceUrlString);
            }
        } else {
            // Resource definition exists. Determine the best path to the resource.
            if(definition.isExpired() && deviceConnected) {
                // Expired: return the web URL string
                resourceUrlString = definition.dataUrl.urlString;
                OQLog.logInfo("Resource is expired, returning original URL: %s", resourceUrlString);
            }

            // Handle physical file resources stored in the bundle, or cache
            else if(definition.isCached() && (!deviceConnected || !changeCheck)) {
                // Use the path found at the time of resource load (bundle or cache)
                if(!OQUtil.stringIsEmpty(definition.cachePath)) {
                    resourceUrlString = "file://" + definition.cachePath;
                    OQLog.logInfo("Resource is cached/bundled: %s", resourceUrlString);
                } else {
                    // Attempt to get the cache path from policy
                    String bestPath = cachePathForPolicy(definition.cachePolicy, definition.cacheName);
                    if(!OQUtil.stringIsEmpty(bestPath)) {
                        resourceUrlString = "file://" + bestPath;
                        OQLog.logInfo("Resource is cached/bundled: %s", resourceUrlString);
                    } else {
                        // The empty string makes loadResourceDataSynchronous return null rather
                        // than try the remote URL.
                        resourceUrlString = "";
                        OQLog.logInfo("Resource marked as cached but not found.");
                    }
                }
            }

            // This covers both a definition that is not cached and an online request with
            // changeCheck set, which skip the cached branch.
            if(resourceUrlString == null) {
                // Otherwise return the Web URL string
                resourceUrlString = definition.dataUrl.urlString;
                OQLog.logInfo("Resource definition found but resource not yet cached. Returning original URL: %s", resourceUrlString);
            }
        }

        // Return the string either way
        return resourceUrlString;
    }

    // Exposed call to check standard resources
    public boolean isStandardResource(String resourceId) {
        return _standardResources.get(resourceId) != null;
    }

    public String resolveStandardResourceUrlString(String resourceId) {
        // Path is already partial path matching asset location
        String assetPath = _standardResources.get(resourceId);

        if(!OQUtil.stringIsEmpty(assetPath)) {
            assetPath = "file://#/" + assetPath;
        }

        return assetPath;
    }

    // Public call to check resources
    public String resolveUrlString(Object res) {
        // Defaults to the Normal policy, zero expiry and no change check, so a valid cache copy is
        // preferred to the network.
        return resolveUrlString(res
                , OQResourceDefinition.OQCachePolicy.Normal // default
                , 0
                ,false
        );
    }

    public Drawable imageNamed(String resourceId) {
        if (OQUtil.stringIsEmpty(resourceId)) {
            return null;
        }

        Resources resources = OQApp.context().getResources();
        // getIdentifier returns 0 when no drawable has that name, which is reported as null.
        int resid = resources.getIdentifier("drawable/" + resourceId, null, OQApp.context().getPackageName());

        if(resid == 0) {
            return null;
        } else {
            return resources.getDrawable(resid);
        }
    }

    public Drawable loadImage(String resourceName) {
        Drawable image = null;

        if(OQUtil.stringIsEmpty(resourceName)) {
            // Names containing "/" are not loaded here and produce the warning and a null result.
            return null;
        } else if(!resourceName.contains("/")) {
            // If we don't find a "/" then we assume we are getting a resource id
            image = imageNamed(OQUtil.AndroidifyId(resourceName));
        }

        if(image == null){

            OQLog.logWarning("Unable to load resource: %s", resourceName);
        }

        return image;
    }

    private class LoadTask extends AsyncTask<Object, Void, Hashtable<String, Object>> {
        OQResourceNotification delegate;

        @Override
        protected Hashtable<String, Object> doInBackground(Object... params) {
            // delegate is saved here on the background thread and read in onPostExecute on the
            // main thread. AsyncTask orders those two steps.
            delegate = (OQResourceNotification)params[0];
            Object data = params[1];
            OQResourceDefinition.OQCachePolicy cachePolicy = (OQResourceDefinition.OQCachePolicy)params[2];
            double expirySeconds = ((Number)params[3]).doubleValue();
            boolean changeCheck = (Boolean)params[4];
            return loadResourceDataSynchronous(data, cachePolicy, expirySeconds, changeCheck);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Hashtable<String, Object> result) {
            super.onPostExecute(result);
            // result may be null when the load was refused, so delegates must handle null.
            delegate.onResourceLoaded(result);
        }
    }
}
