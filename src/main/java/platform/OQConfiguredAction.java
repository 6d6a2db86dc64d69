/*
 * Holds one configured use of an action: an action id plus overrides for properties, prompts,
 * lookups, approval and completion, and three value tests that decide whether the action is
 * visible, enabled or selected for an item and key path. Callers run the tests and resolve a
 * display name before invoking. On invoke, the enable test is checked again and the overrides and
 * the caller's context are packed into an input dictionary. That dictionary goes to the action
 * manager together with the action found by actionId.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

@SuppressWarnings({"unchecked"})
public class OQConfiguredAction implements OQSerialize.OQSerializeInfo, OQMacroManager.OQCopyable {


    // Key passed to the action manager's getAction on every lookup; it is also the display name
    // when name is empty.
    public String actionId;


    // The constructor creates this and the two lists below empty, so copy and invoke can copy them
    // without null checks.
    public Hashtable<String, Object> propertyOverrides;


    public ArrayList<OQPrompt> promptOverrides;


    public ArrayList<OQLookup> lookupOverrides;

    public String imageUrl;

    // Run through the macro manager with the current item and key path in
    // resolvedNameWithItemAndKeyPath.
    public String name;// can be a macro-resolved value

    public String descriptiveLabel;

    // A non-empty value goes into the input dictionary under "title".
    public String approveActionTitleOverride;

    // A non-empty value goes into the input dictionary under "approve", whether or not a title
    // override is set.
    public String approveActionOverride;

    // Each test here and below is paired with two operands and evaluated by
    // OQUtil.passesValueTest; the constructor sets all three tests to None.
    public OQUtil.ValueTestType visibleTest;

    public String visibleTestValue1;

    public String visibleTestValue2;

    public OQUtil.ValueTestType enableTest;

    public String enableTestValue1;

    public String enableTestValue2;

    public OQUtil.ValueTestType selectTest;

    public String selectTestValue1;

    public String selectTestValue2;

    // Passed to the invoked action under "completeKey", and completeValue under "completeValue",
    // only when non-null.
    public String completeKey;

    public Object completeValue;


    public OQConfiguredAction() {

        propertyOverrides = new Hashtable();
        promptOverrides = new ArrayList();
        lookupOverrides = new ArrayList();
        visibleTest = OQUtil.ValueTestType.None;
        enableTest = OQUtil.ValueTestType.None;
        selectTest = OQUtil.ValueTestType.None;

    }// end constructor


    // These names match the field names exactly, so renaming a field means updating this list as
    // well.
    public java.util.ArrayList<String> serializableProperties() {

        return new ArrayList<>(Arrays.asList(
                "actionId",
                "propertyOverrides",
                "promptOverrides",
                "lookupOverrides",
                "imageUrl",
                "name",
                "descriptiveLabel",
                "approveActionTitleOverride",
                "approveActionOverride",
                "visibleTest",
                "visibleTestValue1",
                "visibleTestValue2",
                "enableTest",
                "enableTestValue1",
                "enableTestValue2",
                "selectTest",
                "selectTestValue1",
                "selectTestValue2",
                "completeKey",
                "completeValue"
        ));

    }// end serializableProperties()


    @Override
    public Object copy() {


        // Fields that are null here stay null in the fresh copy, because each string copy below is
        // guarded by a null check.
        OQConfiguredAction c = new OQConfiguredAction();


        if (actionId != null) {
            c.actionId = actionId;
        }

        // The copies are new containers holding the same element objects, so adding to or removing
        // from the copy's lists leaves this instance alone, but changing a shared OQPrompt or
        // OQLookup affects both.
        c.propertyOverrides = new Hashtable(propertyOverrides);

        c.promptOverrides = new ArrayList(promptOverrides);

        c.lookupOverrides = new ArrayList(lookupOverrides);

        if (imageUrl != null) {
            c.imageUrl = new String(imageUrl);
        }

        if (name != null) {
            c.name = new String(name);
        }

        if (descriptiveLabel != null) {
            c.descriptiveLabel = new String(descriptiveLabel);
        }

        if (approveActionTitleOverride != null) {
            c.approveActionTitleOverride = new String(approveActionTitleOverride);
        }

        if (approveActionOverride != null) {
            c.approveActionOverride = new String(approveActionOverride);
        }

        // enums
        c.visibleTest = visibleTest;

        if (visibleTestValue1 != null) {
            c.visibleTestValue1 = new String(visibleTestValue1);
        }
        if (visibleTestValue2 != null) {
            c.visibleTestValue2 = new String(visibleTestValue2);
        }

        // enums
        c.enableTest = enableTest;

        if (enableTestValue1 != null) {
            c.enableTestValue1 = new String(enableTestValue1);
        }
        if (enableTestValue2 != null) {
            c.enableTestValue2 = new String(enableTestValue2);
        }

        // enums
        c.selectTest = selectTest;

        if (selectTestValue1 != null) {
            c.selectTestValue1 = new String(selectTestValue1);
        }

        if (selectTestValue2 != null) {
            c.selectTestValue2 = new String(selectTestValue2);
        }

        if (completeKey != null) {
            c.completeKey = new String(completeKey);
        }

        // Only a String value gets a new instance; any other object is shared by reference between
        // the original and the copy.
        if (completeValue instanceof String) {
            c.completeValue = new String((String) completeValue);
        }
        else {
            c.completeValue = completeValue;
        }


        return c;

    }// end copy()


    public String description() {

        return OQSerialize.oqDescription(this);

    }// end description()



// #pragma mark - action access

    public OQAction action() {

        // The action is looked up on each call and not cached, so the result follows the action
        // manager's current contents.
        return OQApp.actionManager().getAction(actionId);

    }// end action()



// #pragma mark - interaction with the environment


// #pragma mark * resolve name

    public String resolvedNameWithItemAndKeyPath(Object item, String keyPath) {

        String target = null;

        // For example, with name empty and actionId "save" the result is "save"; otherwise the
        // resolved macro text is returned.
        if (OQUtil.stringIsEmpty(name)) {
            target = actionId;
        }
        else {
            target = OQApp.macroManager().resolveMacro(name, item, keyPath);
        }

        return target;

    }// end resolvedNameWithItemAndKeyPath()


// #pragma mark * invoke

    public void invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(Object item, String key, String idKey, Object sender, OQRect viewRect) {


        // The enable test is checked here as well, so a disabled action does nothing even if
        // invoked directly, and nothing is logged.
        if (!actionEnabledForItemAndKey(item, key)) {
            return;
        }


        OQActionManager am = OQApp.actionManager();

        // The action manager gets its own containers, so changes it makes to these collections
        // don't alter the configured overrides.
        Hashtable propertiesOverrides = new Hashtable(propertyOverrides);

        ArrayList promptOverrides = new ArrayList(this.promptOverrides);

        ArrayList lookupOverrides = new ArrayList(this.lookupOverrides);

        String approveAction = null;

        String title = null;

        // Whether approval is required depends only on the title override; the approve action
        // override is added separately.
        boolean approveRequired = (!OQUtil.stringIsEmpty(approveActionTitleOverride));

        if (approveRequired) {
            title = new String(approveActionTitleOverride);
        }

        if (!OQUtil.stringIsEmpty(approveActionOverride)) {
            approveAction = new String(approveActionOverride);
        }


        // Hashtable rejects null values, so optional entries are added only when non-null;
        // properties, prompts and lookups are always present.
        Hashtable inputDict = new Hashtable();

        if (item != null) {
            inputDict.put("item", item);
        }

        if (key != null) {
            inputDict.put("key", key);
        }

        if (idKey != null) {
            inputDict.put("idKey", idKey);
        }

        inputDict.put("properties", propertiesOverrides);

        inputDict.put("prompts", promptOverrides);

        inputDict.put("lookups", lookupOverrides);

        if (approveAction != null) {
            inputDict.put("approve", approveAction);
        }

        if (title != null) {
            inputDict.put("title", title);
        }

        if (completeKey != null) {
            inputDict.put("completeKey", completeKey);
        }

        if (completeValue != null) {
            inputDict.put("completeValue", completeValue);
        }


        if (sender != null) {
            inputDict.put("sender", sender);
        }

        if (viewRect != null) {
            inputDict.put("rect", viewRect);
        }


        // The dictionary is built first; if no action matches actionId, a critical log is written
        // and nothing is invoked.
        OQAction action = action();
        if (action == null) {
            OQLog.logCritical("Unable to invoke action: %s", actionId);
            return;
        }

        am.invokeActionWithInputDict(action, inputDict);

    }// end invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect()



// #pragma mark * tests

    public boolean actionVisibleForItemAndKey(Object obj, String keyPath) {

        return OQUtil.passesValueTest(visibleTest, visibleTestValue1, visibleTestValue2, obj, keyPath);

    }// end actionVisibleForItemAndKey()


    public boolean actionEnabledForItemAndKey(Object obj, String keyPath) {

        return OQUtil.passesValueTest(enableTest, enableTestValue1, enableTestValue2, obj, keyPath);

    }// end actionEnabledForItemAndKey()


    public boolean actionSelectedForItemAndKey(Object obj, String keyPath) {

        return OQUtil.passesValueTest(selectTest, selectTestValue1, selectTestValue2, obj, keyPath);

    }// end actionSelectedForItemAndKey()


    // Returns true for five action types: push, modal and show controller, editItemProperty and
    // drilldown. Any other type, or no action at all, returns false.
    public boolean navigates() {

        boolean result = false;

        OQAction action = action();

        if (action != null) {

            OQAction.ActionType type = action.actionType();

            if (type == OQAction.ActionType.pushController) {
                result = true;
            }
            else if (type == OQAction.ActionType.modalController) {
                result = true;
            }
            else if (type == OQAction.ActionType.showController) {
                result = true;
            }
            else if (type == OQAction.ActionType.editItemProperty) {
                result = true;
            }
            else if (type == OQAction.ActionType.drilldown) {
                result = true;
            }

        }


        return result;

    }// end navigates()


}// end class OQConfiguredAction
