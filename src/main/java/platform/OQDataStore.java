package platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds data source definitions, the sources created from them, and the observers of those
 * sources. It has no instance fields. Every call reads its state from the current data of
 * OQApp.configManager(), so nothing is cached here between calls.
 */
public class OQDataStore {
    
    //==== Class Methods
    
    /**
     * Obtained from the app singleton
     * @return the shared data store for this version of the app
     */
    public static OQDataStore sharedInstance() {
        return OQApp.dataStore();
    }
    
    /**
     * By default all data sources fetched through this class will be stored using the values of their
     * source identifier (the key used to get to their definition and the key under which they'll
     * be stored here by default). But you can also have more than one 'instance' of each source.  To do this
     * you provide a secondary key, and that secondary key will be used to distinguish different copies
     * of the same data source.
     * @param key The key name for a data source.
     * @param shareKey The key under which this particular source is stored.
     * If this value is not specified it defaults to the value kDefaultShareKey.
     * @return the combined key, or null if key is empty
     */
    public static String syntheticKeyForSourceKey (String key, String shareKey) {
        if (OQUtil.stringIsEmpty(key)) return null;
        // For example, ("news", null) gives "news_-_shared" and ("news", "left") gives
        // "news_-_left". Anything that looks sources up by prefix relies on this exact layout.
        return key + kSynKeySeparator + (OQUtil.stringIsEmpty(shareKey) ? kDefaultShareKey : shareKey);
    }
    
    public static String readableSyntheticKey (String synKey) {
        // replaceFirst reads the separator as a regular expression, so "news_-_shared" becomes
        // "news(shared)".
        return synKey.replaceFirst(kSynKeySeparator, "(") + ")";
    }
    
    //==== Instance Methods
    /**
     * The constructor applies the defaults for the properties
     */
    public OQDataStore () {
        setDefaults();
    }
    
    public Hashtable<String, Object> activeDefinitions() {
        return OQApp.configManager().getCurrentDataDict("srcDefs");
    }
    
    public Hashtable<String, Object> activeSources() {
        return OQApp.configManager().getCurrentDataDict("sources");
    }
    
    /**
     * Observers and observed ids are parallel lists. Index i of one pairs with index i of the
     * other, so every add or remove has to touch both lists at the same index.
     */
    public ArrayList<Object> activeObservers() {
        return OQApp.configManager().getCurrentDataArray("observers");
    }
    
    /**
     * Parallel to activeObservers(): the synthetic keys of the sources each observer watches
     * @return
     */
    public ArrayList<Object> activeObservedIds() {
        return OQApp.configManager().getCurrentDataArray("observedIds");
    }
    
    public Hashtable<String, Object> reloadList() {
        return OQApp.configManager().getCurrentDataDict("reloadList");
    }
    
    ////==== Accessors
    
    /**
     * Returns the source registered for the source id and share key, or null
     * @param sourceId
     * @param shareKey
     * @return
     */
    public Object sourceForSourceKey(String sourceId, String shareKey) {
        return activeSources().get(syntheticKeyForSourceKey(sourceId, shareKey));
    }
    
    /**
     * Returns the source stored under the synthetic key, or null if none is stored for that key
     * @param syntheticKey
     * @return
     */
    public Object sourceForSyntheticKey(String syntheticKey) {
        return activeSources().get(syntheticKey);
    }
    
