/*
 * Describes one controller: its uid, the class name to instantiate and its properties;
 * serializableProperties lists uid, className and properties but not children.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

@SuppressWarnings({"unchecked", "unused"})
public class OQControllerDefinition implements OQSerialize.OQSerializeInfo {

    public Hashtable<String, Object> properties;

    public String uid;

    public String className;

    public ArrayList<Object> children;


    public java.util.ArrayList<String> serializableProperties() {

        return new ArrayList<>(Arrays.asList("uid", "className", "properties"));

    }


}// end class OQControllerDefinition
