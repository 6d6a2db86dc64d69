package platform;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A global lookup: the first item of data source dataSourceId whose matchKeyPath value matches
 * matchValue gives the value at resultKeyPath (OQUtil.oqHardwireLookupForId).
 */
public class OQLookup implements OQSerialize.OQSerializeInfo {

    public enum MatchOperator { MatchValueEqualsItemValue }

    public String uid;

    public String dataSourceId;

    public String matchKeyPath;

    public Object matchValue;

    public String resultKeyPath;

    public MatchOperator matchOperator = MatchOperator.MatchValueEqualsItemValue;

    @Override
    public ArrayList<String> serializableProperties() {
        return new ArrayList<>(Arrays.asList("uid", "dataSourceId", "matchKeyPath", "matchValue", "resultKeyPath",
                "matchOperator"));
    }
}