    /**
     * Registers a definition and drops any sources already created under its uid
     * @param definition
     */
    public void addDefinition (OQDataSourceDefinition definition) {
        // A non-null replacement from oqHardwireReplaceDefinition takes the place of the given
        // definition, and that replacement is what gets stored.
        OQDataSourceDefinition newDef = OQUtil.oqHardwireReplaceDefinition(definition);
        if (newDef != null) definition = newDef;
        activeDefinitions().put(definition.uid, definition);
        // The separator is part of the prefix, so a uid of "news" clears "news_-_shared" and
        // "news_-_left" but not "newsfeed_-_shared". The dropped sources are rebuilt from the new
        // definition on their next getSource.
        String match = definition.uid + kSynKeySeparator;
        Hashtable<String, Object> sources = activeSources();
        Iterator<Map.Entry<String, Object>> iterator = sources.entrySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            if (key.startsWith(match)) {
                // Removing through the iterator lets entries be deleted during the walk without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
    }
    
    /**
     * Returns the definition registered for a given id, or null
     * @param uid the id of the requested data source
     * @return
     */
    public OQDataSourceDefinition getDefinition (String uid) {
        return (OQDataSourceDefinition) activeDefinitions().get(uid);
    }
    
    public void addSource (Object source, String sourceId, String shareKey) {
        if (source == null) return;
        String synKey = syntheticKeyForSourceKey(sourceId, shareKey);
        activeSources().put(synKey, source);
    }
    
    
    /**
     * 
     * @param sourceKey
     * @param synchronous Whether the source should process synchronously
     * @param shareKey Defaults to kDefaultShareKey if passed null.
     * @param contextValues
     * @param dataContext
     * @param macroContext
     */
    public Object getSource (String sourceKey, boolean synchronous, String shareKey, Hashtable<String, Object> contextValues, Object dataContext, String macroContext) {
        // The alias table is static, so all instances share it. It is created on the first call.
        if (_preDefinedAliases == null) _preDefinedAliases = new Hashtable<String, String>();
        //=== Screen for getting calls with an empty key
        if (OQUtil.stringIsEmpty(sourceKey)) return null;
        
        //=== A pre-defined alias maps a key directly to an already created source
        String preDefinedAlias = _preDefinedAliases.get(sourceKey);
        Object source = null;
        if (preDefinedAlias != null) {
            // An alias is always looked up under the default share key, whatever shareKey was
            // passed. It never creates a source; it returns null when nothing is stored yet.
            String synKey = this.syntheticKeyForSourceKey(preDefinedAlias, null);
            source = activeSources().get(synKey);
            if (source == null) {
                OQLog.logCritical("Pre-defined source not yet created: %s", sourceKey);
            }
            return source;
        }

        // A concrete share key is needed so that a newly created source gets kDefaultShareKey
        // through setShareKey rather than null.
        String shareKeyUsed = (OQUtil.stringIsEmpty(shareKey) ? kDefaultShareKey : shareKey );
        String synKey = this.syntheticKeyForSourceKey(sourceKey, shareKeyUsed);
        source = activeSources().get(synKey);

        
        //=== Reuse an existing source, applying any supplied context or pending reload to it
        OQDataSourceDefinition definition = (OQDataSourceDefinition) activeDefinitions().get(sourceKey);
        Object oldSource = null;
        OQMacroManager macroManager = OQApp.macroManager();
        
        if (source != null && source instanceof OQDataSource) {
            OQDataSource existingSource = (OQDataSource) source;
            // The asynchronous flag is reset on every call, so the latest caller's choice wins for
            // a reused source.
            existingSource.setProcessAsynchronous(!synchronous);
            //=== Resolve the client supplied context.
            if (contextValues != null) {
                Hashtable<String, Object> resolvedContext = new Hashtable<String, Object>();
                macroManager.applyValues(contextValues, resolvedContext, dataContext, macroContext);
                existingSource.applyDataSourceContextProperties(resolvedContext);
            }
            else {
                //=== A pending reload either recreates the source or reloads it in place
                if (reloadList().get(synKey) != null) {
                	// Setting source to null sends control into the creation branch below, while
                	// oldSource keeps the instance whose observers must be carried over.
                	if (definition != null && definition.recreateOnReload) {
                        oldSource = source;	
                        source = null;
                    }
                    else {
                        existingSource.reload();
                    }
                    reloadList().remove(synKey);
                }
            }
        }
       
        if (source == null && definition != null) {
            try {
                // The class named in the definition is created by reflection through its
                // no-argument constructor. Any failure is logged and null is returned.
                source = Class.forName(OQUtil.qualifiedClassName(definition.className)).newInstance();
            }
            catch (Exception e) {
                OQLog.logCritical("Can't create class: %s", definition.className);
                return null;
            }
            
            //=== When recreating, move the observers of the old source over to the new one.
            if (oldSource != null) {
                // Observers of the old source are collected first, because the call below removes
                // them from both lists.
                ArrayList<Object> observersToMove = new ArrayList<Object>();
                ArrayList<Object> observedIds = activeObservedIds();
                ArrayList<Object> observers = activeObservers();
                int top = observedIds.size();
                for (int idx = 0; idx < top; idx++) {
                    if (OQUtil.OQEqual((String) observedIds.get(idx), synKey)) {
                        observersToMove.add(observers.get(idx));
                    }
                    
                }
                // This must run before the new source is stored at synKey. Observer removal only
                // acts while a source is registered under that key, and at this point the old one
                // still is.
                this.stopNotifyingAllObserversOfDataSourceId(sourceKey, shareKeyUsed);
                int topObservers = observersToMove.size();
                for (int idx = 0; idx < topObservers; idx++) {
                    Object toMove = observersToMove.get(idx);
                    observers.add(toMove);
                    // The new pairs are appended directly to both lists, so the moved observers
                    // stay subscribed under the same synthetic key.
                    observedIds.add(synKey); //=== Need count of target ids to be the same as observers
                    this.notifyWhenDataSourceUpdated(
                              (OQOnDataSourceUpdatedListener) toMove, sourceKey, shareKeyUsed);
                }
            }

            if (source != null && source instanceof OQDataSource) {
                OQDataSource newSource = (OQDataSource) source;
                newSource.setSourceId(sourceKey);
                newSource.setShareKey(shareKeyUsed);
                newSource.setProcessAsynchronous(!synchronous);
                
                Hashtable<String, Object> properties = new Hashtable<String, Object>();
                // Definition properties are applied first and context values second, so a context
                // value overrides a definition value with the same key. Macros are then resolved
                // across the merged table.
                macroManager.applyValues(definition.properties, properties, dataContext, macroContext);
                if (contextValues != null) macroManager.applyValues(contextValues, properties, dataContext, macroContext);
                properties = (Hashtable<String, Object>) macroManager.resolveMacrosInObject(properties, dataContext, macroContext);
                newSource.initializeDataSourceWithProperties(properties);
            }
            // This replaces any old source at the same key. Objects that are not OQDataSource are
            // stored as they are, without being initialized.
            activeSources().put(synKey, source);
        }

        if (source == null) {
        	OQLog.logCritical("Unable to get requested source: %s(%s)", sourceKey, shareKeyUsed);
        }
        return source;
    }
    
    public boolean sourceDefined (String sourceKey) {
        OQDataSourceDefinition defined = (OQDataSourceDefinition) activeDefinitions().get(sourceKey);
        return (defined != null);
    }
    
    
    public Object getSource (String sourceKey, String shareKey) {
        return this.getSource(sourceKey, false, shareKey, null, null, null);
    }
    
    public Object getSynchronousSource (String sourceKey, String shareKey) {
        return this.getSource(sourceKey, true, shareKey,  null, null, null);
    }
    
    /**
     * 
     * @param sourceKey
     * @param shareKey Defaults to kDefaultShareKey if passed null.
     * @param contextValues
     * @param dataContext
     * @param macroContext
     */
    public Object getSource (String sourceKey, String shareKey, Hashtable<String, Object> contextValues, Object dataContext, String macroContext) {
        return this.getSource(sourceKey, false, shareKey, contextValues, dataContext, macroContext);
    }
    
    public Object getSynchronousSource (String sourceKey, String shareKey, Hashtable<String, Object> contextValues, Object dataContext, String macroContext) {
        return this.getSource(sourceKey, true, shareKey, contextValues, dataContext, macroContext);
    }
    
    /**
     * Returns the source id part of the key the source is registered under,
     * or null if the source is not registered.
     * @param source
     * @return
     */
    public String getSourceIdForSource (Object source) {
        String foundKey = null;
        boolean foundSource = false;
        Hashtable<String, Object> sources = activeSources();
        for (Map.Entry<String, Object> entry : sources.entrySet()) {
            foundKey = entry.getKey();
            // Sources are matched by identity, not equals. This is a linear scan of every stored
            // source.
            if (entry.getValue() == source) {
                foundSource = true;
                break;
            }
        }
        if (!foundSource) { return null; }
        // split also reads the separator as a regular expression. "news_-_left" gives ["news",
        // "left"].
        String[] parts = foundKey.split(kSynKeySeparator);
        if (parts.length == 0) { return null; }
        return parts[0];
    }
    
    /**
     * Similar to getSourceIdForSource, but returns the share key instead,
     * or kDefaultShareKey if none is found.
     * @param source
     * @return
     */
    public String getShareKeyForSource (Object source) {
        String foundKey = null;
        boolean foundSource = false;
        Hashtable<String, Object> sources = activeSources();
        for (Map.Entry<String, Object> entry : sources.entrySet()) {
            foundKey = entry.getKey();
            if (entry.getValue() == source) {
                foundSource = true;
                break;
            }
        }
        // kDefaultShareKey is returned both when the source is not found and when it is stored
        // under the default share key, so callers cannot tell these two cases apart.
        if (!foundSource) return kDefaultShareKey;
        String[] parts = foundKey.split(kSynKeySeparator);
        if (parts.length < 2) return kDefaultShareKey;
        return parts[1];
    }
    
    
    /**
     * Finds out what key was used to register this data source and returns it,
     * or kDefaultShareKey if the source is not found
     * @param source
     * @return
     */
    public String getSyntheticKeyForSource (Object source) {
        String foundKey = null;
        boolean foundSource = false;
        Hashtable<String, Object> sources = activeSources();
        for (Map.Entry<String, Object> entry : sources.entrySet()) {
            foundKey = entry.getKey();
            if (entry.getValue() == source) {
                foundSource = true;
                break;
            }
        }
        // The not-found result is kDefaultShareKey rather than null, and it has no separator, so
        // it is not shaped like a synthetic key.
        if (!foundSource) return kDefaultShareKey;
        return foundKey;
    }
    
    /**
     * 
     * @param sourceId
     * @param shareKey If empty and no shared source exists, marks all sources that use that source id.
     */
    public void markReloadForSource (String sourceId, String shareKey) {
        String synKey = syntheticKeyForSourceKey(sourceId, shareKey);
        ArrayList<String> syntheticKeys = new ArrayList<String>();
        // The exact key is checked first. Only when it is absent and no share key was given are
        // all share keys of the id marked. For example, "news" with no share key marks "news_-_a"
        // and "news_-_b" when "news_-_shared" is missing. An explicit share key that is not stored
        // marks nothing.
        if (activeSources().get(synKey) == null) {
            if (OQUtil.stringIsEmpty(shareKey)) { //=== If a specific share key isn't specified, we look for all possible matches.
                String match = sourceId + kSynKeySeparator;
                Hashtable<String, Object> sources = activeSources();
                for (String key: sources.keySet()) {
                    if (key.startsWith(match)) syntheticKeys.add(key);
                }
            }
        }
        else {
            syntheticKeys.add(synKey);
        }
        if (syntheticKeys.size() == 0) {
            OQLog.logWarning("Request to reload source(s) not yet loaded: %s", readableSyntheticKey(synKey));
        }
        else {
            for (String key : syntheticKeys) {
                OQLog.logInfo("Marking data source for reload: %s", readableSyntheticKey(key));
                // getSource only checks that a key is present in reloadList, so the value stored
                // here does not matter.
                reloadList().put(key, true);
            }
        }
    }
    
    private void setDefaults () {
    }
    
    //==== Housekeeping
    
    /**
     * Clears out all observers, definitions and sources.
     */
    public void removeAllObjects () {
        OQLog.logNotYetImplemented("Observer removal");
        // Observers are removed before sources are cleared. Note that reloadList and the alias
        // table are not cleared here.
        stopNotifyingAllObserversOfAllDataSources();
        activeDefinitions().clear();
        activeSources().clear();
        setDefaults();
    }
    
  
    public void removeSource (String sourceKey, String shareKey) {
        OQLog.logNotYetImplemented("Observer removal");
        // This has to come before the remove below, because observer removal does nothing once the
        // source is no longer registered.
        stopNotifyingAllObserversOfDataSourceId(sourceKey, shareKey);
        String synKey = OQDataStore.syntheticKeyForSourceKey(sourceKey, shareKey);
        activeSources().remove(synKey);
    }
    
    /**
     * Applies context values to a source, resolving macros against the given context.
     * @param contextValues A hash of key values to apply to the source.
     * @param source The data source object on which to set properties.
     * @param dataContext The data context for macro resolution.
     * @param macroContext The macro context for macro resolution.
     */
    public void applyContextToSource (Hashtable<String, Object> contextValues, Object source, Object dataContext, String macroContext) {
        if (source == null) return;
        try {
            // The definition is found through the source's registered id, which is itself found by
            // identity. A source that is not stored gives no definition.
            String sourceId = this.getSourceIdForSource(source);
            OQDataSourceDefinition definition = null;
            if (!OQUtil.stringIsEmpty(sourceId)) {
                definition = (OQDataSourceDefinition) activeDefinitions().get(sourceId);
            }
            Hashtable<String, Object> properties = null;
            if (definition != null && definition.properties != null) {
                properties = new Hashtable<String, Object>(definition.properties);
            }
            else {
                properties = new Hashtable<String, Object>();
            }
            if (contextValues != null) {
                for (String kvKey : contextValues.keySet()) {
                    properties.put(kvKey, contextValues.get(kvKey));
                }
            }
            OQMacroManager macroMgr = OQApp.macroManager();
            if (source instanceof OQDataSource) {
                contextValues = (Hashtable<String, Object>) macroMgr.resolveMacrosInObject(contextValues, dataContext, macroContext);
                ((OQDataSource)source).applyDataSourceContextProperties(contextValues);
            }
            else {
                // A source that is not an OQDataSource has the values applied straight onto the
                // object by the macro manager.
                macroMgr.applyValues(contextValues, source, dataContext, macroContext);
            }
           
        }
        catch (Exception e) {
            // Any exception is logged and swallowed, so a failed application leaves the source
            // partly updated and the caller is not told.
            OQLog.logCritical("Exception applying context to source: %s\n%s", e.toString(), e.getMessage());
        }
        
    }
    
    /**
     * Notifies all observers registered for the given source id and share key.
     * @param sourceId
     * @param shareKey
     */
    public void notifyObserversOfDataSourceUpdate (String sourceId, String shareKey) {
        // Both lists are snapshots. A listener may add or remove observers inside its callback
        // without shifting the indices of this loop. Observers removed during the loop are still
        // notified this round, and observers added during it are not.
        ArrayList<Object> listeners = (ArrayList<Object>) activeObservers().clone();
        ArrayList<Object> listenerIds = (ArrayList<Object>) activeObservedIds().clone();
        int idx = 0;
        int top = listenerIds.size();
        for (idx = 0; idx < top; idx++) {
            // With an empty sourceId the synthetic key is null and equals never matches, so nobody
            // is notified.
            if (listenerIds.get(idx).equals(this.syntheticKeyForSourceKey(sourceId, shareKey))) {
                OQOnDataSourceUpdatedListener target = (OQOnDataSourceUpdatedListener) listeners.get(idx);
                // The listener receives shareKey exactly as passed, so a null share key is not
                // replaced by kDefaultShareKey.
                target.onDataSourceUpdated(sourceId, shareKey);
            }
        }
    }
    
    private int indexOfObjectWithSyntheticKey(OQOnDataSourceUpdatedListener target, String synKey)
    {
        ArrayList<Object> observers = activeObservers();
        ArrayList<Object> ids = activeObservedIds();
        int top = observers.size();
        for (int idx = 0; idx < top; idx++) {
            // The observer is matched by identity and the key by equals. The first matching pair's
            // index is returned, or -1.
            if (observers.get(idx) == target) {
                if (ids.get(idx).equals(synKey)) {
                    return idx;
                }
            }
        }
        return -1;
    }
    
    public boolean objectIsAlreadyObservingSource(OQOnDataSourceUpdatedListener target, String sourceId, String shareKey) 
    {
        String synKey = syntheticKeyForSourceKey(sourceId, shareKey);
        return indexOfObjectWithSyntheticKey(target, synKey) >= 0;
    }
    
    public void notifyWhenDataSourceUpdated (OQOnDataSourceUpdatedListener target, String sourceId, String shareKey) 
    {
        if (target == null || OQUtil.stringIsEmpty(sourceId)) return;
        // One target is registered at most once per synthetic key.
        if (objectIsAlreadyObservingSource(target, sourceId, shareKey)) return;
        String synKey = this.syntheticKeyForSourceKey(sourceId, shareKey);
        // Only a source that is already registered can be observed, so observers must subscribe
        // after getSource has created it.
        if (this.sourceForSyntheticKey(synKey) == null) {
            OQLog.logWarning("Request to observe unregistered source: %s", readableSyntheticKey(synKey));
        }
        else {
            activeObservers().add(target);
            activeObservedIds().add(synKey);
        }
    }
    
    /**
     * Remove the specified observer for the resource key on which it was observing
     * @param target
     * @param sourceKey
     * @param shareKey
     */
    public void stopNotifyingWhenDataSourceUpdated (OQOnDataSourceUpdatedListener target, String sourceKey, String shareKey) 
    {
        String synKey = this.syntheticKeyForSourceKey(sourceKey, shareKey);
        // Like registration, removal requires the source to still be stored.
        if (this.sourceForSyntheticKey(synKey) == null) {
            OQLog.logWarning("Request to stop notifying observer for non active source: %s", readableSyntheticKey(synKey));
        }
        else 
        {
            
            int idx = indexOfObjectWithSyntheticKey(target, synKey);
            if (idx >= 0) 
            {
                activeObservers().remove(idx);
                activeObservedIds().remove(idx); //=== Remove target and id at the same index value to keep them in sync
            }
        }
    }
    
    /**
     * 
     * @param synKey A key as synthesized by our class method syntheticKeyForSourceKey
     */
    public void stopNotifyingAllObserversOfSyntheticKey (String synKey) {
        Object source = this.sourceForSyntheticKey(synKey);
        String readableKey = readableSyntheticKey(synKey);
        if (source == null) 
        {
            OQLog.logWarning("Request to stop notifying all observers for non active source: %s", readableKey);
        }
        else 
        {
            OQLog.logInfo("Stopping notifications for active source: %s", readableKey);
            ArrayList<Object> listeners = activeObservers();
            ArrayList<Object> listenerKeys = activeObservedIds();
            // The loop walks backwards so that removing an entry does not shift the entries not
            // yet visited.
            for (int idx = listenerKeys.size() - 1; idx >= 0; idx--) 
            {
                String observedKey = (String) listenerKeys.get(idx);
                if (observedKey.equals(synKey)) 
                {
                    listeners.remove(idx);
                    listenerKeys.remove(idx); //=== Again, remove this member from both arrays at the same time
                }
            }
        }
    }
    
    /**
     * For callers who don't want to synthesize their own key.
     * @param sourceKey
     * @param shareKey
     */
    private void stopNotifyingAllObserversOfDataSourceId (String sourceKey, String shareKey) {
        String synKey = this.syntheticKeyForSourceKey(sourceKey, shareKey);
        this.stopNotifyingAllObserversOfSyntheticKey(synKey);
    }
    
    /**
     * Stops notifying all observers of this source, under every key they observe it by
     * @param source
     */
    public void stopNotifyingAllObserversOfDataSource (Object source) {
        // The keys are collected first, because stopNotifyingAllObserversOfSyntheticKey shrinks
        // activeObservedIds while it runs. A key can appear once per observer; repeat calls for it
        // find nothing left to remove.
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<Object> synKeys = activeObservedIds();
        int top = synKeys.size();
        for (int idx = 0; idx < top; idx++) {
            String synKey = (String) synKeys.get(idx);
            if (source == this.sourceForSyntheticKey(synKey)) {
                keys.add(synKey);
            }
        }
        top = keys.size();
        for (int idx = 0; idx < top; idx++) {
            String synKey = keys.get(idx);
            this.stopNotifyingAllObserversOfSyntheticKey(synKey);
        }
    }
    
    public void stopNotifyingObserverByAnyDataSource (OQOnDataSourceUpdatedListener target)
    //=== Remove this observer from all data sources
    {
        ArrayList<Object> observers = activeObservers();
        ArrayList<Object> keys = activeObservedIds();
        // This walks backwards for the same reason as above. It does not require the observed
        // sources to still be registered.
        for (int idx = observers.size() - 1; idx >= 0; idx--) 
            
        {
            if (observers.get(idx) == target) 
            {
                observers.remove(idx);
                keys.remove(idx);
            }
        }
    }
    
    public void stopNotifyingAllObserversOfAllDataSources () {
        //=== Make a copy of our list of active keys so we can remove them one at a time
        //=== while we're modifying the value
        
        ArrayList<Object> listenerKeys = new ArrayList<Object>(activeObservedIds());
        int top = listenerKeys.size();
        for (int idx = 0; idx < top; idx++) 
        {
            //=== Even though we're calling methods that will be paring down these structures, all of our array manipulations
            //=== are identical, so removing by the same index from each will process each target correctly as the array
            //=== gets smaller
            String synKey = (String) listenerKeys.get(idx);
            stopNotifyingAllObserversOfSyntheticKey(synKey);
        }
        
        //=== Observers and observed ids are kept the same size, so both can be cleared
        activeObservers().clear();
        activeObservedIds().clear();
    }
    
    //==== Properties
    private static Hashtable<String, String> _preDefinedAliases;
    
    //==== Configuration Constants
    public static final int kIsLoadingTimeout = 100;
    /**
     * Both split and replaceFirst read this value as a regular expression, so it must stay free of
     * regex metacharacters. Source ids that contain it would break prefix matching and splitting.
     */
    public static final String kSynKeySeparator = "_-_";
    public static final String kDefaultShareKey = "shared";
  
    /**
     * The interface for data source protocols. When connecting to a data source you'll only reference
     * the methods defined in this protocol.
     */
    public interface OQDataSource {
        /**
         * The time of the last update of the source's data.
         * @return
         */
        public Date getLastUpdate ();
        
        public void setLastUpdate (Date value);
        
        /**
         * The unique id by which the source is registered with the data store.
         */
        public String getSourceId ();
        
      
        public void setSourceId (String value);
        
        /**
         * The shareKey specifies which sets of controlled values can be grouped for use and reuse by
         * coordinated display elements.
         * @return
         */
        public String getShareKey();
        public void setShareKey(String value);
        /**
         * State variable for whether the data source is currently fetching data
         * @return
         */
        public boolean isLoading();

        public void setIsLoading(boolean value);
        
        /**
         * Returns a string that can be displayed to a user if the source is unavailable.
         * If the source is available, returns null.
         * @return
         */
        public String unavailableReason();

        
        /**
         * The connectivity the source needs to fetch its data.
         * @return
         */
        public OQResourceDefinition.OQConnectivityRequired getConnectivityRequired();
        
        public String getRootKeyPath();
        
        public String getItemIdKeyPath();
        
        public boolean getProcessAsynchronous();
        
        public void setProcessAsynchronous (boolean value);

        public void initializeDataSourceWithProperties(Hashtable<String, Object> properties);
        public boolean isApplyDataSourceContextPropertiesSupported ();
       
        public void applyDataSourceContextProperties(Hashtable<String, Object> properties);
    
        public boolean dataAvailable ();
        
        
        /**
         * Start a fetch from the underlying source
         */
        public void reload ();
        
        /**
         * A separate identifier category that is applied when getting or putting
         * data from collections of data.  Retrieval code must preface the object
         * matching context with the item category string returned by an
         * implementing source.
         * @return
         */
        public String getManagedItemCategory();
        
        public boolean isGetManagedItemCategorySupported();
        
    }

    /**
     * Objects that are to be notified of updated data sources should implement this method.
     * They'll be passed the id value and share key of the particular data source updated, which is useful
     * for objects that handle more than one.
     */
    public interface OQOnDataSourceUpdatedListener {
        public void onDataSourceUpdated (String sourceId, String shareKey);
    }
    

    /**
     * Data bind provides a generic data bind implementation. Bind classes to data sources
     * generically for systems that support the protocol.
     */
    public interface OQDataBind {

        /**
         * This value may be null.
         * @return
         */
        public String getDataSourceId();
        
        public void setDataSourceId(String value);
        
        public String getDataSourceKeyPath();
        
        public void setDataSourceKeyPath (String value);
        
        public String getDataSourceShareKey();

        public void setDataSourceShareKey(String value);
         
        public Object getDataSource();

        public void setDataSource(Object value);
        
        /**
         * The containing data source as resolved against dataSource, dataSourceId, and dataSourceShareKey.
         * @return
         */
        public Object getResolvedDataSource();
        
        /**
         * The object used as the source of information
         * that can be discovered by macros that inspect the context of the currently
         * instantiated object for values.
         */
        public Object getFocusDataSource();
        
        public Object getItemContext();
        
        public String getItemIdKeyPath();

        public void setItemIdKeyPath(String value);
        
        public String getFieldContext();
        
        public Object getListContext();
        
        
    }
    
}
