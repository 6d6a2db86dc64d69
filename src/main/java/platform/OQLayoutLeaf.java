package platform;

import java.util.ArrayList;
import java.util.Arrays;

/***********************************************************************************
 * OQLayoutLeaf 
 * 
 * Leaf node of a layout tree.
 * These are used to order display elements within a max, possibly sizeable, 
 * "canvas" of space. 
 * 
 ***********************************************************************************/
public class OQLayoutLeaf extends OQLayoutNode {
/***********************************************************************************/
    public OQDisplayDefinition displayDefinition;
    // component data
    public String uid; 				                // special uid set on only non-instantiated layouts
    public Float labelWidth;
    // component data
    public Float marginLeft; 
    public Float marginRight;
    public Float marginTop;
    public Float marginBottom;

    // calculated
    public Float labeHeight;
    public OQRect labelBounds;
    public OQRect valueBounds;

    // styles - not serialized
    public OQStyle lblStyle; 					    // style used for display of label
    public OQStyle valStyle;					    // style used for display of value 

/***********************************************************************************/
    @Override
    public ArrayList<String> serializableProperties() {
        // note these are the serializable properties, in order
        String [] propNames = {"uid", "marginLeft", "marginRight", "marginTop", "marginBottom", "displayDefinition"};
        return(new ArrayList<String>(Arrays.asList(propNames)));
    }
/***********************************************************************************/
} // end OQLayoutLeaf
