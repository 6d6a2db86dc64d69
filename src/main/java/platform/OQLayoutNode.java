package platform;

import java.util.ArrayList;
import java.util.Arrays;

/***********************************************************************************
 * OQLayoutNode 
 * 
 * Node of a layout tree.
 * Note that a leaf node is a sub-class of a node.
 * 
 ***********************************************************************************/
public class OQLayoutNode implements OQSerialize.OQSerializeInfo {
/***********************************************************************************/
    // component information
    public Float weight;                    // best considered proportional.  If summing all the sub-components a parent weights values and then dividing by the 
    /**
     * Example: sibling weights 1, 1 and 2 sum to 4, so they get 25%, 25% and 50% of the parent
     * cell.
     */
    public Float verticalWeight;		    // sum gives us the percentage of the parent cell that should be allocated to the node.

    public OQRect bounds;

/***********************************************************************************/
    @Override
    public ArrayList<String> serializableProperties() {
        // note these are the serializable properties, in order
        String [] propNames = {"weight", "verticalWeight"};
        return(new ArrayList<String>(Arrays.asList(propNames)));
    }
/***********************************************************************************/
} // end OQLayoutNode
