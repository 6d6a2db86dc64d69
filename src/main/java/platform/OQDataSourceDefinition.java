/*
 * Describes a data source by class name, uid, properties and a recreateOnReload flag, which starts
 * false with an empty property table; serializableProperties lists all four, and description
 * formats the object through OQSerialize.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

@SuppressWarnings({"unchecked"})
public class OQDataSourceDefinition implements OQSerialize.OQSerializeInfo {

    public String className;

    public String uid;

    public Boolean recreateOnReload;

    public Hashtable<String, Object> properties;


    public OQDataSourceDefinition() {

        recreateOnReload = false;

        properties = new Hashtable<>();

    }// end constructor


    public ArrayList<String> serializableProperties() {

        return new ArrayList<>(Arrays.asList("uid", "className", "recreateOnReload", "properties"));

    }


    public String description() {

        return OQSerialize.oqDescription(this);

    }


}// end class OQDataSourceDefinition
