/*
 * Builds controller fragments from definitions held in the config manager's current data under
 * "controllerDefs", with the root definition id stored under "rootControllerDefId". An empty id
 * falls back to that root id. controllerFromDefinition finds the definition, creates its class by
 * reflection, and applies its properties through the macro manager between the controller's will-
 * and did-receive hooks. It then sets the id on the controller, and falls back to
 * emergencyControllerWithId when no fragment results.
 */
package platform;

import android.support.v4.app.Fragment;

import controllers.OQViewController;

import java.util.Hashtable;

@SuppressWarnings({"unused", "unchecked"})
public class OQControllerManager {


    // Returns the instance held by OQApp rather than creating one.
    public static OQControllerManager sharedInstance() {

        return OQApp.controllerManager();

    }// end sharedInstance()



    public OQControllerManager() {

        setDefaults();

    }// end constructor


    private void setDefaults() {
        setRootControllerDefinitionId(null);
    }// end setDefaults()



// #pragma mark - ControllerDefs


// #pragma mark * access

    public Hashtable<String, Object> activeDefinitions() {

        // addDefinition and removeAllObjects modify the returned table directly.
        return OQApp.configManager().getCurrentDataDict("controllerDefs");

    }// end activeDefinitions()


    public String getRootControllerDefinitionId() {

        return OQApp.configManager().getCurrentDataString("rootControllerDefId");

    }// end getRootControllerDefinitionId()

    public void setRootControllerDefinitionId(String value) {

        OQConfigManager cm = OQApp.configManager();

        // Null is stored as an empty string, so after setDefaults the root id reads back as "".
        if (value == null) {
            cm.setCurrentDataStringValue("", "rootControllerDefId");
        }
        else {
            cm.setCurrentDataStringValue(value, "rootControllerDefId");
        }

    }// end setRootControllerDefinitionId()


    public OQControllerDefinition getDefinition(String defId) {

        OQControllerDefinition result = null;

        String useId = defId;

        if (OQUtil.stringIsEmpty(defId)) {
            // an empty id means use the root controller definition
            useId = getRootControllerDefinitionId();
        }

        Hashtable<String, Object> definitions = activeDefinitions();

        // The cast assumes every entry in controllerDefs is an OQControllerDefinition.
        result = (OQControllerDefinition) definitions.get(useId);


        return result;

    }// end getDefinition()


    public void addDefinition(OQControllerDefinition def) {

        Hashtable<String, Object> dict = activeDefinitions();

        // Keyed by uid, so a definition with an existing uid replaces the earlier one.
        dict.put(def.uid, def);


    }// end addDefinition()


    public void removeAllObjects() {

        activeDefinitions().clear();

        // After clearing, the root id is reset to an empty string as well.
        setDefaults();

    }// end removeAllObjects()



// #pragma mark - emergency controller

    /*

    Fallback used when a controller can't be created; currently logs the failure and returns null.

     */

    public OQViewController emergencyControllerWithId(String controllerId) {

        OQLog.logCritical("Error attempting to create controller with id: %s", controllerId);

        OQLog.logNotYetImplemented();

        return null;

    }// end emergencyControllerWithId()




// #pragma mark - creation


    public Class<?> controllerClassFromDefinition(String value) {

        Class<?> result = null;

        OQControllerDefinition cd = getDefinition(value);
        if (cd != null) {

            try {

                // Any failure, such as an unknown class name, is logged and the method returns
                // null.
                result = Class.forName(OQUtil.qualifiedClassName(cd.className));

            }
            catch (Exception e) {
                OQLog.logException(e);
                OQLog.logCritical("Exception attempting to obtain controller class (%s) from definition (%s).",
                        cd.className, value);
            }

        }

        return result;

    }// end controllerClassFromDefinition()


    public Fragment controllerFromDefinition(String value) {

        String useValue = value;

        if (OQUtil.stringIsEmpty(useValue)) {
            useValue = getRootControllerDefinitionId();
        }

        Fragment result = null;

        OQConfigManager cm = OQApp.configManager();

        OQControllerDefinition cd = getDefinition(useValue);

        if (cd != null) {

            try {

                // newInstance needs an accessible no-argument constructor; any exception,
                // including a failed cast to Fragment, is caught below.
                result = (Fragment) Class.forName(OQUtil.qualifiedClassName(cd.className)).newInstance();

                if (result instanceof OQViewController) {
                    ((OQViewController)result).controllerWillReceiveProperties(cd.properties);
                }

                // Properties are applied after the will-receive hook and before the did-receive
                // hook, so a controller can prepare for them and then react once they are set.
                OQApp.macroManager().applyUnresolvedValuesToObject(cd.properties, result);

                if (result instanceof OQViewController) {
                    ((OQViewController)result).controllerDidReceiveProperties(cd.properties);
                }

            }
            catch (Exception e) {
                OQLog.logException(e);
                OQLog.logCritical("Exception attempting to create a controller (%s) from definition.", useValue);
            }

        }


        // A missing definition or any exception above leaves result null; only a created
        // OQViewController is given the id it was built from.
        if (result == null) {
            result = emergencyControllerWithId(useValue);
        }
        else if (result instanceof OQViewController) {
            // set id

            ((OQViewController)result).setUid(useValue);

        }


        return result;

    }// end controllerFromDefinition()






}// end class OQControllerManager
