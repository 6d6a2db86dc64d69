package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * A named script of the config: ostringId names the config's ostrings entry that holds the script,
 * inputs are its default input parameters.
 */
public class OQOScr implements OQSerialize.OQSerializeInfo {

    public String ostringId;

    public Hashtable<String, Object> inputs = new Hashtable<>();

    @Override
    public ArrayList<String> serializableProperties() {
        return new ArrayList<>(Arrays.asList("ostringId", "inputs"));
    }
}
